/*
 * Takes a snapshot of the saved login state plus device details and turns it into a multi-line
 * report. create reads the model id, active date, login time, remember flag and platform from
 * preferences under "yx_" keys, adds the device name and system text, and takes openId and
 * systemModelId from the caller. describe then prints these fields together with a result code, a
 * user id and the state of a storage permission.
 */
package com.yx.infos;

import android.content.Context;

import app.permission.PermissionUtil;
import app.util.DeviceInfo;
import util.PrefsUtils;

public class LoginRecord {
    public int accountModelId;
    public String openId;
    public String platform;
    public String systemModelId;
    public long activeDate;
    public String loginTime;
    public boolean remember;
    public String phone;
    public String system;

    /**
     * Stores each argument as given, without any checks.
     */
    public LoginRecord(int accountModelId, String openId, String platform, String systemModelId, long activeDate, String loginTime, boolean remember, String phone, String system) {
        this.accountModelId = accountModelId;
        this.openId = openId;
        this.platform = platform;
        this.systemModelId = systemModelId;
        this.activeDate = activeDate;
        this.loginTime = loginTime;
        this.remember = remember;
        this.phone = phone;
        this.system = system;
    }

    /**
     * Only openId and systemModelId come from the caller; every other stored field is read from
     * preferences or from DeviceInfo at the moment of the call.
     */
    public static LoginRecord create(Context context, String openId, String systemModelId) {
        int accountModelId = PrefsUtils.getInt(context, "yx_login_model_id");
        long activeDate = PrefsUtils.getLong(context, "yx_login_active_date");
        String loginTime = PrefsUtils.getString(context, "yx_login_time");
        boolean remember = PrefsUtils.getBoolean(context, "yx_remember_record");
        String phone = DeviceInfo.getDeviceName();
        String system = DeviceInfo.getSystemInfo();
        String openPlatform = PrefsUtils.getString(context, "yx_login_platform");
        return new LoginRecord(accountModelId, openId, openPlatform, systemModelId, activeDate, loginTime, remember, phone, system);
    }

    /**
     * Writes one "name:value" line per field, each ending in "\n", in a fixed order. code and uid
     * are supplied per call and are not kept on the record. For example, code 0 and uid "42" start
     * the text with "code:0\nuserID:42\n".
     */
    public String describe(Context context, int code, String uid) {
        StringBuilder sb = new StringBuilder();
        sb.append("code").append(":").append(code).append("\n");
        sb.append("userID").append(":").append(uid).append("\n");
        sb.append("accountModelId").append(":").append(accountModelId).append("\n");
        sb.append("openId").append(":").append(openId).append("\n");
        sb.append("platform").append(":").append(platform).append("\n");
        sb.append("systemModelId").append(":").append(systemModelId).append("\n");
        sb.append("activeDate").append(":").append(activeDate).append("\n");
        sb.append("loginTime").append(":").append(loginTime).append("\n");
        sb.append("remember").append(":").append(remember).append("\n");
        sb.append("phone").append(":").append(phone).append("\n");
        sb.append("system").append(":").append(system).append("\n");
        // Only the first entry of PermissionUtil.PERMISSIONS is reported.
        sb.append("storage").append(":").append(PermissionUtil.describePermission(context, PermissionUtil.PERMISSIONS[0])).append("\n");
        return sb.toString();
    }
}
