/*
 * Describes a theme pack by its package name and key, and provides a Resolver that loads that
 * pack's Resources and exposes its in-call background image, background video player and video
 * thumbnail. The Resolver first parses a decrypted APK file at zipPath through PackageManager, and
 * if that fails asks ThemePackManager to load the pack and uses its resources. Resources, resource
 * ids and drawables are lazy, so each Resolver loads them at most once, on first use.
 * removeCachedResources deletes the APK file at zipPath.
 */
package com.teltario.asusincallui.theme

import android.content.Context
import android.content.pm.PackageManager
import android.content.res.AssetFileDescriptor
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.media.MediaMetadataRetriever
import android.media.MediaPlayer
import android.content.res.Resources
import com.teltario.asusincallui.Log
import com.teltario.themesdk.FileUtils
import com.teltario.themesdk.ThemePackManager
import java.io.File

/**
 * An empty packageName means no pack; ThemeSettings returns it when nothing is stored and
 * ThemeReceiver saves it to clear the theme.
 */
data class ThemePack(
    val packageName: String = "",
    val key: String = "",
) {

    /**
     * Each call builds a fresh Resolver with its own lazy caches, so the pack's resources are
     * loaded again for every resolver.
     */
    fun createResolver(context: Context): Resolver = Resolver(context, this)

    class Resolver(
        private val context: Context,
        private val pack: ThemePack,
    ) {

        /** [Resources] of the theme pack, or null when none can be loaded. */
        private val resources: Resources? by lazy {
            if (pack.packageName.isEmpty()) {
                Log.verboseTagged(TAG, "findResources: no pack")
                return@lazy null
            }
            Log.verboseTagged(TAG, "findResources")
            // Returns null when the file is missing or cannot be parsed, which skips straight to
            // the ThemePackManager path below.
            val packageArchiveInfo = context.packageManager.getPackageArchiveInfo(zipPath, PackageManager.GET_GIDS)
            try {
                if (packageArchiveInfo != null) {
                    val applicationInfo = packageArchiveInfo.applicationInfo!!
                    // The archive is not installed, so both source paths must point at the file
                    // for getResourcesForApplication to read resources from it.
                    applicationInfo.sourceDir = zipPath
                    applicationInfo.publicSourceDir = zipPath
                    val resources = context.packageManager.getResourcesForApplication(applicationInfo)
                    Log.verboseTagged(TAG, "findResources: use cached pack")
                    return@lazy resources
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
            try {
                // This path is used when the cached APK gave no resources or threw.
                val temePackManager = ThemePackManager.getInstance(context, context.packageName)
                temePackManager.loadPack(pack.packageName, pack.key)
                Log.verboseTagged(TAG, "findResources: use created pack")
                return@lazy temePackManager.getPackResources()
            } catch (e: Exception) {
                e.printStackTrace()
            }
            Log.warning(TAG, "findResources: no pack")
            // With null resources every id lookup yields 0, so hasBackground and
            // hasBackgroundVideo both report false.
            null
        }

        // An id of 0 means the pack has no such resource or no resources were loaded.
        private val backgroundVideoResId: Int by lazy { resources.getResourceId("asus_incallui_video", "raw") }

        private val backgroundResId: Int by lazy { resources.getResourceId("asus_incallui_image", "drawable") }

        // For example, pack "p" in app "a" gives the file name "p_a_decrypted.apk".
        private val zipPath by lazy { FileUtils.getFilePath(context, "${pack.packageName}_${context.packageName}_decrypted.apk") }

        val packageName: String get() = pack.packageName

        // Null when the pack has no background image or no resources; the drawable is built with
        // this app's theme.
        val background by lazy { backgroundResId.takeUnless { it == 0 }?.let { resources?.getDrawable(it, context.theme) } }

        val backgroundVideoThumbnail by lazy { loadVideoThumbnail() }

        fun hasBackground() = backgroundResId != 0

        fun hasBackgroundVideo() = backgroundVideoResId != 0

        fun createPlayer(): MediaPlayer? {
            val resources = resources ?: return null
            val backgroundVideoResId = backgroundVideoResId
            if (backgroundVideoResId == 0) {
                return null
            }
            return try {
                // The wrapper context makes MediaPlayer open the raw resource from the pack's
                // Resources rather than from this app's own.
                MediaPlayer.create(ThemeResourceContext(context, resources), backgroundVideoResId)
            } catch (e: Exception) {
                Log.debugTagged(TAG, "error: $e")
                null
            }
        }

        // Errors and the delete result are ignored.
        fun removeCachedResources() {
            try {
                val zip = File(zipPath)
                if (zip.exists()) {
                    zip.delete()
                    Log.verboseTagged(TAG, "removeCachedResources: ${pack.packageName}")
                }
            } catch (e: Exception) {
            }
        }

        private fun loadVideoThumbnail(): Drawable? {
            val backgroundVideoResId = backgroundVideoResId
            val retriever = MediaMetadataRetriever()
            return try {
                // An early return here still runs the finally block, so the retriever is released.
                val afd: AssetFileDescriptor = resources?.openRawResourceFd(backgroundVideoResId) ?: return null
                // The raw resource lies inside the APK, so its start offset and length are passed;
                // use closes the descriptor afterwards.
                afd.use { retriever.setDataSource(it.fileDescriptor, it.startOffset, it.length) }
                BitmapDrawable(resources, retriever.getFrameAtTime(0))
            } catch (e: Exception) {
                e.printStackTrace()
                null
            } finally {
                try {
                    retriever.release()
                } catch (ignored: RuntimeException) {
                }
            }
        }

        // Defined on a nullable receiver so the lazy id fields can call it even when no resources
        // were loaded.
        private fun Resources?.getResourceId(name: String, type: String, defPackage: String = context.packageName): Int {
            return this?.getIdentifier(name, type, defPackage) ?: 0
        }

        private companion object {
            const val TAG = "ThemePack.Resolver"
        }
    }
}
