/*
 * Keeps a vertical list of call rows inside a call card: one group row for each top-level call
 * and, under it, one child row for each conferenced member call. updateCalls is the entry point.
 * It reconciles per-call records keyed by call id with the incoming lists, unpairs holders of
 * vanished calls, and rebuilds the LinearLayout when a call is added or removed, a member list
 * changes, or the primary call changes. Row holders are found by call id, and each holder also
 * stores the id it currently serves, so stale map entries are rejected. Newly created holders
 * trigger presenter.requestFullUpdate so the presenter can fill them through the public setters,
 * and row clicks are forwarded back to the presenter.
 */
package com.teltario.asusincallui;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.telephony.PhoneNumberUtils;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.accessibility.AccessibilityEvent;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.teltario.asusincallui.translation.UiUtil;
import com.teltario.asusincallui.util.TimeUtil;
import com.teltario.asusincallui.widget.LinearDrawable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

public class AsusCallCardMultiCallAdapter {
    private final Context context;
    private final LayoutInflater layoutInflater;
    private final View callCardView;
    private final LinearLayout multiCallList;
    private final AsusCallCardPresenter presenter;

    /**
     * Records for the latest updateCalls in the order given; refreshViews adds rows in this order,
     * and the list is cleared and refilled on every update.
     */
    private final List<CallInfo> calls = new ArrayList<>(3);
    /**
     * Outlives single updates, so a conference's expanded state survives until the call disappears
     * from an update.
     */
    private final HashMap<String, CallInfo> callInfoById = new HashMap<>(3);
    /**
     * A holder that loses its entry here is not reused: refreshViews inflates a new one for that
     * id.
     */
    private final HashMap<String, ViewHolder> viewHolderById = new HashMap<>(4);
    /**
     * Last primary id passed to updateCalls; populateAccessibilityEvent reads it, and a change
     * forces a rebuild.
     */
    private String primaryCallId = null;

    /**
     * A null childCallIds marks a call without members: its group row gets no expand button and no
     * child rows.
     */
    private class CallInfo {
        String callId;
        boolean isPrimary;
        boolean expanded;
        List<String> childCallIds;
    }

    public AsusCallCardMultiCallAdapter(Context context, View callCardView, AsusCallCardPresenter presenter) {
        this.context = context;
        this.layoutInflater = LayoutInflater.from(context);
        this.callCardView = callCardView;
        multiCallList = (LinearLayout) callCardView.findViewById(R.id.multiCallList);
        this.presenter = presenter;
    }

    /**
     * Returns true when the member list differs, including a reordering, because Objects.equals
     * compares lists element by element. Ids dropped from the old list are unpaired so their
     * holders are not found again. Example: old [a, b], new [b, c] unpairs a, keeps b's holder,
     * and returns true; refreshViews later inflates a row for c.
     */
    private boolean setChildCallIds(CallInfo callInfo, List<String> childCallIds) {
        if (Objects.equals(callInfo.childCallIds, childCallIds)) return false;

        if (callInfo.childCallIds != null) {
            Set<String> callsToRemove = new HashSet<>(callInfo.childCallIds);
            if (childCallIds != null) callsToRemove.removeAll(childCallIds);
            for (String callRemove : callsToRemove) {
                unpairCallIdAndHolder(callRemove);
            }
        }

        callInfo.childCallIds = childCallIds;
        return true;
    }

    /**
     * New records start collapsed; the caller sets isPrimary and the member list right after.
     */
    private CallInfo addCall(String newCallId) {
        Log.debug(this, "addCall " + newCallId);
        CallInfo callInfo = new CallInfo();
        callInfo.callId = newCallId;
        callInfo.expanded = false;
        callInfoById.put(newCallId, callInfo);
        return callInfo;
    }

    /**
     * Base row with the name and photo shared by group and child rows; callId is the id the row
     * currently serves, or null once unpaired.
     */
    private class ViewHolder {
        protected View itemView;
        protected String callId;
        protected TextView name;
        protected ImageView photo;

