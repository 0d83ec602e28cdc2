/* Stand-in for the Huawei HMS audio editor SDK (com.huawei.hms.audioeditor), which no registry serves:
   the failure callback of HAEUIManager.launchEditorActivity. */
package com.huawei.hms.audioeditor.sdk;

public interface LaunchCallback {
    void onFailed(int errorCode, String errorMsg);
}
