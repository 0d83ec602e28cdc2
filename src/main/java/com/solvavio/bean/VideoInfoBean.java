package com.solvavio.bean;

/**
 * 视频实体类. Extends the audio entry with the MediaStore row id, the content uri, a cover frame and
 * the frame size. It inherits Serializable from AudioInfoBean and is passed in Intents under
 * "VideoInfoBean" and "VideoInfoBeanList".
 */
public class VideoInfoBean extends AudioInfoBean {
    /** MediaStore 视频ID, used for the thumbnail on older systems */
    public int imgId;
    /** content:// uri of the MediaStore row */
    public String uriString;
    /** 封面, a compressed frame; null when none was read */
    public byte[] bytesCover;
    /** 宽 */
    public String width;
    /** 高 */
    public String height;

    public int getImgId() {
        return imgId;
    }

    public void setImgId(int imgId) {
        this.imgId = imgId;
    }

    public String getUriString() {
        return uriString;
    }

    public void setUriString(String uriString) {
        this.uriString = uriString;
    }

    public byte[] getBytesCover() {
        return bytesCover;
    }

    public void setBytesCover(byte[] bytesCover) {
        this.bytesCover = bytesCover;
    }

    public void setWidth(String width) {
        this.width = width;
    }

    public void setHeight(String height) {
        this.height = height;
    }
}
