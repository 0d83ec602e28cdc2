package app.ordersign;

import android.text.TextUtils;
import android.util.Base64;

import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Map;
import java.util.TreeMap;

import app.alipay.AliOrderConfig;
import util.AppUtils;

/**
 * Builds the Alipay request strings signed on the device with the app's private key (RSA2,
 * SHA256withRSA), as Alipay's open API takes them.
 */
public class AliOrderSigner {

    /**
     * The order string for PayTask.payV2 (alipay.trade.app.pay).
     */
    public static String buildOrderString(AliOrderConfig config) {
        JSONObject biz = new JSONObject();
        try {
            biz.put("timeout_express", "30m");
            biz.put("product_code", "QUICK_MSECURITY_PAY");
            biz.put("total_amount", config.total_amount);
            biz.put("subject", config.subject);
            biz.put("out_trade_no", config.out_trade_no);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        Map<String, String> params = commonParams(config, "alipay.trade.app.pay", biz.toString());
        params.put("notify_url", config.notify_url);
        return signedQuery(params, AliOrderConfig.PRIVATE_KEY);
    }

    /**
     * The form body of the order query (alipay.trade.query) for the order number.
     */
    public static String buildQueryContent(AliOrderConfig config, String outTradeNo) {
        JSONObject biz = new JSONObject();
        try {
            biz.put("out_trade_no", outTradeNo);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return signedQuery(commonParams(config, "alipay.trade.query", biz.toString()), AliOrderConfig.PRIVATE_KEY);
    }

    private static Map<String, String> commonParams(AliOrderConfig config, String method, String bizContent) {
        Map<String, String> params = new TreeMap<>();
        params.put("app_id", config.app_id);
        params.put("method", method);
        params.put("charset", "utf-8");
        params.put("sign_type", "RSA2");
        params.put("timestamp", AppUtils.formatNow("yyyy-MM-dd HH:mm:ss"));
        params.put("version", "1.0");
        params.put("biz_content", bizContent);
        return params;
    }

    /**
     * Signs the sorted key=value pairs (empty values left out) and returns them URL-encoded with
     * the sign appended.
     */
    private static String signedQuery(Map<String, String> params, String privateKey) {
        StringBuilder content = new StringBuilder();
        StringBuilder query = new StringBuilder();
        for (Map.Entry<String, String> entry : params.entrySet()) {
            if (TextUtils.isEmpty(entry.getValue())) {
                continue;
            }
            if (content.length() > 0) {
                content.append('&');
                query.append('&');
            }
            content.append(entry.getKey()).append('=').append(entry.getValue());
            query.append(entry.getKey()).append('=').append(AppUtils.urlEncode(entry.getValue()));
        }
        String sign = sign(content.toString(), privateKey);
        query.append("&sign=").append(AppUtils.urlEncode(sign));
        return query.toString();
    }

    /**
     * RSA2 (SHA256withRSA) sign of content with a PKCS#8 Base64 private key, Base64 without line
     * breaks; "" when the key is missing or unusable.
     */
    public static String sign(String content, String privateKey) {
        if (TextUtils.isEmpty(privateKey)) {
            return "";
        }
        try {
            byte[] keyBytes = Base64.decode(privateKey, Base64.DEFAULT);
            PrivateKey key = KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(keyBytes));
            Signature signature = Signature.getInstance("SHA256withRSA");
            signature.initSign(key);
            signature.update(content.getBytes(StandardCharsets.UTF_8));
            return Base64.encodeToString(signature.sign(), Base64.NO_WRAP);
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }
}
