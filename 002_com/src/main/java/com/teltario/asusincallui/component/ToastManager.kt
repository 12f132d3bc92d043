/*
 * Shows short text messages in the activity's toast TextView, fading it in and out over 300 ms and
 * hiding it 3000 ms after the latest showToast call. isShowing tracks the target state, so a
 * repeated call with the same state starts no new animation. A Handler holds the pending hide, and
 * each new message replaces it. onStopUi hides the view at once without animating, and
 * onBackPressed drops the pending hide and any running fade.
 */
package com.teltario.asusincallui.component

import android.animation.Animator
import android.os.Handler
import android.view.View
import android.widget.TextView
import com.teltario.asusincallui.InCallActivity
import com.teltario.asusincallui.Log
import com.teltario.asusincallui.R

class ToastManager(private val activity: InCallActivity) : InCallActivityComponent {

    private val toastViewLazy = lazy { activity.findViewById<TextView>(R.id.incall_screen_toast)!! }
    /**
     * Bound to the looper of the thread that creates the manager, and every delayed hide is posted
     * through it.
     */
    private val handler = Handler()
    private var isShowing = false

    private val toastView: TextView
        get() = toastViewLazy.value

    private fun fadeOutToast() {
        toastView.animate().cancel()
        // The view's animator is shared, so setListener replaces whatever listener the last fade
        // left behind. GONE is applied only when this fade ends.
        toastView.animate()
            .alpha(0.0f)
            .setDuration(300)
            .setListener(object : Animator.AnimatorListener {

                override fun onAnimationCancel(p0: Animator) = Unit

                override fun onAnimationEnd(p0: Animator) {
                    toastView.visibility = View.GONE
                }

                override fun onAnimationRepeat(p0: Animator) = Unit

                override fun onAnimationStart(p0: Animator) = Unit
            })
    }

    private fun fadeInToast() {
        toastView.animate().cancel()
        toastView.animate()
            .alpha(1.0f)
            .setDuration(300)
            .setListener(object : Animator.AnimatorListener {
                override fun onAnimationCancel(p0: Animator) = Unit

                override fun onAnimationEnd(p0: Animator) = Unit

                override fun onAnimationRepeat(p0: Animator) = Unit

                // Made visible as the animation starts, so the fade-in can be seen rising from
                // alpha 0.
                override fun onAnimationStart(p0: Animator) {
                    toastView.visibility = View.VISIBLE
                }
            })
    }

    private fun setShowing(showing: Boolean) {
        // Only a change of state animates, so showing twice in a row just updates the text and the
        // timer.
        if (isShowing != showing) {
            Log.verbose(this, "isShowing: $isShowing -> $showing")
            isShowing = showing
            if (showing) {
                fadeInToast()
            } else {
                fadeOutToast()
            }
        }
    }

    override fun onStopUi() {
        toastView.visibility = View.GONE
        toastView.alpha = 0.0f
        isShowing = false
    }

    override fun onBackPressed() {
        handler.removeCallbacksAndMessages(null)
        toastView.animate().cancel()
    }

    fun showToast(text: String) {
        setShowing(true)
        // Set after setShowing, so an already visible toast simply swaps its text.
        toastView.text = text
        // Restarts the timer: calls at 0 ms and 2000 ms hide the toast at 5000 ms.
        handler.removeCallbacksAndMessages(null)
        handler.postDelayed({
            setShowing(false)
        }, 3000L)
    }
}
