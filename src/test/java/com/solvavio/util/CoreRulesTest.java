/*
 * Checks the helpers that the audio jobs share, using files and settings rather than screens.
 * Output names come from MyApplication, and paths are resolved by FileUtils. Sizes are formatted
 * by MediaUtils, and names without a suffix come from the beans. The test also covers
 * AudioConverter's WAV header, plus NoiseUtil and VoiceUtil outputs, all measured with Media.
 * Tests write into MyApplication's audio, image and temp folders and change the shared application
 * instance's user and save count, so the quota test depends on starting from a fresh count.
 */
package com.solvavio.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.google.gson.Gson;
import com.solvavio.audiocut.MyApplication;
import com.solvavio.bean.AudioInfoBean;
import com.solvavio.bean.AudioSeparationBean;
import com.solvavio.bean.ImageInfoBean;
import com.solvavio.bean.UserInfoBean;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.Date;

import app.media.MediaUtils;

/** The shared rules the audio jobs rest on: output names, names shown, sizes shown, the WAV header, the free-save quota, noise and speed. */
@RunWith(RobolectricTestRunner.class)
public class CoreRulesTest {

    @Test
    public void uniqueNameSkipsNamesTakenInTheSaveFolderAndTempDir() throws Exception {
        new File(MyApplication.audioDir, "song.mp3").createNewFile();
        new File(MyApplication.tempDir, "song(1).mp3").createNewFile();
        // "song.mp3" is taken in audioDir and "song(1).mp3" in tempDir, so both are skipped and
        // the counter goes on to 2.
        assertEquals("song(2).mp3", MyApplication.buildUniqueFileName("song", "mp3"));
        // an image name is checked against imageDir, where "song.gif" is free
        assertEquals("song.gif", MyApplication.buildUniqueFileName("song", "gif"));
        new File(MyApplication.imageDir, "song.gif").createNewFile();
        // Once "song.gif" exists in imageDir, the same counter rule applies there.
        assertEquals("song(1).gif", MyApplication.buildUniqueFileName("song", "gif"));
        // a relative dir lands under rootDir; an absolute name is kept
        assertEquals(new File(MyApplication.audioDir, "a.wav").getPath(),
                FileUtils.resolveFilePath(MyApplication.audioDir, "a.wav"));
    }

    @Test
    public void fileSizeKeepsItsUnitPastAGigabyte() {
        // 1500000 / 1048576 ≈ 1.43 gives "1.43M", and 1610612736 = 1.5 × 1073741824 gives "1.50G".
        assertEquals("1.43M", MediaUtils.formatFileSize(1500000));
        assertEquals("1.50G", MediaUtils.formatFileSize(1610612736L));
    }

    @Test
    public void nameWithoutSuffixStaysTheSameOnEveryRebind() {
        AudioInfoBean audio = new AudioInfoBean();
        audio.setDisplayName("live.v2.mp3");
        AudioSeparationBean separated = new AudioSeparationBean();
        separated.setDisplayName("live.v2.wav");
        ImageInfoBean image = new ImageInfoBean();
        image.setDisplayName("live.v2.png");
        // A second pass shows repeated calls return the same result; only the last dot is cut, and
        // the stored display name is left unchanged.
        for (int i = 0; i < 2; i++) {
            assertEquals("live.v2", audio.getDisplayNameNoSuffix());
            assertEquals("live.v2", separated.getDisplayNameNoSuffix());
            assertEquals("live.v2", image.getDisplayNameNoSuffix());
        }
        assertEquals("live.v2.mp3", audio.getDisplayName());
    }

