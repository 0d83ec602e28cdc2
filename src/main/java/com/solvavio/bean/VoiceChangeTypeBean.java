package com.solvavio.bean;

/**
 * One effect of the reverb screen's grid: its id (what VoiceUtil.processVoice takes), its label
 * and its icon.
 */
public class VoiceChangeTypeBean {
    int typeId;
    String name;
    int picResId;

    public VoiceChangeTypeBean(int typeId, String name, int picResId) {
        this.typeId = typeId;
        this.name = name;
        this.picResId = picResId;
    }

    public int getTypeId() {
        return typeId;
    }

    public String getName() {
        return name;
    }

    public int getPicResId() {
        return picResId;
    }
}
