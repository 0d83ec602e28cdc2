/*
 * Parses the unified-order reply into the fields needed to start a QQ payment. parse reads each
 * tag through PayEncoder.getValue and stores the ones that have fields. isSuccess gates the
 * result, and QQPayInfo.getQQPayInfo then takes appId, mchId, nonceStr and prepayId from it.
 */
package app.pay2;

import util.PayEncoder;

/**
 *  支付统一下单返回数据
 */
public class PrepayResult {
	/** 返回状态码 */
	public String	returnCode;
	/** 返回信息 */
	public String	returnMsg;
	/** 应用ID */
	public String	appId;
	/** 商户号 */
	public String	mchId;
	/** 随机字符串 */
	public String	nonceStr;
	/** 业务结果 */
	public String	resultCode;
	/** 预支付交易会话标识 QQ为token_id */
	public String	prepayId;
	
	public static PrepayResult parse(String result){
		PrepayResult prepayResult=new PrepayResult();
		prepayResult.returnCode= PayEncoder.getValue(result, "return_code");
		prepayResult.returnMsg=PayEncoder.getValue(result, "return_msg");
		PayEncoder.getValue(result, "retcode");
		PayEncoder.getValue(result, "retmsg");
		prepayResult.appId=PayEncoder.getValue(result, "appid");
		prepayResult.mchId=PayEncoder.getValue(result, "mch_id");
		prepayResult.nonceStr=PayEncoder.getValue(result, "nonce_str");
		PayEncoder.getValue(result, "sign");
		prepayResult.resultCode = PayEncoder.getValue(result, "result_code");
		prepayResult.prepayId = PayEncoder.getValue(result, "prepay_id");
		PayEncoder.getValue(result, "trade_type");
		return prepayResult;
	}
	
	
	public static boolean isSuccess(PrepayResult result){
		// The return message must also read exactly SUCCESS, so any other message text fails the
		// check even when both codes succeed.
		return result.returnCode.equals("SUCCESS") && result.resultCode.equals("SUCCESS") && result.returnMsg.equals("SUCCESS");
	}
	
	
}
