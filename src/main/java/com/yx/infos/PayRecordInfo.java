/*
 * Stores payment results as encrypted cache files and reads them back. uploadRecord builds an
 * "&key=value&" string from the result, encrypts it with CryptoUtil and writes it to a cache path
 * derived from the trade number. parse reads such a file, decrypts it and pulls each field out
 * with a regex, rejecting records that have no package name or trade number. toDisplayString
 * formats a parsed record for display.
 */
package com.yx.infos;

import android.content.Context;
import android.text.TextUtils;

import java.io.File;

import app.util.AppStorage;
import util.AppUtils;
import app.common.CryptoUtil;

public class PayRecordInfo {
    public File selfFile;
    public String packageName;
    public String body;
    public String time;
    public int code;
    public String message;
    public String model;
    public float price;
    public float payPrice;
    public String outTradeNo;
    public boolean paySuccess;
    public String payType;

    public String convert;
    public float convertPrice;

    /**
     * Returns null when the decrypted text is empty or when pkg or outTradeNo is empty. A returned
     * record remembers its source file in selfFile.
     */
    public static PayRecordInfo parse(String cacheFilePath) {
        String text = AppUtils.readFile(cacheFilePath);
        String payRecordText = CryptoUtil.decrypt(text);
        if (TextUtils.isEmpty(payRecordText)) {
            return null;
        }

        String packageName = extractParam(payRecordText, "pkg");
        String body = extractParam(payRecordText, "body");
        String time = extractParam(payRecordText, "time");
        int code = extractInt(payRecordText, "code");
        String message = extractParam(payRecordText, "message");
        String model = extractParam(payRecordText, "model");
        float price = extractFloat(payRecordText, "price");
        float payPrice = extractFloat(payRecordText, "payPrice");
        // extractFloat gives -1 for a missing payPrice, which then falls back to price. For
        // example, a record with price=6.0 and no payPrice gets a payPrice of 6.0.
        if (payPrice == -1) {
            payPrice = price;
        }
        String outTradeNo = extractParam(payRecordText, "outTradeNo");
        // paySuccess is true only for the exact text "true", which is what uploadRecord writes for
        // a true boolean.
        boolean paySuccess = extractParam(payRecordText, "paySuccess").equals("true");
        String payType = extractParam(payRecordText, "payType");

        String convert = extractParam(payRecordText, "convert");
        String convertPrice = extractParam(payRecordText, "convertPrice");

        if (TextUtils.isEmpty(packageName) || TextUtils.isEmpty(outTradeNo)) {
            return null;
        }

        PayRecordInfo payRecordInfo = new PayRecordInfo();
        payRecordInfo.selfFile = new File(cacheFilePath);
        payRecordInfo.packageName = packageName;
        payRecordInfo.body = body;
        payRecordInfo.time = time;
        payRecordInfo.code = code;
        payRecordInfo.message = message;
        payRecordInfo.model = model;
        payRecordInfo.price = price;
        payRecordInfo.payPrice = payPrice;
        payRecordInfo.outTradeNo = outTradeNo;
        payRecordInfo.paySuccess = paySuccess;
        payRecordInfo.payType = payType;
        payRecordInfo.convert = convert;
        // convertPrice is parsed only when AppUtils.isNumeric accepts it; otherwise it stays 0.
        if (AppUtils.isNumeric(convertPrice)) {
            payRecordInfo.convertPrice = Float.parseFloat(convertPrice);
        }
        return payRecordInfo;
    }

    private static String extractParam(String payText, String fieldName) {
        // Captures lazily from "name=" up to the next "&", so a value must not contain "&" or it
        // ends early.
        return AppUtils.matchGroup(payText, fieldName + "=(.*?)&", 1);
    }

    private static float extractFloat(String payText, String fieldName) {
        String key = fieldName;
        String text = extractParam(payText, key);
        // An empty value gives -1, the marker that parse uses to detect a missing payPrice.
        // Non-numeric text makes Float.parseFloat throw.
        if (text.length() > 0) {
            return Float.parseFloat(text);
        } else {
            return -1;
        }
    }

    private static int extractInt(String payText, String fieldName) {
        String key = fieldName;
        String text = extractParam(payText, key);
        // An empty value gives 0; non-numeric text makes Integer.parseInt throw.
        if (text.length() > 0) {
            return Integer.parseInt(text);
        } else {
            return 0;
        }
    }

    public static void uploadRecord(Context context, String body, int code, String message, float price, float payPrice, String outTradeNo, boolean paySuccess, paytype.PayType payType, String convertOrderNo, float convertPrice) {
        String time = AppUtils.formatNow("yyyy-MM-dd HH:mm:ss");
        String pkg = context.getPackageName();
        String model = AppStorage.getDeviceModel();
        // The text starts and ends with "&" so that every value, including the first and the last,
        // is followed by "&" as extractParam's pattern needs. Values are written raw, and payType
        // is written through its string form.
        String text = "&pkg=" + pkg +
                "&body=" + body +
                "&time=" + time +
                "&code=" + code +
                "&message=" + message +
                "&model=" + model +
                "&price=" + price +
                "&payPrice=" + payPrice +
                "&outTradeNo=" + outTradeNo +
                "&paySuccess=" + paySuccess +
                "&payType=" + payType +
                "&convert=" + convertOrderNo +
                "&convertPrice=" + convertPrice + "&";
        String cache = CryptoUtil.encrypt(text);
        // The cache path is derived from outTradeNo, which parse later requires to be non-empty.
        String path = AppStorage.getCacheFilePath(context, outTradeNo);
        AppUtils.writeFile(path, cache);
    }

    /**
     * Lists every parsed field except convert and convertPrice.
     */
    public String toDisplayString() {
        String sb = "PayRecordInfo{" + "selfPath=" + selfFile +
                ", \npkg='" + packageName + '\'' +
                ", \nbody='" + body + '\'' +
                ", \ntime='" + time + '\'' +
                ", \ncode=" + code +
                ", \nmessage='" + message + '\'' +
                ", \nmodel='" + model + '\'' +
                ", \nprice=" + price +
                ", \npayPrice=" + payPrice +
                ", \noutTradeNo='" + outTradeNo + '\'' +
                ", \npaySuccess=" + paySuccess +
                ", \npayType='" + payType + '\'' +
                '}';
        return sb;
    }
}
