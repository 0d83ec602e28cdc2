package app.media;

import com.solvavio.audiocut.MyApplication;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Keeps the error log, errorlog.dat in MyApplication.dataDir, which the user can send from
 * "设置/更多" (MoreFragment and UserInfoActivity read the same path).
 */
public class CrashHandler {

    private static final String LOG_FILE_NAME = "errorlog.dat";

    private static CrashHandler instance;

    private CrashHandler() {
    }

    public static synchronized CrashHandler getInstance() {
        if (instance == null) {
            instance = new CrashHandler();
        }
        return instance;
    }

    /**
     * Appends one entry, a time line followed by the text, to the log. A null text is written as
     * "null". Nothing is written while dataDir is not set yet; write failures are only printed, so
     * logging never breaks the caller.
     */
    public synchronized void saveLogText(String text) {
        String dataDir = MyApplication.dataDir;
        if (dataDir == null || dataDir.isEmpty()) {
            return;
        }
        File file = new File(dataDir, LOG_FILE_NAME);
        File parent = file.getParentFile();
        if (parent != null && !parent.exists()) {
            parent.mkdirs();
        }
        String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date());
        Writer writer = null;
        try {
            writer = new OutputStreamWriter(new FileOutputStream(file, true), StandardCharsets.UTF_8);
            writer.write("[" + time + "]\n");
            writer.write(String.valueOf(text));
            writer.write("\n");
            writer.flush();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (writer != null) {
                try {
                    writer.close();
                } catch (Exception ignored) {
                }
            }
        }
    }
}
