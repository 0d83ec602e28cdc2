/*
 * Builds the body of a login request. create fills in the credentials plus device and app version
 * details, and buildBody, which overrides BaseRequest, joins them into one form string with each
 * value passed through encodeValue.
 */
package com.yx.infos;

import android.content.Context;

import d5.BaseRequest;
import app.util.AppStorage;
import app.util.DeviceInfo;
import util.AppUtils;

public class AccountLoginRequest extends BaseRequest {
    public String username;
    public String password;
    public String model;
    public String systemModelId;
    public String versionName;
    public String versionCode;
    public String system;

    public AccountLoginRequest(Context context) {
        super(context);
    }

    /**
     * Version name and code both come from the running app's own package, and versionCode is kept
     * as text so buildBody can encode it like the other fields.
     */
    public static AccountLoginRequest create(Context context, String username, String password) {
        AccountLoginRequest request = new AccountLoginRequest(context);
        request.username = username;
        request.password = password;
        request.model = AppStorage.getDeviceModel();
        request.systemModelId = AppStorage.getUuidValue(context);
        request.versionName = AppUtils.getVersionName(context, context.getPackageName());
        request.versionCode = String.valueOf(AppUtils.getVersionCode(context, context.getPackageName()));
        request.system = DeviceInfo.getSystemInfo();
        return request;
    }

    @Override
    protected String buildBody() {
        // Every key is always written, in this fixed order, whether or not its value was set.
        return "username=" + encodeValue(username) +
                "&password=" + encodeValue(password) +
                "&model=" + encodeValue(model) +
                "&systemModelId=" + encodeValue(systemModelId) +
                "&versionName=" + encodeValue(versionName) +
                "&versionCode=" + encodeValue(versionCode) +
                "&system=" + encodeValue(system);
    }
}
