package com.yx.infos;

import android.graphics.Bitmap;

import java.io.Serializable;

/**
 * Holds one image source: a file path, a resource id or a bitmap, set by the matching constructor.
 * The other two stay null.
 */
public class ShareImage implements Serializable {
    public String imagePath;
    public Integer resId;
    public Bitmap bitmap;

    public ShareImage(String imagePath) {
        this.imagePath = imagePath;
    }

    public static ShareImage getImageResource(String value) {
        return new ShareImage(value);
    }

    public static ShareImage getImageResource(Integer value) {
        return new ShareImage(value);
    }

    public ShareImage(Integer value) {
        this.resId = value;
    }

    public static ShareImage getImageResource(Bitmap value) {
        return new ShareImage(value);
    }

    public ShareImage(Bitmap image) {
        this.bitmap = image;
    }
}
