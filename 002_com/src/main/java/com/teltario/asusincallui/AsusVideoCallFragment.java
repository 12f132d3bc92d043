/*
 * Drives the video call screen: a full-size remote TextureView, a small local preview TextureView,
 * overlays and blurred snapshots for when either video is off, and a row of call buttons. Its
 * VideoCallUi methods push state in (screen modes, video state, audio route, button
 * enabled/checked/shown), and each stores the new values in fields before redrawing only what
 * changed. Clicks go from a view id to a small button id, then to a lazily created
 * CallButtonEntry, then to onClick(CallButtonEntry), which calls the presenter. Layout-change
 * callbacks rerun video scaling and the off-views, because both need real view sizes. onCreateView
 * must run before any setter that touches views, and orientation listening spans onCreate to
 * onDestroy.
 */
package com.teltario.asusincallui;

import android.Manifest;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Outline;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.Icon;
import android.os.Bundle;
import android.os.SystemClock;
import android.renderscript.Allocation;
import android.renderscript.Element;
import android.renderscript.RenderScript;
import android.renderscript.ScriptIntrinsicBlur;
import android.telecom.CallAudioState;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.HapticFeedbackConstants;
import android.view.LayoutInflater;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewOutlineProvider;
import android.view.WindowInsets;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.interpolator.view.animation.FastOutLinearInInterpolator;
import androidx.interpolator.view.animation.LinearOutSlowInInterpolator;

import com.teltario.asusincallui.translation.UiUtil;
import com.teltario.asusincallui.util.AudioUtil;
import com.teltario.asusincallui.util.PermissionsUtil;
import com.teltario.asusincallui.video.VideoSurfaceBindings;
import com.teltario.asusincallui.videotech.utils.VideoUtils;

import java.util.Collection;
import java.util.Collections;
import java.util.Objects;

/**
 * One instance handles every callback the screen needs: view clicks, button-entry clicks, layout
 * changes and system UI visibility changes. Each of these is wired to `this` in onCreateView or
 * onViewCreated.
 */
