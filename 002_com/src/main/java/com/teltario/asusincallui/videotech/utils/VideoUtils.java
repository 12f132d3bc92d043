package com.teltario.asusincallui.videotech.utils;

import android.Manifest;
import android.app.admin.DevicePolicyManager;
import android.content.Context;
import android.telecom.VideoProfile;

import com.teltario.asusincallui.util.PermissionsUtil;
import com.teltario.asusincallui.videotech.VideoTech;

/**
 * Helpers for video states, session modification states and the camera.
 */
public class VideoUtils {

    private VideoUtils() {
    }

    public static boolean isTransmissionEnabled(int videoState) {
        return VideoProfile.isTransmissionEnabled(videoState);
    }

    public static boolean isReceptionEnabled(int videoState) {
        return VideoProfile.isReceptionEnabled(videoState);
    }

    /**
     * True while the peer's request to upgrade to video waits for this side's answer.
     */
    public static boolean isUpgradeRequestState(int sessionModificationState) {
        return sessionModificationState
                == VideoTech.SESSION_MODIFICATION_STATE_RECEIVED_UPGRADE_TO_VIDEO_REQUEST;
    }

    /**
     * True while this side's request to upgrade to video waits for the peer's answer.
     */
    public static boolean isWaitingForResponse(int sessionModificationState) {
        return sessionModificationState
                == VideoTech.SESSION_MODIFICATION_STATE_WAITING_FOR_UPGRADE_TO_VIDEO_RESPONSE;
    }

    /**
     * The camera is used only with the permission granted and the user's allowance recorded.
     */
    public static boolean canUseCamera(Context context) {
        return hasCameraPermissionAndShownPrivacyToast(context);
    }

    public static boolean hasCameraPermission(Context context) {
        return PermissionsUtil.checkPermission(context, Manifest.permission.CAMERA);
    }

    public static boolean hasCameraPermissionAndShownPrivacyToast(Context context) {
        return PermissionsUtil.isCameraAllowedByUser(context) && hasCameraPermission(context);
    }

    /**
     * Answering with video is disabled while a device policy disables the camera.
     */
    public static boolean isVideoAnswerDisabled(Context context) {
        DevicePolicyManager devicePolicyManager =
                context.getSystemService(DevicePolicyManager.class);
        return devicePolicyManager != null && devicePolicyManager.getCameraDisabled(null);
    }
}
