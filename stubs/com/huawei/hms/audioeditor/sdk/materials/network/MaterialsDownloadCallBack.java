/* Stand-in for the Huawei HMS audio editor SDK (com.huawei.hms.audioeditor), which no registry serves:
   the callback of HAEMaterialsManageFile.downloadResource, delivered on a background thread. */
package com.huawei.hms.audioeditor.sdk.materials.network;

import java.io.File;

public interface MaterialsDownloadCallBack {
    void onDownloadSuccess(File file);

    void onDownloading(int progress);

    void onDownloadFailed(int errorCode);
}
