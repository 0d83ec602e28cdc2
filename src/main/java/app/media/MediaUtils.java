/*
 * Static media helpers with no shared state. They query the media store's audio and video tables
 * into bean lists, read durations and audio tracks from files, and format sizes and times for
 * display. They also run an FFmpeg reverse and report the result through a Handler. The three
 * setAs methods each build the same ContentValues with one sound-type flag set, pass them to
 * insertSound, which picks the storage route by SDK level, then make the new row the system
 * default and show a toast. Several helpers catch exceptions and return a fallback (0, "00:00",
 * false or message 22). insertSound instead throws IllegalStateException on a failed copy, and the
 * setAs methods let it propagate.
 */
package app.media;

import android.annotation.SuppressLint;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.media.MediaScannerConnection;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.webkit.MimeTypeMap;

import com.hjq.toast.ToastUtils;
import com.solvavio.bean.AudioInfoBean;
import com.solvavio.bean.AudioSeparationBean;
import com.solvavio.bean.VideoInfoBean;
import com.solvavio.util.FileUtils;

import io.microshow.rxffmpeg.RxFFmpegCommandList;
import io.microshow.rxffmpeg.RxFFmpegInvoke;
import io.microshow.rxffmpeg.RxFFmpegSubscriber;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

public class MediaUtils {

