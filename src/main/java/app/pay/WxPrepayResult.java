/*
 * Parses a unified-order response into the fields that WxPayRequest.getWXPayInfo needs to build
 * the client payment request.
 */
package app.pay;

import util.PayEncoder;

public class WxPrepayResult {
	public String returnCode;// 操作结果  SUCCESS/FAIL
	public String returnMsg;// 返回信息
	public String appId;// 应用ID
	
	public String mchId;// 商户号
	public String nonceStr;// 随机字符串
	public String resultCode;// 操作结果
	public String prepayId;// 预支付交易会话标识
	
	public static WxPrepayResult parse(String data) {
		WxPrepayResult result = new WxPrepayResult();
		result.returnCode = PayEncoder.getValue(data, "return_code");
		result.returnMsg = PayEncoder.getValue(data, "return_msg");
		
		result.appId = PayEncoder.getValue(data, "appid");
		result.mchId = PayEncoder.getValue(data, "mch_id");
		result.nonceStr = PayEncoder.getValue(data, "nonce_str");
		PayEncoder.getValue(data, "sign");
		result.resultCode = PayEncoder.getValue(data, "result_code");
		// prepayId is the session id that is later copied into the payment request.
		result.prepayId = PayEncoder.getValue(data, "prepay_id");
		PayEncoder.getValue(data, "trade_type");
		return result;
	}
	
	/**
	 * Stricter than the query check: besides both codes being SUCCESS, returnMsg must equal OK
	 * exactly.
	 */
	public static boolean isSuccess(WxPrepayResult result) {
		return result.returnCode.equals("SUCCESS") && result.resultCode.equals("SUCCESS") && result.returnMsg.equals("OK");
	}
	
}
