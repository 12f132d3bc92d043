/*
 * Picks and shows the in-call screen background: a muted, looping theme video, a theme image, a
 * ROG drawable, a user-chosen picture or a plain colour. Setting videoRunning passes the flag to
 * VideoAdapter, toggles a dim overlay and re-runs applyBackground. That method paints a base layer
 * at once and queues loadBackground to decode theme drawables off the UI thread. VideoAdapter
 * plays the theme video into the TextureView once its surface exists. Player work, drawable
 * loading and surface release share one single-thread executor, so they run in the order they are
 * submitted.
 */
package com.teltario.asusincallui.component

import android.graphics.Matrix
import android.graphics.SurfaceTexture
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import android.media.MediaPlayer
import android.os.AsyncTask
import android.preference.PreferenceManager
import android.util.Size
import android.view.Surface
import android.view.TextureView
import android.view.View
import android.widget.ImageView
import com.teltario.asusincallui.InCallActivity
import com.teltario.asusincallui.InCallPreferences
import com.teltario.asusincallui.Log
import com.teltario.asusincallui.R
import com.teltario.asusincallui.async.AsusAsyncLoadUserSelectedBackgroundTask
import com.teltario.asusincallui.theme.ThemePack
import com.teltario.asusincallui.theme.ThemeSettings
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import kotlin.properties.Delegates

