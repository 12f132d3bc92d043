/*
 * Shows a bottom sheet of the call audio routes that AudioModeProvider reports as supported and
 * applies the route the user taps. The sheet lists one row per Bluetooth device, then wired
 * headset, earpiece and speaker. Rows are rebuilt into one shared ArrayList that the adapter reads
 * directly, so refilling it and notifying the adapter is enough to redraw. The fragment registers
 * as a provider listener when the dialog shows and unregisters on dismiss, so route and device
 * changes refresh or close the sheet only while it is on screen. Tapping a row records an
 * analytics event, sets the audio mode and dismisses the sheet.
 */
package com.teltario.asusincallui.component

import android.app.Dialog
import android.bluetooth.BluetoothDevice
import android.content.Context
import android.content.DialogInterface
import android.os.Bundle
import android.telecom.CallAudioState
import android.view.ContextThemeWrapper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.BaseAdapter
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.ListView
import android.widget.TextView
import androidx.annotation.DrawableRes
import com.teltario.asusincallui.AnalyticsTracker.Event
import com.teltario.asusincallui.AudioModeProvider
import com.teltario.asusincallui.InCallActivity
import com.teltario.asusincallui.InCallPresenter
import com.teltario.asusincallui.Log
import com.teltario.asusincallui.R
import com.teltario.asusincallui.util.AudioUtil
import com.teltario.asusincallui.util.PermissionsUtil
import com.teltario.commonresx.AsusResxUtils
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.bottomsheet.BottomSheetDialogFragment

