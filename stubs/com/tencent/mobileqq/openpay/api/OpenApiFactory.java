/* Stand-in for the QQ wallet SDK (com.tencent.mobileqq.openpay), which no registry serves: hands out the
   wallet client. QQ is treated as not installed: isMobileQQSupportApi is false, execApi starts nothing and
   returns false, and handleIntent answers any intent with a cancelled payment (retCode -1), i.e. unpaid. */
package com.tencent.mobileqq.openpay.api;

import android.content.Context;
import android.content.Intent;

import com.tencent.mobileqq.openpay.data.base.BaseResponse;
import com.tencent.mobileqq.openpay.data.pay.PayApi;

public class OpenApiFactory {
    private static final int RET_CANCELLED = -1;

    public static IOpenApi getInstance(Context context, String appId) {
        return new IOpenApi() {
            @Override
            public boolean handleIntent(Intent intent, IOpenApiListener listener) {
                if (intent == null || listener == null) {
                    return false;
                }
                listener.onOpenResponse(new BaseResponse(RET_CANCELLED, "用户取消支付"));
                return true;
            }

            @Override
            public boolean isMobileQQSupportApi(String api) {
                return false;
            }

            @Override
            public boolean execApi(PayApi api) {
                return false;
            }
        };
    }
}
