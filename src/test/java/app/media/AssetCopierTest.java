/*
 * Checks that AssetCopier copies one asset file to a given path unchanged, comparing the written
 * file with bytes read straight from the asset manager.
 */
package app.media;

import static org.junit.Assert.assertArrayEquals;

import android.content.Context;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;

/** AudioToVideoActivity copies its cover assets into resourceDir through AssetCopier. */
@RunWith(RobolectricTestRunner.class)
public class AssetCopierTest {

    @Test
    public void copiesAnAssetFileByteForByte() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        File out = new File(context.getFilesDir(), "bg_video.png");
        // The target is a single file under the app's files folder, so the copy writes one file at
        // out.
        AssetCopier.getInstance(context).copyAssets(context, "bg_video.png", out.getPath());

        ByteArrayOutputStream expected = new ByteArrayOutputStream();
        // The expected bytes are read to the end in 512-byte chunks, independently of the copier.
        try (InputStream in = context.getAssets().open("bg_video.png")) {
            byte[] buf = new byte[512];
            int n;
            while ((n = in.read(buf)) != -1) {
                expected.write(buf, 0, n);
            }
        }
        // Equal arrays mean the same length and every byte in place.
        assertArrayEquals(expected.toByteArray(), Files.readAllBytes(out.toPath()));
    }
}
