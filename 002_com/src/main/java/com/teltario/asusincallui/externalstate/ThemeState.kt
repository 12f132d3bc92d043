package com.teltario.asusincallui.externalstate

import android.content.ContentResolver
import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.PorterDuff
import android.graphics.drawable.Drawable
import android.os.SystemClock
import android.text.SpannableString
import android.text.style.ForegroundColorSpan
import android.view.ContextThemeWrapper
import com.teltario.asusincallui.R
import com.teltario.asusincallui.util.ColorUtil
import com.teltario.commonresx.AsusResxTheme
import com.teltario.commonresx.AsusResxUtils
import com.google.android.material.appbar.AppBarLayout
import com.google.android.material.appbar.CollapsingToolbarLayout
import kotlin.math.max
import kotlin.math.min

/**
 * Abstraction of the current theme. It provides the UI with a single source for various
 * theme-related attributes, such as colors and icons.
 */
abstract class ThemeState(context: Context) {

    private val appContext = context.applicationContext
    private val appContentResolver = appContext.contentResolver
    /**
     * Drawables and attributes are resolved against the theme of the context passed in, while
     * context and contentResolver expose the application context.
     */
    private val theme = context.theme

    protected val context: Context
        get() = appContext

    protected val contentResolver: ContentResolver
        get() = appContentResolver

    private var cachedComponent = CachedComponent()

    /**
     * Returns true if the UI is displayed with a light appearance.
     */
    abstract val isLightMode: Boolean

    /**
     * Returns true if the UI is displayed with a dark appearance.
     */
    abstract val isDarkMode: Boolean

    /**
     * The background color of the application.
     */
    abstract val backgroundColor: Int

    abstract val textColor: Int

    abstract val accentColor: Int

    /**
     * Adds a new [Listener] to the set of listeners.
     *
     * @see removeListener
     */
    abstract fun addListener(listener: Listener)

    /**
     * Removes a [Listener] from the set of listeners.
     *
     * @see addListener
     */
    abstract fun removeListener(listener: Listener)

    fun colorizeTitle(title: CharSequence): CharSequence {
        val spannable = SpannableString(title)
        // The span covers the whole text with no flags. An empty title gets a zero-length span.
        spannable.setSpan(
            ForegroundColorSpan(textColor),
            0,
            spannable.length,
            0
        )
        return spannable
    }

    /**
     * Shifts the RGB value of the given color by [delta], clipped into the range `[0, 255]` for
     * each individual component.
     */
    fun shiftColor(color: Int, delta: Int): Int {
        // Each channel is clamped separately and alpha is kept. For example, 0xFFF0F0F0 shifted by
        // 25 gives 240 + 25 = 265, which clips to 255, so the result is 0xFFFFFFFF.
        val r = max(min(Color.red(color) + delta, 255), 0)
        val g = max(min(Color.green(color) + delta, 255), 0)
        val b = max(min(Color.blue(color) + delta, 255), 0)
        return Color.argb(Color.alpha(color), r, g, b)
    }

    /**
     * The corresponding [ColorStateList] for use at places where the background color of the
     * application is required to be in a list form.
     *
     * @see getPrimaryTextColorList
     */
    fun getBackgroundColorList(): ColorStateList {
        refreshCacheIfStale()
        return cachedComponent.backgroundColorList
    }

    /**
     * The corresponding [ColorStateList] for use at places where the text color of the application
     * is required to be in a list form.
     *
     * @see getBackgroundColorList
     */
    fun getPrimaryTextColorList(): ColorStateList {
        refreshCacheIfStale()
        return cachedComponent.primaryTextColorList
    }

    /**
     * The corresponding [ColorStateList] for use at places where the text color of the application
     * is required to be in a list form.
     *
     * @see getPrimaryTextColorList
     */
    fun getSecondaryTextColorList(): ColorStateList {
        refreshCacheIfStale()
        return cachedComponent.secondaryTextColorList
    }

    /**
     * The [ColorStateList] used for the tint of the corresponding widget.
     *
     * @see getThumbColorList
     */
    fun getTrackColorList(): ColorStateList {
        refreshCacheIfStale()
        return cachedComponent.trackColorList
    }

