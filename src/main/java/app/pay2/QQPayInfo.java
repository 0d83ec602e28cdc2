/*
 * Turns a successful prepay reply into the signed parameter set for launching QQ payment. It
 * copies identifiers from PrepayResult, stamps the current time in seconds and fixes the signature
 * type before signing.
 */
package app.pay2;

import java.io.Serializable;

import sign.PaySigner;

/**
 *  QQ支付
 */
public class QQPayInfo implements Serializable {

	/** 应用APPID */
	public String appId; 
	
	/** 时间戳 */
	public long timeStamp;
	/** 随机字符串 */
	public String nonce;
	/** 预支付交易会话标识 */
	public String tokenId;
	public String pubAcc;
	public String pubAccHint;
	/** 商户号 */
	public String bargainorId;
	/** 签名类型 */
	public String sigType;
	/** 签名 */
	public String sig; 

	public static QQPayInfo getQQPayInfo(PrepayResult result, String key) {
			QQPayInfo qqpayinfo = new QQPayInfo();
			qqpayinfo.appId = result.appId;
			qqpayinfo.nonce = result.nonceStr;
			qqpayinfo.timeStamp = PaySigner.currentTimeSeconds();
			qqpayinfo.tokenId = result.prepayId;
			qqpayinfo.pubAcc = "";
			qqpayinfo.pubAccHint = "";
			qqpayinfo.bargainorId = result.mchId;
			qqpayinfo.sigType = "HMAC-SHA1";
			// 签名
			qqpayinfo.sig = PaySigner.sign(qqpayinfo, key);
			return qqpayinfo;

	}
 
}
