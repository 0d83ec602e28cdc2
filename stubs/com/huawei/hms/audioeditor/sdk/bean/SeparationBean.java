/* Stand-in for the Huawei HMS audio editor SDK (com.huawei.hms.audioeditor), which no registry serves:
   one stem written by HAELocalAudioSeparationFile. */
package com.huawei.hms.audioeditor.sdk.bean;

public class SeparationBean {
    private final String instrument;
    private final String outAudioPath;

    public SeparationBean(String instrument, String outAudioPath) {
        this.instrument = instrument;
        this.outAudioPath = outAudioPath;
    }

    public String getInstrument() {
        return instrument;
    }

    public String getOutAudioPath() {
        return outAudioPath;
    }
}
