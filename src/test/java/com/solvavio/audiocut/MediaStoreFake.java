package com.solvavio.audiocut;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import org.robolectric.Robolectric;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * The device's media store, which Robolectric lacks (the host's part): an in-memory "media"
 * provider holding the rows a test adds and those the app inserts, in its audio and video tables.
 * A "name LIKE ?" selection matches as SQL's LIKE does for "%text%". A row inserted without a file
 * (_data) gets one in shared storage, under its RELATIVE_PATH, when it is first written.
 */
public class MediaStoreFake extends ContentProvider {

    static final List<ContentValues> rows = new ArrayList<>();

    static void register() {
        rows.clear();
        Robolectric.setupContentProvider(MediaStoreFake.class, MediaStore.AUTHORITY);
    }

    /** A scanned audio file, as the media scanner would list it; returns its content Uri. */
    static Uri addAudio(File file, long durationMs) {
        return add(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, file, durationMs, "audio/mpeg");
    }

    /** A scanned video file; returns its content Uri. */
    static Uri addVideo(File file) {
        return add(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, file, 0, "video/mp4");
    }

    private static Uri add(Uri table, File file, long durationMs, String mimeType) {
        ContentValues values = new ContentValues();
        values.put(MediaStore.Audio.Media.DATA, file.getPath());
        values.put(MediaStore.Audio.Media.DISPLAY_NAME, file.getName());
        values.put(MediaStore.Audio.Media.TITLE, file.getName().replaceAll("\\.[^.]*$", ""));
        values.put(MediaStore.Audio.Media.SIZE, file.length());
        values.put(MediaStore.Audio.Media.DURATION, durationMs);
        values.put(MediaStore.Audio.Media.MIME_TYPE, mimeType);
        values.put(MediaStore.Audio.Media.DATE_MODIFIED, file.lastModified() / 1000);
        return ContentUris.withAppendedId(table, add(table, values));
    }

    private static long add(Uri table, ContentValues values) {
        long id = rows.size() + 1;
        values.put(MediaStore.Audio.Media._ID, id);
        values.put(TABLE, table.getPath());
        rows.add(values);
        return id;
    }

    private static final String TABLE = "table";

    /** The rows of the Uri's table, or the one row a Uri with an id names. */
    private static List<ContentValues> rowsOf(Uri uri) {
        List<ContentValues> out = new ArrayList<>();
        String last = uri.getLastPathSegment();
        if (last != null && last.matches("[0-9]+")) {
            out.add(rows.get(Integer.parseInt(last) - 1));
            return out;
        }
        for (ContentValues row : rows) {
            if (uri.getPath().equals(row.getAsString(TABLE))) {
                out.add(row);
            }
        }
        return out;
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
        MatrixCursor cursor = new MatrixCursor(projection);
        String like = null;
        if (selection != null && selection.contains("LIKE") && args != null && args.length > 0) {
            like = args[0].replace("%", "").toLowerCase(Locale.ROOT);
        }
        for (ContentValues row : rowsOf(uri)) {
            String name = row.getAsString(MediaStore.Audio.Media.DISPLAY_NAME);
            if (like != null && (name == null || !name.toLowerCase(Locale.ROOT).contains(like))) {
                continue;
            }
            Object[] values = new Object[projection.length];
            for (int i = 0; i < projection.length; i++) {
                values[i] = row.get(projection[i]);
            }
            cursor.addRow(values);
        }
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        return rowsOf(uri).get(0).getAsString(MediaStore.MediaColumns.MIME_TYPE);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return ContentUris.withAppendedId(uri, add(uri, new ContentValues(values)));
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        ContentValues row = rowsOf(uri).get(0);
        if (!row.containsKey(MediaStore.MediaColumns.DATA)) {
            File dir = new File(Environment.getExternalStorageDirectory(), row.getAsString(MediaStore.MediaColumns.RELATIVE_PATH));
            dir.mkdirs();
            row.put(MediaStore.MediaColumns.DATA, new File(dir, row.getAsString(MediaStore.MediaColumns.DISPLAY_NAME)).getPath());
        }
        return ParcelFileDescriptor.open(new File(row.getAsString(MediaStore.MediaColumns.DATA)), ParcelFileDescriptor.parseMode(mode));
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        return 0;
    }
}
