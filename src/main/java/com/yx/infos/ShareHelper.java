/*
 * Prepares content for sharing and carries out the share actions: copying to the clipboard,
 * opening system share sheets for text or an image, and saving the image to the gallery.
 * shareAsync builds a ShareHelper, whose constructor turns the given ShareImage into a local temp
 * file and a bitmap, and hands the helper to readyCallback. For non-text types this runs on a
 * worker thread behind a progress dialog. The action methods then read the shared fields, and each
 * success reports a ShareChannel to the listener when one is set.
 */
package com.yx.infos;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.text.TextUtils;
import android.widget.Toast;

import java.io.File;

import app.util.AppStorage;
import app.util.ImageFiles;
import app.util.ToastUtil;
import util.AppUtils;
import y4.ShareChannel;
import y4.ShareType;
import z4.ShareActionListener;
import z4.ShareListener;

public class ShareHelper {
    public Activity activity;
    public String title;
    public String content;
    public String link;
    /**
     * Set by prepareImage from whichever image source was used; it stays null when no image was
     * given.
     */
    public Bitmap bitmap;
    /**
     * Path of the temp copy made by prepareImage, or "" when no image was given; shareImage and
     * saveToGallery read it.
     */
    public String imagePath;
    public ShareChannel shareChannel;
    public ShareListener callback;

