/*
 * Drives CameraAPI14TestActivity3 through Robolectric to check its camera permission flow, its
 * choice of the front camera, where the preview sits among the controls, the overlay and exposure
 * controls, tap fading, pause and resume, and the banner. Each test registers a back camera as id
 * 0 and a front camera as id 1 in ShadowCamera, then launches the activity with or without the
 * camera permission already granted. Shared helpers read the activity's "simpleCamera"
 * preferences, count preview views in layout1, and send a single tap through the main looper.
 */
package yoon.yoonsoft.simplemirror;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.hardware.Camera;
import android.os.Build;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.animation.AlphaAnimation;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.SeekBar;

import com.google.android.gms.ads.AdView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class CameraAPI14TestActivity3Test {

    private Application application;

    @Before
    public void registerBackAndFrontCameras() {
        application = RuntimeEnvironment.getApplication();
        // Putting the front camera at id 1 lets tests tell a front-camera open apart from opening
        // the first camera by checking the last opened id.
        ShadowCamera.addCameraInfo(0, cameraInfo(Camera.CameraInfo.CAMERA_FACING_BACK));
        ShadowCamera.addCameraInfo(1, cameraInfo(Camera.CameraInfo.CAMERA_FACING_FRONT));
    }

    private static Camera.CameraInfo cameraInfo(int facing) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = facing;
        // The surface-callback test expects display orientation 90 from a front sensor that
        // reports 270.
        info.orientation = 270;
        return info;
    }

    private ActivityController<CameraAPI14TestActivity3> launch(boolean granted) {
        if (granted) {
            // The grant has to come before setup(), because setup() runs create through resume and
            // the launch checks the permission then.
            shadowOf(application).grantPermissions(Manifest.permission.CAMERA);
        }
        return Robolectric.buildActivity(CameraAPI14TestActivity3.class).setup();
    }

    private String pref(String key) {
        // Keys the activity never wrote come back as null, so an expected "" proves the launch
        // stored an empty string.
        return application.getSharedPreferences("simpleCamera", Context.MODE_PRIVATE).getString(key, null);
    }

    private static void assertOnePreviewBeneath(CameraAPI14TestActivity3 activity) {
        RelativeLayout layout1 = activity.findViewById(R.id.layout1);
        int previews = 0;
        for (int i = 0; i < layout1.getChildCount(); i++) {
            if (layout1.getChildAt(i) instanceof CameraPreview) {
                previews++;
            }
        }
        assertEquals(1, previews);
        // Child 0 is drawn first in a RelativeLayout, so this checks that the preview lies beneath
        // the buttons and overlays rather than covering them.
        assertSame(activity.mPreview, layout1.getChildAt(0));
    }

    private static void tap(CameraAPI14TestActivity3 activity) {
        long now = SystemClock.uptimeMillis();
        activity.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 100, 100, 0));
        activity.onTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 100, 100, 0));
        // Moving the main looper's clock past the double-tap timeout lets delayed tap handling
        // run, and keeps two calls to this helper from being read as one double tap.
        shadowOf(Looper.getMainLooper()).idleFor(ViewConfiguration.getDoubleTapTimeout() + 100, TimeUnit.MILLISECONDS);
    }

    @Test
    public void launchWithPermissionOpensFrontCameraUnderControlsAndLoadsBanner() {
        CameraAPI14TestActivity3 activity = launch(true).get();

        assertNotNull(activity.mCamera);
        assertEquals(1, ShadowCamera.getLastOpenedCameraId());
        assertOnePreviewBeneath(activity);
        assertEquals(View.GONE, activity.findViewById(R.id.ttl).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.dark).getVisibility());
        // A launch resets all three toggle keys to empty.
        assertEquals("", pref("light_click"));
        assertEquals("", pref("dark_click"));
        assertEquals("", pref("frozen_click"));
        AdView adView = activity.findViewById(R.id.ADMobAD);
        // The order must match the order in which the activity adds the devices to its request.
        assertEquals(Arrays.asList("B3EEABB8EE11C2BE770B684D95219ECB", "D6A6BA483B745CB68F7AB62193FDA825"),
                adView.loadedRequest.testDevices);
    }

    @Test
    public void launchWithoutPermissionAsksForCameraAndOpensNothing() {
        CameraAPI14TestActivity3 activity = launch(false).get();

        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // Request code 1 is the code that the permission-result tests pass back.
        assertEquals(1, request.requestCode);
        assertEquals(Arrays.asList(Manifest.permission.CAMERA), Arrays.asList(request.requestedPermissions));
        assertNull(activity.mCamera);
    }

    @Test
    public void frontCameraIsOpenedByItsIdAndNoFrontCameraLeavesMirrorEmpty() {
        // Clearing first replaces both cameras from the setup, leaving a single front camera at id
        // 0, so the activity must look cameras up by their facing rather than assume id 1.
        ShadowCamera.clearCameraInfo();
        ShadowCamera.addCameraInfo(0, cameraInfo(Camera.CameraInfo.CAMERA_FACING_FRONT));
        assertNotNull(launch(true).get().mCamera);
        assertEquals(0, ShadowCamera.getLastOpenedCameraId());

        ShadowCamera.clearCameraInfo();
        ShadowCamera.addCameraInfo(0, cameraInfo(Camera.CameraInfo.CAMERA_FACING_BACK));
        // With only a back camera there is no front camera, and the activity leaves mCamera null.
        assertNull(launch(true).get().mCamera);
    }

    @Test
    public void grantedAnswerSetsUpCamera() {
        CameraAPI14TestActivity3 activity = launch(false).get();
        // The shadow grant comes before the callback, since the activity may check the permission
        // again when it sets up the camera.
        shadowOf(application).grantPermissions(Manifest.permission.CAMERA);

        activity.onRequestPermissionsResult(1, new String[]{Manifest.permission.CAMERA},
                new int[]{PackageManager.PERMISSION_GRANTED});

        assertNotNull(activity.mCamera);
        assertOnePreviewBeneath(activity);
    }

    @Test
    public void deniedOrCancelledAnswerShowsDialogThatCannotBeCancelled() {
        // An empty results array is what a cancelled request delivers, so it must be handled the
        // same as a denial.
        for (int[] results : new int[][]{{PackageManager.PERMISSION_DENIED}, {}}) {
            CameraAPI14TestActivity3 activity = launch(false).get();
            activity.onRequestPermissionsResult(1, new String[]{Manifest.permission.CAMERA}, results);

            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            assertTrue(dialog.isShowing());
            assertEquals(application.getString(R.string.Permission_Setting), shadowOf(dialog).getTitle().toString());
            assertEquals(application.getString(R.string.Permission_no), shadowOf(dialog).getMessage().toString());
            assertFalse(shadowOf(dialog).isCancelable());
            assertNull(activity.mCamera);
        }
    }

    @Test
    public void dialogButtonsOpenAppSettingsOrCloseApp() {
        CameraAPI14TestActivity3 activity = launch(false).get();
        // Clearing the launch's intents makes sure the next started activity comes from the dialog
        // button.
        shadowOf(activity).clearNextStartedActivities();
        activity.onRequestPermissionsResult(1, new String[]{Manifest.permission.CAMERA}, new int[]{});
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();

        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling the main looper runs any work the click handler posted.
        shadowOf(Looper.getMainLooper()).idle();
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals("package:yoon.yoonsoft.simplemirror", settings.getDataString());

        // The same dialog stays usable after the settings button, and its negative button finishes
        // the activity.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void settingsButtonFallsBackToAppsListWithoutDetailsScreen() {
        CameraAPI14TestActivity3 activity = launch(false).get();
        // With checking on, starting an intent that nothing resolves throws. The details-screen
        // intent is not registered, while the apps-list intent below is, so only a fallback can
        // start something.
        shadowOf(application).checkActivities(true);
        Intent appsList = new Intent(Settings.ACTION_MANAGE_APPLICATIONS_SETTINGS);
        ResolveInfo resolveInfo = new ResolveInfo();
        resolveInfo.activityInfo = new ActivityInfo();
        resolveInfo.activityInfo.packageName = "com.android.settings";
        resolveInfo.activityInfo.name = "ManageApplications";
        shadowOf(application.getPackageManager()).addResolveInfoForIntent(appsList, resolveInfo);
        shadowOf(activity).clearNextStartedActivities();
        // Showing the dialog directly skips the permission round trip.
        activity.CameraDialog();

        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(Settings.ACTION_MANAGE_APPLICATIONS_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
    }

    @Test
    public void touchDownWithoutPermissionAsksAgain() {
        CameraAPI14TestActivity3 activity = launch(true).get();
        assertNull(shadowOf(activity).getLastRequestedPermission());
        // Denying after launch means the touch handler finds the permission missing even though
        // the camera is already open.
        shadowOf(application).denyPermissions(Manifest.permission.CAMERA);

        long now = SystemClock.uptimeMillis();
        // The event must be consumed, and it must trigger a new request with the same code 1.
        assertTrue(activity.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 100, 100, 0)));

        assertEquals(1, shadowOf(activity).getLastRequestedPermission().requestCode);
    }

    @Test
    public void surfaceCallbacksShowMirroredUprightPreview() {
        CameraAPI14TestActivity3 activity = launch(true).get();
        ShadowCamera camera = shadowOf(activity.mCamera);
        // 90 is the expected display orientation for the front sensor registered at 270.
        assertEquals(90, camera.getDisplayOrientation());

        SurfaceHolder holder = activity.mPreview.getHolder();
        // Robolectric's fake holder does not raise surface events by itself, so each registered
        // callback, the CameraPreview among them, is called by hand.
        for (SurfaceHolder.Callback callback : shadowOf(activity.mPreview).getFakeSurfaceHolder().getCallbacks()) {
            callback.surfaceCreated(holder);
        }
        // The preview must hand the camera the very holder it was given before starting the
        // preview.
        assertSame(holder, camera.getPreviewDisplay());
        assertTrue(camera.isPreviewing());
    }

    private void assertButtonTogglesOverlay(int buttonId, int overlayId, String key) {
        CameraAPI14TestActivity3 activity = launch(true).get();
        ImageButton button = activity.findViewById(buttonId);
        View overlay = activity.findViewById(overlayId);

        button.performClick();
        // The first click turns the overlay on, marks the button selected and stores "1".
        assertEquals(View.VISIBLE, overlay.getVisibility());
        assertTrue(button.isSelected());
        assertEquals("1", pref(key));

        button.performClick();
        // The second click uses INVISIBLE, not the GONE seen at launch, and clears the stored flag
        // back to "".
        assertEquals(View.INVISIBLE, overlay.getVisibility());
        assertFalse(button.isSelected());
        assertEquals("", pref(key));
    }

    @Test
    public void lightButtonTogglesLightOverlay() {
        assertButtonTogglesOverlay(R.id.light_button, R.id.ttl, "light_click");
    }

    @Test
    public void darkButtonTogglesDarkOverlay() {
        assertButtonTogglesOverlay(R.id.dark_button, R.id.dark, "dark_click");
    }

    @Test
    public void exposureBarSetsCompensationButNotAtZero() {
        CameraAPI14TestActivity3 activity = launch(true).get();
        SeekBar bar = activity.findViewById(R.id.exposureSeekBar);
        assertEquals(View.VISIBLE, bar.getVisibility());

        // The camera reports a range of -6..6, so the bar starts at 6, its compensation of 0.
        assertEquals(12, bar.getMax());
        assertEquals(6, bar.getProgress());
        // Progress 12 maps to 12 - 6 = 6, the top of the range.
        bar.setProgress(12);
        assertEquals(6, activity.mCamera.getParameters().getExposureCompensation());
        // Progress 0 would map to 0 - 6 = -6, yet the compensation stays at the earlier 6, so this
        // position sets nothing.
        bar.setProgress(0);
        assertEquals(6, activity.mCamera.getParameters().getExposureCompensation());
    }

    @Test
    public void cameraWithoutCompensationHidesBar() {
        // Parameters set through a camera opened and released here are read again by the
        // activity's later open of id 1, so it sees a range of 0..0.
        Camera front = Camera.open(1);
        Camera.Parameters params = front.getParameters();
        params.set("max-exposure-compensation", 0);
        params.set("min-exposure-compensation", 0);
        front.setParameters(params);
        front.release();

        CameraAPI14TestActivity3 activity = launch(true).get();

        assertEquals(View.GONE, activity.findViewById(R.id.exposureSeekBar).getVisibility());
        // With no range the bar is removed, and a not-supported view takes its place.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.exposure_not_supported).getVisibility());
    }

    @Test
    public void singleTapFadesControlsAndNextTapRestoresThem() {
        CameraAPI14TestActivity3 activity = launch(true).get();

        tap(activity);
        for (int id : new int[]{R.id.light_button, R.id.dark_button, R.id.exposureSeekBar, R.id.exposure_not_supported}) {
            AlphaAnimation fade = (AlphaAnimation) activity.findViewById(id).getAnimation();
            // fillAfter keeps each control at its faded alpha once the animation ends, rather than
            // snapping back.
            assertTrue(fade.getFillAfter());
        }
        assertEquals("1", pref("animation_touch"));

        tap(activity);
        // The next tap restores the controls and clears the flag again.
        assertEquals("", pref("animation_touch"));
    }

    @Test
    public void pauseReleasesCameraAndResumeReopensOnePreview() {
        int sdk = Build.VERSION.SDK_INT;
        try {
            // Each pass launches with a different reported SDK level, first the current one and
            // then API 22.
            for (int version : new int[]{sdk, Build.VERSION_CODES.LOLLIPOP_MR1}) {
                ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", version);
                ActivityController<CameraAPI14TestActivity3> controller = launch(true);
                CameraAPI14TestActivity3 activity = controller.get();
                Camera first = activity.mCamera;
                CameraPreview firstPreview = activity.mPreview;

                controller.pause();
                assertTrue(shadowOf(first).isReleased());
                // Pausing must release the camera and take its preview out of layout1, since -1
                // means the view is no longer a child.
                assertEquals(-1, ((RelativeLayout) activity.findViewById(R.id.layout1)).indexOfChild(firstPreview));

                controller.resume();
                assertNotNull(activity.mCamera);
                assertFalse(shadowOf(activity.mCamera).isReleased());
                // Resuming opens a new camera and adds exactly one new preview, again at index 0.
                assertOnePreviewBeneath(activity);
            }
        } finally {
            // The real SDK level is put back even when an assertion fails, so later tests are not
            // affected.
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
    }

    @Test
    public void bannerFollowsActivityLifecycle() {
        ActivityController<CameraAPI14TestActivity3> controller = launch(true);
        AdView adView = controller.get().findViewById(R.id.ADMobAD);

        controller.pause();
        assertTrue(adView.paused);
        controller.resume();
        assertFalse(adView.paused);
        // Only destroy, not stop, marks the banner destroyed.
        controller.pause().stop().destroy();
        assertTrue(adView.destroyed);
    }
}
