/*
 * Checks two things under Robolectric. CacheStore values stored with a lifetime fall back to the
 * caller's default once that lifetime passes, while values stored without one stay, and an unknown
 * key reads as null. NewestFirstComparator orders files by last-modified time, latest first.
 */
package app.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/** The login lock-out counts failures in CacheStore; the saved lists sort newest first. */
@RunWith(RobolectricTestRunner.class)
public class CacheStoreTest {

    @Test
    public void valueWithLifetimeIsReadUntilItExpires() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        CacheStore store = CacheStore.getDefault(context);
        // The third argument is a lifetime that the 1200 ms sleep below outlasts, so the later
        // read falls back to the default.
        store.putInt("yx_err_index", 3, 1);
        store.putString("plain", "kept");
        assertEquals(3, store.getInt("yx_err_index", 1));
        assertEquals("kept", store.getString("plain"));
        // The stored value has line breaks and quotes, and it must come back unchanged.
        store.putStringWithExpiry("lines", "{\n\"a\": 1\n}", 60);
        assertEquals("{\n\"a\": 1\n}", store.getString("lines"));
        // A real sleep, because the expiry is measured against elapsed time.
        Thread.sleep(1200);
        // The default passed here is 1 rather than the stored 3, which shows the expired value was
        // dropped.
        assertEquals(1, store.getInt("yx_err_index", 1));
        assertEquals("kept", store.getString("plain"));
        // An unset key gives null from getString, not "".
        assertNull(store.getString("never-set"));
    }

    @Test
    public void newestFileSortsFirst() throws Exception {
        File dir = RuntimeEnvironment.getApplication().getCacheDir();
        File old = new File(dir, "old.mp3");
        File mid = new File(dir, "mid.mp3");
        File young = new File(dir, "young.mp3");
        for (File f : Arrays.asList(old, mid, young)) {
            f.createNewFile();
        }
        // Times are milliseconds since the epoch, one thousand seconds apart, so the order is
        // unambiguous.
        old.setLastModified(1_000_000L);
        mid.setLastModified(2_000_000L);
        young.setLastModified(3_000_000L);
        List<File> list = new ArrayList<>(Arrays.asList(mid, old, young));
        // The input starts as mid, old, young, so a sort that kept the input order, or sorted by
        // name, would fail the check.
        Collections.sort(list, new NewestFirstComparator());
        assertEquals(Arrays.asList(young, mid, old), list);
    }
}
