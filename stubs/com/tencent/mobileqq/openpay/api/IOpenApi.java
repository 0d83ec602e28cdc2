/* Stand-in for the QQ wallet SDK (com.tencent.mobileqq.openpay), which no registry serves: the wallet client. */
package com.tencent.mobileqq.openpay.api;

import android.content.Intent;

import com.tencent.mobileqq.openpay.data.pay.PayApi;

public interface IOpenApi {
    boolean handleIntent(Intent intent, IOpenApiListener listener);

    boolean isMobileQQSupportApi(String api);

    boolean execApi(PayApi api);
}
