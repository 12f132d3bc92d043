/*
 * Opens the audio route picker as a tagged dialog fragment on the activity's support fragment
 * manager, then finds it again by that tag to check it or close it. showSelectAudio does nothing
 * while the tagged dialog is on screen. showNow adds the fragment synchronously, so the tag lookup
 * sees it at once.
 */
package com.teltario.asusincallui.component

import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentManager
import com.teltario.asusincallui.InCallActivity

class SelectAudioUi(private val activity: InCallActivity) : InCallActivityComponent {

    private val fragmentManagerLazy = lazy { activity.supportFragmentManager }

    private val selectAudioFragment: DialogFragment?
        get() = fragmentManager.findFragmentByTag(FRAG_TAG_SELECT_AUDIO) as? DialogFragment

    private val fragmentManager: FragmentManager
        get() = fragmentManagerLazy.value

    private val isSelectAudioShowing: Boolean
        get() = selectAudioFragment?.dialog?.isShowing ?: false

    override fun onCallStarted() {
        // Closes any open picker when a call starts, unless currentScreen equals 2.
        if (activity.currentScreen != 2) {
            selectAudioFragment?.dismiss()
        }
    }

    fun showSelectAudio() {
        if (isSelectAudioShowing) {
            return
        }
        SelectAudioBottomSheetDialogFragment().showNow(fragmentManager, FRAG_TAG_SELECT_AUDIO)
    }

    companion object {
        private const val FRAG_TAG_SELECT_AUDIO = "tag_select_audio_fragment"
    }
}
