/* Stand-in for the Huawei HMS audio editor UI SDK (com.huawei.hms.audioeditor.ui), which no registry serves:
   internal helper of the stand-in (not an SDK class). Drafts live in <app files dir>/hae_drafts/<draftId>/:
   the draft's audio files (copies, in order) and draft.properties (name, created, updated, duration). */
package com.huawei.hms.audioeditor.ui.api;

import android.content.Context;

import com.huawei.hms.audioeditor.sdk.LocalAudioTool;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Properties;

public final class DraftStore {
    private static final String META = "draft.properties";
    private static File root;

    private DraftStore() {
    }

    static synchronized void init(Context context) {
        if (root == null && context != null) {
            root = new File(context.getApplicationContext().getFilesDir(), "hae_drafts");
        }
    }

    private static synchronized File root() {
        if (root == null) {
            init(currentApplication());
        }
        File dir = root != null ? root : new File(System.getProperty("java.io.tmpdir"), "hae_drafts");
        dir.mkdirs();
        return dir;
    }

    /** The running Application, found without a Context argument (getDraftList takes none). */
    private static Context currentApplication() {
        try {
            return (Context) Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null);
        } catch (ReflectiveOperationException | RuntimeException e) {
            return null;
        }
    }

    /** All drafts, oldest first. */
    static synchronized List<DraftInfo> list() {
        List<File> dirs = new ArrayList<>();
        File[] children = root().listFiles();
        if (children != null) {
            for (File child : children) {
                if (new File(child, META).isFile()) {
                    dirs.add(child);
                }
            }
        }
        final List<Properties> metas = new ArrayList<>();
        for (File dir : dirs) {
            metas.add(readMeta(dir));
        }
        List<Integer> order = new ArrayList<>();
        for (int i = 0; i < dirs.size(); i++) {
            order.add(i);
        }
        Collections.sort(order, new Comparator<Integer>() {
            @Override
            public int compare(Integer a, Integer b) {
                return Long.compare(number(metas.get(a), "created"), number(metas.get(b), "created"));
            }
        });
        List<DraftInfo> drafts = new ArrayList<>();
        for (int i : order) {
            drafts.add(toInfo(dirs.get(i), metas.get(i)));
        }
        return drafts;
    }

    public static synchronized DraftInfo get(String draftId) {
        File dir = dir(draftId);
        return dir == null ? null : toInfo(dir, readMeta(dir));
    }

    /** The draft's audio files in order. */
    public static synchronized List<String> audioFiles(String draftId) {
        List<String> paths = new ArrayList<>();
        File dir = dir(draftId);
        File[] files = dir == null ? null : dir.listFiles();
        if (files != null) {
            Arrays.sort(files);
            for (File file : files) {
                if (file.isFile() && !file.getName().equals(META)) {
                    paths.add(file.getAbsolutePath());
                }
            }
        }
        return paths;
    }

    static synchronized DraftInfo create(String name, List<AudioInfo> audios) throws IOException {
        long now = System.currentTimeMillis();
        File dir = new File(root(), "draft_" + now);
        for (int i = 1; dir.exists(); i++) {
            dir = new File(root(), "draft_" + now + "_" + i);
        }
        if (!dir.mkdirs()) {
            throw new IOException("cannot create draft folder " + dir);
        }
        Properties meta = new Properties();
        meta.setProperty("name", name);
        meta.setProperty("created", String.valueOf(now));
        writeMeta(dir, meta);
        List<String> paths = new ArrayList<>();
        for (AudioInfo audio : audios) {
            paths.add(audio.getAudioPath());
        }
        try {
            addAudio(dir.getName(), paths);
        } catch (IOException e) {
            deleteTree(dir);
            throw e;
        }
        return get(dir.getName());
    }

    /** Copies the files into the draft after its current ones and updates its duration. */
    public static synchronized void addAudio(String draftId, List<String> paths) throws IOException {
        File dir = dir(draftId);
        if (dir == null) {
            throw new IOException("no draft " + draftId);
        }
        int index = audioFiles(draftId).size();
        for (String path : paths) {
            File source = new File(path);
            index++;
            copy(source, new File(dir, String.format(Locale.US, "%03d_%s", index, source.getName())));
        }
        long duration = 0;
        for (String file : audioFiles(draftId)) {
            duration += LocalAudioTool.durationMs(file);
        }
        Properties meta = readMeta(dir);
        meta.setProperty("duration", String.valueOf(duration));
        meta.setProperty("updated", String.valueOf(System.currentTimeMillis()));
        writeMeta(dir, meta);
    }

    static synchronized boolean rename(String draftId, String name) {
        File dir = dir(draftId);
        if (dir == null || name == null || name.trim().isEmpty()) {
            return false;
        }
        Properties meta = readMeta(dir);
        meta.setProperty("name", name);
        meta.setProperty("updated", String.valueOf(System.currentTimeMillis()));
        try {
            writeMeta(dir, meta);
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    static synchronized boolean delete(String draftId) {
        File dir = dir(draftId);
        return dir != null && deleteTree(dir);
    }

    /** Copies a draft; an empty name gives "<name>_副本". Returns the new id, or null. */
    static synchronized String copyDraft(String draftId, String name) {
        File dir = dir(draftId);
        if (dir == null) {
            return null;
        }
        long now = System.currentTimeMillis();
        File target = new File(root(), "draft_" + now);
        for (int i = 1; target.exists(); i++) {
            target = new File(root(), "draft_" + now + "_" + i);
        }
        try {
            if (!target.mkdirs()) {
                return null;
            }
            for (String file : audioFiles(draftId)) {
                copy(new File(file), new File(target, new File(file).getName()));
            }
            Properties meta = readMeta(dir);
            meta.setProperty("name", name == null || name.trim().isEmpty()
                    ? meta.getProperty("name", "") + "_副本" : name);
            meta.setProperty("created", String.valueOf(now));
            meta.setProperty("updated", String.valueOf(now));
            writeMeta(target, meta);
            return target.getName();
        } catch (IOException e) {
            deleteTree(target);
            return null;
        }
    }

    private static File dir(String draftId) {
        if (draftId == null || draftId.isEmpty() || draftId.contains("/") || draftId.contains("..")) {
            return null;
        }
        File dir = new File(root(), draftId);
        return new File(dir, META).isFile() ? dir : null;
    }

    private static DraftInfo toInfo(File dir, Properties meta) {
        long size = 0;
        long updated = number(meta, "updated");
        for (String file : audioFiles(dir.getName())) {
            size += new File(file).length();
        }
        return new DraftInfo(dir.getName(), meta.getProperty("name", dir.getName()), number(meta, "duration"), size,
                updated > 0 ? updated : number(meta, "created"));
    }

    private static long number(Properties meta, String key) {
        try {
            return Long.parseLong(meta.getProperty(key, "0"));
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private static Properties readMeta(File dir) {
        Properties meta = new Properties();
        try (InputStream in = new FileInputStream(new File(dir, META))) {
            meta.load(in);
        } catch (IOException ignored) {
        }
        return meta;
    }

    private static void writeMeta(File dir, Properties meta) throws IOException {
        try (OutputStream out = new FileOutputStream(new File(dir, META))) {
            meta.store(out, "audio editor draft");
        }
    }

    private static void copy(File source, File target) throws IOException {
        try (InputStream in = new FileInputStream(source); OutputStream out = new FileOutputStream(target)) {
            byte[] buffer = new byte[65536];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
        }
    }

    private static boolean deleteTree(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteTree(child);
            }
        }
        return file.delete();
    }
}
