/* Stand-in for the Huawei HMS audio editor SDK (com.huawei.hms.audioeditor), which no registry serves:
   the failure callback of the HAEUIManager draft operations; the argument describes what failed. */
package com.huawei.hms.audioeditor.sdk;

public interface DraftCallback {
    void onFailed(Object data);
}
