/*
 * Finds a camera that reports a flash in open() and switches its torch through
 * CameraManager.setTorchMode. No camera is opened, so turnOn and turnOff act only on the id that
 * open() found.
 */
package com.miverel.esafemepro.managers;

import android.content.Context;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.os.Build;

import androidx.annotation.RequiresApi;

/**
 * The torch through the torch mode of the camera2 API (Android 6 and later).
 */
@RequiresApi(api = Build.VERSION_CODES.M)
public class FlashLightCamera2 implements FlashLight {

    private final CameraManager cameraManager;
    /**
     * First camera with a flash, null when none is found.
     */
    private String cameraId;

    public FlashLightCamera2(Context context) {
        cameraManager = (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);
    }

    @Override
    public void open() {
        try {
            for (String id : cameraManager.getCameraIdList()) {
                // Boolean.TRUE.equals treats a missing FLASH_INFO_AVAILABLE value as no flash,
                // instead of failing while unboxing.
                if (Boolean.TRUE.equals(cameraManager.getCameraCharacteristics(id).get(CameraCharacteristics.FLASH_INFO_AVAILABLE))) {
                    cameraId = id;
                    // The first match wins. If no camera matches, cameraId keeps its previous
                    // value, which is null on a new instance.
                    return;
                }
            }
        } catch (CameraAccessException e) {
            cameraId = null;
        }
    }

    @Override
    public void turnOn() {
        setTorch(true);
    }

    @Override
    public void turnOff() {
        setTorch(false);
    }

    /**
     * Torch mode holds no camera, so there is nothing to release.
     */
    @Override
    public void close() {
    }

    private void setTorch(boolean on) {
        if (cameraId != null) {
            try {
                cameraManager.setTorchMode(cameraId, on);
            } catch (CameraAccessException e) {
                // A refused torch change is only printed, and the torch stays as it was.
                e.printStackTrace();
            }
        }
    }
}
