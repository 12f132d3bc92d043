package com.teltario.asusincallui;

import android.content.Context;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.telephony.PhoneNumberUtils;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.view.View;
import android.view.accessibility.AccessibilityEvent;
import android.widget.ImageView;
import android.widget.TextView;

import com.teltario.asusincallui.translation.UiUtil;
import com.teltario.asusincallui.util.TimeUtil;
import com.teltario.asusincallui.widget.LinearDrawable;

public class AsusCallCardSingleCallAdapter {

    private Context context;
    private AsusCallCardPresenter presenter;

    private View cardView;
    private ImageView backgroundPhoto;
    private TextView nameView;
    private ImageView photoView;
    private View line2Container;
    private TextView callStateLabel;
    private TextView callbackNumber;
    private View timeDivider;
    private TextView elapsedTime;
    private TextView phoneAccount;
    private View line3Container;
    private TextView numberView;
    private View line3Divider;
    private TextView locationView;
    private TextView extraLabel;

    /**
     * Foregrounds laid over the background photo by setPrimaryCallState. The selected call gets
     * the lighter dimming, so more of its photo shows through.
     */
    private ColorDrawable selectedForeground = new ColorDrawable(0x8C000000); // 55% black
    private ColorDrawable unselectedForeground = new ColorDrawable(0xB2000000); // 70% black

    /**
     * Number of the call the card shows, or null when none. setPrimaryCall compares it with
     * TextUtils.equals, so passing the same number again is ignored.
     */
    private String primaryNumber;

    private boolean cardVisible = true;
    /**
     * Caller's wish to show the photo, kept so setPrimaryImage can honour it later without being
     * told again.
     */
    private boolean photoVisible = true;
    /**
     * True when the last setPrimaryImage put a drawable into backgroundPhoto rather than into the
     * small photo view.
     */
    private boolean fullscreenPhotoShown = false;

    /**
     * Both start true, so the loadConfig call in the constructor only changes something when a
     * resource is false. primaryNumber is still null then, so no contact reload is requested.
     */
    private boolean allowSmallPhoto = true;
    private boolean allowExtraAndLocation = true;


    /**
     * cardView must contain every child ID looked up below. A missing photo view would fail at
     * setClipToOutline, and a view of the wrong type fails its cast.
     */
    public AsusCallCardSingleCallAdapter(
            Context context, View cardView, ImageView backgroundPhoto, AsusCallCardPresenter presenter) {
        this.context = context;
        this.presenter = presenter;

        this.cardView = cardView;
        this.backgroundPhoto = backgroundPhoto;
        this.nameView = (TextView) cardView.findViewById(R.id.name);
        this.photoView = (ImageView) cardView.findViewById(R.id.photo);
        this.photoView.setClipToOutline(true);
        this.line2Container = cardView.findViewById(R.id.line2Container);
        this.callStateLabel = (TextView) cardView.findViewById(R.id.callStateLabel);
        this.callbackNumber = (TextView) cardView.findViewById(R.id.callbackNumber);
        this.timeDivider = cardView.findViewById(R.id.timeDivider);
        this.elapsedTime = (TextView) cardView.findViewById(R.id.elapsedTime);
        this.phoneAccount = (TextView) cardView.findViewById(R.id.phoneAccount);
        this.line3Container = cardView.findViewById(R.id.line3Container);
        this.numberView = (TextView) cardView.findViewById(R.id.number);
        this.line3Divider = cardView.findViewById(R.id.line3Divider);
        this.locationView = (TextView) cardView.findViewById(R.id.location);
        this.extraLabel = (TextView) cardView.findViewById(R.id.extraLabel);

        UiUtil.setupTextView(this.nameView);
        UiUtil.setupTextView(this.callStateLabel);

        loadConfig();
    }

