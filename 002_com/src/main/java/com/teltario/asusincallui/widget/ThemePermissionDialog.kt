/*
 * Builds a permission-request dialog whose body is a custom inflated layout rather than the stock
 * title and message areas. The layout is inflated once and attached in init, and every setter
 * writes into a view looked up by id in that same layout.
 */
package com.teltario.asusincallui.widget

import android.app.AlertDialog
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.teltario.asusincallui.externalstate.ThemeState
import com.teltario.commonres.R

class ThemePermissionDialog {
  class Builder(context: Context, private val themeState: ThemeState) :
    ThemeAlertDialog.Builder(context, themeState) {
    private val context: Context = super.getContext()
    private val dialogView: View = LayoutInflater.from(this.context)
      .inflate(R.layout.asusres_permission_request_dialog_layout, null)

    init {
      setView(dialogView)
    }

    /**
     * The cast throws if the layout has no view with this id, because a missing view comes back as
     * null.
     */
    fun setIconResource(resId: Int) {
      val dialogIcon = dialogView.findViewById<View>(
        androidx.core.R.id.icon
      ) as ImageView
      dialogIcon.setImageResource(resId)
    }

    /**
     * Resolves the resource and delegates, so both overloads fill the same description view.
     */
    override fun setMessage(messsageId: Int): AlertDialog.Builder {
      return setMessage(context.getText(messsageId))
    }

    override fun setMessage(message: CharSequence?): AlertDialog.Builder {
      val dialogMessage: TextView =
        dialogView.findViewById<View>(R.id.description) as TextView
      dialogMessage.text = message
      return this
    }

    override fun setTitle(title: CharSequence): AlertDialog.Builder {
      val dialogTitle: TextView =
        dialogView.findViewById<View>(androidx.core.R.id.title) as TextView
      // Themed title text is used only while the theme is active
      dialogTitle.text = if (themeState.isDarkMode) themeState.colorizeTitle(title) else title
      // Returns this so calls chain like the stock builder.
      return this
    }
  }
}
