package app.media;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.text.TextUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Storage Access Framework helpers: resolving a picked or shared Uri to a readable file, and
 * renaming or deleting a file inside a folder tree the user has granted.
 */
public class DocumentFileUtils {

    private static final String EXTERNAL_STORAGE_AUTHORITY = "com.android.externalstorage.documents";
    private static final String MEDIA_DOCUMENTS_AUTHORITY = "com.android.providers.media.documents";

    /**
     * Returns a readable file path for the Uri. A file Uri gives its path. A content Uri gives the
     * real file when the provider exposes one that can be read (external storage documents, media
     * documents, a "_data" column); otherwise the content is copied into the external cache under
     * its display name, and the copy's path is returned, so callers may delete it after import.
     * Null when nothing can be read or there is no external cache.
     */
    public static String getPathFromUri(Context context, Uri uri) {
        if (context == null || uri == null) {
            return null;
        }
        String scheme = uri.getScheme();
        if (scheme == null || ContentResolver.SCHEME_FILE.equals(scheme)) {
            return uri.getPath();
        }
        if (!ContentResolver.SCHEME_CONTENT.equals(scheme)) {
            return null;
        }
        String path = findFilePath(context, uri);
        if (path != null) {
            File file = new File(path);
            if (file.isFile() && file.canRead()) {
                return path;
            }
        }
        return copyToCache(context, uri);
    }

    /**
     * Renames the document at relativePath (e.g. "audio/a.mp3") under the granted tree to newName.
     * False when the document is missing or the provider refuses.
     */
    public static boolean renameDocument(Context context, Uri treeUri, String relativePath, String newName) {
        Uri documentUri = findDocument(context, treeUri, relativePath);
        if (documentUri == null || TextUtils.isEmpty(newName)) {
            return false;
        }
        try {
            return DocumentsContract.renameDocument(context.getContentResolver(), documentUri, newName) != null;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Deletes the document at relativePath under the granted tree. False when the document is
     * missing or the provider refuses.
     */
    public static boolean deleteDocument(Context context, Uri treeUri, String relativePath) {
        Uri documentUri = findDocument(context, treeUri, relativePath);
        if (documentUri == null) {
            return false;
        }
        try {
            return DocumentsContract.deleteDocument(context.getContentResolver(), documentUri);
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Walks the tree one path segment at a time, matching each child by display name, and
     * returns the document Uri of the last segment, or null.
     */
    private static Uri findDocument(Context context, Uri treeUri, String relativePath) {
        if (context == null || treeUri == null || TextUtils.isEmpty(relativePath)) {
            return null;
        }
        ContentResolver resolver = context.getContentResolver();
        String documentId;
        try {
            documentId = DocumentsContract.getTreeDocumentId(treeUri);
        } catch (Exception e) {
            return null;
        }
        for (String name : relativePath.split("/")) {
            if (name.isEmpty()) {
                continue;
            }
            documentId = findChild(resolver, treeUri, documentId, name);
            if (documentId == null) {
                return null;
            }
        }
        return DocumentsContract.buildDocumentUriUsingTree(treeUri, documentId);
    }

    private static String findChild(ContentResolver resolver, Uri treeUri, String parentId, String name) {
        Uri childrenUri = DocumentsContract.buildChildDocumentsUriUsingTree(treeUri, parentId);
        String[] projection = {
                DocumentsContract.Document.COLUMN_DOCUMENT_ID,
                DocumentsContract.Document.COLUMN_DISPLAY_NAME
        };
        Cursor cursor = null;
        try {
            cursor = resolver.query(childrenUri, projection, null, null, null);
            while (cursor != null && cursor.moveToNext()) {
                if (name.equals(cursor.getString(1))) {
                    return cursor.getString(0);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return null;
    }

    /**
     * The file behind a content Uri when the provider tells it, or null.
     */
    private static String findFilePath(Context context, Uri uri) {
        try {
            if (DocumentsContract.isDocumentUri(context, uri)) {
                String documentId = DocumentsContract.getDocumentId(uri);
                String authority = uri.getAuthority();
                if (EXTERNAL_STORAGE_AUTHORITY.equals(authority)) {
                    // "primary:Music/a.mp3" is a path under the primary external storage.
                    String[] parts = documentId.split(":", 2);
                    if (parts.length == 2 && "primary".equalsIgnoreCase(parts[0])) {
                        return new File(Environment.getExternalStorageDirectory(), parts[1]).getPath();
                    }
                    return null;
                }
                if (MEDIA_DOCUMENTS_AUTHORITY.equals(authority)) {
                    // "audio:42" is row 42 of the audio, video or images table.
                    String[] parts = documentId.split(":", 2);
                    if (parts.length != 2) {
                        return null;
                    }
                    Uri contentUri;
                    if ("image".equals(parts[0])) {
                        contentUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
                    } else if ("video".equals(parts[0])) {
                        contentUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
                    } else if ("audio".equals(parts[0])) {
                        contentUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
                    } else {
                        return null;
                    }
                    return queryDataColumn(context, ContentUris.withAppendedId(contentUri, Long.parseLong(parts[1])));
                }
                return null;
            }
            return queryDataColumn(context, uri);
        } catch (Exception e) {
            return null;
        }
    }

    private static String queryDataColumn(Context context, Uri uri) {
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(uri, new String[]{MediaStore.MediaColumns.DATA}, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                int index = cursor.getColumnIndex(MediaStore.MediaColumns.DATA);
                if (index >= 0) {
                    return cursor.getString(index);
                }
            }
        } catch (Exception e) {
            // Many providers have no "_data" column; the caller falls back to a copy.
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return null;
    }

    private static String queryDisplayName(Context context, Uri uri) {
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(uri, new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                return cursor.getString(0);
            }
        } catch (Exception e) {
            // Falls back to the last path segment.
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return null;
    }

    /**
     * Copies the Uri's content into the external cache and returns the copy's path, or null on failure.
     * Slashes in the display name are replaced so the copy stays inside the cache folder.
     */
    private static String copyToCache(Context context, Uri uri) {
        String name = queryDisplayName(context, uri);
        if (TextUtils.isEmpty(name)) {
            name = uri.getLastPathSegment();
        }
        if (TextUtils.isEmpty(name)) {
            name = "import_" + System.currentTimeMillis();
        }
        name = name.replace('/', '_').replace('\\', '_');
        File dir = context.getExternalCacheDir();
        if (dir == null || (!dir.exists() && !dir.mkdirs())) {
            return null;
        }
        File target = new File(dir, name);
        InputStream in = null;
        OutputStream out = null;
        try {
            in = context.getContentResolver().openInputStream(uri);
            if (in == null) {
                return null;
            }
            out = new FileOutputStream(target);
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
            out.flush();
            return target.getAbsolutePath();
        } catch (Exception e) {
            e.printStackTrace();
            target.delete();
            return null;
        } finally {
            closeQuietly(in);
            closeQuietly(out);
        }
    }

    private static void closeQuietly(java.io.Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (Exception ignored) {
            }
        }
    }
}