    /**
     * Rebuilds the icon strip at the start of the elapsed-time text on every call, VoWiFi first
     * and then HD, each at its own dimension size. mutate() gives each use its own drawable state,
     * so changes made through the strip do not reach other users of the same resource.
     */
    private void updateStatusIcons(boolean showVowifi, boolean showHd) {

        LinearDrawable icons = new LinearDrawable(context.getResources().getDimensionPixelSize(
                R.dimen.asus_call_card_status_icon_margin_end));
        if (showVowifi) {
            icons.addSizedLayer(context.getDrawable(R.drawable.asus_notification_ic_vowifi).mutate(),
                    context.getResources().getDimensionPixelSize(R.dimen.asus_call_card_status_icon_vowifi_width),
                    context.getResources().getDimensionPixelSize(R.dimen.asus_call_card_status_icon_vowifi_height));
        }
        if (showHd) {
            icons.addSizedLayer(context.getDrawable(R.drawable.asus_call_card_ic_hd_audio).mutate(),
                    context.getResources().getDimensionPixelSize(R.dimen.asus_call_card_status_icon_hd_width),
                    context.getResources().getDimensionPixelSize(R.dimen.asus_call_card_status_icon_hd_height));
        }
        // With both flags false there are no layers, and passing null removes any icons left from
        // an earlier call.
        if (icons.getNumberOfLayers() <= 0) {
            // Show nothing if icons are all invisible.
            icons = null;
        }

        this.elapsedTime.setCompoundDrawablesRelativeWithIntrinsicBounds(icons, null, null, null);
    }

    /**
     * Reads back the texts that setPrimaryCallInfo just wrote. For example, a number "555" with an
     * empty location shows the container and the number but hides the divider and the location.
     * The divider appears only when both texts are present.
     */
    private void updateLine3Visibility() {
        final boolean hasNumber = !TextUtils.isEmpty(numberView.getText());
        final boolean hasLocation = !TextUtils.isEmpty(locationView.getText());
        final boolean hasAll = hasNumber | hasLocation;
        final boolean hasBoth = hasNumber & hasLocation;
        this.line3Container.setVisibility(hasAll ? View.VISIBLE : View.GONE);
        this.numberView.setVisibility(hasNumber ? View.VISIBLE : View.GONE);
        this.line3Divider.setVisibility(hasBoth ? View.VISIBLE : View.GONE);
        this.locationView.setVisibility(hasLocation ? View.VISIBLE : View.GONE);
    }

    /**
     * A callback number takes precedence and hides both the label and the time. The time needs a
     * primary or held call. Example: no callback number, label "On hold", time "00:42" and
     * isHolding true make the container, label, divider and time visible. With isPrimary and
     * isHolding both false, the time stays hidden even when it has text.
     */
    private void updateLine2Visibility(boolean isPrimary, boolean isHolding) {
        final boolean hasCallbackNumber = !TextUtils.isEmpty(callbackNumber.getText());
        final boolean hasLabel = !hasCallbackNumber && !TextUtils.isEmpty(callStateLabel.getText());
        final boolean hasTime = (isPrimary || isHolding) && !hasCallbackNumber && !TextUtils.isEmpty(elapsedTime.getText());
        final boolean hasAll = hasTime | hasLabel | hasCallbackNumber;
        final boolean hasBoth = hasTime & hasLabel;
        this.line2Container.setVisibility(hasAll ? View.VISIBLE : View.GONE);
        this.callbackNumber.setVisibility(hasCallbackNumber ? View.VISIBLE : View.GONE);
        this.timeDivider.setVisibility(hasBoth ? View.VISIBLE : View.GONE);
        this.elapsedTime.setVisibility(hasTime ? View.VISIBLE : View.GONE);
        this.callStateLabel.setVisibility(hasLabel ? View.VISIBLE : View.GONE);
    }

    /**
     * For an announcement, a shown elapsed time (isShown also checks ancestors) means the call is
     * spoken as active, using the name. Otherwise the presenter adds the state label and the name,
     * as it does for every other event type.
     */
    public void populateAccessibilityEvent(AccessibilityEvent event) {
        if (event.getEventType() == AccessibilityEvent.TYPE_ANNOUNCEMENT) {
            if (elapsedTime.isShown()) {
                event.getText().add(TextUtils.expandTemplate(
                        context.getResources().getText(R.string.accessibility_call_is_active), nameView.getText()));
            } else {
                presenter.populateAccessibilityText(event, callStateLabel);
                presenter.populateAccessibilityText(event, nameView);
            }
        } else {
            presenter.populateAccessibilityText(event, callStateLabel);
            presenter.populateAccessibilityText(event, nameView);
        }
    }

