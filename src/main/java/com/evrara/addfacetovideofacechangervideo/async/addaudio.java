package com.evrara.addfacetovideofacechangervideo.async;

import android.content.Context;
import android.os.AsyncTask;

import com.evrara.addfacetovideofacechangervideo.OXYCSLLM_VideoCreationActivity;
import com.evrara.addfacetovideofacechangervideo.R;

import java.io.File;
import java.io.IOException;

/**
 * Joins the frames video with the sound cut from start for duration seconds into output, then
 * tells the user and opens the result. A video without sound gives the frames video alone.
 */
public class addaudio extends AsyncTask<Void, Void, Boolean> {
    Context mContext;
    String video;
    String start;
    String audio;
    String duration;
    String output;

    public addaudio(Context context, String videopath, String start, String audiopath, String duration, String output) {
        mContext = context;
        video = videopath;
        this.start = start;
        audio = audiopath;
        this.duration = duration;
        this.output = output;
    }

    @Override
    public Boolean doInBackground(Void... arg0) {
        String ffmpeg = mContext.getFilesDir().getAbsolutePath() + File.separator + "ffmpeg";
        Process ffmpegProcess = null;
        try {
            if (new File(audio).exists()) {
                ffmpegProcess = Runtime.getRuntime().exec(new String[]{ffmpeg, "-y", "-i", video, "-ss", start, "-t", duration, "-i", audio,
                        "-map", "0:v", "-map", "1:a", "-c:v", "copy", "-c:a", "aac", output});
            } else {
                ffmpegProcess = Runtime.getRuntime().exec(new String[]{ffmpeg, "-y", "-i", video, "-c", "copy", output});
            }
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
        OXYCSLLM_VideoCreationActivity activity = (OXYCSLLM_VideoCreationActivity) mContext;
        activity.showNotification(mContext, mContext.getString(R.string.app_name), mContext.getString(R.string.video_saved));
        activity.Complete(output);
        super.onPostExecute(b);
    }
}
