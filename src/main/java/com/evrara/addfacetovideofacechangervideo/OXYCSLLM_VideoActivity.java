/*
 * Plays the file named by the "path" extra, as sent by the creations list and by the creation
 * screen when it finishes.
 */
package com.evrara.addfacetovideofacechangervideo;

import android.os.Bundle;
import android.widget.MediaController;
import android.widget.VideoView;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Plays the video whose path arrives as the extra "path".
 */
public class OXYCSLLM_VideoActivity extends AppCompatActivity {

    VideoView videoview;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.oxycsllm_activity_video);
        videoview = findViewById(R.id.videoview);
        videoview.setMediaController(new MediaController(this));
        videoview.setVideoPath(getIntent().getStringExtra("path"));
        // start may come before the video is prepared; VideoView begins playback once preparation
        // ends.
        videoview.start();
    }
}
