/*
 * Builds the body for a request keyed by an openId, adding one other identifier chosen from what
 * is known. create always sets systemModelId from the stored UUID value, so accountModelId is used
 * only when that value is empty.
 */
package com.yx.infos;

import android.content.Context;
import android.text.TextUtils;

import d5.BaseRequest;
import app.util.AppStorage;

public class OpenIdRequest extends BaseRequest {
    public String openId;
    public String systemModelId;
    public int accountModelId;

    public OpenIdRequest(Context context) {
        super(context);
    }

    public static OpenIdRequest create(Context context, String openId) {
        OpenIdRequest request = new OpenIdRequest(context);
        request.openId = openId;
        request.systemModelId = AppStorage.getUuidValue(context);
        return request;
    }

    @Override
    protected String buildBody() {
        // systemModelId takes priority over accountModelId, and an accountModelId of 0 or below
        // counts as unknown.
        String params = "openId=" + encodeValue(openId);
        if (!TextUtils.isEmpty(systemModelId)) {
            params += "&systemModelId=" + encodeValue(systemModelId);
        } else if (accountModelId > 0) {
            params += "&accountModelId=" + accountModelId;
        } else {
            // neither a system model id nor an account model id is known
            return null;
        }
        return params;
    }
}
