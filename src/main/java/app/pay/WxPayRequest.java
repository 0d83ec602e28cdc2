/*
 * Turns a successful prepay result into the parameters that launch payment on the client, signing
 * them with the merchant key.
 */
package app.pay;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import app.common.CryptoUtil;
import util.SignUtil;

// 微信调起支付API参数
public class WxPayRequest implements Serializable {
	
	public String appId;// 应用ID
	public String partnerId;// 商户号
	public String prepayId;// 预支付交易会话ID
	public String packageValue;// 扩展字段
	public String nonceStr;// 随机字符串
	public String timeStamp;// 时间戳
	public String sign;// 签名
	
	public static WxPayRequest getWXPayInfo(
			WxPrepayResult responseData, 
			String key) {
		// The timestamp is taken once, so the signed value and the timeStamp field match.
		String timeStamp = CryptoUtil.getTimeStamp();
		
		Map<String, String> map = new HashMap<String, String>();
		map.put("appid", responseData.appId);
		map.put("partnerid", responseData.mchId);
		map.put("prepayid", responseData.prepayId);
		// The map holds the lower-case names that are signed; the fields set below copy the same
		// six values so that they match the sign.
		map.put("package", "Sign=YX");
		map.put("noncestr", responseData.nonceStr);
		map.put("timestamp", timeStamp);
		
		String sign = SignUtil.sign(map, key);
		
		WxPayRequest item = new WxPayRequest();
		item.appId = responseData.appId;
		item.partnerId = responseData.mchId;
		item.prepayId = responseData.prepayId;
		item.packageValue = "Sign=YX";
		item.nonceStr = responseData.nonceStr;
		item.timeStamp = timeStamp;
		item.sign = sign;
		return item;
	}
}
