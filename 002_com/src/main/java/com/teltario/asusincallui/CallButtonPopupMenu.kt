/*
 * Shows CallButtonEntry items in a PopupMenu, using each entry's id as the menu item id. A
 * SparseArray maps those ids back to entries for clicks and updates. isShowing follows show,
 * dismiss and the popup's own dismiss callback.
 */
package com.teltario.asusincallui

import android.content.Context
import android.util.SparseArray
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.PopupMenu

class CallButtonPopupMenu(context: Context, anchor: View, gravity: Int) : PopupMenu.OnMenuItemClickListener, PopupMenu.OnDismissListener {

    private val entries = SparseArray<CallButtonEntry>()
    private val popupMenu: PopupMenu
    var isShowing = false
        private set

    init {
        val popup = PopupMenu(context, anchor, gravity)
        popup.setOnMenuItemClickListener(this)
        popup.setOnDismissListener(this)
        popupMenu = popup
    }

    fun dismiss() {
        popupMenu.dismiss()
        isShowing = false
    }

    /**
     * Replaces all items. If two entries share an id, both appear as items, but a click on either
     * reaches the entry added last.
     */
    fun setEntries(entries: List<CallButtonEntry>) {
        val menu = popupMenu.menu
        this.entries.clear()
        menu.clear()
        for (entry in entries) {
            this.entries.put(entry.id, entry)
            menu.add(Menu.NONE, entry.id, Menu.NONE, entry.getLabel())
                    .isEnabled = entry.isEnabled
        }
    }

    fun show() {
        popupMenu.show()
        isShowing = true
    }

    /**
     * Ignores entries that setEntries did not add.
     */
    fun updateEntry(entry: CallButtonEntry) {
        if (entries.get(entry.id) != null) {
            val item: MenuItem? = popupMenu.menu.findItem(entry.id)
            if (item != null) {
                item.title = entry.getLabel()
                item.isEnabled = entry.isEnabled
            }
        }
    }

    override fun onDismiss(menu: PopupMenu) {
        isShowing = false
    }

    /**
     * Returns true so the popup treats the click as handled.
     */
    override fun onMenuItemClick(item: MenuItem): Boolean {
        val entry = entries.get(item.itemId)
        Log.debug(this, "onMenuItemClick: " + entry.title)
        entry.performClick()
        return true
    }
}
