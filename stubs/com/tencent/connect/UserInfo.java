/* Stand-in for the QQ open SDK (com.tencent.tauth / com.tencent.connect), which no registry serves:
   the user-info request. QQ is treated as not installed, so it answers onError. */
package com.tencent.connect;

import android.content.Context;

import com.tencent.connect.auth.QQToken;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.UiError;

public class UserInfo {
    public UserInfo(Context context, QQToken token) {
    }

    public void getUserInfo(IUiListener listener) {
        listener.onError(new UiError(-1, "QQ未安装", null));
    }
}
