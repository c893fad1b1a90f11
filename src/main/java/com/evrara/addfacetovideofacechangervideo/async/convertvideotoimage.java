package com.evrara.addfacetovideofacechangervideo.async;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Environment;

import com.evrara.addfacetovideofacechangervideo.OXYCSLLM_VideoCreationActivity;
import com.evrara.addfacetovideofacechangervideo.R;

import java.io.File;
import java.io.IOException;

/**
 * Writes every frame of video as temp001.jpg, temp002.jpg, ... into the temp folder under the app
 * folder, then hands the frames to the activity's per-frame chain.
 */
public class convertvideotoimage extends AsyncTask<Void, Void, Boolean> {
    Context mContext;
    String video;
    String folder_path;

    public convertvideotoimage(Context context, String videopath) {
        mContext = context;
        video = videopath;
        folder_path = Environment.getExternalStorageDirectory() + "/" + context.getResources().getString(R.string.app_name)
                + "/" + context.getResources().getString(R.string.temp_folder);
    }

    @Override
    public Boolean doInBackground(Void... arg0) {
        new File(folder_path).mkdirs();
        Process ffmpegProcess = null;
        try {
            // Three digits, from 1, are the names that createvideo's "temp%03d.jpg" reads back.
            ffmpegProcess = Runtime.getRuntime().exec(new String[]{mContext.getFilesDir().getAbsolutePath() + File.separator + "ffmpeg",
                    "-y", "-i", video, "-qscale:v", "2", folder_path + "/temp%03d.jpg"});
            // Read ffmpeg's log to its end, then wait for ffmpeg to finish
            convertvideotoaudio.readLog(ffmpegProcess);
            while (!convertvideotoaudio.isProcessCompleted(ffmpegProcess)) {
            }
        } catch (IOException e) {

        } finally {
            convertvideotoaudio.destroyProcess(ffmpegProcess);
        }
        return true;
    }

    @Override
    public void onPostExecute(Boolean b) {
        ((OXYCSLLM_VideoCreationActivity) mContext).getFromSdcard();
        super.onPostExecute(b);
    }
}
