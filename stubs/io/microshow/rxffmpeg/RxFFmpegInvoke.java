// A replacement for RxFFmpeg's RxFFmpegInvoke, written from its callers: runs an ffmpeg argument list with
// Debian's ffmpeg (/usr/bin/ffmpeg) on a worker thread; progress ({percent, milliseconds}), the end or the error
// (the last line ffmpeg printed) are delivered on the main looper.
package io.microshow.rxffmpeg;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.BackpressureStrategy;
import io.reactivex.rxjava3.core.Flowable;
import io.reactivex.rxjava3.core.FlowableEmitter;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class RxFFmpegInvoke {
    /**
     * Runs the ffmpeg program at this fixed path as a separate process, unlike RxFFmpeg, which
     * runs the ffmpeg library bundled with the app inside the app's own process.
     */
    private static final String FFMPEG = "/usr/bin/ffmpeg";
    private static final Pattern DURATION = Pattern.compile("Duration: (\\d+):(\\d+):([\\d.]+)");
    private static final Pattern TIME = Pattern.compile("time=(\\d+):(\\d+):([\\d.]+)");
    private static final RxFFmpegInvoke INSTANCE = new RxFFmpegInvoke();

    public static RxFFmpegInvoke getInstance() {
        return INSTANCE;
    }

    /** A command to run once subscribed to. */
    public static final class Command {
        private final Flowable<long[]> flowable;

        Command(Flowable<long[]> flowable) {
            this.flowable = flowable;
        }

        public void subscribe(RxFFmpegSubscriber subscriber) {
            flowable.subscribe(subscriber);
        }
    }

    /** The command's arguments; a leading "ffmpeg" is dropped. */
    public Command runCommandRxJava(String[] command) {
        List<String> args = new ArrayList<>(Arrays.asList(command));
        if (!args.isEmpty() && args.get(0).equals("ffmpeg")) args.remove(0);
        args.addAll(0, Arrays.asList(FFMPEG, "-y", "-hide_banner", "-nostdin"));
        // Gives a Command whose only member is subscribe(RxFFmpegSubscriber), unlike RxFFmpeg,
        // where runCommandRxJava returns the Flowable itself, so callers can chain further
        // operators on it.
        return new Command(Flowable.<long[]>create(emitter -> run(args, emitter), BackpressureStrategy.LATEST)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread()));
    }

    private static void run(List<String> command, FlowableEmitter<long[]> emitter) throws Exception {
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        emitter.setCancellable(process::destroy);
        long total = 0;
        String last = "";
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
            for (String line; (line = reader.readLine()) != null; ) {
                if (!line.trim().isEmpty()) last = line;
                Matcher duration = DURATION.matcher(line);
                if (total <= 0 && duration.find()) total = millis(duration);
                Matcher time = TIME.matcher(line);
                if (time.find()) {
                    long at = millis(time);
                    emitter.onNext(new long[]{total > 0 ? Math.min(100, at * 100 / total) : 0, at});
                }
            }
        }
        if (process.waitFor() == 0) {
            emitter.onComplete();
        } else {
            emitter.tryOnError(new RuntimeException(last));
        }
    }

    private static long millis(Matcher m) {
        return (long) ((Integer.parseInt(m.group(1)) * 3600 + Integer.parseInt(m.group(2)) * 60
                + Double.parseDouble(m.group(3))) * 1000);
    }
}
