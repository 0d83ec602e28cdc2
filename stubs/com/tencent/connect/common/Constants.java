/* Stand-in for the QQ open SDK (com.tencent.tauth / com.tencent.connect), which no registry serves:
   the request code of the sign-in screen. */
package com.tencent.connect.common;

public class Constants {
    public static final int REQUEST_LOGIN = 11101;
}