class SelectAudioBottomSheetDialogFragment : BottomSheetDialogFragment(),
    DialogInterface.OnShowListener, AudioModeProvider.AudioModeListener,
    AdapterView.OnItemClickListener {

    /**
     * Resolved on first use, so the provider singleton is not fetched when the fragment is
     * constructed.
     */
    private val audioModeProviderLazy = lazy { AudioModeProvider.getInstance() }

    // Wired headset and earpiece both select the combined wired-or-earpiece route
    private val wiredHeadsetItemLazy = lazy {
        AudioItem(
            CallAudioState.ROUTE_WIRED_OR_EARPIECE,
            Event.BUTTON_CLICKED_AUDIO_WIRED_HEADSET,
            R.drawable.asus_call_button_btn_wired_headset,
            getString(R.string.audio_mode_wired_headset)
        )
    }
    /**
     * These items call getString, so they are built only when a rebuild first adds them, after the
     * fragment is attached.
     */
    private val speakerItemLazy = lazy {
        AudioItem(
            CallAudioState.ROUTE_SPEAKER,
            Event.BUTTON_CLICKED_AUDIO_SPEAKER,
            R.drawable.asus_call_button_btn_speaker,
            getString(R.string.speaker)
        )
    }
    /**
     * Uses the same route as the wired headset item but has its own icon, label and analytics
     * event.
     */
    private val earpieceItemLazy = lazy {
        AudioItem(
            CallAudioState.ROUTE_WIRED_OR_EARPIECE,
            Event.BUTTON_CLICKED_AUDIO_EARPIECE,
            R.drawable.asus_call_button_btn_earpiece,
            getString(R.string.audio_mode_earpiece)
        )
    }
    /**
     * First access fills audioItems before wrapping it. The adapter keeps that same list instance,
     * so later rebuilds show up without a new adapter.
     */
    private val listAdapterLazy = lazy {
        buildAudioItems()
        ListAdapter(themeContext, audioItems)
    }

    /**
     * Passes true to getThemeResId unless the host is an InCallActivity in dark mode. The wrapper
     * themes both the sheet layout and every list row.
     */
    private val themeContextLazy = lazy {
        val context = requireContext()
        val activity = requireActivity()
        val style = AsusResxUtils.getThemeResId(
            context,
            !(activity is InCallActivity && activity.themeState.isDarkMode)
        )
        ContextThemeWrapper(context, style)
    }

    /**
     * The order of this list is the order shown, and onItemClick indexes it with the clicked
     * position.
     */
    private val audioItems = ArrayList<AudioItem>()
    /**
     * Snapshot of the Bluetooth devices from the last rebuild, compared in
     * onSupportedBluetoothDevicesChanged. It stays null until the first rebuild.
     */
    private var btDevices: Collection<BluetoothDevice>? = null
    /**
     * Holds the provider's supported route mask from the last rebuild, and onAudioRouteChanged
     * compares incoming routes against it. Null means no rebuild has run yet.
     */
    private var selectedRoute: Int? = null

    private val audioModeProvider: AudioModeProvider
        get() = audioModeProviderLazy.value

    private val earpieceItem: AudioItem
        get() = earpieceItemLazy.value

    private val listAdapter: ListAdapter
        get() = listAdapterLazy.value

    private val speakerItem: AudioItem
        get() = speakerItemLazy.value

    private val themeContext: ContextThemeWrapper
        get() = themeContextLazy.value

    private val wiredHeadsetItem: AudioItem
        get() = wiredHeadsetItemLazy.value

    /**
     * Refills the shared list in place and notifies the adapter. Both listener callbacks use it.
     */
    private fun refreshAudioList() {
        buildAudioItems()
        listAdapter.notifyDataSetChanged()
    }

    private fun buildAudioItems() {
        selectedRoute = audioModeProvider.supportedRouteMask
        btDevices = audioModeProvider.supportedBluetoothDevices
        // Cleared before refilling, so repeated rebuilds never duplicate rows.
        audioItems.clear()

        if (audioModeProvider.isRouteSupported(CallAudioState.ROUTE_BLUETOOTH)) {
            // Adds one row per supported device, each carrying its device so setAudioMode can
            // target it. For example, two devices give two Bluetooth rows ahead of the fixed
            // routes.
            for (bluetoothDevice in audioModeProvider.supportedBluetoothDevices) {

                // When the permission check returns true, the device name is used; otherwise the
                // generic Bluetooth label is used. A null name also falls back to that label
                // below.
                val str =
                    if (PermissionsUtil.needsBluetoothConnectPermission(requireContext()))
                        bluetoothDevice.name
                    else getString(R.string.audio_mode_bluetooth)

                audioItems.add(
                    AudioItem(
                        CallAudioState.ROUTE_BLUETOOTH,
                        Event.BUTTON_CLICKED_AUDIO_BLUETOOTH,
                        R.drawable.asus_call_button_btn_bluetooth,
                        str ?: getString(R.string.audio_mode_bluetooth),
                        bluetoothDevice
                    )
                )
            }
        }
        // The fixed items are the same instances on every rebuild and are added after the
        // Bluetooth rows, in headset, earpiece, speaker order.
        if (audioModeProvider.isRouteSupported(CallAudioState.ROUTE_WIRED_HEADSET)) {
            audioItems.add(wiredHeadsetItem)
        }
        if (audioModeProvider.isRouteSupported(CallAudioState.ROUTE_EARPIECE)) {
            audioItems.add(earpieceItem)
        }
        if (audioModeProvider.isRouteSupported(CallAudioState.ROUTE_SPEAKER)) {
            audioItems.add(speakerItem)
        }
    }

    override fun onCreateView(
        layoutInflater: LayoutInflater,
        viewGroup: ViewGroup?,
        bundle: Bundle?
    ): View {
        // Inflated through the themed wrapper rather than the supplied inflater, so the sheet
        // takes the theme chosen in themeContext.
        val inflate = LayoutInflater.from(themeContext).inflate(
            R.layout.select_audio_bottom_sheet_dialog,
            viewGroup,
            false
        )
        val cancelButton =
            inflate.findViewById<ImageButton>(R.id.select_audio_bottom_sheet_dialog_cancel)!!
        cancelButton.setOnClickListener {
            dismiss()
        }
        val listView = inflate.findViewById<ListView>(R.id.select_audio_bottom_sheet_dialog_list)!!
        // First access here builds the initial item list.
        listView.adapter = listAdapter
        listView.onItemClickListener = this

        return inflate
    }

    override fun onAudioRouteChanged(oldRoute: Int, newRoute: Int) {
        val selectedRoute = selectedRoute
        // A route that differs from the stored value is handled, and so is any route that arrives
        // before a rebuild. A matching route is ignored.
        if (selectedRoute == null || newRoute != selectedRoute) {
            // While Bluetooth is still supported, the rows are refreshed; otherwise the sheet
            // closes. Closing allows state loss because this callback can arrive after the host
            // has saved its state.
            if (audioModeProvider.isRouteSupported(CallAudioState.ROUTE_BLUETOOTH)) {
                refreshAudioList()
            } else {
                dismissAllowingStateLoss()
            }
        }
    }

    override fun onCreateDialog(bundle: Bundle?): Dialog {
        val dialog = super.onCreateDialog(bundle)
        val window = dialog.window
        if (window != null) {

            window.decorView?.let {
                // Clears only the light status bar bit by masking with its inverse, so every other
                // flag keeps its value.
                val systemUiVisibility = it.systemUiVisibility
                // Drop the light status bar flag from the dialog window
                @Suppress("DEPRECATION")
                it.systemUiVisibility = systemUiVisibility and View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR.inv()
            }

        }
        // onShow runs once the dialog is displayed; it expands the sheet and starts listening.
        dialog.setOnShowListener(this)
        return dialog
    }

    override fun onDismiss(dialogInterface: DialogInterface) {
        super.onDismiss(dialogInterface)
        Log.verbose(this, "onDismiss")
        // Pairs with addListener in onShow, so no callbacks reach a dismissed sheet.
        audioModeProvider.removeListener(this)
    }

    override fun onItemClick(adapterView: AdapterView<*>?, view: View?, i: Int, j: Long) {
        // Positions map straight into audioItems because the adapter serves that same list.
        val item = audioItems[i]
        Log.verbose(this, "onItemClick: route=${item.route}, text=${item.text}")
        InCallPresenter.getInstance().analyticsTracker.trackEvent(item.analyticsEvent)
        audioModeProvider.setAudioMode(item.route, item.btDevice)
        dismiss()
    }

    override fun onShow(dialogInterface: DialogInterface) {
        Log.verbose(this, "onShow")
        if (dialogInterface is BottomSheetDialog) {
            // Expanded fully so every row is visible without dragging the sheet up.
            dialogInterface.behavior.state = BottomSheetBehavior.STATE_EXPANDED
        }

        audioModeProvider.addListener(this)
    }

    override fun onSupportedBluetoothDevicesChanged(collection: Collection<BluetoothDevice>) {
        val btDevices = btDevices
        // A null snapshot counts as empty, so any non-empty collection before the first rebuild
        // triggers a refresh. An unchanged set of devices skips the rebuild.
        if (AudioUtil.haveSameDevices(collection, btDevices ?: emptyList<BluetoothDevice>())) {
            return
        }
        refreshAudioList()
    }

    /**
     * btDevice is set only for Bluetooth rows; the fixed routes leave it null.
     */
    private data class AudioItem(
        val route: Int,
        val analyticsEvent: Event,
        @DrawableRes val iconResId: Int,
        val text: String,
        val btDevice: BluetoothDevice? = null
    )

    /**
     * Reads the fragment's own list rather than a copy, so it reflects each rebuild after
     * notifyDataSetChanged.
     */
    private class ListAdapter(
        private val context: Context,
        private val audioItems: ArrayList<AudioItem>
    ) : BaseAdapter() {

        override fun getCount(): Int = audioItems.size

        override fun getItem(position: Int): Any = audioItems[position]

        /**
         * Ids are plain positions, because rows have no stable identity across rebuilds.
         */
        override fun getItemId(position: Int): Long = position.toLong()

        override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
            // Reuses a recycled row when the ListView offers one and inflates only otherwise. Icon
            // and text are reset every time, so a reused row shows its new item.
            val inflate = convertView ?: LayoutInflater.from(context).inflate(
                R.layout.select_audio_bottom_sheet_dialog_list_item,
                parent,
                false
            )

            val imageView =
                inflate.findViewById<ImageView>(R.id.select_audio_bottom_sheet_dialog_list_item_icon)!!
            val textView =
                inflate.findViewById<TextView>(R.id.select_audio_bottom_sheet_dialog_list_item_text)!!

            val audioItem = audioItems[position]

            imageView.setImageResource(audioItem.iconResId)
            textView.text = audioItem.text

            return inflate
        }
    }
}
