/*
 * Builds a QQ authorization token from a JSON string, filling the inherited openid, access_token
 * and expires_in plus the three pay fields here, which are read only through getters.
 */
package app.pay2;

import com.yx.infos.AccessTokenInfo;

import org.json.JSONObject;

/**
 * QQ授权数据实体
 *
 */

public class QQOauthToken extends AccessTokenInfo {

	private String pay_token;

	private String pf;

	private String pfkey;
	/**
	 * 通过json格式的字符串构造QQOauthToken对象
	 * 
	 * @param str
	 *            json格式的字符串
	 */
	public static QQOauthToken getQQOauth2Token(String str) {

		// Missing keys become empty strings or 0 through optString and optInt; only input that
		// does not parse as a JSON object reaches the catch, and then null is returned.
		QQOauthToken oauth = new QQOauthToken();
		try {
			JSONObject json = new JSONObject(str);
			oauth.openid = json.optString("openid");
			oauth.access_token = json.optString("access_token");
			oauth.expires_in = json.optInt("expires_in");
			oauth.pay_token = json.optString("pay_token");
			oauth.pf = json.optString("pf");
			oauth.pfkey = json.optString("pfkey");

		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}

		return oauth;
	}

	/**
	 * 获取PayToken
	 * 
	 * @return PayToken
	 */
	public String getPayToken() {
		return pay_token;
	}

	/**
	 * 获取pf
	 * 
	 * @return pf
	 */
	public String getPf() {
		return pf;
	}

	/**
	 * 获取pfkey
	 * 
	 */
	public String getPfkey() {
		return pfkey;
	}
}
