/* Stand-in for the QQ open SDK (com.tencent.tauth / com.tencent.connect), which no registry serves:
   the union-id request. QQ is treated as not installed, so it answers onError. */
package com.tencent.connect;

import android.content.Context;

import com.tencent.connect.auth.QQToken;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.UiError;

public class UnionInfo {
    public UnionInfo(Context context, QQToken token) {
    }

    public void getUnionId(IUiListener listener) {
        listener.onError(new UiError(-1, "QQ未安装", null));
    }
}
