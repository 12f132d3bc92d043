/*
 * Handles the theme app's THEME_CHANGE broadcast. It first deletes the cached APK of the currently
 * saved pack, then saves into ThemeSettings either the announced pack or an empty pack, depending
 * on whether this app is listed and the pack has a background.
 */
package com.teltario.asusincallui.theme

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.teltario.asusincallui.Log

class ThemeReceiver : BroadcastReceiver() {

    private fun Context.clearCachedResources() {
        ThemeSettings(this).pack.createResolver(this).removeCachedResources()
    }

    private fun handleThemeChanged(context: Context, intent: Intent) {
        // Must run before savePack, while ThemeSettings still holds the old pack, so the old
        // pack's file is removed.
        context.clearCachedResources()
        val packageName = intent.getStringExtra("com.teltario.themeapp.extra.PACKAGE_NAME").orEmpty()
        Log.verboseTagged(TAG, "ThemeChanged: $packageName")
        val extraModules = intent.getStringArrayListExtra("com.teltario.themeapp.extra.MODULES").orEmpty()
        val settings = ThemeSettings(context)
        // If this app is not among the listed modules, the theme is cleared.
        if (context.packageName !in extraModules) {
            settings.savePack(ThemePack())
            Log.verboseTagged(TAG, "${context.packageName} is not in $extraModules")
            return
        }
        val publicKey = intent.getStringExtra("com.teltario.themeapp.extra.PUBLIC_KEY").orEmpty()
        val newPack = ThemePack(packageName, publicKey)
        // Creating the resolver and querying it loads the new pack's resources just to check which
        // ids exist.
        val resolver = newPack.createResolver(context)
        val hasBackground = resolver.hasBackground()
        val hasBackgroundVideo = resolver.hasBackgroundVideo()
        Log.verboseTagged(TAG, "newPack ${newPack.packageName}, background=$hasBackground, video=$hasBackgroundVideo")
        when {
            // A pack with neither an image nor a video is stored as the empty pack.
            !hasBackground && !hasBackgroundVideo -> settings.savePack(ThemePack())
            else -> settings.savePack(newPack)
        }
    }

    override fun onReceive(context: Context, intent: Intent) {
        when (intent.action) {
            "com.teltario.themeapp.THEME_CHANGE" -> handleThemeChanged(context, intent)
        }
    }

    private companion object {
        const val TAG = "ThemeReceiver"
    }
}
