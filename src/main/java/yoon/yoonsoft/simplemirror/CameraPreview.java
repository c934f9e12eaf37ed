/*
 * Draws the camera's live preview on a SurfaceView: once the surface exists the camera is aimed at
 * its holder and started, and each surface change stops and restarts it.
 */
package yoon.yoonsoft.simplemirror;

import android.content.Context;
import android.hardware.Camera;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

/**
 * Shows the camera's preview on its surface. The activity opens and releases the camera.
 */
public class CameraPreview extends SurfaceView implements SurfaceHolder.Callback {

    private final Camera mCamera;

    public CameraPreview(Context context, Camera camera) {
        super(context);
        mCamera = camera;
        // Without registering as the holder's callback, none of the surface methods below would
        // run.
        getHolder().addCallback(this);
    }

    public void surfaceCreated(SurfaceHolder holder) {
        try {
            mCamera.setPreviewDisplay(holder);
            mCamera.startPreview();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        mCamera.stopPreview();
        surfaceCreated(holder);
    }

    public void surfaceDestroyed(SurfaceHolder holder) {
    }
}
