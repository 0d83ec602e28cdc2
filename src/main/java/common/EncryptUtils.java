package common;

import android.content.Context;

import com.solvavio.util.FileUtils;

import app.util.CryptoHelper;

/**
 * Posts to the pay and account servers, and seals request bodies with the module's AES helper.
 */
public class EncryptUtils {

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
        String reply = FileUtils.httpPost(url, body == null ? "" : body, contentType, null, null, "utf-8");
        return reply == null ? "" : reply;
    }
}
