/*
 * Home screen of the app: it lays out its buttons in proportion to the screen and asks for camera
 * and storage permissions at start. Start opens a dialog offering the gallery or the camera, and
 * the picked or captured image's Uri is handed to OXYCSLLM_ImageCropActivity. The other buttons
 * open the saved creations, the privacy policy, a store page or a share chooser. The camera path
 * depends on out_uri, which open_camera sets, onSaveInstanceState saves and onCreate restores,
 * staying valid until onActivityResult reads it.
 */
package com.evrara.addfacetovideofacechangervideo;

import android.Manifest;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.StrictMode;
import android.provider.MediaStore;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import java.io.File;
import java.util.Calendar;

public class OXYCSLLM_MainActivity extends AppCompatActivity {

    ImageView btnStart,btnMycreation;

    /**
     * Request code for the gallery pick. The camera uses 7, so the two results can be told apart
     * in onActivityResult.
     */
    private static final int SELECT_PHOTO = 100;
    /**
     * Content Uri that the camera app writes the photo to. It is set only by open_camera or by
     * restoring saved state, and onActivityResult passes it on when the camera finishes.
     */
    Uri out_uri;
    public static Uri myuri;
    private static final int REQUEST_PERMISSIONS = 111;
    Context context;
    Dialog dialog;
    ImageView rateapp,shareapp,privacypolicy,more;
    /**
     * Screen size in pixels, read once in onCreate and used by showDialog to scale the dialog from
     * a 1080x1920 reference layout.
     */
    int width,height;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // Android requires window features to be requested before setContentView, so this call
        // must stay above it.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.oxycsllm_activity_main);
        // The VM policy is built from an empty builder, so it replaces any VM policy set earlier
        // with one that checks nothing.
        StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
        StrictMode.setVmPolicy(builder.build());
        btnStart=findViewById(R.id.btnStart);
        btnMycreation=findViewById(R.id.btnMycreation);
        rateapp=findViewById(R.id.rateapp);
        shareapp=findViewById(R.id.shareapp);
        privacypolicy=findViewById(R.id.privacypolicy);
        more=findViewById(R.id.moreapps);
        context=this;
        // The screen may be rebuilt while the camera app is in front; the photo's Uri is kept.
        if (savedInstanceState != null) {
            out_uri = savedInstanceState.getParcelable("out_uri");
        }
        width=context.getResources().getDisplayMetrics().widthPixels;
        height=context.getResources().getDisplayMetrics().heightPixels;
            // Runs before any listener is set, so the permission prompt can appear as soon as the
            // screen opens.
            grantPermissions();
          rateapp.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // The market: scheme is handled only by an installed store app; without one,
                    // startActivity throws and the toast is shown.
                    Uri uri = Uri.parse("market://details?id=" + getPackageName());
                    Intent myApp = new Intent(Intent.ACTION_VIEW, uri);
                    try {
                        startActivity(myApp);
                    } catch (ActivityNotFoundException e) {
                        Toast.makeText(OXYCSLLM_MainActivity.this, "couldn't launch the market", Toast.LENGTH_LONG).show();
                    }
                }
            });

        shareapp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    Intent sendIntent = new Intent(Intent.ACTION_SEND);
                    sendIntent.setType("text/plain");
                    sendIntent.putExtra(Intent.EXTRA_SUBJECT, "Add Face To Video");
                    sendIntent.putExtra(Intent.EXTRA_TEXT, "Hey please check this application" + "\n\n " + "https://play.google.com/store/apps/details?id=com.evrara.addfacetovideofacechangervideo" + "\n\n");
                    startActivity(Intent.createChooser(sendIntent, "choose one"));
                }catch(Exception e){e.printStackTrace();}
            }
        });

        privacypolicy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(OXYCSLLM_MainActivity.this, OXYCSLLM_PrivacyPolicyActivity.class);
                startActivity(intent);
            }
        });


        btnStart.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                showDialog();
            }
        });

        more.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // If no app handles the more_app link, this falls back to the store's web page for
                // this app's own package.
                final String appName = OXYCSLLM_MainActivity.this.getPackageName();
                try {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri
                            .parse(getResources().getString(R.string.more_app))));
                } catch (ActivityNotFoundException anfe) {
                    startActivity(new Intent(Intent.ACTION_VIEW,
                            Uri.parse("https://play.google.com/store/apps/details?id="
                                    + appName)));
                }
            }
        });

        btnMycreation.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(OXYCSLLM_MainActivity.this, OXYCSLLM_MyCreationActivity.class);
                startActivity(intent);
            }
        });

        popuplayout();
    }



    /**
     * ACTION_PICK filtered to images. The chosen item comes back in the result Intent's data under
     * SELECT_PHOTO.
     */
    public void openGallery() {
        Intent galleryIntent = new Intent(Intent.ACTION_PICK);
        galleryIntent.setType("image/*");
        startActivityForResult(galleryIntent, SELECT_PHOTO);
    }

    /**
     * Builds a file path and Uri for the camera to write into, then starts the capture with
     * request code 7. Any failure before the launch shows a toast and returns without starting the
     * camera.
     */
    public void open_camera() {

        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

        Calendar cd = Calendar.getInstance();
        int millisecond = cd.get(Calendar.MILLISECOND);
        int second = cd.get(Calendar.SECOND);
        int minute = cd.get(Calendar.MINUTE);
        int hour = cd.get(Calendar.HOUR_OF_DAY);

        // The time parts are joined without padding, so 9:05:07.042 gives "image_95742.jpeg".
        String outputFileName = "image_" + hour + minute + second + millisecond + ".jpeg";
        String imageFolder = Environment.getExternalStorageDirectory().getAbsolutePath() + "/tempPhoto";

        try {
            File dir = new File(imageFolder);
            if (!dir.exists()) {
                // The result of mkdirs is ignored. A failure shows up only later, when the camera
                // cannot write the file.
                dir.mkdirs();
            }
            File file = new File(dir, outputFileName);

            // The authority must match the FileProvider declared for this package. If this throws,
            // the camera is not started.
            out_uri = FileProvider.getUriForFile(context, context.getApplicationContext().getPackageName() + ".provider", file);

        } catch (Exception e) {            e.printStackTrace();
            Toast.makeText(this, "couldn't open the camera", Toast.LENGTH_LONG).show();
            return;
        }

        // With EXTRA_OUTPUT set, the camera writes the full image to out_uri instead of returning
        // it in the result Intent. This is why onActivityResult reads out_uri rather than data.
        intent.putExtra(MediaStore.EXTRA_OUTPUT, out_uri);
        // On API 21 and below, the Uri is also put in ClipData with read and write grants so the
        // camera app may access the FileProvider Uri.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.LOLLIPOP) {
            intent.setClipData(ClipData.newRawUri("", out_uri));
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        }
        startActivityForResult(intent, 7);
    }


    /**
     * Each call builds a new Dialog and stores it in the field. The two button listeners dismiss
     * whichever dialog the field holds, after launching their picker.
     */
    public void showDialog() {

        dialog = new Dialog(OXYCSLLM_MainActivity.this);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.oxycsllm_choose_dialog);
        dialog.setCancelable(true);

        Button btnphoto = dialog.findViewById(R.id.btnphoto);
        Button btncamera = dialog.findViewById(R.id.btncamera);
        LinearLayout topbar = dialog.findViewById(R.id.lltopbar);
        // Sizes scale from a 1080x1920 design. On a 720-pixel-wide screen the top bar is
        // 720*980/1080 = 653 px wide. Multiplying before dividing keeps the integer result
        // precise.
        topbar.getLayoutParams().width = this.width * 980 / 1080;
        topbar.getLayoutParams().height = this.height * 642 / 1920;
        btnphoto.getLayoutParams().width = this.width  * 185 / 1080;
        btnphoto.getLayoutParams().height = this.height * 241 / 1920;
        // The copy is made after the size is set, so it keeps that width and height. Only the size
        // is carried from the old params into the new LinearLayout params, and the margins are in
        // raw pixels.
        LinearLayout.LayoutParams params=new LinearLayout.LayoutParams(btnphoto.getLayoutParams());
        params.setMargins(50,0,100,0);
        btnphoto.setLayoutParams(params);
        btncamera.getLayoutParams().width = this.width * 185 / 1080;
        btncamera.getLayoutParams().height = this.height * 241 / 1920;

        btncamera.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                open_camera();
                dialog.dismiss();
            }
        });

        btnphoto.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openGallery();
                dialog.dismiss();
            }
        });

        dialog.show();
    }

    /**
     * Requests the whole list in one call as soon as any single permission is found missing. The
     * break stops the loop from sending more than one request.
     */
    private void grantPermissions() {
        String[] PERMISSIONS = {
                Manifest.permission.CAMERA,
                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.INTERNET
        };
        for (int i = 0; i < PERMISSIONS.length; i++) {
            if (ContextCompat.checkSelfPermission(this, PERMISSIONS[i]) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(this, PERMISSIONS, REQUEST_PERMISSIONS);
                break;
            }
        }
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Camera result: the photo sits at out_uri, so the returned Intent is not read. Cancelling
        // the camera sends no result code other than RESULT_OK, so nothing happens in that case.
        if (requestCode == 7) {
            if (resultCode == RESULT_OK) {
                String mPath = out_uri.toString();
                if (mPath != null) {
                    Intent intent = new Intent(OXYCSLLM_MainActivity.this, OXYCSLLM_ImageCropActivity.class);
                    intent.setData(Uri.parse(mPath));
                    startActivity(intent);
                }
            }
        }

        if (requestCode == SELECT_PHOTO) {
            if (resultCode == RESULT_OK) {
                // For the gallery pick, the chosen image's Uri comes back as the result Intent's
                // data and is forwarded unchanged to the crop screen.
                Uri uri = data.getData();
                if (uri != null) {
                    Intent intent = new Intent(OXYCSLLM_MainActivity.this, OXYCSLLM_ImageCropActivity.class);
                    intent.setData(uri);
                    startActivity(intent);
                }
            }
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The key must match the one read in onCreate. Without this, a screen rebuilt during
        // capture would lose out_uri.
        outState.putParcelable("out_uri", out_uri);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Closes every activity in this task below the home screen as well, so Back exits the app
        // instead of returning to an earlier screen.
        finishAffinity();
    }

    /**
     * Replaces the XML layout params of the six image buttons with sizes scaled from 1080x1920.
     * Any positioning rules the XML gave them are dropped.
     */
    void popuplayout(){

        // One params object is shared by both buttons, so a later change to it would resize both.
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(getResources().getDisplayMetrics().widthPixels * 478 / 1080, getResources().getDisplayMetrics().heightPixels * 162 / 1920);
                   btnStart.setLayoutParams(params);
                   btnMycreation.setLayoutParams(params);

                   RelativeLayout.LayoutParams params1 = new RelativeLayout.LayoutParams(getResources().getDisplayMetrics().widthPixels * 259 / 1080, getResources().getDisplayMetrics().heightPixels * 159 / 1920);
                   // The same centred params object is shared by all four small buttons.
                   params1.addRule(RelativeLayout.CENTER_IN_PARENT);
                   shareapp.setLayoutParams(params1);
                   more.setLayoutParams(params1);
                   rateapp.setLayoutParams(params1);
                   privacypolicy.setLayoutParams(params1);
    }


}