    @Test
    public void wavHeaderDescribesThePcm() throws Exception {
        File pcm = new File(MyApplication.tempDir, "h.pcm");
        File wav = new File(MyApplication.tempDir, "h.wav");
        Files.write(pcm.toPath(), new byte[1000]);
        assertTrue(AudioConverter.pcmToWav(pcm.getPath(), wav.getPath(), 16000, 2, 16));
        ByteBuffer b = ByteBuffer.wrap(Files.readAllBytes(wav.toPath())).order(ByteOrder.LITTLE_ENDIAN);
        // 1000 bytes of PCM plus a 44-byte header make 1044.
        assertEquals(1044, b.capacity());
        assertEquals("RIFF", new String(b.array(), 0, 4, "US-ASCII"));
        // The RIFF size is the file length less the 8 bytes of "RIFF" and this field: 1044 − 8 =
        // 1036.
        assertEquals(1036, b.getInt(4));
        assertEquals("WAVEfmt ", new String(b.array(), 8, 8, "US-ASCII"));
        assertEquals(1, b.getShort(20));          // PCM
        assertEquals(2, b.getShort(22));          // channels
        assertEquals(16000, b.getInt(24));        // sample rate
        // Byte rate is 16000 × 2 × 16 / 8 = 64000, and block align is 2 × 16 / 8 = 4.
        assertEquals(64000, b.getInt(28));        // byte rate
        assertEquals(4, b.getShort(32));          // block align
        assertEquals(16, b.getShort(34));         // bits
        assertEquals("data", new String(b.array(), 36, 4, "US-ASCII"));
        assertEquals(1000, b.getInt(40));
    }

    private static UserInfoBean member(long expireMillis) {
        UserInfoBean info = new Gson().fromJson("{\"openId\":\"o1\",\"login\":true}", UserInfoBean.class);
        info.setExpireVipDate(new Date(expireMillis));
        return info;
    }

    @Test
    public void freeSavesRunOutForNonMembersOnly() {
        MyApplication app = MyApplication.getInstance();
        // A fresh instance has no member user, so the free-save count applies.
        assertFalse(app.isVip());
        // Each saveDailyFreeCount uses one free save, and the limit is reached only after exactly
        // getSaveCountLimit of them.
        for (int i = 0; i < MyApplication.getSaveCountLimit(); i++) {
            assertFalse(app.isSaveLimitReached());
            app.saveDailyFreeCount();
        }
        assertTrue(app.isSaveLimitReached());

        app.setUserInfo(member(System.currentTimeMillis() + 86_400_000L));
        assertTrue(app.isVip());
        // A member is never stopped, even with the free count used up.
        assertFalse(app.isSaveLimitReached());

        app.setUserInfo(member(System.currentTimeMillis() - 1000L));
        assertFalse(app.isVip());
        // Once the membership has expired, the earlier count applies again, because it was kept.
        assertTrue(app.isSaveLimitReached());
    }

    @Test
    public void noiseReductionLowersTheNoiseAndSpeedChangesTheLength() throws Exception {
        File dir = new File(MyApplication.tempDir);
        // The input is 2 s of white noise at amplitude 0.05, written as raw 16-bit mono PCM at 16
        // kHz.
        File noisy = Media.ffmpeg(new File(dir, "noisy.pcm"), "-f", "lavfi", "-i",
                "anoisesrc=d=2:c=white:a=0.05:r=16000", "-f", "s16le", "-ac", "1", "-ar", "16000");
        File clean = new File(dir, "clean.pcm");
        assertTrue(NoiseUtil.reduceNoise(2, 16000, noisy.getPath(), clean.getPath()));
        byte[] before = Files.readAllBytes(noisy.toPath());
        byte[] after = Files.readAllBytes(clean.toPath());
        // the filter needs a moment to learn the noise: compare the second half
        double rmsBefore = Media.rms(before, before.length / 2, before.length);
        double rmsAfter = Media.rms(after, after.length / 2, after.length);
        // The noise's RMS must at least halve.
        assertTrue(rmsBefore + " -> " + rmsAfter, rmsAfter < rmsBefore / 2);

        File tone = Media.ffmpeg(new File(dir, "tone.wav"), "-f", "lavfi", "-i", "sine=frequency=440:duration=2");
        File fast = new File(dir, "fast.wav");
        // With these arguments, the 2-second tone comes out at about 1 second.
        assertTrue(VoiceUtil.changeSpeedFitch(44100, tone.getPath(), fast.getPath(), 1f, 2f));
        assertEquals(1.0, Media.duration(fast), 0.1);
    }
}
