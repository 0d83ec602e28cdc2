/* Stand-in for the Huawei HMS audio editor SDK (com.huawei.hms.audioeditor), which no registry serves:
   the online materials service. It serves a small local catalogue instead: the father columns
   "sound_effect" and "sound_section", two columns each, a few items per column. A "download" renders the
   item with Debian's ffmpeg (sine / anoisesrc sources) into DIR/NAME.wav (16-bit, 44.1 kHz, mono).
   Look-ups answer on the main thread (onError 2001 = unknown id); downloads report from a background thread
   (onDownloadFailed 2001 unknown url, 2002 rendering failed). */
package com.huawei.hms.audioeditor.sdk;

import android.os.Handler;
import android.os.Looper;

import com.huawei.hms.audioeditor.sdk.materials.bean.MaterialsCutColumn;
import com.huawei.hms.audioeditor.sdk.materials.bean.MaterialsCutContent;
import com.huawei.hms.audioeditor.sdk.materials.network.MaterialsCallBack;
import com.huawei.hms.audioeditor.sdk.materials.network.MaterialsDownloadCallBack;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Answers catalogue look-ups from the two fixed tables below, posting each answer to the main
 * thread, and turns a content id into a URL that downloadResource decodes back into the same id.
 */
public class HAEMaterialsManageFile {
    private static final int ERROR_NOT_FOUND = 2001;
    private static final int ERROR_RENDER = 2002;
    private static final String URL_PREFIX = "hae-local://materials/";
    private static final String SUFFIX = ".wav";

    /** fatherId, columnId, column name. */
    private static final String[][] COLUMNS = {
            {"sound_effect", "se_tones", "提示音"},
            {"sound_effect", "se_ambience", "环境音"},
            {"sound_section", "ss_chords", "和弦"},
            {"sound_section", "ss_rhythm", "节奏"},
    };

