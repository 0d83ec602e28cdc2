package app.callback;

import callback.PayResult;

public interface PayCallback {
    /**
     * paid is what the channel's reply says; result is that reply, null when there is none.
     */
    void onResult(boolean paid, PayResult result);
}