        ViewHolder(View itemView) {
            this.itemView = itemView;
            photo = (ImageView) itemView.findViewById(R.id.photo);
            photo.setClipToOutline(true);
            name = (TextView) itemView.findViewById(R.id.name);
        }

        /**
         * An empty name clears the text. With isTtsSupported the text is wrapped by
         * PhoneNumberUtils.createTtsSpannable and forced left-to-right; otherwise the direction is
         * inherited.
         */
        void setName(String callerName, boolean isTtsSupported) {
            if (TextUtils.isEmpty(callerName)) {
                name.setText(null);
            } else {
                if (isTtsSupported) {
                    name.setText(PhoneNumberUtils.createTtsSpannable(callerName));
                    name.setTextDirection(View.TEXT_DIRECTION_LTR);
                } else {
                    name.setText(callerName);
                    name.setTextDirection(View.TEXT_DIRECTION_INHERIT);
                }
            }
        }

        /**
         * Relies on the layout giving the photo a foreground drawable; its alpha shows that
         * overlay fully for business callers and hides it otherwise.
         */
        void setPhoto(Drawable callerPhoto, boolean isBusiness) {
            photo.setImageDrawable(callerPhoto);
            photo.getForeground().setAlpha(isBusiness ? 0xFF : 0);
        }

        /**
         * Callers pass CallInfo.isPrimary, so rows of the primary call stay fully opaque and all
         * others drop to half alpha.
         */
        public void setDimmed(boolean isEnabled) {
            itemView.setAlpha(isEnabled ? 1.0f : 0.5f);
        }
    }

    /**
     * Returns null both when no holder serves the id and when the serving holder is a group row,
     * so every caller null-checks.
     */
    private ChildViewHolder getChildViewHolder(String callId) {
        ViewHolder holder = getViewHolder(callId);
        if (holder instanceof ChildViewHolder) {
            return (ChildViewHolder) holder;
        } else {
            Log.warning(this, "getChildViewHolder fail: callId=" + callId + ", holder=" + holder);
            return null;
        }
    }

    /**
     * Same as the child lookup, but it accepts only group rows.
     */
    private GroupViewHolder getGroupViewHolder(String callId) {
        ViewHolder holder = getViewHolder(callId);
        if (holder instanceof GroupViewHolder) {
            return (GroupViewHolder) holder;
        } else {
            Log.warning(this, "getGroupViewHolder fail: callId=" + callId + ", holder=" + holder);
            return null;
        }
    }

    private ViewHolder getViewHolder(String callId) {
        ViewHolder holder = viewHolderById.get(callId);
        // A holder may since have been paired with another call.
        if (holder == null || !callId.equals(holder.callId)) {
            Log.warning(this, "getViewHolder fail: callId=" + callId + ", holder=" + holder + ((holder != null) ? (", holder.callId" + holder.callId) : ""));
            return null;
        }
        return holder;
    }

    /**
     * Row for one member of a conference; its two buttons report the holder's callId to the
     * presenter at click time.
     */
    private class ChildViewHolder extends ViewHolder implements View.OnClickListener {
        private LockableHorizontalScrollView scrollContainer;
        private MarqueeLayout marqueeContainer;
        private ImageButton separateButton;
        private ImageButton disconnectButton;
        private TextView callerStatus;
        private View nameDivider;
        /**
         * A single listener instance lets setHeld remove exactly the object it added; a fresh
         * lambda on each call could never be removed.
         */
        private final ViewTreeObserver.OnGlobalLayoutListener marqueeLayoutListener = this::updateMarquee;

