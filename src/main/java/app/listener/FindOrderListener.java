package app.listener;

import paytype.PayType;

public interface FindOrderListener {
    /**
     * A saved order of the goods that its channel reports paid. forbid is true when the order was
     * not marked paid locally.
     */
    void onFound(String outTradeNo, PayType payType, boolean forbid, String convert);

    void onNotFound();
}
