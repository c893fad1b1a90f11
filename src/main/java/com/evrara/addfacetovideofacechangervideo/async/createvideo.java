/*
 * Encodes a numbered series of JPEG frames from the app's temp folder into an H.264 MP4 with the
 * ffmpeg binary, then passes the new video to the activity to add sound. The constructor stores
 * the context and frame rate, doInBackground runs ffmpeg and waits for it, and onPostExecute, on
 * the UI thread, calls AddAudio with the output path. The context must therefore be an
 * OXYCSLLM_VideoCreationActivity.
 */
package com.evrara.addfacetovideofacechangervideo.async;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Environment;

import com.evrara.addfacetovideofacechangervideo.OXYCSLLM_VideoCreationActivity;
import com.evrara.addfacetovideofacechangervideo.R;

import java.io.File;
import java.io.IOException;

public class createvideo extends AsyncTask<Void, Void, Boolean> {
    Context mContext;
    String fps;
    String folder_path;
    String opath;

    /**
     * fps becomes ffmpeg's "-r" value, so it must be a number string such as "25".
     */
    public createvideo(Context context, String fps) {
        mContext = context;
        this.fps = fps;
        folder_path=Environment.getExternalStorageDirectory()+"/"+context.getResources().getString(R.string.app_name);
    }

    public static void destroyProcess(Process process) {
        if (process != null)
            process.destroy();
    }

    /**
     * Same non-blocking check as in convertvideotoaudio: a running process makes exitValue throw,
     * and null counts as done.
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

    @Override
    public void onPreExecute() {
        super.onPreExecute();
    }

    @Override
    public Boolean doInBackground(Void... arg0) {

        File out_vid = new File(folder_path);
        out_vid = out_vid.getAbsoluteFile();
        if (!out_vid.exists()) {
            out_vid.mkdir();
        }

        // The output goes into the same temp folder as the input frames.
        opath = out_vid + File.separator + "/" + mContext.getString(R.string.temp_folder)+"/temptemp.mp4";

        Process ffmpegProcess = null;
        try {
            // "temp%03d.jpg" matches three-digit names such as temp000.jpg; "-r" before "-i" sets
            // the input rate, so 50 frames at "25" give two seconds. "-y" overwrites an old
            // temptemp.mp4, and yuv420p keeps the file playable on common players.
            ffmpegProcess = Runtime.getRuntime().exec(new String[]{getFFmpeg(mContext), "-y", "-r", fps, "-i", folder_path+ "/" + mContext.getString(R.string.temp_folder) + "/" + "temp%03d.jpg", "-vcodec", "libx264","-pix_fmt","yuv420p","-preset","ultrafast",opath});
            // Read ffmpeg's log to its end, then wait for ffmpeg to finish
            convertvideotoaudio.readLog(ffmpegProcess);
            while (!isProcessCompleted(ffmpegProcess)) {
            }
        } catch (IOException e) {

        } finally {
            destroyProcess(ffmpegProcess);
        }


        return true;
    }

    @Override
    public void onPostExecute(Boolean b) {
        ((OXYCSLLM_VideoCreationActivity)mContext).AddAudio(opath);
        super.onPostExecute(b);
    }

    public String getFFmpeg(Context context) {
        return getFilesDirectory(context).getAbsolutePath() + File.separator + "ffmpeg";
    }

    public File getFilesDirectory(Context context) {

        return context.getFilesDir();
    }

    /**
     * Deletes children depth first, because File.delete cannot remove a directory that still has
     * entries.
     */
    public void deleteRecursive(File fileOrDirectory) {
        if (fileOrDirectory.isDirectory())
            for (File child : fileOrDirectory.listFiles())
                deleteRecursive(child);

        fileOrDirectory.delete();
    }
}