class BackgroundManager(
    private val activity: InCallActivity,
    private val rogStyle: Boolean
) : InCallActivityComponent {
    private val backgroundContainer: View by lazy {
        activity.findViewById<View>(R.id.background_container)!!
    }
    private val backgroundView: ImageView by lazy {
        activity.findViewById<ImageView>(R.id.incall_screen_background)!!
    }
    private val backgroundTextureView: TextureView by lazy {
        activity.findViewById<TextureView>(R.id.background_surface)!!
    }
    private val themeSettings: ThemeSettings by lazy {
        ThemeSettings(activity)
    }
    private val themePack by lazy {
        themeSettings.pack.createResolver(activity.applicationContext)
    }
    private val videoAdapter: VideoAdapter by lazy {
        VideoAdapter(backgroundTextureView, themePack)
    }
    /**
     * The adapter gets every assignment, but both observers act only on a real change. A change
     * adds or removes a faint translucent black foreground over the container and reloads the
     * background.
     */
    private var videoRunning: Boolean by Delegates.observable(false) { _, old, new ->
        videoAdapter.isRunning = new
        if (old != new) {
            backgroundContainer.foreground = if (new) {
                ColorDrawable(0x1A000000)
            } else {
                null
            }
            applyBackground()
        }
    }

    private fun applyBackground() {
        // The load is queued before the base layer is painted. Any theme drawable it finds is
        // posted with runOnUiThread, so it runs after this method returns and replaces the colour
        // or ROG image set below.
        executor.execute {
            loadBackground()
        }
        if (videoRunning || themePack.hasBackground() || !rogStyle) {
            backgroundView.setBackgroundColor(
                activity.getColor(R.color.commonres_palette_dynamic_neutral10)
            )
        } else {
            Log.verboseTagged(TAG, "Device currently applies ROG theme, set ROG style background")
            backgroundView.setImageResource(R.drawable.rog_calling_screen_bg)
        }
        // With neither a video nor a theme background, the picture picked in the background
        // settings shows, blurred by its saved degree, unless "no background" is set there.
        val preferences = PreferenceManager.getDefaultSharedPreferences(activity)
        if (!videoRunning && !themePack.hasBackground()
            && !preferences.getBoolean("asus_in_call_background_no_background", false)
            && preferences.getString("asus_in_call_background_source", "0") == "1") {
            // The task is looked up by a fixed key and executed only while still PENDING, because
            // an AsyncTask can be executed just once. The listener drops the picture if the video
            // started in the meantime.
            AsusAsyncLoadUserSelectedBackgroundTask.obtainTask(activity, USER_BACKGROUND).apply {
                addListener { _, background, _, _ ->
                    if (background != null && !videoRunning) {
                        backgroundView.setImageDrawable(background)
                    }
                }
                if (status == AsyncTask.Status.PENDING) {
                    execute()
                }
            }
        }
    }

    /**
     * Runs on the executor thread, so drawables are decoded here and views are touched only
     * through runOnUiThread. With neither a video nor a theme background, nothing is loaded here;
     * applyBackground loads the picture picked in the background settings.
     */
    private fun loadBackground() {
        fun showWarning(stage: String) {
            Log.warning(TAG, "$stage")
        }

        var backgroundFound: Boolean = false

        if (videoRunning) {
            Log.verboseTagged(TAG, "Load background from Video")
            // Read on the executor thread. The thumbnail fills the ImageView while the video
            // texture still sits at alpha 0 during its fade-in.
            val drawable: Drawable? = themePack.backgroundVideoThumbnail
            if (drawable != null) {
                activity.runOnUiThread {
                    showVideoBackground(drawable)
                }
                backgroundFound = true
            }
            if (!backgroundFound) {
                showWarning("Load theme Video failed, try others")
            }
        } else if (themePack.hasBackground()) {
            Log.verboseTagged(TAG, "Load background from ThemePack(${themePack.packageName})")
            val drawable: Drawable? = themePack.background
            if (drawable != null) {
                activity.runOnUiThread {
                    showThemeBackground(drawable)
                }
                backgroundFound = true
            }
            if (!backgroundFound) {
                showWarning("Load theme background failed, try others")
            }
        }
    }

    private fun showVideoBackground(drawable: Drawable) {
        backgroundView.setImageDrawable(drawable)
    }

    private fun showThemeBackground(drawable: Drawable) {
        backgroundView.setImageDrawable(drawable)
    }

    override fun onCallStarted() {
        super.onCallStarted()
        val preferences = InCallPreferences(activity)
        if (preferences.isIncomingCallAnimationEnabled() && themePack.hasBackgroundVideo()) {
            // Video runs only when currentScreen is 1; any other screen sets it to false. When the
            // preference or the theme video is missing, videoRunning keeps its previous value.
            videoRunning = activity.currentScreen == 1
        }
    }

    override fun onStopUi() {
        super.onStopUi()
        // Re-applies the background and registers the adapter, so playback follows the TextureView
        // surface's lifecycle.
        applyBackground()
        backgroundTextureView.setSurfaceTextureListener(videoAdapter)
    }

    private class VideoAdapter(
        private val textureView: TextureView,
        private val themePack: ThemePack.Resolver
    ) : TextureView.SurfaceTextureListener {
        /**
         * mediaPlayer is written on the executor and read on the UI thread by
         * updateVideoTransform. surface is written by UI callbacks and read on the executor.
         */
        private var mediaPlayer: MediaPlayer? = null
        private var surface: Surface? = null
        private var fadeFrames: Int = 0

        var isRunning: Boolean by Delegates.observable(false) { _, old, new ->
            if (old != new) {
                Log.verboseTagged(TAG, "VideoAdapter isRunning: $new")
                executor.execute {
                    if (new) {
                        // When createPlayer gives null there is no player, yet the texture view is
                        // still made visible. A null surface here is supplied later by
                        // onSurfaceTextureAvailable. The transform is posted because it touches
                        // the view from this worker thread.
                        mediaPlayer = themePack.createPlayer()?.also {
                            it.isLooping = true
                            it.setVolume(0.0f, 0.0f)
                            it.setSurface(surface)
                            textureView.post { updateVideoTransform() }
                            it.start()
                        }
                        fadeFrames = 0
                        textureView.post {
                            textureView.alpha = 0f
                            textureView.visibility = View.VISIBLE
                        }
                    } else {
                        textureView.post {
                            textureView.visibility = View.GONE
                        }
                        mediaPlayer?.apply {
                            setSurface(null)
                            reset()
                            release()
                        }
                        mediaPlayer = null
                    }
                }
            }
        }
        private var size: Size = Size(0, 0)

        /**
         * The TextureView stretches the video to its bounds, so one axis is scaled back about the
         * centre to restore the aspect ratio and crop the overflow. For a 1080x1920 video (ratio
         * 0.5625) in a 1080x2400 view (ratio 0.45), scaleX = 0.5625 / 0.45 = 1.25 and scaleY = 1.
         * The sides are cropped and the height fills the view.
         */
        private fun updateVideoTransform() {
            val videoWidth = mediaPlayer?.videoWidth ?: return
            val videoHeight = mediaPlayer?.videoHeight ?: return
            val layoutWidth = size.width
            val layoutHeight = size.height
            if (videoWidth == 0 || videoHeight == 0 || layoutWidth == 0 || layoutHeight == 0) {
                return
            }
            val videoRatio = videoWidth.toFloat() / videoHeight
            val layoutRatio = layoutWidth.toFloat() / layoutHeight
            val scaleX = if (videoRatio > layoutRatio) {
                videoRatio / layoutRatio
            } else {
                1f
            }
            val scaleY = if (videoRatio < layoutRatio) {
                layoutRatio / videoRatio
            } else {
                1f
            }
            textureView.setTransform(Matrix().apply {
                setScale(scaleX, scaleY, layoutWidth / 2f, layoutHeight / 2f)
            })
        }

        override fun onSurfaceTextureAvailable(surface: SurfaceTexture, width: Int, height: Int) {
            Log.verboseTagged(TAG, "onSurfaceTextureAvailable")
            // The Surface is kept for players created later. It is handed to an existing player on
            // the executor, so that step is ordered after the player's creation.
            this.surface = Surface(surface)
            this.size = Size(width, height)
            executor.execute {
                mediaPlayer?.setSurface(this.surface)
            }
            updateVideoTransform()
        }

        override fun onSurfaceTextureSizeChanged(surface: SurfaceTexture, width: Int, height: Int) {
            this.size = Size(width, height)
            updateVideoTransform()
        }

        override fun onSurfaceTextureUpdated(surface: SurfaceTexture) {
            // Make the video visible only after a few frames have been rendered
            if (fadeFrames > 2) {
                textureView.alpha = 1f
            } else {
                fadeFrames += 1
            }
        }

        override fun onSurfaceTextureDestroyed(surface: SurfaceTexture): Boolean {
            // Stopping queues the player teardown before the surface release on the single-thread
            // executor, so the player lets go of the surface before it is released. Returning true
            // lets the TextureView release the SurfaceTexture itself.
            isRunning = false
            val oldSurface = this.surface
            this.surface = null
            executor.execute {
                oldSurface?.release()
            }
            return true
        }
    }

    companion object {
        private const val TAG = "BackgroundManager"
        private const val USER_BACKGROUND = "AsusInCallBackground"

        /**
         * The executor lives in the companion, so every BackgroundManager and VideoAdapter shares
         * this one thread.
         */
        private val executor: ExecutorService = Executors.newFixedThreadPool(1)
    }
}
