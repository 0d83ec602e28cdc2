/*
 * Holds payment settings in one process-wide instance that init must create before getInstance or
 * setAccessToken is called; until then getInstance throws a RuntimeException.
 */
package app.pay;

public class CommonData {
	public String appId;// 微信公众账号或开放平台APP的唯一标识
	public String mchId;// 商户号
	public String key;// 商户密钥
	public String spbillCreateIp;// 终端IP
	public String notifyUrl;// 通知地址
	public String tradeType;// 交易类型
	public String qqNumber;// QQ客服
	public String accessToken;// token
	
	private static CommonData instance;
	
	public static CommonData getInstance() {
		if (instance == null) {
			throw new RuntimeException("commonData is not init.");
		}
		return instance;
	}
	
	/**
	 * Replaces any earlier instance with a new one, so an access token set before a re-init is
	 * lost.
	 */
	public static CommonData init(String appId, String mchId, String key, String spbillCreateIp, String notifyUrl, String tradeType, String qqNumber) {
		instance = new CommonData();
		instance.appId = appId;
		instance.mchId = mchId;
		instance.key = key;
		instance.spbillCreateIp = spbillCreateIp;
		instance.notifyUrl = notifyUrl;
		instance.tradeType = tradeType;
		instance.qqNumber = qqNumber;
		return instance;
	}
	
	/**
	 * Fails the same way as getInstance if init has not run.
	 */
	public static void setAccessToken(String token) {
		CommonData data = CommonData.getInstance();
		data.accessToken = token;
	}
	
}