        ChildViewHolder(View itemView) {
            super(itemView);
            scrollContainer = (LockableHorizontalScrollView) itemView.findViewById(R.id.scrollContainer);
            marqueeContainer = (MarqueeLayout) itemView.findViewById(R.id.marqueeContainer);
            separateButton = (ImageButton) itemView.findViewById(R.id.separate);
            separateButton.setOnClickListener(this);
            disconnectButton = (ImageButton) itemView.findViewById(R.id.disconnect);
            disconnectButton.setOnClickListener(this);
            callerStatus = (TextView) itemView.findViewById(R.id.conferenceCallerStatus);
            nameDivider = itemView.findViewById(R.id.nameDivider);
        }

        /**
         * When the marquee content is wider than the visible scroll container, the fade animation
         * starts; otherwise any running animation is stopped.
         */
        private void updateMarquee() {
            boolean isOverMeasure = (scrollContainer.getMeasuredWidth() < marqueeContainer.getWidth());
            if (isOverMeasure) {
                marqueeContainer.startFadeOut();
            } else {
                marqueeContainer.stopAnimation();
            }
        }

        void setButtonsVisibility(boolean showSeparateButton, boolean showDisconnectButton) {
            separateButton.setVisibility(showSeparateButton ? View.VISIBLE : View.GONE);
            disconnectButton.setVisibility(showDisconnectButton ? View.VISIBLE : View.GONE);
        }

        /**
         * A held member shows the remotely-held status and divider and fades its name area to half
         * alpha; both branches then re-check the marquee, because the visible width has changed.
         */
        void setHeld(boolean isHeld) {
            if (isHeld) {
                callerStatus.setText(context.getString(R.string.asus_call_card_remotely_held_text));
                callerStatus.setVisibility(View.VISIBLE);
                nameDivider.setVisibility(View.VISIBLE);
                marqueeContainer.setAlpha(0.5f);
            } else {
                callerStatus.setVisibility(View.GONE);
                nameDivider.setVisibility(View.GONE);
                marqueeContainer.setAlpha(1.0f);
            }
            // Removing before adding keeps repeated setHeld calls from stacking listeners; the one
            // left registered runs on every later layout pass.
            scrollContainer.getViewTreeObserver().removeOnGlobalLayoutListener(marqueeLayoutListener);
            scrollContainer.getViewTreeObserver().addOnGlobalLayoutListener(marqueeLayoutListener);
        }

        public void setVisible(boolean isVisible) {
            itemView.setVisibility(isVisible ? View.VISIBLE : View.GONE);
        }

        @Override
        public void onClick(View view) {
            // The separate button asks the presenter to resume the member, and the disconnect
            // button toggles its flag.
            if (view.getId() == R.id.separate) {
                presenter.resumeCallById(callId);
            } else if (view.getId() == R.id.disconnect) {
                presenter.toggleCallFlag(callId);
            }
        }
    }

    /**
     * Top-level row for a call or conference: a tap anywhere makes that call active, and the arrow
     * button shows or hides its member rows.
     */
    private class GroupViewHolder extends ViewHolder implements View.OnClickListener {
        private ImageButton expandButton;
        private TextView callbackNumber;
        private TextView callStateLabel;
        private TextView elapsedTime;
        private View timeDivider;
        private TextView phoneAccount;
        private TextView location;

        GroupViewHolder(View itemView) {
            super(itemView);
            itemView.setOnClickListener(this);
            expandButton = (ImageButton) itemView.findViewById(R.id.conferenceExpandButton);
            expandButton.setOnClickListener(this);
            elapsedTime = (TextView) itemView.findViewById(R.id.elapsedTime);
            callStateLabel = (TextView) itemView.findViewById(R.id.callStateLabel);
            callbackNumber = (TextView) itemView.findViewById(R.id.callbackNumber);
            timeDivider = itemView.findViewById(R.id.timeDivider);
            location = (TextView) itemView.findViewById(R.id.location);
            phoneAccount = (TextView) itemView.findViewById(R.id.phoneAccount);
            UiUtil.setupTextView(callStateLabel);
        }

