/*
 * Holds one call button's state and click listener, and chooses its display label.
 */
package com.teltario.asusincallui

class CallButtonEntry(val id: Int) {
    var title: String? = null
        get() = field ?: "UNNAMED_$id"

    var iconResId = 0
    var priority = 0
    var isEnabled = false
    var isCustomLabelEnabled = false
    var customLabel: String? = null
    var isChecked = false
    var listener: OnClickListener? = null
    var defaultLabel: String = ""


    /**
     * The custom label is used only when it is enabled and non-null; otherwise defaultLabel is
     * used. The title instead falls back to UNNAMED_ plus the id, for example UNNAMED_7.
     */
    fun getLabel(): String = run {
        var label = if (isCustomLabelEnabled) customLabel else null;
        if (label == null) {
            label = defaultLabel
        }

        label
    }

    fun performClick() {
        listener?.onClick(this)
    }

    interface OnClickListener {
        fun onClick(entry: CallButtonEntry)
    }

}
