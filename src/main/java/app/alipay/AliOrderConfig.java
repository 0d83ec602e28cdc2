package app.alipay;

import android.content.Context;

import java.io.Serializable;
import java.math.BigDecimal;

import app.common.CryptoUtil;

/**
 * One Alipay order (app pay) and the Alipay settings it is made with.
 */
public class AliOrderConfig implements Serializable {
    public String app_id;// 支付宝分配的应用ID
    public String subject;// 商品标题
    public String out_trade_no;// 商户订单号
    public String total_amount;// 订单金额，单位为元，两位小数
    public float price;// 价格
    public String notify_url;// 异步通知地址
    public String queryUrl;// 查询订单的网关地址
    public String convertUrl;// 兑换码查询地址的前缀

    // Set by the app before any order is made; empty means Alipay is not configured.
    public static String APP_ID = "";
    public static String PRIVATE_KEY = "";// 应用私钥，PKCS#8，Base64；只在本机签名用，不随订单传递
    public static String NOTIFY_URL = "";
    public static String QUERY_URL = "";
    public static String CONVERT_URL = "";

    public static AliOrderConfig getAliConfig(Context context, String subject, float price) {
        AliOrderConfig item = new AliOrderConfig();
        item.app_id = APP_ID;
        item.subject = subject;
        item.out_trade_no = CryptoUtil.generateOutTradeNo(context);
        item.price = price;
        item.total_amount = new BigDecimal(Float.toString(price)).setScale(2, BigDecimal.ROUND_HALF_UP).toPlainString();
        item.notify_url = NOTIFY_URL;
        item.queryUrl = QUERY_URL;
        item.convertUrl = CONVERT_URL;
        return item;
    }
}
