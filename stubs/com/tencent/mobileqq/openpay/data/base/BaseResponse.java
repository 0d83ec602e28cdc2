/* Stand-in for the QQ wallet SDK (com.tencent.mobileqq.openpay), which no registry serves: the answer handed
   to IOpenApiListener. retCode 0 is success; the stand-in only ever answers -1, cancelled. */
package com.tencent.mobileqq.openpay.data.base;

public class BaseResponse {
    public int retCode;
    public String retMsg;

    public BaseResponse(int retCode, String retMsg) {
        this.retCode = retCode;
        this.retMsg = retMsg;
    }

    public boolean isSuccess() {
        return retCode == 0;
    }
}
