/*
 * Shows the face bitmap that the crop screen leaves in the static field and, on Done, saves it
 * into the freshly emptied temp folder before asking the gallery for a video. The picked video's
 * file path is stored in OXYCSLLM_Utils.video_path, and only then does the creation screen start.
 * The creation screen reads both that folder and that static path, so the save must come before
 * the pick.
 */
package com.evrara.addfacetovideofacechangervideo;

import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Shows the cropped face. Done writes it to the emptied temp folder as tempimg.png, then asks for
 * the video that the creation screen works on.
 */
public class OXYCSLLM_SetImageToFaceActivity extends AppCompatActivity {

    /**
     * Must be set before this screen is created; if it is null the view stays empty, and compress
     * on Done throws inside the try, so a failure is only logged.
     */
    public static Bitmap bitmap;
    private static final int SELECT_VIDEO = 200;
    ImageView imageview,back,done;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requestWindowFeature is called before setContentView here, which the framework requires.
        this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.oxycsllm_activity_set_image_to_face);
        imageview=findViewById(R.id.imageview);
        back=findViewById(R.id.back);
        done=findViewById(R.id.done);
        imageview.setImageBitmap(bitmap);

        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        done.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Frames of an earlier video must not be left for getFromSdcard to pick up.
                File temp = new File(Environment.getExternalStorageDirectory() + File.separator
                        + getString(R.string.app_name) + File.separator + getString(R.string.temp_folder));
                OXYCSLLM_VideoCreationActivity.deleteRecursive(temp);
                // Recreates the folder after the delete, along with its parents on a first run.
                temp.mkdirs();
                try (FileOutputStream fout = new FileOutputStream(new File(temp, "tempimg.png"))) {
                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, fout);
                } catch (Exception e) {
                    Log.e("Save : ", "Failed" + e.toString());
                    // A failed write asks for no video, so the creation screen never starts
                    // without a face image.
                    return;
                }
                Intent intent = new Intent(Intent.ACTION_PICK);
                intent.setType("video/*");
                startActivityForResult(intent, SELECT_VIDEO);
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled pick or a result without a URI does nothing and leaves this screen in front.
        if (requestCode == SELECT_VIDEO && resultCode == RESULT_OK && data != null && data.getData() != null) {
            OXYCSLLM_Utils.video_path = getPath(data.getData());
            startActivity(new Intent(this, OXYCSLLM_VideoCreationActivity.class));
        }
    }

    /**
     * A file URI carries its path itself. Any other URI is looked up through the DATA column,
     * giving null when the query returns no cursor or the cursor has no row.
     */
    String getPath(Uri uri) {
        if ("file".equals(uri.getScheme())) {
            return uri.getPath();
        }
        Cursor cursor = getContentResolver().query(uri, new String[]{MediaStore.Video.Media.DATA}, null, null, null);
        if (cursor == null) {
            return null;
        }
        try {
            return cursor.moveToFirst() ? cursor.getString(0) : null;
        } finally {
            cursor.close();
        }
    }
}
