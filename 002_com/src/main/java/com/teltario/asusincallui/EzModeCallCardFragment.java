/*
 * Shows the current primary call in a simplified call card: a round photo with two ripple rings
 * behind it, the name, the number, the elapsed time and a caller-guard "searching" line.
 * CallCardPresenter drives every change through the CallCardUi methods. onViewCreated binds the
 * views, and onActivityCreated then initialises the presenter with the first call from CallList.
 * setPrimary chooses between the plain contact display and a caller-ID tag display, where the tag
 * status picks the drawables and text colours and a company status also starts a background logo
 * load. mTouchpalCallState is pushed in by the presenter and read by setPrimary, and
 * mRippleAnimationSet is built by initRippleAnimation for startRippleAnimation and
 * stopRippleAnimation. Secondary-call, conference-list, recording and social-network callbacks
 * only log.
 */
package com.teltario.asusincallui;

import android.animation.AnimatorSet;
import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.telecom.DisconnectCause;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityEvent;
import android.widget.ImageView;
import android.widget.TextView;

import com.teltario.asusincallui.callguard.CallGuardManager;
import com.teltario.asusincallui.widget.CircleImageView;
import com.teltario.asusincallui.widget.callguard.AsusCallerID;
import com.teltario.asusincallui.widget.callguard.AsusInCallUITouchPalInfo;
import com.teltario.asusincallui.widget.sns.SnsInfoCache;

/**
 * Renders only the primary call; every secondary-call callback here logs and leaves the views
 * untouched.
 */
