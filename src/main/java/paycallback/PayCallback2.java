/*
 * Receives startPay's outcome: the paid order's details on success, otherwise a code and reason.
 */
package paycallback;

import app.pay.WxPayConfig;
import paytype.PayType;

/**
 * The result of PaySdk.startPay.
 */
public interface PayCallback2 {
    void onSuccess(WxPayConfig config, PayType payType, String outTradeNo, String convert);

    void onFailure(int code, String reason);
}