    /**
     * Compares against the current primary number. While none is set, a non-null number gives
     * false.
     */
    public boolean isPrimaryNumber(String number) {
        return number.equals(primaryNumber);
    }

    public void setCallbackNumber(String number, boolean isActive, boolean isHolding) {
        callbackNumber.setText(number);
        updateLine2Visibility(isActive, isHolding);
    }

    /**
     * Returns early when the number is unchanged, including null to null. A non-null number lets
     * the presenter push fresh data through the setters below. Null clears every section directly,
     * with -1 meaning no elapsed time.
     */
    public void setPrimaryCall(String primaryNumber) {
        if (TextUtils.equals(primaryNumber, this.primaryNumber)) {
            return;
        }
        Log.debug(this, "Primary Call change " + this.primaryNumber + " -> " + primaryNumber);
        this.primaryNumber = primaryNumber;
        if (primaryNumber != null) {
            presenter.requestFullUpdate(primaryNumber);
        } else {
            setPhoneAccount(null, null);
            setPrimaryCallInfo(null, false, null, null, null);
            setPrimaryImage(null, false, false);
            setPrimaryCallState(false, false, null, false, false, false);
            setPrimaryCallElapsedTime(-1, false, false);
        }
    }

    public void setPrimaryCallState(boolean showVowifi, boolean showHd,
            String state, boolean selected, boolean active, boolean onghold) {
        Log.verbose(this, "setPrimaryCallState " + state);
        if (!TextUtils.equals(callStateLabel.getText(), state)) {
            callStateLabel.setText(state);
        }
        updateStatusIcons(showVowifi, showHd);
        updateLine2Visibility(active, onghold);
        backgroundPhoto.setForeground(selected ? selectedForeground : unselectedForeground);
    }

    /**
     * The value is used as a duration in milliseconds: 125000 becomes 125 seconds and displays as
     * "02:05". -1 clears both the text and the content description. The description is left null
     * when TimeUtil returns an empty string.
     */
    public void setPrimaryCallElapsedTime(long callStart, boolean active, boolean onghold) {
        String elapsedTimeString = null; // clear if callStart = -1
        String contentDescription = null;
        if (callStart != -1) {
            elapsedTimeString = DateUtils.formatElapsedTime(callStart / 1000);
            String accessibilityTimeString = TimeUtil.formatDuration(context, callStart);
            if (!TextUtils.isEmpty(accessibilityTimeString)) {
                contentDescription = accessibilityTimeString;
            }
        }
        elapsedTime.setText(elapsedTimeString);
        elapsedTime.setContentDescription(contentDescription);
        updateLine2Visibility(active, onghold);
    }

    public void setPrimaryCallInfo(
            String name, boolean isTemporary, String number, String location, String ext) {
        if (TextUtils.isEmpty(name)) {
            nameView.setText(null);
        } else {
            // A temporary name is wrapped as a TTS phone-number span and forced left-to-right, so
            // it is spoken and laid out as a number.
            if (isTemporary) {
                nameView.setText(PhoneNumberUtils.createTtsSpannable(name));
                nameView.setTextDirection(View.TEXT_DIRECTION_LTR);
            } else {
                nameView.setText(name);
                nameView.setTextDirection(View.TEXT_DIRECTION_INHERIT);
            }
        }

        // Number, location and extra label all depend on allowExtraAndLocation. The number line is
        // also suppressed while the name is temporary.
        if (allowExtraAndLocation && !isTemporary && !TextUtils.isEmpty(number)) {
            numberView.setText(number);
        } else {
            numberView.setText(null);
        }
        if (allowExtraAndLocation && !TextUtils.isEmpty(location)) {
            locationView.setText(location);
        } else {
            locationView.setText(null);
        }
        // Must run after both texts are set, because it decides visibility from the views' current
        // text.
        updateLine3Visibility();

        if (allowExtraAndLocation && !TextUtils.isEmpty(ext)) {
            extraLabel.setVisibility(View.VISIBLE);
            extraLabel.setText(ext);
        } else {
            extraLabel.setVisibility(View.GONE);
            extraLabel.setText(null);
        }
    }

