/*
 * Makes the local and remote surfaces and sets a TextureView's transform so the video fits the
 * view. Each scaling helper reads the view's current size and compares the view and video aspect
 * ratios. It then stretches one axis about the view's centre and sets that matrix as the view's
 * transform. Both divide by the view and video heights, so the view needs a laid-out, non-zero
 * size.
 */
package com.teltario.asusincallui.video;

import android.graphics.Matrix;
import android.view.TextureView;

/**
 * Creates the video surfaces and scales video inside a TextureView.
 */
public class VideoSurfaceBindings {

    private VideoSurfaceBindings() {
    }

    public static VideoSurfaceTexture createLocalVideoSurfaceTexture() {
        return new VideoSurfaceTexture(VideoSurfaceTexture.SURFACE_TYPE_LOCAL);
    }

    public static VideoSurfaceTexture createRemoteVideoSurfaceTexture() {
        return new VideoSurfaceTexture(VideoSurfaceTexture.SURFACE_TYPE_REMOTE);
    }

    /**
     * Scales the video so it covers the whole view, cropping what lies outside, and rotates it
     * about the view's centre.
     */
    public static void scaleVideoAndFillView(TextureView textureView, float videoWidth,
                                             float videoHeight, float rotationDegrees) {
        float viewWidth = textureView.getWidth();
        float viewHeight = textureView.getHeight();
        float viewAspectRatio = viewWidth / viewHeight;
        float videoAspectRatio = videoWidth / videoHeight;
        float scaleX = 1.0f;
        float scaleY = 1.0f;
        // TextureView first stretches the content to the view, so the scales are relative to that.
        // Example: a 1000x500 view (ratio 2) and a 640x480 video (ratio 1.333). The view is wider,
        // so scaleY = 2 / 1.333 = 1.5, and the picture becomes 1000x750 with the spill cropped.
        if (viewAspectRatio > videoAspectRatio) {
            scaleY = viewAspectRatio / videoAspectRatio;
        } else {
            scaleX = videoAspectRatio / viewAspectRatio;
        }

        Matrix transform = new Matrix();
        transform.setScale(scaleX, scaleY, viewWidth / 2, viewHeight / 2);
        // The rotation applies after the scale, about the same centre.
        if (rotationDegrees != 0) {
            transform.postRotate(rotationDegrees, viewWidth / 2, viewHeight / 2);
        }
        textureView.setTransform(transform);
    }

    /**
     * Scales the video so all of it shows inside the view, centred, keeping its aspect ratio.
     */
    public static void scaleVideoMaintainingAspectRatio(TextureView textureView, int videoWidth,
                                                        int videoHeight) {
        float viewWidth = textureView.getWidth();
        float viewHeight = textureView.getHeight();
        float viewAspectRatio = viewWidth / viewHeight;
        float videoAspectRatio = (float) videoWidth / videoHeight;
        float scaleX = 1.0f;
        float scaleY = 1.0f;
        // Example: a 1000x500 view (ratio 2) and a 1920x1080 video (ratio 1.778). The video is not
        // wider, so scaleX = 1.778 / 2 = 0.889, and the picture becomes 889x500, centred with
        // empty bands at the sides.
        if (videoAspectRatio > viewAspectRatio) {
            scaleY = viewAspectRatio / videoAspectRatio;
        } else {
            scaleX = videoAspectRatio / viewAspectRatio;
        }

        Matrix transform = new Matrix();
        transform.setScale(scaleX, scaleY, viewWidth / 2, viewHeight / 2);
        textureView.setTransform(transform);
    }
}
