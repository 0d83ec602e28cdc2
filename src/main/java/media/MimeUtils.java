package media;

import android.webkit.MimeTypeMap;

import java.util.Locale;

/**
 * MIME types from file names.
 */
public class MimeUtils {

    /**
     * Looks up the text after the last dot of a plain file name, lower-cased, so names with spaces
     * or Chinese characters (which MimeTypeMap.getFileExtensionFromUrl rejects) still resolve:
     * "我的 歌.MP3" gives "audio/mpeg". An unknown or missing extension gives the wildcard type,
     * which every share target accepts.
     */
    public static String getMimeType(String fileName) {
        String type = null;
        if (fileName != null) {
            int dot = fileName.lastIndexOf('.');
            if (dot >= 0 && dot < fileName.length() - 1) {
                String extension = fileName.substring(dot + 1).toLowerCase(Locale.US);
                type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
            }
        }
        return type != null ? type : "*/*";
    }
}
