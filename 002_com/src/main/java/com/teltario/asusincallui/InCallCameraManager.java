package com.teltario.asusincallui;

import android.content.Context;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;

/**
 * Knows the front and rear camera of the device and which of them a video call uses. The front
 * camera is used until told otherwise.
 */
public class InCallCameraManager {
    private final Context context;
    private boolean useFrontFacingCamera = true;
    private String frontFacingCameraId;
    private String rearFacingCameraId;
    private boolean camerasInitialized = false;

    public InCallCameraManager(Context context) {
        this.context = context;
    }

    public void setUseFrontFacingCamera(boolean useFrontFacingCamera) {
        this.useFrontFacingCamera = useFrontFacingCamera;
    }

    public boolean isUsingFrontFacingCamera() {
        return useFrontFacingCamera;
    }

    /**
     * The id of the camera in use, or null when the device has no such camera.
     */
    public String getActiveCameraId() {
        maybeInitializeCameraList();
        return useFrontFacingCamera ? frontFacingCameraId : rearFacingCameraId;
    }

    /**
     * The cameras are looked up again, since the lookup may have failed without the permission.
     */
    public void onCameraPermissionGranted() {
        camerasInitialized = false;
        maybeInitializeCameraList();
    }

    private void maybeInitializeCameraList() {
        if (camerasInitialized) {
            return;
        }
        CameraManager cameraManager = context.getSystemService(CameraManager.class);
        if (cameraManager == null) {
            return;
        }
        frontFacingCameraId = null;
        rearFacingCameraId = null;
        try {
            // The first camera found of each facing is used.
            for (String cameraId : cameraManager.getCameraIdList()) {
                Integer facing = cameraManager.getCameraCharacteristics(cameraId)
                        .get(CameraCharacteristics.LENS_FACING);
                if (facing == null) {
                    continue;
                }
                if (facing == CameraCharacteristics.LENS_FACING_FRONT && frontFacingCameraId == null) {
                    frontFacingCameraId = cameraId;
                } else if (facing == CameraCharacteristics.LENS_FACING_BACK && rearFacingCameraId == null) {
                    rearFacingCameraId = cameraId;
                }
            }
        } catch (CameraAccessException e) {
            Log.error(this, "Could not access camera list", e);
            return;
        }
        camerasInitialized = true;
    }
}
