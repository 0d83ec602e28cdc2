/* Stand-in for AGConnect core (com.huawei.agconnect:agconnect-core), which no registry serves: the default
   app.config.AppInstance. f(Context) creates it once over the application context; c() returns it (null
   before f). */
package com.huawei.agconnect.core.a;

import android.content.Context;

import app.config.AppInstance;

public class b_2 extends AppInstance {
    private static final String DEFAULT_IDENTIFIER = "DEFAULT_INSTANCE";
    private static b_2 instance;

    private final Context context;

    private b_2(Context context) {
        this.context = context;
    }

    public static synchronized AppInstance c() {
        return instance;
    }

    public static synchronized void f(Context context) {
        if (instance == null) {
            Context app = context.getApplicationContext();
            instance = new b_2(app != null ? app : context);
        }
    }

    @Override
    public Context getContext() {
        return context;
    }

    @Override
    public String getIdentifier() {
        return DEFAULT_IDENTIFIER;
    }
}
