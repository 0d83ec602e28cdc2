/*
 * Builds the parameters of a QQ payment order and keeps merchant settings read from an encrypted
 * asset. setInitData decrypts the asset and copies each setting out of its tag into the static
 * fields. getQQConfig then combines per-order values with the shared CommonData instance, which
 * must be created first or getInstance throws.
 */
package app.pay2;

import android.content.Context;

import java.io.Serializable;
import java.math.BigDecimal;

import util.AppUtils;
import app.common.CryptoUtil;

/**
 * PayConfig
 */
public class PayConfig implements Serializable {
	//应用APPID
	public String	appid;
	//商户号
	public String	mch_id;
	//随机字符串
	public String	nonce_str;
	//签名
	public String	sign;
	//商品描述
	public String	body;
	//商户订单号
	public String	out_trade_no;
	//商品价格
	public float price;
	//总金额		单位是分
	public String	total_fee;
	//终端IP
	public String	spbill_create_ip;
	//通知地址
	public String	notify_url;
	//交易类型
	public String	trade_type;
	//标价币种
	public String	fee_type;
	//qq号码
	public String	qqNumber;
	//附加信息
	public String attach;

	public static String MCH_ID="";
	public static String KEY="";
	public static String FEE_TYPE="";
	public static String SPBILL_CREATE_IP="";
	public static String NOTIFY_URL="";
	public static String TRADE_TYPE="";
	public static String QQ_SERVICE="";

	public static String UNIFIED_ORDER ="";
	public static String ORDER_QUERY ="";
	public static String HELP_URL ="";
	
	public static PayConfig getQQConfig(Context context, String bodyParam, float price) {
		PayConfig qqConfig = new PayConfig();
		qqConfig.appid = CommonData.getInstance().appId;
		qqConfig.mch_id = CommonData.getInstance().mchId;
		qqConfig.nonce_str = CryptoUtil.generateNonceStr();
		// Appends the service contact suffix built from QQ_SERVICE only when the body does not
		// already contain that label, so it is never added twice.
		bodyParam=bodyParam.contains("客服QQ")?bodyParam:bodyParam+"/客服QQ："+QQ_SERVICE;
		qqConfig.body = bodyParam;
		qqConfig.out_trade_no = CryptoUtil.generateOutTradeNo(context);
		qqConfig.price = price;
		// Converts yuan to fen as a whole number, rounding any half fen up; a price of 0.5f
		// becomes 50.0, set to scale 0 and stored as "50".
		BigDecimal bg = new BigDecimal((double) (price * 100));
		bg = bg.setScale(0, BigDecimal.ROUND_HALF_UP);
		qqConfig.total_fee = String.valueOf(bg);
		qqConfig.fee_type = CommonData.getInstance().feeType;
		qqConfig.spbill_create_ip = CommonData.getInstance().spbillCreateIp;
		qqConfig.notify_url = CommonData.getInstance().notifyUrl;
		qqConfig.trade_type = CommonData.getInstance().tradeType;
		qqConfig.attach="附加信息";
		qqConfig.qqNumber=CommonData.getInstance().qqNumber;
		return qqConfig;
	}

	public static void setInitData(Context context){

		// Every setting below is cut from this one decrypted string, so setInitData must run
		// before the static fields hold anything but empty strings.
		String key=AppUtils.readAssetFile(context,"status/status3");
		String data= CryptoUtil.decrypt(key);

		MCH_ID=matchStr(data,"mch_id");
		KEY=	matchStr(data,"key");
		FEE_TYPE=	matchStr(data,"fee_type");
		SPBILL_CREATE_IP=	matchStr(data,"spbill_create_ip");
		NOTIFY_URL=	matchStr(data,"notify_url");
		TRADE_TYPE=	matchStr(data,"trade_type");
		QQ_SERVICE=	matchStr(data,"qq_service");

		UNIFIED_ORDER=	matchStr(data,"unified_order");
		ORDER_QUERY=	matchStr(data,"orderquery");

		HELP_URL=	matchStr(data,"help_url");

	}

	/**
	 * Builds a lazy pattern so the capture stops at the first closing tag of the same name; target
	 * goes into the regex unescaped, so it must hold no regex metacharacters.
	 */
	private static String matchStr(String value,String target){

		String regex="<"+target+">(.*?)</"+target+">";
		return AppUtils.matchGroup(value,regex,1);

	}

}
