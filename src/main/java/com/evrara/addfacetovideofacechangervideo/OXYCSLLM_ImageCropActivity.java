/*
 * Shows the image whose Uri arrives as intent data inside a square crop frame, with buttons to
 * flip, rotate and go back. Done takes the cropped bitmap, stores it in the static bitmap field of
 * OXYCSLLM_SetImageToFaceActivity, then opens that screen and closes this one. The handoff goes
 * through that field rather than the intent, so the field must be set before the next screen
 * starts.
 */
package com.evrara.addfacetovideofacechangervideo;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;

import com.theartofdev.edmodo.cropper.CropImageView;

public class OXYCSLLM_ImageCropActivity extends AppCompatActivity {

    ImageView imageview,back,done,flip,rotate;
     CropImageView cropImageView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The window flags and the no-title feature are set before setContentView, because
        // requesting a window feature after content is set throws.
        this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.oxycsllm_activity_image_crop);
        imageview=findViewById(R.id.imageview);
        cropImageView=findViewById(R.id.imagecropp);
        back=findViewById(R.id.back);
        done=findViewById(R.id.done);
        flip=findViewById(R.id.flip);
        rotate=findViewById(R.id.rotate);

        // The main screen sets this Uri from its camera or gallery result.
        Uri uri = getIntent().getData();



        // Loads the image off the UI thread.
        cropImageView.setImageUriAsync(uri);
        // A fixed 1:1 ratio keeps the crop frame square, so the cropped bitmap comes out square as
        // well.
        cropImageView.setFixedAspectRatio(true);
        cropImageView.setAspectRatio(1,1);

        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        flip.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cropImageView.flipImageHorizontally();
            }
        });

        rotate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each tap turns the image by 90 degrees, so four taps bring it back to where it
                // started.
                cropImageView.rotateImage(90);
            }
        });

        done.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Bitmap bitmap = cropImageView.getCroppedImage();
                // The bitmap is stored before startActivity so that the next screen can read it
                // when it starts.
                OXYCSLLM_SetImageToFaceActivity.bitmap=bitmap;
                Intent intent = new Intent(OXYCSLLM_ImageCropActivity.this, OXYCSLLM_SetImageToFaceActivity.class);
                startActivity(intent);
                // Finishing here drops the crop screen from the back stack, so pressing back on
                // the next screen skips it.
                finish();
            }
        });

    }
}
