/*
 * Returns the cached text for a URL, or fetches it over HTTP with one retry after 1.5 seconds and
 * caches a non-empty result. Because the method is static and synchronized, all calls run one at a
 * time.
 */
package app.util;

import android.content.Context;
import android.text.TextUtils;

import util.AppUtils;

public class ValueResolver {

    public static synchronized String resolve(Context context, String url, int expiry) {
        CacheStore store = CacheStore.getDefault(context);
        String value = store.getString(url);
        if (TextUtils.isEmpty(value)) {
            value = AppUtils.httpGet(url);
            if (TextUtils.isEmpty(value)) {
                AppUtils.sleep(1500);
                value = AppUtils.httpGet(url);
            }
            if (!TextUtils.isEmpty(value)) {
                // With an expiry of zero or less the fetched value is returned but not cached, so
                // the next call fetches again.
                if (expiry > 0) {
                    store.putStringWithExpiry(url, value, expiry);
                }
                return value;
            }
        }
        return value;
    }

}
