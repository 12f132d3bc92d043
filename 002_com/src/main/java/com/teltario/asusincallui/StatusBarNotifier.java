package com.teltario.asusincallui;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Person;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Icon;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.telecom.CallAudioState;
import android.telecom.PhoneAccount;
import android.text.BidiFormatter;
import android.text.TextDirectionHeuristics;
import android.text.TextUtils;

import com.teltario.asusincallui.additional.SystemNotificationManager;
import com.teltario.asusincallui.call.State;
import com.teltario.asusincallui.externalstate.DockState;
import com.teltario.asusincallui.util.MoreStrings;
import com.teltario.asusincallui.util.NotificationUtil;
import com.teltario.asusincallui.util.ThemeUtilKt;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * This class adds Notifications to the status bar for the in-call experience.
 */
public class StatusBarNotifier implements
        InCallPlugin,
        InCallPresenter.IncomingCallEventListener,
        InCallPresenter.InCallStateListener,
        Call.Listener,
        AudioModeProvider.AudioModeListener,
        ContactInfoCache.ContactInfoCacheCallback,
        DockState.Listener,
        InCallPresenter.InCallUiListener,
        InCallPresenter.SystemConfigurationListener {

    private static final String LOG_TAG = "StatusBarNotifier";

    private final ContactInfoCache mContactInfoCache;
    private final Context mContext;
    private AudioModeProvider mAudioModeProvider;
    private InCallPreferences mInCallPreferences;
    private DockState mDockState;
    private Call mCurrentCall = null;
    private boolean mInCallUiVisible = false;
    private Handler mHandler = new Handler();
    private NotificationSender mNotificationSender;

    public StatusBarNotifier(Context context, ContactInfoCache contactInfoCache,
                             AudioModeProvider audioModeProvider) {
        mContext = context;
        mContactInfoCache = contactInfoCache;

        mAudioModeProvider = audioModeProvider;
        mInCallPreferences = new InCallPreferences(context);
        mDockState = new DockState(context);
        mNotificationSender = new NotificationSender(context);
    }

    /**
     * The checks run in order. Incoming wins over hold and dialing. For incoming calls Wi-Fi wins
     * over video, and for ongoing calls video wins over a pending upgrade request.
     */
    private String getNotificationText(Call call, boolean isWorkContact) {
        int id;
        if (call.isIncoming()) {
            if (call.isWifiCall()) {
                id = R.string.notification_incoming_call_wifi;
            } else if (call.isVideoCall()) {
                id = R.string.notification_incoming_video_call;
            } else {
                id = R.string.notification_incoming_call;
            }
        } else if (call.isOnHold()) {
            id = R.string.notification_on_hold;
        } else if (call.getState().isOutgoing()) {
            id = R.string.notification_dialing;
        } else if (call.isVideoCall()) {
            id = (call.getVideoTech().isPaused()) ? R.string.notification_ongoing_paused_video_call :
                    R.string.notification_ongoing_video_call;
        } else if (call.hasVideoUpgradeRequest()) {
            id = R.string.notification_requesting_video_call;
        } else if (call.isWifiCall()) {
            id = R.string.notification_ongoing_call_wifi;
        } else {
            // Content text for general ongoing call.
            id = R.string.notification_ongoing_call;
        }

        // Only four ids have work variants. getWorkProfileStringId returns every other id
        // unchanged.
        if (isWorkContact || call.isEnterpriseCall()) {
            id = getWorkProfileStringId(id);
        }

        return mContext.getString(id);
    }

    /**
     * The priority order is incoming, outgoing, video upgrade request, active, then background.
     * The first non-null one wins, and a null list yields null.
     */
    private Call getPrimaryCall(CallList callList) {
        if (callList == null) {
            return null;
        }

        Call call = callList.getIncomingCall();
        if (call == null) {
            call = callList.getOutgoingCall();
        }
        if (call == null) {
            call = callList.getVideoUpgradeRequestCall();
        }
        if (call == null) {
            call = callList.getActiveCall();
        }
        if (call == null) {
            call = callList.getBackgroundCall();
        }
        return call;
    }

    private int getCallIconResId(Call call) {
        int iconResId;
        if (call.getState() == State.ONHOLD) {
            iconResId = R.drawable.asus_notification_ic_onhold;
        } else if (call.hasVideoUpgradeRequest() || call.isVideoCall()) {
            // Video call icon.
            iconResId = R.drawable.asus_notification_ic_video;
        } else if (call.isWifiCall()) {
            // VoWifi call icon.
            iconResId = R.drawable.asus_notification_ic_vowifi;
        } else {
            iconResId = R.drawable.asus_notification_ic_incall;
        }
        return iconResId;
    }

    private static class NotificationData {
        int notificationType;
        int iconResId;
        State callState;
        String callStateLabel;
        String title;
        Icon largeIcon;
        String contactName;
        String callNumber;
        int defaultRoute;
        boolean canMute;
        boolean muted;
        String subText;
        String contactLabel;
        String secondaryName;
        long connectTimeMillis;
        boolean isContact;
        boolean usesPhoneUri;
        Uri contactUri;
        boolean isIncomingVideo;
        boolean isVideoCall;

        /**
         * Type 0 means cancel. The route defaults to earpiece, which selects the plain answer
         * action.
         */
        NotificationData() {
            // Type 0 means no notification.
            notificationType = 0;
            iconResId = 0;
            callState = State.INVALID;
            callStateLabel = null;
            title = null;
            largeIcon = null;
            contactName = null;
            callNumber = null;
            defaultRoute = CallAudioState.ROUTE_EARPIECE;
            canMute = false;
            muted = false;
            subText = null;
            contactLabel = null;
            secondaryName = null;
            connectTimeMillis = 0;
            isContact = false;
            usesPhoneUri = false;
            contactUri = null;
            isIncomingVideo = false;
            isVideoCall = false;
        }

        /**
         * Every field takes part, so any visible change makes the data differ and gets resent.
         */
        @Override
        public boolean equals(Object obj) {
            if (obj == this) {
                return true;
            }
            if (!(obj instanceof NotificationData)) {
                return false;
            }
            NotificationData other = (NotificationData) obj;

            return other.notificationType == notificationType
                    && other.iconResId == iconResId
                    && other.callState == callState
                    && Objects.equals(other.callStateLabel, callStateLabel)
                    && Objects.equals(other.title, title)
                    && Objects.equals(other.largeIcon, largeIcon)
                    && Objects.equals(other.contactName, contactName)
                    && Objects.equals(other.callNumber, callNumber)
                    && other.defaultRoute == defaultRoute
                    && other.canMute == canMute
                    && other.muted == muted
                    && Objects.equals(other.subText, subText)
                    && Objects.equals(other.contactLabel, contactLabel)
                    && Objects.equals(other.secondaryName, secondaryName)
                    && other.connectTimeMillis == connectTimeMillis
                    && other.isContact == isContact
                    && other.usesPhoneUri == usesPhoneUri
                    && Objects.equals(other.contactUri, contactUri)
                    && other.isIncomingVideo == isIncomingVideo
                    && other.isVideoCall == isVideoCall;
        }

        @Override
        public String toString() {
            MoreStrings.StringHelper helper = new MoreStrings.StringHelper(this);
            // The contact name is redacted before logging, and type 0 logs only its type.
            if (notificationType == 0) {
                helper.appendNamed("type", notificationType);
            } else {
                helper.appendNamed("type", notificationType)
                        .appendNamed("callStateLabel", callStateLabel)
                        .appendNamed("name", Log.redact(contactName))
                        .appendNamed("defaultRoute", defaultRoute)
                        .appendNamed("canMute", canMute)
                        .appendNamed("muted", muted)
                        .appendNamed("connectTimeMillis", connectTimeMillis)
                        .appendNamed("isContact", isContact);
            }
            return helper.toString();
        }
    }

    private static class NotificationSender {
        /**
         * This is one shared instance of type 0 that stands for "nothing shown". lastData and
         * pendingData start as it.
         */
        private static final NotificationData DEFAULT_DATA = new NotificationData();

        private Context context;
        private NotificationManager notificationManager;
        private NotificationData lastData = DEFAULT_DATA;
        private NotificationData pendingData = DEFAULT_DATA;
        private Handler handler;
        private HandlerThread handlerThread;

        NotificationSender(Context context) {
            this.context = context;
            notificationManager = context.getSystemService(NotificationManager.class);
        }

        private void showOrCancelNotification() {
            NotificationData data = pendingData;
            Log.verboseTagged(getTag(), "Update notification: " + data);

            // Type 2 is the heads-up notification.
            if (lastData.notificationType != 2
                    && data.notificationType == 2) {
                Log.infoTagged(getTag(), "Canceling old notification so this one can be noisy");
                notificationManager.cancel(R.id.notification_ongoing_call);
            }

            if (data.notificationType != 0) {
                notificationManager.notify(
                        R.id.notification_ongoing_call,
                        buildNotification(context, data));
                Log.verboseTagged(getTag(), "Displaying notification for " + data.notificationType);
            } else {
                notificationManager.cancel(R.id.notification_ongoing_call);
                Log.verboseTagged(getTag(), "cancelInCall()...");
            }

            // Records what was just posted or cancelled, which the heads-up check above compares
            // against.
            lastData = data;
        }

        void cancelNotification() {
            // The cancel is queued only if something is pending, so repeated cancels while nothing
            // is shown post no work.
            if (pendingData.notificationType != 0) {
                enqueue(DEFAULT_DATA);
            }
        }

        NotificationData getPendingData() {
            return pendingData;
        }

        /**
         * The cancel is queued before quitSafely, which still runs messages already posted, so the
         * notification is removed before the thread ends. startThread must have run first.
         * Afterwards the handler is null, so later enqueue calls only log a warning.
         */
        void shutdown() {
            cancelNotification();
            handlerThread.quitSafely();
            handlerThread = null;
            handler = null;
        }

        void enqueue(NotificationData data) {
            // The handler is null before startThread and after shutdown, and the data is dropped
            // with pendingData unchanged.
            if (handler == null) {
                Log.warning(getTag(), "SenderHandler is null " + data.notificationType);
                return;
            }

            Log.infoTagged(getTag(), "Enqueue notification " + data.notificationType);
            // Any send queued but not yet run is discarded, so only the newest data is ever shown.
            // pendingData is read when the posted runnable runs, not when it was queued.
            handler.removeCallbacksAndMessages(null);
            pendingData = data;
            handler.post(this::showOrCancelNotification);
        }

        void startThread() {
            handlerThread = new HandlerThread("NotificationSender");
            handlerThread.start();
            handler = new Handler(handlerThread.getLooper());
        }

    }

    /**
     * With no name, the number is wrapped as left-to-right so its digits keep their order in
     * right-to-left locales. Empty name and number give null.
     */
    private static String getContactName(ContactInfoCache.ContactCacheEntry contactInfo) {
        if (TextUtils.isEmpty(contactInfo.name)) {
            return TextUtils.isEmpty(contactInfo.number)
                    ? null
                    : BidiFormatter.getInstance().unicodeWrap(
                    contactInfo.number, TextDirectionHeuristics.LTR);
        }
        return contactInfo.name;
    }

    /**
     * Both the public and the private builder are ongoing and alert only on their first post.
     */
    private static Notification.Builder createNotificationBuilder(Context context, String channelId) {
        Notification.Builder perIconBuilder =  new Notification.Builder(context, channelId);
        perIconBuilder.setOngoing(true);
        perIconBuilder.setOnlyAlertOnce(true);
        return perIconBuilder;
    }

    private static int getWorkProfileStringId(int id) {
        if (id == R.string.notification_ongoing_call) {
            return R.string.notification_ongoing_work_call;
        } else if (id == R.string.notification_ongoing_call_wifi) {
            return R.string.notification_ongoing_work_call_wifi;
        } else if (id == R.string.notification_incoming_call_wifi) {
            return R.string.notification_incoming_work_call_wifi;
        } else if (id == R.string.notification_incoming_call) {
            return R.string.notification_incoming_work_call;
        }
        return id;
    }

    private void updateNotificationNow(boolean skipDiff) {
        updateNotification(skipDiff);
    }

    private void scheduleNotificationUpdate(boolean skipDiff) {
        mHandler.post(() -> updateNotificationNow(skipDiff));
    }

    /**
     * A pending upgrade request takes precedence over the call state. Incoming calls pick the
     * answer action in the order video, speaker route, Bluetooth route, then voice. Any other
     * state gets an empty action list.
     */
    private static void setCustomLayout(
            Context context,
            Notification.Builder perIconBuilder,
            State callState,
            boolean canMute,
            boolean isMuted,
            int defaultRoute,
            boolean isIncomingVideo,
            boolean isVideoCall,
            String contactName,
            String callStateLabel,
            Icon largeIcon) {
        List<NotificationUtil.CustomizedActionInfo> actionList =
                new ArrayList<NotificationUtil.CustomizedActionInfo>();

        NotificationUtil.CustomizedActionInfo action;

        if (isVideoCall) {
            Log.verboseTagged(LOG_TAG, "setNotificationCustomLayout: isReceivedUpgradeTovVideoRequest == true");

            // Create accept action
            action = StatusBarNotifier.createAcceptUpgradeAction(context);
            actionList.add(action);

            action = StatusBarNotifier.createDismissUpgradeAction(context);
            actionList.add(action);
        } else if (callState == State.ACTIVE || callState == State.ONHOLD || callState.isOutgoing()) {
            action = StatusBarNotifier.createHangUpAction(context);
            actionList.add(action);

            Log.verboseTagged(LOG_TAG, "setNotificationCustomLayout: canMute == " + canMute);
            if (canMute) {
                Log.verboseTagged(LOG_TAG, "setNotificationCustomLayout: isMute == " + isMuted);
                action = isMuted
                        ? StatusBarNotifier.createUnmuteAction(context)
                        : StatusBarNotifier.createMuteAction(context);
                actionList.add(action);
            }
        } else if (callState == State.INCOMING) {
            // Dismiss
            action = StatusBarNotifier.createDismissAction(context);
            actionList.add(action);

            // Answer Video, Answer Speaker, Answer Bluetooth or Answer Voice.
            if (isIncomingVideo) {
                action = StatusBarNotifier.createVideoAnswerAction(context);
            } else if (defaultRoute == CallAudioState.ROUTE_SPEAKER) {
                action = StatusBarNotifier.createAnswerSpeakerAction(context);
            } else if (defaultRoute == CallAudioState.ROUTE_BLUETOOTH) {
                action = StatusBarNotifier.createAnswerBluetoothAction(context);
            } else {
                action = StatusBarNotifier.createAnswerAction(context);
            }
            actionList.add(action);
        }

        NotificationUtil.applyCustomLayout(context, perIconBuilder, actionList, contactName, callStateLabel, largeIcon);
    }

    /**
     * A base of 0 or less disables the chronometer. A positive base is also set as the "when"
     * time, so the timer counts from connection.
     */
    private static void setChronometer(
            Notification.Builder builder,
            long chronometerBaseTime) {
        builder.setUsesChronometer(chronometerBaseTime > 0);
        if (chronometerBaseTime > 0) {
            builder.setWhen(chronometerBaseTime);
        }
    }

    /**
     * The flag arrives as skipDiff from the schedulers. True means send even when the data equals
     * the pending data. Only onSystemConfigurationChanged passes true.
     */
    private void updateNotification(boolean wantsStatusBarNotification) {
        // Cancel pending updates
        mHandler.removeCallbacksAndMessages(null);

        if (null == mCurrentCall) {
            mNotificationSender.cancelNotification();
        }
        else
        {
            ContactInfoCache.ContactCacheEntry contactInfo = mContactInfoCache.getInfo(mCurrentCall.getCallId());
            // Without contact info nothing is sent and the current notification stays as it is.
            // The lookup request ends in onContactInfoComplete, which schedules another update for
            // this call.
            if (contactInfo == null) {
                Log.warning(this, "updateNotification: contactInfo=null. Skip");
                mContactInfoCache.requestContactInfo(mCurrentCall);
                return;
            }
            sendNotificationData(mCurrentCall, contactInfo, wantsStatusBarNotification);
        }
    }

    static String getTag() {
        return LOG_TAG;
    }

    static Notification buildNotification(
            Context context,
            NotificationData data) {

        return createNotification(context, data);
    }

    /**
     * The contact URI is preferred unless usesPhoneUri is set. Otherwise a tel: URI is made from
     * the number. With neither available, no Person is added.
     */
    private static void addPerson(Notification.Builder builder, Uri contactUri, String callNumber,
                                  boolean usesPhoneUri) {
        String contactUriString = null;
        if (contactUri != null && !usesPhoneUri) {
            contactUriString = contactUri.toString();
        } else {
            if (!TextUtils.isEmpty(callNumber)) {
                contactUri = Uri.fromParts(PhoneAccount.SCHEME_TEL, callNumber, null);
                contactUriString = contactUri.toString();
            }
        }
        if (contactUriString != null) {
            builder.addPerson(new Person.Builder()
                    .setUri(contactUriString)
                    .build());
        }
    }

    private void sendNotificationData(
            Call call,
            ContactInfoCache.ContactCacheEntry contactInfo,
            boolean wantsStatusBarNotification) {
        State state = call.getState();

        // Types: 1 ongoing, 2 heads-up, 3 quiet incoming or upgrade request.
        int type;
        if (state == State.INCOMING) {
            if ((mInCallPreferences.isHeadsUpNotificationEnabled() && call.isHeadsUpEnabled())
                    || (AsusUtils.isFirstApiLevelS && SystemNotificationManager.Companion.isAnyAppActive())) {
                type = 2;
            } else {
                type = 3;
            }
        } else if (call.hasVideoUpgradeRequest()) {
            if (mInCallPreferences.isHeadsUpNotificationEnabled() && !mInCallUiVisible) {
                type = 2;
            } else {
                type = 3;
            }
        } else {
            type = 1;
        }

        NotificationData data = new NotificationData();
        data.notificationType = type;
        data.iconResId = getCallIconResId(call);
        data.largeIcon = contactInfo.photo;
        data.callState = state;
        // The state label honours the contact's work flag, while the title passes false. The title
        // still gets the work string when the call itself is a work call.
        data.callStateLabel = getNotificationText(call, contactInfo.isWorkContact);
        data.title = getNotificationText(call, false);
        data.contactName = getContactName(contactInfo);
        data.callNumber = call.getNumber();
        data.canMute = call.canMute();
        data.muted = mAudioModeProvider.isMuted();
        data.subText = call.getAccountLabel();
        data.defaultRoute = InCallPresenter.getInstance().getIncomingCallController().getDefaultAudioRoute();
        data.contactLabel = contactInfo.label;
        data.secondaryName = contactInfo.secondaryName;
        data.isContact = contactInfo.isContact;
        // Work contacts set usesPhoneUri, so addPerson attaches a tel: URI built from the number
        // instead of the contact URI.
        data.usesPhoneUri = contactInfo.isWorkContact;
        data.contactUri = contactInfo.contactUri;
        // isIncomingVideo holds whether the call is a video call, and isVideoCall holds whether an
        // upgrade request is pending. setCustomLayout reads them with those meanings.
        data.isIncomingVideo = call.isVideoCall();
        data.isVideoCall = call.hasVideoUpgradeRequest();
        // Connect time is kept only while ACTIVE. The 0 stored otherwise turns the chronometer off
        // in setChronometer.
        data.connectTimeMillis = (state == State.ACTIVE) ? call.getConnectTimeMillis2() : 0;

        // Data equal to what is already pending is dropped, which stops repeated callbacks from
        // re-posting an unchanged notification. Passing true forces the send anyway.
        if (data.equals(mNotificationSender.getPendingData()) && !wantsStatusBarNotification) {
            return;
        }

        mNotificationSender.enqueue(data);
    }

    private static Notification createNotification(
            Context context,
            NotificationData data) {
        String channelId = "ongoingCall";
        // Only heads-up data uses the incomingCall channel. Quiet incoming calls (type 3) go on
        // the ongoingCall channel.
        if (data.notificationType == 2) {
            channelId = "incomingCall";
        }

        NotificationChannel channel = NotificationUtil.getOrCreateChannel(context, channelId);
        int color = ThemeUtilKt.getThemeAccentColor(context.getTheme());

        // The public version carries only the icon, accent colour, call-state title and timer,
        // with no caller name or photo.
        Notification.Builder publicBuilder =
                createNotificationBuilder(context, channel.getId());
        publicBuilder.setSmallIcon(data.iconResId)
                .setColor(color)
                .setContentTitle(data.title);
        setChronometer(publicBuilder, data.connectTimeMillis);

        Notification.Builder builder =
                createNotificationBuilder(context, channel.getId());
        builder.setPublicVersion(publicBuilder.build());
        // Set notification content intent.
        builder.setContentIntent(createContentIntent(context, false));
        switch (data.notificationType) {
            case 2:
                setFullScreenIntent(builder,
                        createContentIntent(context, true));
                builder.setCategory(Notification.CATEGORY_CALL);
                builder.setPriority(Notification.PRIORITY_MAX);
                break;
            default:
                builder.setCategory(Notification.CATEGORY_CALL);
                break;
        }

        String contentTitle;
        // Secondary name is used only for contacts. Otherwise a label is appended, as in "Name
        // (Mobile)". With neither, the name stands alone.
        if (data.isContact && !TextUtils.isEmpty(data.secondaryName)) {
            contentTitle = String.format("%s (%s)", data.contactName, data.secondaryName);
        } else {
            if (!TextUtils.isEmpty(data.contactLabel)) {
                // if there is a label, it goes in the name
                contentTitle = String.format("%s (%s)", data.contactName, data.contactLabel);
            } else {
                // otherwise the name goes alone.
                contentTitle = data.contactName;
            }
        }
        builder.setContentTitle(contentTitle);
        builder.setContentText(data.callStateLabel);
        if (!TextUtils.isEmpty(data.subText)) {
            builder.setSubText(data.subText);
        }
        builder.setSmallIcon(data.iconResId);
        builder.setLargeIcon(data.largeIcon);

        setChronometer(builder, data.connectTimeMillis);
        addPerson(builder, data.contactUri, data.callNumber, data.usesPhoneUri);

        // The full content title, label included, is passed as the layout's contact name.
        setCustomLayout(
                context,
                builder,
                data.callState,
                data.canMute,
                data.muted,
                data.defaultRoute,
                data.isIncomingVideo,
                data.isVideoCall,
                /* contactName = */ contentTitle,
                data.callStateLabel,
                data.largeIcon);

        Notification notification = builder.build();

        return notification;
    }

    /**
     * Cancels directly on the calling thread, bypassing the sender thread and its pending data.
     * Only the ongoing-call id is affected.
     */
    static void cancelAllNotifications(Context context) {
        Log.infoTagged(getTag(), "Something terrible happened. Clear all InCall notifications");
        NotificationManager notificationManager = context.getSystemService(NotificationManager.class);
        if (notificationManager != null) {
            notificationManager.cancel(R.id.notification_ongoing_call);
        }
    }

    private static PendingIntent createContentIntent(Context context, boolean isLaunchForFsi) {
        boolean showDialpad = false;
        Bundle extras = InCallPresenter.getInstance().createTransitionOptions(context, showDialpad);
        Intent intent = InCallPresenter.getInstance().getInCallIntent(
                showDialpad,
                false);
        PendingIntent pendingIntent = PendingIntent.getActivity(
                context,
                isLaunchForFsi ? 1 : 0,
                intent,
                PendingIntent.FLAG_IMMUTABLE,
                extras);
        return pendingIntent;
    }

    private static void setFullScreenIntent(
            Notification.Builder builder,
            PendingIntent notificationPendingIntent) {
        Log.debugTagged(getTag(), "- Setting fullScreenIntent: "
                + notificationPendingIntent);
        // Launch the fullscreen incoming call UI through the
        // notification's "full screen intent".
        boolean highPriorityNotification = true;
        // true marks the notification as high priority for the full-screen launch.
        builder.setFullScreenIntent(notificationPendingIntent, highPriorityNotification);
    }

    private static NotificationUtil.CustomizedActionInfo createAcceptUpgradeAction(Context context) {
        Log.debugTagged(getTag(), "Will show \"accept upgrade\" action in the incoming call Notification");

        NotificationUtil.CustomizedActionInfo action = new NotificationUtil.CustomizedActionInfo();

        action.text = context.getText(R.string.notification_action_accept);
        action.type = R.drawable.asus_notification_btn_video;
        action.pendingIntent =
                createBroadcastIntent(
                        context,
                        "com.android.incallui.ACTION_ACCEPT_VIDEO_UPGRADE_REQUEST");
        action.backgroundResource = R.drawable.asus_notification_btn_answer_background;

        return action;
    }

    private static NotificationUtil.CustomizedActionInfo createDismissUpgradeAction(Context context) {
        Log.debugTagged(getTag(), "Will show \"dismiss upgrade\" action in the incoming call Notification");

        NotificationUtil.CustomizedActionInfo action = new NotificationUtil.CustomizedActionInfo();

        action.text = context.getText(R.string.notification_action_dismiss);
        action.type = R.drawable.asus_notification_btn_disconnect;
        action.pendingIntent =
                createBroadcastIntent(
                        context,
                        "com.android.incallui.ACTION_DECLINE_VIDEO_UPGRADE_REQUEST");
        action.backgroundResource = R.drawable.asus_notification_btn_disconnect_background;

        return action;
    }

    private static NotificationUtil.CustomizedActionInfo createAnswerAction(Context context) {
        Log.debugTagged(getTag(), "Will show \"answer\" action in the incoming call Notification");

        NotificationUtil.CustomizedActionInfo action = new NotificationUtil.CustomizedActionInfo();

        action.text = context.getText(R.string.notification_action_answer);
        action.type = R.drawable.asus_notification_btn_answer;
        action.pendingIntent =
                createBroadcastIntent(
                        context,
                        "com.android.incallui.ACTION_ANSWER_VOICE_INCOMING_CALL");
        action.backgroundResource = R.drawable.asus_notification_btn_answer_background;

        return action;
    }

    private static NotificationUtil.CustomizedActionInfo createAnswerBluetoothAction(Context context) {
        Log.debugTagged(getTag(), "Will show \"answer BT\" action in the incoming call Notification");

        NotificationUtil.CustomizedActionInfo action = new NotificationUtil.CustomizedActionInfo();

        action.text = context.getText(R.string.notification_action_answer);
        action.type = R.drawable.asus_notification_btn_answer_bluetooth;
        action.pendingIntent =
                createBroadcastIntent(
                        context,
                        "com.android.incallui.ACTION_ANSWER_VOICE_INCOMING_CALL");
        action.backgroundResource = R.drawable.asus_notification_btn_answer_background;

        return action;
    }

    private static NotificationUtil.CustomizedActionInfo createAnswerSpeakerAction(Context context) {
        Log.debugTagged(getTag(), "Will show \"answer speaker\" action in the incoming call Notification");

        NotificationUtil.CustomizedActionInfo action = new NotificationUtil.CustomizedActionInfo();

        action.text = context.getText(R.string.notification_action_answer);
        action.type = R.drawable.asus_notification_btn_answer_speaker;
        action.pendingIntent =
                createBroadcastIntent(
                        context,
                        "com.android.incallui.ACTION_ANSWER_VOICE_INCOMING_CALL");
        action.backgroundResource = R.drawable.asus_notification_btn_answer_background;

        return action;
    }

    private static NotificationUtil.CustomizedActionInfo createVideoAnswerAction(Context context) {
        Log.debugTagged(getTag(), "Will show \"video answer\" action in the incoming call Notification");

        NotificationUtil.CustomizedActionInfo action = new NotificationUtil.CustomizedActionInfo();

        action.text = context.getText(R.string.notification_action_answer_video);
        action.type = R.drawable.asus_notification_btn_video;
        action.pendingIntent =
                createBroadcastIntent(
                        context,
                        "com.android.incallui.ACTION_ANSWER_VIDEO_INCOMING_CALL");
        action.backgroundResource = R.drawable.asus_notification_btn_answer_background;

        return action;
    }

    private static NotificationUtil.CustomizedActionInfo createDismissAction(Context context) {
        Log.debugTagged(getTag(), "Will show \"dismiss\" action in the incoming call Notification");

        NotificationUtil.CustomizedActionInfo action = new NotificationUtil.CustomizedActionInfo();

        action.text = context.getText(R.string.notification_action_dismiss);
        action.type = R.drawable.asus_notification_btn_disconnect;
        action.pendingIntent =
                createBroadcastIntent(
                        context,
                        "com.android.incallui.ACTION_DECLINE_INCOMING_CALL");
        action.backgroundResource = R.drawable.asus_notification_btn_disconnect_background;

        return action;
    }

    private static NotificationUtil.CustomizedActionInfo createHangUpAction(Context context) {
        Log.debugTagged(getTag(), "Will show \"hang-up\" action in the ongoing active call Notification");

        NotificationUtil.CustomizedActionInfo action = new NotificationUtil.CustomizedActionInfo();

        action.text = context.getText(R.string.notification_action_end_call);
        action.type = R.drawable.asus_notification_btn_disconnect;
        action.pendingIntent =
                createBroadcastIntent(
                        context,
                        "com.android.incallui.ACTION_HANG_UP_ONGOING_CALL");
        action.backgroundResource = R.drawable.asus_notification_btn_disconnect_background;

        return action;
    }

    private static NotificationUtil.CustomizedActionInfo createMuteAction(Context context) {
        Log.debugTagged(getTag(), "Will show \"mute\" action in the ongoing active call Notification");

        NotificationUtil.CustomizedActionInfo action = new NotificationUtil.CustomizedActionInfo();

        action.text = context.getText(R.string.onscreenMuteText);
        action.type = R.drawable.asus_notification_btn_mute;
        action.pendingIntent =
                createBroadcastIntent(
                        context,
                        "com.teltario.asusincallui.ACTION_MUTE_ACTIVE_CALL");
        action.backgroundResource = R.drawable.asus_notification_btn_mute_background;

        return action;
    }

    private static NotificationUtil.CustomizedActionInfo createUnmuteAction(Context context) {
        Log.debugTagged(getTag(), "Will show \"un-mute\" action in the ongoing active call Notification");

        NotificationUtil.CustomizedActionInfo action = new NotificationUtil.CustomizedActionInfo();

        action.text = context.getText(R.string.onscreenMuteText);
        action.type = R.drawable.asus_notification_btn_unmute;
        action.pendingIntent =
                createBroadcastIntent(
                        context,
                        "com.teltario.asusincallui.ACTION_UNMUTE_ACTIVE_CALL");
        action.backgroundResource = R.drawable.asus_notification_btn_unmute_background;

        return action;
    }

    /**
     * Each action uses request code 0. The distinct action strings keep the PendingIntents apart,
     * because the action is part of intent equality.
     */
    private static PendingIntent createBroadcastIntent(Context context, String action) {
        Intent intent = new Intent(action, null, context, NotificationBroadcastReceiver.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_IMMUTABLE);
    }

    @Override
    public void onContactInfoComplete(
            String callId, ContactInfoCache.ContactCacheEntry entry) {
        // Contact results for calls other than the current one are ignored.
        if (mCurrentCall != null && mCurrentCall.getCallId().equals(callId)) {
            scheduleNotificationUpdate(false);
        }
    }

    @Override
    public void onInCallUiShowingChanged(boolean isShowing) {
        // The new value is not acted on here; it only affects the type chosen for the next
        // upgrade-request update.
        mInCallUiVisible = isShowing;
    }

    @Override
    public void onImageLoadComplete(String callId, ContactInfoCache.ContactCacheEntry entry) {
        if (mCurrentCall != null && mCurrentCall.getCallId().equals(callId)) {
            scheduleNotificationUpdate(false);
        }
    }

    @Override
    public void onMuteStateChanged(boolean isMuted) {
        scheduleNotificationUpdate(false);
    }

    @Override
    public void onTearDown() {
        // Shutting down first queues the cancel while the sender handler still exists. Updates
        // already posted to mHandler may still run afterwards, and they only log a warning.
        mNotificationSender.shutdown();

        InCallPresenter.getInstance().removeInCallStateListener(this);
        InCallPresenter.getInstance().removeIncomingCallEventListener(this);
        mAudioModeProvider.removeListener(this);
        mContactInfoCache.removeContactInfoListener(this);
        mDockState.removeListener(this);
        InCallPresenter.getInstance().removeInCallUiListener(this);
        InCallPresenter.getInstance().removeSystemConfigurationListener(this);
    }

    @Override
    public void onCallStateChanged(
            InCallPresenter.InCallState oldState,
            InCallPresenter.InCallState newState,
            CallList callList) {
        // Reads the CallList singleton. The listener is moved from the old call to the new one, so
        // call callbacks only come from the tracked call.
        Call call = getPrimaryCall(CallList.getInstance());

        if (mCurrentCall != call) {
            Log.debug(this, "onStateChange: "
                    + (mCurrentCall == null ? null : mCurrentCall.getCallId())
                    + " -> "
                    + (call == null ? null : call.getCallId()));
            if (mCurrentCall != null) {
                mCurrentCall.removeListener(this);
            }
            mCurrentCall = call;
            if (mCurrentCall != null) {
                mCurrentCall.addListener(this);
            }
        }
        // An update is scheduled even when the primary call is unchanged, since its state may have
        // moved.
        scheduleNotificationUpdate(false);
    }

    @Override
    public void onSystemConfigurationChanged() {
        // Resent even when the data is unchanged, because the accent colour and layout are read
        // from configuration at build time and are not part of NotificationData.
        scheduleNotificationUpdate(true);
    }

    @Override
    public void onIncomingCallEvent() {
        scheduleNotificationUpdate(false);
    }

    @Override
    public void onHeadsUpDisabled() {
        scheduleNotificationUpdate(false);
    }

    /**
     * The sender thread starts before listeners are added, so the first updates are not dropped by
     * enqueue's null-handler check.
     */
    @Override
    public void onSetUp() {
        mNotificationSender.startThread();
        InCallPresenter.getInstance().addInCallStateListener(this);
        InCallPresenter.getInstance().addIncomingCallEventListener(this);
        mAudioModeProvider.addListener(this);
        mContactInfoCache.addContactInfoListener(this);
        mDockState.addListener(this);
        InCallPresenter.getInstance().addInCallUiListener(this);
        InCallPresenter.getInstance().addSystemConfigurationListener(this);
    }

    @Override
    public void onDockStateChanged(int oldState, int currentState) {
        // Dock changes are ignored when isYodaDevice is set.
        if(AsusUtils.isYodaDevice) {
            return;
        }
        // Docking is passed on only for an incoming call, and only when desk or car docked.
        if (mCurrentCall != null && mCurrentCall.isIncoming()) {
            boolean isDocked = mDockState.isDeskDock() || mDockState.isCarDock();
            if (isDocked) {
                mCurrentCall.disableHeadsUpNotification();
            }
        }
        return;
    }
}
