package com.teltario.asusincallui.video;

/**
 * Told when the surface of a VideoSurfaceTexture is created, destroyed with its view, released
 * for good, or clicked.
 */
public interface VideoSurfaceDelegate {
    void onSurfaceCreated(VideoSurfaceTexture videoCallSurface);

    void onSurfaceDestroyed(VideoSurfaceTexture videoCallSurface);

    void onSurfaceReleased(VideoSurfaceTexture videoCallSurface);

    void onSurfaceClicked(VideoSurfaceTexture videoCallSurface);
}