    /**
     * The [ColorStateList] used for the tint of the corresponding widget.
     *
     * @see getTrackColorList
     */
    fun getThumbColorList(): ColorStateList {
        refreshCacheIfStale()
        return cachedComponent.thumbColorList
    }

    /**
     * The [ColorStateList] used for the tint of the corresponding widget.
     *
     * @see getThumbColorList
     */
    fun getCheckBoxColorList(): ColorStateList {
        refreshCacheIfStale()
        return cachedComponent.checkBoxColorList
    }

    fun applyAppBarTheme(
        appBarLayout: AppBarLayout,
        collapseLayout: CollapsingToolbarLayout
    ) {
        // Background, scrim and both title colors are resolved on every call. They are not taken
        // from the cache, so they reflect the current mode.
        appBarLayout.setBackgroundColor(resolveBackgroundColor())
        collapseLayout.setContentScrimColor(resolveScrimColor())
        collapseLayout.setCollapsedTitleTextColor(resolveTextColor())
        collapseLayout.setExpandedTitleColor(resolveTextColor())
    }

    /**
     * The [Drawable] of the back arrow (the theme's home-as-up indicator), tinted with the text
     * color.
     */
    fun getBackArrow(): Drawable? {
        refreshCacheIfStale()
        return cachedComponent.backArrow
    }

    /**
     * The [Drawable] of the theme's list divider.
     */
    fun getListDivider(): Drawable? {
        refreshCacheIfStale()
        return cachedComponent.listDivider
    }

    /**
     * Rebuilds the whole component rather than clearing it, so every lazy value below is computed
     * again from the current colors on its next access. Nothing is rebuilt eagerly.
     */
    private fun refreshCacheIfStale() {
        val creationTime = cachedComponent.creationTime
        // A stale cache is detected only when getElapsedTime() is strictly later than the
        // creationTime of the current component. A value equal to creationTime keeps the cache.
        if (getElapsedTime() > creationTime) {
            cachedComponent = CachedComponent()
        }
    }

    private fun resolveScrimColor(): Int {
        return when {
            // In dark mode the scrim is the text color at 8% of its alpha. Otherwise the
            // surface-header color is read from the themed context.
            isDarkMode -> ColorUtil.scaleAlpha(resolveTextColor(), 0.08f)
            isDarkMode -> ColorUtil.blendColors(resolveBackgroundColor(), resolveTextColor(), 0.08f)
            else -> {
                val themedContext = AsusResxUtils.getThemeResId(context, isLightMode)
                AsusResxTheme.getThemeColor(context, themedContext, R.attr.asusresxColorSurfaceHeader)
            }
        }
    }

    private fun resolveTextColor(): Int {
        // In dark mode the abstract textColor is used directly. Otherwise textColorPrimary is
        // resolved from the theme.
        return if (isDarkMode) {
            return textColor
        } else {
            ColorUtil.resolveThemeColor(context, android.R.attr.textColorPrimary, isLightMode)
        }
    }

    private fun resolveBackgroundColor(): Int {
        return if (isDarkMode) {
            return backgroundColor
        } else {
            // windowBackground is read through a ContextThemeWrapper built on the theme chosen for
            // isLightMode, not through the caller's theme.
            val fakeContext = ContextThemeWrapper(context, AsusResxUtils.getThemeResId(context, isLightMode))
            ColorUtil.resolveThemeColor(
                fakeContext,
                android.R.attr.windowBackground,
                isLightMode
            )
        }
    }

    /**
     * Compared with the creation time of the cached components; a later value makes them rebuilt.
     */
    abstract fun getElapsedTime(): Long

