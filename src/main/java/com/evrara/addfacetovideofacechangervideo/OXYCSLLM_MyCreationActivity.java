/*
 * Reads the MyCreationVideos folder under the app folder on external storage, keeps the .mp4 files
 * and sorts them by modification time before listing their names. The files and the names shown
 * are built in the same order, so the row a user taps is also the index of its file. That file's
 * absolute path goes to the player as the "path" extra.
 */
package com.evrara.addfacetovideofacechangervideo;

import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

/**
 * Lists the videos that AddAudio wrote to MyCreationVideos, newest first; a tap plays one.
 */
public class OXYCSLLM_MyCreationActivity extends AppCompatActivity {

    ListView list;
    /**
     * Kept in the same order as the adapter's names, so a row's position indexes its file
     * directly.
     */
    ArrayList<File> videos = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.oxycsllm_activity_my_creation);
        list = findViewById(R.id.list);

        File[] files = new File(Environment.getExternalStorageDirectory() + File.separator
                + getString(R.string.app_name) + File.separator + "MyCreationVideos").listFiles();
        ArrayList<String> names = new ArrayList<>();
        // listFiles gives null when the folder doesn't exist or can't be read; the list then stays
        // empty rather than failing.
        if (files != null) {
            for (File file : files) {
                // The match is case-sensitive, so a name ending in .MP4 is left out.
                if (file.getName().endsWith(".mp4")) {
                    videos.add(file);
                }
            }
            Collections.sort(videos, new Comparator<File>() {
                @Override
                public int compare(File o1, File o2) {
                    // The arguments are swapped so that larger times come first: a file stamped
                    // 2.5e12 ms sorts before one stamped 2.0e12.
                    return Long.compare(o2.lastModified(), o1.lastModified());
                }
            });
            for (File video : videos) {
                names.add(video.getName());
            }
        }
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, names));
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent(OXYCSLLM_MyCreationActivity.this, OXYCSLLM_VideoActivity.class);
                intent.putExtra("path", videos.get(position).getAbsolutePath());
                startActivity(intent);
            }
        });
    }
}
