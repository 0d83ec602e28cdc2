/*
 * Abstract holder of an Android context and an identifier; getInstance and initialize forward to
 * static calls outside this file, and initialize is synchronized so concurrent setups run one at a
 * time.
 */
package app.config;

import android.content.Context;

public abstract class AppInstance {
    public abstract Context getContext();
    public abstract String getIdentifier();

    public static AppInstance getInstance() {
        return com.huawei.agconnect.core.a.b_2.c();
    }

    public static synchronized void initialize(Context context) {
        com.huawei.agconnect.core.a.b_2.f(context);
    }
}
