/*
 * Shows the IVR numbers supplied by IvrNumberListLoader in a RecyclerView and lets the user act on
 * one through a dialog. The loader delivers the list to onLoadFinished, which replaces the adapter
 * contents. When read-contacts permission is held, it also registers an observer that asks the
 * adapter to refresh whenever contacts change. Tapping a row opens a dialog with a remove item
 * and, for entries linked to a contact, a view-profile item. selectedNumber and dialog together
 * track the one open dialog, and selectedNumber is saved so the dialog reappears after recreation.
 */
package com.teltario.asusincallui.ivr

import android.app.Activity
import android.app.Dialog
import android.content.DialogInterface
import android.content.Intent
import android.database.ContentObserver
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.provider.ContactsContract
import android.view.MenuItem
import androidx.loader.app.LoaderManager
import androidx.loader.content.Loader
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.teltario.asusincallui.BigTitleBaseActivity
import com.teltario.asusincallui.Log
import com.teltario.asusincallui.R
import com.teltario.asusincallui.util.PermissionsUtil
import com.teltario.asusincallui.widget.ThemeAlertDialog
import com.teltario.commonresx.AsusResxUtils

class IvrNumberListActivity : BigTitleBaseActivity(),
    LoaderManager.LoaderCallbacks<ArrayList<IvrNumber>>, IvrNumberListAdapter.OnItemClickCallback {

    companion object {
        private const val TAG = "IvrNumberListActivity"
        private const val ARG_SHOWING_IVR_NUMBER = "showingIvrNumber"
    }

    private val adapter by lazy {
        IvrNumberListAdapter(this, themeState, this)
    }

    /**
     * Found and wired on first access, which happens in onCreate after the layout has been
     * inflated into contentFrame. Any earlier access would find no view and throw on the !!.
     */
    private val recyclerView by lazy {
        findViewById<RecyclerView>(R.id.list)!!.apply {
            adapter = this@IvrNumberListActivity.adapter
            layoutManager = LinearLayoutManager(context)
            addItemDecoration(DividerItemDecoration(context, DividerItemDecoration.VERTICAL))
        }
    }

    // Indicating if this activity is currently observing the ContactsProvider
    private var observingContacts = false

    /**
     * Lazily created once, so the same instance is used for both registering and unregistering.
     */
    private val contactsObserver by lazy { ContactsDbObserver(adapter, Handler()) }

    private var dialog: Dialog? = null
    /**
     * The number whose dialog is open, or null. It is saved in onSaveInstanceState and read back
     * in onCreate.
     */
    private var selectedNumber: IvrNumber? = null


    // *********** Activity Override ***********

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        layoutInflater.inflate(R.layout.big_title_recyclerview_layout, contentFrame)

        collapsingToolbar.title = resources.getString(R.string.manage_ivr_number)
        toolbar.title = resources.getString(R.string.manage_ivr_number)
        AsusResxUtils.setupRecyclerView(recyclerView)
        LoaderManager.getInstance(this).initLoader(0, null, this)

        // Reopens the dialog that was showing before recreation. A saved null leaves no dialog
        // open.
        if (savedInstanceState != null) {
            val number = savedInstanceState.getParcelable<IvrNumber>(ARG_SHOWING_IVR_NUMBER)
            showNumberDialog(number)
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Dismisses any open dialog and unregisters the observer if it was registered.
        showNumberDialog(null)
        setObservingContacts(false)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            android.R.id.home -> {
                Log.v(TAG, "onOptionsItemSelected: android.R.id.home")
                finish()
                true
            }
            else -> super.onOptionsItemSelected(item)
        }

    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putParcelable(ARG_SHOWING_IVR_NUMBER, selectedNumber)
    }


    // *********** LoaderManager.LoaderCallbacks<ArrayList<IvrNumber>> ***********

    override fun onCreateLoader(id: Int, args: Bundle?): Loader<ArrayList<IvrNumber>> {
        Log.v(TAG, "onCreateLoader: id=$id")
        return IvrNumberListLoader(this)
    }

    override fun onLoadFinished(
        loader: Loader<ArrayList<IvrNumber>>,
        data: ArrayList<IvrNumber>
    ) {
        Log.v(TAG, "onLoadFinished")
        // The list is cleared first so that each delivery replaces the whole list rather than
        // appending to it.
        adapter.clearNumbers()
        adapter.addNumbers(data)
        // We register ContentObserver only with the permission granted
        if (PermissionsUtil.hasReadContactsPermission(this)) {
            setObservingContacts(true)
        }
    }

    override fun onLoaderReset(loader: Loader<ArrayList<IvrNumber>>) {
        Log.v(TAG, "onLoaderReset")
        adapter.clearNumbers()
        setObservingContacts(false)
    }


    // *********** IvrNumberListAdapter ***********

    override fun onItemClick(position: Int, number: IvrNumber) {
        Log.v(TAG, "onItemClick: position=$position")
        showNumberDialog(number)
    }


    // *********** Helper Methods ***********

    private fun setObservingContacts(enabled: Boolean) {
        // This guard keeps register and unregister paired. Repeated onLoadFinished calls register
        // only once, and unregistering is skipped if the observer was never registered.
        if (observingContacts != enabled) {
            if (enabled) {
                Log.v(TAG, "Start observing the ContactsProvider")
                // Passing true also reports changes on URIs below the Contacts URI.
                contentResolver.registerContentObserver(
                    ContactsContract.Contacts.CONTENT_URI,
                    true,
                    contactsObserver
                )
            } else if (!enabled) {
                Log.v(TAG, "stop observing the ContactsProvider")
                contentResolver.unregisterContentObserver(contactsObserver)
            }
            observingContacts = enabled
        }
    }

    private fun showNumberDialog(number: IvrNumber?) {
        // Uses data-class equality, so only number and subId count. Passing the number already
        // shown does nothing, and passing null dismisses the current dialog and clears the
        // selection.
        if (selectedNumber != number) {
            dialog?.dismiss()
            if (number != null) {
                showItemsDialog(number)
            }
            selectedNumber = number
        }
    }

    private fun showItemsDialog(number: IvrNumber) {
        val adapter = IvrDialogItemAdapter(this, number)
        val themeState = themeState
        dialog = ThemeAlertDialog.Builder(this, themeState)
            .setTitle(number.toString())
            .setItems(adapter.labels, adapter)
            .setOnDismissListener {
                // The identity check ignores the dismissal of a dialog that has already been
                // replaced. This way, closing an old dialog cannot clear the selection belonging
                // to a newer one.
                if (it == dialog) {
                    dialog = null
                    // Clears selectedNumber so that tapping the same number again reopens the
                    // dialog and a recreation does not restore a closed one.
                    showNumberDialog(null)
                }
            }
            .show()
    }


    // *********** Nested Classes ***********

    private class ContactsDbObserver(
        private val adapter: IvrNumberListAdapter,
        handler: Handler
    ) : ContentObserver(handler) {

        override fun onChange(selfChange: Boolean, uri: Uri?) {
            Log.v(TAG, "onChange")
            adapter.refresh()
        }
    }

    private class IvrDialogItemAdapter(
        private val activity: Activity,
        private val ivrNumber: IvrNumber
    ) : DialogInterface.OnClickListener {

        private val items: ArrayList<Item>
        val labels: Array<String>

        init {
            // Remove is always item 0. View profile is appended only for entries linked to a
            // contact, so there are one or two items.
            val list = ArrayList<Item>(2)

            val text1 = activity.getString(R.string.remove_from_list)
            list.add(Item(text1, ::removeFromList))

            if (ivrNumber.contact) {
                val text2 = activity.getString(R.string.view_contact_profile)
                list.add(Item(text2, ::viewContactProfile))
            }

            items = list
            labels = items.map { it.text }.toTypedArray()
        }

        override fun onClick(dialog: DialogInterface?, which: Int) {
            // which is an index into labels, and labels were built from items in the same order,
            // so it selects the matching action.
            items[which].onClick()
        }

        private fun removeFromList() {
            Log.v(TAG, "onRemoveFromListClicked: ${Log.redact(ivrNumber)}")
            // Only the number string is passed, not subId.
            IvrDbHelper.getInstance(activity).asyncDeleteNumber(ivrNumber.number)
        }

        private fun viewContactProfile() {
            Log.v(TAG, "onViewContactProfileClicked: ${Log.redact(ivrNumber)}")
            // Builds a contact lookup URI from the stored contactId and lookupKey.
            val uri = ContactsContract.Contacts.getLookupUri(
                ivrNumber.contactId, ivrNumber.lookupKey
            )
            val intent = Intent(Intent.ACTION_VIEW, uri)
            // Starts the intent only when some activity can handle it, which avoids an
            // ActivityNotFoundException when none is installed.
            if (intent.resolveActivity(activity.packageManager) != null) {
                activity.startActivity(intent)
            }
        }

        private data class Item(val text: String, val onClick: () -> Unit)
    }
}
