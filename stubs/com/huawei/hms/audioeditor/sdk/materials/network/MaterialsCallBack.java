/* Stand-in for the Huawei HMS audio editor SDK (com.huawei.hms.audioeditor), which no registry serves:
   the result callback of HAEMaterialsManageFile's look-ups, delivered on the main thread. */
package com.huawei.hms.audioeditor.sdk.materials.network;

public interface MaterialsCallBack<T> {
    void onFinish(T result);

    void onError(int errorCode);
}