        /**
         * For an announcement while the elapsed time is shown, adds the call-is-active template
         * filled with the caller name; for any other event, the presenter adds the state label and
         * name text.
         */
        void populateAccessibilityEvent(AccessibilityEvent event) {
            if (event.getEventType() == AccessibilityEvent.TYPE_ANNOUNCEMENT && elapsedTime.isShown()) {
                event.getText().add(TextUtils.expandTemplate(context.getResources()
                        .getText(R.string.accessibility_call_is_active), name.getText()));
            } else {
                presenter.populateAccessibilityText(event, callStateLabel);
                presenter.populateAccessibilityText(event, name);
            }
        }

        /**
         * An empty label is stored as null so updateVisibility treats it as absent.
         */
        void updateCallState(boolean isVowifi, boolean isHd, String callStateLabel, boolean hasLocation) {
            if (TextUtils.isEmpty(callStateLabel)) {
                this.callStateLabel.setText(null);
            } else {
                this.callStateLabel.setText(callStateLabel);
            }
            updateStatusIcons(isVowifi, isHd);
            updateVisibility(hasLocation);
        }

        @Override
        public void onClick(View view) {
            // The whole row is compared by identity first because itemView itself is registered as
            // a click target.
            if (view == itemView) {
                presenter.setActiveCall(callId);
            } else if (view.getId() == R.id.conferenceExpandButton) {
                toggleExpanded(callId);
            }
        }

        void setCallbackNumber(String number, boolean hasLocation) {
            callbackNumber.setText(number);
            updateVisibility(hasLocation);
        }

        /**
         * -1 means no time and clears both text and description. Otherwise the value is
         * milliseconds: 75000 becomes 75 seconds, shown as "01:15", and TimeUtil supplies a spoken
         * form, with an empty one replaced by null.
         */
        void setElapsedTime(long value, boolean hasLocation) {
            String formattedValue = null;
            String accessibleText = null;
            if (value != -1L) {
                formattedValue = DateUtils.formatElapsedTime(value / 1000);
                accessibleText = TimeUtil.formatDuration(context, value);
                if (TextUtils.isEmpty(accessibleText)) accessibleText = null;
            }
            elapsedTime.setText(formattedValue);
            elapsedTime.setContentDescription(accessibleText);
            updateVisibility(hasLocation);
        }

        void setExpandButton(boolean isVisible, boolean isExpanded) {
            if (isVisible) {
                // Up arrow while members are shown, down arrow while collapsed.
                expandButton.setImageResource(isExpanded ? R.drawable.asus_ic_arrow_up : R.drawable.asus_ic_arrow_down);
                expandButton.setVisibility(View.VISIBLE);
            } else {
                expandButton.setVisibility(View.GONE);
            }
        }

        void setPhoneAccount(Drawable accountIcon, String accountLabel) {
            // The account line shows if either a label or an icon exists.
            boolean isVisible = !TextUtils.isEmpty(accountLabel) || (accountIcon != null);
            phoneAccount.setVisibility(isVisible ? View.VISIBLE : View.GONE);
            phoneAccount.setText(accountLabel);
            phoneAccount.setCompoundDrawablesRelativeWithIntrinsicBounds(accountIcon, null, null, null);
        }