    /**
     * Add the audio file to the media store
     * 将音频文件添加到媒体库中
     * @param context
     * @param audio
     */
    public static void addToMediaStore(Context context, AudioInfoBean audio) {
        // Any exception here is swallowed with no log, so the caller cannot tell whether the row
        // was inserted or the scan started.
        try {
            ContentResolver resolver = context.getContentResolver();
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.DATA, audio.getPath());
            values.put(MediaStore.MediaColumns.TITLE, audio.getTitle());
            values.put(MediaStore.MediaColumns.SIZE, audio.getSize());
            values.put(MediaStore.MediaColumns.DURATION, audio.getDuration());
            values.put(MediaStore.MediaColumns.DATE_ADDED, System.currentTimeMillis());
            values.put(MediaStore.MediaColumns.DATE_MODIFIED, System.currentTimeMillis());
            // getContentUriForPath picks the audio collection URI for the storage volume the path
            // lies on.
            Uri uri = MediaStore.Audio.Media.getContentUriForPath(audio.getPath());
            resolver.insert(uri, values);
            // The scan runs asynchronously with no callback, so the store may update the row's
            // metadata after this method returns.
            MediaScannerConnection.scanFile(context, new String[]{audio.getPath()}, null, null);
        } catch (Exception e) {

        }
    }

    /**
     * 音频剪辑成功刷新媒体库信息
     * @param context
     * @param audioSeparationBean
     */
    public static void notifyMediaScanner(Context context, AudioSeparationBean audioSeparationBean) {
        try {
            // Only a scan of the output path is started; no row is inserted here, and an exception
            // such as a null bean is absorbed.
            MediaScannerConnection.scanFile(context, new String[]{audioSeparationBean.getPath()}, null, null);
        } catch (Exception e) {

        }
    }

    /**
     * Get the duration of the audio file (in milliseconds)
     * 获取音频文件的时长（以毫秒为单位）
     * @param path
     * @return
     */
    public static long getAudioDuration(String path) {
        // A null or empty path returns 0 without creating a player, the same value a failure
        // gives, so 0 means the duration is unknown.
        if (path == null || path.isEmpty()) {
            return 0;
        }
        MediaPlayer mediaPlayer = new MediaPlayer();
        try {
            mediaPlayer.setDataSource(path);
            // prepare() blocks until the source is parsed, so a call on a slow source holds up the
            // calling thread.
            mediaPlayer.prepare();
            return mediaPlayer.getDuration();
        } catch (Exception e) {

        } finally {
            try {
                // stop() is not valid in every player state, for example after setDataSource has
                // failed, so its IllegalStateException is caught to let reset and release still
                // run. The finally block runs after the return value is already taken.
                mediaPlayer.stop();
            } catch (IllegalStateException ignored) {
            }
            mediaPlayer.reset();
            // release frees the native player; each call creates a new one, so skipping this would
            // leave one player behind per call.
            mediaPlayer.release();
        }
        return 0;
    }

    /**
     * Get the duration of the audio file (in milliseconds)
     * 获取音频文件的时长（以毫秒为单位）
     * @param path
     * @return
     */
    public static long getMetadataDuration(String path) {
        try {
            // Reads the container's duration tag instead of preparing a player. The tag is a
            // decimal string of milliseconds, so "215000" becomes 215000; a missing tag,
            // unparsable text or unreadable path all give 0.
            MediaMetadataRetriever mmr = new MediaMetadataRetriever();
            try {
                mmr.setDataSource(path);
                String duration = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
                if (duration != null) {
                    return Long.valueOf(duration);
                }
            } finally {
                // Sits in an inner finally so the retriever is released even when the method
                // returns from inside the try.
                mmr.release();
            }
        } catch (Exception e) {

        }
        return 0;
    }


    /**
     * Get Time
     * 获取时间
     * @param time
     * @return
     */
    public static String formatTime(long time, String pattern) {
        // time is epoch milliseconds shown in the device's default time zone, unlike
        // formatDuration. A negative time, or a pattern SimpleDateFormat rejects with
        // IllegalArgumentException, gives "00:00:00".
        if (time >= 0) {
            try {
                Date date = new Date(time);
                // A new formatter per call: SimpleDateFormat is not thread-safe, so sharing one
                // instance across threads would need locking.
                SimpleDateFormat dateFormat = new SimpleDateFormat(pattern);
                return dateFormat.format(date);
            } catch (Exception e) {
                e.printStackTrace();
                return "00:00:00";
            }
        } else {
            return "00:00:00";
        }
    }



    /**
     * 获取文件大小
     *
     * @param size
     * @return
     */
    public static String formatFileSize(long size) {
        String formatted;
        // Units step by 1024, but the next unit already starts at 1000 of the current one, so the
        // number shown stays below 1000. For example, 1000 bytes becomes 1000/1024 = "0.98K". Zero
        // or a negative size gives "0K".
        if (size > 0) {
            if (size < 1024) {
                if (size < 1000) {
                    formatted = String.valueOf(size + "B");
                } else {
                    double dSize = (double) size / 1024;
                    // String.format uses the default locale, so some locales show a comma, as in
                    // "0,98K".
                    String number = String.format("%.2f", dSize);
                    formatted = number + "K";
                }
            } else if (size < 1024 * 1024) {//小于1M

                // From 1,024,000 bytes on, megabytes are shown: 1,024,000 / 1,048,576 gives
                // "0.98M".
                if (size < 1024 * 1000) {
                    double dSize = (double) size / 1024;
                    String number = String.format("%.2f", dSize);
                    formatted = number + "K";
                } else {
                    double dSize = (double) size / 1024 / 1024;
                    String number = String.format("%.2f", dSize);
                    formatted = number + "M";
                }
            } else if (size < 1024 * 1024 * 1000) {
                double dSize = (double) size / 1024 / 1024;
                String number = String.format("%.2f", dSize);
                formatted = number + "M";
            } else {
                double dSize = (double) size / 1024 / 1024 / 1024;
                String number = String.format("%.2f", dSize);
                formatted = number + "G";
            }
        } else {
            formatted = "0K";
        }
        return formatted;
    }

    /**
     * Get Time
     * 获取时间
     * @param time
     * @return
     */
    public static String formatDuration(long time, String pattern) {
        // time is a length, not a moment, so the zone is set to GMT to keep it from being shifted
        // by the local offset. For example, 125000 ms with "mm:ss" gives "02:05". With "HH:mm:ss",
        // 25 hours (90,000,000 ms) shows as "01:00:00" because the hour field wraps at 24.
        if (time >= 0) {
            try {
                Date date = new Date(time);
                SimpleDateFormat dateFormat = new SimpleDateFormat(pattern);
                dateFormat.setTimeZone(TimeZone.getTimeZone("GMT+0:00"));
                return dateFormat.format(date);
            } catch (Exception e) {
                e.printStackTrace();
                return "00:00";
            }
        } else {
            return "00:00";
        }
    }

    /**
     * 获取文件类型
     *
     * @param url
     * @return
     */
    public static String getMimeType(String url) {
        String type = null;
        String extension = MimeTypeMap.getFileExtensionFromUrl(url);

        if (extension != null) {
            MimeTypeMap mime = MimeTypeMap.getSingleton();
            type = mime.getMimeTypeFromExtension(extension);
        }
        return type;
    }

    /**
     * 生成反转效果的 FFmpeg 命令
     *
     * @param originalFilePath
     * @param outputPath
     * @return
     */
    public static String[] buildReverseCommand(String originalFilePath, String outputPath) {
        // Builds the argv "-i in -vf reverse -af areverse -preset superfast out". Each append is
        // one argument, so paths with spaces need no quoting. The reverse and areverse filters
        // buffer the whole stream before writing, so memory use grows with input length.
        RxFFmpegCommandList cmdlist = new RxFFmpegCommandList();
        cmdlist.append("-i");
        cmdlist.append(originalFilePath);
        cmdlist.append("-vf");
        cmdlist.append("reverse");
        cmdlist.append("-af");
        cmdlist.append("areverse");
        cmdlist.append("-preset");
        cmdlist.append("superfast");
        cmdlist.append(outputPath);
        return cmdlist.build();
    }


    /**
     * 判断视频文件是否包含音轨。
     *
     * @param videoPath 视频文件的路径
     * @return 如果包含音轨，返回 true；否则返回 false
     */
    public static boolean hasAudioTrack(String videoPath) {
        // Created before the try so the finally can release it on every outcome. Any error,
        // including an unreadable path, returns false, so false means either no audio track or a
        // file that could not be read.
        MediaExtractor extractor = new MediaExtractor();
        try {
            // 设置视频文件路径 
            extractor.setDataSource(videoPath);

            // 获取视频文件的轨道数量
            int trackCount = extractor.getTrackCount();

            // 遍历视频文件的轨道
            for (int i = 0; i < trackCount; i++) {
                MediaFormat format = extractor.getTrackFormat(i);
                // KEY_MIME values look like "audio/mp4a-latm" or "video/avc"; the "audio/" prefix
                // check matches every audio codec.
                String mime = format.getString(MediaFormat.KEY_MIME);

                // 判断轨道类型是否为音频
                if (mime != null && mime.startsWith("audio/")) {
                    // 找到音轨，返回 true
                    return true;
                }
            }

            // 未找到音轨，返回 false
            return false;
        } catch (IOException e) {
            return false;
        } catch (Exception e) {
            return false;
        } finally {
            // 释放资源
            extractor.release();
        }
    }

    /**
     * 反转音频播放效果
     *
     * @param inputPath  原始文件路径
     * @param outputPath 处理后文件路径
     */
    public static void reverseAudio(final String inputPath, final String outputPath, final Handler handler) {
        try {
            // Handler contract: what 20 with obj set to outputPath on finish; what 22 on cancel,
            // error or any exception thrown while starting. Progress is ignored, and sending
            // through the handler delivers results on its looper whatever thread the callbacks
            // arrive on.
            final String[] commands = MediaUtils.buildReverseCommand(inputPath, outputPath);
            RxFFmpegInvoke.getInstance().runCommandRxJava(commands).subscribe(new RxFFmpegSubscriber() {
                @Override
                public void onFinish() {
                    // 20：反转成功
                    Message message = new Message();
                    message.what = 20;
                    message.obj = outputPath;
                    handler.sendMessage(message);
                }

                @Override
                public void onProgress(int progress, long progressTime) {

                }

                @Override
                public void onCancel() {
                    // 22：反转失败
                    handler.sendEmptyMessage(22);
                }

                @Override
                public void onError(String message) {
                    // The error text is dropped; the receiver only sees 22.
                    handler.sendEmptyMessage(22);
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
            handler.sendEmptyMessage(22);
        }

    }

    /**
     * 查询本地音乐文件
     * @param context
     * @return
     */
    @SuppressLint("Range")
    public static List<AudioInfoBean> queryAudioFiles(Context context, String Selection, String[] selectionArgs) {
        // Selection and selectionArgs pass straight to the resolver query; null for both selects
        // every audio row. A row is dropped when its path repeats, its size is 0 or less, its path
        // is null or its file no longer exists, and the list keeps the cursor's order.
        List<AudioInfoBean> list = new ArrayList<>();
        // Holds every accepted path, each between newlines. A row is skipped when its path already
        // appears in it, so repeated paths are dropped.
        StringBuffer sb = new StringBuffer();
        // 查询所有歌曲
        String[] columns = {
                MediaStore.Audio.Media._ID, // 音乐文件唯一的媒体库ID
                MediaStore.Audio.Media.ALBUM_ID, // 音乐文件专辑ID
                MediaStore.Audio.Media.DISPLAY_NAME, // 音乐文件显示名称
                MediaStore.Audio.Media.SIZE, // 音乐文件大小
                MediaStore.Audio.Media.DATA, // 音乐文件路径
                MediaStore.Audio.Media.TITLE, // 音乐文件名称
                MediaStore.Audio.Media.DURATION, // 音乐文件时长
                MediaStore.Audio.Media.MIME_TYPE, // 音乐文件类型: mp3、m4a、ogg、wav ...
                MediaStore.Audio.Media.DATE_MODIFIED // 音乐文件更新时间

        };
        // Newest-modified rows come first, so when a path repeats, the most recently modified row
        // is the one kept.
        String sortOrder = MediaStore.Audio.Media.DATE_MODIFIED + " DESC";
        Cursor cursor = context.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, columns, Selection, selectionArgs, sortOrder);
        try {
        while (cursor.moveToNext()) {
            // Every column read here is in the projection above, so getColumnIndex never returns
            // -1.
            String displayName = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.DISPLAY_NAME));
            String path = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.DATA));
            String title = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.TITLE));
            long size = cursor.getLong(cursor.getColumnIndex(MediaStore.Audio.Media.SIZE));
            long time = cursor.getLong(cursor.getColumnIndex(MediaStore.Audio.Media.DATE_MODIFIED));
            long duration = cursor.getLong(cursor.getColumnIndex(MediaStore.Audio.Media.DURATION));
            String mimeType = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.MIME_TYPE));
            int _id = cursor.getInt(cursor.getColumnIndex(MediaStore.Audio.Media._ID));
            int albumId = cursor.getInt(cursor.getColumnIndex(MediaStore.Audio.Media.ALBUM_ID));
            if (path != null && sb.toString().contains("\n" + path + "\n")) {
                continue;
            }
            if (size <= 0) {
                continue;
            }
            if (path == null) {
                continue;
            }
            // Store rows can outlive their files, so each path is checked on disk before it is
            // listed.
            if (!new File(path).exists()) {
                continue;
            }

            // The greedy ".*" makes the group the text after the last dot, so "/music/a.b.mp3"
            // gives "mp3". The suffix is set only when it is non-empty.
            String suffix = RegexUtils.extractLastGroup(".*\\.(.*)", path);
            AudioInfoBean bean = new AudioInfoBean();
            bean.setDisplayName(displayName);
            bean.setPath(path);
            bean.setSize(size);
            bean.setTitle(title);
            if (FileUtils.isNotEmpty(suffix)) {
                bean.setSuffix(suffix);
            }
            // DATE_MODIFIED is in seconds since the epoch; multiplying by 1000 gives the
            // milliseconds that formatTime and MediaSorter's date sort work with.
            bean.setAddDate(time * 1000);
            bean.setDuration(duration);
            bean.setAlbumId(albumId);
            bean.setAudioId(_id);
            bean.setMimeType(mimeType);
            list.add(bean);
            // A path is recorded only after its bean is accepted, so a row skipped for size or a
            // missing file does not block a later row with the same path.
            sb.append("\n").append(path).append("\n");
        }
        } finally {
            // Closing in finally releases the cursor even if reading a row throws.
            cursor.close();
        }

        return list;
    }

    /**
     * 查询视频文件
     *
     * @param context
     * @return
     */
    @SuppressLint("Range")
    public static List<VideoInfoBean> queryVideoFiles(Context context, String Selection, String[] selectionArgs) {

        // Uses the same filters and duplicate tracking as queryAudioFiles, but sorts by
        // DATE_ADDED. The video _id becomes ImgId and a content URI, and height and width are left
        // blank because they are not queried.
        List<VideoInfoBean> list = new ArrayList<>();
        StringBuffer sb = new StringBuffer();
        String[] columns = {
                MediaStore.Video.VideoColumns._ID,
                MediaStore.Video.VideoColumns.DATA,
                MediaStore.Video.VideoColumns.MIME_TYPE,
                MediaStore.Video.VideoColumns.SIZE,
                MediaStore.Video.VideoColumns.TITLE,
                MediaStore.Video.VideoColumns.DISPLAY_NAME,
                MediaStore.Video.VideoColumns.DURATION,
                MediaStore.Video.VideoColumns.DATE_ADDED
        };
        String sortOrder = MediaStore.Video.VideoColumns.DATE_ADDED + " DESC";
        Cursor cursor = context.getContentResolver().query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, columns, Selection, selectionArgs, sortOrder);
        while (cursor.moveToNext()) {
            int _id = cursor.getInt(cursor.getColumnIndex(MediaStore.Video.VideoColumns._ID));
            String displayName = cursor.getString(cursor.getColumnIndex(MediaStore.Video.VideoColumns.DISPLAY_NAME));
            String path = cursor.getString(cursor.getColumnIndex(MediaStore.Video.VideoColumns.DATA));
            String title = cursor.getString(cursor.getColumnIndex(MediaStore.Video.VideoColumns.TITLE));
            long size = cursor.getLong(cursor.getColumnIndex(MediaStore.Video.VideoColumns.SIZE));
            // DATE_ADDED is in seconds too; it is multiplied by 1000 below.
            long time = cursor.getLong(cursor.getColumnIndex(MediaStore.Video.VideoColumns.DATE_ADDED));
            long duration = cursor.getLong(cursor.getColumnIndex(MediaStore.Video.VideoColumns.DURATION));

            String mimeType = cursor.getString(cursor.getColumnIndex(MediaStore.Video.VideoColumns.MIME_TYPE));

            if (path != null && sb.toString().contains("\n" + path + "\n")) {
                continue;
            }
            if (size <= 0) {
                continue;
            }
            if (path == null) {
                continue;
            }
            if (!new File(path).exists()) {
                continue;
            }
            String suffix = RegexUtils.extractLastGroup(".*\\.(.*)", path);
            VideoInfoBean bean = new VideoInfoBean();
            bean.setPath(path);
            bean.setImgId(_id);
            bean.setSize(size);
            bean.setDisplayName(displayName);
            bean.setTitle(title);
            if (FileUtils.isNotEmpty(suffix)) {
                bean.setSuffix(suffix);
            }
            bean.setAddDate(time * 1000);
            bean.setDuration(duration);
            bean.setMimeType(mimeType);
            bean.setHeight("");
            bean.setWidth("");
            // Builds the row's content URI from _id; id 42 gives ".../external/video/media/42",
            // which readers can open without the file path.
            Uri uri = ContentUris.withAppendedId(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, _id);
            if (uri != null) {
                bean.setUriString(uri.toString());
            }
            list.add(bean);
            sb.append("\n").append(path).append("\n");
        }
        cursor.close();

        return list;
    }


    /**
     * Inserts the sound's row. From Android 10 the media store takes no file path (_data) and
     * indexes only shared storage, so there the file is copied through the new row into the
     * shared folder dir (Alarms, Notifications or Ringtones).
     */
    private static Uri insertSound(Context context, Uri collection, ContentValues values, File f, String dir) {
        // SDK 29 is Android 10; below it the row is inserted as built, file path included.
        if (Build.VERSION.SDK_INT < 29) {
            return context.getContentResolver().insert(collection, values);
        }
        // Each setAs method puts DATA, so it is removed here before the insert.
        values.remove(MediaStore.MediaColumns.DATA);
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, f.getName());
        values.put(MediaStore.MediaColumns.RELATIVE_PATH, dir);
        Uri newUri = context.getContentResolver().insert(collection, values);
        // try-with-resources closes the stream, so the copy is complete before the URI is
        // returned. java.nio.file.Files needs API 26, which this branch always has.
        try (OutputStream out = context.getContentResolver().openOutputStream(newUri)) {
            java.nio.file.Files.copy(f.toPath(), out);
        } catch (IOException e) {
            e.printStackTrace();
            // A failed copy deletes the half-written row so no empty entry remains, then rethrows
            // unchecked, so the setAs caller gets no default change and no toast.
            context.getContentResolver().delete(newUri, null, null);
            throw new IllegalStateException(e);
        }
        return newUri;
    }

    /**
     * 设置为闹钟铃声
     * @param context
     */
    public static void setAsAlarm(Context context,String path) {
        File f = new File(path);
        Uri uri = Uri.fromFile(f);
        String mimeType = getMimeType(uri.toString());
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DATA, f.getAbsolutePath());
        values.put(MediaStore.MediaColumns.TITLE, f.getName());
        values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType);
        // Exactly one IS_* flag is true, which decides the sound list the row appears in.
        values.put(MediaStore.Audio.Media.IS_RINGTONE, false);
        values.put(MediaStore.Audio.Media.IS_NOTIFICATION, false);
        values.put(MediaStore.Audio.Media.IS_ALARM, true);
        values.put(MediaStore.Audio.Media.IS_MUSIC, false);

        Uri ringtone_uri = MediaStore.Audio.Media.getContentUriForPath(f.getAbsolutePath());
        Uri newUri = insertSound(context, ringtone_uri, values, f, Environment.DIRECTORY_ALARMS);

        // Writing the system default sound needs the WRITE_SETTINGS grant; without it this throws
        // SecurityException and the toast is not shown.
        RingtoneManager.setActualDefaultRingtoneUri(context, RingtoneManager.TYPE_ALARM, newUri);

        ToastUtils.show("设置闹钟铃声成功！");
    }

    /**
     * 设置为通知音效
     * @param context
     */
    public static void setAsNotificationSound(Context context,String path) {
        // Same steps as setAsAlarm; only IS_NOTIFICATION is true, and the Notifications folder and
        // TYPE_NOTIFICATION are used.
        File f = new File(path);
        Uri uri = Uri.fromFile(f);
        String mimeType = getMimeType(uri.toString());

        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DATA, f.getAbsolutePath());
        values.put(MediaStore.MediaColumns.TITLE, f.getName());
        values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType);
        values.put(MediaStore.Audio.Media.IS_RINGTONE, false);
        values.put(MediaStore.Audio.Media.IS_NOTIFICATION, true);
        values.put(MediaStore.Audio.Media.IS_ALARM, false);
        values.put(MediaStore.Audio.Media.IS_MUSIC, false);

        Uri ringtone_uri = MediaStore.Audio.Media.getContentUriForPath(f.getAbsolutePath());
        Uri newUri = insertSound(context, ringtone_uri, values, f, Environment.DIRECTORY_NOTIFICATIONS);
        RingtoneManager.setActualDefaultRingtoneUri(context, RingtoneManager.TYPE_NOTIFICATION, newUri);

        ToastUtils.show("设置通知铃声成功！");
    }

    /**
     * 设置为来电铃声
     * @param context
     */
    public static void setAsPhoneRingtone(Context context,String path) {
        // Same steps as setAsAlarm; only IS_RINGTONE is true, and the Ringtones folder and
        // TYPE_RINGTONE are used.
        File f = new File(path);
        Uri uri = Uri.fromFile(f);
        String mimeType = getMimeType(uri.toString());

        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DATA, f.getAbsolutePath());
        values.put(MediaStore.MediaColumns.TITLE, f.getName());
        values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType);
        values.put(MediaStore.Audio.Media.IS_RINGTONE, true);
        values.put(MediaStore.Audio.Media.IS_NOTIFICATION, false);
        values.put(MediaStore.Audio.Media.IS_ALARM, false);
        values.put(MediaStore.Audio.Media.IS_MUSIC, false);

        Uri ringtone_uri = MediaStore.Audio.Media.getContentUriForPath(f.getAbsolutePath());
        Uri newUri = insertSound(context, ringtone_uri, values, f, Environment.DIRECTORY_RINGTONES);
        // Runs only after insertSound returns, since a failed copy throws before any default is
        // changed.
        RingtoneManager.setActualDefaultRingtoneUri(context, RingtoneManager.TYPE_RINGTONE, newUri);

        ToastUtils.show("设置来电铃声成功！");
    }

}
