/*
 * Runs an ffmpeg binary from the app's files directory as a child process to copy the audio of one
 * video into a temporary mp3 under an app-named folder on external storage. doInBackground builds
 * the paths, publishes the output path through the shared static OXYCSLLM_Utils.music_path,
 * removes any old output, starts ffmpeg, drains its stderr with readLog, spins on
 * isProcessCompleted and finally destroys the process. createvideo reuses readLog from here.
 */
package com.evrara.addfacetovideofacechangervideo.async;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Environment;

import com.evrara.addfacetovideofacechangervideo.OXYCSLLM_Utils;
import com.evrara.addfacetovideofacechangervideo.R;

import java.io.File;
import java.io.IOException;

/**
 * Extracts the audio track of video into ".temp/sound.mp3" under the app folder, using the ffmpeg
 * binary kept in the app's files directory.
 */
public class convertvideotoaudio extends AsyncTask<Void, Void, Boolean> {
    File filePath;
    Context mContext;
    String outputpath;
    String video;
    String folder_path;

    public convertvideotoaudio(Context context,String videopath) {
        mContext = context;
        video = videopath;

        folder_path=Environment.getExternalStorageDirectory()+"/"+context.getResources().getString(R.string.app_name);
    }

    public static void destroyProcess(Process process) {
        if (process != null)
            process.destroy();
    }

    /**
     * exitValue throws IllegalThreadStateException while the process is still running, so this
     * polls without blocking, and a null process counts as finished so a wait loop cannot hang on
     * it.
     */
    public static boolean isProcessCompleted(Process process) {
        if (process == null)
            return true;
        try {
            process.exitValue();
            return true;
        } catch (IllegalThreadStateException e) {
            return false;
        }
    }

    /**
     * ffmpeg logs to stderr until it exits. Reading the log keeps a full pipe from stopping ffmpeg.
     */
    public static void readLog(Process process) throws IOException {
        byte[] log = new byte[4096];
        while (process.getErrorStream().read(log) != -1) {
        }
    }

    @Override
    public void onPreExecute() {
        super.onPreExecute();
    }

    @Override
    public Boolean doInBackground(Void... arg0) {
        // mkdir creates only this one level, so the ".temp" subfolder must already exist for
        // ffmpeg to write its output there.
        filePath = new File(folder_path);
        if (!filePath.exists()) {
            filePath.mkdir();
        }

        outputpath = filePath + File.separator + ".temp/sound.mp3";
        // The shared path is set before ffmpeg runs, so other code sees it even if extraction
        // fails.
        OXYCSLLM_Utils.music_path = outputpath;
        File file = new File(outputpath);
        // ffmpeg is run without "-y", so an existing file would make it stop at its overwrite
        // prompt instead of writing.
        if (file.exists())
            file.delete();
        Process ffmpegProcess = null;
        try {
            String ffmpeg = getFFmpeg(mContext);
            // "-map a" keeps only the audio streams and "-q:a 0" asks the mp3 encoder for its
            // highest variable quality.
            ffmpegProcess = Runtime.getRuntime().exec(new String[]{  ffmpeg,"-i",video ,"-q:a" ,"0","-map","a","-preset","ultrafast",outputpath});
            // Read ffmpeg's log to its end, then wait for ffmpeg to finish
            readLog(ffmpegProcess);
            // Busy-waits on the background thread until exitValue stops throwing.
            while (!isProcessCompleted(ffmpegProcess)) {
            }
        } catch (IOException e) {

        } finally {
            destroyProcess(ffmpegProcess);
        }
        // The result is true even when ffmpeg fails or the IOException is swallowed.
        return true;
    }


    @Override
    public void onPostExecute(Boolean b) {
        super.onPostExecute(b);
    }

    /**
     * The binary must already sit in getFilesDir under the name "ffmpeg" and be executable, or
     * exec throws IOException.
     */
    public String getFFmpeg(Context context) {
        return getFilesDirectory(context).getAbsolutePath() + File.separator + "ffmpeg";
    }

    public File getFilesDirectory(Context context) {

        return context.getFilesDir();
    }
}
