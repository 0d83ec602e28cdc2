package app.alipay;

import org.json.JSONObject;

import callback.PayResult;

/**
 * The reply of Alipay's order query (alipay.trade.query).
 */
public class AliOrderResult implements PayResult {
    public String code;
    public String msg;
    public String subCode;
    public String tradeStatus;
    public String outTradeNo;
    public String totalAmount;

    /**
     * Fields stay null when the reply is empty or not the query's JSON.
     */
    public static AliOrderResult parse(String data) {
        AliOrderResult result = new AliOrderResult();
        try {
            JSONObject response = new JSONObject(data).optJSONObject("alipay_trade_query_response");
            if (response != null) {
                result.code = response.optString("code", null);
                result.msg = response.optString("msg", null);
                result.subCode = response.optString("sub_code", null);
                result.tradeStatus = response.optString("trade_status", null);
                result.outTradeNo = response.optString("out_trade_no", null);
                result.totalAmount = response.optString("total_amount", null);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Paid: the call succeeded (code 10000) and the trade is TRADE_SUCCESS or TRADE_FINISHED.
     */
    public static boolean isPaySuccess(AliOrderResult result) {
        return result != null && "10000".equals(result.code)
                && ("TRADE_SUCCESS".equals(result.tradeStatus) || "TRADE_FINISHED".equals(result.tradeStatus));
    }
}