    /**
     * The drawable goes to at most one view: the small photo when not fullsize and small photos
     * are allowed, or the background when fullsize. With fullsize false and small photos
     * disallowed, neither view gets it. An image set earlier stays in a view whose visibility is
     * then set to GONE. Setting the callback lets an animated drawable redraw the view that shows
     * it.
     */
    public void setPrimaryImage(Drawable drawable, boolean fullsize, boolean blur) {
        Log.debug(this, "setPrimaryImage photo=" + drawable + ", isFullscreen=" + fullsize);

        // Show non-fullsize avator only if we enable it and it is available.
        final boolean showPhotoView = allowSmallPhoto && drawable != null && !fullsize;

        // Show fullsize background only when it is available.
        fullscreenPhotoShown = drawable != null && fullsize;

        if (showPhotoView) {
            photoView.setImageDrawable(drawable);
            drawable.setCallback(photoView);
        }
        if (fullscreenPhotoShown) {
            backgroundPhoto.setImageDrawable(drawable);
            drawable.setCallback(backgroundPhoto);
        }

        if (drawable instanceof Animatable) {
            ((Animatable) drawable).start();
        }

        Drawable overlay = photoView.getForeground();
        // The photo view's foreground overlay is fully opaque (255) when blur is requested and
        // fully transparent (0) otherwise.
        overlay.setAlpha(blur ? 255 : 0);

        photoView.setVisibility(showPhotoView ? View.VISIBLE : View.GONE);

        // Also depends on photoVisible, so a hidden photo stays hidden after a new image arrives.
        backgroundPhoto.setVisibility(
                photoVisible && fullscreenPhotoShown ? View.VISIBLE : View.GONE);
    }

    /**
     * Passing null for both arguments clears the account line, as setPrimaryCall does.
     */
    public void setPhoneAccount(Drawable logoDrawable, String text) {
        phoneAccount.setText(text);
        phoneAccount.setCompoundDrawablesRelativeWithIntrinsicBounds(logoDrawable, null, null, null);
    }

    /**
     * Both the card and the background photo follow these flags. The photo additionally needs a
     * full-screen image from setPrimaryImage.
     */
    public void setCardVisibility(boolean visible, boolean includePhoto) {
        cardVisible = visible;
        photoVisible = includePhoto;
        cardView.setVisibility(cardVisible ? View.VISIBLE : View.GONE);
        backgroundPhoto.setVisibility(photoVisible && fullscreenPhotoShown ? View.VISIBLE : View.GONE);
    }

    /**
     * Can be called again after a configuration change. When either resource flag differs from the
     * stored one, the flags are updated and, for a current call, the presenter reloads the contact
     * so the small photo and the extras follow the new settings.
     */
    public void loadConfig() {
        boolean newAllocateSmallPhoto =
                context.getResources().getBoolean(R.bool.callcard_allow_single_small_photo);
        boolean newAllocateExtraAndLocation =
                context.getResources().getBoolean(R.bool.callcard_allow_single_extra_and_location);

        // No need to reload contact if nothing changed.
        if (allowSmallPhoto == newAllocateSmallPhoto &&
                allowExtraAndLocation == newAllocateExtraAndLocation) {
            return;
        }

        allowSmallPhoto = newAllocateSmallPhoto;
        allowExtraAndLocation = newAllocateExtraAndLocation;

        if (primaryNumber != null) {
            // Require to update contacts with small image or location immediately.
            presenter.loadContactInfo(primaryNumber);
        }
    }
}
