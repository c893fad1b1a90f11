/*
 * Stand-in for the android-ffmpeg library's FFprobe, which no registry here serves: the same as
 * the FFmpeg stand-in, for the machine's ffprobe at getFilesDir()/ffprobe.
 */
package nl.bravobit.ffmpeg;

import android.content.Context;

public class FFprobe extends FFmpeg {

    FFprobe(Context context) {
        super(context, "ffprobe");
    }

    public static FFprobe getInstance(Context context) {
        return new FFprobe(context);
    }
}
