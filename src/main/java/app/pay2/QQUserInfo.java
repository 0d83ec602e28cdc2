/*
 * Builds a QQ user profile from two JSON replies: profile fields come from the first, openid and
 * unionid from the second.
 */
package app.pay2;

import com.yx.infos.UserInfo;

import org.json.JSONObject;

import paytype.PayType;

/**
 * QQ用户资料
 * 
 */
public class QQUserInfo extends UserInfo {

	//出生年份
	public String year;
 
	/**
	 * 根据QQ返回Json构建数据实体
	 * 
	 * @param json 用户资料Json
	 * @param json2 含openid与unionid的Json
	 * @return 解析失败时为null
	 */
	public static QQUserInfo getQQUserInfo(String json,String json2) {

		QQUserInfo userInfo = new QQUserInfo();

		try {
			JSONObject jsonResponse = new JSONObject(json);
 
			userInfo.type = PayType.qq;
			userInfo.nickname = jsonResponse.optString("nickname");
			userInfo.sex = jsonResponse.optInt("gender_type");
			userInfo.language = jsonResponse.optString("language");
			userInfo.city = jsonResponse.optString("city");
			userInfo.province = jsonResponse.optString("province");
			userInfo.avatarUrl = jsonResponse.optString("figureurl_qq_2");
			
			// If either string fails to parse as JSON, the method returns null and drops the
			// fields already filled; missing keys only become empty strings or 0.
			JSONObject json2Response = new JSONObject(json2);
			userInfo.openId=json2Response.optString("openid");
			userInfo.unionId=json2Response.optString("unionid");
			
			userInfo.year = jsonResponse.optString("year");
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}

		return userInfo;
	}
 
}
