/*
 * Parses a user-info JSON response into a user record tagged with PayType.wx, mapping headimgurl
 * to avatarUrl and keeping country and the privilege list in its own fields.
 */
package app.pay;

import com.yx.infos.UserInfo;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import paytype.PayType;

public class WxUserInfo extends UserInfo {
	private String country;// 普通用户个人资料填写的国家
	private List<String> privilege;// 用户特权信息，json数组
	
	public static WxUserInfo getWXUserInfo(String data) {
		WxUserInfo item = new WxUserInfo();
		// Missing keys become empty strings or 0; malformed JSON returns null.
		try {
			JSONObject object = new JSONObject(data);
			item.type = PayType.wx;
			item.nickname = object.optString("nickname");
			item.sex = object.optInt("sex");// 性别
			item.language = object.optString("language");// 语言
			item.city = object.optString("city");
			item.province = object.optString("province");
			item.avatarUrl = object.optString("headimgurl");
			item.openId = object.optString("openid");
			item.unionId = object.optString("unionid");
			item.country = object.optString("country");
			// The list is created before the array is read, so a response without privilege yields
			// an empty list rather than null.
			item.privilege = new ArrayList<String>();
			JSONArray array = object.optJSONArray("privilege");
			if (array != null) {
				for (int i = 0; i < array.length(); i++) {
					item.privilege.add(array.getString(i));
				}
			}
			return item;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	public String getCountry() {
		return country;
	}

	public List<String> getPrivilege() {
		return privilege;
	}
	
}
