package com.solvavio.util;

import android.content.Context;

import java.io.File;

/**
 * Paths in the app's own storage (the external files dir, or the internal files dir when there is
 * no external storage), which the FileProvider shares. appContext is the application context; the
 * Application sets it at start-up.
 */
public class FileUtil {

    public static Context appContext;

    /** The folder dir in the app's storage, created if it is missing. */
    public static String getDirPath(Context context, String dir) {
        File folder = new File(getBaseDir(context), dir);
        if (!folder.exists()) {
            folder.mkdirs();
        }
        return folder.getPath();
    }

    public static String getFilePath(Context context, String dir, String name) {
        return new File(getDirPath(context, dir), name).getPath();
    }

    public static File getFile(Context context, String dir, String name) {
        return new File(getFilePath(context, dir, name));
    }

    private static File getBaseDir(Context context) {
        if (context == null) {
            return new File(FileUtils.rootDir);
        }
        File external = context.getExternalFilesDir(null);
        return external != null ? external : context.getFilesDir();
    }
}
