// A replacement for RxFFmpeg's RxFFmpegCommandList, written from its callers: the ffmpeg arguments, in order.
package io.microshow.rxffmpeg;

import java.util.ArrayList;

/**
 * This list starts empty, unlike RxFFmpeg's, which begins with "ffmpeg" and "-y".
 */
public class RxFFmpegCommandList extends ArrayList<String> {
    public RxFFmpegCommandList append(String argument) {
        add(argument);
        return this;
    }

    public String[] build() {
        return toArray(new String[0]);
    }
}
