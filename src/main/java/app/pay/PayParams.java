/*
 * Plain holder for the five values used to start a payment; create copies its arguments into a new
 * instance without checking them.
 */
package app.pay;

public class PayParams {
	public String appId;// 应用ID
	public String partnerId;// 商户号
	public String prepayId;// 预支付交易会话ID
	public String nonceStr;// 随机字符串
	public String sign;// 签名
	
	public static PayParams create(String appId, String partnerId, String prepayId, 
			String nonceStr, String sign) {
		PayParams item = new PayParams();
		item.appId = appId;
		item.partnerId = partnerId;
		item.prepayId = prepayId;
		item.nonceStr = nonceStr;
		item.sign = sign;
		return item;
	}
}
