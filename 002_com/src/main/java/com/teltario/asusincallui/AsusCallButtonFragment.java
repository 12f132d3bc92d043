/*
 * Fragment that shows the in-call control buttons and turns their clicks into presenter calls.
 * Each button is a CallButtonEntry made on first use by getEntry and cached by integer id;
 * updateButtons sends the first six of the presenter's ids to the pager adapter and the rest, plus
 * an optional end-all entry, to an overflow popup. Clicks on the fixed views are mapped to entry
 * ids in onClick(View) and then handled by onClick(CallButtonEntry), the one place that calls the
 * presenter and logs analytics events. Audio state from setAudioState is stored in fields that
 * decide the audio button's icon, label and click action. View references are set in onCreateView
 * and cleared in onDestroyView, so several methods check them for null first.
 */
package com.teltario.asusincallui;

import android.Manifest;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.Icon;
import android.os.Bundle;
import android.telecom.CallAudioState;
import android.text.format.DateUtils;
import android.util.SparseArray;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.HapticFeedbackConstants;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.viewpager.widget.ViewPager;

import com.teltario.asusincallui.callrecording.AsusCallRecordingManager;
import com.teltario.asusincallui.util.AudioUtil;
import com.teltario.asusincallui.util.PermissionsUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

public class AsusCallButtonFragment
        extends BaseFragment<AsusCallButtonPresenter, AsusCallButtonPresenter.CallButtonUi>
        implements AsusCallButtonPresenter.CallButtonUi,
        View.OnClickListener,
        CallButtonEntry.OnClickListener {

    /**
     * Entries cached by id; 14 is only the starting capacity, and ids up to 15 are used. The cache
     * is cleared in onDestroyView, so entries and their labels are rebuilt on the next view.
     */
    private SparseArray<CallButtonEntry> entries = new SparseArray<>(14);
    private CallButtonPagerAdapter pagerAdapter;
    private CallButtonPopupMenu popupMenu;

    private View rootView;
    private ViewPager buttonsPager;
    private ViewGroup indicatorsContainer;
    private View dialpadButton;
    private View endButton;
    private ImageView audioButton;
    private View buttonsMenuContainer;

    /**
     * Both route fields start at -1, which has every bit set, so isRouteActive and
     * isRouteSupported return true for any route until setAudioState runs; for example -1 &
     * ROUTE_SPEAKER (8) is non-zero.
     */
    private int currentAudioRoute = -1;
    private int supportedAudioRoutes = -1;
    private boolean isMenuMode = false;
    private BluetoothDevice activeBluetoothDevice = null;
    /**
     * Starts as an empty list rather than null so the first comparison in setAudioState has a
     * collection to compare against.
     */
    private Collection<BluetoothDevice> supportedBluetoothDevices = Collections.emptyList();
    private boolean isDialpadShown = false;
    /**
     * Stays true until setButtonLayout reports a grid with zero rows or columns.
     */
    private boolean isPagingAvailable = true;

    /**
     * One list instance, cleared and refilled by updateButtons; the popup is handed this same list
     * in showOverflowMenu and updateMenuVisibility.
     */
    private List<CallButtonEntry> overflowEntries = new ArrayList<>();
    /**
     * Registered while the fragment is being constructed, as the androidx result API requires
     * before the fragment is created; the permission result is passed on to
     * onBluetoothPermissionResult.
     */
    private ActivityResultLauncher bluetoothPermissionLauncher = registerForActivityResult(
            new ActivityResultContracts.RequestPermission(),
            result -> onBluetoothPermissionResult(result));

    /**
     * Returns the cached entry for an id, or builds and caches one. Ids 0 to 15 each get a title;
     * ids 7, 10 and 15 back the fixed views and get only a title, and id 0 gets its icon and label
     * later from updateAudioButtons. Any other id gets an entry with only its id and this fragment
     * as listener. requireContext throws when the fragment is detached, so the first call for an
     * id that loads a label must happen while attached.
     */
    private CallButtonEntry getEntry(int id) {
        CallButtonEntry entry = entries.get(id);

        if (entry == null) {
            entry = new CallButtonEntry(id);
            entry.setListener(this);

            if (id == 0) {
                entry.setTitle("BUTTON_AUDIO");
                entry.setChecked(true);
            } else if (id == 1) {
                entry.setTitle("BUTTON_MUTE");
                entry.setPriority(R.drawable.asus_call_button_btn_mute);
                entry.setDefaultLabel(requireContext().getString(R.string.onscreenMuteText));
                entry.setChecked(true);
            } else if (id == 2) {
                entry.setTitle("BUTTON_HOLD");
                entry.setPriority(R.drawable.asus_call_button_ic_hold_on);
                entry.setDefaultLabel(requireContext().getString(R.string.hold_call));
                entry.setChecked(true);
                // Second label for the hold entry, paired with setCustomLabelEnabled, which
                // setButtonChecked flips when the call is held.
                entry.setCustomLabel(requireContext().getString(R.string.resume_call));
            } else if (id == 3) {
                entry.setTitle("BUTTON_SWAP");
                entry.setPriority(R.drawable.asus_call_button_btn_swap);
                entry.setDefaultLabel(requireContext().getString(R.string.onscreenSwapCallsText));
                entry.setChecked(false);
            } else if (id == 4) {
                entry.setTitle("BUTTON_ADD_CALL");
                entry.setPriority(R.drawable.asus_call_button_btn_add_call);
                entry.setDefaultLabel(requireContext().getString(R.string.onscreenAddCallText));
                entry.setChecked(false);
            } else if (id == 5) {
                entry.setTitle("BUTTON_MERGE");
                entry.setPriority(R.drawable.asus_call_button_btn_merge_calls);
                entry.setDefaultLabel(requireContext().getString(R.string.onscreenMergeCallsText));
                entry.setChecked(false);
            } else if (id == 7) {
                entry.setTitle("BUTTON_DIALPAD");
            } else if (id == 10) {
                entry.setTitle("BUTTON_END_CALL");
            } else if (id == 8) {
                entry.setTitle("BUTTON_SWAP_CONFERENCE_CALL");
                entry.setPriority(R.drawable.asus_call_button_btn_swap);
                entry.setDefaultLabel(requireContext().getString(R.string.onscreenSwapCallsText));
                entry.setChecked(false);
            } else if (id == 11) {
                entry.setTitle("BUTTON_END_ALL_CALLS");
                entry.setDefaultLabel(requireContext().getString(R.string.onscreenEndCallText));
                entry.setChecked(false);
            } else if (id == 9) {
                entry.setTitle("BUTTON_AUTO_REDIAL");
                entry.setPriority(R.drawable.asus_call_button_btn_auto_redial);
                entry.setDefaultLabel(requireContext().getString(R.string.auto_redial));
                entry.setChecked(true);
            } else if (id == 12) {
                entry.setTitle("BUTTON_CONTACTS");
                entry.setPriority(R.drawable.asus_call_button_btn_contacts);
                entry.setDefaultLabel(requireContext().getString(R.string.onscreenContactsText));
                entry.setChecked(false);
            } else if (id == 13) {
                entry.setTitle("BUTTON_VIDEO");
                entry.setPriority(R.drawable.asus_video_btn_camera);
                entry.setDefaultLabel(requireContext().getString(R.string.incall_label_videocall));
                entry.setChecked(false);
            } else if (id == 14) {
                entry.setTitle("BUTTON_TRANSLATION");
                entry.setPriority(R.drawable.asus_translation_btn_switch_language);
                entry.setDefaultLabel(requireContext().getString(R.string.asus_call_btn_translation_text));
                entry.setChecked(false);
            } else if (id == 15) {
                entry.setTitle("BUTTON_MENU");
            } else if (id == 6) {
                entry.setTitle("BUTTON_CALL_RECORDING");
                entry.setPriority(R.drawable.asus_call_button_btn_call_recording);
                // The recording entry is the only one given both a drawable through setPriority
                // and a separate icon resource.
                entry.setIconResId(R.drawable.asus_call_button_btn_call_recording_split_point);
                entry.setDefaultLabel(requireContext().getString(R.string.callRecordingOnscreenText));
                entry.setChecked(true);
            }

            entries.put(id, entry);
        }

        return entry;
    }

    /**
     * Bitmask test, so a combined route matches any of its bits: ROUTE_WIRED_OR_EARPIECE (5) is
     * active when the current route is earpiece (1) or wired headset (4).
     */
    private boolean isRouteActive(int route) {
        return (currentAudioRoute & route) != 0;
    }

    private boolean isRouteSupported(int route) {
        return (supportedAudioRoutes & route) != 0;
    }

    /**
     * Callback for the Bluetooth permission request made from onClick. On a grant, the pager's
     * audio entry is redrawn first so it can show the device name. Granted or not, the deferred
     * click is then carried out.
     */
    private void onBluetoothPermissionResult(Boolean result) {
        if (result) {
            updateAudioButtons(false);
        }
        onAudioButtonClicked();
    }

    /**
     * In menu mode the click opens the host activity's route selector. Otherwise it toggles: when
     * speaker (8) is active it asks for ROUTE_WIRED_OR_EARPIECE and logs the headset event if the
     * wired headset bit (4) is supported, else the earpiece event. In any other state it switches
     * to speaker.
     */
    private void onAudioButtonClicked() {
        Log.d(this, "onAudioButtonClicked: " +
                CallAudioState.audioRouteToString(supportedAudioRoutes));

        if (isMenuMode) {
            ((InCallActivity) requireActivity()).showAudioRouteSelector();
        } else if (isRouteActive(CallAudioState.ROUTE_SPEAKER)) {
            getPresenter().setAudioRoute(CallAudioState.ROUTE_WIRED_OR_EARPIECE);
            if (isRouteSupported(CallAudioState.ROUTE_WIRED_HEADSET)) {
                InCallPresenter.getInstance().getAnalyticsTracker().trackEvent(
                        AnalyticsTracker.Event.BUTTON_CLICKED_AUDIO_WIRED_HEADSET);
            } else {
                InCallPresenter.getInstance().getAnalyticsTracker().trackEvent(
                        AnalyticsTracker.Event.BUTTON_CLICKED_AUDIO_EARPIECE);
            }
        } else {
            getPresenter().setAudioRoute(CallAudioState.ROUTE_SPEAKER);
            InCallPresenter.getInstance().getAnalyticsTracker().trackEvent(
                    AnalyticsTracker.Event.BUTTON_CLICKED_AUDIO_SPEAKER);
        }
    }

    /**
     * Keeps entry 7's flag and the fixed dialpad view in step; onClick reads that flag to decide
     * whether the next click shows or hides the dialpad.
     */
    private void setDialpadSelected(boolean selected) {
        getEntry(7).setCustomLabelEnabled(selected);
        if (dialpadButton != null) {
            dialpadButton.setSelected(selected);
        }
    }

    private void showOverflowMenu() {
        // The popup is built once per view and reused. Its entries are reset on every show.
        if (popupMenu == null) {
            Context menuContext = new ContextThemeWrapper(getActivity(),
                    R.style.CallButtonMenuStyle);
            // Needs rootView, so this only works while the view exists; onDestroyView drops the
            // popup so a new view gets a popup anchored in its own layout.
            View anchor = rootView.findViewById(R.id.alignSpace);
            popupMenu = new CallButtonPopupMenu(menuContext, anchor, Gravity.END);
        }

        popupMenu.setEntries(overflowEntries);
        popupMenu.show();
    }

    /**
     * Picks a label and icon for the current audio state and draws them on one of two targets. In
     * menu mode Bluetooth wins over speaker, then wired headset, then earpiece; in toggle mode the
     * speaker label and icon are always used. With hasUpgradeVideoCallButton true the fixed
     * audioButton gets the icon; otherwise pager entry 0 gets both icon and label.
     */
    private void updateAudioButtons(boolean hasUpgradeVideoCallButton) {
        String label;
        int icon;

        if (isMenuMode) {
            Log.d(this, "updateAudioButtons - popup menu mode");

            if (isRouteActive(CallAudioState.ROUTE_BLUETOOTH)) {
                Log.verbose(this, "updateAudioButtons: ROUTE_BLUETOOTH");
                // BluetoothDevice.getName needs the BLUETOOTH_CONNECT permission on newer
                // platforms, so without it, or with no active device or a null name, the generic
                // Bluetooth label is used instead.
                label = PermissionsUtil.hasBluetoothConnectPermission(requireContext())
                        ? (activeBluetoothDevice != null ? activeBluetoothDevice.getName() : null)
                        : null;
                icon = R.drawable.asus_call_button_btn_bluetooth_more;
                if (label == null) {
                    label = requireContext().getString(R.string.audio_mode_bluetooth);
                }
            } else if (isRouteActive(CallAudioState.ROUTE_SPEAKER)) {
                Log.verbose(this,"updateAudioButtons: ROUTE_SPEAKER");
                label = requireContext().getString(R.string.speaker);
                icon = R.drawable.asus_call_button_btn_speaker_more;
            } else if (isRouteActive(CallAudioState.ROUTE_WIRED_HEADSET)) {
                Log.verbose(this,"updateAudioButtons: ROUTE_WIRED_HEADSET");
                label = requireContext().getString(R.string.audio_mode_wired_headset);
                icon = R.drawable.asus_call_button_btn_wired_headset_more;
            } else {
                Log.verbose(this,"updateAudioButtons: ROUTE_EARPIECE");
                label = requireContext().getString(R.string.audio_mode_earpiece);
                icon = R.drawable.asus_call_button_btn_earpiece_more;
            }
        } else {
            Log.verbose(this,"updateAudioButtons - speaker toggle mode");
            label = requireContext().getString(R.string.speaker);
            icon = R.drawable.asus_call_button_btn_speaker;
        }

        if (hasUpgradeVideoCallButton) {
            // Skipped when detached, because loading the drawable needs a context.
            if (getContext() != null) {
                Icon ic = Icon.createWithResource(getContext(), icon);
                Drawable dw = ic.loadDrawable(getContext());
                audioButton.setImageDrawable(dw);
            }
        } else {
            CallButtonEntry audioEntry = getEntry(0);
            audioEntry.setPriority(icon);
            audioEntry.setDefaultLabel(label);
            pagerAdapter.updateButton(audioEntry);
        }
    }

    /**
     * The pager shows only when the grid has rows and columns and the dialpad is not covering the
     * buttons.
     */
    private void updateButtonsPagerEnabled() {
        pagerAdapter.setPagerVisible(isPagingAvailable && !isDialpadShown);
    }

    /**
     * An open popup is refreshed with the current overflow list, or dismissed when that list is
     * empty or the fragment is hidden. The menu button container shows only when there are
     * overflow entries and no dialpad; for example, five ids with end-all unsupported leave the
     * list empty and hide it.
     */
    private void updateMenuVisibility() {
        if (popupMenu != null && popupMenu.isShowing()) {
            if (!overflowEntries.isEmpty() && !isHidden()) {
                popupMenu.setEntries(overflowEntries);
            } else {
                popupMenu.dismiss();
            }
        }
        buttonsMenuContainer.setVisibility(
                !overflowEntries.isEmpty() && !isDialpadShown
                        ? View.VISIBLE : View.GONE);
    }

    /**
     * Splits the presenter's ordered ids by position. With eight ids, indexes 0 to 5 go to the
     * pager and indexes 6 and 7 to the overflow list. The overflow list is filled before
     * updateMenuVisibility runs, so an open popup is refreshed with the new entries.
     */
    @Override
    public void updateButtons(List<Integer> ids, boolean hasUpgradeVideoCallButton) {
        List<CallButtonEntry> newEntries = new ArrayList<>();
        overflowEntries.clear();
        for (int i = 0; i < ids.size(); i++) {
            CallButtonEntry nextEntry = getEntry(ids.get(i));
            // The first six buttons go to the pager, the rest to the overflow menu.
            if (i < 6) {
                newEntries.add(nextEntry);
            } else {
                overflowEntries.add(nextEntry);
            }
        }

        // The end-all entry is always appended after the presenter's ids, so it is the last
        // overflow item when the platform supports it.
        if (AsusUtils.isEndAllCallSupported(requireContext())) {
            overflowEntries.add(getEntry(11));
        }

        updateMenuVisibility();

        if (pagerAdapter != null) {
            pagerAdapter.updateEntries(newEntries, hasUpgradeVideoCallButton);
        }
    }

    /**
     * Runs after onCreateView, so the pager adapter and menu container exist when the stored
     * paging and dialpad flags are applied.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        Log.verbose(this, "onActivityCreated()");
        super.onActivityCreated(savedInstanceState);
        updateButtonsPagerEnabled();
        updateMenuVisibility();
    }

    /**
     * The first argument is stored as the dialpad-shown flag before the two updates run, because
     * both of them read it.
     */
    @Override
    public void onInCallEventChanged(boolean isInConfMode, boolean canSwapConf) {
        setDialpadSelected(isInConfMode);
        isDialpadShown = isInConfMode;
        updateButtonsPagerEnabled();
        updateMenuVisibility();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.verbose(this, "onCreate()");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        Log.verbose(this, "onCreateView()");
        Log.beginTrace(this, "onCreateView");

        rootView = inflater.inflate(R.layout.asus_call_button_fragment, container, false);
        indicatorsContainer = rootView.findViewById(R.id.indicators);
        buttonsPager = rootView.findViewById(R.id.buttonsPager);
        // The adapter gets the pager and the indicator container and is also registered as the
        // page-change listener, so it hears about page changes.
        pagerAdapter = new CallButtonPagerAdapter(getContext(), buttonsPager, indicatorsContainer);

        buttonsPager.setAdapter(pagerAdapter);
        buttonsPager.addOnPageChangeListener(pagerAdapter);

        dialpadButton = rootView.findViewById(R.id.dialpadButton);
        dialpadButton.setOnClickListener(this);

        endButton = rootView.findViewById(R.id.endButton);
        endButton.setOnClickListener(this);
        // With haptics disabled on the end button, the performHapticFeedback call in onClick(View)
        // has no effect for it, because that overload honours the view's setting.
        endButton.setHapticFeedbackEnabled(false);

        audioButton = rootView.findViewById(R.id.audioButton);
        audioButton.setOnClickListener(this);

        buttonsMenuContainer = rootView.findViewById(R.id.buttonsMenuContainer);
        ImageButton buttonsMenuButton = rootView.findViewById(R.id.buttonsMenu);
        buttonsMenuButton.setOnClickListener(this);

        Log.endTrace();
        return rootView;
    }

    /**
     * Besides the view references, the entry cache is cleared, so entries made for the next view
     * start with default labels and states until the presenter pushes state again.
     */
    @Override
    public void onDestroyView() {
        Log.verbose(this, "onDestroyView()");
        super.onDestroyView();

        if (popupMenu != null) {
            popupMenu.dismiss();
            popupMenu = null;
        }

        pagerAdapter = null;
        buttonsPager = null;
        indicatorsContainer = null;
        entries.clear();
        dialpadButton = null;
        endButton = null;
        audioButton = null;
        rootView = null;
    }

    /**
     * Hiding the fragment dismisses an open popup through updateMenuVisibility.
     */
    @Override
    public void onHiddenChanged(boolean isHidden) {
        super.onHiddenChanged(isHidden);
        updateMenuVisibility();
    }

    /**
     * Sets only the enabled state of the fixed end-call view.
     */
    @Override
    public void setHoldVisible(boolean enabled) {
        if (endButton != null) {
            endButton.setEnabled(enabled);
        }
    }

    /**
     * The flag set here is what onClick reads for the mute, hold and dialpad entries. For example,
     * checking hold (id 2) makes its next click call setCallOnHold(false). The change is drawn in
     * the pager and in the popup if one exists.
     */
    @Override
    public void setButtonChecked(int id, boolean selected) {
        CallButtonEntry entry = getEntry(id);
        entry.setCustomLabelEnabled(selected);
        if (pagerAdapter != null) {
            pagerAdapter.updateButton(entry);
        }
        if (popupMenu != null) {
            popupMenu.updateEntry(entry);
        }
    }

    /**
     * Sets the entry's enabled state and redraws it in the pager and in the popup if one exists.
     */
    @Override
    public void showButton(int id, boolean enabled) {
        CallButtonEntry entry = getEntry(id);
        entry.setEnabled(enabled);
        if (pagerAdapter != null) {
            pagerAdapter.updateButton(entry);
        }
        if (popupMenu != null) {
            popupMenu.updateEntry(entry);
        }
    }

    @Override
    public AsusCallButtonPresenter createPresenter() {
        return new AsusCallButtonPresenter(requireActivity(), this);
    }

    @Override
    public void onClick(View view) {
        // Map the fixed buttons to the ids of their entries.
        int id = view.getId();
        if (id == R.id.endButton) {
            id = 10;
        } else if (id == R.id.buttonsMenu) {
            id = 15;
        } else if (id == R.id.dialpadButton) {
            id = 7;
        } else if (id == R.id.audioButton) {
            id = 0;
        }

        // Any other view id is passed on unchanged, which creates a bare entry for it and reaches
        // the unexpected branch of onClick(CallButtonEntry).
        onClick(getEntry(id));

        view.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
    }

    /**
     * The entry and the fixed dialpad view share the enabled state; visibility applies only to the
     * view.
     */
    @Override
    public void setEnabled(boolean value, boolean isVisible) {
        getEntry(7).setEnabled(value);
        if (dialpadButton != null) {
            dialpadButton.setVisibility(isVisible ? View.VISIBLE : View.GONE);
            dialpadButton.setEnabled(value);
        }
    }

    /**
     * Delegates to updateRecordingTime, which the presenter can also reach directly.
     */
    @Override
    public void setRecordingTime(long time) {
        updateRecordingTime(time);
    }

    @Override
    public boolean isUiShowing() {
        return isVisible();
    }

    @Override
    public void onClick(CallButtonEntry entry) {
        // Entry ids are the ones assigned in getEntry().
        int id = entry.getId();
        Log.d(this, "onClick(" + entry.getTitle() + ")");
        // On a Bluetooth route without the connect permission, the click is deferred until the
        // permission dialog returns; onBluetoothPermissionResult then finishes it.
        if (id == 0) {
            if (isRouteActive(CallAudioState.ROUTE_BLUETOOTH)
                    && !PermissionsUtil.hasBluetoothConnectPermission(requireContext())) {
                bluetoothPermissionLauncher.launch(Manifest.permission.BLUETOOTH_CONNECT);
            } else {
                onAudioButtonClicked();
            }
        } else if (id == 4) {
            InCallPresenter.getInstance().getAnalyticsTracker().trackEvent(
                    AnalyticsTracker.Event.BUTTON_CLICKED_ADD);
            getPresenter().addCallClicked();
        } else if (id == 1) {
            InCallPresenter.getInstance().getAnalyticsTracker().trackEvent(
                    entry.isCustomLabelEnabled() ? AnalyticsTracker.Event.BUTTON_CLICKED_UNMUTE :
                            AnalyticsTracker.Event.BUTTON_CLICKED_MUTE);
            // The flag means muted, so each click asks for the opposite state and logs unmute or
            // mute to match.
            getPresenter().setMute(!entry.isCustomLabelEnabled());
        } else if (id == 5) {
            InCallPresenter.getInstance().getAnalyticsTracker().trackEvent(
                    AnalyticsTracker.Event.BUTTON_CLICKED_MERGE);
            getPresenter().mergeClicked();
            // Merge disables its own entry at once, before the presenter reports new state.
            showButton(5, false);
        } else if (id == 2) {
            InCallPresenter.getInstance().getAnalyticsTracker().trackEvent(
                    entry.isCustomLabelEnabled() ? AnalyticsTracker.Event.BUTTON_CLICKED_UNHOLD
                            : AnalyticsTracker.Event.BUTTON_CLICKED_HOLD);
            getPresenter().setCallOnHold(!entry.isCustomLabelEnabled());
        } else if (id == 3) {
            InCallPresenter.getInstance().getAnalyticsTracker().trackEvent(
                    AnalyticsTracker.Event.BUTTON_CLICKED_SWAP);
            getPresenter().swapClicked();
        } else if (id == 7) {
            InCallPresenter.getInstance().getAnalyticsTracker().trackEvent(
                    entry.isCustomLabelEnabled() ? AnalyticsTracker.Event.BUTTON_CLICKED_DIALPAD_OFF
                            : AnalyticsTracker.Event.BUTTON_CLICKED_DIALPAD_ON);
            getPresenter().showDialpad(!entry.isCustomLabelEnabled());
        } else if (id == 10) {
            InCallPresenter.getInstance().getAnalyticsTracker().trackEvent(
                    AnalyticsTracker.Event.BUTTON_CLICKED_END);
            getPresenter().disconnectCall();
        } else if (id == 6) {
            // While a recording runs, the click always stops it (isStarted false). Otherwise it
            // starts one unless the entry's flag is already set. The entry is then redrawn in the
            // pager and the event logged to match.
            boolean isStarted = !AsusCallRecordingManager.getInstance().isRecording() ? !entry.isCustomLabelEnabled() : false;
            getPresenter().callRecordingClicked(isStarted, true);
            if (pagerAdapter != null) {
                pagerAdapter.updateButton(entry);
            }
            InCallPresenter.getInstance().getAnalyticsTracker().trackEvent(isStarted
                    ? AnalyticsTracker.Event.BUTTON_CLICKED_CALL_RECORDING_ON
                    : AnalyticsTracker.Event.BUTTON_CLICKED_CALL_RECORDING_OFF);
        } else if (id == 11) {
            getPresenter().endAllCallsClicked();
        } else if (id == 8) {
            InCallPresenter.getInstance().getAnalyticsTracker().trackEvent(
                    AnalyticsTracker.Event.BUTTON_CLICKED_SWAP_CONFERENCE);
            getPresenter().swapConferenceClicked2();
        } else if (id == 9) {
            InCallPresenter.getInstance().getAnalyticsTracker().trackEvent(
                    AnalyticsTracker.Event.BUTTON_CLICKED_AUTO_REDIAL);
            getPresenter().cancelAutoRedial();
        } else if (id == 12) {
            InCallPresenter.getInstance().getAnalyticsTracker().trackEvent(
                    AnalyticsTracker.Event.BUTTON_CLICKED_CONTACTS);
            getPresenter().contactsClicked();
        } else if (id == 13) {
            InCallPresenter.getInstance().getAnalyticsTracker().trackEvent(
                    AnalyticsTracker.Event.BUTTON_CLICKED_UPGRADE_TO_VIDEO);
            getPresenter().changeToVideoClicked2();
        } else if (id == 14) {
            InCallPresenter.getInstance().getAnalyticsTracker().trackEvent(
                    AnalyticsTracker.Event.BUTTON_CLICKED_TRANSLATION);
            getPresenter().onCallHistoryClicked();
        } else if (id == 15) {
            showOverflowMenu();
        } else {
            Log.wtf(this, "onClick: unexpected");
        }
    }

    /**
     * Stores the whole audio state, then redraws only when the current route, menu mode, active
     * device or device set has changed. A change in supported routes or in
     * hasUpgradeVideoCallButton alone does not redraw. The device collection must not be null,
     * because the log line calls size() on it.
     */
    @Override
    public void setAudioState(int currentAudioRoute,
                              int supportedAudioRoutes,
                              boolean isMenuMode,
                              BluetoothDevice activeBluetoothDevice,
                              Collection<BluetoothDevice> supportedBluetoothDevices,
                              boolean hasUpgradeVideoCallButton) {
        Log.d(this, "setAudioButton - mode=" + currentAudioRoute + ", supported="
                + supportedAudioRoutes + ", menu=" + isMenuMode + ", activeBtDevice="
                + activeBluetoothDevice + ", supportedBtDevices.size="
                + supportedBluetoothDevices.size() + ", hasUpgradeVideoCallButton="
                + hasUpgradeVideoCallButton);

        boolean audioModeChanged = !Objects.equals(this.currentAudioRoute, currentAudioRoute);
        boolean menuModeChanged = this.isMenuMode != isMenuMode;
        boolean activeBtDeviceChanged = !Objects.equals(this.activeBluetoothDevice,
                activeBluetoothDevice);
        boolean supportedBtDevicesChanged = !AudioUtil.haveSameDevices(this.supportedBluetoothDevices,
                supportedBluetoothDevices);

        this.currentAudioRoute = currentAudioRoute;
        this.supportedAudioRoutes = supportedAudioRoutes;
        this.isMenuMode = isMenuMode;
        this.activeBluetoothDevice = activeBluetoothDevice;
        this.supportedBluetoothDevices = supportedBluetoothDevices;

        if (audioModeChanged || menuModeChanged || activeBtDeviceChanged
                || supportedBtDevicesChanged) {
            updateAudioButtons(hasUpgradeVideoCallButton);
        }
    }

    /**
     * Updates the call recording button label with the elapsed recording time.
     */
    public void updateRecordingTime(long timeMs) {
        // Detached, there is no entry to label; a new one starts with the default text.
        if (getContext() == null) {
            return;
        }
        CallButtonEntry entry = getEntry(6);
        // -1 restores the default text. Any other value is milliseconds cut to whole seconds, so
        // 75999 ms becomes 75 and shows as 01:15.
        entry.setDefaultLabel(timeMs == -1L ? requireContext().getString(
                R.string.callRecordingOnscreenText) :
                DateUtils.formatElapsedTime(timeMs / 1000));
        if (pagerAdapter != null) {
            pagerAdapter.updateButton(entry);
        }
    }

    /**
     * Drives the fixed audio view: selected marks audio as on, and a null view after onDestroyView
     * is skipped.
     */
    @Override
    public void updateAudioOverflow(boolean isVisible, boolean isEnabled, boolean isAudioOn) {
        if (audioButton != null) {
            audioButton.setVisibility(isVisible ? View.VISIBLE : View.GONE);
            audioButton.setEnabled(isEnabled);
            audioButton.setSelected(isAudioOn);
        }
    }

    @Override
    protected void onSystemWindowInsetChanged(Rect insets) {
        super.onSystemWindowInsetChanged(insets);

        // Top and bottom insets pad the whole root, while the right inset moves only the menu
        // container so the overflow button clears it.
        rootView.setPadding(0, insets.top, 0, insets.bottom);

        ViewGroup.MarginLayoutParams params =
                (ViewGroup.MarginLayoutParams) buttonsMenuContainer.getLayoutParams();
        params.rightMargin = insets.right;
        buttonsMenuContainer.setLayoutParams(params);
    }

    @Override
    protected void onVisibilityChanged2(boolean isVisible) {
        // The presenter is told first; on becoming visible, the dialpad flag is re-read from the
        // host activity through onInCallEventChanged.
        getPresenter().onVisibilityChanged(isVisible);

        if (isVisible) {
            // Re-apply the dialpad state of the hosting activity.
            onInCallEventChanged(((InCallActivity) requireActivity()).isDialpadVisible(), false);
        }
    }

    /**
     * A zero column or row count turns paging off; for example, columnCount 0 sets
     * isPagingAvailable false and hides the pager. The flags are applied before the grid size
     * reaches the adapter, which must exist, so this needs a created view.
     */
    @Override
    public void setButtonLayout(boolean showIndicators, int columnCount, int rowCount) {
        isPagingAvailable = columnCount > 0 && rowCount > 0;
        updateButtonsPagerEnabled();
        updateMenuVisibility();
        pagerAdapter.setIndicatorsEnabled(showIndicators);
        pagerAdapter.setGridSize(columnCount, rowCount);
    }
}
