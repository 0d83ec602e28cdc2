/*
 * Computes the sig for a QQ wallet pay call from a QQPayInfo's five fields and a key, and gives
 * the current time in whole seconds. The public methods are static and keep no state.
 */
package sign;

import android.util.Base64;

import java.nio.charset.StandardCharsets;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import app.pay2.QQPayInfo;

/**
 * The sig of a QQ wallet pay call (PayApi).
 */
public class PaySigner {

    /**
     * Integer division drops the milliseconds, so 1999 ms gives 1.
     */
    public static long currentTimeSeconds() {
        return System.currentTimeMillis() / 1000;
    }

    /**
     * HMAC-SHA1 with key + "&" over appId=..&bargainorId=..&nonce=..&pubAcc=..&tokenId=..,
     * Base64 without line breaks.
     */
    public static String sign(QQPayInfo info, String key) {
        // The field order is fixed and the sig depends on it. A null field becomes an empty value,
        // so a null nonce gives "...&nonce=&pubAcc=...".
        String source = "appId=" + nullToEmpty(info.appId)
                + "&bargainorId=" + nullToEmpty(info.bargainorId)
                + "&nonce=" + nullToEmpty(info.nonce)
                + "&pubAcc=" + nullToEmpty(info.pubAcc)
                + "&tokenId=" + nullToEmpty(info.tokenId);
        try {
            Mac mac = Mac.getInstance("HmacSHA1");
            // The MAC key is the key's UTF-8 bytes followed by "&", and a null key counts as
            // empty.
            mac.init(new SecretKeySpec((nullToEmpty(key) + "&").getBytes(StandardCharsets.UTF_8), "HmacSHA1"));
            byte[] digest = mac.doFinal(source.getBytes(StandardCharsets.UTF_8));
            return Base64.encodeToString(digest, Base64.NO_WRAP);
        } catch (Exception e) {
            // Any failure, such as HmacSHA1 being unavailable, gives "" instead of an exception.
            e.printStackTrace();
            return "";
        }
    }

    private static String nullToEmpty(String value) {
        return value == null ? "" : value;
    }
}