public class EzModeCallCardFragment extends BaseFragment<CallCardPresenter, CallCardPresenter.CallCardUi>
        implements CallCardPresenter.CallCardUi {

    private static final String TAG = "EzModeCallCardFragment";

    /**
     * Root of the primary info block. showCallCard hides it with GONE, which frees its space,
     * while setCallCardVisible uses INVISIBLE, which keeps the layout space.
     */
    private View mPrimaryInfo;
    /**
     * Ripple ring views behind the photo. Their backgrounds always follow the same tag status as
     * the photo background, so the rings match it.
     */
    private CircleImageView mPrimaryInfoPhotoAnimation1, mPrimaryInfoPhotoAnimation2;
    private CircleImageView mPrimaryInfoPhoto;
    private ImageView mPrimaryInfoPhotoBackground;
    private TextView mPrimaryInfoName;
    private TextView mPrimaryInfoElapsedTime;
    private TextView mPrimaryInfoPhoneNumber;
    private TextView mCallGuardQueryStatus;
    private ViewGroup mPrimaryInfoPhotoContainer;
    private AnimatorSet mRippleAnimationSet;
    /**
     * Static, so one value is shared by every instance; it is returned by getPrivateContacts and
     * nothing in this class writes it.
     */
    public static boolean isPrivateContact = false;
    /**
     * Last state pushed through setTouchpalstate, null until the first push; setPrimary compares
     * it with INCALL to choose the in-call name display.
     */
    private InCallPresenter.InCallState mTouchpalCallState;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // Runs after the host activity exists, so the presenter gets a real activity plus whatever
        // call CallList reports first at this moment.
        Log.debugTagged(TAG, "onActivityCreated()");
        super.onActivityCreated(savedInstanceState);

        final Activity activity = getActivity();
        final Call firstCall = CallList.getInstance().getFirstCall();
        getPresenter().init(activity, firstCall);
    }

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.debugTagged(TAG, "onCreateView()");
        final int resourceId = R.layout.ez_mode_call_card;
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(resourceId, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        Log.debugTagged(TAG, "onViewCreated()");
        super.onViewCreated(view, savedInstanceState);
        // Primary caller info
        mPrimaryInfo = view.findViewById(R.id.ez_mode_call_card_primary_info);
        mPrimaryInfoPhotoContainer = (ViewGroup) view.findViewById(R.id.ez_mode_primary_call_info_photo_container);
        mPrimaryInfoPhotoAnimation2 = (CircleImageView)view.findViewById(R.id.ez_mode_primary_call_info_photo_animation_2);
        mPrimaryInfoPhotoAnimation1 = (CircleImageView)view.findViewById(R.id.ez_mode_primary_call_info_photo_animation_1);
        mPrimaryInfoPhotoBackground = (ImageView)view.findViewById(R.id.ez_mode_primary_call_info_photo_background);
        mPrimaryInfoPhoto = (CircleImageView) view.findViewById(R.id.ez_mode_primary_call_info_photo);
        mPrimaryInfoName = (TextView) view.findViewById(R.id.ez_mode_primary_call_info_name);
        mPrimaryInfoPhoneNumber = (TextView) view.findViewById(R.id.ez_mode_primary_call_info_phone_number);
        mPrimaryInfoElapsedTime = (TextView) view.findViewById(R.id.ez_mode_primary_call_info_elapsed_time);
        mCallGuardQueryStatus = (TextView) view.findViewById(R.id.call_guard_query_status);
        // The query status view is the one optional view; every use of it below checks for null
        // first.
        if (mCallGuardQueryStatus != null) {
            // The text is set before visibility is decided, so the line already reads "searching"
            // whenever it is shown.
            mCallGuardQueryStatus.setText(getResources().getString(R.string.asus_caller_id_service_query_status_searching));
            CallGuardManager callGuardManager = InCallPresenter.getInstance().getCallGuardManager();
            // Defaults to hidden, so a missing CallGuardManager never shows the searching line.
            boolean showCallGuardSearchingStatus = false;
            if (callGuardManager != null) {
                showCallGuardSearchingStatus = callGuardManager.isSearching();
            }
            mCallGuardQueryStatus.setVisibility(showCallGuardSearchingStatus ? View.VISIBLE : View.GONE);
        }
    }

    @Override
    public void setVisible(boolean on) {
        Log.debugTagged(TAG, "setVisible(), on == " + on);
        if (on) {
            // Uses INVISIBLE rather than GONE, so the card keeps its layout space while hidden.
            getView().setVisibility(View.VISIBLE);
        } else {
            getView().setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public void setCallCardVisible(boolean visible) {
        Log.debugTagged(TAG, "setCallCardVisible(), visible == " + visible);
        // INVISIBLE keeps the block's space, unlike showCallCard, which collapses it with GONE.
        mPrimaryInfo.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
    }

    @Override
    public boolean getPrivateContacts() {
        // Returns the shared static flag, not per-call data.
        return isPrivateContact;
    }

    @Override
    public void setPrimary(String number, String name, boolean nameIsNumber, String label, Drawable photo,
            boolean isConference, boolean canManageConference, boolean isSipCall, boolean isSecondaryCallExist,
            boolean isIncoming, int minBirthday, boolean isCallGuardSupport,
            AsusInCallUITouchPalInfo PrimarytouchpalInfo, boolean isIncomeCall) {
        Log.debugTagged(TAG, "setPrimary(), nameIsNumber == " + nameIsNumber
                + ", label == " + label + ", isConference == " + isConference
                + ", canManageConference == " + canManageConference
                + ", isSipCall == " + isSipCall
                + ", isSecondaryCallExist == " + isSecondaryCallExist
                + ", isIncoming == " + isIncoming
                + ", minBirthday == " + minBirthday
                + ", isIncomeCall == " + isIncomeCall);
        Log.debugTagged(TAG, "setPrimary(), number == " + number
                + ", name == " + name);

        // Default photo background for a non-conference call; the conference branch replaces it.
        int backgroundResId = R.drawable.asus_incoming_without_crops;

        // A conference call replaces the caller's photo and name with resources chosen by
        // canManageConference, and forces nameIsNumber false so the title inherits text direction
        // instead of being forced left-to-right.
        if (isConference) {
            backgroundResId = R.drawable.asus_conference;
            photo = getConferenceCallPhoto(canManageConference);
            // Auto-mirroring flips the conference icon in right-to-left layouts.
            photo.setAutoMirrored(true);
            name = getConferenceCallName(canManageConference);
            nameIsNumber = false;
        }

        // Applied before either branch; in the tag branch setTouchPalPrimaryPhoto then overwrites
        // it with the background for the tag status.
        mPrimaryInfoPhotoBackground.setImageResource(backgroundResId);

        Log.debugTagged(TAG, "setTouchPalPrimary(), PrimarytouchpalInfo == " + PrimarytouchpalInfo);
        // With tag info, the name, number, photo and colours all come from the tag; the photo,
        // name and number arguments passed to this method are not applied in this branch.
        if (PrimarytouchpalInfo != null) {

            String touchpalphonenumber = PrimarytouchpalInfo.getTouchPalNumber();
            // The tag's own number is the display string, so it lands in the phone-number field
            // under the tag name.
            setTouchPalPrimaryInternal(PrimarytouchpalInfo, touchpalphonenumber);
            Log.debugTagged(TAG, "setTouchPalPrimary(), mTouchpalCallState == " + mTouchpalCallState);
            // Once the stored state is INCALL, resetTouchPalPrimary puts the tag number into the
            // name field in the default colour and hides the number field. The tag photo stays
            // unless that number is null, in which case the rings, background and photo fall back
            // to defaults.
            if (mTouchpalCallState == InCallPresenter.InCallState.INCALL) {
                resetTouchPalPrimary(touchpalphonenumber);
            }
        } else {
            // With no caller-ID info, this first resets the ripple rings and photo background to
            // the default drawable. Only after that are the call's background, contact photo,
            // name, number and their default colors shown.
            setTouchPalPrimaryInternal(null, null);
            mPrimaryInfoPhotoBackground.setImageResource(backgroundResId);
            Resources res = getResources();
            mPrimaryInfoName.setTextColor(res.getColor(R.color.ez_mode_primary_call_banner_name_text_color));
            mPrimaryInfoPhoneNumber.setTextColor(
                    res.getColor(R.color.ez_mode_primary_call_banner_phone_number_text_color));
            // A null photo is replaced by the default picture inside setPhoto.
            setPhoto(mPrimaryInfoPhoto, photo);
            setPrimaryName(name, nameIsNumber);
            setPrimaryPhoneNumber(number);
        }
    }

    @Override
    public void setSecondary(boolean show, String name, boolean nameIsNumber, String label,
            String providerLabel, Drawable providerIcon, boolean isConference, boolean canManageConference,
            Drawable photo, boolean isCallGuardSupport, AsusInCallUITouchPalInfo SecondarytouchpalInfo,
            boolean isIncomeCall) {
        Log.debugTagged(TAG, "setSecondary(), show == " + show + ", nameIsNumber == " + nameIsNumber
                + ", label == " + label + ", providerLabel == " + providerLabel
                + ", isConference == " + isConference + ", canManageConference == " + canManageConference);
        Log.debugTagged(TAG, "setSecondary(), name == " + name);
    }

    @Override
    public void setCallState(int state, int videoState, int sessionModificationState,
            DisconnectCause disconnectCause, String connectionLabel,
            Drawable connectionIcon, String gatewayNumber) {
        Log.debugTagged(TAG, "setCallState(), connectionLabel == " + connectionLabel
                + ", gatewayNumber == " + gatewayNumber);
    }


    @Override
    public void setPrimaryCallElapsedTime(boolean show, String duration) {
        Log.debugTagged(TAG, "setPrimaryCallElapsedTime(), show == " + show + ", duration == " + duration);

        // When shown, the same duration string also goes to the InCallActivity dialpad timer, so
        // both timers read alike. The instanceof check skips the forward when the fragment is
        // detached and getActivity returns null.
        if (show) {
            mPrimaryInfoElapsedTime.setVisibility(View.VISIBLE);
            mPrimaryInfoElapsedTime.setText(duration);

            final Activity activity = getActivity();
            if (activity instanceof InCallActivity) {
                final InCallActivity inCallActivity = (InCallActivity) activity;
                inCallActivity.updateDialpadTimer(duration);
            }
        } else {
            // GONE collapses the line so nothing blank is left under the name.
            mPrimaryInfoElapsedTime.setVisibility(View.GONE);
        }
    }

    @Override
    public void setPrimaryName(String name, boolean nameIsNumber) {
        Log.debugTagged(TAG, "setPrimaryName()");
        Log.debugTagged(TAG, "setPrimaryName(), name == " + name + ", nameIsNumber == " + nameIsNumber);

        mPrimaryInfoName.setText(name);
        // Numbers are forced left-to-right so digits and signs such as "+" keep their order under
        // an RTL locale, while real names inherit the layout direction.
        int textDirection = View.TEXT_DIRECTION_INHERIT;
        if (nameIsNumber) {
            textDirection = View.TEXT_DIRECTION_LTR;
        }
        mPrimaryInfoName.setTextDirection(textDirection);
    }

    @Override
    public void setPrimaryImage(Drawable imageDrawable) {
        Log.debugTagged(TAG, "setPrimaryImage()");

        setPhoto(mPrimaryInfoPhoto, imageDrawable);
    }

    @Override
    public void setPrimaryPhoneNumber(String phoneNumber) {
        Log.debugTagged(TAG, "setPrimaryPhoneNumber()");
        Log.debugTagged(TAG, "setPrimaryPhoneNumber(), phoneNumber == " + phoneNumber);

        // The text is set even when empty, so a stale number is cleared before the view is hidden.
        mPrimaryInfoPhoneNumber.setText(phoneNumber);

        // Hide the phone number TextView if the phone number is empty.
        if (TextUtils.isEmpty(phoneNumber)) {
            mPrimaryInfoPhoneNumber.setVisibility(View.GONE);
        } else {
            mPrimaryInfoPhoneNumber.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void setPrimaryLabel(String label) {
        Log.debugTagged(TAG, "setPrimaryLabel(), label == " + label);

    }

    @Override
    public void setCallbackNumber(String number, boolean isEmergencyCalls) {
        Log.debugTagged(TAG, "setCallbackNumber(), number == " + number
                + ", isEmergencyCalls == " + isEmergencyCalls);

    }

    @Override
    public void setPhotoVisible(boolean isVisible) {
        Log.debugTagged(TAG, "setPhotoVisible(), isVisible == " + isVisible);

        // The hide lasts only until the next setPhoto call, which always sets the photo VISIBLE
        // again.
        mPrimaryInfoPhoto.setVisibility(isVisible ? View.VISIBLE : View.GONE);
    }

    @Override
    public void setProgressSpinnerVisible(boolean visible) {
        Log.debugTagged(TAG, "setProgressSpinnerVisible(), visible == " + visible);
    }

    @Override
    public void showManageConferenceCallButton(boolean visible) {
        Log.debugTagged(TAG, "showManageConferenceCallButton(), visible == " + visible);
    }

    @Override
    public void setSecondaryCallElapsedTime(boolean show, String duration) {
        Log.debugTagged(TAG, "setSecondaryCallElapsedTime(), show == " + show
                + ", duration == " + duration);
    }

    @Override
    public void resetTouchPalPrimary(String displayName) {
        Log.debugTagged(TAG, "resetTouchPalPrimary()");
        Log.debugTagged(TAG, "resetTouchPalPrimary(), displayName == " + displayName);
        if (displayName == null) {
            mPrimaryInfoPhotoAnimation2.setBackgroundResource(R.drawable.asus_incoming_without_crops);
            mPrimaryInfoPhotoAnimation1.setBackgroundResource(R.drawable.asus_incoming_without_crops);
            mPrimaryInfoPhotoBackground.setImageResource(R.drawable.asus_incoming_without_crops);
            setPhoto(mPrimaryInfoPhoto, null);
        }

        Resources res = getResources();
        int color = res.getColor(R.color.ez_mode_primary_call_banner_name_text_color);
        mPrimaryInfoName.setTextColor(color);
        mPrimaryInfoName.setText(displayName);
        // Hidden because the string is already shown as the name; called from setPrimary, the
        // number therefore appears once and not twice.
        mPrimaryInfoPhoneNumber.setVisibility(View.GONE);
        color = res.getColor(R.color.ez_mode_primary_call_banner_phone_number_text_color);
        mPrimaryInfoPhoneNumber.setTextColor(color);
    }

    @Override
    public void setTouchpalstate(InCallPresenter.InCallState state) {
        Log.debugTagged(TAG, "setTouchpalstate(), state == " + state);
        // Only stored here; setPrimary and getTouchpalstate read it.
        mTouchpalCallState = state;
    }

    @Override
    public InCallPresenter.InCallState getTouchpalstate() {
        Log.debugTagged(TAG, "getTouchpalstate()");
        return mTouchpalCallState;
    }

    @Override
    public void setTouchPalPrimaryInternal(
            AsusInCallUITouchPalInfo touchPalInfo, String displayname) {
        Log.debugTagged(TAG, "setTouchPalPrimaryInternal()");
        Log.debugTagged(TAG, "setTouchPalPrimaryInternal(), touchPalInfo == " + touchPalInfo
                + ", displayname == " + displayname);

        // The photo is handled first, and a null info resets the rings and background there; the
        // text fields are changed only when info is present.
        setTouchPalPrimaryPhoto(touchPalInfo);
        if (touchPalInfo != null) {
            Resources res = getResources();
            String tagName = touchPalInfo.getTouchPalTagName();
            String name = touchPalInfo.getTouchPalName();
            Log.debugTagged(TAG, "setTouchPalPrimaryInternal(), tagName == " + tagName + ", name == " + name);
            // The name falls back in order: tag name, then caller name, then a "no information"
            // string. For example, a tag with no tag name but a name "X" shows "X".
            if (tagName != null) {
                mPrimaryInfoName.setText(tagName);
            } else if (name != null) {
                mPrimaryInfoName.setText(name);
            } else {
                mPrimaryInfoName.setText(R.string.call_guard_tag_type_no_information);
            }
            // A null displayname still leaves the number field visible, showing empty text.
            mPrimaryInfoPhoneNumber.setText(displayname);

            int color = res.getColor(R.color.call_guard_phonenumber_color);
            mPrimaryInfoPhoneNumber.setTextColor(color);
            mPrimaryInfoPhoneNumber.setVisibility(View.VISIBLE);

            // Text colour by status: 0 gives the warning colour, 1 the caution colour, and 4 and
            // every other value the business colour, so status 4 differs from unknown statuses
            // only in the photo.
            int status = touchPalInfo.getTouchPaltagStatus();
            switch (status) {
                case 0: // fraud number
                    Log.debugTagged(TAG, "setTouchPalPrimaryInternal(), tagStatus == ASUS_CALLER_STATUS_WARNING");
                    color = res.getColor(R.color.Waring_color);
                    mPrimaryInfoName.setTextColor(color);
                    break;
                case 1: // sales number
                    Log.debugTagged(TAG, "setTouchPalPrimaryInternal(), tagStatus == ASUS_CALLER_STATUS_CAUTION");
                    color = res.getColor(R.color.Caution_color);
                    mPrimaryInfoName.setTextColor(color);
                    break;
                case 4: // company number
                    Log.debugTagged(TAG, "setTouchPalPrimaryInternal(), tagStatus == ASUS_CALLER_STATUS_BUSINESS");
                    color = res.getColor(R.color.Unknown_Business_color);
                    mPrimaryInfoName.setTextColor(color);
                    break;
                default:
                    Log.debugTagged(TAG, "setTouchPalPrimaryInternal(), "
                            + "tagStatus is NOT ASUS_CALLER_STATUS_WARNING, "
                            + "ASUS_CALLER_STATUS_CAUTION "
                            + "or ASUS_CALLER_STATUS_BUSINESS");
                    color = res.getColor(R.color.Unknown_Business_color);
                    mPrimaryInfoName.setTextColor(color);
                    break;
            }
        }
    }

    @Override
    public void setTouchPalPrimaryPhoto(AsusInCallUITouchPalInfo touchPalInfo) {
        Log.debugTagged(TAG, "setTouchPalPrimaryPhoto()");

        // With no info, all three ring and background views go back to the default drawable, and
        // the photo itself is left as it was.
        if (touchPalInfo == null) {
            mPrimaryInfoPhotoAnimation2.setBackgroundResource(R.drawable.asus_incoming_without_crops);
            mPrimaryInfoPhotoAnimation1.setBackgroundResource(R.drawable.asus_incoming_without_crops);
            mPrimaryInfoPhotoBackground.setImageResource(R.drawable.asus_incoming_without_crops);
            return;
        }
        int resid;
        Resources res = getResources();
        int status = touchPalInfo.getTouchPaltagStatus();
        // Each status sets the two rings and the background to one shared drawable, then shows a
        // placeholder head picture in the photo view.
        switch (status) {
            case 0: // fraud number
                Log.debugTagged(TAG, "setTouchPalPrimaryInternal(), tagStatus == ASUS_CALLER_STATUS_WARNING");
                mPrimaryInfoPhotoAnimation2.setBackgroundResource(R.drawable.ic_head_back_fraud);
                mPrimaryInfoPhotoAnimation1.setBackgroundResource(R.drawable.ic_head_back_fraud);
                mPrimaryInfoPhotoBackground.setImageResource(R.drawable.ic_head_back_fraud);
                resid = R.drawable.ic_head_fraud;
                setPhoto(mPrimaryInfoPhoto, resid);
                break;
            case 1: // sales number
                Log.debugTagged(TAG, "setTouchPalPrimaryInternal(), tagStatus == ASUS_CALLER_STATUS_CAUTION");
                mPrimaryInfoPhotoAnimation2.setBackgroundResource(R.drawable.ic_head_back_sales);
                mPrimaryInfoPhotoAnimation1.setBackgroundResource(R.drawable.ic_head_back_sales);
                mPrimaryInfoPhotoBackground.setImageResource(R.drawable.ic_head_back_sales);
                resid = R.drawable.ic_head_sales;
                setPhoto(mPrimaryInfoPhoto, resid);
                break;
            case 4: // company number
                Log.debugTagged(TAG, "setTouchPalPrimaryInternal(), tagStatus == ASUS_CALLER_STATUS_BUSINESS");
                mPrimaryInfoPhotoAnimation2.setBackgroundResource(R.drawable.ic_head_back_no_infomation);
                mPrimaryInfoPhotoAnimation1.setBackgroundResource(R.drawable.ic_head_back_no_infomation);
                mPrimaryInfoPhotoBackground.setImageResource(R.drawable.ic_head_back_no_infomation);
                resid = R.drawable.ic_head_company;
                setPhoto(mPrimaryInfoPhoto, resid);

                // Replace the placeholder with the company logo once it is loaded
                QueryTouchPalBussinessPhotoAyncTask task =
                        new QueryTouchPalBussinessPhotoAyncTask(touchPalInfo);
                // THREAD_POOL_EXECUTOR lets lookups run in parallel instead of queuing on
                // AsyncTask's default serial executor; a new task is started every time status 4
                // is shown.
                task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                break;
            default:
                Log.debugTagged(TAG, "setTouchPalPrimaryInternal(), "
                        + "tagStatus is NOT ASUS_CALLER_STATUS_WARNING, "
                        + "ASUS_CALLER_STATUS_CAUTION or ASUS_CALLER_STATUS_BUSINESS");
                mPrimaryInfoPhotoAnimation2.setBackgroundResource(R.drawable.asus_incoming_without_crops);
                mPrimaryInfoPhotoAnimation1.setBackgroundResource(R.drawable.asus_incoming_without_crops);
                mPrimaryInfoPhotoBackground.setImageResource(R.drawable.asus_incoming_without_crops);
                // Any status other than 0, 1 or 4 gets the default ring drawables and the large
                // default phone picture.
                resid = R.drawable.asus_ep_phone_default_pic_big_mid_n;
                setPhoto(mPrimaryInfoPhoto, resid);
                break;
        }
    }

    /**
     * Loads a company logo off the main thread and then swaps it into the primary photo view;
     * inner class, so it uses the enclosing fragment's getActivity and views.
     */
    protected class QueryTouchPalBussinessPhotoAyncTask extends AsyncTask<Void, Void, Bitmap> {

        /**
         * The info captured when the task was created; later calls to setPrimary do not change it.
         */
        private AsusInCallUITouchPalInfo mTouchPalInfo;

        public QueryTouchPalBussinessPhotoAyncTask(AsusInCallUITouchPalInfo touchPalInfo) {
            Log.debugTagged(TAG, "QueryTouchPalBussinessPhotoAyncTask, constructor");
            mTouchPalInfo = touchPalInfo;
        }

        @Override
        protected Bitmap doInBackground(Void... params) {
            Log.debugTagged(TAG, "QueryTouchPalBussinessPhotoAyncTask, doInBackground()");

            // Stays null when the fragment is detached or no CallGuardManager exists, and
            // onPostExecute then restores the company placeholder.
            Bitmap logo = null;
            Activity activity = getActivity();
            if (activity != null) {
                Log.debugTagged(TAG, "QueryTouchPalBussinessPhotoAyncTask, doInBackground(), activity != null");
                CallGuardManager callGuardManager = InCallPresenter.getInstance().getCallGuardManager();
                if (callGuardManager != null) {
                    Log.debugTagged(TAG, "QueryTouchPalBussinessPhotoAyncTask, doInBackground(), callGuardManager != null");
                    // Runs in doInBackground, so a slow logo lookup does not block the UI thread.
                    logo = AsusCallerID.getCompanyLogo(activity, mTouchPalInfo);
                }
            }

            return logo;
        }

        @Override
        protected void onPostExecute(Bitmap result) {
            Log.debugTagged(TAG, "QueryTouchPalBussinessPhotoAyncTask, onPostExecute() result == " + result);
            // Runs on the main thread. With no activity the fragment is detached, and getResources
            // would throw IllegalStateException, so nothing is changed.
            Activity activity = getActivity();
            if (activity != null) {
                Log.debugTagged(TAG, "QueryTouchPalBussinessPhotoAyncTask, onPostExecute(), activity != null");
                if (result != null) {
                    // Wrapping the bitmap with the fragment's resources lets the drawable scale
                    // for the screen density.
                    Drawable drawableLogo = new BitmapDrawable(getResources(), result);
                    setPhoto(mPrimaryInfoPhoto, drawableLogo);
                } else {
                    // A failed lookup re-applies the same company placeholder that was shown
                    // before the task ran.
                    setPhoto(mPrimaryInfoPhoto, R.drawable.ic_head_company);
                }
            }
        }
    }

    @Override
    public void startRippleAnimation() {
        Log.debugTagged(TAG, "startRippleAnimation()");
        // Uses the set built by initRippleAnimation, so that must run first; if it never ran or
        // the host is not InCallActivity, the field is still null when passed.
        AsusInCallUIAnimationUtils.startRippleAnimation(mRippleAnimationSet, mPrimaryInfoPhotoAnimation1, mPrimaryInfoPhotoAnimation2);
    }

    @Override
    public void stopRippleAnimation() {
        Log.debugTagged(TAG, "stopRippleAnimation()");
        AsusInCallUIAnimationUtils.stopRippleAnimation(mRippleAnimationSet, mPrimaryInfoPhotoAnimation1, mPrimaryInfoPhotoAnimation2);
    }

    @Override
    public void initRippleAnimation() {
        Log.debugTagged(TAG, "initRippleAnimation()");
        Activity activity = getActivity();
        // The ripple set is built only under InCallActivity, because it needs that activity's glow
        // pad wrapper.
        if (activity instanceof InCallActivity) {
            Log.debugTagged(TAG, "initRippleAnimation(), activity instanceof InCallActivity");
            InCallActivity inCallActivity = (InCallActivity)activity;
            GlowPadWrapper glowPadWrapper = inCallActivity.getGlowpadWrapper();
            mRippleAnimationSet = AsusInCallUIAnimationUtils.initRippleAnimationSet(mPrimaryInfoPhotoAnimation1,
                    mPrimaryInfoPhotoAnimation2, glowPadWrapper);
        }
    }

    @Override
    public void releaseAnimAtion() {
        Log.debugTagged(TAG, "releaseAnimAtion()");
        // Releases through the static helper; the mRippleAnimationSet field here is not cleared.
        AsusInCallUIAnimationUtils.releaseAnimation();
    }

    @Override
    public void showConferenceList(boolean show, boolean isSecondaryCallExist) {
        Log.debugTagged(TAG, "showConferenceList(), show == " + show
                + ", isSecondaryCallExist == " + isSecondaryCallExist);
    }

    @Override
    public void updatePrimaryCallDisplay(boolean isPrimaryConference,
            boolean isSecondaryCallVisible, boolean isIncoming) {
        Log.debugTagged(TAG, "updatePrimaryCallDisplay(), isPrimaryConference == "
                + isPrimaryConference
                + ", isSecondaryCallVisible == " + isSecondaryCallVisible
                + ", isIncoming == " + isIncoming);
    }

    @Override
    public void showDualSimInfo(boolean showPrimary, boolean showSecondary) {
        Log.debugTagged(TAG, "showDualSimInfo(), showPrimary == " + showPrimary
                + ", showSecondary == " + showSecondary);
    }

    @Override
    public void showCallRecordingTime(boolean show) {
        Log.debugTagged(TAG, "showCallRecordingTime(), show == " + show);
    }

    @Override
    public void updateCallRecoridngTime(String time, int callState,
            boolean isConference) {
        Log.debugTagged(TAG, "updateCallRecoridngTime(), time == " + time
                + ", callState == " + callState
                + ", isConference == " + isConference);
    }

    @Override
    public void showTimeLine(int callState, boolean isConfCall) {
        Log.debugTagged(TAG, "showTimeLine(), callState == " + callState + ", isConfCall == " + isConfCall);
    }

    @Override
    public void showPrimaryBirthdayCake(int minBirthday) {
        Log.debugTagged(TAG, "showPrimaryBirthdayCake(), minBirthday == " + minBirthday);
    }

    @Override
    public void stopSwapAnimation(boolean isConference) {
        Log.d(TAG, "stopSwapAnimation(), isConference == " + isConference);
    }

    @Override
    public boolean isSwapAnimationStarted() {
        Log.d(TAG, "isSwapAnimationStarted()");
        return false;
    }

    @Override
    public boolean startSwapAnimation() {
        Log.d(TAG, "startSwapAnimation()");
        return false;
    }

    @Override
    public boolean isCallRecordingTimeVisible() {
        Log.d(TAG, "isCallRecordingTimeVisible()");
        return false;
    }

    @Override
    public Context getContext() {
        Log.d(TAG, "getContext()");
        return getActivity();
    }

    @Override
    public void setPrimaryCityId(EcidClient ecidClient) {
        Log.d(TAG, "setPrimaryCityId()");
    }

    @Override
    public void setSecondaryCityId(EcidClient ecidClient) {
        Log.d(TAG, "setSecondaryCityId()");
    }

    @Override
    public void initSecondaryCallView() {
        Log.d(TAG, "initSecondaryCallView()");
    }

    @Override
    public void dispatchPopulateAccessibilityEvent(AccessibilityEvent event) {
        Log.debugTagged(TAG, "dispatchPopulateAccessibilityEvent()");
    }

    @Override
    public void onDialpadVisiblityChange(boolean isShown) {
        Log.debugTagged(TAG, "onDialpadVisiblityChange(), isShown == " + isShown);
    }

    @Override
    public float getSpaceBesideCallCard() {
        Log.debugTagged(TAG, "getSpaceBesideCallCard()");
        return 0;
    }

    @Override
    public void animateForNewOutgoingCall(Point touchPoint) {
        Log.debugTagged(TAG, "animateForNewOutgoingCall()");
    }

    @Override
    public void showCallCard(boolean show) {
        Log.debugTagged(TAG, "showCallCard(), show == " + show);
        // GONE frees the block's space, while setCallCardVisible uses INVISIBLE.
        mPrimaryInfo.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    @Override
    public CallCardPresenter createPresenter() {
        Log.debugTagged(TAG, "createPresenter()");
        // The presenter gets the host activity through getContext above, plus this fragment as its
        // UI.
        return new CallCardPresenter(getContext(), this);
    }

    /**
     * The fragment itself implements CallCardUi, so it is its own UI.
     */
    CallCardPresenter.CallCardUi getUi() {
        Log.debugTagged(TAG, "getUi()");
        return this;
    }

    private String getConferenceCallName(boolean canManageConference) {
        Log.debugTagged(TAG, "getConferenceCallName(): canManageConference " + canManageConference);
        // A manageable conference gets the conference title; otherwise the plain in-call title is
        // used.
        final int resId = (canManageConference
                ? R.string.card_title_conf_call : R.string.card_title_in_call);
        return getString(resId);
    }

    private Drawable getConferenceCallPhoto(boolean canManageConference) {
        Log.debugTagged(TAG, "getConferenceCallPhoto(): canManageConference " + canManageConference);
        // A manageable conference gets the conference icon; otherwise the default photo is used.
        final int resId = (canManageConference
                ? R.drawable.asus_ic_conference : R.drawable.ez_mode_default_photo);
        return getResources().getDrawable(resId);
    }

    private void setPhoto(ImageView photoImageView, int resId) {
        Log.debugTagged(TAG, "setPhoto(ImageView, int)");

        // Loads the resource and delegates, so null handling and visibility live in one overload.
        final Drawable photo = getResources().getDrawable(resId);
        setPhoto(photoImageView, photo);
    }

    private void setPhoto(ImageView photoImageView, Drawable photo) {
        Log.debugTagged(TAG, "setPhoto(ImageView, Drawable)");

        // A missing view is ignored instead of throwing.
        if (photoImageView == null) {
            Log.debugTagged(TAG, "setPhoto(ImageView, Drawable), photoImageView == null");
            return;
        }
        if (photo == null) {
            Log.debugTagged(TAG, "setPhoto(), photo == null");
            // A null photo becomes the default picture, auto-mirrored for RTL layouts.
            photo = getResources().getDrawable(R.drawable.ez_mode_default_photo);
            photo.setAutoMirrored(true);
        }
        photoImageView.setImageDrawable(photo);
        // Always makes the photo visible, undoing any earlier setPhotoVisible(false).
        photoImageView.setVisibility(View.VISIBLE);
    }

    @Override
    public void restoreSocialNetworkPosition(int margin, int marginBottom) {
        Log.debugTagged(TAG, "restoreSocialNetworkPosition(): margin=" + margin + ", marginBottom=" + marginBottom);
    }

    @Override
    public void setSocialNetworkPosition(boolean isConference, InCallPresenter.InCallState state, int marginBottom, int margin) {
        Log.debugTagged(TAG, "setSocialNetworkPosition(): isConference=" + isConference + ", state=" + state + ", marginBottom=" + marginBottom + ", margin=" + margin);
    }

    @Override
    public void showPrimaryCallSocialNetworkInfo(InCallPresenter.InCallState state, SnsInfoCache.SnsCacheEntry entry) {
        Log.debugTagged(TAG, "showPrimaryCallSocialNetworkInfo(): state=" + state + ", entry=" + entry);
    }

    @Override
    public void enableEndCallText() {
        // The presenter timer is stopped first, so a later tick cannot replace the hanging-up text
        // through setPrimaryCallElapsedTime.
        getPresenter().disableCallTimer();
        if (mPrimaryInfoElapsedTime != null) {
            // Shown even if the elapsed-time line was hidden before, so the hanging-up text always
            // appears.
            mPrimaryInfoElapsedTime.setVisibility(View.VISIBLE);
            mPrimaryInfoElapsedTime.setText(R.string.card_title_hanging_up);
        }
    }

    @Override
    public void showSearchingStatus(boolean show) {
        // The searching status is shown only for an incoming call that has not been matched to a
        // contact (contactId of 0 or no cache entry). Hiding is always carried out.
        if (show) {
            // Guards against a null CallList; with no incoming call this returns without touching
            // the status line, so it keeps whatever visibility it had.
            final Call call = CallList.getInstance() != null ? CallList.getInstance().getIncomingCall() : null;
            if (call == null) {
                Log.debugTagged(TAG, "showSearchingStatus(): Do not show searching status since there is no incoming call or it is outgoing call");
                return;
            }

            final ContactInfoCache cache = ContactInfoCache.getInstance(getContext());
            final ContactInfoCache.ContactCacheEntry contactCacheEntry = cache.getInfo(call.getCallId());
            // A contactId of 0 counts as not a contact, so the searching line is shown as for an
            // unmatched caller.
            if (contactCacheEntry != null && contactCacheEntry.contactId != 0) {
                Log.debugTagged(TAG, "showSearchingStatus(): No need to show searching status since this call is from contact!");
                return;
            }
        }
        Log.debugTagged(TAG, "showSearchingStatus(): " + show);
        if (mCallGuardQueryStatus != null) {
            if (show) {
                mCallGuardQueryStatus.setVisibility(View.VISIBLE);
                mCallGuardQueryStatus.setText(getResources().getString(R.string.asus_caller_id_service_query_status_searching));
            } else {
                mCallGuardQueryStatus.setVisibility(View.GONE);
                // The text is cleared on hide, so the next show always sets the searching string
                // again.
                mCallGuardQueryStatus.setText("");
            }
        } else {
            // Only logs; the layout lacks the status view, so nothing is shown or hidden.
            Log.debugTagged(TAG, "showSearchingStatus(): Failed to show searching status since mCallGuardQueryStatus is null!");
        }
    }
}
