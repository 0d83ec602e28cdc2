/*
 * Keeps a disk-backed string cache where each key maps to one file in a directory, with one store
 * per directory per process. CacheStore instances come from a static map. Reads and writes go
 * through LruFileStore, which tracks each file's last access time, total bytes and file count, and
 * deletes the least recently used files when a write would exceed the limits. CacheValueCodec
 * builds and checks an expiry header: putStringWithExpiry prepends it, and getString deletes an
 * expired entry and strips the header from a live one. Values written with plain putString carry
 * no header and never expire.
 */
package app.util;

import android.content.Context;
import android.os.Process;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

public class CacheStore {
    /**
     * Holds the counters and access-time map for this store's directory; every file lookup, count
     * and eviction goes through it.
     */
    private final LruFileStore storage;

    // Stored values carry a header: 13-digit save time in ms, '-', lifetime in seconds, then a space.
    private static class CacheValueCodec {
        /**
         * Copies bytes [from, to) into a new array, zero-filling any part of the range past the
         * end of original; from > to throws IllegalArgumentException. Callers here pass only
         * ranges inside the array, because parseHeader calls this only after hasValidHeader
         * succeeds.
         */
        private static byte[] copyRange(byte[] original, int from, int to) {
            int newLength = to - from;
            if (newLength < 0)
                throw new IllegalArgumentException(from + " > " + to);
            byte[] copy = new byte[newLength];
            System.arraycopy(original, from, copy, 0,
                    Math.min(original.length - from, newLength));
            return copy;
        }

        /**
         * Left-pads the current time in ms to 13 digits so the '-' lands at index 13, where
         * hasValidHeader looks for it; at 5000 ms with expiredTime 60 this returns
         * "0000000005000-60 ".
         */
        private static String buildHeader(int expiredTime) {
            String txt = "" + System.currentTimeMillis();
            while (txt.length() < 13) txt = "0" + txt;
            return txt + "-" + expiredTime + " ";
        }

        /**
         * Returns the input unchanged when it is null or lacks a valid header, otherwise
         * everything after the first space; "0000000005000-60 hello world" gives "hello world".
         */
        private static String unwrapValue(String withHeaderValue) {
            return withHeaderValue == null || !hasValidHeader(withHeaderValue.getBytes())
                    ? withHeaderValue
                    : withHeaderValue.substring(withHeaderValue.indexOf(' ') + 1);
        }

        /**
         * Splits a valid header into its two digit strings, e.g. {"0000000005000", "60"}, or
         * returns null when hasValidHeader rejects the bytes.
         */
        private static String[] parseHeader(byte[] withHeaderValueArray) {
            if (hasValidHeader(withHeaderValueArray)) {
                return new String[]{
                        new String(copyRange(withHeaderValueArray, 0, 13)),
                        new String(copyRange(withHeaderValueArray, 14, indexOfChar(withHeaderValueArray, ' ')))
                };
            }
            return null;
        }

        /**
         * Accepts more than 15 bytes with '-' at index 13 and a first space after index 14, which
         * leaves at least one lifetime character between them; it does not check that the pieces
         * are digits.
         */
        private static boolean hasValidHeader(byte[] withHeaderValueArray) {
            return withHeaderValueArray != null &&
                    withHeaderValueArray.length > 15 &&
                    withHeaderValueArray[13] == '-' &&
                    indexOfChar(withHeaderValueArray, ' ') > 14;
        }

        /**
         * Returns the first index of c in arr, or -1; a byte equals a char only for values in the
         * byte range, which covers the ' ' and '-' searched for here.
         */
        private static int indexOfChar(byte[] arr, char c) {
            for (int i = 0; i < arr.length; i++) {
                if (arr[i] == c) return i;
            }
            return -1;
        }

        private static boolean isExpired(String withHeaderValue) {
            return isExpiredBytes(withHeaderValue.getBytes());
        }

        /**
         * A value counts as expired once now passes savedAt + 1000 * lifetime; with savedAt 5000
         * and lifetime 60 it expires after 65000 ms. Headerless values return false and so never
         * expire. Non-digit header pieces make parseLong throw NumberFormatException, which
         * getString does not catch.
         */
        private static boolean isExpiredBytes(byte[] withHeaderValueArray) {
            String[] headerPieces = parseHeader(withHeaderValueArray);
            if (headerPieces != null && headerPieces.length == 2) {
                String timestampPiece = headerPieces[0];
                // Drops the zero padding that buildHeader added before the number is parsed.
                while (timestampPiece.startsWith("0"))
                    timestampPiece = timestampPiece.substring(1);
                long savedAt = Long.parseLong(timestampPiece);
                long expiredIn = Long.parseLong(headerPieces[1]);
                if (System.currentTimeMillis() > savedAt + 1000L * expiredIn) {
                    return true;
                }
            }
            return false;
        }


        private static String wrapWithHeader(int expiredTime, String value) {
            return buildHeader(expiredTime) + value;
        }
    }

