/*
 * Robolectric tests that start the launcher screen from the manifest, click its buttons and read
 * back the intents, toasts, dialogs and layout sizes it produces. The privacy and creations
 * screens are then built from the very intents the launcher started, so each test follows the path
 * a user takes. The creations test writes files on Robolectric's external storage and sets their
 * times to check the order. The helpers launcher, launch and open are reused by the video creation
 * tests.
 */
package com.evrara.addfacetovideofacechangervideo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class OXYCSLLM_MainActivityTest {

    /** Starts the activity that the manifest names as launcher, as a device does. */
    static ActivityController<? extends Activity> launcher() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The launch intent resolves to the MAIN/LAUNCHER activity, so the test follows the
        // manifest rather than naming a class.
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Class<? extends Activity> launcher = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        // setup runs create, start, resume and visible, so views and their listeners exist before
        // any click.
        return Robolectric.buildActivity(launcher, intent).setup();
    }

    static Activity launch() throws Exception {
        return launcher().get();
    }

    static Activity open(Intent intent) throws Exception {
        // The class named by a started intent's component is built with that same intent, so its
        // data and extras reach the screen as they would on a device.
        Class<? extends Activity> screen = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    @Test
    public void mainScreenJobs() throws Exception {
        ActivityController<? extends Activity> controller = launcher();
        Activity main = controller.get();
        ShadowActivity screen = shadowOf(main);
        assertTrue(main instanceof OXYCSLLM_MainActivity);
        // The launcher asks for the camera permission as it starts; the shadow keeps the last
        // request.
        assertTrue(Arrays.asList(screen.getLastRequestedPermission().requestedPermissions).contains(Manifest.permission.CAMERA));
        int width = main.getResources().getDisplayMetrics().widthPixels;
        // Sizes follow a 1080-pixel-wide design: on a 1080-wide screen this is 478 px, and on a
        // 540-wide one 540*478/1080 = 239.
        assertEquals(width * 478 / 1080, main.findViewById(R.id.btnStart).getLayoutParams().width);
        assertEquals(width * 478 / 1080, main.findViewById(R.id.btnMycreation).getLayoutParams().width);
        for (int id : new int[]{R.id.rateapp, R.id.shareapp, R.id.privacypolicy, R.id.moreapps}) {
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) main.findViewById(id).getLayoutParams();
            assertEquals(width * 259 / 1080, params.width);
            // The four small buttons take 259/1080 of the width and are centred in their parents.
            assertEquals(RelativeLayout.TRUE, params.getRules()[RelativeLayout.CENTER_IN_PARENT]);
        }

        main.findViewById(R.id.rateapp).performClick();
        assertEquals(Uri.parse("market://details?id=" + main.getPackageName()), screen.getNextStartedActivity().getData());
        main.findViewById(R.id.moreapps).performClick();
        assertEquals(main.getString(R.string.more_app), screen.getNextStartedActivity().getDataString());
        // With checkActivities on, Robolectric throws when no activity resolves an intent, so the
        // rate button must fall back to its toast; it is turned off again so later starts are only
        // recorded.
        shadowOf(main.getApplication()).checkActivities(true);
        main.findViewById(R.id.rateapp).performClick();
        assertEquals("couldn't launch the market", ShadowToast.getTextOfLatestToast());
        shadowOf(main.getApplication()).checkActivities(false);

        main.findViewById(R.id.shareapp).performClick();
        Intent chooser = screen.getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        // Sharing goes through a chooser that wraps the text intent.
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).startsWith("Hey please check this application"));

        main.findViewById(R.id.privacypolicy).performClick();
        assertEquals(OXYCSLLM_PrivacyPolicyActivity.class.getName(), screen.getNextStartedActivity().getComponent().getClassName());
        main.findViewById(R.id.btnMycreation).performClick();
        assertEquals(OXYCSLLM_MyCreationActivity.class.getName(), screen.getNextStartedActivity().getComponent().getClassName());

        // Start opens a dialog offering photo or camera; choosing photo closes it and asks for an
        // image.
        main.findViewById(R.id.btnStart).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.btnphoto).performClick();
        assertFalse(dialog.isShowing());
        ShadowActivity.IntentForResult gallery = screen.getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, gallery.intent.getAction());
        assertEquals("image/*", gallery.intent.getType());
        Uri picked = Uri.parse("content://media/external/images/media/7");
        // receiveResult calls onActivityResult as if the gallery returned this URI; the launcher
        // must pass it on to the crop screen as the intent's data.
        screen.receiveResult(gallery.intent, Activity.RESULT_OK, new Intent().setData(picked));
        Intent crop = screen.getNextStartedActivity();
        assertEquals(OXYCSLLM_ImageCropActivity.class.getName(), crop.getComponent().getClassName());
        assertEquals(picked, crop.getData());

        main.findViewById(R.id.btnStart).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btncamera).performClick();
        ShadowActivity.IntentForResult camera = screen.getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        // The camera is asked with request code 7 and told to write into a URI under the package's
        // ".provider" authority.
        assertEquals(7, camera.requestCode);
        Uri output = camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertEquals(main.getPackageName() + ".provider", output.getAuthority());
        // The screen is rebuilt while the camera app is in front, as on low memory.
        ShadowActivity rebuilt = shadowOf(controller.recreate().get());
        // The result carries no data, so the photo URI must survive the rebuild; the crop intent's
        // data proves it did.
        rebuilt.receiveResult(camera.intent, Activity.RESULT_OK, null);
        assertEquals(output, rebuilt.getNextStartedActivity().getData());
    }

    @Test
    public void privacyPolicyShowsItsText() throws Exception {
        Activity main = launch();
        main.findViewById(R.id.privacypolicy).performClick();
        Activity policy = open(shadowOf(main).getNextStartedActivity());
        assertEquals(main.getString(R.string.privacy_policy), ((TextView) policy.findViewById(R.id.policy)).getText().toString());
    }

    @Test
    public void myCreationsListsVideosNewestFirst() throws Exception {
        Activity main = launch();
        main.findViewById(R.id.btnMycreation).performClick();
        Intent open = shadowOf(main).getNextStartedActivity();
        // With nothing on storage the list is empty, not failing.
        assertEquals(0, ((ListView) open(open).findViewById(R.id.list)).getAdapter().getCount());

        File folder = new File(Environment.getExternalStorageDirectory(), main.getString(R.string.app_name) + "/MyCreationVideos");
        folder.mkdirs();
        File older = new File(folder, "video_1.mp4"), newer = new File(folder, "video_2.mp4");
        // notes.txt checks that files other than .mp4 are left out.
        assertTrue(older.createNewFile() && newer.createNewFile() && new File(folder, "notes.txt").createNewFile());
        // Times of 2.0e12 and 2.5e12 ms make video_2 the newer file, so it is row 0 and video_1 is
        // row 1.
        older.setLastModified(2_000_000_000_000L);
        newer.setLastModified(2_500_000_000_000L);
        Activity creations = open(open);
        ListView list = creations.findViewById(R.id.list);
        assertEquals(2, list.getAdapter().getCount());
        assertEquals(newer.getName(), list.getAdapter().getItem(0));
        // Clicking row 1 must start the player with the older file's path, which shows that rows
        // and files share one order.
        list.performItemClick(null, 1, 1);
        Intent play = shadowOf(creations).getNextStartedActivity();
        assertEquals(OXYCSLLM_VideoActivity.class.getName(), play.getComponent().getClassName());
        assertEquals(older.getAbsolutePath(), play.getStringExtra("path"));
    }
}
