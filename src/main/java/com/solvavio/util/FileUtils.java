package com.solvavio.util;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Environment;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * String tests, storage paths, file operations and the plain HTTP calls the app makes.
 *
 * Paths: a folder given as a relative name (such as "qqmusic/song") lies under rootDir, the
 * external storage root; an absolute folder (such as MyApplication.audioDir) is used as it stands.
 */
public class FileUtils {

    private static final int TIMEOUT_MS = 15000;
    private static final int BUFFER_SIZE = 64 * 1024;

    /** The external storage root that relative folder names are resolved against. */
    public static String rootDir = Environment.getExternalStorageDirectory().getAbsolutePath();

    /** Set by the TTS screen while its synthesizer is running. */
    public static boolean synthesizerActive;

    public static boolean isEmpty(String text) {
        return text == null || text.length() == 0;
    }

    public static boolean isNotEmpty(String text) {
        return !isEmpty(text);
    }

    /** True when the text is null or holds nothing but whitespace. */
    public static boolean isBlank(String text) {
        return text == null || text.trim().length() == 0;
    }

    public static boolean isNotBlank(String text) {
        return !isBlank(text);
    }

    /** True when the text is one or more digits 0-9 (no sign, no decimal point). */
    public static boolean isNumeric(String text) {
        return text != null && text.matches("[0-9]+");
    }

    public static boolean isUrl(String text) {
        return text != null && text.matches("(?i)https?://.+");
    }

    /** True for a usable file suffix: letters and digits only, as in "mp3" or "m4a". */
    public static boolean isSupportedSuffix(String suffix) {
        return suffix != null && suffix.matches("[A-Za-z0-9]+");
    }

    /** The explorer's "up" entry carries no name (or ".."); every real folder has one. */
    public static boolean isParentFolder(String name) {
        return isEmpty(name) || "..".equals(name);
    }

    /** The absolute path of a folder; nothing is created. */
    public static String resolveDirPath(String dir) {
        if (isEmpty(dir)) {
            return new File(rootDir).getPath();
        }
        if (dir.startsWith(File.separator)) {
            return new File(dir).getPath();
        }
        return new File(rootDir, dir).getPath();
    }

    /** The absolute path of a folder, which is created if it is missing. */
    public static String ensureDirectory(String dir) {
        File folder = new File(resolveDirPath(dir));
        if (!folder.exists()) {
            folder.mkdirs();
        }
        return folder.getPath();
    }

    /**
     * The path of name inside dir. The folder is created if it is missing, so ffmpeg and copies
     * can write the file at once. An absolute name (such as an absolute MyApplication folder
     * joined to rootDir) is already resolved and is returned as it stands.
     */
    public static String resolveFilePath(String dir, String name) {
        if (name != null && name.startsWith(File.separator)) {
            return new File(name).getPath();
        }
        return new File(ensureDirectory(dir), name).getPath();
    }

    public static File getDirectory(String dir) {
        return new File(resolveDirPath(dir));
    }

    /** The file name in the folder dir under root; the folder is created if it is missing. */
    public static File getFile(String root, String dir, String name) {
        return new File(resolveFilePath(resolveFilePath(root, dir), name));
    }

    public static boolean fileExists(String path) {
        return isNotEmpty(path) && new File(path).exists();
    }

    /**
     * Copies srcPath to dstPath, making the target folder if needed. A file is never copied onto
     * itself (that would truncate it); that case counts as done.
     */
    public static boolean copyFile(String srcPath, String dstPath) {
        if (isEmpty(srcPath) || isEmpty(dstPath)) {
            return false;
        }
        File src = new File(srcPath);
        File dst = new File(dstPath);
        if (!src.isFile()) {
            return false;
        }
        InputStream in = null;
        OutputStream out = null;
        try {
            if (src.getCanonicalPath().equals(dst.getCanonicalPath())) {
                return true;
            }
            File parent = dst.getParentFile();
            if (parent != null && !parent.exists()) {
                parent.mkdirs();
            }
            in = new FileInputStream(src);
            out = new FileOutputStream(dst);
            byte[] buffer = new byte[BUFFER_SIZE];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            out.flush();
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        } finally {
            closeQuietly(in);
            closeQuietly(out);
        }
    }

