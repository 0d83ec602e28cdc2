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
        payResult.returnCode = PayEncoder.extractValue(result, "return_code");
        PayEncoder.extractValue(result, "return_msg");
        PayEncoder.extractValue(result, "retcode");
        PayEncoder.extractValue(result, "retmsg");
        PayEncoder.extractValue(result, "appid");
        PayEncoder.extractValue(result, "mch_id");
        payResult.resultCode = PayEncoder.extractValue(result, "result_code");
        PayEncoder.extractValue(result, "total_fee");
        PayEncoder.extractValue(result, "out_trade_no");
        PayEncoder.extractValue(result, "transaction_id");
        PayEncoder.extractValue(result, "time_end");
        payResult.tradeState = PayEncoder.extractValue(result, "trade_state");
        PayEncoder.extractValue(result, "trade_state_desc");
        return payResult;
    }

    public static boolean isSuccess(PayQueryResult result) {
        return result.returnCode.equals("SUCCESS") && result.resultCode.equals("SUCCESS");
    }

    public static boolean isTradeSuccess(PayQueryResult result) {
        return result.tradeState.equals("SUCCESS");
    }

    public static boolean isPaid(PayQueryResult result) {
        return isSuccess(result) && isTradeSuccess(result);
    }
}
