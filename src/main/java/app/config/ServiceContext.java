/*
 * Exposes an Android context, string lookup by key, the app config and an identifier.
 */
package app.config;

import android.content.Context;

public interface ServiceContext {
    Context getContext();
    String getString(String key);
    AppConfig getConfig();
    String getIdentifier();
}
