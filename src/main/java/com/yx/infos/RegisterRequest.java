/*
 * Builds the body of an account registration request. create takes the user's details and adds the
 * device model from AppStorage, and buildBody, which overrides BaseRequest, joins all six values
 * into one encoded form string.
 */
package com.yx.infos;

import android.content.Context;

import d5.BaseRequest;
import app.util.AppStorage;

public class RegisterRequest extends BaseRequest {
    public String openId;
    public String username;
    public String password;
    public String model;
    public String email;
    public String language;

    public RegisterRequest(Context context) {
        super(context);
    }

    public static RegisterRequest create(Context context, String openId, String username, String password, String email, String language) {
        RegisterRequest request = new RegisterRequest(context);
        request.openId = openId;
        request.username = username;
        request.password = password;
        request.model = AppStorage.getDeviceModel();
        request.email = email;
        request.language = language;
        return request;
    }

    @Override
    protected String buildBody() {
        // Every key is always included, in this order, even when its value was not supplied;
        // unlike OpenIdRequest, this body is never null.
        String params = "openId=" + encodeValue(openId) +
                "&username=" + encodeValue(username) +
                "&password=" + encodeValue(password) +
                "&model=" + encodeValue(model) +
                "&email=" + encodeValue(email) +
                "&language=" + encodeValue(language);
        return params;
    }
}
