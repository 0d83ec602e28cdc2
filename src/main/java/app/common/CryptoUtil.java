package app.common;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.text.TextUtils;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.security.SecureRandom;
import java.util.LinkedHashMap;
import java.util.Map;

import app.pay.PayParams;
import app.pay.WxPayConfig;
import app.pay2.PayConfig;
import app.pay2.ReportInfo;
import app.util.CryptoHelper;
import app.util.ToastUtil;
import util.AppUtils;
import util.SignUtil;

/**
 * The pay module's codec and order helpers: the sealed local files, the signed WeChat / QQ wallet
 * order bodies, nonces and order numbers, and the installed-app checks.
 */
public class CryptoUtil {
    private static final String NONCE_CHARS = "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789";
    private static final SecureRandom RANDOM = new SecureRandom();
    /** WeChat takes a thumbnail of at most 32 KB. */
    private static final int MAX_THUMB_BYTES = 32 * 1024;

    /**
     * Decodes the module's encoded texts (config URLs, ids and the values AppStorage keeps). The
     * codec is not part of this project, so nothing is decoded: the result is always null, which
     * the callers take as "not configured".
     */
    public static String decode(String text) {
        return null;
    }

    /**
     * The counterpart of decode. The codec is not part of this project, so the result is always
     * null, and the callers store nothing.
     */
    public static String encode(String text) {
        return null;
    }

    /**
     * Seals text with the module's AES helper (CryptoHelper, default IV and key), as the order and
     * record files are written. Null in gives null.
     */
    public static String encrypt(String text) {
        if (text == null) {
            return null;
        }
        return CryptoHelper.encryptAes(text, CryptoHelper.defaultIv, CryptoHelper.defaultKey);
    }

    /**
     * Opens text sealed by encrypt. Null when the text is empty or is not such a seal.
     */
    public static String decrypt(String text) {
        if (TextUtils.isEmpty(text)) {
            return null;
        }
        return CryptoHelper.decryptAes(text.trim(), CryptoHelper.defaultIv, CryptoHelper.defaultKey);
    }

    public static boolean isWeChatInstalled(Context context) {
        return isInstalled(context, "com.tencent.mm");
    }

    public static boolean isQqInstalled(Context context) {
        return isInstalled(context, "com.tencent.mobileqq") || isInstalled(context, "com.tencent.tim");
    }

    public static boolean isAlipayInstalled(Context context) {
        return isInstalled(context, "com.eg.android.AlipayGphone");
    }

