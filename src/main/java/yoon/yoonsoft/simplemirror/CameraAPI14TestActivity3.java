/*
 * Shows the front camera as a full-screen mirror preview, with a light panel, a dark panel, an
 * exposure slider and a banner ad. Camera access follows the lifecycle: onCreate or the permission
 * result opens it through setUpCamera, onPause releases it and sets mCamera to null, and onResume
 * reopens it only when mCamera is null and permission is held. The on/off states of the two panels
 * and of the control fade live in the private "simpleCamera" preferences, "" for off and "1" for
 * on, so each click reads the stored value before flipping it. Touches on the activity go to a
 * gesture detector whose confirmed single tap fades the controls in or out. A denied permission
 * leads to a dialog that opens the app's settings or closes the activity.
 */
package yoon.yoonsoft.simplemirror;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.PixelFormat;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

public class CameraAPI14TestActivity3 extends Activity implements AdapterView.OnItemSelectedListener {

    private ArrayAdapter<String> mAdapter;
    private static final String TAG = CameraAPI14TestActivity3.class.getSimpleName();
    /**
     * Request code used by both onCreate and onTouchEvent, so either request ends in the same
     * branch of onRequestPermissionsResult.
     */
    private static final int REQUEST_CAMERA_RESULT = 1;
    private SeekBar exposureSeekBar = null;

    private SurfaceHolder mHolder;
    /**
     * Non-null only between a successful setUpCamera and the next onPause; onResume and onPause
     * treat null as meaning the camera is released.
     */
    protected Camera mCamera;
    /**
     * A new preview is built on each setUpCamera, and onPause removes it from mLayout1.
     */
    CameraPreview mPreview;
    FrameLayout mylayout;

    /**
     * Panels shown by the light and dark buttons; setUpCamera starts both as GONE.
     */
    private LinearLayout mLightLayout;
    private RelativeLayout mLayout1;
    private LinearLayout mDarkLayout;

    private AdView adView;
    String adFlag;

    String systemLanguage;
    /**
     * Hold the value last read by the matching click handler; the preferences, not these fields,
     * carry the state from one click to the next.
     */
    String light_click;
    String dark_click;
    String fill_click;

    public static final int REQ_CODE_REQUEST_SETTING = 20;
    String frozen_click;
    /**
     * Stays null until setUpCamera succeeds, which is why onTouchEvent checks it.
     */
    GestureDetector gestureDetector;
    String animation_touch;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The locale's language code, such as "en", read before the layout is set.
        systemLanguage = getResources().getConfiguration().locale.getLanguage();
        setContentView(R.layout.main);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