    /** Renames (moves) a file; falls back to copy and delete where renameTo cannot move it. */
    public static boolean renameFile(String oldPath, String newPath) {
        if (isEmpty(oldPath) || isEmpty(newPath)) {
            return false;
        }
        File from = new File(oldPath);
        if (!from.exists()) {
            return false;
        }
        if (from.renameTo(new File(newPath))) {
            return true;
        }
        return copyFile(oldPath, newPath) && from.delete();
    }

    /** Deletes one file (or an empty folder); false when nothing was deleted. */
    public static boolean deleteFile(String path) {
        if (isEmpty(path)) {
            return false;
        }
        File file = new File(path);
        return file.exists() && file.delete();
    }

    /** Deletes a file, or a folder with everything in it. */
    public static void deleteRecursively(File file) {
        if (file == null || !file.exists()) {
            return;
        }
        if (file.isDirectory()) {
            File[] children = file.listFiles();
            if (children != null) {
                for (File child : children) {
                    deleteRecursively(child);
                }
            }
        }
        file.delete();
    }

    public static void deleteRecursively(String path) {
        if (isNotEmpty(path)) {
            deleteRecursively(new File(path));
        }
    }

    /** Whether the package is installed on this device (needs FileUtil.appContext). */
    public static boolean isAppInstalled(String packageName) {
        Context context = FileUtil.appContext;
        if (context == null || isEmpty(packageName)) {
            return false;
        }
        try {
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /** Opens the app's page in an app market, or on the web when no market app is installed. */
    public static void openAppMarket(Context context, String packageName) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName));
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Intent web = new Intent(Intent.ACTION_VIEW,
                    Uri.parse("https://play.google.com/store/apps/details?id=" + packageName));
            web.setFlags(intent.getFlags());
            try {
                context.startActivity(web);
            } catch (ActivityNotFoundException ignored) {
            }
        }
    }

    /**
     * POSTs params (a form-encoded "a=1&b=2" body) to url and returns the reply text, or null on
     * a network error or a status other than 200. contentType and accept, when given, replace the
     * form content type and set the Accept header; token goes in the "token" header.
     */
    public static String httpPost(String url, String params, String contentType, String accept, String token, String charset) {
        String charsetName = isEmpty(charset) ? "utf-8" : charset;
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setRequestMethod("POST");
            conn.setConnectTimeout(TIMEOUT_MS);
            conn.setReadTimeout(TIMEOUT_MS);
            conn.setUseCaches(false);
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type",
                    isEmpty(contentType) ? "application/x-www-form-urlencoded; charset=" + charsetName : contentType);
            if (isNotEmpty(accept)) {
                conn.setRequestProperty("Accept", accept);
            }
            if (isNotEmpty(token)) {
                conn.setRequestProperty("token", token);
            }
            byte[] body = (params == null ? "" : params).getBytes(charsetName);
            conn.setFixedLengthStreamingMode(body.length);
            OutputStream out = conn.getOutputStream();
            try {
                out.write(body);
            } finally {
                out.close();
            }
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return null;
            }
            return readText(conn.getInputStream(), charsetName);
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    /** GETs url and returns the reply text, or null on a network error or a status other than 200. */
    public static String getString(String url, String charset) {
        String charsetName = isEmpty(charset) ? "utf-8" : charset;
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setConnectTimeout(TIMEOUT_MS);
            conn.setReadTimeout(TIMEOUT_MS);
            conn.setUseCaches(false);
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return null;
            }
            return readText(conn.getInputStream(), charsetName);
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    /** The server's time in ms from the Date header of url's reply; 0 when it cannot be had. */
    public static long fetchNetworkTime(String url) {
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setConnectTimeout(TIMEOUT_MS);
            conn.setReadTimeout(TIMEOUT_MS);
            conn.setUseCaches(false);
            conn.getResponseCode();
            return conn.getDate();
        } catch (IOException e) {
            return 0;
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    private static String readText(InputStream in, String charset) throws IOException {
        try {
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            byte[] chunk = new byte[8192];
            int n;
            while ((n = in.read(chunk)) != -1) {
                buffer.write(chunk, 0, n);
            }
            return buffer.toString(charset);
        } finally {
            in.close();
        }
    }

    private static void closeQuietly(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException ignored) {
            }
        }
    }
}