        /**
         * Builds a new LinearDrawable on every call, with the Wi-Fi icon before the HD icon.
         * mutate gives each icon its own state, so sizing it does not alter the shared resource
         * drawable.
         */
        private void updateStatusIcons(boolean isVoWifi, boolean isHd) {
            LinearDrawable statusIcons = new LinearDrawable(context.getResources().getDimensionPixelSize(R.dimen.asus_call_card_status_icon_margin_end));
            if (isVoWifi) {
                statusIcons.addSizedLayer(context.getDrawable(R.drawable.asus_notification_ic_vowifi).mutate(),
                        context.getResources().getDimensionPixelSize(R.dimen.asus_call_card_status_icon_vowifi_width),
                        context.getResources().getDimensionPixelSize(R.dimen.asus_call_card_status_icon_vowifi_height));
            }
            if (isHd) {
                statusIcons.addSizedLayer(context.getDrawable(R.drawable.asus_call_card_ic_hd_audio).mutate(),
                        context.getResources().getDimensionPixelSize(R.dimen.asus_call_card_status_icon_hd_width),
                        context.getResources().getDimensionPixelSize(R.dimen.asus_call_card_status_icon_hd_height));
            }
            // With no icons, null is passed so no empty drawable takes space beside the time.
            if (0 >= statusIcons.getNumberOfLayers()) statusIcons = null;
            elapsedTime.setCompoundDrawablesRelativeWithIntrinsicBounds(statusIcons, null, null, null);
        }

        /**
         * A callback number hides both the state label and the time. The time also needs
         * hasLocation, and the divider needs both time and label. Example: no number, label "On
         * hold", time "01:15": with hasLocation true the label, divider and time show; with false
         * only the label shows.
         */
        private void updateVisibility(boolean hasLocation) {
            boolean isCallbackNumberVisible = !TextUtils.isEmpty(callbackNumber.getText());
            boolean isStateLabelVisible = !isCallbackNumberVisible && !TextUtils.isEmpty(callStateLabel.getText());
            boolean isElapsedTimeVisible = !isCallbackNumberVisible && hasLocation && !TextUtils.isEmpty(elapsedTime.getText());
            boolean isTimeDividerVisible = isElapsedTimeVisible && isStateLabelVisible;
            callbackNumber.setVisibility(isCallbackNumberVisible ? View.VISIBLE : View.GONE);
            callStateLabel.setVisibility(isStateLabelVisible ? View.VISIBLE : View.GONE);
            elapsedTime.setVisibility(isElapsedTimeVisible ? View.VISIBLE : View.GONE);
            timeDivider.setVisibility(isTimeDividerVisible ? View.VISIBLE : View.GONE);
        }

        public void setLocation(String callLocation) {
            boolean isVisible = !TextUtils.isEmpty(callLocation);
            location.setVisibility(isVisible ? View.VISIBLE : View.GONE);
            location.setText(callLocation);
        }
    }

    /**
     * The row is inflated unattached because refreshViews adds it to the list itself.
     */
    private ChildViewHolder createChildViewHolder(ViewGroup parent) {
        View view = layoutInflater.inflate(R.layout.asus_call_card_list_child_item, parent, false);
        return new ChildViewHolder(view);
    }

    private GroupViewHolder createGroupViewHolder(ViewGroup parent) {
        View view = layoutInflater.inflate(R.layout.asus_call_card_list_item, parent, false);
        return new GroupViewHolder(view);
    }

    /**
     * Already paired means nothing to do. Otherwise the map entry is replaced and the holder that
     * last served this id loses its callId. The new holder's former id entry stays in the map, but
     * getViewHolder rejects it because the ids no longer match.
     */
    private void pairCallIdAndHolder(String callId, ViewHolder holder) {
        if (callId.equals(holder.callId) && viewHolderById.get(callId) == holder) {
            return;
        }
        Log.debug(this, "pairCallIdAndHolder " + callId + " " + holder);
        ViewHolder otherHolder = viewHolderById.put(callId, holder);
        if (otherHolder != null && callId.equals(otherHolder.callId)) otherHolder.callId = null;
        holder.callId = callId;
    }

    /**
     * Member rows are unpaired along with the call itself, so none of them can be reached
     * afterwards.
     */
    private void removeCall(String callId) {
        Log.debug(this, "removeCall " + callId);
        CallInfo callInfo = callInfoById.remove(callId);
        if (callInfo != null && callInfo.childCallIds != null) {
            for (String childId : callInfo.childCallIds) {
                unpairCallIdAndHolder(childId);
            }
        }
        unpairCallIdAndHolder(callId);
    }

