/*
 * Parses an OAuth2 token JSON response, filling the inherited openid, access_token and expires_in
 * plus the refresh token, scope and unionid.
 */
package app.pay;

import com.yx.infos.AccessTokenInfo;

import org.json.JSONObject;

public class WxOauth2Token extends AccessTokenInfo {
	public String refresh_token;
	public String scope;
	public String unionid;
	
	public static WxOauth2Token getWXOauth2Token(String data) {
		WxOauth2Token item = new WxOauth2Token();
		// Missing keys become empty strings or 0; malformed JSON makes this return null.
		try {
			JSONObject object = new JSONObject(data);
			item.openid = object.optString("openid");
			item.access_token = object.optString("access_token");
			item.expires_in = object.optInt("expires_in");
			item.refresh_token = object.optString("refresh_token");
			item.scope = object.optString("scope");
			item.unionid = object.optString("unionid");
			return item;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}
}
