/* Stand-in for the Huawei HMS audio editor SDK (com.huawei.hms.audioeditor), which no registry serves:
   an audio lane of the timeline. */
package com.huawei.hms.audioeditor.sdk.lane;

import java.util.List;

public class HAEAudioLane extends HAELane {
    public HAEAudioLane(List<String> assets) {
        super(assets);
    }
}