    /**
     * Works only for conferences. It flips the state and updates the arrow and member rows in
     * place without rebuilding the list.
     */
    private void toggleExpanded(String callId) {
        CallInfo callInfo = callInfoById.get(callId);
        GroupViewHolder groupHolder = getGroupViewHolder(callId);
        if (callInfo == null || groupHolder == null) return;
        if (callInfo.childCallIds != null) {
            callInfo.expanded = !callInfo.expanded;
            groupHolder.setExpandButton(true, callInfo.expanded);
            for (String childId : callInfo.childCallIds) {
                ChildViewHolder childHolder = getChildViewHolder(childId);
                if (childHolder != null) childHolder.setVisible(callInfo.expanded);
            }
        }
    }

    /**
     * The holder's callId is cleared only if it still serves this id, so a holder already paired
     * with another call keeps that pairing.
     */
    private void unpairCallIdAndHolder(String callId) {
        Log.debug(this, "unpairCallIdAndHolder " + callId);
        ViewHolder holder = viewHolderById.remove(callId);
        if (holder != null && callId.equals(holder.callId)) holder.callId = null;
    }

    /**
     * Every child view is removed and then re-added in the order of calls, each group followed by
     * its members. Existing holders are reused, and new ones are paired before requestFullUpdate
     * so that setters the presenter calls can find them.
     */
    private void refreshViews() {
        multiCallList.removeAllViews();
        for (CallInfo callInfo : calls) {
            GroupViewHolder group = getGroupViewHolder(callInfo.callId);
            if (group == null) {
                group = createGroupViewHolder(multiCallList);
                pairCallIdAndHolder(callInfo.callId, group);
                presenter.requestFullUpdate(callInfo.callId);
            }

            group.setExpandButton(callInfo.childCallIds != null, callInfo.expanded);
            // Uses isPrimary as the enabled flag: the primary call's rows stay opaque.
            group.setDimmed(callInfo.isPrimary);
            multiCallList.addView(group.itemView);
            if (callInfo.childCallIds == null) continue;
            for (String childId : callInfo.childCallIds) {
                ChildViewHolder child = getChildViewHolder(childId);
                if (child == null) {
                    child = createChildViewHolder(multiCallList);
                    pairCallIdAndHolder(childId, child);
                    presenter.requestFullUpdate(childId);
                }
                // Member rows are always added, but shown only when the conference is expanded.
                child.setVisible(callInfo.expanded);
                child.setDimmed(callInfo.isPrimary);
                multiCallList.addView(child.itemView);
            }
        }
    }

    /**
     * Reconciles known records with the new list, creates records for new ids, updates primary
     * flags and member lists, removes records for ids that are gone, and rebuilds once at the end
     * if anything changed. Example: known {A, B}, calls [A, C], primary C: C is added, B is
     * removed, and the list is rebuilt. A null groupedCalls gives every call no members.
     */
    public void updateCalls(String primaryCallId, List<String> calls, Map<String, List<String>> groupedCalls) {
        Log.debug(this, "updateCalls");
        boolean viewsModified = false;
        // Starts from every known id; ids seen in calls are struck off, and the remaining ones are
        // the calls that vanished.
        Set<String> callsToRemove = new HashSet<>(callInfoById.keySet());
        this.calls.clear();
        if (calls != null) {
            for (String callId : calls) {
                callsToRemove.remove(callId);
                CallInfo callInfo = callInfoById.get(callId);
                if (callInfo == null) {
                    callInfo = addCall(callId);
                    viewsModified = true;
                }
                this.calls.add(callInfo);
                // Flags are set on every listed call, but dimming is applied only in refreshViews,
                // which a primary change always triggers.
                callInfo.isPrimary = Objects.equals(primaryCallId, callId);
                List<String> conferencedCalls = (groupedCalls == null) ? null : groupedCalls.get(callId);
                viewsModified |= setChildCallIds(callInfo, conferencedCalls);
            }
        }
        for (String callToRemove : callsToRemove) {
            removeCall(callToRemove);
            viewsModified = true;
        }

        if (!Objects.equals(this.primaryCallId, primaryCallId)) {
            this.primaryCallId = primaryCallId;
            viewsModified = true;
        }

        if (viewsModified) refreshViews();
    }

