package com.solvavio.bean;

/**
 * One voice of the text-to-speech screen: the synthesizer's speaker id (typeId), its label and
 * icon, and the speed, pitch and volume it is read with. User-made voices are stored as JSON
 * (Gson), so the fields stay plain.
 */
public class VoiceTextTypeBean {
    int typeId;
    String name;
    int picResId;
    boolean vip;
    int speed;
    int pitch;
    int volume;
    boolean userCreate;

    public int getTypeId() {
        return typeId;
    }

    public void setTypeId(int typeId) {
        this.typeId = typeId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getPicResId() {
        return picResId;
    }

    public void setPicResId(int picResId) {
        this.picResId = picResId;
    }

    public boolean isVip() {
        return vip;
    }

    public void setVip(boolean vip) {
        this.vip = vip;
    }

    public int getSpeed() {
        return speed;
    }

    public void setSpeed(int speed) {
        this.speed = speed;
    }

    public int getPitch() {
        return pitch;
    }

    public void setPitch(int pitch) {
        this.pitch = pitch;
    }

    public int getVolume() {
        return volume;
    }

    public void setVolume(int volume) {
        this.volume = volume;
    }

    public boolean isUserCreate() {
        return userCreate;
    }

    public void setUserCreate(boolean userCreate) {
        this.userCreate = userCreate;
    }
}
