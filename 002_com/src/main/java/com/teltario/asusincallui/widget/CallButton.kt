/*
 * A call-screen button laid out as a vertical LinearLayout: a FrameLayout on top stacks a static
 * icon under an optional blinking overlay icon, and a fixed-height label of up to two lines sits
 * below. Setting imageResource or animationImageResource loads a drawable, and the private
 * drawable setters size it to iconSize and hand it to its ImageView. The icon and the label share
 * one tint list, picked by changeColorForSelect. The children duplicate the parent's state, so
 * pressed, selected or enabled changes on the button recolor them through that list.
 */
package com.teltario.asusincallui.widget

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.PorterDuff
import android.graphics.Typeface
import android.graphics.drawable.Drawable
import android.graphics.drawable.Icon
import android.text.TextUtils
import android.util.TypedValue
import android.view.Gravity
import android.view.animation.AlphaAnimation
import android.view.animation.Animation
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.teltario.asusincallui.R
import com.teltario.asusincallui.translation.UiUtil

class CallButton(context: Context) : LinearLayout(context) {

    /**
     * Skips a repeated id only once an icon is loaded; otherwise it reloads the drawable and
     * routes it through the iconDrawable setter.
     */
    var imageResource: Int = 0
        set(value) {
            if (icon != null && iconState == ICON_STATE_RESOURCE && field == value) return
            field = value
            iconState = ICON_STATE_RESOURCE
            icon = Icon.createWithResource(context, field)
            iconDrawable = icon?.loadDrawable(context)
        }

    /**
     * Drawable for the overlay shown while animationRunning is true; it writes the same icon and
     * iconState as imageResource but goes to animationDrawable.
     */
    var animationImageResource: Int = 0
        set(value) {
            if (icon != null && iconState == ICON_STATE_RESOURCE && field == value)
                return

            field = value
            iconState = ICON_STATE_RESOURCE
            icon = Icon.createWithResource(context, field)
            animationDrawable = icon?.loadDrawable(context)
        }

    var animationRunning: Boolean = false
        set(value) {
            // With no overlay image the flag is left unchanged, so nothing can blink.
            if (animationImageResource == 0)
                return

            // The current animation's state decides whether to act, so assigning true or false
            // again neither restarts nor re-clears the blink.
            val hasStarted = animationView.animation?.hasStarted() ?: false
            val hasEnded = animationView.animation?.hasEnded() ?: false

            field = value
            if (field) {
                if (!hasStarted) {
                    // Fades from opaque to transparent over 750 ms and, with the default restart
                    // mode, snaps back to opaque each cycle until it is cleared.
                    val alphaAnimation = AlphaAnimation(1f, 0f)
                    alphaAnimation.duration = 750
                    alphaAnimation.repeatCount = Animation.INFINITE
                    animationView.visibility = VISIBLE
                    animationView.startAnimation(alphaAnimation)
                }
            } else {
                if (!hasEnded) {
                    animationView.clearAnimation()
                    animationView.visibility = GONE
                }
            }
        }

    /**
     * Applies the enabled look to the icon area through UiUtil and sets the button's own enabled
     * state, which the children then mirror.
     */
    var viewEnabled = false
        set(value) {
            field = value
            UiUtil.setViewEnabled(container, value)
            isEnabled = field
        }

    private val container: FrameLayout
    private val iconView: ImageView
    private val animationView: ImageView
    private val textView: TextView

    private val iconSize: Int

    /**
     * A change re-tints the current icon and the label with the other list; the same value does
     * nothing.
     */
    var changeColorForSelect: Boolean = true
        set(value) {
            if (field != value) {
                field = value
                iconDrawable?.setTintList(iconTintList)
                textView.setTextColor(iconTintList)
            }
        }

    private val iconTintList: ColorStateList
        get() {
            return if (changeColorForSelect)
                context.getColorStateList(R.color.asus_call_button_btn_selectable_tint)
            else
                context.getColorStateList(R.color.asus_call_button_btn_tint)
        }

    var text = ""
        set(value) {
            if (field != value) {
                field = value
                textView.text = field
            }
        }

    init {
        container = FrameLayout(context)
        // Zero height with weight 1 lets the icon area fill whatever height the fixed-height label
        // leaves.
        addView(container, LayoutParams(
            LayoutParams.WRAP_CONTENT, 0, 1f))

        iconView = ImageView(context).apply {
            isDuplicateParentStateEnabled = true
            scaleType = ImageView.ScaleType.CENTER
        }

        container.addView(iconView,
            LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT))

        // Added after iconView so the FrameLayout draws it on top.
        animationView = ImageView(context).apply {
            isDuplicateParentStateEnabled = true
            scaleType = ImageView.ScaleType.CENTER
            visibility = GONE
        }

        container.addView(animationView, LayoutParams(
            LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT))

        textView = TextView(context).apply {
            typeface = Typeface.SANS_SERIF
            setTextSize(TypedValue.COMPLEX_UNIT_PX,
                resources.getDimension(R.dimen.asus_call_button_button_text_size))
            maxLines = 2
            ellipsize = TextUtils.TruncateAt.END
            gravity = Gravity.CENTER
            textAlignment = TEXT_ALIGNMENT_GRAVITY
            includeFontPadding = false
            isDuplicateParentStateEnabled = true
        }

        val textHeight = resources.getDimensionPixelSize(R.dimen.asus_call_button_button_text_height)
        addView(textView, LayoutParams(
            LayoutParams.MATCH_PARENT, textHeight))

        iconSize = context.resources.getDimensionPixelSize(R.dimen.asus_call_button_button_icon_size)

        changeColorForSelect = true
        text = ""
        orientation = VERTICAL
        gravity = Gravity.CENTER_HORIZONTAL

        // The text and changeColorForSelect setters act only on a new value, and both values above
        // equal the defaults, so the label's text and color are set directly here.
        textView.text = text
        textView.setTextColor(iconTintList)
    }

    companion object {
        private const val ICON_STATE_RESOURCE = 2
    }

    private var icon: Icon? = null
        set(value) {
            field = value
        }

    private var iconState = 0
        set(value) {
            field = value
        }

    private var iconDrawable: Drawable? = null
        set(value) {
            // Only a different drawable is applied; null clears the ImageView without tinting.
            if (iconDrawable != value) {
                field = value
                if (field != null) {
                    field?.setBounds(0, 0, iconSize, iconSize)

                    iconDrawable?.setTintList(iconTintList)
                    // SRC_IN keeps the drawable's shape and takes its color from the tint for the
                    // current state.
                    iconDrawable?.setTintMode(PorterDuff.Mode.SRC_IN)
                }

                iconView.setImageDrawable(iconDrawable)
            }
        }

    private var animationDrawable: Drawable? = null
        set(value) {
            // Sized like the icon but not tinted, so the overlay keeps its own colors.
            if (field != value) {
                field = value
                if (field != null) {
                    field?.setBounds(0, 0, iconSize, iconSize)
                }

                animationView.setImageDrawable(animationDrawable)
            }
        }
}
