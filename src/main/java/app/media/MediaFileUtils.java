package app.media;

import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Output files for the system crop screen.
 */
public class MediaFileUtils {

    /**
     * The media-store row made by the last createImageFile(context, true) on Android 11 and
     * later, where the crop app writes its result; null otherwise.
     */
    public static Uri insertedImageUri;

    /**
     * Makes a new JPEG file for a crop result, named by the current time. With forCrop on Android
     * 11 and later the file is registered in the media store under Pictures and its Uri kept in
     * insertedImageUri, because the crop app can no longer write to a file Uri there; the result
     * is read back with getFileFromUri. Otherwise an empty file is created in the app's external
     * pictures folder (its files folder when there is no external storage). Null on failure.
     */
    public static File createImageFile(Context context, boolean forCrop) {
        String time = new SimpleDateFormat("yyyyMMdd_HHmmss_SSS", Locale.US).format(new Date());
        String name = (forCrop ? "crop_" : "IMG_") + time + ".jpg";
        insertedImageUri = null;
        if (forCrop && Build.VERSION.SDK_INT >= 30) {
            try {
                ContentValues values = new ContentValues();
                values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
                values.put(MediaStore.MediaColumns.MIME_TYPE, "image/jpeg");
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_PICTURES);
                insertedImageUri = context.getContentResolver()
                        .insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (insertedImageUri == null) {
                return null;
            }
            return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), name);
        }
        File dir = context.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        if (dir == null) {
            dir = context.getFilesDir();
        }
        if (!dir.exists() && !dir.mkdirs()) {
            return null;
        }
        File file = new File(dir, name);
        try {
            if (file.exists() || file.createNewFile()) {
                return file;
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * The file behind a Uri: the real file when it can be read, else a copy in the external cache
     * (see DocumentFileUtils.getPathFromUri). Null when the content cannot be read.
     */
    public static File getFileFromUri(Context context, Uri uri) {
        String path = DocumentFileUtils.getPathFromUri(context, uri);
        return path != null ? new File(path) : null;
    }
}