            // From M on, the camera permission is granted at run time, so it is checked before any
            // camera is opened.
            if (ContextCompat.checkSelfPermission(CameraAPI14TestActivity3.this, Manifest.permission.CAMERA)
                    != PackageManager.PERMISSION_GRANTED) {


                requestPermissions(new String[]{Manifest.permission.CAMERA}, REQUEST_CAMERA_RESULT);
                // The camera is set up in onRequestPermissionsResult once the user answers. The
                // ad below is loaded either way.

            } else {

                setUpCamera();

            }
        } else {
            setUpCamera();

        }

        adView = findViewById(R.id.ADMobAD);
        // Devices named with addTestDevice receive test ads; all other devices receive normal ads
        // from the same request.
        AdRequest adRequest = new AdRequest.Builder().addTestDevice("B3EEABB8EE11C2BE770B684D95219ECB").addTestDevice("D6A6BA483B745CB68F7AB62193FDA825")
                .build();
        adView.loadAd(adRequest);

    }
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case REQUEST_CAMERA_RESULT:
                // An empty grantResults array, as when the request is interrupted, counts as a
                // denial and shows the settings dialog.
                if ((grantResults.length > 0)
                        && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setUpCamera();
                } else {
                    CameraDialog();
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
    }


    /**
     * Opens the front camera, resets the stored toggle states, wires the light, dark and exposure
     * controls, and attaches the preview. When no front camera opens, it stops there, and the
     * next resume tries again.
     */
    private void setUpCamera(){
        mCamera = getCameraInstance();
        if (mCamera == null) {
            return;
        }

        // Display orientation is set before the preview is built, so the first frames already
        // appear turned the right way.
        settingCameraPreview(mCamera);
        // The parameters are written back unchanged; the same object then supplies the exposure
        // range below.
        Camera.Parameters params = mCamera.getParameters();
        mCamera.setParameters(params);

        SharedPreferences pref = getSharedPreferences("simpleCamera",MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();


        // Clears the stored toggles so they match the panels hidden just below; commit writes
        // synchronously, so the click handlers read these values.
        editor.putString("light_click","");
        editor.putString("frozen_click","");
        editor.putString("dark_click","");
        editor.commit();



        // Attached to mLayout1 only at the end of this method, after the controls are wired.
        mPreview = new CameraPreview(this, mCamera);

        mLightLayout = findViewById(R.id.ttl);
        mDarkLayout = findViewById(R.id.dark);
        mLayout1 = findViewById(R.id.layout1);
        mLightLayout.setVisibility(View.GONE);
        mDarkLayout.setVisibility(View.GONE);




        int maxExposure = params.getMaxExposureCompensation();
        int minExposure = params.getMinExposureCompensation();


        exposureSeekBar = findViewById(R.id.exposureSeekBar);
        TextView exposureNotSupported = findViewById(R.id.exposure_not_supported);


        // A range of 0..0 means the device does not support exposure compensation
        if(minExposure == 0&&maxExposure == 0){
            exposureSeekBar.setVisibility(View.GONE);
            exposureNotSupported.setVisibility(View.VISIBLE);
        }
        else {
            exposureSeekBar.setVisibility(View.VISIBLE);
            exposureNotSupported.setVisibility(View.GONE);
        }

        // Progress runs from 0 to max minus min. With a range of -12..12, the bar gets max 24 and
        // starts at progress 12, which maps to compensation 0; progress 20 maps to 8.
        exposureSeekBar.setMax(maxExposure - minExposure);
        exposureSeekBar.setKeyProgressIncrement(1);
        exposureSeekBar.setProgress(-minExposure);
        exposureSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            public void onStopTrackingTouch(SeekBar seekBar) {
            }

            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Progress below 1 leaves the camera parameters untouched.
                if (progress >= 1) {
                    try {

                        // Fresh parameters are read on each change, so only the exposure value
                        // differs from what the camera reports.
                        Camera.Parameters cameraParams = mCamera.getParameters();
                        // progress 0 maps to the device's minimum exposure compensation
                        progress = progress + minExposure;
                        cameraParams.setExposureCompensation(progress);
                        mCamera.setParameters(cameraParams);


                    } catch (Exception e) {

                    }
                }
            }
        });






        // Full height and content width; used when the preview is inserted into mLayout1 below.
        RelativeLayout.LayoutParams previewLayoutParams = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.MATCH_PARENT
        );

        // Lets the window choose its pixel format, and the fullscreen flag hides the status bar
        // over the mirror.
        getWindow().setFormat(PixelFormat.UNKNOWN);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);



        final ImageButton btn_light = findViewById(R.id.light_button);

        // Toggles the light panel and the button's selected look, using the "light_click"
        // preference as the current state.
        btn_light.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                SharedPreferences pref = getSharedPreferences("simpleCamera",MODE_PRIVATE);
                light_click = pref.getString("light_click", "");
                // An empty stored value means the panel is off, so this click turns it on and
                // stores "1".
                if("".equals(light_click)){
                    // The listener is attached only to this button, so this case is the one that
                    // runs.
                    switch (v.getId()) {
                        case R.id.light_button:
                            btn_light.setSelected(true);
                            break;

                    }

                    mLightLayout.setVisibility(View.VISIBLE);
                    SharedPreferences.Editor editor = pref.edit();
                    editor.putString("light_click","1");
                    editor.commit();
                }
                else{
                    switch (v.getId()) {
                        case R.id.light_button:
                            btn_light.setSelected(false);
                            break;

                    }


                    // INVISIBLE keeps the panel's space in the layout, unlike the GONE set during
                    // setup.
                    mLightLayout.setVisibility(View.INVISIBLE);

                    SharedPreferences.Editor editor = pref.edit();
                    editor.putString("light_click","");
                    editor.commit();
                }
            }
        });

        final ImageButton btn_dark = findViewById(R.id.dark_button);

        // Works like the light button, with its own key and panel, so both panels can be shown at
        // once.
        btn_dark.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                SharedPreferences pref = getSharedPreferences("simpleCamera",MODE_PRIVATE);
                dark_click = pref.getString("dark_click", "");
                if("".equals(dark_click)){
                    switch (v.getId()) {
                        case R.id.dark_button:
                            btn_dark.setSelected(true);
                            break;

                    }

                    mDarkLayout.setVisibility(View.VISIBLE);




                    SharedPreferences.Editor editor = pref.edit();
                    editor.putString("dark_click","1");
                    editor.commit();
                }

                else{
                    switch (v.getId()) {
                        case R.id.dark_button:
                            btn_dark.setSelected(false);
                            break;

                    }


                    mDarkLayout.setVisibility(View.INVISIBLE);

                    SharedPreferences.Editor editor = pref.edit();
                    editor.putString("dark_click","");
                    editor.commit();
                }
            }

        });








        // The detector is created here, and onTouchEvent below passes events to it.
        setUpGestureDetector();
        // Index 0 draws the preview first, beneath the other children of mLayout1, so the controls
        // stay on top.
        mLayout1.addView(mPreview, 0, previewLayoutParams);

    }
    @Override
    protected void onResume() {
        super.onResume();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

            if (ContextCompat.checkSelfPermission(CameraAPI14TestActivity3.this, Manifest.permission.CAMERA)
                    != PackageManager.PERMISSION_GRANTED) {

                // The permission was withdrawn while a camera is held: the preview is removed and
                // the camera released, leaving mCamera null so a later resume with permission
                // reopens it.
                if (mCamera != null) {

                    createCameraPreview();
                    mLayout1.removeView(mPreview);
                    mCamera.release();
                    mCamera = null;

                }

            } else {

                // Only reopens when onPause has released the camera. Below M, where no
                // permission is asked, the else branch below does the same.
                if (mCamera == null) {

                    // Failures from setUpCamera are logged instead of crashing the resume.
                    try {
                        setUpCamera();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                }

            }
        } else if (mCamera == null) {
            setUpCamera();
        }

        // The banner follows the activity's lifecycle: resumed here, paused in onPause, destroyed
        // in onDestroy.
        if (adView != null) {
            adView.resume();
        }

    }

    /**
     * Writes the current parameters back unchanged, builds a new preview and appends it to the end
     * of mLayout1, so it is drawn above the other children.
     */
    private void createCameraPreview(){
        Camera.Parameters params = mCamera.getParameters();
        mCamera.setParameters(params);

        mPreview = new CameraPreview(this, mCamera);
        mLayout1.addView(mPreview);

    }
    @Override
    protected void onPause() {
        super.onPause();
        // The preview is removed before release, and clearing mCamera tells onResume to open the
        // camera again.
        if (mCamera != null) {
            mLayout1.removeView(mPreview);
            mCamera.release();
            mCamera = null;
        }

        if (adView != null) {
            adView.pause();
        }

    }

    /**
     * Empty; nothing in this class calls it.
     */
    public void onReceive(int pos){
    }


    /**
     * Opens the first front-facing camera, and returns null if there is none or open throws.
     */
    public static Camera getCameraInstance() {
        Camera c = null;
        Camera.CameraInfo ci = new Camera.CameraInfo();
        try {
            // A negative id means no front camera, and null is returned without trying to open
            // anything.
            int id = findFrontCamera(ci);
            if (id >= 0) {
                // Camera.open can throw, for example when another app holds the camera; the catch
                // below turns that into a null result.
                c = Camera.open(id);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return c; // returns null if camera is unavailable
    }

    /**
     * Returns the id of the first front-facing camera, with its info in ci, or -1 if there is none.
     */
    private static int findFrontCamera(Camera.CameraInfo ci) {
        // With no cameras the loop does not run and -1 is returned; ci is left holding the info of
        // the last camera checked.
        for (int id = 0; id < Camera.getNumberOfCameras(); id++) {
            Camera.getCameraInfo(id, ci);
            if (ci.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                return id;
            }
        }
        return -1;
    }

    private void settingCameraPreview(Camera camera) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        findFrontCamera(info);
        // Display rotation constants run 0 to 3, so multiplying by 90 gives degrees. With sensor
        // orientation 270 and rotation 0, (270 + 0) % 360 is 270 and 360 - 270 gives 90; at
        // rotation 1, (270 + 90) % 360 is 0, and the outer % 360 turns 360 into 0.
        int degrees = getWindowManager().getDefaultDisplay().getRotation() * 90;
        // The front camera's picture is mirrored, so its rotation is turned the other way.
        camera.setDisplayOrientation((360 - (info.orientation + degrees) % 360) % 360);
    }

    /**
     * Required by AdapterView.OnItemSelectedListener; both methods do nothing here.
     */
    public void onItemSelected(AdapterView<?> arg0, View arg1, int pos,
                               long id) {
    }

    public void onNothingSelected(AdapterView<?> arg0) {
    }


    private void setUpGestureDetector() {
        // Every callback but onSingleTapConfirmed only returns the default result.
        gestureDetector = new GestureDetector(new GestureDetector.SimpleOnGestureListener(){
            @Override
            public boolean onDown(MotionEvent e) {
                return super.onDown(e);
            }
            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
                                   float velocityY) {
                return super.onFling(e1, e2, velocityX, velocityY);
            }

            @Override
            public void onLongPress(MotionEvent e) {
                super.onLongPress(e);
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2,
                                    float distanceX, float distanceY) {
                return super.onScroll(e1, e2, distanceX, distanceY);
            }

            @Override
            public void onShowPress(MotionEvent e) {
                super.onShowPress(e);
            }



            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {


                // The fade state is read from preferences each time; setUpCamera does not reset
                // it, unlike the panel toggles.
                SharedPreferences pref = getSharedPreferences("simpleCamera",MODE_PRIVATE);
                animation_touch = pref.getString("animation_touch", "");
                ImageButton btn_light = findViewById(R.id.light_button);
                ImageButton btn_dark = findViewById(R.id.dark_button);
                SeekBar seekBar = findViewById(R.id.exposureSeekBar);
                TextView exposureNotSupported = findViewById(R.id.exposure_not_supported);

                // Empty means the controls are at full opacity, so this tap fades them down to
                // 0.2.
                if("".equals(animation_touch)){



                    AnimationSet anim1 =new AnimationSet(true);

                    anim1.setInterpolator(new AccelerateInterpolator());



                    // One 1.5 second animation object is shared by all four views, so they fade
                    // together.
                    Animation anim = new AlphaAnimation(1.0f,0.2f);
                    anim.setDuration(1500);
                    anim1.addAnimation(anim);
                    btn_light.setAnimation(anim);
                    btn_dark.setAnimation(anim);
                    seekBar.setAnimation(anim);
                    exposureNotSupported.setAnimation(anim);

                    // Fill-after keeps the final alpha once the animation ends; only drawing
                    // changes, so the controls still take clicks while faded.
                    anim.setFillAfter(true);
                    btn_light.startAnimation(anim);
                    btn_dark.startAnimation(anim);
                    seekBar.startAnimation(anim);
                    exposureNotSupported.startAnimation(anim);

                    SharedPreferences.Editor editor = pref.edit();
                    editor.putString("animation_touch","1");
                    editor.commit();
                }
                else{
                    AnimationSet anim1 =new AnimationSet(true);

                    anim1.setInterpolator(new AccelerateInterpolator());



                    // Reverses the fade, from 0.2 back to full opacity, and clears the stored
                    // state.
                    Animation anim = new AlphaAnimation(0.2f,1.0f);
                    anim.setDuration(1500);
                    anim1.addAnimation(anim);


                    btn_light.setAnimation(anim);
                    btn_dark.setAnimation(anim);
                    seekBar.setAnimation(anim);
                    exposureNotSupported.setAnimation(anim);

                    anim.setFillAfter(true);

                    btn_light.startAnimation(anim);
                    btn_dark.startAnimation(anim);
                    seekBar.startAnimation(anim);
                    exposureNotSupported.startAnimation(anim);


                    SharedPreferences.Editor editor = pref.edit();
                    editor.putString("animation_touch","");
                    editor.commit();
                }


                // Returns the default result, which does not mark the event as handled.
                return super.onSingleTapConfirmed(e);
            }

            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                return super.onSingleTapUp(e);
            }
            @Override
            public boolean onDoubleTap(MotionEvent event) {

                return super.onDoubleTap(event);
            }
            @Override
            public boolean onDoubleTapEvent(MotionEvent e) {
                return super.onDoubleTapEvent(e);
            }
        });

    }


    @Override
    public boolean onTouchEvent(MotionEvent event){

        // Only ACTION_DOWN is checked here; all events still go to the gesture detector below.
        switch(event.getAction()){


            case MotionEvent.ACTION_DOWN:
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

                    if (ContextCompat.checkSelfPermission(CameraAPI14TestActivity3.this, Manifest.permission.CAMERA)
                            != PackageManager.PERMISSION_GRANTED) {


                        // Asks again on every touch down while the permission is missing, and the
                        // answer goes to onRequestPermissionsResult.
                        requestPermissions(new String[]{Manifest.permission.CAMERA}, REQUEST_CAMERA_RESULT);


                    }
                }

                break;
        }
        if (gestureDetector != null) {
            gestureDetector.onTouchEvent(event);
        }
        // Returning true keeps the later events of each gesture coming, which the detector needs
        // to recognise a single tap.
        return true;
    }

    /**
     * Explains that the permission is missing and offers either the settings screen or closing the
     * activity.
     */
    public void CameraDialog()
    {
        AlertDialog.Builder alert = new AlertDialog.Builder(this);

        alert.setTitle(R.string.Permission_Setting);
        alert.setMessage(R.string.Permission_no);
        // Back and outside touches do not dismiss it, so the user must pick one of the two
        // buttons.
        alert.setCancelable(false);

        alert.setPositiveButton(R.string.Perm_Setting, new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int whichButton) {

                try{
                    // The package URI opens this app's own details page, where the camera
                    // permission can be granted.
                    Intent intent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS).setData(Uri.parse("package:" + getPackageName()));
                    startActivity(intent);
                }catch(ActivityNotFoundException e){
                    e.printStackTrace();

                    // When the details screen cannot be started, the general list of applications
                    // is opened instead.
                    Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_APPLICATIONS_SETTINGS);
                    startActivity(intent);
                }

            }
        });

        alert.setNegativeButton(R.string.Perm_Cancel, new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int whichButton) {
                // Without the permission the activity has nothing to show, so declining closes it.
                finish();
            }
        });

        alert.show();

    }


    @Override
    protected void onDestroy() {

        super.onDestroy();

        // Null when onCreate did not reach findViewById, so the check avoids acting on a missing
        // view.
        if (adView != null) {
            adView.destroy();
        }

    }


}
