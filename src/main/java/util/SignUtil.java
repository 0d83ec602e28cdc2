package util;

import android.text.TextUtils;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * The merchant sign of WeChat Pay (and QQ wallet, which signs the same way).
 */
public class SignUtil {

    /**
     * Sorts the fields by name, leaves out empty values and "sign", joins them as
     * key=value&key=value, appends &key=KEY and returns the upper-case MD5 hex of that (UTF-8).
     */
    public static String sign(Map<String, String> params, String key) {
        List<String> names = new ArrayList<>(params.keySet());
        Collections.sort(names);
        StringBuilder sb = new StringBuilder();
        for (String name : names) {
            String value = params.get(name);
            if (TextUtils.isEmpty(value) || "sign".equals(name)) {
                continue;
            }
            sb.append(name).append('=').append(value).append('&');
        }
        sb.append("key=").append(key == null ? "" : key);
        return md5(sb.toString()).toUpperCase();
    }

    /**
     * Lower-case MD5 hex of the UTF-8 bytes.
     */
    public static String md5(String text) {
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            byte[] hash = digest.digest(text.getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder(hash.length * 2);
            for (byte b : hash) {
                sb.append(Character.forDigit((b >> 4) & 0xF, 16)).append(Character.forDigit(b & 0xF, 16));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
