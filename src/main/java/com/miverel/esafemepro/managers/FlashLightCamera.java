/*
 * Holds the Camera that open() obtains for the torch. Every other method does nothing while camera
 * is null.
 */
package com.miverel.esafemepro.managers;

import android.hardware.Camera;

/**
 * The torch through the camera API of Android 5 and older.
 */
@SuppressWarnings("deprecation")
public class FlashLightCamera implements FlashLight {

    private Camera camera;

    @Override
    public void open() {
        try {
            // Camera.open() opens the first back-facing camera and returns null when there is
            // none. A camera held elsewhere throws RuntimeException, which also leaves camera
            // null.
            camera = Camera.open();
        } catch (RuntimeException e) {
            camera = null;
        }
    }

    @Override
    public void turnOn() {
        if (camera != null) {
            // The parameters are read, changed and written back, so the camera's other settings
            // stay as they were.
            Camera.Parameters parameters = camera.getParameters();
            parameters.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
            camera.setParameters(parameters);
            camera.startPreview();
        }
    }

    @Override
    public void turnOff() {
        if (camera != null) {
            Camera.Parameters parameters = camera.getParameters();
            parameters.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
            camera.setParameters(parameters);
            camera.stopPreview();
        }
    }

    @Override
    public void close() {
        if (camera != null) {
            camera.release();
            camera = null;
        }
    }
}