    private inner class CachedComponent {

        /**
         * Uses the same clock base as getElapsedTime() is compared against. Taken when the
         * component is constructed, not when a lazy value is first read.
         */
        val creationTime = SystemClock.elapsedRealtime()

        val backArrow by lazy {
            val attrs = intArrayOf(android.R.attr.homeAsUpIndicator)
            val typedArray = theme.obtainStyledAttributes(attrs)
            val resId = typedArray.getResourceId(0, 0)
            typedArray.recycle()

            // A resource id of 0 means the theme defines no home-as-up indicator, so the getter
            // returns null. The TypedArray is already recycled before this early return.
            if (resId == 0) {
                return@lazy null
            }

            // mutate() gives this drawable its own state, so the tint does not reach other
            // drawables loaded from the same resource. SRC_IN keeps the icon's alpha shape and
            // replaces its color.
            theme.getDrawable(resId).mutate().apply {
                setTint(resolveTextColor())
                setTintMode(PorterDuff.Mode.SRC_IN)
            }
        }

        val listDivider by lazy {
            val attrs = intArrayOf(android.R.attr.listDivider)
            val typedArray = theme.obtainStyledAttributes(attrs)
            val resId = typedArray.getResourceId(0, 0)
            typedArray.recycle()

            if (resId == 0) {
                return@lazy null
            }

            theme.getDrawable(resId).mutate().apply {
                // The divider uses the text color at 12% of its alpha.
                val textColor = ColorUtil.scaleAlpha(this@ThemeState.textColor, 0.12f)
                setColorFilter(textColor, PorterDuff.Mode.SRC)
            }
        }

        val verticalDivider by lazy {
            val attrs = intArrayOf(android.R.attr.dividerVertical)
            val typedArray = theme.obtainStyledAttributes(attrs)
            val resId = typedArray.getResourceId(0, 0)
            typedArray.recycle()

            if (resId == 0) {
                return@lazy null
            }

            theme.getDrawable(resId).mutate().apply {
                val textColor = ColorUtil.scaleAlpha(this@ThemeState.textColor, 0.12f)
                setColorFilter(textColor, PorterDuff.Mode.SRC)
            }
        }

        val backgroundColorList by lazy { ColorStateList.valueOf(backgroundColor) }
        val primaryTextColorList by lazy {
            // Disabled text is the text color at 30% of its alpha. Because disabled comes first,
            // it wins over any other state.
            ColorStateList(
                arrayOf(disabledStateSet, enabledStateSet),
                intArrayOf(ColorUtil.scaleAlpha(textColor, 0.3f), textColor)
            )
        }
        val secondaryTextColorList by lazy {
            val stateSet = arrayOf(disabledStateSet, enabledStateSet)
            val colors = intArrayOf(
                ColorUtil.scaleAlpha(textColor, 0.15f),
                ColorUtil.scaleAlpha(textColor, 0.6f)
            )
            ColorStateList(stateSet, colors)
        }

        val thumbColorList by lazy {
            // A ColorStateList takes the first matching state set. Disabled is listed first, so a
            // disabled switch gets its color whether it is checked or not.
            val stateSet = arrayOf(disabledStateSet, uncheckedStateSet, checkedStateSet)
            val colors = intArrayOf(
                ColorUtil.blendColors(Color.WHITE, backgroundColor, 0.6f),
                ColorUtil.blendColors(Color.WHITE, backgroundColor, 0.2f),
                Color.WHITE
            )
            ColorStateList(stateSet, colors)
        }

        val trackColorList by lazy {
            val stateSet = arrayOf(disabledStateSet, uncheckedStateSet, checkedStateSet)
            val colors = if (isLightMode) {
                intArrayOf(
                    ColorUtil.scaleAlpha(accentColor, 0.3f),
                    shiftColor(backgroundColor, -25),
                    accentColor
                )
            } else {
                intArrayOf(
                    ColorUtil.scaleAlpha(accentColor, 0.3f),
                    shiftColor(backgroundColor, 90),
                    accentColor
                )
            }
            ColorStateList(stateSet, colors)
        }

        val checkBoxColorList by lazy {
            val stateSet = arrayOf(disabledStateSet, uncheckedStateSet, checkedStateSet)
            val colors = intArrayOf(
                ColorUtil.scaleAlpha(textColor, 0.6f),
                ColorUtil.scaleAlpha(textColor, 0.6f),
                accentColor
            )
            ColorStateList(stateSet, colors)
        }
    }

    interface Listener {
        fun onThemeChanged()
    }

    companion object {

        private val checkedStateSet = intArrayOf(android.R.attr.state_checked)
        private val uncheckedStateSet = intArrayOf(-android.R.attr.state_checked)
        private val enabledStateSet = intArrayOf(android.R.attr.state_enabled)
        private val disabledStateSet = intArrayOf(-android.R.attr.state_enabled)
        private val emptyStateSet = IntArray(0)
    }
}
