/*
 * Parses an order-query reply into the three status values that decide whether payment went
 * through. parse reads many tags through PayEncoder.getValue but keeps only return_code,
 * result_code and trade_state. isPaid needs the call-level check in isSuccess and the trade-state
 * check in isTradeSuccess to pass together.
 */
package app.pay2;

import callback.PayResult;

import util.PayEncoder;

/**
 * 查询返回结果
 */
public class PayQueryResult implements PayResult {
    public String returnCode;
    public String resultCode;
    public String tradeState;

    public static PayQueryResult parse(String result) {
        PayQueryResult payResult = new PayQueryResult();
        payResult.returnCode = PayEncoder.getValue(result, "return_code");
        PayEncoder.getValue(result, "return_msg");
        PayEncoder.getValue(result, "retcode");
        PayEncoder.getValue(result, "retmsg");
        PayEncoder.getValue(result, "appid");
        PayEncoder.getValue(result, "mch_id");
        payResult.resultCode = PayEncoder.getValue(result, "result_code");
        PayEncoder.getValue(result, "total_fee");
        PayEncoder.getValue(result, "out_trade_no");
        PayEncoder.getValue(result, "transaction_id");
        PayEncoder.getValue(result, "time_end");
        payResult.tradeState = PayEncoder.getValue(result, "trade_state");
        PayEncoder.getValue(result, "trade_state_desc");
        return payResult;
    }

    public static boolean isSuccess(PayQueryResult result) {
        // Both codes must equal SUCCESS exactly; any other value, including lower case, fails.
        return result.returnCode.equals("SUCCESS") && result.resultCode.equals("SUCCESS");
    }

    public static boolean isTradeSuccess(PayQueryResult result) {
        // Checked separately because a query whose codes succeed can still report a trade state
        // other than SUCCESS.
        return result.tradeState.equals("SUCCESS");
    }

    public static boolean isPaid(PayQueryResult result) {
        return isSuccess(result) && isTradeSuccess(result);
    }
}
