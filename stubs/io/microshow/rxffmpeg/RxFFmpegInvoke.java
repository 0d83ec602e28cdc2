/* Stand-in for the RxFFmpeg library (io.microshow.rxffmpeg), which no registry serves: runs each
 * command with the system ffmpeg (/usr/bin/ffmpeg) in a child process, reads ffmpeg's stderr for
 * the input duration and the "time=" progress, and reports finish (exit 0), error (other exit
 * codes, with the last stderr lines), or cancel (after exit()). The encoder libfdk_aac, which the
 * system ffmpeg lacks, is run as aac. */
package io.microshow.rxffmpeg;

import android.util.Log;

import io.reactivex.BackpressureStrategy;
import io.reactivex.Flowable;
import io.reactivex.FlowableEmitter;
import io.reactivex.FlowableOnSubscribe;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Cancellable;
import io.reactivex.schedulers.Schedulers;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class RxFFmpegInvoke {

    private static final String TAG = "RxFFmpegInvoke";
    private static final String FFMPEG_BINARY = "/usr/bin/ffmpeg";
    private static final int ERROR_LINES = 20;

    private static final Pattern DURATION = Pattern.compile("Duration: (\\d+):(\\d{2}):(\\d{2}(?:\\.\\d+)?)");
    private static final Pattern TIME = Pattern.compile("time=(\\d+):(\\d{2}):(\\d{2}(?:\\.\\d+)?)");

    private static volatile RxFFmpegInvoke instance;

    /** Runs that have started and not yet ended; exit() cancels all of them. */
    private final List<Run> running = new ArrayList<>();

    public interface IFFmpegListener {
        void onFinish();

        void onProgress(int progress, long progressTime);

        void onCancel();

        void onError(String message);
    }

    public static RxFFmpegInvoke getInstance() {
        if (instance == null) {
            synchronized (RxFFmpegInvoke.class) {
                if (instance == null) {
                    instance = new RxFFmpegInvoke();
                }
            }
        }
        return instance;
    }

    /**
     * Runs the command on a background thread. Progress, finish and cancel arrive as items and
     * errors as onError, all on the main thread. Cancelling the subscription stops ffmpeg.
     */
    public Flowable<RxFFmpegProgress> runCommandRxJava(final String[] command) {
        return Flowable.create(new FlowableOnSubscribe<RxFFmpegProgress>() {
            @Override
            public void subscribe(final FlowableEmitter<RxFFmpegProgress> emitter) {
                final Run run = new Run();
                emitter.setCancellable(new Cancellable() {
                    @Override
                    public void cancel() {
                        run.cancel();
                    }
                });
                execute(command, run, new IFFmpegListener() {
                    @Override
                    public void onFinish() {
                        emitter.onNext(new RxFFmpegProgress(RxFFmpegProgress.STATE_FINISH, 100, 0));
                        emitter.onComplete();
                    }

                    @Override
                    public void onProgress(int progress, long progressTime) {
                        emitter.onNext(new RxFFmpegProgress(RxFFmpegProgress.STATE_PROGRESS, progress, progressTime));
                    }

                    @Override
                    public void onCancel() {
                        emitter.onNext(new RxFFmpegProgress(RxFFmpegProgress.STATE_CANCEL, 0, 0));
                        emitter.onComplete();
                    }

                    @Override
                    public void onError(String message) {
                        emitter.tryOnError(new RuntimeException(message));
                    }
                });
            }
        }, BackpressureStrategy.BUFFER)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread());
    }

    /** Runs the command on the calling thread and calls the listener there before returning. */
    public void runCommand(String[] command, IFFmpegListener listener) {
        execute(command, new Run(), listener);
    }

    /** Stops every ffmpeg run started so far; each one then reports onCancel. */
    public void exit() {
        List<Run> runs;
        synchronized (running) {
            runs = new ArrayList<>(running);
        }
        for (Run run : runs) {
            run.cancel();
        }
    }

    private void execute(String[] command, Run run, IFFmpegListener listener) {
        List<String> args = new ArrayList<>();
        for (int i = 0; i < command.length; i++) {
            String arg = command[i];
            if (i == 0 && "ffmpeg".equals(arg)) {
                // Without the version banner, the last stderr lines kept for onError are the
                // ones about the failure.
                args.add(FFMPEG_BINARY);
                arg = "-hide_banner";
            } else if ("libfdk_aac".equals(arg)) {
                arg = "aac";
            }
            args.add(arg);
        }
        long limitUs = optionUs(command, "-t");
        long startUs = optionUs(command, "-ss");

        synchronized (running) {
            running.add(run);
        }
        ArrayDeque<String> lastLines = new ArrayDeque<>();
        int exitCode;
        try {
            ProcessBuilder builder = new ProcessBuilder(args);
            builder.redirectInput(ProcessBuilder.Redirect.from(new File("/dev/null")));
            builder.redirectOutput(ProcessBuilder.Redirect.DISCARD);
            if (!run.start(builder)) {
                listener.onCancel();
                return;
            }
            long durationUs = 0;
            InputStream err = new BufferedInputStream(run.process.getErrorStream());
            String line;
            while ((line = readLine(err)) != null) {
                Matcher time = TIME.matcher(line);
                if (time.find()) {
                    long timeUs = toMicros(time.group(1), time.group(2), time.group(3));
                    long totalUs = durationUs - startUs;
                    if (limitUs > 0 && (totalUs <= 0 || limitUs < totalUs)) {
                        totalUs = limitUs;
                    }
                    int percent = 0;
                    if (totalUs > 0) {
                        percent = (int) Math.max(0, Math.min(100, timeUs * 100 / totalUs));
                    }
                    listener.onProgress(percent, timeUs);
                    continue;
                }
                Matcher duration = DURATION.matcher(line);
                if (duration.find()) {
                    durationUs = Math.max(durationUs, toMicros(duration.group(1), duration.group(2), duration.group(3)));
                }
                if (line.trim().length() > 0) {
                    lastLines.addLast(line);
                    if (lastLines.size() > ERROR_LINES) {
                        lastLines.removeFirst();
                    }
                }
            }
            exitCode = run.process.waitFor();
        } catch (IOException e) {
            // Destroying the process on exit() closes its stderr, which ends up here too.
            if (run.cancelled) {
                listener.onCancel();
            } else {
                Log.e(TAG, "ffmpeg failed to run", e);
                listener.onError(e.toString());
            }
            return;
        } catch (InterruptedException e) {
            run.cancel();
            Thread.currentThread().interrupt();
            listener.onCancel();
            return;
        } finally {
            synchronized (running) {
                running.remove(run);
            }
        }
        if (run.cancelled) {
            listener.onCancel();
        } else if (exitCode == 0) {
            listener.onFinish();
        } else {
            StringBuilder message = new StringBuilder();
            for (String l : lastLines) {
                if (message.length() > 0) message.append('\n');
                message.append(l);
            }
            Log.w(TAG, "ffmpeg exited with " + exitCode + ": " + message);
            listener.onError(message.toString());
        }
    }

    /**
     * The time given to an option such as "-t" (output length) or "-ss" (start), in microseconds;
     * 0 when the command does not have it. Progress is measured against the input Duration less
     * "-ss", capped at "-t".
     */
    private static long optionUs(String[] command, String option) {
        for (int i = 0; i + 1 < command.length; i++) {
            if (option.equals(command[i])) {
                return parseTimeUs(command[i + 1]);
            }
        }
        return 0;
    }

    /** Accepts "12.5" (seconds) or "hh:mm:ss.xx"; 0 when it cannot be read. */
    private static long parseTimeUs(String value) {
        try {
            String[] parts = value.trim().split(":");
            double seconds = 0;
            for (String part : parts) {
                seconds = seconds * 60 + Double.parseDouble(part);
            }
            return (long) (seconds * 1000000);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private static long toMicros(String hours, String minutes, String seconds) {
        double total = Long.parseLong(hours) * 3600 + Long.parseLong(minutes) * 60 + Double.parseDouble(seconds);
        return (long) (total * 1000000);
    }

    /** ffmpeg ends its progress lines with '\r', so both '\r' and '\n' end a line. */
    private static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        int c;
        while ((c = in.read()) != -1) {
            if (c == '\n' || c == '\r') {
                if (buffer.size() > 0) {
                    return buffer.toString("UTF-8");
                }
                continue;
            }
            buffer.write(c);
        }
        return buffer.size() > 0 ? buffer.toString("UTF-8") : null;
    }

    /** One ffmpeg process and whether it was cancelled. */
    private static final class Run {
        volatile Process process;
        volatile boolean cancelled;

        /** Starts the process unless the run was already cancelled; false when it was. */
        synchronized boolean start(ProcessBuilder builder) throws IOException {
            if (cancelled) {
                return false;
            }
            process = builder.start();
            return true;
        }

        synchronized void cancel() {
            cancelled = true;
            if (process != null) {
                process.destroy();
            }
        }
    }
}