    // deletes the share cache directory on a background thread
    public static void prefetchInBackground(final Context context) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                AppUtils.deleteDir(AppStorage.getShareCacheDir(context));
            }
        }).start();
    }

    /**
     * Picks one source, in this order: file path, then in-memory bitmap, then resource id. Each
     * branch copies the image to a new temp path from ImageFiles and also sets bitmap. A
     * ShareImage with neither a path nor a bitmap must carry a resId.
     */
    private String prepareImage(Context context, ShareImage image) {
        if (image == null) {
            return "";
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        // Decoding fully also fills the size fields of options, which createTempImagePath
        // receives.
        options.inJustDecodeBounds = false;
        if (!TextUtils.isEmpty(image.imagePath)) {
            bitmap = BitmapFactory.decodeFile(image.imagePath, options);
            String dstPath = ImageFiles.createTempImagePath(context, options);
            AppUtils.copyFile(image.imagePath, dstPath);
            return dstPath;
        } else if (image.bitmap != null) {
            bitmap = image.bitmap;
            String dstPath = ImageFiles.createTempImagePath(context, options);
            ImageFiles.saveBitmapAsJpeg(bitmap, dstPath);
            return dstPath;
        } else {
            bitmap = BitmapFactory.decodeResource(context.getResources(), image.resId.intValue(), options);
            String dstPath = ImageFiles.createTempImagePath(context, options);
            ImageFiles.copyRawResourceToFile(context, image.resId, dstPath);
            return dstPath;
        }
    }

    public static void shareAsync(final Activity activity, final String title, final String content, final String link,
                                  final ShareImage image, final ShareType type, final ShareChannel channel, final ShareListener callback,
                                  final ShareActionListener readyCallback) {
        // Text shares are handed over at once on the calling thread. The constructor still runs
        // prepareImage, which does file work if an image was passed.
        if (type == ShareType.text) {
            ShareHelper shareHelper = new ShareHelper(activity, title, content, link, image, type, channel, callback);
            readyCallback.onAction(shareHelper);
            return;
        }
        // Image preparation involves file work, so it runs off the UI thread. The dialog is
        // dismissed and the callback fired back on the UI thread through runOnUiThread.
        final ProgressDialog dialog = ProgressDialog.show(activity, "", "处理中，请稍等...");
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                final ShareHelper shareHelper = new ShareHelper(activity, title, content, link, image, type, channel, callback);
                // Adds a fixed 500 ms pause after preparation, before the dialog closes.
                AppUtils.sleep(500L);
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        dialog.dismiss();
                        readyCallback.onAction(shareHelper);
                    }
                });
            }
        });
        thread.start();
    }

    public Bitmap getBitmap() {
        return bitmap;
    }

    /**
     * Copies the text, shows a short toast and reports COPY; copyUrl does the same but reports
     * COPY_URL.
     */
    public void copyText(String text) {
        AppUtils.copyToClipboard(activity, text);
        ToastUtil.show(activity, "复制成功", Toast.LENGTH_SHORT);
        if (callback != null) {
            callback.onSuccess(ShareChannel.COPY);
        }
    }

    public void copyUrl(String url) {
        AppUtils.copyToClipboard(activity, url);
        ToastUtil.show(activity, "复制成功", Toast.LENGTH_SHORT);
        if (callback != null) {
            callback.onSuccess(ShareChannel.COPY_URL);
        }
    }

    public void shareImage() {
        Intent shareIntent = new Intent();
        shareIntent.setAction(Intent.ACTION_SEND);
        shareIntent.setType("image/*");
        // Needs the non-empty imagePath that prepareImage produces, so only helpers built with an
        // image should call this.
        Uri imageUri = ImageFiles.getFileUri(activity, new File(imagePath));
        shareIntent.putExtra(Intent.EXTRA_STREAM, imageUri);
        shareIntent = Intent.createChooser(shareIntent, "分享图片");
        activity.startActivity(shareIntent);
        // Success is reported as soon as the chooser is started, not when the user finishes
        // sharing.
        if (callback != null) {
            callback.onSuccess(ShareChannel.MORE);
        }
    }

    /**
     * The copy runs on a background thread. The toast and callback fire on the UI thread only once
     * the copy has produced a file of the source's size.
     */
    public void saveToGallery() {
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                File srcFile = new File(imagePath);
                // A missing source file ends the task silently, with no toast and no callback.
                if (!srcFile.isFile()) {
                    return;
                }
                BitmapFactory.Options options = new BitmapFactory.Options();
                // Only the bounds are decoded, which gives the image size for createSharePath
                // without loading the pixels.
                options.inJustDecodeBounds = true;
                BitmapFactory.decodeFile(imagePath, options);
                String dstPath = ImageFiles.createSharePath(activity, options);
                AppUtils.copyFile(imagePath, dstPath);
                File dstFile = new File(dstPath);
                if (!dstFile.isFile() || dstFile.length() != srcFile.length()) {
                    return;
                }
                ImageFiles.insertIntoGallery(activity, dstFile);
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        ToastUtil.show(activity, "保存成功", Toast.LENGTH_SHORT);
                        if (callback != null) {
                            callback.onSuccess(ShareChannel.SAVE_GALLERY);
                        }
                    }
                });
            }
        });
        thread.start();
    }

    public void shareText() {
        Intent shareIntent = new Intent();
        shareIntent.setAction(Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        // The subject joins title and content with a full-width comma, while the body holds only
        // content.
        shareIntent.putExtra(Intent.EXTRA_SUBJECT, title + "，" + content);
        shareIntent.putExtra(Intent.EXTRA_TEXT, content);
        shareIntent = Intent.createChooser(shareIntent, "分享内容");
        activity.startActivity(shareIntent);
        if (callback != null) {
            callback.onSuccess(ShareChannel.MORE);
        }
    }

    public void shareTextAndLink() {
        Intent shareIntent = new Intent();
        shareIntent.setAction(Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        shareIntent.putExtra(Intent.EXTRA_SUBJECT, title);
        // Here the body carries title, content and link, each joined by a full-width comma.
        shareIntent.putExtra(Intent.EXTRA_TEXT, title + "，" + content + "，" + link);
        shareIntent = Intent.createChooser(shareIntent, "分享内容");
        activity.startActivity(shareIntent);
        if (callback != null) {
            callback.onSuccess(ShareChannel.MORE);
        }
    }

    /**
     * Private, so instances come only from shareAsync. The type argument is not stored.
     */
    private ShareHelper(Activity activity, String title, String content, String link, ShareImage image, ShareType type, ShareChannel channel, ShareListener callback) {
        this.activity = activity;
        this.title = title;
        this.content = content;
        this.link = link;
        this.imagePath = prepareImage(activity, image);
        this.shareChannel = channel;
        this.callback = callback;
    }
}
