package com.solvavio.bean;

import java.util.Date;

/**
 * The signed-in user as the login and the pay server report it. MyApplication keeps it in its
 * preferences as JSON, so the fields are read back by name.
 */
public class UserInfoBean {
    /** 用户编号 */
    int userId;
    /** 账号 */
    String username;
    /** 昵称 */
    String nickname;
    /** 头像地址 */
    String avatarUrl;
    /** 登录方式："wx"、"qq" 或 "yx" */
    String oauthClient;
    String openId;
    /** 会员到期时间，null 表示不是会员 */
    Date expireVipDate;
    /** 是否已登录 */
    boolean login;

    public int getUserId() {
        return userId;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getNickname() {
        return nickname;
    }

    public String getAvatarUrl() {
        return avatarUrl;
    }

    public String getOauthClient() {
        return oauthClient;
    }

    public String getOpenId() {
        return openId;
    }

    public Date getExpireVipDate() {
        return expireVipDate;
    }

    public void setExpireVipDate(Date expireVipDate) {
        this.expireVipDate = expireVipDate;
    }

    public boolean isLogin() {
        return login;
    }
}