    // File store limited by total size and file count, evicting the least recently used file.
    public class LruFileStore {
        /**
         * Maps each cache file to its last access time in ms. It is the set of eviction
         * candidates, and evictOldest iterates it under its lock.
         */
        private final Map<File, Long> timestamps = Collections.synchronizedMap(new HashMap<File, Long>());
        protected File directory;
        private final long maxBytes;
        private final int maxCount;
        /**
         * Running totals that the startup scan sets and that writes, removals and evictions
         * adjust.
         */
        private final AtomicLong totalBytes;
        private final AtomicInteger fileCount;


        /**
         * Counts the files already in the directory on a new thread, so construction does not wait
         * for the scan. Until the thread finishes, the totals read zero, and its final set() calls
         * replace anything writes added in the meantime. Each file's lastModified seeds its entry
         * in timestamps.
         */
        private void scanExistingFiles() {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    File[] existingFiles = directory.listFiles();
                    if (existingFiles != null) {
                        int totalSize = 0;
                        int fileCount = 0;
                        for (File file : existingFiles) {
                            totalSize += fileSize(file);
                            fileCount++;
                            timestamps.put(file, file.lastModified());
                        }
                        LruFileStore.this.totalBytes.set(totalSize);
                        LruFileStore.this.fileCount.set(fileCount);
                    }
                }
            }).start();
        }


        private long fileSize(File file) {
            return file.length();
        }


        /**
         * Marks the key's file as just used, both on disk and in timestamps. getString calls this
         * before checking existence, so a missing key still gets a map entry; evictOldest later
         * drops that entry because the file does not exist.
         */
        private File touchFile(String key) {
            File file = fileFor(key);
            long time = System.currentTimeMillis();
            file.setLastModified(time);
            timestamps.put(file, Long.valueOf(time));
            return file;
        }


        /**
         * The file name is the key's hashCode in decimal, so "a" becomes "97"; keys with equal
         * hash codes, such as "Aa" and "BB" (both 2112), share one file.
         */
        private File fileFor(String key) {
            File file = new File(this.directory, "" + key.hashCode());


            return file;
        }


        /**
         * Admits a file that has just been written. It first evicts until one more file fits under
         * maxCount and counts the new file, then evicts until the file's size fits under maxBytes.
         * Example: with maxBytes 100, 90 bytes used, a 30-byte new file and a 20-byte oldest file,
         * one eviction leaves 70; 70 + 30 is not over 100, so the total becomes 100. The file must
         * not already be in timestamps, or it could evict itself.
         */
        private void evictAndRecord(File evictedFile) {
            int curFileCount = this.fileCount.get();

            while (curFileCount + 1 > maxCount) {
                long fileSize = evictOldest();
                this.totalBytes.addAndGet(-fileSize);
                curFileCount = this.fileCount.addAndGet(-1);
            }
            this.fileCount.addAndGet(1);


            long newSize = fileSize(evictedFile);
            long curCacheSize = this.totalBytes.get();


            // The isEmpty check ends the loop once nothing is left to evict, so a single file
            // larger than maxBytes is still kept.
            while (curCacheSize + newSize > maxBytes && !timestamps.isEmpty()) {
                long fileSize = evictOldest();
                curCacheSize = this.totalBytes.addAndGet(-fileSize);
            }

            // Records the file as the most recent, so it is the last candidate for eviction.
            this.totalBytes.addAndGet(newSize);
            long time = System.currentTimeMillis();
            evictedFile.setLastModified(time);
            this.timestamps.put(evictedFile, Long.valueOf(time));
        }


        /**
         * The counters drop only when the delete succeeds, but the timestamp entry is removed
         * either way, so the file stops being an eviction candidate.
         */
        private boolean removeEntry(String key) {
            File file = fileFor(key);
            long size = fileSize(file);
            boolean deleted = file.delete();
            if (deleted) {
                totalBytes.addAndGet(-size);
                fileCount.addAndGet(-1);
            }
            timestamps.remove(file);
            return deleted;
        }


        /**
         * Finds the entry with the smallest access time, deletes that file and returns its size
         * from before the deletion (0 if the file was already gone). The map entry is dropped once
         * the file no longer exists; callers subtract the returned size from totalBytes.
         */
        private long evictOldest() {
            if (timestamps.isEmpty()) {
                return 0L;
            }

            File leastRecent = null;

            Set<Map.Entry<File, Long>> entries = timestamps.entrySet();

            // Iterating a synchronizedMap's entry set requires holding the map's lock; otherwise a
            // concurrent put or remove could throw ConcurrentModificationException.
            synchronized (timestamps) {
                Long lastValue = null;
                for (Map.Entry<File, Long> entry : entries) {
                    if (leastRecent == null) {
                        leastRecent = entry.getKey();
                        lastValue = entry.getValue();
                    } else {
                        Long curValue = entry.getValue();
                        if (curValue < lastValue) {
                            leastRecent = entry.getKey();
                            lastValue = curValue;
                        }
                    }
                }
            }

            long fileSize = fileSize(leastRecent);
            if (leastRecent.delete() || !leastRecent.exists()) {
                timestamps.remove(leastRecent);
            }
            return fileSize;
        }

        private LruFileStore(File directory, long maxBytes, int maxCount) {
            this.directory = directory;
            this.maxBytes = maxBytes;
            this.maxCount = maxCount;

            totalBytes = new AtomicLong();
            fileCount = new AtomicInteger();

            // Starts the background scan; scanExistingFiles explains what the counters hold until
            // it ends.
            scanExistingFiles();
        }

    }


    /**
     * Holds one CacheStore per absolute directory path plus process id, guarded by synchronizing
     * on this map.
     */
    private static final Map<String, CacheStore> instances = new HashMap<String, CacheStore>();

    private static String processSuffix() {
        return "_" + Process.myPid();
    }

    public static CacheStore getDefault(Context context) {
        return getNamed(context, "YXCache");
    }

    public static CacheStore getInstance(Context context, File dir, long maxSize,
                                         int maxFileCount) {
        synchronized (instances) {
            // The File's string form equals the getAbsolutePath() used for the put, so the lookup
            // and the insert use the same key.
            CacheStore store = instances.get(dir.getAbsoluteFile() + processSuffix());
            if (store == null) {
                store = new CacheStore(context, dir, maxSize, maxFileCount);
                instances.put(dir.getAbsolutePath() + processSuffix(), store);
            }
            return store;
        }
    }

    /**
     * Puts the directory under the app's internal files dir, with a 256,000,000-byte cap and
     * Integer.MAX_VALUE as the file-count cap.
     */
    public static CacheStore getNamed(Context context, String name) {
        return getInstance(context, new File(context.getFilesDir(), name), 256000000,
                java.lang.Integer.MAX_VALUE);
    }

    private CacheStore(Context context, File dir, long maxSize, int maxFileCount) {
        // Throws a RuntimeException when the directory is missing and cannot be created, since
        // every later operation needs it.
        if (!dir.exists() && !dir.mkdirs()) {
            throw new RuntimeException("can't make dirs in " + dir.getAbsolutePath());
        }
        storage = new LruFileStore(dir, maxSize, maxFileCount);
    }

    /**
     * Checks only that the key's file exists, so an expired entry still counts until a getString
     * finds and deletes it.
     */
    public boolean contains(String key) {
        return storage.fileFor(key).exists();
    }

    /**
     * Parses the unwrapped value. A missing key gives null, which parseInt rejects, so missing and
     * non-numeric values both print a stack trace and return defaultValue.
     */
    public int getInt(String key, int defaultValue) {
        String jsonString = getString(key);
        Integer value = null;
        try {
            value = Integer.parseInt(jsonString);
        } catch (Exception e) {
            e.printStackTrace();
            value = defaultValue;
        }
        return value;
    }


    public String getString(String key) {

        // Touching first makes this read count as a use for LRU ordering.
        File file = storage.touchFile(key);
        if (!file.exists()) {
            return null;
        }

        BufferedReader buffIn = null;
        try {

            buffIn = new BufferedReader(new FileReader(file));
            StringBuilder entityBuilder = new StringBuilder();
            char[] buf = new char[1024];
            int n;
            while ((n = buffIn.read(buf)) != -1) {
                entityBuilder.append(buf, 0, n);
            }

            // Expired entries are deleted and reported as missing. The reader is closed before
            // removeEntry so the file is not held open while it is deleted; the second close in
            // the finally block has no further effect.
            if (CacheValueCodec.isExpired(entityBuilder.toString())) {
                try {
                    buffIn.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                storage.removeEntry(key);
                return null;
            }

            return CacheValueCodec.unwrapValue(entityBuilder.toString());
        } catch (IOException e) {
            e.printStackTrace();

            return null;
        } finally {
            if (buffIn != null) {
                try {
                    buffIn.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    public void putInt(String key, int value, int expiredTime) {
        putStringWithExpiry(key, String.valueOf(value), expiredTime);
    }

    /**
     * Writes value exactly as given, with no expiry header.
     */
    public void putString(String key, String value) {

        File file = storage.fileFor(key);
        // Takes an existing file out of the counts and timestamps because evictAndRecord adds it
        // back at its new size; without this, an overwrite would be counted twice and the file
        // could evict itself.
        if (file.exists()) {
            storage.totalBytes.addAndGet(-storage.fileSize(file));
            storage.fileCount.addAndGet(-1);
            storage.timestamps.remove(file);
        }
        BufferedWriter bout = null;
        try {
            bout = new BufferedWriter(new FileWriter(file), 1024);
            bout.write(value);

        } catch (IOException e) {
            e.printStackTrace();

        } finally {
            if (bout != null) {
                try {
                    bout.flush();
                    bout.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            // Runs in the finally block, so even a failed write is admitted at whatever size the
            // file has.
            storage.evictAndRecord(file);
        }

    }


    /**
     * expiredTime is a lifetime in seconds, counted from when this call builds the header.
     */
    public void putStringWithExpiry(String key, String value, int expiredTime) {
        value = CacheValueCodec.wrapWithHeader(expiredTime, value);
        putString(key, value);
    }

}
