/*
 * Turns the engine's callbacks into files and handler messages. A stream of synthesised bytes goes
 * to one open file at a time: onSynthesizeStart opens it, each data callback appends to it, and
 * onSynthesizeFinish closes it and reports its path. The synthesis callbacks and onError are
 * synchronized, so they take turns with the shared out and outFile. Playback callbacks keep no
 * state and only forward messages.
 */
package tts;

import android.os.Handler;

import com.baidu.tts.client.SpeechError;
import com.baidu.tts.client.SpeechSynthesizerListener;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Writes the synthesised PCM of each utterance to dir/output-&lt;utteranceId&gt;.pcm and reports to the
 * handler: 7 when the PCM file is complete (obj = its path), 8 when playback starts, 9 on playback
 * progress (arg1 = characters played), 10 when playback ends, -1 on any error (obj = the error text).
 */
public class FileSaveListener implements SpeechSynthesizerListener {
    public static final int MSG_FILE_READY = 7;
    public static final int MSG_SPEECH_START = 8;
    public static final int MSG_SPEECH_PROGRESS = 9;
    public static final int MSG_SPEECH_FINISH = 10;
    public static final int MSG_ERROR = -1;

    private final Handler handler;
    private final String dir;
    /**
     * Null when no file is open. Later data and finish callbacks then do nothing.
     */
    private FileOutputStream out;
    /**
     * Kept after the stream closes, so error and ready messages can name the file.
     */
    private File outFile;

    public FileSaveListener(Handler handler, String dir) {
        this.handler = handler;
        this.dir = dir;
    }

    @Override
    public synchronized void onSynthesizeStart(String utteranceId) {
        // A file left open by an unfinished earlier utterance is closed before it is replaced.
        closeQuietly();
        outFile = new File(dir, "output-" + utteranceId + ".pcm");
        try {
            // The mkdirs result is ignored. If the directory cannot be made, FileOutputStream
            // throws and the catch reports it.
            outFile.getParentFile().mkdirs();
            out = new FileOutputStream(outFile);
        } catch (IOException e) {
            // With no stream, this utterance's data is dropped and no file-ready message follows.
            out = null;
            send(MSG_ERROR, 0, "cannot write " + outFile + ": " + e.getMessage());
        }
    }

    @Override
    public synchronized void onSynthesizeDataArrived(String utteranceId, byte[] data, int progress) {
        if (out == null) {
            return;
        }
        try {
            out.write(data);
        } catch (IOException e) {
            // The partial file stays on disk. The closed stream makes the remaining chunks and the
            // finish skip.
            closeQuietly();
            send(MSG_ERROR, 0, "cannot write " + outFile + ": " + e.getMessage());
        }
    }

    @Override
    public synchronized void onSynthesizeFinish(String utteranceId) {
        // Opening or writing failed, so no path is reported.
        if (out == null) {
            return;
        }
        closeQuietly();
        send(MSG_FILE_READY, 0, outFile.getAbsolutePath());
    }

    @Override
    public void onSpeechStart(String utteranceId) {
        send(MSG_SPEECH_START, 0, utteranceId);
    }

    @Override
    public void onSpeechProgressChanged(String utteranceId, int progress) {
        send(MSG_SPEECH_PROGRESS, progress, utteranceId);
    }

    @Override
    public void onSpeechFinish(String utteranceId) {
        send(MSG_SPEECH_FINISH, 0, utteranceId);
    }

    @Override
    public synchronized void onError(String utteranceId, SpeechError error) {
        // Closing here means a finish that arrives after an error sends no file-ready message.
        closeQuietly();
        // A null error is sent as the text "null".
        send(MSG_ERROR, 0, String.valueOf(error));
    }

    private void closeQuietly() {
        if (out != null) {
            try {
                out.close();
            } catch (IOException ignored) {
            }
            out = null;
        }
    }

    private void send(int what, int arg1, Object obj) {
        // Without a handler every report is silently dropped.
        if (handler != null) {
            handler.obtainMessage(what, arg1, 0, obj).sendToTarget();
        }
    }
}
