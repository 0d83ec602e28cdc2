/* Stand-in for the Huawei HMS audio editor SDK (com.huawei.hms.audioeditor), which no registry serves:
   a timeline lane; its assets are the paths of the audio files it holds. */
package com.huawei.hms.audioeditor.sdk.lane;

import java.util.ArrayList;
import java.util.List;

public abstract class HAELane {
    private final List<String> assets;

    protected HAELane(List<String> assets) {
        this.assets = new ArrayList<>(assets);
    }

    public List<String> getAssets() {
        return assets;
    }
}
