/*
 * Builds the field set for a unified order and loads payment endpoints and settings into static
 * fields. setInitData decodes an asset file and copies named values into the statics. getWXConfig
 * reads merchant data from CommonData, so CommonData.init must run first, and appends QQ_SERVICE
 * to the body, which stays empty until setInitData has run. The sign field is not filled here.
 */
package app.pay;

import android.content.Context;

import java.io.Serializable;
import java.math.BigDecimal;

import util.AppUtils;
import app.common.CryptoUtil;
import util.PayEncoder;

// 微信支付配置
public class WxPayConfig implements Serializable {	
	
	public String appid;// 应用APPID
	public String mch_id;// 微信支付分配的商户号
	public String nonce_str;// 随机字符串
	public String sign;// 签名
	public String body;// 商品描述
	public String attach;// 附加数据
	public String out_trade_no;// 商户订单号
	public String total_fee;// 总金额，单位为分
	public String spbill_create_ip;// 终端IP
	public String notify_url;// 接收微信支付异步通知回调地址
	public String trade_type;// 交易类型
	public float price;// 价格
	public String qqNumber;// QQ客服
	
	public static String MCH_ID = "";
	public static String KEY = "";
	public static String SPBILL_CREATE_IP = "";
	public static String NOTIFY_URL = "";
	public static String TRADE_TYPE = "";
	public static String QQ_SERVICE = "";
	
	public static String UNIFIED_ORDER = "";
	public static String ORDER_QUERY = "";
	public static String ACCESS_TOKEN = "";
	public static String USERINFO = "";
	public static String HELP_URL = "";
	
	public static WxPayConfig getWXConfig(Context context, String body, float price) {
		WxPayConfig item = new WxPayConfig();
		item.appid = CommonData.getInstance().appId;
		item.mch_id = CommonData.getInstance().mchId;
		// Each call generates a fresh nonce and order number, so two configs for the same goods
		// are distinct orders.
		item.nonce_str = CryptoUtil.generateNonceStr();
		// A body that already contains the service marker is kept as is, so the contact is never
		// appended twice.
		item.body = body.contains("客服QQ") ? body : (body + "/客服QQ：" + QQ_SERVICE);
		item.out_trade_no = CryptoUtil.generateOutTradeNo(context);
		item.price = price;    // 单位为元
		// Converts yuan to whole fen, rounding half up: a price of 12.5 gives 1250.
		item.total_fee = String.valueOf(new BigDecimal(price * 100).setScale(0 , BigDecimal.ROUND_HALF_UP));    // 微信支付单位为分
		item.spbill_create_ip = CommonData.getInstance().spbillCreateIp;
		item.notify_url = CommonData.getInstance().notifyUrl;
		item.trade_type = CommonData.getInstance().tradeType;
		item.attach = "附加信息";
		item.qqNumber = CommonData.getInstance().qqNumber;
		return item;
	}
	
	public static void setInitData(Context context) {
		String fileName = "status1";
		// Reads the asset status/status1 and decodes it; each following line pulls one named value
		// from the decoded text.
		String data = CryptoUtil.decode(AppUtils.readAssetFile(context, "status/" + fileName));
		MCH_ID = PayEncoder.getValue(data, "mch_id");
		KEY = PayEncoder.getValue(data, "key");
		SPBILL_CREATE_IP = PayEncoder.getValue(data, "spbill_create_ip");
		NOTIFY_URL = PayEncoder.getValue(data, "notify_url");
		TRADE_TYPE = PayEncoder.getValue(data, "trade_type");
		QQ_SERVICE = PayEncoder.getValue(data, "qq_service");
		UNIFIED_ORDER = PayEncoder.getValue(data, "unified_order"); // 统一下单接口
		ORDER_QUERY = PayEncoder.getValue(data, "orderquery");    // 查询订单
		ACCESS_TOKEN = PayEncoder.getValue(data, "access_token");
		USERINFO = PayEncoder.getValue(data, "userinfo");
		HELP_URL = PayEncoder.getValue(data, "help_url");
	}
}
