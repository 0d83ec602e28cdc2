/*
 * Describes an image to share by file path, resource id or in-memory bitmap; only the field that
 * matches the constructor used is set. Custom serialization stores the transient bitmap as PNG
 * bytes and rebuilds it on read, so a bitmap image survives Java serialization.
 */
package com.yx.infos;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

public class ShareImage implements Serializable {
    public String imagePath;
    public Integer resId;
    public transient Bitmap bitmap;

    public ShareImage(String imagePath) {
        this.imagePath = imagePath;
    }

    /**
     * Each getImageResource overload simply calls the constructor that matches its argument type.
     */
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

    private void writeObject(ObjectOutputStream out) throws IOException {
        out.defaultWriteObject();
        byte[] data = null;
        if (bitmap != null) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            // PNG is lossless, so the quality value of 100 has no effect on the output.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, bytes);
            data = bytes.toByteArray();
        }
        // null is written when there is no bitmap, so readObject can always read exactly one
        // object after the default fields.
        out.writeObject(data);
    }

    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        in.defaultReadObject();
        byte[] data = (byte[]) in.readObject();
        if (data != null) {
            bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
        }
    }
}