public class AsusVideoCallFragment extends
        BaseFragment<AsusVideoCallPresenter, AsusVideoCallPresenter.VideoCallUi>
        implements AsusVideoCallPresenter.VideoCallUi,
        View.OnClickListener,
        View.OnSystemUiVisibilityChangeListener,
        View.OnLayoutChangeListener,
        CallButtonEntry.OnClickListener {

    // Button ids used for the call button entries.
    private static final int BUTTON_SWITCH_CAMERA = 0;
    private static final int BUTTON_PAUSE_VIDEO = 1;
    private static final int BUTTON_END_CALL = 2;
    private static final int BUTTON_MUTE = 3;
    private static final int BUTTON_AUDIO = 4;
    /**
     * This is the only named id that getOrCreateButtonEntry gives no title or label, so its entry
     * logs a null title when clicked.
     */
    private static final int BUTTON_SWAP_CALL = 5;

    /**
     * Passed to requestPermissions in checkCameraPermission2 and matched in
     * onRequestPermissionsResult; results with any other code are only handed to super.
     */
    private static final int CAMERA_PERMISSION_REQUEST_CODE = 1;

    private String logTag = "AsusVideoCallFragment";

    /**
     * Keyed by button id, but onClick(View) can also store raw view ids here when a click does not
     * map to a named button. The map is emptied in onDestroyView, so entries and their checked and
     * enabled state start fresh with each new view.
     */
    private SparseArray<CallButtonEntry> mButtonEntries = new SparseArray<>(6);
    private View mSwitchCameraButton;
    private View mCameraOffButton;
    private View mEndCallButton;
    private View mMuteButton;
    private View mAudioButton;
    private View mSwapCallButton;
    private ImageView mAudioButtonIcon;

    private TextureView mPreviewTextureView;
    private View mPreviewMuteOverlay;
    private View mPreviewOffOverlay;
    private ImageView mPreviewBlurredImageView;
    private ImageView mPreviewCameraOffImageView;
    private TextureView mRemoteTextureView;
    private TextView mRemoteOffText;
    private ImageView mRemoteOffBlurredImageView;
    private boolean mIsRemoteVideoOn;
    private boolean mIsPreviewVideoOff;
    private View mGreenScreenBackground;
    private View mFullscreenBackground;
    private View mVideoControlsContainer;
    private boolean mIsFullscreen;
    private boolean mIsGreenScreen;
    private boolean mHasScreenModeBeenSet;

    private boolean mIsRemotelyHeld;
    /**
     * Starts at -1, which differs from any real route, so the first setAudioRouteState call always
     * counts as a change. Until then, hasAudioRoute returns true for every route, because all bits
     * of -1 are set.
     */
    private int mAudioRoute = -1;
    /**
     * Read only by isSupportedAudioRoute, for the analytics choice in onAudioButtonClicked;
     * changing it alone never redraws the audio button.
     */
    private int mSupportedAudioRoutes = -1;
    /**
     * The last popup-menu flag given to setAudioRouteState. When true, a click opens the
     * activity's audio picker instead of toggling the speaker.
     */
    private boolean mIsPopupMenuMode = false;
    private BluetoothDevice mActiveBluetoothDevice = null;
    /**
     * Holds whatever collection the last setAudioRouteState call passed, by reference. It starts
     * empty so the first device comparison has a non-null list.
     */
    private Collection<BluetoothDevice> mSupportedBluetoothDevices = Collections.emptyList();

    /**
     * Posted with a 2000 ms delay in onStart and removed in onStop. The same instance must be used
     * both times so that removeCallbacks can match the pending post.
     */
    private final Runnable mCameraPermissionRunnable = () -> showCameraPermissionDialogIfNeeded();

    /**
     * This creates entries lazily and registers this fragment so entry clicks reach onClick. Ids
     * other than the named ones get an entry with no name.
     */
    private CallButtonEntry getOrCreateButtonEntry(int id){
        // try to get the button entry . if does not exist create one
        CallButtonEntry entry = mButtonEntries.get(id);
        // The first request for an id builds the entry. Later calls return the same object, so the
        // enabled and checked state set on it carries over between calls.
        if (entry == null) {
            entry = new CallButtonEntry(id);
            entry.setListener(this);

            // The title only shows in the click log. Mute and audio also get a default label from
            // string resources, and updateAudioButtons later replaces the audio label.
            if (id == BUTTON_MUTE) {
                entry.setTitle("BUTTON_MUTE");
                entry.setDefaultLabel(requireContext().getString(R.string.onscreenMuteText));
            } else if (id == BUTTON_AUDIO) {
                entry.setTitle("BUTTON_AUDIO");
                entry.setDefaultLabel(requireContext().getString(R.string.speaker));
            } else if (id == BUTTON_END_CALL) {
                entry.setTitle("BUTTON_END_CALL");
            } else if (id == BUTTON_SWITCH_CAMERA) {
                entry.setTitle("BUTTON_SWITCH_CAMERA");
            } else if (id == BUTTON_PAUSE_VIDEO) {
                entry.setTitle("BUTTON_PAUSE_VIDEO");
            }

            // Stored so that setButtonChecked and onClick see the same entry. onClick reads
            // entry.isChecked() to decide the new pause or mute request.
            mButtonEntries.put(id, entry);
        }

        return entry;
    }

    /**
     * Rounds the clipped corners with a radius of 13 pixels over the view's current size. It is
     * set on the camera-off image and, outside green screen mode, on the small preview and its
     * blurred copy.
     */
    private final ViewOutlineProvider mRoundedOutlineProvider = new ViewOutlineProvider() {
        @Override
        public void getOutline(View view, Outline outline) {
            outline.setRoundRect(0, 0, view.getWidth(), view.getHeight(), 13.0F);
        }
    };

    /**
     * The framework recreates fragments through a public no-argument constructor, so no state is
     * passed in here; the presenter comes from createPresenter.
     */
    public AsusVideoCallFragment() {
    }

    /**
     * Sets the fullscreen and green screen modes of the fragment, unless they are unchanged
     * since the last call.
     * @param isIncoming values for incoming (vs. outgoing) call
     * @param isFullscreenMode values for full screen mode
     * @param isGreenScreenMode values for green screen mode
     * @param sessionModificationState values for pending request state
     */
    @Override
    public void setScreenModes(boolean isIncoming,
                               boolean isFullscreenMode,
                               boolean isGreenScreenMode,
                               int sessionModificationState) {
        Log.i(logTag, "updateFullscreenAndGreenScreenMode(): shouldShowFullscreen = "
                + isFullscreenMode
                + ", shouldShowGreenScreen = " + isGreenScreenMode
                + ", isIncoming = " + isIncoming);

        // The enter and exit helpers use resources, window insets and the activity, so nothing is
        // stored or changed while the fragment is detached. A later call will then apply the
        // modes.
        if (getActivity() == null) {
            Log.w(logTag, "updateFullscreenAndGreenScreenMode(): not attached to activity");
            return;
        }

        // Skips work only once some mode has been applied. mHasScreenModeBeenSet makes the first
        // call run even when both flags equal the field defaults of false.
        if (mHasScreenModeBeenSet
                && isGreenScreenMode == mIsGreenScreen
                && isFullscreenMode == mIsFullscreen) {
            Log.d(logTag, "updateFullscreenAndGreenScreenMode(): no change to screen modes");
            return;
        }

        // The fields are set before any helper runs because updateBackgroundViews,
        // updateMuteOverlay and both fullscreen helpers read mIsGreenScreen and mIsFullscreen
        // rather than the arguments.
        mHasScreenModeBeenSet = true;
        mIsGreenScreen = isGreenScreenMode;
        mIsFullscreen = isFullscreenMode;

        if (isGreenScreenMode) {
            enterGreenScreenMode2();
        } else {
            exitGreenScreenMode2();
        }
        if (isFullscreenMode) {
            enterFullscreenMode2();
        } else {
            exitFullscreenMode2();
        }
    }

    /**
     * Computes the offset that moves the given view down by its height plus its bottom margin.
     * @param view View that needs to be moved off screen.
     * @return the relative movement for the view to move it off stage.
     */
    private Point computeHidePoint(View view) {
        // Example: an end-call button 120 px tall with a 16 px bottom margin gives Point(0, 136).
        // Translating by that moves it fully below its resting place.
        return new Point(0, getViewHeightWithMargin(view));
    }

    /**
     * The cast needs the view's layout params to be margin-aware. Other params types would throw
     * ClassCastException here.
     */
    private int getViewHeightWithMargin(View view) {
        return view.getHeight()
                + ((ViewGroup.MarginLayoutParams) view.getLayoutParams()).bottomMargin;
    }

    /**
     * Gives the translation for the preview views when the controls are shown. In multi-window
     * mode it is no offset; in landscape it shifts sideways by the end-side system inset; in
     * portrait it shifts up by a dimension resource.
     */
    private Point getFullscreenOffset() {
        if (getActivity() != null && getActivity().isInMultiWindowMode()) {
            return new Point();
        }
        if (isLandscapeRotation() && getView() != null) {
            int layoutDirection = getView().getLayoutDirection();
            WindowInsets insets = getView().getRootWindowInsets();
            // In RTL the end side is the left, so a positive left inset moves the preview right.
            // In LTR a right inset of 48 px gives Point(-48, 0), moving it left.
            int xOffset = layoutDirection == View.LAYOUT_DIRECTION_RTL
                    ? insets.getSystemWindowInsetLeft()
                    : -insets.getSystemWindowInsetRight();
            return new Point(xOffset, 0);
        } else {
            // The negative y moves the preview up, clear of the visible controls, by the
            // dimension's pixel offset.
            return new Point(0,
                    -getResources().getDimensionPixelOffset(
                            R.dimen.videocall_preview_portrait_anim_offset));
        }
    }

    @Override
    public void onCreate(Bundle bundle) {
        Log.d(logTag, "onCreate(): ");
        super.onCreate(bundle);

        // Paired with stopOrientationListening in onDestroy. Orientation changes reach this
        // fragment through refreshOrientation.
        getPresenter().startOrientationListening();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.d(logTag, "onCreateView(): ");

        // inflate the view from xml
        View view = inflater.inflate(R.layout.asus_video_call_fragment, container, false /* attachToRoot */);

        // get the main view container reference
        mVideoControlsContainer = view.findViewById(R.id.videocall_video_controls_container);
        // Removed again after the first layout that happens while attached, in onLayoutChange.
        // This listener only exists to apply a fullscreen mode once the controls have a real
        // height.
        mVideoControlsContainer.addOnLayoutChangeListener(this);

        // find the reference for our button views
        mSwitchCameraButton = view.findViewById(R.id.video_switch_camera_btn_container);
        mCameraOffButton = view.findViewById(R.id.video_camera_off_btn_container);
        mEndCallButton = view.findViewById(R.id.video_end_call_btn_container);
        mMuteButton = view.findViewById(R.id.video_mute_btn_container);
        mAudioButton = view.findViewById(R.id.video_audio_btn_container);
        mSwapCallButton = view.findViewById(R.id.video_swap_call_btn_container);

        // set the click listener for our button views
        mSwitchCameraButton.setOnClickListener(this);
        mCameraOffButton.setOnClickListener(this);
        mMuteButton.setOnClickListener(this);
        mAudioButton.setOnClickListener(this);
        mSwapCallButton.setOnClickListener(this);
        // This listener goes on the inner end-call button, not its container, and onClick(View)
        // maps the inner id. mEndCallButton is only moved and shown or hidden.
        view.findViewById(R.id.video_end_call_btn).setOnClickListener(this);

        mAudioButtonIcon = (ImageView) view.findViewById(R.id.video_audio_btn);

        mPreviewMuteOverlay = view.findViewById(R.id.videocall_video_preview_mute_overlay);
        mPreviewOffOverlay = view.findViewById(R.id.videocall_video_preview_off_overlay);
        mPreviewBlurredImageView =
                (ImageView) view.findViewById(R.id.videocall_preview_off_blurred_image_view);

        // Preview Camera Off ImageView
        mPreviewCameraOffImageView = (ImageView) view.findViewById(R.id.videocall_preview_camera_off_image_view);
        // Together with setClipToOutline, this clips the camera-off image to the rounded
        // rectangle.
        mPreviewCameraOffImageView.setOutlineProvider(mRoundedOutlineProvider);
        mPreviewCameraOffImageView.setClipToOutline(true);

        //Remote Off TextView
        mRemoteOffText = (TextView) view.findViewById(R.id.videocall_remote_video_off);
        // A polite live region makes accessibility services announce the remote status text
        // whenever updateRemoteOffView2 changes it.
        mRemoteOffText.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
        //Remote Off BlurredImageView
        mRemoteOffBlurredImageView =
                (ImageView) view.findViewById(R.id.videocall_remote_off_blurred_image_view);

        mPreviewTextureView = (TextureView) view.findViewById(R.id.videocall_video_preview);
        // Clipping follows whichever outline provider the green screen helpers set. With a null
        // provider in green screen mode there is no outline to clip to.
        mPreviewTextureView.setClipToOutline(true);
        // A tap on the overlay goes through onClick(View), which asks for camera permission.
        mPreviewOffOverlay.setOnClickListener(this);

        mRemoteTextureView = (TextureView) view.findViewById(R.id.videocall_video_remote);

        // background view for green screen video call
        mGreenScreenBackground = view.findViewById(R.id.videocall_green_screen_background);

        // background view for full screen video call
        mFullscreenBackground = view.findViewById(R.id.videocall_fullscreen_background);

        // add layout changes listeners
        mRemoteTextureView.addOnLayoutChangeListener(this);
        mPreviewTextureView.addOnLayoutChangeListener(this);

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        Log.d(logTag, "onViewCreated(): isFullScreen = "
                + InCallPresenter.getInstance().isFullScreen());
        super.onViewCreated(view, savedInstanceState);
        // Forwards changes in the navigation bar's hidden state to the presenter through
        // onSystemUiVisibilityChange.
        view.setOnSystemUiVisibilityChangeListener(this);

        // check if call is full screen . toggle off the view
        if (InCallPresenter.getInstance().isFullScreen()) {
            setVideoAreaVisible(false);
        }
    }

    @Override
    public void onDestroyView() {
        // clear the button entry mappings
        Log.verbose(this, "onDestroyView()");
        super.onDestroyView();

        // Entries hold this fragment as their listener, so they are dropped with the view. They
        // are rebuilt with default state on the next access.
        mButtonEntries.clear();

        // With these nulled, the null checks in setVideoAreaVisible skip the old views after the
        // view is gone.
        mSwitchCameraButton = null;
        mCameraOffButton = null;
        mEndCallButton = null;
        mMuteButton = null;
        mAudioButton = null;

    }

    @Override
    public void onDestroy() {
        Log.verbose(this, "onDestroy()");
        super.onDestroy();

        // Ends the orientation listening started in onCreate.
        getPresenter().stopOrientationListening();
    }

    @Override
    public void refreshOrientation() {
        // Only the preview depends on device orientation here, through getDeviceOrientation and
        // the landscape check.
        updatePreviewVideoScaling2();
    }

    @Override
    public AsusVideoCallPresenter createPresenter() {
        // The presenter gets the hosting activity and this fragment as its UI; requireActivity
        // throws if it is called while detached.
        return new AsusVideoCallPresenter(requireActivity(), this);
    }

    @Override
    public void onClick(CallButtonEntry entry) {
        // get the button id identifier
        int id = entry.getId();

        Log.debug(this, "onClick(" + entry.getTitle() + ")");

        // check the button id to determine what action to take onClick
        if (id == BUTTON_SWITCH_CAMERA) {
            // Requests the camera opposite to the one in use, so each click toggles between front
            // and back.
            getPresenter().updateCamera(!InCallPresenter.getInstance().getInCallCameraManager().isUsingFrontFacingCamera());

        } else if (id == BUTTON_PAUSE_VIDEO) {

            // without camera permission, ask for it instead of toggling the video
            if(!VideoUtils.hasCameraPermissionAndShownPrivacyToast(getContext())) {
                Log.i(logTag, "onCheckedChanged(): show camera permission dialog");
                checkCameraPermission2();
                return;
            }
            // Asks for the opposite of the entry's checked state. The entry itself is not flipped
            // here, so its state changes only when setButtonChecked reports back.
            getPresenter().setVideoPaused(!entry.isChecked());

        } else if (id == BUTTON_MUTE) {
            getPresenter().setMuted(!entry.isChecked());

        } else if (id == BUTTON_AUDIO) {
            // Audio and swap clicks return early, so they never reset the auto-fullscreen timer.
            // Unknown ids return early too.
            onAudioButtonClicked();
            return;

        } else if (id == BUTTON_END_CALL) {
            getPresenter().disconnectCall();

        } else if (id == BUTTON_SWAP_CALL) {
            getPresenter().swapCalls();
            return;
        } else {
            return;
        }

        // Reached only after switch camera, a pause toggle with permission, mute or end call, so
        // those taps push back the automatic switch to fullscreen.
        getPresenter().resetAutoFullscreenTimer();
    }

    @Override
    public void onClick(View view) {
        // get the view Id
        int viewId = view.getId();

        // determine the button pressed and update button Id accordingly
        int buttonId = viewId;
        // buttonId defaults to the raw view id, so an id with no case here still reaches
        // getOrCreateButtonEntry and onClick(CallButtonEntry), where the final else ignores it.
        if (viewId == R.id.video_switch_camera_btn_container) {
            buttonId = BUTTON_SWITCH_CAMERA;

        } else if (viewId == R.id.video_camera_off_btn_container) {
            buttonId = BUTTON_PAUSE_VIDEO;

        } else if (viewId == R.id.video_end_call_btn) {
            // This matches the inner end-call button, whose listener was set in onCreateView, not
            // the container id.
            buttonId = BUTTON_END_CALL;

        } else if (viewId == R.id.video_mute_btn_container) {
            buttonId = BUTTON_MUTE;

        } else if (viewId == R.id.video_audio_btn_container) {
            buttonId = BUTTON_AUDIO;

        } else if (viewId == R.id.video_swap_call_btn_container) {
            buttonId = BUTTON_SWAP_CALL;
        } else if (viewId == R.id.videocall_video_preview_off_overlay) {
            // The preview-off overlay only asks for camera permission. Its view id still goes
            // through getOrCreateButtonEntry and onClick, which adds an unnamed entry for that id
            // and takes no action.
            checkCameraPermission2();
        }

        // pass the click on to the button entry handler
        CallButtonEntry entry = getOrCreateButtonEntry(buttonId);
        // Every click, mapped or not, goes through the entry path. For the preview-off overlay,
        // the permission check has already run above.
        onClick(entry);

        // provide haptic feedback on click
        view.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
    }

    @Override
    public void onLayoutChange(View view, int left, int top, int right, int bottom,
                               int oldLeft, int oldTop, int oldRight, int oldBottom) {
        // Scaling and the remote off-view both depend on the view's size; updateRemoteOffView2
        // also rebuilds the blurred snapshot at the new size.
        if (view == mRemoteTextureView) {
            Log.d(logTag, "onLayoutChange(): remoteTextureView layout changed");
            updateRemoteVideoScaling2();
            updateRemoteOffView2();
        } else if (view == mPreviewTextureView) {
            Log.d(logTag, "onLayoutChange(): previewTextureView layout changed");
            updatePreviewVideoScaling2();
            updatePreviewOffView2();
        } else if (view == mVideoControlsContainer) {
            Log.d(logTag, "onLayoutChange(): controls layout changed");
            // The listener is removed only while attached. An earlier layout leaves it in place so
            // the next layout can try again.
            if (getActivity() != null && getView() != null) {
                // the controls are laid out once; apply a pending fullscreen mode now
                mVideoControlsContainer.removeOnLayoutChangeListener(this);
                // enterFullscreenMode2 slides the controls by the end-call button's height. Before
                // layout that height is 0, so a mode set earlier is applied again here with real
                // sizes.
                if (mIsFullscreen) {
                    enterFullscreenMode2();
                }
            }
        }
    }

    @Override
    public void onSystemUiVisibilityChange(int visibility) {
        // Example: with SYSTEM_UI_FLAG_HIDE_NAVIGATION | SYSTEM_UI_FLAG_FULLSCREEN the masked
        // value is non-zero, giving false. With the navigation bit clear it gives true.
        boolean shouldSystemUiBeVisible =
                (visibility & View.SYSTEM_UI_FLAG_HIDE_NAVIGATION) == 0;

        getPresenter().onSystemUiVisibilityChanged(shouldSystemUiBeVisible);
    }

    @Override
    public Fragment getFragment() {
        // Lets the presenter side reach this fragment through the VideoCallUi interface.
        return this;
    }

    /**
     * A true argument keeps only LAYOUT_STABLE, so the system bars show. A false argument also
     * hides the navigation and status bars. Without a view this is a no-op.
     */
    private void setSystemUiHidden(boolean shouldBeVisible) {
        View view = getView();
        if (view == null) {
            return;
        }

        view.setSystemUiVisibility(shouldBeVisible
                ? View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                : View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_FULLSCREEN);
    }

    /**
     * The argument is passed straight to setSystemUiVisible. enterFullscreenMode2 passes false and
     * exitFullscreenMode2 passes true.
     */
    public void setActivityFullscreen(boolean shouldBeFullscreen) {
        InCallActivity activity = InCallPresenter.getInstance().getInCallActivity();
        if (activity != null) {
            activity.setSystemUiVisible(shouldBeFullscreen);
        }
    }

    @Override
    public void setAudioRouteState(
            int audioRouteState,
            int supportedAudioRoutes,
            boolean isAudioPopupMenuMode,
            BluetoothDevice activeBluetoothDevice,
            Collection<BluetoothDevice> supportedBluetoothDevices) {

        Log.debug(this, "setAudioButton - mode=" + audioRouteState
                + ", supported=" + supportedAudioRoutes
                + ", menu=" + isAudioPopupMenuMode
                + ", activeBtDevice=" + activeBluetoothDevice
                + ", supportedBtDevices.size=" + supportedBluetoothDevices.size());

        // All four change flags are worked out from the old fields before any field is overwritten
        // below.
        boolean audioRouteChanged = mAudioRoute != audioRouteState;
        boolean menuModeChanged = mIsPopupMenuMode != isAudioPopupMenuMode;
        boolean activeBluetoothDeviceChanged =
                !Objects.equals(mActiveBluetoothDevice, activeBluetoothDevice);
        boolean bluetoothDeviceListChanged =
                !AudioUtil.haveSameDevices(mSupportedBluetoothDevices, supportedBluetoothDevices);

        // Save the new state.
        mAudioRoute = audioRouteState;
        mSupportedAudioRoutes = supportedAudioRoutes;
        mIsPopupMenuMode = isAudioPopupMenuMode;
        mActiveBluetoothDevice = activeBluetoothDevice;
        mSupportedBluetoothDevices = supportedBluetoothDevices;

        // if there is any change in audio state from last call
        // make sure the changes reflect in the UI
        if (audioRouteChanged
                || menuModeChanged
                || activeBluetoothDeviceChanged
                || bluetoothDeviceListChanged) {
            updateAudioButtons();
        }
    }

    @Override
    public void setButtonEnabled(int id, boolean isEnabled) {
        // set enable state of the button entry based on the id
        CallButtonEntry entry = getOrCreateButtonEntry(id);
        entry.setEnabled(isEnabled);
        View button;
        if (id == BUTTON_SWITCH_CAMERA) {
            button = mSwitchCameraButton;

        } else if (id == BUTTON_PAUSE_VIDEO) {
            button = mCameraOffButton;

        } else if (id == BUTTON_MUTE) {
            button = mMuteButton;

        } else if (id == BUTTON_AUDIO) {
            button = mAudioButton;

        } else if (id == BUTTON_SWAP_CALL) {
            button = mSwapCallButton;
        } else {
            return;
        }
        // BUTTON_END_CALL and unknown ids returned above, so only the entry changes for them.
        UiUtil.setViewEnabled(button, isEnabled);
    }

    @Override
    public void setButtonChecked(int id, boolean isHeld) {
        // set checked state of the button entry based on the id
        CallButtonEntry entry = getOrCreateButtonEntry(id);
        // The parameter is the checked state for any button, not only hold.
        entry.setChecked(isHeld);

        View button;
        if (id == BUTTON_SWITCH_CAMERA) {
            button = mSwitchCameraButton;

        } else if (id == BUTTON_PAUSE_VIDEO) {
            button = mCameraOffButton;

        } else if (id == BUTTON_MUTE) {
            // The button is selected first because updateMuteOverlay reads
            // mMuteButton.isSelected(). It returns early since the shared setSelected below has
            // already been done.
            mMuteButton.setSelected(isHeld);
            updateMuteOverlay();
            return;

        } else if (id == BUTTON_AUDIO) {
            button = mAudioButton;

        } else if (id == BUTTON_SWAP_CALL) {
            button = mSwapCallButton;
        } else {
            return;
        }

        button.setSelected(isHeld);
    }

    @Override
    public void setButtonShown(int id, boolean isShown) {
        // INVISIBLE keeps the swap button's space in the layout so the other buttons don't shift.
        // Ids other than BUTTON_SWAP_CALL are ignored.
        if (id == BUTTON_SWAP_CALL) {
            mSwapCallButton.setVisibility(isShown ? View.VISIBLE : View.INVISIBLE);
        }
    }

    private void onAudioButtonClicked() {
        Log.debug(this, "onAudioButtonClicked: "
                + CallAudioState.audioRouteToString(mSupportedAudioRoutes));
        // In popup mode the click opens the activity's audio picker; the cast requires the host
        // activity to be an InCallActivity.
        if (mIsPopupMenuMode) {
            ((InCallActivity)requireActivity()).showAudioSelection();
        } else {
            // Toggle mode: from speaker it goes to wired-or-earpiece, and from anything else it
            // goes to speaker. Example: a route of ROUTE_SPEAKER (8) makes hasAudioRoute(8) true,
            // so ROUTE_WIRED_OR_EARPIECE (5) is requested.
            if (hasAudioRoute(CallAudioState.ROUTE_SPEAKER)) {
                getPresenter().setAudioRoute(CallAudioState.ROUTE_WIRED_OR_EARPIECE);
                // The analytics event depends on whether a wired headset is among the supported
                // routes, since the platform picks between headset and earpiece itself.
                if (isSupportedAudioRoute(CallAudioState.ROUTE_WIRED_HEADSET)) {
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
    }

    private boolean hasAudioRoute(int audioRoute) {
        // Routes are bit flags, so any shared bit counts. Example: a route of ROUTE_BLUETOOTH (2)
        // tested against ROUTE_SPEAKER (8) gives 0, so the result is false.
        return (mAudioRoute & audioRoute) != 0;
    }

    private boolean isSupportedAudioRoute(int audioRoute) {
        return (mSupportedAudioRoutes & audioRoute) != 0;
    }

    private void updateAudioButtons() {
        int imagedId = 0;
        String labelString = "";
        // Routes are checked in priority order: Bluetooth, then speaker, then wired headset, with
        // earpiece as the fallback when no earlier bit is set.
        if (mIsPopupMenuMode) {
            // In popup mode, the button acts like a popup menu and imageId/labelString must always
            // refer to the actual current state.
            Log.debug(this, "updateAudioButtons - popup menu mode");
            if (hasAudioRoute(CallAudioState.ROUTE_BLUETOOTH)) {
                Log.verbose(this, "updateAudioButtons: ROUTE_BLUETOOTH");

                // The device name is read only with the Bluetooth connect permission and an active
                // device. A null result from either check, or from getName, falls back to the
                // generic Bluetooth label below.
                labelString = (PermissionsUtil.hasBluetoothConnectPermission(requireContext())
                        && mActiveBluetoothDevice != null)
                        ? mActiveBluetoothDevice.getName() : null;
                imagedId = R.drawable.asus_call_button_btn_bluetooth_more;

                if (labelString == null) {
                    labelString = requireContext().getString(R.string.audio_mode_bluetooth);
                }

            } else if (hasAudioRoute(CallAudioState.ROUTE_SPEAKER)) {
                Log.verbose(this, "updateAudioButtons: ROUTE_SPEAKER");
                labelString = requireContext().getString(R.string.speaker);
                imagedId = R.drawable.asus_call_button_btn_speaker_more;
            } else if (hasAudioRoute(CallAudioState.ROUTE_WIRED_HEADSET)) {
                Log.verbose(this, "updateAudioButtons: ROUTE_WIRED_HEADSET");
                labelString = requireContext().getString(R.string.audio_mode_wired_headset);
                imagedId = R.drawable.asus_call_button_btn_wired_headset_more;
            } else {
                Log.verbose(this, "updateAudioButtons: ROUTE_EARPIECE");
                labelString = requireContext().getString(R.string.audio_mode_earpiece);
                imagedId = R.drawable.asus_call_button_btn_earpiece_more;
            }
        } else {
            // In toggle mode, the button acts like a toggle button and always shows the speaker
            Log.verbose(this, "updateAudioButtons - speaker toggle mode");
            labelString = requireContext().getString(R.string.speaker);
            imagedId = R.drawable.asus_call_button_btn_speaker;
        }

        // The entry's icon and label are kept in step with the ImageView so that both show the
        // same route.
        CallButtonEntry entry = getOrCreateButtonEntry(BUTTON_AUDIO);
        entry.setIconResId(imagedId);
        entry.setDefaultLabel(labelString);

        // The ImageView exists only after onCreateView. The entry is still updated when it is
        // missing.
        if (mAudioButtonIcon != null) {
            Drawable icon = Icon.createWithResource(getContext(), imagedId).loadDrawable(getContext());
            mAudioButtonIcon.setImageDrawable(icon);
        }
    }

    private void updatePreviewOffView2() {
        Log.d(logTag, "updatePreviewOffView():");
        // Example: a preview that is on, outside green screen mode, gives false. The permission
        // overlay is then shown, and the camera-off image is shown only while the
        // permission-and-toast check fails.
        boolean isPreviewOff = mIsGreenScreen || mIsPreviewVideoOff;
        mPreviewOffOverlay.setVisibility(isPreviewOff?View.GONE:View.VISIBLE);
        mPreviewCameraOffImageView.setVisibility(isPreviewOff||VideoUtils.hasCameraPermissionAndShownPrivacyToast(getContext())?View.GONE:View.VISIBLE);
        // mIsPreviewVideoOff is passed as shouldShowImage, which clears the blurred image when
        // true. The preview snapshot is blurred with radius 16 at full size (scale 1).
        updateBlurredImageView2(
                mPreviewTextureView, mPreviewBlurredImageView, mIsPreviewVideoOff, 16, 1);
    }

    private void updateRemoteOffView2() {
        Log.d(logTag, "updateRemoteOffView():");

        // when the remote video is shown and the call isn't held, show a resumed message
        // briefly; otherwise show the remote video off text
        boolean isRemoteOff = (mIsGreenScreen || mIsRemoteVideoOn) && !mIsRemotelyHeld;
        if (isRemoteOff) {
            // The text chosen depends on what is on screen now: video-off text becomes "video on",
            // and any other text becomes "remotely resumed".
            boolean isShowingVideoOff = TextUtils.equals(
                    mRemoteOffText.getText(), mRemoteOffText.getResources().getString(
                            R.string.videocall_remote_video_off));
            mRemoteOffText.setText(isShowingVideoOff
                    ? R.string.videocall_remote_video_on : R.string.videocall_remotely_resumed);

            // Each call posts its own hide 2000 ms later. The text is only shown briefly after the
            // remote video comes back.
            mRemoteOffText.postDelayed(new Runnable() {
                @Override
                public void run() {
                    mRemoteOffText.setVisibility(View.GONE);
                }
            }, 2000);
        } else {
            int remoteVideoStateStringId = mIsRemotelyHeld
                    ? R.string.videocall_remotely_held : R.string.videocall_remote_video_off;
            mRemoteOffText.setText(remoteVideoStateStringId);
            mRemoteOffText.setVisibility(View.VISIBLE);
        }

        // update the remote blurred image view and its state
        updateBlurredImageView2(
                mRemoteTextureView, mRemoteOffBlurredImageView, mIsRemoteVideoOn, 25, 0.25f);
    }

    @Override
    public void setVideoAreaVisible(boolean shouldBeVisible) {
        // the controls are hidden in multi-window mode
        boolean isMultiWindow = getActivity() != null && getActivity().isInMultiWindowMode();
        if (mVideoControlsContainer != null) {
            mVideoControlsContainer.setVisibility(
                    !isMultiWindow && shouldBeVisible ? View.VISIBLE : View.GONE);
        }
        if (mEndCallButton != null) {
            mEndCallButton.setVisibility(shouldBeVisible ? View.VISIBLE : View.GONE);
        }
    }

    private void updateMuteOverlay() {
        // The mute overlay shows only when the mute button is selected and the preview is the
        // small view, not green screen.
        mPreviewMuteOverlay.setVisibility(mMuteButton.isSelected() && !mIsGreenScreen?View.VISIBLE:View.GONE);
    }

    private void updateBackgroundViews() {
        // determine which views to show and hide and animate the transitions
        if (mIsGreenScreen) {
            animateVisibility(mGreenScreenBackground, View.VISIBLE);
            animateVisibility(mFullscreenBackground, View.GONE);
        } else if (!mIsFullscreen) {
            animateVisibility(mGreenScreenBackground, View.GONE);
            animateVisibility(mFullscreenBackground, View.VISIBLE);
        } else {
            animateVisibility(mGreenScreenBackground, View.GONE);
            animateVisibility(mFullscreenBackground, View.GONE);
        }
    }

    private void updatePreviewVideoScaling2() {

        // Scaling before layout would divide by a zero size, so the call waits for the next
        // onLayoutChange.
        if(mPreviewTextureView.getWidth()==0 || mPreviewTextureView.getHeight()==0){
            Log.d(logTag,"updatePreviewVideoScaling(): view layout hasn't finished yet");
            return;
        }

        // The surface dimensions come from the local video texture and stay null until the camera
        // has reported them.
        Point cameraDimensions = getPresenter().getLocalVideoTexture().getSurfaceDimensions();
        if (cameraDimensions == null) {
            Log.d(logTag, "updatePreviewVideoScaling(): camera dimensions haven't been set");
            return;
        }

        // Landscape passes the dimensions as given. Portrait swaps them: 640×480 is scaled as 480
        // wide by 640 high. The device orientation is passed in both cases.
        if (isLandscapeRotation()) {
            VideoSurfaceBindings.scaleVideoAndFillView(
                    mPreviewTextureView, cameraDimensions.x,
                    cameraDimensions.y, getPresenter().getDeviceOrientation());

        } else {
            VideoSurfaceBindings.scaleVideoAndFillView(
                    mPreviewTextureView, cameraDimensions.y,
                    cameraDimensions.x, getPresenter().getDeviceOrientation());
        }
    }

    private void updateRemoteVideoScaling2() {
        Point peerDimensions = getPresenter().getRemoteVideoTexture().getSourceVideoDimensions();
        if (peerDimensions == null) {
            Log.d(logTag, "updateRemoteVideoScaling(): video size is null");
            return;
        }

        if(mRemoteTextureView.getWidth()==0 || mRemoteTextureView.getHeight()==0){
            Log.d(logTag,"updateRemoteVideoScaling(): view layout hasn't finished yet");
            return;
        }

        // Example: 640×480 gives 1.33, a landscape-shaped video. A height of 0 gives Infinity, or
        // NaN for 0×0, and either one takes the landscape-shaped path below.
        float videoAspectRatio = (float) peerDimensions.x / peerDimensions.y;

        // video orientation matches device orientation: fill the view
        if (videoAspectRatio <= 1.0f ? !isLandscapeRotation() : isLandscapeRotation()) {
            VideoSurfaceBindings.scaleVideoAndFillView(mRemoteTextureView,
                    peerDimensions.x, peerDimensions.y, 0.0f);
        } else {
            VideoSurfaceBindings.scaleVideoMaintainingAspectRatio(mRemoteTextureView,
                    peerDimensions.x, peerDimensions.y);
        }
    }

    private boolean isLandscapeRotation() {
        FragmentActivity activity = getActivity();
        if (activity != null) {
            // Only 90 and 270 degree rotations count as landscape. With no activity the result is
            // false, so callers take their portrait paths.
            int rotation = getActivity().getWindowManager().getDefaultDisplay().getRotation();
            return (rotation == Surface.ROTATION_90 || rotation == Surface.ROTATION_270);
        }
        return false ;
    }

    private void checkCameraPermission2() {
        Log.d(logTag, "checkCameraPermission(): " +
                "hasCameraPermission = " + VideoUtils.hasCameraPermission(getContext()) + ", "+
                "hasCameraPermissionAndShownPrivacyToast = " + VideoUtils.hasCameraPermissionAndShownPrivacyToast(getContext()));

        // Nothing happens when both camera permission and the privacy toast are already in place.
        if(!VideoUtils.hasCameraPermissionAndShownPrivacyToast(getContext())){

            // A video update is requested before either branch.
            getPresenter().requestVideoUpdate();
            // Without the runtime permission the system dialog is shown, and the answer arrives in
            // onRequestPermissionsResult. With permission but no privacy toast yet, the user's
            // consent is recorded and the presenter is told at once.
            if (!VideoUtils.hasCameraPermission(getContext())) {
                requestPermissions(new String[]{Manifest.permission.CAMERA},
                        CAMERA_PERMISSION_REQUEST_CODE);
            } else {
                PermissionsUtil.setCameraAllowedByUser(getContext());
                getPresenter().onCameraPermissionGranted();
            }
        }
    }

    private void showCameraPermissionDialogIfNeeded() {
        // The presenter decides whether the permission prompt is due; this runs from the runnable
        // posted 2 s after onStart.
        if (getPresenter().shouldShowCameraPermissionToast()) {
            Log.d(logTag, "mCameraPermissionDialogRunnable(): showing dialog");
            checkCameraPermission2();
        }
    }

    @Override
    public void onStart() {
        Log.i(logTag, "onStart(): ");
        super.onStart();

        if (getView() != null) {
            // The delay lets the screen settle before any permission prompt. Without a view
            // nothing is posted.
            getView().postDelayed(mCameraPermissionRunnable, 2000);
        }
    }

    @Override
    public void onStop() {
        Log.d(logTag, "onStop():");
        super.onStop();

        if(getView()!=null){
            // Removing the callback stops a prompt from appearing after the fragment has stopped.
            getView().removeCallbacks(mCameraPermissionRunnable);
        }
    }

    private static void animateVisibility(View view, int visibility){
        // A view already at the target visibility is left as it is, and targets other than GONE or
        // VISIBLE, such as INVISIBLE, are ignored.
        if(view.getVisibility()==visibility){
            return;
        }

        float startAlpha, endAlpha;
        if(visibility==View.GONE){
            startAlpha = 1f;
            endAlpha = 0f;
        }else if(visibility==View.VISIBLE){
            startAlpha = 0f;
            endAlpha = 1f;
        }else{
            return;
        }

        // The view is made VISIBLE for the whole fade so a fade-out can be seen. Example: for
        // GONE, alpha goes 1 to 0 and the end action then sets GONE.
        view.setAlpha(startAlpha);
        view.setVisibility(View.VISIBLE);
        view.animate().alpha(endAlpha).withEndAction(new Runnable() {
            @Override
            public void run() {
                view.setVisibility(visibility);
            }
        }).start();
    }


    /**
     * Updates the associated {@link ImageView} to display a blurred screenshot of
     * the associated {@link TextureView}. If no bitmap could be produced, then the
     * ImageView is made GONE.
     * @param textureView TextureView being displayed on the screen to screenshot.
     * @param blurredImageView ImageView where the blurred bitmap is to be shown
     * @param shouldShowImage when true, the blurred image is cleared and hidden
     * @param blurRadius radius of the blur - max 25
     * @param scaleFactor scale factor -- use to scale down original image for blurring
     */
    private void updateBlurredImageView2(
            TextureView textureView,
            ImageView blurredImageView,
            boolean shouldShowImage,
            float blurRadius,
            float scaleFactor) {
        Context context = getContext();
        // shouldShowImage is true when the video itself should show, so the snapshot is cleared
        // and hidden. A detached fragment, with no context, is handled the same way.
        if (shouldShowImage || context == null) {
            blurredImageView.setImageBitmap(null);
            blurredImageView.setVisibility(View.GONE);
            return;
        }

        long startTime = SystemClock.elapsedRealtime();

        // get the bitmap that is to be applied with filter
        int width = Math.round(textureView.getWidth() * scaleFactor);
        int height = Math.round(textureView.getHeight() * scaleFactor);
        Log.d(logTag, "updateBlurredImageView(): width = " + width + ", height = " + height);
        // TextureView.getBitmap returns null when its surface is not ready, and the null check
        // below handles that case.
        Bitmap blurMap = textureView.getBitmap(width, height);

        if (blurMap == null) {
            blurredImageView.setImageBitmap(null);
            blurredImageView.setVisibility(View.GONE);
            return;
        }

        // apply blur
        blurBitmap(getContext(), blurMap, blurRadius);

        // determine if bitmap is landscape or portrait orientation
        if(width > height){
            blurMap = Bitmap.createBitmap(blurMap, 0, 0, blurMap.getWidth(),
                    blurMap.getHeight(), textureView.getTransform(null), true);
        }

        //set bitmap to image view
        blurredImageView.setImageBitmap(blurMap);
        blurredImageView.setVisibility(View.VISIBLE);

        // log the change
        Log.d(logTag, "updateBlurredImageView(): take = "
                + (SystemClock.elapsedRealtime() - startTime));
    }

    private void enterFullscreenMode2() {
        Log.d(logTag, "enterFullscreenMode():");

        // hide the status bar
        setSystemUiHidden(false /* shouldBeVisible */);

        FastOutLinearInInterpolator interpolator = new FastOutLinearInInterpolator();
        // The end-call button's hide offset is used for the controls container too, so both slide
        // down together by the same distance while fading out.
        Point hidePoint = computeHidePoint(mEndCallButton);

        // hide the video controls
        mVideoControlsContainer.animate()
                .translationX(hidePoint.x)
                .translationY(hidePoint.y)
                .setInterpolator(interpolator)
                .alpha(0)
                .start();

        // hide buttons
        mEndCallButton.animate()
                .translationX(hidePoint.x)
                .translationY(hidePoint.y)
                .setInterpolator(interpolator)
                .alpha(0)
                .start();

        // False is passed here to setSystemUiVisible, matching the hidden bars above.
        setActivityFullscreen(false);

        // reset the offset of the preview views
        if (!mIsGreenScreen && !isLandscapeRotation()) {
            for (View view : getPreviewViews()) {
                view.animate()
                        .translationX(0)
                        .translationY(0)
                        .setInterpolator(new AccelerateDecelerateInterpolator())
                        .start();
            }
        }

        // update the background views
        updateBackgroundViews();
    }

    private void enterGreenScreenMode2() {
        Log.d(logTag, "enterGreenScreenMode():");

        // In green screen mode the preview fills the parent.
        RelativeLayout.LayoutParams previewLayoutParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.MATCH_PARENT);
        previewLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_START);
        previewLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);

        mPreviewTextureView.setLayoutParams(previewLayoutParams);
        // Clearing the provider removes the rounded corners from the full-screen preview.
        mPreviewTextureView.setOutlineProvider(null);
        updateBackgroundViews();
        // Relies on mIsGreenScreen already being true, so the mute overlay is hidden for the
        // full-screen preview.
        updateMuteOverlay();

        mPreviewBlurredImageView.setLayoutParams(previewLayoutParams);
        mPreviewBlurredImageView.setOutlineProvider(null);
        mPreviewBlurredImageView.setClipToOutline(false);
    }

    private void exitFullscreenMode2() {
        Log.d(logTag, "exitFullscreenMode():");
        // Assumes a non-null view. When it is not attached to a window, the bars, controls and
        // preview are left unchanged.
        if (!getView().isAttachedToWindow()) {
            Log.w(logTag, "exitFullscreenMode(): not attached");
            return;
        }

        // show the status bar
        setSystemUiHidden(true /* shouldBeVisible */);

        // animate the controls and the buttons
        LinearOutSlowInInterpolator interpolator = new LinearOutSlowInInterpolator();

        // show the video controls
        mVideoControlsContainer.animate()
                .translationX(0)
                .translationY(0)
                .setInterpolator(interpolator)
                .alpha(1)
                .withStartAction(this::showControlsOnExitStart)
                .start();

        // show the end call button
        mEndCallButton.animate()
                .translationX(0)
                .translationY(0)
                .setInterpolator(interpolator)
                .alpha(1)
                .withStartAction(this::showButtonsOnExitStart)
                .start();

        // True is passed to setSystemUiVisible, matching the shown bars above.
        setActivityFullscreen(true);

        // offset the preview views
        if (!mIsGreenScreen && !isLandscapeRotation()) {
            // In portrait outside green screen mode the preview views move by getFullscreenOffset,
            // which here is upward unless in multi-window mode.
            Point offPoint = getFullscreenOffset();
            for (View view : getPreviewViews()) {
                view.animate()
                        .translationX(offPoint.x)
                        .translationY(offPoint.y)
                        .setInterpolator(new AccelerateDecelerateInterpolator())
                        .start();
            }
        }

        // update the background views
        updateBackgroundViews();
    }

    /**
     * Used as a start action in exitFullscreenMode2; setVideoAreaVisible(true) still keeps the
     * controls GONE in multi-window mode.
     */
    private void showControlsOnExitStart(){
        setVideoAreaVisible(true);
    }

    private void showButtonsOnExitStart(){
        setVideoAreaVisible(true);
    }

    private void exitGreenScreenMode2() {
        Log.d(logTag, "exitGreenScreenMode():");
        // Outside green screen mode the preview is a small view at the bottom start corner.
        Resources resources = getResources();
        // The size comes from dimension resources and is cut to whole pixels. The view is pinned
        // to the bottom-start corner with start and bottom margins.
        RelativeLayout.LayoutParams previewLayoutParams = new RelativeLayout.LayoutParams(
                (int) resources.getDimension(R.dimen.videocall_preview_width),
                (int) resources.getDimension(R.dimen.videocall_preview_height));
        previewLayoutParams.setMargins(
                0, 0, 0,
                (int) resources.getDimension(R.dimen.videocall_preview_margin_bottom));
        previewLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_START);
        previewLayoutParams.setMarginStart(
                (int) resources.getDimension(R.dimen.videocall_preview_margin_start));
        previewLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);

        mPreviewTextureView.setLayoutParams(previewLayoutParams);
        // The rounded outline and clipping return for the small preview, for both the texture and
        // its blurred copy.
        mPreviewTextureView.setOutlineProvider(mRoundedOutlineProvider);
        updateBackgroundViews();
        updateMuteOverlay();

        mPreviewBlurredImageView.setLayoutParams(previewLayoutParams);
        mPreviewBlurredImageView.setOutlineProvider(mRoundedOutlineProvider);
        mPreviewBlurredImageView.setClipToOutline(true);

    }

    /**
     * A new array on each call of the five views that move as one when the fullscreen offset
     * changes.
     */
    private View[] getPreviewViews() {
        return new View[] {
                mPreviewTextureView,
                mPreviewOffOverlay,
                mPreviewBlurredImageView,
                mPreviewMuteOverlay,
                mPreviewCameraOffImageView
        };
    }

    /**
     * Applies blur to the bitmap
     * @param context {@link Context} used for render script
     * @param bitmap {@link Bitmap} to be modified
     * @param radius radius of blur effect. Max value is 25.
     */
    private static void blurBitmap(Context context, Bitmap bitmap, float radius) {

        //prepare
        RenderScript renderScript = RenderScript.create(context);
        ScriptIntrinsicBlur blur = ScriptIntrinsicBlur.create(
                renderScript, Element.U8_4(renderScript));

        // apply the blur
        Allocation inputAlloc = Allocation.createFromBitmap(renderScript, bitmap);
        // Both allocations come from the same bitmap. The blur result is copied back into it, so
        // the caller's bitmap is changed in place.
        Allocation outputAlloc = Allocation.createFromBitmap(renderScript, bitmap);
        // ScriptIntrinsicBlur takes radii above 0 and up to 25; the callers pass 16 and 25.
        blur.setRadius(radius);
        blur.setInput(inputAlloc);
        blur.forEach(outputAlloc);
        outputAlloc.copyTo(bitmap);

        // tidy up
        blur.destroy();
        inputAlloc.destroy();
        outputAlloc.destroy();
        renderScript.destroy();
    }

    @Override
    public void onDisplaySizeChanged() {
        // A display size change can change the preview's target size, so the preview is rescaled.
        updatePreviewVideoScaling2();
    }

    @Override
    public void onPeerSizeChanged() {
        // New remote video dimensions can change which path updateRemoteVideoScaling2 takes, fill
        // or aspect-preserving.
        updateRemoteVideoScaling2();
    }

    @Override
    public void setVideoUiState(boolean isVideoTechnicallyOff,
                               boolean isTransmitting,
                               boolean hasRemotelyHeld,
                               int currentPendingRequest) {
        Log.i(logTag, "showVideoViews(): shouldShowPreview = " + isVideoTechnicallyOff
                + ", shouldShowRemote = " + isTransmitting
                + ", isRemotelyHeld = " + hasRemotelyHeld
                + ", sessionModificationState = " + currentPendingRequest);

        // update preview
        getPresenter().getLocalVideoTexture().attachToTextureView(mPreviewTextureView);

        // show the remote surface
        getPresenter().getRemoteVideoTexture().attachToTextureView(mRemoteTextureView);

        // set the mIsRemoteVideoOn to match current state
        boolean isHasRemoteVideoStateChange = false ;
        // Either a change in transmission or a change in remote hold sets the flag, so the remote
        // off-view is redrawn once even if both change.
        if(mIsRemoteVideoOn != isTransmitting){
            mIsRemoteVideoOn = isTransmitting;
            isHasRemoteVideoStateChange = true;
        }

        // set the mIsRemotelyHeld to match current  state
        if(mIsRemotelyHeld != hasRemotelyHeld){
            mIsRemotelyHeld = hasRemotelyHeld;
            isHasRemoteVideoStateChange = true;
        }

        // Update view iff video display has changed
        if(isHasRemoteVideoStateChange){
            updateRemoteOffView2();
        }

        // set the mIsPreviewVideoOff to match current state
        if(mIsPreviewVideoOff != isVideoTechnicallyOff){
            mIsPreviewVideoOff = isVideoTechnicallyOff;
            updatePreviewOffView2();
        }
    }

    @Override
    public void onRequestPermissionsResult(
            int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == CAMERA_PERMISSION_REQUEST_CODE) {

            // An empty result array, as when the request is cancelled, counts as denied.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                Log.d(logTag, "onRequestPermissionsResult(): Camera permission granted.");
                getPresenter().onCameraPermissionGranted();
            } else {

                // The permanently-denied result only goes to the log; no further prompt follows.
                boolean neverAsk = PermissionsUtil.isPermissionPermanentlyDenied(
                        permissions, grantResults, getActivity());

                Log.d(logTag, "onRequestPermissionsResult(): Camera permission denied, isNeverAsk = " + neverAsk);
            }
        }
        // Every result, whatever its request code, is also passed to the superclass.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
}