    private static boolean isInstalled(Context context, String packageName) {
        try {
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * Where the order being paid is kept (sealed) while the pay app is open; getResultFile is the
     * same file.
     */
    public static String getPendingFilePath(Context context) {
        return context.getFilesDir() + File.separator + ".yx_pending_order";
    }

    public static File getResultFile(Context context) {
        return new File(getPendingFilePath(context));
    }

    /**
     * Forgets the order being paid.
     */
    public static void clearPendingState(Activity activity) {
        File file = getResultFile(activity);
        if (file.exists()) {
            file.delete();
        }
    }

    /**
     * Opens a QQ chat with the given QQ number (the customer service).
     */
    public static void openServiceChat(Activity activity, String qqNumber) {
        try {
            Uri uri = Uri.parse("mqqwpa://im/chat?chat_type=wpa&uin=" + qqNumber + "&version=1");
            activity.startActivity(new Intent(Intent.ACTION_VIEW, uri));
        } catch (Exception e) {
            e.printStackTrace();
            ToastUtil.show(activity, "未安装QQ", Toast.LENGTH_SHORT);
        }
    }

    /**
     * The WeChat unified-order body: the order fields of the config, signed (MD5) with the
     * merchant key, as XML.
     */
    public static String buildWxParams(WxPayConfig config, String key) {
        Map<String, String> params = new LinkedHashMap<>();
        params.put("appid", config.appid);
        params.put("attach", config.attach);
        params.put("body", config.body);
        params.put("mch_id", config.mch_id);
        params.put("nonce_str", config.nonce_str);
        params.put("notify_url", config.notify_url);
        params.put("out_trade_no", config.out_trade_no);
        params.put("spbill_create_ip", config.spbill_create_ip);
        params.put("total_fee", config.total_fee);
        params.put("trade_type", config.trade_type);
        return toSignedXml(params, key);
    }

    /**
     * The QQ wallet unified-order body: the order fields of the config, signed (MD5) with the
     * merchant key, as XML.
     */
    public static String buildQqParams(PayConfig config, String key) {
        Map<String, String> params = new LinkedHashMap<>();
        params.put("appid", config.appid);
        params.put("attach", config.attach);
        params.put("body", config.body);
        params.put("fee_type", config.fee_type);
        params.put("mch_id", config.mch_id);
        params.put("nonce_str", config.nonce_str);
        params.put("notify_url", config.notify_url);
        params.put("out_trade_no", config.out_trade_no);
        params.put("spbill_create_ip", config.spbill_create_ip);
        params.put("total_fee", config.total_fee);
        params.put("trade_type", config.trade_type);
        return toSignedXml(params, key);
    }

    /**
     * The WeChat order-query body. PayQueryUtil fills the PayParams slots in the order appid,
     * mch_id, transaction_id, out_trade_no, nonce_str.
     */
    public static String signPayParams(PayParams params, String key) {
        return buildQueryXml(params.appId, params.partnerId, params.prepayId, params.nonceStr, params.sign, key);
    }

    /**
     * The QQ wallet order-query body, from the ReportInfo slots in the order appid, mch_id,
     * transaction_id, out_trade_no, nonce_str.
     */
    public static String signPay2Params(ReportInfo params, String key) {
        return buildQueryXml(params.slot1, params.slot2, params.slot3, params.slot4, params.slot5, key);
    }

    private static String buildQueryXml(String appId, String mchId, String transactionId, String outTradeNo, String nonce, String key) {
        Map<String, String> map = new LinkedHashMap<>();
        map.put("appid", appId);
        map.put("mch_id", mchId);
        map.put("nonce_str", nonce);
        map.put("out_trade_no", outTradeNo);
        map.put("transaction_id", transactionId);
        return toSignedXml(map, key);
    }

    /**
     * Adds the sign of the non-empty fields and writes them as a flat XML document.
     */
    private static String toSignedXml(Map<String, String> params, String key) {
        String sign = SignUtil.sign(params, key);
        StringBuilder sb = new StringBuilder("<xml>");
        for (Map.Entry<String, String> entry : params.entrySet()) {
            if (TextUtils.isEmpty(entry.getValue())) {
                continue;
            }
            sb.append('<').append(entry.getKey()).append('>')
                    .append(escapeXml(entry.getValue()))
                    .append("</").append(entry.getKey()).append('>');
        }
        sb.append("<sign>").append(sign).append("</sign>");
        sb.append("</xml>");
        return sb.toString();
    }

    private static String escapeXml(String value) {
        return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    /**
     * 32 random upper-case letters and digits.
     */
    public static String generateNonceStr() {
        StringBuilder sb = new StringBuilder(32);
        for (int i = 0; i < 32; i++) {
            sb.append(NONCE_CHARS.charAt(RANDOM.nextInt(NONCE_CHARS.length())));
        }
        return sb.toString();
    }

    /**
     * A new merchant order number: the time to the millisecond and 6 random digits (23 digits).
     */
    public static String generateOutTradeNo(Context context) {
        StringBuilder sb = new StringBuilder(AppUtils.formatNow("yyyyMMddHHmmssSSS"));
        for (int i = 0; i < 6; i++) {
            sb.append(RANDOM.nextInt(10));
        }
        return sb.toString();
    }

    /**
     * The time in whole seconds, as WeChat's PayReq takes it.
     */
    public static String getTimeStamp() {
        return String.valueOf(System.currentTimeMillis() / 1000);
    }

    /**
     * A WeChat request transaction id: the kind and the time.
     */
    public static String buildTransaction(String type) {
        return type == null ? String.valueOf(System.currentTimeMillis()) : type + System.currentTimeMillis();
    }

    /**
     * A link as WeChat takes it: trimmed, with http:// put in front when it has no scheme.
     */
    public static String normalizeUrl(String url) {
        if (url == null) {
            return "";
        }
        String value = url.trim();
        if (value.length() > 0 && !value.contains("://")) {
            value = "http://" + value;
        }
        return value;
    }

    /**
     * JPEG bytes of the bitmap for a WeChat thumbnail, lowering the quality until they fit in
     * 32 KB. recycle frees the bitmap afterwards.
     */
    public static byte[] toThumbBytes(Bitmap bitmap, boolean recycle) {
        if (bitmap == null) {
            return null;
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int quality = 90;
        bitmap.compress(Bitmap.CompressFormat.JPEG, quality, out);
        while (out.size() > MAX_THUMB_BYTES && quality > 10) {
            out.reset();
            quality -= 10;
            bitmap.compress(Bitmap.CompressFormat.JPEG, quality, out);
        }
        if (recycle) {
            bitmap.recycle();
        }
        return out.toByteArray();
    }
}
