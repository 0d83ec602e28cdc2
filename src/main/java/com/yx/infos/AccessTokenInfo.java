/*
 * Holds an access token, its expiry value and an openid as a serializable record that is read only
 * through getters.
 */
package com.yx.infos;

import java.io.Serializable;

public class AccessTokenInfo implements Serializable {
    protected String access_token;
    protected int expires_in;
    protected String openid;

    public String getAccessToken() {
        return access_token;
    }

    public int getExpiresIn() {
        return expires_in;
    }

    public String getOpenid() {
        return openid;
    }
}
