/*
 * Drives the in-call call card. It listens for in-call state, in-call events, UI changes,
 * call-recording changes and contact-cache results, and pushes per-call data into a CallCardUi
 * keyed by call id. onCallStateChanged is the main entry point. It picks the primary call,
 * replaces the calls snapshot, rebuilds the set of accounts holding two or more calls, then
 * re-evaluates the timer, queues a layout pass on the handler (message 1001) and updates each
 * call's status right away. A layout pass picks a mode, sends the ordered call ids with their
 * conference children, then sends the conference flags. onStart registers every listener and
 * forces a first pass; onStop removes them, drops the primary-call listener, clears queued handler
 * work and stops the timer, so the two calls are meant to be made in pairs.
 */
package com.teltario.asusincallui;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.view.accessibility.AccessibilityEvent;

import com.teltario.asusincallui.call.PhoneAccountType;
import com.teltario.asusincallui.call.State;
import com.teltario.asusincallui.callrecording.AsusCallRecordingManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * calls and fullPhoneAccounts are replaced or rebuilt only in onCallStateChanged, and primaryCall
 * is set there and cleared in onStop; every update method reads these fields rather than querying
 * CallList for the whole set.
 */
public class AsusCallCardPresenter extends BasePresenter<AsusCallCardPresenter.CallCardUi>
        implements InCallPresenter.InCallStateListener, InCallPresenter.InCallEventListener,
        InCallPresenter.InCallUiListener, ContactInfoCache.ContactInfoCacheCallback,
        AsusCallRecordingManager.Listener, Call.Listener {

    private static final String logTag = "AsusCallCardPresenter";

    /**
     * Every setter takes a call id first, so the view can direct each value to the card of that
     * call.
     */
    public interface CallCardUi extends Ui {
        /**
         * displayCallIds is ordered newest first, or holds only the primary id while the dialpad
         * is shown; calls maps a conference id to its child ids, also newest first.
         */
        void setDisplayCalls(String primaryCallId, List<String> displayCallIds, Map<String, List<String>> calls);

        void resetCallCard();

        void setCallDisplayInfo(String callId, String phoneNumber, boolean active, boolean onHold);

        void setContactInfo(String callId, String name, String email, String number, String location,
                            String icon, boolean isBusiness);

        void setPrimaryPhoto(String callId, Drawable icon, Drawable conferenceIcon,
                             boolean isHighResIcon, boolean shouldAnimate);

        /**
         * elapsedTimeMillis is -1 when the call has no connect time or is neither active nor held;
         * the presenter passes the call's active flag as expectShowView.
         */
        void setElapsedTime(String callId, long elapsedTimeMillis, boolean expectShowView, boolean onHold);

        void setCallProviderInfo(String callId, Drawable providerIcon, String providerLabel);

        void setConferenceInfo(String callId, boolean showMerge, boolean showAddCall);

        void setCallOnHold(String callId, boolean myCallOnHold);

        void setCallStatus(String callId, boolean videoCall, boolean conferenceCall,
                           String label, boolean isIncoming, boolean active, boolean onHold);

        /**
         * updateLayout sends a value from 0 to 5.
         */
        void setLayoutMode(int layoutMode);

        void refreshCallCard();
    }

    private List<Call> calls = new ArrayList<>();
    /**
     * Accounts with at least two calls in the latest snapshot. A conference child whose parent
     * sits on one of these accounts never gets showMerge.
     */
    private Set<PhoneAccountType> fullPhoneAccounts = new HashSet<>(4);
    /**
     * The presenter is registered as a Call.Listener on this call only, and the listener moves
     * whenever the primary call changes.
     */
    private Call primaryCall;

    /**
     * Set by onVisibilityChanged; the call timer can run only while this is true.
     */
    private boolean visible = false;


    /**
     * 是否允许列表模式
     */
    private boolean allowListMode = true;
    /**
     * 拨号键盘显示时是否仍可显示通话卡片
     */
    private boolean allowShowWithDialpad = true;

    /**
     * 通话计时器，每秒调用{@link #updateAllElapsedTimes()} 方法更新所有call的通话时长
     */
    private CallTimer callTimer;
    /**
     * 实现对通话画面的更新和相关状态的更新
     */
    private CallCardHandler handler;

    /**
     * The arguments are swapped so that newer calls sort first: for creation times 100 and 200,
     * compare(200, 100) is positive, so the call created at 100 goes after the one created at 200.
     * Long.compare avoids the overflow that subtracting the two values could cause.
     */
    private static int compareCallsByCreationTime(Call call1, Call call2) {
        return Long.compare(call2.getCreationTimeMillis(), call1.getCreationTimeMillis());
    }

    public AsusCallCardPresenter(Context context, CallCardUi ui) {
        super(context, ui);
        // Each tick calls onTimerTick, which refreshes the elapsed time of every call in calls.
        callTimer = new CallTimer(this::onTimerTick);
        // The no-argument Handler constructor binds to the Looper of the constructing thread, so
        // queued layout and status passes run on that thread.
        handler = new CallCardHandler(this);
    }

    /**
     * Called at the end of onCallStateChanged, after the primary call and account set are stored.
     * A null oldState, as passed from onStart, still counts as entering OUTGOING or INCOMING.
     */
    private void onStateTransition(InCallPresenter.InCallState oldState, InCallPresenter.InCallState newState,
                                   boolean isPrimaryChanged) {
        //刚进入呼出或来电状态，或者PrimaryCall发生变化时
        // 才会执行 refreshCallCard()方法
        if ((oldState != InCallPresenter.InCallState.OUTGOING && newState == InCallPresenter.InCallState.OUTGOING)
                || (oldState != InCallPresenter.InCallState.INCOMING && newState == InCallPresenter.InCallState.INCOMING)
                || isPrimaryChanged) {
            getUi().refreshCallCard();
        }
    }



    /**
     * 更新通话的号码显示以及通话中/保持状态
     * @param callId
     */
    private void updatePrimaryInfo(String callId) {
        CallList callList = CallList.getInstance();
        Call call = callList.getCallById(callId);
        if (call != null) {
            // The active and held flags are read live from the call at this point, not from a
            // cached state.
            getUi().setCallDisplayInfo(callId, call.getChildNumber(), call.isActive(), call.isOnHold());
        }
    }

    /**
     * 按创建时间对call排序，从大到小
     * @param calls
     */
    private void sortCalls(List<Call> calls) {
        // Sorts in place, so the caller's list is reordered too; in updateDisplayCalls this
        // reorders the calls field itself.
        calls.sort(AsusCallCardPresenter::compareCallsByCreationTime);
    }

    /**
     * 更新通话计时器
     * 界面可见且存在状态为ACTIVE或者ONHOLD的通话时开始计时，否则停止计时
     */
    private void updateTimer() {
        // Becomes true only if the card is visible and at least one call is active or held; the
        // loop stops at the first such call.
        boolean newState = false;
        if (visible) {
            AsusCallRecordingManager.getInstance().getCallRecordingState();
            Iterator<Call> iterator = this.calls.iterator();

            while (iterator.hasNext()) {
                Call call = iterator.next();
                if (call.isActiveOrOnHold()) {
                    newState = true;
                    break;
                }
            }
        }

        if (newState) {
            this.callTimer.startTimer(1000L);
        } else {
            // Stopped while hidden or when no call is connected, so no elapsed-time updates reach
            // the UI in those cases.
            this.callTimer.stopTimer();
        }

    }

    /**
     * 更新所有通话的会议状态
     */
    private void updateConferenceCalls() {
        Iterator<Call> iterator = this.calls.iterator();

        while (iterator.hasNext()) {
            Call call = iterator.next();
            // Conference parents recurse into their children; only children in the CONFERENCED
            // state produce UI updates.
            updateCallConferenceState(call);
        }

    }


    /**
     * A conference call only passes the walk on to its children. A call whose effective state is
     * CONFERENCED gets its merge and add-call flags and its held flag. Any other call is left
     * untouched.
     */
    private void updateCallConferenceState(Call call) {
        if (call.isConference()) {
            Iterator<Call> iterator = CallList.getInstance().getChildCalls(call).iterator();

            while (iterator.hasNext()) {
                Call childCall = iterator.next();
                this.updateCallConferenceState(childCall);
            }

        } else if (call.getEffectiveState() == State.CONFERENCED) {
            Call parentCall = CallList.getInstance().getParentCall(call);
            if (parentCall == null) {
                // A child whose parent is no longer in CallList gets no update.
                return;
            }

            // showMerge is built from canSeparateFromConference and showAddCall from
            // canDisconnectFromConference. For example, if the parent's account holds two calls,
            // showMerge is false whatever the child allows.
            boolean showMerge = !this.fullPhoneAccounts.contains(parentCall.getAccountType()) && call.canSeparateFromConference();
            boolean showAddCall = call.canDisconnectFromConference();

            this.getUi().setConferenceInfo(call.getCallId(), showMerge, showAddCall);
            // This checks the raw state rather than the effective state used in the branch above.
            boolean onHold = call.getState() == State.ONHOLD;
            this.getUi().setCallOnHold(call.getCallId(), onHold);
        }
    }

    /**
     * 根据callId更新会议状态
     * @param callID
     */
    private void updateConferenceStateById(String callID) {
        Call call = CallList.getInstance().getCallById(callID);
        if (call != null) {
            this.updateCallConferenceState(call);
        }

    }

    /**
     * 根据{@link InCallPresenter#isDialpadShown()} 方法返回值进行判断，
     * 更新需要显示的call列表
     * 注意首先要初始化{@link #primaryCall}
     */
    private void updateDisplayCalls() {
        // Without a primary call nothing is sent, so the UI keeps its previous list.
        if (this.primaryCall == null) {
            return;
        }
        List<String> displayCalls = new ArrayList<>();
        Map<String, List<String>> childCallMap = new HashMap<>();
        //判断拨号键是否显示
        if (InCallPresenter.getInstance().isDialpadShown()) {
            // With the dialpad shown only the primary card is listed, and the child map stays
            // empty.
            displayCalls.add(this.primaryCall.getCallId());
        } else {
            // Sorted newest first before collecting ids, so displayCalls follows creation order.
            this.sortCalls(this.calls);
            Iterator<Call> iterator = this.calls.iterator();
            //显示所有的Call，电话会议同时收集其子Call
            while (iterator.hasNext()) {
                Call call = iterator.next();
                displayCalls.add(call.getCallId());
                // The child list is fetched for every call but is used only for conferences that
                // pass the check below.
                List<Call> childCalls = CallList.getInstance().getChildCalls(call);
                //判断当前Call是否是电话会议，并且有子Call
                if (call.isConference() && !childCalls.isEmpty() && call.canManageConference()) {
                    this.sortCalls(childCalls);
                    List<String> childCallId = new ArrayList<>(childCalls.size());
                    Iterator<Call> childIterator = childCalls.iterator();

                    while (childIterator.hasNext()) {
                        Call childCall = childIterator.next();
                        childCallId.add(childCall.getCallId());
                    }

                    childCallMap.put(call.getCallId(), childCallId);
                    Log.verbose(this, "updateDisplayCalls: " + call.getCallId() + ", children=" + childCallId);
                }
            }
        }

        Log.verbose(this, "updateDisplayCalls Primary =" + this.primaryCall.getCallId() + ", showing " + displayCalls.size() + " calls");
        // The primary id is sent separately from the list so the UI can tell which listed card is
        // the primary one.
        this.getUi().setDisplayCalls(this.primaryCall.getCallId(), displayCalls, childCallMap);
    }

    /**
     * 更新CallCard界面中的图片
     * @param callId
     * @param entry
     */
    private void updatePhotoForCall(String callId, ContactInfoCache.ContactCacheEntry entry) {
        CallList callList = CallList.getInstance();
        Call call = callList.getCallById(callId);
        if (call != null) {
            Drawable photo;
            //判断当前实例的call是否是电话会议
            if (call.isConference()) {
                // A generic conference gets its own drawable; the contact entry is ignored for
                // every conference.
                if (call.isGenericCall()) {
                    photo = this.getContext().getDrawable(R.drawable.asus_photo_generic_conference_call);
                } else {
                    photo = this.getContext().getDrawable(R.drawable.asus_photo_conference_call);
                }

                // A conference passes no additional photo and false for both flags.
                this.getUi().setPrimaryPhoto(callId, photo, null, false, false);
            } else if (entry != null) {
                //如果是正常通话获取本地图片信息
                photo = entry.photoDrawable;
                boolean isBusiness = entry.isYellowPageInfo;
                // hasPhoto is taken before the emergency override. For example, an unknown caller
                // to an emergency number with no cached photo shows the emergency drawable, but
                // hasPhoto stays false.
                boolean hasPhoto = photo != null;
                // The emergency drawable replaces the photo only when the caller is not a saved
                // contact.
                if (!entry.isContact && call.isEmergency()) {
                    photo = this.getContext().getDrawable(R.drawable.asus_photo_emergency_call);
                    isBusiness = false;
                } else if (isBusiness && call.isVideoCall()) {
                    isBusiness = false;
                }

                // The fourth and fifth arguments carry the business flag and whether the cache
                // entry held a photo.
                this.getUi().setPrimaryPhoto(callId, photo, entry.additionalPhoto, isBusiness, hasPhoto);
            } else {
                // With no cache entry, a non-conference call's photo is cleared.
                this.getUi().setPrimaryPhoto(callId, null, null, false, false);
            }

        }
    }

    /**
     * 更新call的联系人信息及图片
     *
     * @param callId
     * @param entry
     */
    private void updateContactDisplay(String callId, ContactInfoCache.ContactCacheEntry entry) {
        // Every value starts as null or false, so a null entry clears the contact text before the
        // photo is updated.
        CallCardUi ui = this.getUi();
        String name = null;
        String email = null;
        String number = null;
        String location = null;
        String icon = null;
        boolean isBusiness = false;
        if (entry != null) {
            // A conference is named by its title, another call by its entry's name.
            Call call = CallList.getInstance().getCallById(callId);
            name = call != null ? AsusInCallUIUtils.getNameFromCall(getContext(), call) : entry.name;
            // The email slot carries the entry's number.
            email = entry.number;
            // The card's location line; the secondary name stands in the label of a number alone.
            number = entry.location;
            location = entry.secondaryName;
            // The icon slot carries the entry's label string.
            icon = entry.label;
            isBusiness = entry.isYellowPageInfo;
        }

        ui.setContactInfo(callId, name, email, number, location, icon, isBusiness);
        // The photo is updated after the text, from the same entry.
        this.updatePhotoForCall(callId, entry);
    }

    /**
     * 更新持续时间
     */
    private void updateAllElapsedTimes() {
        // Runs on every timer tick over the current snapshot; a call added since the last state
        // change is not covered until calls is replaced.
        Iterator<Call> iterator = this.calls.iterator();

        while (iterator.hasNext()) {
            Call call = iterator.next();
            this.updateElapsedTimeForCall(call);
        }

    }

    /**
     * 更新持续时间
     * @param call
     */
    private void updateElapsedTimeForCall(Call call) {
        long callStart = call.getConnectTimeMillis2();
        boolean active = false;
        boolean onHold = false;
        long duration;
        // Example: connected at 10,000 ms and now 75,000 ms gives 65,000 ms, sent with the call's
        // current active and held flags.
        if (callStart > 0L && call.isActiveOrOnHold()) {
            long currentTimeMillis = System.currentTimeMillis();
            duration = currentTimeMillis - callStart;
            active = call.isActive();
            onHold = call.isOnHold();
            // A negative duration, such as after the system clock moves backwards, is logged but
            // still sent to the UI.
            if (duration < 0L) {
                Log.warning(logTag, "updateElapsedTime: Error, call=" + call.getCallId()
                        + ", duration=" + duration + ", currentTimeMillis="
                        + currentTimeMillis + ", connectTimeMillis=" + callStart);
            }
        } else {
            // -1 tells the UI there is no duration, and both flags stay false.
            duration = -1L;
        }
        this.getUi().setElapsedTime(call.getCallId(), duration, active, onHold);
    }




    /**
     * 根据callId更新通话持续时间
     * @param callId
     */
    private void updateElapsedTimeById(String callId) {
        Call call = CallList.getInstance().getCallById(callId);
        if (call != null) {
            this.updateElapsedTimeForCall(call);
        }

    }

    /**
     * 更新显示的Layout
     * <p>
     * 根据多通道，会议，拨号界面，呼入，视频等状态决定位置排布
     */
    private void updateLayout() {
        Log.verbose(this, "updateLayout");
        // Dropping queued layout messages lets one pass absorb any requests queued since the last
        // one, including one that queued the pass now running.
        this.handler.removeMessages(1001);
        boolean isDialpadVisible = InCallPresenter.getInstance().isDialpadShown();
        boolean hasMultipleCalls = this.calls.size() > 1;
        boolean hasConference = this.primaryCall != null && this.primaryCall.isConference();
        boolean isIncomingCall = this.primaryCall != null && this.primaryCall.getEffectiveState() == State.INCOMING;
        boolean isVideoCall = this.primaryCall != null && this.primaryCall.isVideoCall();
        // Worked cases: two non-incoming, non-video calls with list mode allowed give 3 with the
        // dialpad hidden; with the dialpad shown they give 4 if showing with the dialpad is
        // allowed, otherwise 0; a video primary gives 5. A single call with the dialpad shown and
        // showing disallowed gives 2; anything else gives 1.
        int layoutMode = 1;
        if (this.allowListMode && (hasMultipleCalls || hasConference) && !isIncomingCall) {
            if (isVideoCall) {
                layoutMode = 5;
            } else {
                layoutMode = isDialpadVisible ? (this.allowShowWithDialpad ? 4 : 0) : 3;
            }
        } else if (isDialpadVisible && !this.allowShowWithDialpad) {
            layoutMode = 2;
        }

        this.getUi().setLayoutMode(layoutMode);
        // Every layout pass resends the display list and then the conference flags, whether or not
        // the mode changed.
        this.updateDisplayCalls();
        this.updateConferenceCalls();
    }

    private void updateCallProviderLabel(String callId) {
        Call call = CallList.getInstance().getCallById(callId);
        if (call != null) {
            this.getUi().setCallProviderInfo(callId, call.getAccountIcon(), call.getAccountLabel());
        }

    }

    private void updateStatus() {
        Log.verbose(this, "updateStatus");
        // Queued status messages are dropped because this pass already covers every call in calls.
        this.handler.removeMessages(1002);
        Iterator<Call> iterator = this.calls.iterator();

        while (iterator.hasNext()) {
            Call call = iterator.next();
            // For each call, the state label (and the elapsed time when the label is empty) is
            // sent, then its number and active/held flags.
            this.updateCallState(call.getCallId());
            this.updatePrimaryInfo(call.getCallId());
        }

    }

    /**
     * Static entry points that let CallCardHandler run the private layout and status passes
     * through its presenter reference.
     */
    static void runLayoutUpdate(AsusCallCardPresenter presenter) {
        presenter.updateLayout();
    }

    static void runStatusUpdate(AsusCallCardPresenter presenter) {
        presenter.updateStatus();
    }

    /**
     * videoState receives the call's auto-redial count from updateCallState; above zero, an
     * outgoing call shows the redialing text instead of dialing. PULLING is checked before the
     * outgoing states.
     */
    private String getCallStateLabel(State state, int videoState, boolean remotelyHeld) {
        Log.verbose(this, "getCallStateLabelFromState: state == " + state + ", autoRedialCount == " + videoState + ", isRemotelyHeld = " + remotelyHeld);
        String label = null;
        if (state == State.PULLING) {
            label = this.getContext().getString(R.string.incall_transferring);
        } else if (state.isOutgoing()) {
            label = this.getContext().getString(videoState > 0 ? R.string.auto_redial_redialing : R.string.card_title_dialing);
        } else if (state == State.DISCONNECTING) {
            label = this.getContext().getString(R.string.card_title_hanging_up);
        } else if (state == State.ONHOLD) {
            label = this.getContext().getString(R.string.card_title_on_hold);
        } else if (state != State.DISCONNECTED && state != State.IDLE) {
            if (state == State.ACTIVE && remotelyHeld) {
                label = this.getContext().getString(R.string.asus_call_card_remotely_held_text);
            }
        } else {
            // Reached for DISCONNECTED and IDLE only.
            label = this.getContext().getString(R.string.card_title_call_ended);
        }

        return label;
    }

    private void onTimerTick() {
        this.updateAllElapsedTimes();
    }

    /**
     * Needs primaryCall to be non-null; the only caller checks this before posting.
     */
    private void updatePrimaryPhoto(ContactInfoCache.ContactCacheEntry primaryPhoto) {
        this.updatePhotoForCall(this.primaryCall.getCallId(), primaryPhoto);
    }

    /**
     * 联系人信息查询完成的回调
     */
    @Override
    public void onContactInfoComplete(String callId, ContactInfoCache.ContactCacheEntry entry) {
        // Delivers a contact lookup that loadContactInfo started when the cache had no entry.
        this.updateContactDisplay(callId, entry);
    }

    public void onVisibilityChanged(boolean visible) {
        Log.verbose(this, "onVisibilityChanged " + visible);
        this.visible = visible;
        // Showing the card can start the timer, and hiding it always stops the timer.
        this.updateTimer();
    }

    /**
     * Refreshes every part of one card: contact data (cached, or requested for later), state
     * label, provider, elapsed time and conference flags.
     */
    public void requestFullUpdate(String callId) {
        Log.verbose(this, "requestFullUpdate " + callId);
        this.loadContactInfo(callId);
        this.updateCallState(callId);
        this.updateCallProviderLabel(callId);
        this.updateElapsedTimeById(callId);
        this.updateConferenceStateById(callId);
    }

    /**
     * 设置通话的可用状态为Active，包括单通多通双通的判断
     *
     * @param callId 当前的CallId
     */
    public void setActiveCall(String callId) {
        CallList callList = CallList.getInstance();
        Call call = callList.getCallById(callId);
        if (call == null) {
            Log.warning(this, "setActiveCall fail.newActiveCall=null");
        } else {
            // When AsusUtils.isDsdaDevice() holds, switching to a call on another account first
            // holds the lone call on the account that was active.
            if (AsusUtils.isDsdaDevice()) {
                //获取当前通话选择的sim卡信息
                PhoneAccountType accountType = call.getAccountType();
                //返回当前选择的是哪个模式的拨号(sim1，sim2)
                PhoneAccountType activeType = callList.getActivePhoneAccountType();
                if (activeType != accountType) {
                    Call firstCall = callList.getFirstCallForAccount(activeType);
                    Call secondCall = callList.getSecondCallForAccount(activeType);
                    //原sim卡上只有一个通话时，将其保持
                    if (firstCall != null && secondCall == null) {
                        firstCall.hold();
                    }
                }
                //切换当前使用的sim卡
                callList.setActiveAccountType(accountType, true);
            }

            boolean onHold = call.isOnHold();
            // A held call is resumed only while the current primary is active. For example, with A
            // active as primary and B held, B.unhold() runs; if the primary is not active, nothing
            // is resumed.
            boolean unholdCall = onHold && this.primaryCall != null && this.primaryCall.isActive();
            Log.verbose(this, "setActiveCall canUnholdCall = " + unholdCall);
            if (unholdCall) {
                Log.warning(this, "setActiveCall unholdCall " + call);
                call.unhold();
            }
        }
    }

    public void resumeCallById(String callId) {
        Call call = CallList.getInstance().getCallById(callId);
        if (call != null) {
            // Splits the call out of its conference; an unknown id is ignored.
            call.splitFromConference();
        }

    }

    public void updateCallState(String callId) {
        CallList callList = CallList.getInstance();
        Call call = callList.getCallById(callId);
        if (call != null) {
            State callState = call.getEffectiveState();
            String callStateLabel = this.getCallStateLabel(callState, call.getAutoRedialCount(), call.isRemotelyHeld());
            // The videoCall and conferenceCall slots carry the Wi-Fi and high-definition audio
            // flags.
            this.getUi().setCallStatus(callId, call.isWifiCall(), call.isHighDefAudio(), callStateLabel, call.isIncoming(), call.isActive(), call.isOnHold());
            // An empty label means the card shows a timer, so the elapsed time is pushed now
            // instead of waiting for the next tick.
            if (TextUtils.isEmpty(callStateLabel)) {
                this.updateElapsedTimeForCall(call);
            }
        }

    }

    /**
     * 从缓存加载联系人信息，没有缓存时发起查询
     *
     * @param callId
     */
    public void loadContactInfo(String callId) {
        CallList callList = CallList.getInstance();
        Call call = callList.getCallById(callId);
        if (call != null) {
            ContactInfoCache contactInfoCache = ContactInfoCache.getInstance(this.getContext());
            ContactInfoCache.ContactCacheEntry cacheEntry = contactInfoCache.getInfo(callId);
            // A cache hit updates the card at once. A miss only starts a request, and its result
            // arrives through onContactInfoComplete or onImageLoadComplete, which work only while
            // onStart's registration is in place.
            if (cacheEntry != null) {
                this.updateContactDisplay(callId, cacheEntry);
            } else {
                contactInfoCache.requestContactInfo(call);
            }
        }

    }

    /**
     * 实现{@link ContactInfoCache.ContactInfoCacheCallback#onImageLoadComplete(String, ContactInfoCache.ContactCacheEntry)} 方法回调接口
     *
     * @param callId
     * @param entry
     */
    @Override
    public void onImageLoadComplete(String callId, ContactInfoCache.ContactCacheEntry entry) {
        this.updatePhotoForCall(callId, entry);
    }

    @Override
    public void onCallRecordingStateChanged(AsusCallRecordingManager.CallRecordingState callRecordingState) {
        // Any change in recording state re-evaluates whether the timer should run.
        this.updateTimer();
    }

    /**
     * 通话状态变化时更新PrimaryCall、各sim卡的通话列表以及界面
     *
     * @param oldState 之前的状态
     * @param newState 下一个状态
     * @param callList 所有通话
     */
    @Override
    public void onCallStateChanged(InCallPresenter.InCallState oldState, InCallPresenter.InCallState newState,
                                   CallList callList) {
        Log.verbose(this, "onStateChange() " + newState);
        // The primary call depends on the new in-call state, so it can change without any call
        // being added or removed.
        Call primary = callList.getPrimaryCallForState(newState);
        // Compared by reference, so a different object for the same call counts as a change.
        boolean isPrimaryChanged = this.primaryCall != primary;
        if (isPrimaryChanged) {
            String oldPrimaryId = this.primaryCall == null ? null : this.primaryCall.getCallId();
            String newPrimaryId = primary == null ? null : primary.getCallId();
            Log.verbose(this, "Primary call: " + oldPrimaryId + " -> " + newPrimaryId);
            if (this.primaryCall != null) {
                //先移除原监听，再设置新的监听
                this.primaryCall.removeListener(this);
            }
            this.primaryCall = primary;
            if (this.primaryCall != null) {
                this.primaryCall.addListener(this);
            }
        }
        // The snapshot replaces calls, and every later pass works on it until the next state
        // change.
        this.calls = callList.getCalls();
        Map<PhoneAccountType, List<Call>> accountCallMap = new HashMap<>();
        // Cleared and rebuilt from scratch, so an account drops out as soon as it holds fewer than
        // two calls.
        this.fullPhoneAccounts.clear();
        //遍历Call，初始化[accountCallMap]
        Iterator<Call> iterator = this.calls.iterator();

        while (iterator.hasNext()) {
            Call call = iterator.next();
            PhoneAccountType type = call.getAccountType();
            List<Call> accountCalls = accountCallMap.get(type);
            if (accountCalls == null) {
                accountCalls = new ArrayList<>(3);
                accountCallMap.put(type, accountCalls);
            }

            accountCalls.add(call);
            int accountCallSize = accountCalls.size();
            // Example: the second call on account A adds A; a third call adds it again, which the
            // set ignores.
            if (accountCallSize >= 2) {
                Log.debug(this, "PhoneAccount " + type + " is full");
                this.fullPhoneAccounts.add(type);
            }
        }
        // The card refresh runs after the primary call and account set are stored, so it sees the
        // new values.
        this.onStateTransition(oldState, newState, isPrimaryChanged);

        this.updateTimer();
        // Layout is deferred to the handler while status runs now; several sends before the
        // handler runs collapse into one pass because updateLayout removes pending 1001 messages.
        this.handler.sendEmptyMessage(1001);
        this.updateStatus();
    }

    @Override
    public void onSessionModificationChanged(int sessionModificationState) {
        if (this.primaryCall != null) {
            // The cache is read on the calling thread, and the photo update is posted to the
            // activity's UI thread; with no activity, nothing is updated.
            ContactInfoCache.ContactCacheEntry primaryPhoto = ContactInfoCache.
                    getInstance(this.getContext()).getInfo(this.primaryCall.getCallId());
            Activity activity = InCallPresenter.getInstance().getInCallActivity();
            if (activity != null) {
                activity.runOnUiThread(() -> {
                    this.updatePrimaryPhoto(primaryPhoto);
                });
            }

        }
    }

    @Override
    public void onScreenSizeChanged() {
        Resources resources = this.getContext().getResources();
        // These resource booleans can differ by configuration, which is why they are re-read
        // whenever the screen size changes.
        boolean allowListMode = resources.getBoolean(R.bool.callcard_allow_list_mode);
        boolean allowShowWithDialpad = resources.getBoolean(R.bool.callcard_allow_show_with_dialpad);
        boolean isListModeChanged = this.allowListMode != allowListMode;
        boolean isDialpadModeChanged = AsusCallCardPresenter.this.allowShowWithDialpad != allowShowWithDialpad;
        // A layout pass is queued only when a flag changes, but the call card is reset on every
        // call.
        if (isListModeChanged || isDialpadModeChanged) {
            this.allowListMode = allowListMode;
            AsusCallCardPresenter.this.allowShowWithDialpad = allowShowWithDialpad;
            this.handler.sendEmptyMessage(1001);
        }
        this.getUi().resetCallCard();
    }

    /**
     * ui加载的的生命周期
     *
     * 添加了InCallState的监听，
     * 添加了InCallEvent的监听，
     * 添加了InCallUi的监听，
     * 添加了通话录音状态的监听，
     * 添加了联系人信息缓存的回调
     */
    @Override
    public void onStart() {
        // Reads the layout flags first so the first layout pass uses the current configuration.
        this.onScreenSizeChanged();
        InCallPresenter inCallPresenter = InCallPresenter.getInstance();
        inCallPresenter.addInCallStateListener(this);
        inCallPresenter.addInCallEventListener(this);
        inCallPresenter.addInCallUiListener(this);
        AsusCallRecordingManager.getInstance().addListener(this);
        ContactInfoCache.getInstance(this.getContext()).addContactInfoListener(this);
        // A null old state makes entering OUTGOING or INCOMING count as a transition, and since
        // primaryCall is null after onStop, any current primary registers its listener again.
        this.onCallStateChanged(null, inCallPresenter.getInCallState(), CallList.getInstance());
        // Runs the layout at once; this also removes the 1001 message that onCallStateChanged just
        // queued.
        this.updateLayout();
    }

    @Override
    public void onStop() {
        InCallPresenter.getInstance().removeInCallStateListener(this);
        InCallPresenter.getInstance().removeInCallEventListener(this);
        InCallPresenter.getInstance().removeInCallUiListener(this);
        AsusCallRecordingManager.getInstance().removeListener(this);
        ContactInfoCache.getInstance(this.getContext()).removeContactInfoListener(this);
        if (this.primaryCall != null) {
            this.primaryCall.removeListener(this);
            // Clearing the field makes the next onStart treat the primary call as changed and add
            // the listener again.
            this.primaryCall = null;
        }

        // Drops queued layout and status work and the timer so none runs after stop.
        this.handler.removeMessages(1001);
        this.handler.removeMessages(1002);
        this.callTimer.stopTimer();
    }

    public void toggleCallFlag(String callId) {
        Call call = CallList.getInstance().getCallById(callId);
        if (call != null) {
            // An unknown id is ignored; otherwise the call is disconnected with true passed.
            call.disconnect(true);
        }
    }

    public void populateAccessibilityText(AccessibilityEvent event, View ui) {
        if (ui == null) {
            return;
        }
        List<CharSequence> list = event.getText();
        // The size is recorded before the view adds its text.
        int size = list.size();
        ui.dispatchPopulateAccessibilityEvent(event);
        // If the view added no text, a null entry is appended so the list still grows by one.
        if (size == list.size()) {
            list.add(null);
        }
    }

    /**
     * Forwards 1001 to a layout pass and 1002 to a status pass and ignores other codes; it keeps a
     * strong reference to its presenter.
     */
    private static class CallCardHandler extends Handler {
        private AsusCallCardPresenter presenter;

        CallCardHandler(AsusCallCardPresenter callCardPresenter) {
            this.presenter = callCardPresenter;
        }

        @Override
        public void handleMessage(Message msg) {
            int msgWhat = msg.what;
            if (msgWhat == 1001) {
                AsusCallCardPresenter.runLayoutUpdate(this.presenter);
            } else if (msgWhat == 1002) {
                AsusCallCardPresenter.runStatusUpdate(this.presenter);
            }

        }
    }

    /**
     * InCallEvent事件发生时重新更新Layout
     *
     * @param isFullScreen
     * @param isFullScreen2
     */
    @Override
    public void onInCallEvent(boolean isFullScreen, boolean isFullScreen2) {
        // Any in-call event queues a layout pass; both flags are ignored.
        this.handler.sendEmptyMessage(1001);
    }
}
