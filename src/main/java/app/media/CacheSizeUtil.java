package app.media;

import android.content.Context;

import com.solvavio.audiocut.MyApplication;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Measures what "清除缓存" deletes: the app's cache, its external cache and the shared temp folder.
 */
public class CacheSizeUtil {

    /**
     * Total bytes of the files under those folders. A folder inside one already counted is not
     * counted twice; missing folders count as 0. Walks the tree, so call it off the main thread.
     */
    public static long totalCacheSize(Context context) {
        List<File> dirs = new ArrayList<>();
        addDir(dirs, context.getCacheDir());
        addDir(dirs, context.getExternalCacheDir());
        if (MyApplication.tempDir != null && !MyApplication.tempDir.isEmpty()) {
            addDir(dirs, new File(MyApplication.tempDir));
        }
        long total = 0;
        for (File dir : dirs) {
            total += sizeOf(dir);
        }
        return total;
    }

    private static void addDir(List<File> dirs, File dir) {
        if (dir == null) {
            return;
        }
        String path = canonical(dir);
        for (int i = dirs.size() - 1; i >= 0; i--) {
            String other = canonical(dirs.get(i));
            if (path.equals(other) || path.startsWith(other + File.separator)) {
                return;
            }
            if (other.startsWith(path + File.separator)) {
                dirs.remove(i);
            }
        }
        dirs.add(dir);
    }

    private static String canonical(File file) {
        try {
            return file.getCanonicalPath();
        } catch (IOException e) {
            return file.getAbsolutePath();
        }
    }

    private static long sizeOf(File file) {
        if (file.isFile()) {
            return file.length();
        }
        File[] children = file.listFiles();
        if (children == null) {
            return 0;
        }
        long size = 0;
        for (File child : children) {
            size += sizeOf(child);
        }
        return size;
    }
}
