/*
 * Shows the in-call card, switching between a single-call card and a multi-call list according to
 * an integer layout mode. The presenter pushes call data through the CallCardUi methods, and each
 * method checks the current mode before forwarding to the single-call adapter, the multi-call
 * adapter, or neither. The mode starts at 1, and the multi-call adapter exists only after
 * setLayoutMode first enters a multi-call mode, so list updates need that call first.
 * onViewCreated builds the single-call adapter and the inset spacers, and onDestroyView drops
 * them. Accessibility announcements are posted to the main looper and filled from whichever
 * adapter matches the mode.
 */
package com.teltario.asusincallui;

import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.telephony.PhoneNumberUtils;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityEvent;
import android.widget.ImageView;

import com.teltario.asusincallui.util.AccessibilityUtil;

import java.util.List;
import java.util.Map;

public class AsusCallCardFragment extends BaseFragment<AsusCallCardPresenter,
        AsusCallCardPresenter.CallCardUi>
        implements AsusCallCardPresenter.CallCardUi {

    /**
     * Built on the first switch into a multi-call mode in setLayoutMode rather than in
     * onViewCreated, so it stays null while only single calls have been shown. It is nulled again
     * in onDestroyView.
     */
    private AsusCallCardMultiCallAdapter mMultiCallAdapter;
    /**
     * Created in onViewCreated from the single-call view and the full-screen photo view. Most
     * setters use it without a null check, so they rely on being called between onViewCreated and
     * onDestroyView.
     */
    private AsusCallCardSingleCallAdapter mSingleCallAdapter;
    /**
     * Current layout mode: 0 hides both views, 1 and 2 are single-call, and 3 to 5 are multi-call.
     * It starts at 1 so single-call setters take effect before any setLayoutMode call.
     */
    private int mCallState = 1;
    /**
     * Main-looper handler created in onCreate, on which resetCallCard posts the delayed
     * announcement.
     */
    private Handler mMainHandler;
    private View mTopInsetView;
    private View mBottomInsetView;

    // Layout modes 3, 4 and 5 show the multi-call list.
    private boolean isMultiCallState(int callState) {
        return ((callState == 3) ||
                (callState == 4) ||
                (callState == 5));
    }

    // Layout modes 1 and 2 show a single call.
    private boolean isSingleCallState(int callState) {
        return ((callState == 1) ||
                (callState == 2));
    }

    /**
     * Sends an announcement through the root view's parent, so nothing is sent while the view is
     * detached or accessibility is off. The event text comes from populateAccessibilityEvent,
     * which reads the adapter for the current mode.
     */
    private void sendAccessibilityUpdate() {
        if (getView() != null && getView().getParent() != null) {
            if (getContext() != null &&
                    AccessibilityUtil.Companion.isAccessibilityEnabled(getContext())) {
                AccessibilityEvent event =
                        AccessibilityEvent.obtain(AccessibilityEvent.TYPE_ANNOUNCEMENT);
                populateAccessibilityEvent(event);
                getView().getParent().requestSendAccessibilityEvent(getView(), event);
            }
        }
    }

    @Override
    public void onActivityCreated(Bundle bundle) {
        Log.verbose(this, "onActivityCreated()");
        super.onActivityCreated(bundle);
    }

    @Override
    public void onCreate(Bundle bundle) {
        Log.verbose(this, "onCreate()");
        super.onCreate(bundle);
        mMainHandler = new Handler(Looper.getMainLooper());
    }

    @Override
    public void setCallOnHold(String callId, boolean isOnHold) {
        // Hold state is shown only in the multi-call list, and in single-call or zero mode the
        // update is dropped.
        if (isMultiCallState(mCallState)) {
            mMultiCallAdapter.setChildHeld(callId, isOnHold);
        }
    }

    @Override
    public void setConferenceInfo(String callId, boolean hasFederationCapability,
                                  boolean isMerged) {
        if (isMultiCallState(mCallState)) {
            mMultiCallAdapter.setChildButtonsVisibility(callId, hasFederationCapability, isMerged);
        }
    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup,
                             Bundle bundle) {
        Log.verbose(this, "onCreateView()");
        Log.beginTrace(this, "onCreateView");
        View view = layoutInflater.inflate(R.layout.asus_call_card_fragment, viewGroup, false);
        Log.endTrace();
        return view;
    }

    @Override
    public void refreshCallCard() {
        // Only the single-call adapter reloads its configuration, and the multi-call list is left
        // as it is.
        mSingleCallAdapter.loadConfig();
    }

    @Override
    public void setCallDisplayInfo(String callId, String callbackPhoneNumber, boolean masked,
                                   boolean isCallFwd) {
        // A null or empty number is passed on unformatted, while any other number is formatted and
        // wrapped in the callback string resource.
        if (!TextUtils.isEmpty(callbackPhoneNumber)) {
            callbackPhoneNumber = getString(R.string.contact_grid_callback_number,
                    PhoneNumberUtils.formatNumber(callbackPhoneNumber));
        }
        if (isMultiCallState(mCallState)) {
            mMultiCallAdapter.setGroupCallbackNumber(callId, callbackPhoneNumber, masked);
        } else if (isSingleCallState(mCallState)) {
            mSingleCallAdapter.setCallbackNumber(callbackPhoneNumber, masked, isCallFwd);
        }
    }

    @Override
    public void onDestroyView() {
        // Of the code that uses these fields, only populateAccessibilityEvent,
        // updateCallVisibility and the inset handler null-check them.
        super.onDestroyView();
        // Release adapters and views
        mSingleCallAdapter = null;
        mMultiCallAdapter = null;
        mTopInsetView = null;
        mBottomInsetView = null;
    }

    @Override
    public void setPrimaryPhoto(String callId, Drawable photo, Drawable photoPlaceholder, boolean isWallpaper, boolean isWallpaperLoaded) {
        if (isMultiCallState(mCallState)) {
            // The multi-call list always receives a drawable, with the default photo substituted
            // when none is given.
            if (photo == null) {
                photo = getContext().getDrawable(R.drawable.asus_photo_default);
            }
            mMultiCallAdapter.setCallPhoto(callId, photo, isWallpaperLoaded);
        } else if (isSingleCallState(mCallState) && mSingleCallAdapter.isPrimaryNumber(callId)) {
            // When both drawables are present the placeholder replaces the photo. A photo with no
            // placeholder is kept, and a null photo stays null even if a placeholder exists.
            if (photo != null && photoPlaceholder != null) {
                photo = photoPlaceholder;
            }
            mSingleCallAdapter.setPrimaryImage(photo, isWallpaper, isWallpaperLoaded);
        }
    }

    @Override
    public void setCallProviderInfo(String callId, Drawable callProviderIcon,
                                    String callProviderLabel) {
        if (isMultiCallState(mCallState)) {
            mMultiCallAdapter.setGroupPhoneAccount(callId, callProviderIcon, callProviderLabel);
        } else if (isSingleCallState(mCallState)) {
            if (mSingleCallAdapter.isPrimaryNumber(callId)) {
                mSingleCallAdapter.setPhoneAccount(callProviderIcon, callProviderLabel);
            }
        }
    }

    @Override
    public void setCallStatus(String callId, boolean isVideoCall, boolean isConferenceCall,
                              String callState, boolean isWifiCall, boolean isEmergencyCall,
                              boolean isMuted) {
        // Multi-call rows get no Wi-Fi or mute flags, which only the single card receives for the
        // primary call.
        if (isMultiCallState(mCallState)) {
            mMultiCallAdapter.updateGroupState(callId,
                    isVideoCall, isConferenceCall, callState, isEmergencyCall);
        } else if (isSingleCallState(mCallState)) {
            if (mSingleCallAdapter.isPrimaryNumber(callId)) {
                mSingleCallAdapter.setPrimaryCallState(isVideoCall, isConferenceCall, callState,
                        isWifiCall, isEmergencyCall, isMuted);
            }
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        Log.verbose(this, "onViewCreated()");
        super.onViewCreated(view, savedInstanceState);

        // The single-call views are wrapped here at view creation, whereas the multi-call view is
        // looked up only when a multi-call mode is first entered.
        View singleCallView = view.findViewById(R.id.singleCallView);
        ImageView backgroundImage = (ImageView) view.findViewById(R.id.photoFullscreen);
        mSingleCallAdapter =
                new AsusCallCardSingleCallAdapter(getContext(), singleCallView, backgroundImage, getPresenter());

        mTopInsetView = view.findViewById(R.id.topInset);
        mBottomInsetView = view.findViewById(R.id.bottomInset);
    }

    @Override
    protected void onSystemWindowInsetChanged(Rect insets) {
        super.onSystemWindowInsetChanged(insets);

        // The inset views are null before onViewCreated and after onDestroyView. Each spacer's height then
        // tracks its system inset, for example a 63 px top inset gives a 63 px top spacer.
        if (mTopInsetView != null) {
            ViewGroup.LayoutParams layoutParams = mTopInsetView.getLayoutParams();
            layoutParams.height = insets.top;
            mTopInsetView.setLayoutParams(layoutParams);
        }

        if (mBottomInsetView != null) {
            ViewGroup.LayoutParams layoutParams = mBottomInsetView.getLayoutParams();
            layoutParams.height = insets.bottom;
            mBottomInsetView.setLayoutParams(layoutParams);
        }
    }

    @Override
    public void resetCallCard() {
        // The announcement fires 500 ms later on the main looper, and the checks in
        // sendAccessibilityUpdate cover a view that was detached in the meantime.
        mMainHandler.postDelayed(AsusCallCardFragment.this::sendAccessibilityUpdate, 500);
    }

    @Override
    protected void onVisibilityChanged2(boolean visible) {
        // Visibility changes go straight to the presenter, and no view state is touched here.
        getPresenter().onVisibilityChanged(visible);
    }

    @Override
    public void setDisplayCalls(String primaryCallId, List<String> callIdList,
                                Map<String, List<String>> callInfoMap) {
        // Mode 0 clears the list. Multi-call modes fill the list and then clear the single card's
        // primary call, and single-call modes set the primary call and clear any list. Any other
        // mode changes nothing.
        if (mCallState == 0) {
            if (mMultiCallAdapter != null) {
                mMultiCallAdapter.clearCalls();
            }
        } else if (isMultiCallState(mCallState)) {
            mMultiCallAdapter.updateCalls(primaryCallId, callIdList, callInfoMap);
        } else if (isSingleCallState(mCallState)) {
            mSingleCallAdapter.setPrimaryCall(primaryCallId);
            if (mMultiCallAdapter != null) {
                mMultiCallAdapter.clearCalls();
            }
            return;
        } else {
            return;
        }
        // Reached only from the multi-call branch, so the single card drops its primary call while
        // the list shows the calls.
        mSingleCallAdapter.setPrimaryCall(null);
    }

    @Override
    public void setLayoutMode(int mode) {
        // Repeating the current mode returns at once, so visibility and margins are recomputed
        // only on a real change.
        if (mCallState == mode) {
            return;
        }
        mCallState = mode;
        if (mCallState == 0) {
            if (mMultiCallAdapter != null) {
                mMultiCallAdapter.setVisible(false);
            }
        } else if (isSingleCallState(mCallState)) {
            if (mMultiCallAdapter != null) {
                mMultiCallAdapter.setVisible(false);
            }
            // Mode 2 passes false for the first card flag and true for the second, while mode 1
            // passes true for both.
            if (mCallState == 2) {
                mSingleCallAdapter.setCardVisibility(false,
                        true);
            } else {
                mSingleCallAdapter.setCardVisibility(true, true);
            }
            return;
        } else if (isMultiCallState(mCallState)) {
            if (mMultiCallAdapter == null) {
                // This needs the fragment view to exist. The adapter built here is reused on later
                // mode changes until onDestroyView.
                View multiCallView = getView().findViewById(R.id.multiCallView);
                mMultiCallAdapter = new AsusCallCardMultiCallAdapter(getContext(), multiCallView, getPresenter());
            }
            mMultiCallAdapter.setVisible(true);
            int bottomMargin;
            // The bottom margin depends on the mode: 5 uses the video-call dimension, 4 the
            // dial-pad one, and 3 the default. Switching from 3 to 4, for example, reloads the
            // margin from the dial-pad resource.
            if (mCallState == 5) {
                bottomMargin = getResources().getDimensionPixelOffset(
                        R.dimen.asus_call_card_list_margin_bottom_video_call);
            } else if (mCallState == 4) {
                bottomMargin = getResources().getDimensionPixelOffset(
                        R.dimen.asus_call_card_list_margin_bottom_dial_pad);
            } else {
                bottomMargin = getResources().getDimensionPixelOffset(
                        R.dimen.asus_call_card_list_margin_bottom);
            }
            mMultiCallAdapter.setBottomMargin(bottomMargin);
        } else {
            return;
        }
        // Reached for mode 0 and the multi-call modes, hiding the whole single card in both.
        // Single-call and unknown modes have already returned.
        mSingleCallAdapter.setCardVisibility(false,
                false);
    }

    @Override
    public AsusCallCardPresenter createPresenter() {
        // The presenter gets the hosting activity and this fragment as its UI.
        return new AsusCallCardPresenter(getActivity(), this);
    }

    /**
     * Fills the event from the adapter that matches the mode. In mode 0, or when that adapter is
     * not built, the event is left unfilled, and the unbuilt case also logs a warning.
     */
    public void populateAccessibilityEvent(AccessibilityEvent event) {
        if (isMultiCallState(mCallState)) {
            if (mMultiCallAdapter != null) {
                mMultiCallAdapter.populateAccessibilityEvent(event);
            } else {
                Log.warning(this,
                        "dispatchPopulateAccessibilityEvent mMultiCallAdapter is not ready.");
            }
        } else if (isSingleCallState(mCallState)) {
            if (mSingleCallAdapter != null) {
                mSingleCallAdapter.populateAccessibilityEvent(event);
            } else {
                Log.warning(this,
                        "dispatchPopulateAccessibilityEvent mSingleCallAdapter is not ready.");
            }
        }
    }

    @Override
    public void setContactInfo(String callId, String name, String nameAlternative,
                               String schLabel, String typeLabel, String photoUri,
                               boolean isSipCall) {
        boolean nameIsNumber = false;
        // A missing name falls back to the alternative name, which is then flagged as a number for
        // display.
        if (TextUtils.isEmpty(name) && !TextUtils.isEmpty(nameAlternative)) {
            name = nameAlternative;
            nameIsNumber = true;
        }

        String label;
        // With a fallback name the type label is used. Otherwise the label is the photo URI, or
        // null when the URI equals the name.
        if (nameIsNumber) {
            label = typeLabel;
        } else {
            if (!TextUtils.equals(name, photoUri)) {
                label = photoUri;
            } else {
                typeLabel = null;
                label = typeLabel;
            }
        }
        if (isMultiCallState(mCallState)) {
            // The list receives only the name, the number flag and the schLabel. The computed
            // label and the alternative name go only to the single card.
            mMultiCallAdapter.setCallDisplayInfo(callId, name, nameIsNumber, schLabel);
        } else if (isSingleCallState(mCallState)) {
            if (mSingleCallAdapter.isPrimaryNumber(callId)) {
                mSingleCallAdapter.setPrimaryCallInfo(name, nameIsNumber, nameAlternative, schLabel, label);
            }
        }

    }

    @Override
    public void setElapsedTime(String callId, long elapsedTime, boolean showType,
                               boolean isVideoCallOnHold) {
        if (isMultiCallState(mCallState)) {
            // The list row gets no video-hold flag, and the single card applies the time only for
            // the primary call.
            mMultiCallAdapter.setGroupElapsedTime(callId, elapsedTime, showType);
        } else if (isSingleCallState(mCallState)) {
            if (mSingleCallAdapter.isPrimaryNumber(callId)) {
                mSingleCallAdapter.setPrimaryCallElapsedTime(elapsedTime, showType, isVideoCallOnHold);
            }
        }
    }

    /**
     * Shows or hides the view for the current mode. In single-call mode the flag is applied to
     * both card flags, and mode 0 does nothing.
     */
    public void updateCallVisibility(boolean isCallVisible) {
        if (isMultiCallState(mCallState)) {
            if (mMultiCallAdapter != null) {
                mMultiCallAdapter.setVisible(isCallVisible);
            }
        } else if (isSingleCallState(mCallState)) {
            if (mSingleCallAdapter != null) {
                mSingleCallAdapter.setCardVisibility(isCallVisible, isCallVisible);
            }
        }
    }
}
