/*
 * Declares how callers drive the call card view. It covers a primary call area (caller details,
 * photo, timers, call state and recording time) and an optional secondary call area. It also
 * covers the conference list, position adjustments, and the swap and ripple animations. Callers
 * pass display values they have already resolved, such as strings, drawables and flags, rather
 * than call objects. The one exception is the call state method, which takes a raw state int and a
 * Call.DisconnectCause.
 */
package com.teltario.asusincallui.viewmanager;

import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.accessibility.AccessibilityEvent;

import com.android.services.telephony.common.AsusTouchPalInfo;
import com.android.services.telephony.common.Call;
import com.android.services.telephony.common.CityId;
import com.teltario.asusincallui.InCallPresenter;
import com.teltario.asusincallui.widget.sns.SnsInfoCache;

public interface CallCardViewManagerInterface {
	View getView();
	void dispatchPopulateAccessibilityEvent(AccessibilityEvent event);
	int getDefaultPhotoResId();
	void onDestroyView();

	// Primary part
	void setPrimary(String callerName, String callerNumber,
			boolean nameIsNumber, String label, Drawable photo, boolean isSipCall,
			boolean isConference, boolean isVoicemail, boolean isAsusMultiProfileCall,
			boolean isCallWaitingCall, int geolocateState, CityId cityId,
			boolean isSpamCall, boolean isPhoneAccountOutgoing);
	void setPrimaryName(String name, boolean nameIsNumber);
	void setPrimaryPhoneNumber(String number);
	void setPrimaryNumberLabel(String label);
	void setPrimaryPhoto(Drawable photo);


	void setPrimarySocialNetwork(InCallPresenter.InCallState newState, SnsInfoCache.SnsCacheEntry entry);
	void showPrimaryTimeLine(int length, boolean light);
	/**
	 * The four previous* bounds are passed in the same left, top, right, bottom order that
	 * restorePrimarySocialNetworkPosition takes.
	 */
	void setPrimarySocialNetworkPosition(boolean thinLayout,
			InCallPresenter.InCallState callState, int previousLeft, int previousTop,
			int previousRight, int previousBottom);
	void showPrimarySocialNetwork();
	void hidePrimarySocialNetwork();
	void resetPrimaryTouchPal(String str);
	void setPrimaryTouchPal(AsusTouchPalInfo touchPalInfo, String number);
	void setPrimaryBussinessPhoto(BitmapDrawable drawable);
	void setPrimaryCityId(CityId cityId);
	void setPrimaryBirthdayCake(int viewVisibility);

	// Timer
	void setPrimaryElapsedTime(boolean visible, String callTimeElapsed);
	void setPrimaryHoldingTime(String callTime);
	void hidePrimaryTimeLine();

	// Call state
	void setPrimaryCallState(int state, Call.DisconnectCause cause,
			boolean bluetoothOn, String gatewayLabel, String gatewayNumber,
			int geolocateState);

	// Call Recording
	void showPrimaryRecordingTime();
	void updatePrimaryRecoridngTime(String time);
	void hidePrimaryRecordingTime();

	// Conference
	void setConferenceCallElapsedTime(boolean visible, String callTimeElapsed);
	void hideConferenceList();
	void showConferenceList();
	void setPrimaryCallDynamicPosition(boolean show, boolean isOutgoing, boolean isProgressBar, boolean isOutgoingReq);
	void setSecondaryCallDynamicPosition(boolean isOutgoingReq);
	void restorePrimaryCallPosition();
	void setPrimaryCallPosition();
	void restorePrimarySocialNetworkPosition(int previousLeft, int previousTop,
			int previousRight, int previousBottom);


	//Secondary part
	void setSecondaryElapsedTime(boolean visible, String callTimeElapsed);
	void hideSecondary();
	/**
	 * Takes fewer values than setPrimary: there is no number, call-waiting, spam, geolocate or
	 * profile flag, but there is an outgoing flag.
	 */
	void showSecondary(String callerName, boolean nameIsNumber,
			String label, Drawable photo, boolean isSipCall, boolean isConference,
			boolean isVoicemail, CityId cityId, boolean isOutgoingReq);
	void setSecondaryPhoto(Drawable photo);
	void setSecondaryTouchPal(AsusTouchPalInfo asusTouchPalInfo);
	void setSecondaryBussinessPhoto(BitmapDrawable drawable);
	void setSecondaryCityId(CityId cityId);


	// Animation
	boolean isSwapAnimationStarted();
	void stopSwapAnimation(boolean playSound);
	boolean startSwapAnimation();
	void initRippleAnimationSet();
	void startRippleAnimationSet();
	void stopRippleAnimationSet();
}
