package common;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import app.util.CryptoHelper;

/**
 * Posts to the pay and account servers, and seals request bodies with the module's AES helper.
 */
public class EncryptUtils {
    private static final int TIMEOUT_MS = 15000;

    /**
     * The form body the account server takes: "value=" and the data sealed by CryptoHelper with
     * its default IV and key (the same form FeedbackInfo posts). The server replies in the same
     * seal, which the callers open with CryptoHelper.decryptAes.
     */
    public static String encrypt(Context context, String data) {
        String sealed = CryptoHelper.encryptAes(data == null ? "" : data, CryptoHelper.defaultIv, CryptoHelper.defaultKey);
        return "value=" + (sealed == null ? "" : sealed);
    }

    /**
     * POSTs a form (application/x-www-form-urlencoded) body and returns the reply text, "" on a
     * bad url, a network error or a status other than 200.
     */
    public static String postForm(String url, String body) {
        return post(url, body, "application/x-www-form-urlencoded; charset=utf-8");
    }

    /**
     * POSTs an XML body (the WeChat / QQ wallet order calls) and returns the reply text, "" on a
     * bad url, a network error or a status other than 200.
     */
    public static String postBody(String url, String body) {
        return post(url, body, "text/xml; charset=utf-8");
    }

    private static String post(String url, String body, String contentType) {
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setRequestMethod("POST");
            conn.setConnectTimeout(TIMEOUT_MS);
            conn.setReadTimeout(TIMEOUT_MS);
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", contentType);
            byte[] bytes = (body == null ? "" : body).getBytes(StandardCharsets.UTF_8);
            conn.setFixedLengthStreamingMode(bytes.length);
            OutputStream out = conn.getOutputStream();
            try {
                out.write(bytes);
            } finally {
                out.close();
            }
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return "";
            }
            InputStream in = conn.getInputStream();
            try {
                ByteArrayOutputStream buffer = new ByteArrayOutputStream();
                byte[] chunk = new byte[4096];
                int n;
                while ((n = in.read(chunk)) != -1) {
                    buffer.write(chunk, 0, n);
                }
                return new String(buffer.toByteArray(), StandardCharsets.UTF_8);
            } finally {
                in.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }
}