    /** columnId, contentId, name, seconds, ffmpeg lavfi source graph. */
    private static final String[][] ITEMS = {
            {"se_tones", "se_dingdong", "叮咚", "1.0",
                    "sine=f=880:d=0.4[a];sine=f=660:d=0.6[b];[a][b]concat=n=2:v=0:a=1[out0]"},
            {"se_tones", "se_beep", "哔声", "0.5", "sine=f=1000:d=0.5"},
            {"se_tones", "se_low_tone", "低音提示", "1.5", "sine=f=220:d=1.5,afade=t=out:st=0.5:d=1"},
            {"se_ambience", "se_white_noise", "白噪音", "5.0", "anoisesrc=c=white:d=5:a=0.3"},
            {"se_ambience", "se_pink_noise", "粉红噪音", "5.0", "anoisesrc=c=pink:d=5:a=0.3"},
            {"se_ambience", "se_waves", "海浪", "10.0", "anoisesrc=c=brown:d=10:a=0.5,tremolo=f=0.15:d=0.9"},
            {"ss_chords", "ss_c_major", "C大三和弦", "4.0",
                    "sine=f=261.63:d=4[a];sine=f=329.63:d=4[b];sine=f=392:d=4[c];"
                            + "[a][b][c]amix=inputs=3,afade=t=out:st=3:d=1[out0]"},
            {"ss_chords", "ss_a_minor", "A小三和弦", "4.0",
                    "sine=f=220:d=4[a];sine=f=261.63:d=4[b];sine=f=329.63:d=4[c];"
                            + "[a][b][c]amix=inputs=3,afade=t=out:st=3:d=1[out0]"},
            {"ss_rhythm", "ss_metronome", "节拍器", "8.0",
                    "sine=f=1000:d=8,volume='if(lt(mod(t\\,0.5)\\,0.05)\\,1\\,0)':eval=frame"},
            {"ss_rhythm", "ss_drone", "持续低音", "8.0", "sine=f=110:d=8,tremolo=f=2:d=0.5"},
    };

    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public void getColumnsByFatherColumnId(String fatherColumnId, final MaterialsCallBack<List<MaterialsCutColumn>> callBack) {
        final List<MaterialsCutColumn> columns = new ArrayList<>();
        for (String[] column : COLUMNS) {
            if (column[0].equals(fatherColumnId)) {
                columns.add(new MaterialsCutColumn(column[1], column[2], null));
            }
        }
        if (columns.isEmpty()) {
            postError(callBack, ERROR_NOT_FOUND);
            return;
        }
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                callBack.onFinish(columns);
            }
        });
    }

    public void getMaterialsByColumnId(String fatherColumnId, String columnId, int offset, int count,
                                       final MaterialsCallBack<List<MaterialsCutContent>> callBack) {
        boolean known = false;
        for (String[] column : COLUMNS) {
            if (column[0].equals(fatherColumnId) && column[1].equals(columnId)) {
                known = true;
            }
        }
        if (!known) {
            postError(callBack, ERROR_NOT_FOUND);
            return;
        }
        List<MaterialsCutContent> all = new ArrayList<>();
        for (String[] item : ITEMS) {
            if (item[0].equals(columnId)) {
                all.add(toContent(item));
            }
        }
        // Clamps the page to the list: with three items, offset 2 and count 5 give from 2 and to
        // min(3, 7) = 3, one item; an offset of 10 or a negative count gives an empty page through
        // onFinish, not onError.
        int from = Math.max(0, Math.min(offset, all.size()));
        int to = Math.max(from, Math.min(all.size(), from + Math.max(0, count)));
        final List<MaterialsCutContent> page = new ArrayList<>(all.subList(from, to));
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                callBack.onFinish(page);
            }
        });
    }

    public void getDownLoadUrlById(String contentId, final MaterialsCallBack<String> callBack) {
        if (findItem(contentId) == null) {
            postError(callBack, ERROR_NOT_FOUND);
            return;
        }
        final String url = URL_PREFIX + contentId + SUFFIX;
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                callBack.onFinish(url);
            }
        });
    }

    /** Renders the item behind url into dirPath/fileName.wav on a background thread. */
    public void downloadResource(final String url, final String dirPath, final String fileName,
                                 final MaterialsDownloadCallBack callBack) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                String id = url != null && url.startsWith(URL_PREFIX) && url.endsWith(SUFFIX)
                        ? url.substring(URL_PREFIX.length(), url.length() - SUFFIX.length()) : null;
                String[] item = findItem(id);
                if (item == null || dirPath == null || fileName == null) {
                    callBack.onDownloadFailed(ERROR_NOT_FOUND);
                    return;
                }
                File dir = new File(dirPath);
                dir.mkdirs();
                String name = fileName.endsWith(SUFFIX) ? fileName : fileName + SUFFIX;
                File target = new File(dir, name);
                // The temporary name still ends in .wav because ffmpeg picks the output format
                // from the extension; a failed render deletes it, so no partial file is left under
                // the target name.
                File part = new File(dir, name + ".part.wav");
                callBack.onDownloading(0);
                try {
                    LocalAudioTool.ffmpeg("-f", "lavfi", "-i", item[4], "-t", item[3],
                            "-ac", "1", "-ar", "44100", "-acodec", "pcm_s16le", part.getAbsolutePath());
                } catch (IOException e) {
                    part.delete();
                    callBack.onDownloadFailed(ERROR_RENDER);
                    return;
                }
                target.delete();
                if (!part.renameTo(target)) {
                    part.delete();
                    callBack.onDownloadFailed(ERROR_RENDER);
                    return;
                }
                callBack.onDownloading(100);
                callBack.onDownloadSuccess(target);
            }
        }, "HAEMaterialsDownload").start();
    }

    private static String[] findItem(String contentId) {
        for (String[] item : ITEMS) {
            if (item[1].equals(contentId)) {
                return item;
            }
        }
        return null;
    }

    private static MaterialsCutContent toContent(String[] item) {
        double seconds = Double.parseDouble(item[3]);
        MaterialsCutContent content = new MaterialsCutContent();
        content.setContentId(item[1]);
        content.setContentName(item[2]);
        content.setDuration((long) (seconds * 1000));
        content.setMaterialDuration(item[3]);
        // Estimates the rendered WAV in KB: 4.0 s gives 176400 samples, times 2 bytes plus a
        // 44-byte header is 352844 bytes, which integer division makes 344.
        content.setMaterialSize(((long) (seconds * 44100) * 2 + 44) / 1024);
        content.setFileId(item[1] + SUFFIX);
        return content;
    }

    private void postError(final MaterialsCallBack<?> callBack, final int code) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                callBack.onError(code);
            }
        });
    }
}