    /**
     * Null lists remove every record and null the primary id; the list is rebuilt only if there
     * was something to remove or the primary id was not already null.
     */
    public void clearCalls() {
        updateCalls(null, null, null);
    }

    /**
     * Only the primary call's group row is used; with no such row the event is left unchanged.
     */
    public void populateAccessibilityEvent(AccessibilityEvent event) {
        GroupViewHolder group = getGroupViewHolder(primaryCallId);
        if (group != null) {
            group.populateAccessibilityEvent(event);
        }
    }

    /**
     * This setter and the ones below are pushed by the presenter after requestFullUpdate or on
     * later changes; an id with no holder of the needed kind is ignored apart from a logged
     * warning.
     */
    public void setChildButtonsVisibility(String callId, boolean showSeparateButton, boolean showDisconnectButton) {
        ChildViewHolder child = getChildViewHolder(callId);
        if (child != null) {
            child.setButtonsVisibility(showSeparateButton, showDisconnectButton);
        }
    }

    public void updateGroupState(String callId, boolean isVowifi, boolean isHd, String callStateLabel, boolean hasLocation) {
        GroupViewHolder group = getGroupViewHolder(callId);
        if (group != null) {
            group.updateCallState(isVowifi, isHd, callStateLabel, hasLocation);
        }
    }

    public void setGroupCallbackNumber(String callId, String number, boolean hasLocation) {
        GroupViewHolder group = getGroupViewHolder(callId);
        if (group != null) {
            group.setCallbackNumber(number, hasLocation);
        }
    }

    public void setGroupElapsedTime(String callId, long time, boolean hasLocation) {
        GroupViewHolder group = getGroupViewHolder(callId);
        if (group != null) {
            group.setElapsedTime(time, hasLocation);
        }
    }

    /**
     * Works for group and child rows; only group rows have a location line.
     */
    public void setCallDisplayInfo(String callId, String name, boolean isTtsSupported, String callLocation) {
        ViewHolder member = getViewHolder(callId);
        if (member != null) {
            member.setName(name, isTtsSupported);
            if (member instanceof GroupViewHolder) {
                ((GroupViewHolder) member).setLocation(callLocation);
            }
        }
    }

    public void setChildHeld(String callId, boolean isHeld) {
        ChildViewHolder child = getChildViewHolder(callId);
        if (child != null) {
            child.setHeld(isHeld);
        }
    }

    public void setGroupPhoneAccount(String callId, Drawable icon, String label) {
        GroupViewHolder group = getGroupViewHolder(callId);
        if (group != null) {
            group.setPhoneAccount(icon, label);
        }
    }

    public void setCallPhoto(String callId, Drawable photo, boolean isBusiness) {
        ViewHolder member = getViewHolder(callId);
        if (member != null) {
            member.setPhoto(photo, isBusiness);
        }
    }

    /**
     * The visibility is written only when it actually changes.
     */
    public void setVisible(boolean isVisible) {
        if (isVisible) {
            if (callCardView.getVisibility() != View.VISIBLE) {
                callCardView.setVisibility(View.VISIBLE);
            }
        } else {
            if (callCardView.getVisibility() == View.VISIBLE) {
                callCardView.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Assumes the card's layout params are MarginLayoutParams; setting them back makes the new
     * margin take effect.
     */
    public void setBottomMargin(int margin) {
        ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) callCardView.getLayoutParams();
        lp.bottomMargin = margin;
        callCardView.setLayoutParams(lp);
    }
}
