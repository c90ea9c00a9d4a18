/*
 * Stand-in for the camera-scanning library's camera manager, which no registry serves: opens the
 * device camera, shows its preview and hands preview frames on.
 */
package com.google.zxing.client.android;

import android.graphics.Rect;
import android.hardware.Camera;
import android.util.Log;
import android.view.SurfaceHolder;

import java.io.IOException;

public class CameraManager {
    private static final String TAG = CameraManager.class.getSimpleName();
    private Camera camera;

    public void openDriver() {
        if (camera == null) {
            camera = Camera.open();
        }
    }

    public void startPreview(SurfaceHolder holder) {
        if (camera == null) {
            return;
        }
        try {
            camera.setPreviewDisplay(holder);
            camera.startPreview();
        } catch (IOException e) {
            Log.e(TAG, "preview failed", e);
        }
    }

    /** The next preview frame goes to callback, on the thread that opened the camera. */
    public void requestPreviewFrame(Camera.PreviewCallback callback) {
        if (camera != null) {
            camera.setOneShotPreviewCallback(callback);
        }
    }

    public void closeDriver() {
        if (camera != null) {
            camera.release();
            camera = null;
        }
    }

    /** The square, in a view of the given size, that the operator aims the code into. */
    public Rect getFramingRect(int width, int height) {
        int side = Math.min(width, height) * 5 / 8;
        int left = (width - side) / 2;
        int top = (height - side) / 2;
        return new Rect(left, top, left + side, top + side);
    }
}
