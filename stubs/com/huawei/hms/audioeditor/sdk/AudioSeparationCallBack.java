/* Stand-in for the Huawei HMS audio editor SDK (com.huawei.hms.audioeditor), which no registry serves:
   the callbacks of HAELocalAudioSeparationFile, delivered on the main thread: onResult per stem written,
   then onFinish with all of them, or onFail with an error code. */
package com.huawei.hms.audioeditor.sdk;

import com.huawei.hms.audioeditor.sdk.bean.SeparationBean;

import java.util.List;

public interface AudioSeparationCallBack {
    void onResult(SeparationBean separationBean);

    void onFinish(List<SeparationBean> separationBeans);

    void onFail(int errorCode);

    void onCancel();
}
