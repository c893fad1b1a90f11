/*
 * End-to-end tests of the face pipeline. They make small clips with ffmpeg on the host, run the
 * face screen and the creation screen with its background ffmpeg work, and pump the main looper
 * until the screen finishes. The written files are then inspected with ffmpeg and ffprobe. The
 * crop test feeds the crop view a drawn photo and checks rotation, flip and the square cut pixel
 * by pixel. Media facts that Robolectric can't read from the files are supplied through its
 * shadows.
 */
package com.evrara.addfacetovideofacechangervideo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.MediaFormat;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.VideoView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class OXYCSLLM_VideoCreationActivityTest {

    /**
     * storage is the app folder, temp is the frames folder that the app empties and fills, and
     * clip is the default 2 s clip with a tone.
     */
    File storage, temp, clip;

    @Before
    public void setUp() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        storage = new File(Environment.getExternalStorageDirectory(), app.getString(R.string.app_name));
        temp = new File(storage, app.getString(R.string.temp_folder));
        // The extra lavfi input adds a 2 s, 440 Hz tone encoded as AAC; -shortest ends the output
        // with the shorter stream.
        clip = clip("clip.mp4", "-f", "lavfi", "-i", "sine=frequency=440:duration=2", "-c:a", "aac", "-shortest");
        // What a device's media framework would tell about the clips and the videos made from them.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(2000, 0));
    }

    /** 2 s at 10 fps: a skin-coloured disk moving right on a blue ground, with the given sound options. */
    File clip(String name, String... sound) throws Exception {
        File file = new File(Environment.getExternalStorageDirectory(), name);
        // True within radius 25 of (50+20t, 60), so at t=0 the disk is centred at (50, 60) and
        // moves 20 px right each second; the commas are escaped for the filter graph.
        String disk = "lt(hypot(X-50-20*T\\,Y-60)\\,25)";
        // geq paints pixels inside the disk 220,170,140 and pixels outside pure blue.
        ArrayList<String> command = new ArrayList<>(Arrays.asList("ffmpeg", "-y", "-f", "lavfi", "-i", "color=c=blue:s=160x120:r=10:d=2,format=rgb24,geq=r='if("
                + disk + "\\,220\\,0)':g='if(" + disk + "\\,170\\,0)':b='if(" + disk + "\\,140\\,255)'"));
        command.addAll(Arrays.asList(sound));
        command.addAll(Arrays.asList("-c:v", "libx264", "-pix_fmt", "yuv420p", file.getPath()));
        run(command.toArray(new String[0]));
        // Robolectric's MediaExtractor can't read the file, so this registers a 160x120 AVC track
        // at 10 fps under its path.
        MediaFormat format = MediaFormat.createVideoFormat("video/avc", 160, 120);
        format.setInteger(MediaFormat.KEY_FRAME_RATE, 10);
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(file.getPath()), format, new byte[0]);
        return file;
    }

    static String run(String... command) throws Exception {
        // Output and errors are merged and read to the end before waitFor, so the process can't
        // stall on a full pipe. A nonzero exit fails the test with that output as the message.
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        StringBuilder out = new StringBuilder();
        BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
        for (String line; (line = reader.readLine()) != null; ) {
            out.append(line).append('\n');
        }
        assertEquals(out.toString(), 0, process.waitFor());
        return out.toString();
    }

    /**
     * Returns as soon as the activity is finishing, the file exists or the time runs out, and
     * never fails by itself; a file that never appears makes it wait only on the activity or the
     * clock.
     */
    static void idleUntil(Activity activity, File file, long seconds) throws Exception {
        long end = System.currentTimeMillis() + seconds * 1000;
        while (!activity.isFinishing() && !file.exists() && System.currentTimeMillis() < end) {
            // Each round moves the main looper's clock 100 ms so that posted work and AsyncTask
            // results run, then sleeps so background threads can progress.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
        }
    }

    static Activity open(Intent intent) throws Exception {
        return OXYCSLLM_MainActivityTest.open(intent);
    }

    /** The face screen with a green face, done tapped: returns it, asking for a video. */
    OXYCSLLM_SetImageToFaceActivity faceScreen() throws Exception {
        Bitmap face = Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888);
        face.eraseColor(Color.GREEN);
        // The face is put straight into the static field that the crop screen would write.
        OXYCSLLM_SetImageToFaceActivity.bitmap = face;
        OXYCSLLM_SetImageToFaceActivity screen = Robolectric.buildActivity(OXYCSLLM_SetImageToFaceActivity.class).setup().get();
        // Done writes tempimg.png and asks for a video, so the returned screen has a pick pending.
        screen.findViewById(R.id.done).performClick();
        return screen;
    }

    @Test
    public void cropAndFaceScreensMakeASquareFace() throws Exception {
        // 200 x 100: left half green above red, right half blue.
        Bitmap photo = Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888);
        photo.eraseColor(Color.BLUE);
        for (int x = 0; x < 100; x++) {
            for (int y = 0; y < 100; y++) {
                photo.setPixel(x, y, y < 50 ? Color.GREEN : Color.RED);
            }
        }
        File file = new File(Environment.getExternalStorageDirectory(), "photo.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            photo.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        Activity crop = open(new Intent(RuntimeEnvironment.getApplication(), OXYCSLLM_ImageCropActivity.class).setData(Uri.fromFile(file)));
        ImageView image = crop.findViewById(R.id.imagecropp);
        // The crop view loads the photo asynchronously; the looper is pumped until a drawable
        // shows, for up to 100 rounds.
        for (int i = 0; i < 100 && image.getDrawable() == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        crop.findViewById(R.id.rotate).performClick();
        crop.findViewById(R.id.flip).performClick();
        crop.findViewById(R.id.done).performClick();
        assertTrue(crop.isFinishing());

        // Turned a quarter clockwise, the green lands top right; flipped, top left.
        Bitmap face = OXYCSLLM_SetImageToFaceActivity.bitmap;
        // Turned, the image is 100 wide and 200 tall; the centred square is rows 50 to 149. The
        // green and red band fills its top half and blue its bottom.
        assertEquals(100, face.getWidth());
        assertEquals(100, face.getHeight());
        assertEquals(Color.GREEN, face.getPixel(25, 25));
        assertEquals(Color.RED, face.getPixel(75, 25));
        assertEquals(Color.BLUE, face.getPixel(50, 75));

        // A frame left over from an earlier run, which Done on the face screen must delete.
        temp.mkdirs();
        File stale = new File(temp, "temp001.jpg");
        assertTrue(stale.createNewFile());
        Activity screen = open(shadowOf(crop).getNextStartedActivity());
        screen.findViewById(R.id.done).performClick();
        assertFalse(stale.exists());
        // The saved face is the cropped square, green at (25, 25).
        Bitmap written = BitmapFactory.decodeFile(new File(temp, "tempimg.png").getPath());
        assertEquals(Color.GREEN, written.getPixel(25, 25));
        Intent pick = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        assertEquals("video/*", pick.getType());
    }

    /** Picks the video on the face screen and runs the creation screen until it ends; returns the creation screen. */
    Activity create(File video) throws Exception {
        ShadowActivity faceShadow = shadowOf(faceScreen());
        // The pick intent, taken from the started list, is answered with a file URI, so getPath
        // returns the video's path unchanged.
        faceShadow.receiveResult(faceShadow.getNextStartedActivity(), Activity.RESULT_OK, new Intent().setData(Uri.fromFile(video)));
        Activity creation = open(faceShadow.getNextStartedActivity());
        // The creation screen shows the video path it was given.
        assertEquals(video.getPath(), ((TextView) creation.findViewById(R.id.txtview)).getText().toString());
        // /nonexistent never appears, so this waits up to 120 s for the screen to finish.
        idleUntil(creation, new File("/nonexistent"), 120);
        assertTrue(creation.isFinishing());
        assertEquals("100%", ((TextView) creation.findViewById(R.id.txt_per)).getText().toString());
        return creation;
    }

    static String streams(Intent result) throws Exception {
        assertEquals(OXYCSLLM_VideoActivity.class.getName(), result.getComponent().getClassName());
        // Decodes every frame and prints one line per stream, such as "video,20", followed by an
        // audio line with its frame count.
        return run("ffprobe", "-v", "error", "-count_frames", "-show_entries", "stream=codec_type,nb_read_frames",
                "-of", "csv=p=0", result.getStringExtra("path"));
    }

    @Test
    public void creationPutsTheFaceOverTheVideosFacesAndSavesIt() throws Exception {
        Activity creation = create(clip);
        Intent result = shadowOf(creation).getNextStartedActivity();
        String streams = streams(result);
        // 2 s at 10 fps gives 20 frames.
        assertTrue(streams, streams.contains("video,20"));
        assertTrue(streams, streams.contains("audio"));
        File video = new File(result.getStringExtra("path"));
        assertEquals(new File(storage, "MyCreationVideos"), video.getParentFile());
        assertTrue(video.getName().matches("video_\\d+\\.mp4"));

        // The first frame's disk, centred at (50, 60), is covered by the green face.
        File frame = new File(Environment.getExternalStorageDirectory(), "frame.png");
        // Takes the first frame; at t=0 the disk is centred at (50, 60). The colour bounds allow
        // for lossy encoding.
        run("ffmpeg", "-y", "-i", video.getPath(), "-frames:v", "1", frame.getPath());
        int pixel = BitmapFactory.decodeFile(frame.getPath()).getPixel(50, 60);
        assertTrue(Color.green(pixel) > 200 && Color.red(pixel) < 80 && Color.blue(pixel) < 80);

        NotificationManager notifications = (NotificationManager) creation.getSystemService(Context.NOTIFICATION_SERVICE);
        // Exactly one notification means the save was announced once.
        assertEquals(1, shadowOf(notifications).getAllNotifications().size());
        VideoView player = open(result).findViewById(R.id.videoview);
        assertEquals(video.getPath(), shadowOf(player).getVideoPath());
    }

    @Test
    public void aVideoWithoutSoundGivesTheFramesAlone() throws Exception {
        String streams = streams(shadowOf(create(clip("silent.mp4"))).getNextStartedActivity());
        // With no audio stream, only the video line is printed, as the frames video is copied
        // alone.
        assertEquals("video,20", streams.trim());
    }

    @Test
    public void backAndCancelledPicksStopTheWork() throws Exception {
        OXYCSLLM_SetImageToFaceActivity face = faceScreen();
        ShadowActivity faceShadow = shadowOf(face);
        Intent pick = faceShadow.getNextStartedActivity();
        faceShadow.receiveResult(pick, Activity.RESULT_CANCELED, null);
        // A cancelled pick starts nothing.
        assertNull(faceShadow.getNextStartedActivity());

        faceShadow.receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(clip)));
        Activity creation = open(faceShadow.getNextStartedActivity());
        creation.findViewById(R.id.back).performClick();
        assertTrue(creation.isFinishing());
        // The frames are still written; nothing is made of them.
        idleUntil(face, new File(temp, "temp020.jpg"), 60);
        idleUntil(face, new File("/nonexistent"), 3);
        // Nothing after the frames is made: no temptemp.mp4 in temp and no MyCreationVideos
        // folder.
        assertFalse(new File(temp, "temptemp.mp4").exists());
        assertFalse(new File(storage, "MyCreationVideos").exists());
        assertNull(shadowOf(creation).getNextStartedActivity());
    }
}
