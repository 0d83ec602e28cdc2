/*
 * Provides helpers for image files: registering a file with the media store, scaling bitmaps and
 * flattening them onto white, saving JPEGs, copying raw resources to disk, building cache and
 * share paths, and exposing files through a FileProvider with a read grant. The path builders take
 * the extension from a decoded image's MIME type via extensionForMimeType. Methods that write
 * files create the parent directory first through prepareDirExits.
 */
package app.util;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Bitmap.CompressFormat;
import android.graphics.Bitmap.Config;
import android.graphics.BitmapFactory.Options;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.provider.MediaStore;
import android.text.TextUtils;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;

import util.AppUtils;
import app.common.CryptoUtil;

public class ImageFiles {
    /**
     * Adds a media store row for the file, with DATE_MODIFIED in seconds and a MIME type guessed
     * from the name (.png, .gif, anything else image/jpeg), then asks the media scanner to scan
     * the same path.
     */
    public static void insertIntoGallery(Context context, File imageFile) {
        ContentResolver resolver = context.getContentResolver();
        ContentValues values = new ContentValues(5);
        values.put(MediaStore.Images.ImageColumns.DISPLAY_NAME, imageFile.getName());
        values.put(MediaStore.Images.ImageColumns.DATA, imageFile.getPath());
        values.put(MediaStore.Images.ImageColumns.DATE_MODIFIED, System.currentTimeMillis() / 1000);
        values.put(MediaStore.Images.ImageColumns.SIZE, imageFile.length());
        String lowerName = imageFile.getName().toLowerCase(Locale.ROOT);
        String mimeType = lowerName.endsWith(".png") ? "image/png"
                : lowerName.endsWith(".gif") ? "image/gif" : "image/jpeg";
        values.put(MediaStore.Images.ImageColumns.MIME_TYPE, mimeType);
        resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        MediaScannerConnection.scanFile(context,
                new String[]{imageFile.getAbsolutePath()}, null, null);
    }

    /**
     * Scales both axes by ratio with filtering, so a 200x100 bitmap at 0.5 becomes 100x50.
     */
    public static Bitmap scaleBitmap(Bitmap origin, float ratio) {
        Matrix matrix = new Matrix();
        matrix.postScale(ratio, ratio);
        Bitmap result = Bitmap.createBitmap(origin, 0, 0, origin.getWidth(), origin.getHeight(), matrix, true);
        return result;
    }

    /**
     * Only shrinks: a target at or above the current width returns origin itself. Shrinking from
     * 1080 to 540 uses ratio 0.5, which keeps the aspect ratio.
     */
    public static Bitmap scaleBitmapToWidth(Bitmap origin, int width) {
        int w = origin.getWidth();
        if (width >= w) {
            return origin;
        } else {
            return scaleBitmap(origin, width / (float) w);
        }
    }

    /**
     * Returns a mutable ARGB_8888 copy filled with white and with source drawn over it, so
     * transparent pixels come out white; saveBitmapAsJpeg relies on this because JPEG has no
     * alpha.
     */
    public static Bitmap drawOnWhiteBackground(Bitmap source) {
        Config config = Config.ARGB_8888;

        Bitmap whiteBacked = source.copy(config, true);
        Canvas canvas = new Canvas(whiteBacked);
        canvas.drawColor(Color.WHITE);

        Paint paint = null;
        canvas.drawBitmap(source, 0, 0, paint);
        return whiteBacked;
    }

    /**
     * Streams the resource in 1 KB chunks and closes both streams even on failure; an IOException
     * is printed and leaves either a partial file or none.
     */
    public static void copyRawResourceToFile(Context context, int srcResId, String destPath) {
        try {
            prepareDirExits(destPath);
            InputStream is = context.getResources().openRawResource(srcResId);
            try {
                FileOutputStream os = new FileOutputStream(destPath);
                try {
                    byte[] data = new byte[1024];
                    int len = 0;
                    while ((len = is.read(data)) != -1) {
                        os.write(data, 0, len);
                    }
                } finally {
                    os.close();
                }
            } finally {
                is.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns null for a null or missing file. Otherwise builds a content URI under the app's
     * provider authority and grants read access to the package named by the decoded string.
     */
    public static String getFileUriString(Context context, File tempFile) {
        if (tempFile == null || !tempFile.exists()) {
            return null;
        }
        String authority = AppStorage.getProviderAuthority(context);
        Uri uri = FileProvider.getUriForFile(context, authority, tempFile);
        context.grantUriPermission(CryptoUtil.decode("R0RHUEdOQ09IRUdGR09HREdGR09IRUNPR05HTg=="), uri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
        return uri.toString();
    }

    /**
     * Works like getFileUriString but skips the null and existence check.
     */
    public static Uri getFileUri(Context context, File tempFile) {
        String authority = AppStorage.getProviderAuthority(context);
        Uri uri = FileProvider.getUriForFile(context, authority, tempFile);
        context.grantUriPermission(CryptoUtil.decode("R0RHUEdOQ09IRUdGR09HREdGR09IRUNPR05HTg=="), uri, Intent.FLAG_GRANT_READ_URI_PERMISSION);

        return uri;
    }

    /**
     * A null options, or one with no outMimeType, yields a .jpg file named with 8 random
     * characters in the share cache directory.
     */
    public static String createTempImagePath(Context context, Options options) {
        if (options == null) {
            options = new Options();
        }
        String ext = extensionForMimeType(options.outMimeType);
        String fileName = AppUtils.randomString(8) + "." + ext;
        return AppStorage.getShareCacheDir(context) + File.separator + fileName;
    }

    /**
     * Only image/png and image/gif get their own extensions; empty, null and every other type map
     * to jpg.
     */
    public static String extensionForMimeType(String mimeType) {
        if (TextUtils.isEmpty(mimeType)) {
            return "jpg";
        } else if (mimeType.equals("image/png")) {
            return "png";
        } else if (mimeType.equals("image/gif")) {
            return "gif";
        } else {
            return "jpg";
        }
    }

    /**
     * Like createTempImagePath, but in the share image directory, with a "Share_" prefix and a
     * yyyyMMddHHmmss timestamp before the random part.
     */
    public static String createSharePath(Context context, Options options) {
        if (options == null) {
            options = new Options();
        }
        String ext = extensionForMimeType(options.outMimeType);
        String fileName = "Share_" + AppUtils.formatNow("yyyyMMddHHmmss") + "_" + AppUtils.randomString(8) + "." + ext;
        return AppStorage.getShareImageDir(context) + File.separator + fileName;
    }

    /**
     * Creates any missing parent directories; the mkdirs result is not checked, so a failure only
     * shows up when the stream is opened.
     */
    private static void prepareDirExits(String path) {
        File file = new File(path);
        File parentFile = file.getParentFile();
        if (!parentFile.exists()) {
            parentFile.mkdirs();
        }

    }

    /**
     * Flattens onto white and writes a JPEG at quality 90. Any exception is printed and swallowed,
     * so callers cannot tell whether the file was written.
     */
    public static void saveBitmapAsJpeg(Bitmap source, String savePath) {
        try {
            prepareDirExits(savePath);
            Bitmap whiteBacked = drawOnWhiteBackground(source);
            FileOutputStream fos = new FileOutputStream(savePath);
            try {
                whiteBacked.compress(CompressFormat.JPEG, 90, fos);
                fos.flush();
            } finally {
                fos.close();
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }


}
