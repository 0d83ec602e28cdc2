/*
 * Parses an order query response and decides whether payment succeeded. parse fills only
 * returnCode, resultCode and tradeState, and the three checks compare them case-sensitively with
 * SUCCESS.
 */
package app.pay;

import callback.PayResult;

import util.PayEncoder;

/**
 * 查询订单结果的解析对象
 * 
 */
public class WxPayResult implements PayResult {
	public String returnCode;
	public String resultCode;
	public String tradeState;
	
	public static WxPayResult parse(String data) {
		WxPayResult result = new WxPayResult();
		result.returnCode = PayEncoder.getValue(data, "return_code");
		PayEncoder.getValue(data, "return_msg");
		PayEncoder.getValue(data, "appid");
		PayEncoder.getValue(data, "mch_id");
		result.resultCode = PayEncoder.getValue(data, "result_code");
		PayEncoder.getValue(data, "total_fee");
		PayEncoder.getValue(data, "out_trade_no");
		PayEncoder.getValue(data, "transaction_id");
		PayEncoder.getValue(data, "time_end");
		result.tradeState = PayEncoder.getValue(data, "trade_state");
		PayEncoder.getValue(data, "trade_state_desc");
		return result;
	}
	
	public static boolean isResultSuccess(WxPayResult result) {
		return result.returnCode.equals("SUCCESS") && result.resultCode.equals("SUCCESS");
	}
	
	public static boolean isTradeSuccess(WxPayResult result) {
		return result.tradeState.equals("SUCCESS");
	}
	
	/**
	 * Payment counts as done only when the call, the business result and the trade state are all
	 * SUCCESS; a SUCCESS response whose tradeState is anything else gives false.
	 */
	public static boolean isPaySuccess(WxPayResult result) {
		return isResultSuccess(result) && isTradeSuccess(result);
	}
}
