// A replacement for the video-edit library's entry point `d.c`, written from its callers: clips, crops or merges
// videos into an output file by running Debian's ffmpeg (/usr/bin/ffmpeg) on a worker thread; progress, success
// and failure are posted to the main looper.
package d;

import android.os.Handler;
import android.os.Looper;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class c {
    private static final String FFMPEG = "/usr/bin/ffmpeg";
    private static final Pattern DURATION = Pattern.compile("Duration: (\\d+):(\\d+):([\\d.]+)");
    private static final Pattern TIME = Pattern.compile("time=(\\d+):(\\d+):([\\d.]+)");
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    /** The output: its file and, for a merge, the frame size. */
    public static final class b {
        final String path;
        int width, height;

        public b(String path) {
            this.path = path;
        }

        public void h(int width) {
            this.width = width;
        }

        public void g(int height) {
            this.height = height;
        }
    }

    private c() {
    }

    /** Writes the source, clipped and cropped as it says, to the output. */
    public static void a(d_2 source, b config, e_2 listener) {
        List<String> args = new ArrayList<>();
        input(source, args);
        if (source.cropped) {
            args.add("-vf");
            args.add(String.format(Locale.US, "crop=trunc(min(%d\\,iw-%d)/2)*2:trunc(min(%d\\,ih-%d)/2)*2:%d:%d",
                    source.cropWidth, source.cropX, source.cropHeight, source.cropY, source.cropX, source.cropY));
        }
        args.add(config.path);
        new Thread(() -> run(args, source.duration, listener), "video-edit").start();
    }

    /** Joins the sources in order, each scaled to fit the output size, padded to it and set to 30 frames a second. */
    public static void c(List<d_2> sources, b config, e_2 listener) {
        new Thread(() -> {
            int width = config.width / 2 * 2, height = config.height / 2 * 2;
            List<String> args = new ArrayList<>();
            StringBuilder filter = new StringBuilder(), concat = new StringBuilder();
            boolean anyAudio = false;
            float[] durations = new float[sources.size()];
            boolean[] audio = new boolean[sources.size()];
            for (int i = 0; i < sources.size(); i++) {
                d_2 source = sources.get(i);
                String info = probe(source.path);
                durations[i] = source.duration >= 0 ? source.duration : seconds(DURATION.matcher(info));
                audio[i] = info.contains("Audio:");
                anyAudio |= audio[i];
                input(source, args);
                filter.append(String.format(Locale.US, "[%d:v]scale=%d:%d:force_original_aspect_ratio=decrease"
                        + ":force_divisible_by=2,pad=%d:%d:(ow-iw)/2:(oh-ih)/2,setsar=1,fps=30[v%d];", i, width, height, width, height, i));
            }
            float total = 0;
            for (int i = 0; i < sources.size(); i++) {
                total += durations[i];
                concat.append("[v").append(i).append(']');
                if (!anyAudio) continue;
                if (audio[i]) {
                    concat.append('[').append(i).append(":a]");
                } else {
                    filter.append(String.format(Locale.US, "anullsrc=r=44100:cl=stereo,atrim=duration=%.3f[a%d];", durations[i], i));
                    concat.append("[a").append(i).append(']');
                }
            }
            filter.append(concat).append("concat=n=").append(sources.size()).append(":v=1:a=").append(anyAudio ? 1 : 0).append("[v]");
            args.addAll(Arrays.asList("-filter_complex", filter + (anyAudio ? "[a]" : ""), "-map", "[v]"));
            if (anyAudio) args.addAll(Arrays.asList("-map", "[a]"));
            args.add(config.path);
            run(args, total, listener);
        }, "video-edit").start();
    }

    private static void input(d_2 source, List<String> args) {
        if (source.duration >= 0) {
            args.addAll(Arrays.asList("-ss", String.format(Locale.US, "%.3f", source.start),
                    "-t", String.format(Locale.US, "%.3f", source.duration)));
        }
        args.addAll(Arrays.asList("-i", source.path));
    }

    /** ffmpeg's description of a file (it exits with an error as no output is named). */
    private static String probe(String path) {
        try {
            Process process = new ProcessBuilder(FFMPEG, "-hide_banner", "-nostdin", "-i", path).redirectErrorStream(true).start();
            StringBuilder out = new StringBuilder();
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
                for (String line; (line = reader.readLine()) != null; ) out.append(line).append('\n');
            }
            process.waitFor();
            return out.toString();
        } catch (Exception e) {
            return "";
        }
    }

    private static float seconds(Matcher m) {
        if (!m.find()) return 0;
        return Integer.parseInt(m.group(1)) * 3600 + Integer.parseInt(m.group(2)) * 60 + Float.parseFloat(m.group(3));
    }

    /** Runs ffmpeg with the arguments (the output last), on the calling thread; an output with no video fails. */
    private static void run(List<String> args, float total, e_2 listener) {
        List<String> command = new ArrayList<>(Arrays.asList(FFMPEG, "-y", "-hide_banner", "-nostdin"));
        command.addAll(args);
        File output = new File(args.get(args.size() - 1));
        boolean ok;
        try {
            File parent = output.getAbsoluteFile().getParentFile();
            if (parent != null) parent.mkdirs();
            Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
                for (String line; (line = reader.readLine()) != null; ) {
                    if (total <= 0) total = seconds(DURATION.matcher(line));
                    Matcher time = TIME.matcher(line);
                    if (total > 0 && time.find()) {
                        float progress = Math.min(1, seconds(TIME.matcher(line)) / total);
                        MAIN.post(() -> listener.a(progress));
                    }
                }
            }
            ok = process.waitFor() == 0 && output.length() > 0 && probe(output.getPath()).contains("Video:");
        } catch (Exception e) {
            ok = false;
        }
        if (ok) {
            MAIN.post(listener::onSuccess);
        } else {
            MAIN.post(listener::b);
        }
    }
}
