/*
 * Stand-in for the camera-scanning library's capture activity, which no registry serves: a small
 * working replacement, compiled with the app, that decodes the camera preview with zxing's core.
 */
package com.google.zxing.client.android;

import android.app.Activity;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.Bundle;
import android.os.Vibrator;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.NotFoundException;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;

/**
 * Opens the camera on resume with its preview on {@link #getSurfaceView()}, decodes preview
 * frames and hands the first code found to {@link #dealDecode}; then decodes no more frames
 * until {@link #reScan()}.
 */
public abstract class BaseCaptureActivity extends Activity implements SurfaceHolder.Callback, Camera.PreviewCallback {
    protected CameraManager cameraManager;
    private final MultiFormatReader reader = new MultiFormatReader();
    private ToneGenerator toneGenerator;
    private boolean hasSurface;
    private boolean scanning = true;

    public abstract SurfaceView getSurfaceView();

    public abstract void dealDecode(Result rawResult, Bitmap barcode, float scaleFactor);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        cameraManager = new CameraManager();
    }

    @Override
    protected void onResume() {
        super.onResume();
        SurfaceHolder holder = getSurfaceView().getHolder();
        cameraManager.openDriver();
        if (hasSurface) {
            cameraManager.startPreview(holder);
        } else {
            holder.addCallback(this);
        }
        if (scanning) {
            cameraManager.requestPreviewFrame(this);
        }
    }

    @Override
    protected void onPause() {
        cameraManager.closeDriver();
        if (!hasSurface) {
            getSurfaceView().getHolder().removeCallback(this);
        }
        super.onPause();
    }

    /** Decodes preview frames again until the next code is found. */
    public void reScan() {
        scanning = true;
        cameraManager.requestPreviewFrame(this);
    }

    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        if (!scanning) {
            return;
        }
        Camera.Size size = camera.getParameters().getPreviewSize();
        PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data, size.width, size.height,
                0, 0, size.width, size.height, false);
        Result result;
        try {
            result = reader.decode(new BinaryBitmap(new HybridBinarizer(source)));
        } catch (NotFoundException e) {
            cameraManager.requestPreviewFrame(this);
            return;
        } finally {
            reader.reset();
        }
        scanning = false;
        int width = source.getThumbnailWidth();
        Bitmap barcode = Bitmap.createBitmap(source.renderThumbnail(), width, source.getThumbnailHeight(),
                Bitmap.Config.ARGB_8888);
        dealDecode(result, barcode, (float) width / size.width);
    }

    public void playBeepSoundAndVibrate(boolean playBeep, boolean vibrate) {
        if (playBeep) {
            if (toneGenerator == null) {
                toneGenerator = new ToneGenerator(AudioManager.STREAM_MUSIC, ToneGenerator.MAX_VOLUME);
            }
            toneGenerator.startTone(ToneGenerator.TONE_PROP_BEEP);
        }
        if (vibrate) {
            ((Vibrator) getSystemService(VIBRATOR_SERVICE)).vibrate(200);
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        if (!hasSurface) {
            hasSurface = true;
            cameraManager.startPreview(holder);
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        hasSurface = false;
    }
}
