package com.teltario.asusincallui.video;

import android.graphics.Point;
import android.graphics.SurfaceTexture;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;

import com.teltario.asusincallui.Log;

import java.util.Objects;

/**
 * A video surface (the local preview or the remote video) that outlives the TextureView showing
 * it: the SurfaceTexture is kept when the view goes away and handed to the next view attached,
 * until release().
 */
public class VideoSurfaceTexture {
    private static final String TAG = "VideoSurfaceTexture";

    static final int SURFACE_TYPE_LOCAL = 1;
    static final int SURFACE_TYPE_REMOTE = 2;

    private final int surfaceType;
    private VideoSurfaceDelegate delegate;
    private TextureView textureView;
    private SurfaceTexture savedSurfaceTexture;
    private Surface savedSurface;
    private Point surfaceDimensions;
    private Point sourceVideoDimensions;

    VideoSurfaceTexture(int surfaceType) {
        this.surfaceType = surfaceType;
    }

    public void setDelegate(VideoSurfaceDelegate delegate) {
        Log.debugTagged(TAG, "setDelegate(): " + this + ", delegate = " + delegate);
        this.delegate = delegate;
    }

    public Surface getSavedSurface() {
        return savedSurface;
    }

    /**
     * The size of the surface's buffers, applied to the kept SurfaceTexture at once.
     */
    public void setSurfaceDimensions(Point surfaceDimensions) {
        Log.debugTagged(TAG, "setSurfaceDimensions(): " + this + ", " + surfaceDimensions);
        this.surfaceDimensions = surfaceDimensions;
        if (surfaceDimensions != null && savedSurfaceTexture != null) {
            savedSurfaceTexture.setDefaultBufferSize(surfaceDimensions.x, surfaceDimensions.y);
        }
    }

    public Point getSurfaceDimensions() {
        return surfaceDimensions;
    }

    /**
     * The size of the video drawn into the surface.
     */
    public void setSourceVideoDimensions(Point sourceVideoDimensions) {
        this.sourceVideoDimensions = sourceVideoDimensions;
    }

    public Point getSourceVideoDimensions() {
        return sourceVideoDimensions;
    }

    /**
     * Shows this surface in the given view. A kept SurfaceTexture is handed to the view; clicks
     * on the view reach the delegate.
     */
    public void attachToTextureView(TextureView textureView) {
        if (this.textureView == textureView) {
            return;
        }
        if (this.textureView != null) {
            this.textureView.setOnClickListener(null);
            this.textureView.setSurfaceTextureListener(null);
        }
        this.textureView = textureView;
        textureView.setSurfaceTextureListener(new SurfaceTextureListener());
        textureView.setOnClickListener(new OnClickListener());

        boolean areSameSurfaces = Objects.equals(savedSurfaceTexture, textureView.getSurfaceTexture());
        Log.debugTagged(TAG, "attachToTextureView(): " + this + ", areSameSurfaces = " + areSameSurfaces);
        if (savedSurfaceTexture != null && !areSameSurfaces) {
            textureView.setSurfaceTexture(savedSurfaceTexture);
        }
    }

    /**
     * Ends the surface for good: the delegate is told first, then the surface and its texture
     * are released.
     */
    public void release() {
        Log.debugTagged(TAG, "release(): " + this);
        if (delegate != null) {
            delegate.onSurfaceReleased(this);
        }
        if (textureView != null) {
            textureView.setOnClickListener(null);
            textureView.setSurfaceTextureListener(null);
            textureView = null;
        }
        if (savedSurface != null) {
            savedSurface.release();
            savedSurface = null;
        }
        if (savedSurfaceTexture != null) {
            savedSurfaceTexture.release();
            savedSurfaceTexture = null;
        }
    }

    private void createSurface() {
        if (surfaceDimensions != null) {
            savedSurfaceTexture.setDefaultBufferSize(surfaceDimensions.x, surfaceDimensions.y);
        }
        if (savedSurface != null) {
            savedSurface.release();
        }
        savedSurface = new Surface(savedSurfaceTexture);
    }

    @Override
    public String toString() {
        return (surfaceType == SURFACE_TYPE_LOCAL ? "local" : "remote") + " surface "
                + Integer.toHexString(hashCode());
    }

    private class SurfaceTextureListener implements TextureView.SurfaceTextureListener {
        /**
         * The first texture a view offers is kept; later views are given the kept one.
         */
        @Override
        public void onSurfaceTextureAvailable(SurfaceTexture newSurfaceTexture, int width, int height) {
            Log.debugTagged(TAG, "onSurfaceTextureAvailable(): " + VideoSurfaceTexture.this
                    + ", savedSurfaceTexture = " + savedSurfaceTexture);
            if (savedSurfaceTexture == null) {
                savedSurfaceTexture = newSurfaceTexture;
                createSurface();
            } else if (savedSurfaceTexture != newSurfaceTexture) {
                textureView.setSurfaceTexture(savedSurfaceTexture);
            }
            if (delegate != null) {
                delegate.onSurfaceCreated(VideoSurfaceTexture.this);
            }
        }

        @Override
        public void onSurfaceTextureSizeChanged(SurfaceTexture surfaceTexture, int width, int height) {
        }

        /**
         * The texture is kept (false is returned) so the next view can show it.
         */
        @Override
        public boolean onSurfaceTextureDestroyed(SurfaceTexture destroyedSurfaceTexture) {
            Log.debugTagged(TAG, "onSurfaceTextureDestroyed(): " + VideoSurfaceTexture.this);
            if (delegate != null) {
                delegate.onSurfaceDestroyed(VideoSurfaceTexture.this);
            }
            return false;
        }

        @Override
        public void onSurfaceTextureUpdated(SurfaceTexture surfaceTexture) {
        }
    }

    private class OnClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            if (delegate != null) {
                delegate.onSurfaceClicked(VideoSurfaceTexture.this);
            }
        }
    }
}
