/*
 * Overlays a picture on the face in every frame of a video, then rebuilds the video. onCreate
 * reads the source frame rate, starts the audio and frame extraction tasks and loads the overlay
 * image. getFromSdcard then sends the frame files one at a time through three chained AsyncTasks:
 * decode and detect, paint the overlay, save as JPEG. Each stage starts the next from its
 * onPostExecute. The stages share myBitmap, myFace, numberOfFaceDetected, drawBit and the counter
 * save_cp, so only one frame is in work at a time. When every frame is saved, createvideo runs;
 * AddAudio and Complete handle the music and opening the result.
 */
package com.evrara.addfacetovideofacechangervideo;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.media.FaceDetector;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.evrara.addfacetovideofacechangervideo.async.addaudio;
import com.evrara.addfacetovideofacechangervideo.async.convertvideotoaudio;
import com.evrara.addfacetovideofacechangervideo.async.convertvideotoimage;
import com.evrara.addfacetovideofacechangervideo.async.createvideo;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import nl.bravobit.ffmpeg.ExecuteBinaryResponseHandler;
import nl.bravobit.ffmpeg.FFmpeg;
import nl.bravobit.ffmpeg.FFprobe;

public class OXYCSLLM_VideoCreationActivity extends AppCompatActivity {

    /**
     * Static, so it is shared by every instance of the activity. Each stage checks it before
     * working; onBackPressed and a failed save set it, and onResume clears it.
     */
    static boolean cancel;
    /**
     * True while the activity is in the background; Complete reads it to decide whether to open
     * the player screen.
     */
    static boolean paused;
    public static String id = "AddFaceTo_Videos";
    Bitmap drawBit;
    ImageView back;
    TextView title;
    /**
     * Overlay picture loaded once in onCreate and drawn over every detected face.
     */
    Bitmap myImage;
    TextView txtview;
    TextView txt_per;
    /**
     * Passed as text to createvideo so the rebuilt video plays frames at the source rate.
     */
    int frameRate;
    String folder_path;
    String[] video;
    Bitmap myBitmap;
    Handler handler = new Handler();
    private int imageWidth, imageHeight;
    /**
     * The detector is built with this capacity, so at most one face per frame is found and
     * covered.
     */
    private int numberOfFace = 1;
    private FaceDetector myFaceDetect;
    private FaceDetector.Face[] myFace;
    float myEyesDistance;
    int numberOfFaceDetected;
    File[] listFile = null;
    /**
     * Sorted absolute paths of the frame files; save_cp indexes into it.
     */
    ArrayList<String> photo = new ArrayList<>();
    DrawBitmapAsync drawBitmapAsync;
    GetBitmapAsync getBitmapAsync;
    SaveBitmap saveBitmap;
    /**
     * Index of the next frame to save; it also drives the percentage shown in SaveBitmap.
     */
    int save_cp;
    String folder;
    ImageLoader imageLoader;
    SeekBar progress_seek;
    TextView txt_converting;
    int w, h;
    int pos;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.oxycsllm_activity_video_creation);

        txt_per = findViewById(R.id.txt_per);
        progress_seek = findViewById(R.id.progress_seek);
        title = findViewById(R.id.title);
        txt_converting = findViewById(R.id.txt_converting);
        txtview = findViewById(R.id.txtview);
        back = findViewById(R.id.back);
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        FFmpeg ffmpeg = FFmpeg.getInstance(this);
        if (ffmpeg.isSupported()) {
            versionFFmpeg();
        } else {
            Log.e("ffmpeg not supported!", "ffmpeg not supported!");
        }


        FFprobe ffprobe = FFprobe.getInstance(this);
        if (ffprobe.isSupported()) {
            versionFFprobe();
        } else {
            Log.e("ffprobe not supported!", "ffprobe not supported!");
        }

        txtview.setText(OXYCSLLM_Utils.video_path);

        MediaExtractor extractor = new MediaExtractor();
        // Fallback used when no video track reports KEY_FRAME_RATE or the extractor throws; if
        // several video tracks carry the key, the last one wins.
        frameRate = 15;
        try {
            extractor.setDataSource(OXYCSLLM_Utils.video_path);
            int numTracks = extractor.getTrackCount();
            for (int i = 0; i < numTracks; ++i) {
                MediaFormat format = extractor.getTrackFormat(i);
                String mime = format.getString(MediaFormat.KEY_MIME);
                if (mime.startsWith("video/")) {
                    if (format.containsKey(MediaFormat.KEY_FRAME_RATE)) {
                        frameRate = format.getInteger(MediaFormat.KEY_FRAME_RATE);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Released in finally so the extractor is freed whether or not reading the tracks
            // failed.
            extractor.release();
        }

        folder_path = Environment.getExternalStorageDirectory()
                + File.separator
                + getResources().getString(R.string.app_name);
        initImageLoader();

        new convertvideotoaudio(this, OXYCSLLM_Utils.video_path).execute();
        new convertvideotoimage(this, OXYCSLLM_Utils.video_path).execute();

        // Overlay read from tempimg.png in the temp folder; decodeFile returns null if the file is
        // missing or cannot be decoded.
        myImage = BitmapFactory
                .decodeFile(new File(new File(Environment.getExternalStorageDirectory() + File.separator + getString(R.string.app_name) + "/" + getString(R.string.temp_folder)), "tempimg.png").toString());
        progress_seek.setMax(100);
    }

    @Override
    protected void onResume() {
        // Both static flags are reset here, so a later run of this screen starts with cancel
        // cleared.
        paused = false;
        cancel = false;

        super.onResume();
    }

    @Override
    protected void onPause() {
        paused = true;
        super.onPause();
    }

    @Override
    public void onBackPressed() {

        // cancel is set before the tasks are cancelled so any stage still running sees it and does
        // not start the next one.
        cancel=true;
        if (getBitmapAsync != null) {
            getBitmapAsync.cancel(true);
        }
        if (drawBitmapAsync != null) {
            drawBitmapAsync.cancel(true);
        }
        if (saveBitmap != null) {
            saveBitmap.cancel(true);
        }
        super.onBackPressed();
    }

    private void versionFFmpeg() {

        // The output of the version run is only logged; nothing else depends on it.
        FFmpeg.getInstance(this).execute(new String[]{"-version"}, new ExecuteBinaryResponseHandler() {
            @Override
            public void onSuccess(String message) {
                Log.e("versionFFmpeg", message);
            }

            @Override
            public void onProgress(String message) {
                Log.e("versionFFmpeg", message);
            }

        });
    }

    private void versionFFprobe() {
        Log.e("versionFFprobe", "version ffprobe");
        FFprobe.getInstance(this).execute(new String[]{"-version"}, new ExecuteBinaryResponseHandler() {
            @Override
            public void onSuccess(String message) {
                Log.e("versionFFprobe", message);
            }

            @Override
            public void onProgress(String message) {
                Log.e("versionFFprobe", message);
            }

        });
    }

    //Face Detection
    public void getBitmap(String path) {
        BitmapFactory.Options BFO = new BitmapFactory.Options();
        // android.media.FaceDetector only accepts RGB_565 bitmaps, hence this decode setting.
        BFO.inPreferredConfig = Bitmap.Config.RGB_565;

        myBitmap = BitmapFactory.decodeFile(path, BFO);
        imageWidth = myBitmap.getWidth();
        imageHeight = myBitmap.getHeight();

        myFace = new FaceDetector.Face[numberOfFace];
        // A new detector is made for each frame because it is sized to that frame's width and
        // height.
        myFaceDetect = new FaceDetector(imageWidth, imageHeight, numberOfFace);
        // findFaces fills myFace from index 0 and returns the count that DrawBit loops over.
        numberOfFaceDetected = myFaceDetect.findFaces(myBitmap, myFace);
    }
    public void DrawBit() {
        // The frame is copied into a new ARGB_8888 bitmap, and the overlay is painted on the copy;
        // the decoded frame stays untouched.
        drawBit = Bitmap.createBitmap(myBitmap.getWidth(), myBitmap.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(drawBit);
        canvas.drawBitmap(myBitmap, 0, 0, null);
        Paint myPaint = new Paint();
        myPaint.setColor(Color.GREEN);
        myPaint.setStyle(Paint.Style.STROKE);
        myPaint.setStrokeWidth(3);

        for (int count = 0; count < this.numberOfFaceDetected; count++) {
            FaceDetector.Face face = this.myFace[count];
            PointF myMidPoint = new PointF();
            face.getMidPoint(myMidPoint);
            this.myEyesDistance = face.eyesDistance();
            // The square's half side is d times the eye distance, which is 2.4·e²/45. With e = 45
            // px, d = 2.4, so the half side is 108 px and the overlay is 216 px wide. With e = 30
            // px, d ≈ 1.6, the half side is 48 px and the overlay is 96 px wide.
            float d = (this.myEyesDistance * 2.4f) / 45.0f;
            // Draws the whole overlay scaled into a square centred on the face midpoint; parts
            // outside the frame are clipped.
            canvas.drawBitmap(myImage, null, new Rect((int) (myMidPoint.x - (d * this.myEyesDistance)), (int) (myMidPoint.y - (d * this.myEyesDistance)), (int) (myMidPoint.x + (d * this.myEyesDistance)), (int) (myMidPoint.y + (d * this.myEyesDistance))), null);

        }

    }
    public void getFromSdcard() {
        if (!cancel) {
            txt_converting.setText("Loading..");
            photo.clear();
            File file = new File(Environment.getExternalStorageDirectory()
                    + File.separator + getString(R.string.app_name) + File.separator
                    + getString(R.string.temp_folder));
            if (file.isDirectory()) {
                listFile = file.listFiles();
                // Only names containing "temp" are kept. The reverse scan order has no effect
                // because the list is sorted next.
                for (int i = listFile.length - 1; i >= 0; i--) {
                    if (listFile[i].getName().contains("temp")) {
                        photo.add(listFile[i].getAbsolutePath());
                    }
                }
                // Sorts the full paths by character order, ignoring case, and this order is the
                // order the frames are processed and saved.
                Collections.sort(photo, new Comparator<String>() {
                    @Override
                    public int compare(String o1, String o2) {
                        return o1.compareToIgnoreCase(o2);
                    }
                });
            }
            // Starts a run from the first frame. If the list is empty, no task starts, so
            // createvideo is never reached.
            save_cp = 0;
            getBitmapAsync = null;
            if (photo.size() > 0) {
                getBitmapAsync = new GetBitmapAsync(photo.get(save_cp));
                getBitmapAsync.execute();
            }

        }
    }


    public void Complete(final String outputPath) {
        // After one second the output becomes the shared video_path. The player screen opens only
        // when the activity is in the foreground, and the activity finishes either way.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                OXYCSLLM_Utils.video_path = outputPath;
                if (!paused) {
                    Intent i = new Intent(OXYCSLLM_VideoCreationActivity.this, OXYCSLLM_VideoActivity.class);
                    i.putExtra("path", outputPath);
                    startActivity(i);
                }
                finish();
            }
        }, 1000);
    }

    public void AddAudio(final String videopath) {
        // Finished videos go under MyCreationVideos in the app folder; mkdirs does nothing if the
        // folder already exists.
        final File folder = new File(folder_path + "/" + "MyCreationVideos" + "/");
        folder.mkdirs();
        // The millisecond timestamp in the name gives each run its own output file.
        final String output = new File(folder.getAbsolutePath(), "video_" + System.currentTimeMillis() + ".mp4").getAbsolutePath();
        final MediaPlayer player = new MediaPlayer();
        try {
            player.setDataSource(videopath);
            // Prepared synchronously only to read the video's duration for the audio step.
            player.prepare();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // The duration is in milliseconds and is cut to whole seconds by integer
                    // division, so 12800 ms becomes "12". The player is released once that value
                    // has been read.
                    new addaudio(OXYCSLLM_VideoCreationActivity.this, videopath, "0", OXYCSLLM_Utils.music_path, "" + player.getDuration() / 1000, output).execute();
                    player.release();

                }
            }, 100);

        } catch (Exception e) {
            // When the source cannot be prepared, the player is freed, the screen shows Failed and
            // no audio task starts.
            e.printStackTrace();
            player.release();
            txt_converting.setText("Failed");
        }

    }

    //Notification
    public void showNotification(Context context, String title, String message) {
        Intent intent = new Intent(context, OXYCSLLM_MainActivity.class);
        intent.putExtra("path", OXYCSLLM_Utils.video_path);
        // Tapping the notification opens the main activity with the current video_path as the
        // "path" extra.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, 0);
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(NOTIFICATION_SERVICE);
        Notification.Builder builder;
        // Android O and later need a channel; older versions set the priority on the builder
        // instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String CHANNEL_ID = "notification_id";
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
                    "notification",
                    NotificationManager.IMPORTANCE_HIGH);

            builder = new Notification.Builder(context, CHANNEL_ID)
                    .setSmallIcon(R.drawable.crop_image_menu_flip)
                    .setChannelId(CHANNEL_ID)
                    .setContentIntent(pendingIntent)
                    .setContentTitle(title)
                    .setContentText(message)
                    .setAutoCancel(true);
            if (notificationManager != null) {
                notificationManager.createNotificationChannel(channel);
            }
        } else {
            builder = new Notification.Builder(context)
                    .setSmallIcon(R.drawable.crop_image_menu_flip)
                    .setPriority(Notification.PRIORITY_HIGH)
                    .setContentIntent(pendingIntent)
                    .setContentTitle(title)
                    .setContentText(message)
                    .setAutoCancel(true);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            builder.setSmallIcon(R.drawable.crop_image_menu_flip);
            // setColor exists only from Lollipop on, which is why it sits behind this version
            // check.
            builder.setColor(context.getResources().getColor(android.R.color.black));
        } else {
            builder.setSmallIcon(R.drawable.crop_image_menu_flip);
        }
        Notification notification = builder.build();
        notification.flags |= Notification.FLAG_AUTO_CANCEL | Notification.FLAG_ONLY_ALERT_ONCE;
        if (notificationManager != null) {
            // The fixed id 1212 makes each call replace the notification shown before.
            notificationManager.notify(1212, notification);
        }
    }

    private void initImageLoader() {
        imageLoader = ImageLoader.getInstance();
        // Sets up the shared ImageLoader instance with memory and disc caching by default.
        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(
                this).defaultDisplayImageOptions(
                new DisplayImageOptions.Builder().cacheInMemory(true)
                        .cacheOnDisc(true).resetViewBeforeLoading(true).build())
                .build();
        imageLoader.init(config);
    }


    /**
     * Third stage: writes the painted frame to disk and then either starts the next frame or
     * starts building the video.
     */
    class SaveBitmap extends AsyncTask<String, String, String> {

        Bitmap bit;

        SaveBitmap(Bitmap bit) {
            this.bit = bit;
        }

        @Override
        public void onPreExecute() {
            // Integer percentage, e.g. save_cp 3 of 40 frames gives 300/40 = 7%. The photo list is
            // never empty here because the chain starts only when it has entries. 100% is shown
            // only by the completion branch.
            if (save_cp * 100 / photo.size() < 100) {
                progress_seek.setProgress(save_cp * 100 / photo.size());
                txt_per.setText((save_cp * 100 / photo.size()) + "%");
            }
            txt_converting.setText("Loading..");
            super.onPreExecute();
        }


        @Override
        public void onPostExecute(String result) {
            // Both shared bitmaps are freed before the next frame is decoded into the same fields.
            myBitmap.recycle();
            drawBit.recycle();
            if (!cancel) {
                if (save_cp < photo.size()) {
                    getBitmapAsync = new GetBitmapAsync(photo.get(save_cp));
                    getBitmapAsync.execute();
                } else {

                    // save_cp has reached the frame count, so every frame has been written and the
                    // video can be built at the source rate.
                    new createvideo(OXYCSLLM_VideoCreationActivity.this, frameRate + "").execute();
                    progress_seek.setProgress(100);
                    txt_per.setText("100%");
                }
            } else if (save_cp < photo.size()) {
                txt_converting.setText("Failed");
            }
            super.onPostExecute(result);
        }

        @Override
        public String doInBackground(String... params) {
            if (!isCancelled() && !cancel) {
                String path = Environment.getExternalStorageDirectory() + "/"
                        + getResources().getString(R.string.app_name);
                // Uses the source frame's own file name in the same temp folder, so the painted
                // frame overwrites the original.
                String filename = new File(photo.get(save_cp)).getName();

                File myDir = new File(path + File.separator + getString(R.string.temp_folder));
                myDir.mkdirs();
                File mf = new File(myDir, filename);
                if (mf.exists()) {
                    mf.delete();
                }
                try (FileOutputStream fout = new FileOutputStream(mf)) {
                    // Always writes JPEG at quality 70, whatever extension the file name carries.
                    bit.compress(Bitmap.CompressFormat.JPEG, 70, fout);
                    fout.flush();
                    bit.recycle();
                    // save_cp advances only after a successful write. If the write throws, the
                    // chain stops there, as writing the same frame again would fail again.
                    save_cp++;
                } catch (Exception e) {
                    Log.e("Save : ", "Failed" + e.toString());
                    cancel = true;

                }

            }

            return null;
        }
    }

    /**
     * Second stage: paints the overlay onto a copy of the current frame and hands it to
     * SaveBitmap.
     */
    class DrawBitmapAsync extends AsyncTask<String, String, String> {

        @Override
        public void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        public void onPostExecute(String result) {
            if (!cancel) {
                // drawBit is passed in, and SaveBitmap recycles it after writing.
                saveBitmap = new SaveBitmap(drawBit);
                saveBitmap.execute();
            }
            super.onPostExecute(result);
        }

        @Override
        public String doInBackground(String... params) {
            if (!cancel) {
                DrawBit();
            }
            return null;
        }
    }

    /**
     * First stage: decodes one frame file and runs face detection, storing the results in the
     * activity's shared fields.
     */
    class GetBitmapAsync extends AsyncTask<String, String, String> {
        String mPath;

        GetBitmapAsync(String path) {
            mPath = path;
        }

        @Override
        public void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        public void onPostExecute(String result) {
            if (!cancel) {
                drawBitmapAsync = new DrawBitmapAsync();
                drawBitmapAsync.execute();
            }
            super.onPostExecute(result);
        }

        @Override
        public String doInBackground(String... params) {
            if (!cancel) {
                getBitmap(mPath);
            }
            return null;
        }
    }

    /**
     * Depth first: children are deleted before their directory, since File.delete only removes
     * empty directories.
     */
    public static void deleteRecursive(File fileOrDirectory) {
        if (fileOrDirectory.isDirectory()) {
            for (File child : fileOrDirectory.listFiles()) {
                deleteRecursive(child);
            }
        }
        fileOrDirectory.delete();
    }
}
