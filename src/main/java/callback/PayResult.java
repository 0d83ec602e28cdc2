package callback;

/**
 * A parsed order-query reply of one channel (WxPayResult, PayQueryResult, AliOrderResult).
 */
public interface PayResult {
}
