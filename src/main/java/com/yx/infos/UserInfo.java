package com.yx.infos;

import org.json.JSONObject;

import java.io.Serializable;

import paytype.PayType;

/**
 * A signed-in user: the profile WeChat or QQ gives (WxUserInfo, QQUserInfo), or the account
 * server's sign-in reply (getYXUserInfo), which also carries its result code.
 */
public class UserInfo implements Serializable {
    protected PayType type;
    protected String nickname;
    protected int sex;
    protected String language;
    protected String city;
    protected String province;
    protected String avatarUrl;
    protected String openId;
    protected String unionId;

    protected int code;
    protected String errorMessage;
    protected int accountModelId;
    protected long activeDate;

    /**
     * Reads the account server's sign-in reply (JSON with the fields named as here, as its
     * register reply has code and errorMessage). Null when the reply is not JSON.
     */
    public static UserInfo getYXUserInfo(String data) {
        if (data == null) {
            return null;
        }
        try {
            JSONObject object = new JSONObject(data);
            UserInfo item = new UserInfo();
            item.type = PayType.yx;
            item.code = object.optInt("code");
            item.errorMessage = object.optString("errorMessage");
            item.accountModelId = object.optInt("accountModelId");
            item.activeDate = object.optLong("activeDate");
            item.nickname = object.optString("nickname");
            item.avatarUrl = object.optString("avatarUrl");
            item.openId = object.optString("openId");
            item.unionId = object.optString("unionId");
            return item;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    public int getCode() {
        return code;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public int getAccountModelId() {
        return accountModelId;
    }

    public long getActiveDate() {
        return activeDate;
    }

    public String getNickname() {
        return nickname;
    }

    public String getOpenId() {
        return openId;
    }

    public String getUnionId() {
        return unionId;
    }

    public String getAvatarUrl() {
        return avatarUrl;
    }
}
