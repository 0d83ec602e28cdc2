/* Stand-in for the Huawei HMS audio editor SDK (com.huawei.hms.audioeditor), which no registry serves:
   the editor's timeline, one audio lane holding the audio files of the open draft. */
package com.huawei.hms.audioeditor.sdk;

import com.huawei.hms.audioeditor.sdk.lane.HAEAudioLane;

import java.util.ArrayList;
import java.util.List;

public class HAETimeLine {
    private final List<HAEAudioLane> audioLanes = new ArrayList<>();

    HAETimeLine(List<String> audioPaths) {
        audioLanes.add(new HAEAudioLane(audioPaths));
    }

    public List<HAEAudioLane> getAllAudioLane() {
        return audioLanes;
    }
}
