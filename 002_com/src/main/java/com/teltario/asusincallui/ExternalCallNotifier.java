/*
 * Shows one ongoing notification for each external call, grouped under a summary while more than
 * one exists. onSetUp registers with ExternalCallList and the ContactInfoCache;
 * onExternalCallAdded gives the call an id and a NotificationInfo, then loads contact details. A
 * cached entry posts at once, and otherwise onContactInfoComplete or a later update posts it. Each
 * call's notification uses its id as the tag under the shared R.id.notification_external_call id,
 * and the summary uses the group key as its tag.
 */
package com.teltario.asusincallui;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Icon;
import android.net.Uri;
import android.telecom.PhoneAccount;
import android.text.BidiFormatter;
import android.text.TextDirectionHeuristics;
import android.text.TextUtils;

import com.teltario.asusincallui.util.NotificationUtil;
import com.teltario.asusincallui.util.ThemeUtilKt;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Manages the display of notifications for external calls.
 */
public class ExternalCallNotifier
        implements InCallPlugin,
        ContactInfoCache.ContactInfoCacheCallback,
        ExternalCallList.ExternalCallListener {


    /**
     * Per-call notification state; the id is fixed, while the name, person and icon fill in as
     * contact info arrives.
     */
    private static class NotificationInfo {
        private final Call call;
        private final int id;
        private String name;
        private String person;
        private Icon icon;

        public NotificationInfo(Call call, int id) {
            this.call = call;
            this.id = id;
        }

        public Call getCall() {
            return call;
        }

        public String getName() {
            return name;
        }

        public Icon getIcon() {
            return icon;
        }

        public int getId() {
            return id;
        }

        public String getPerson() { return person; }

        public void setName(String name) {
            this.name = name;
        }

        public void setIcon(Icon icon) {
            this.icon = icon;
        }

        public void setPerson(String person) {
            this.person = person;
        }
    }

    private final Context context;
    private final ContactInfoCache contactInfoCache;
    /**
     * Concurrent map, because contact callbacks and call events both read and change it.
     */
    private Map<Call,NotificationInfo> notificationInfos =
            new ConcurrentHashMap<>(8, 0.9f, 1);
    /**
     * Increases by one per added call and is never reused, so each call gets a distinct
     * notification tag and PendingIntent request code.
     */
    private int nextNotificationId;
    /**
     * Tracks whether the group summary is posted, so it is posted once and cancelled once.
     */
    private boolean summaryShown;
    private final static String NOTIFICATION_GROUP_KEY = "ExternalCallNotifier";

    public ExternalCallNotifier(Context context, ContactInfoCache contactInfoCache) {
        this.context = context;
        this.contactInfoCache = contactInfoCache;
    }

    /**
     * Removes the call notification.
     *
     * @param call The call to remove the notification for.
     */
    private void cancelNotification(Call call) {
        NotificationManager notificationManager =
                (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
        NotificationInfo info = notificationInfos.get(call);
        notificationManager.cancel(String.valueOf(info.getId()),
                R.id.notification_external_call);
        notificationInfos.remove(call);

        // Example: with three calls and a summary, removing one leaves two and the summary stays;
        // removing another leaves one, so the summary is cancelled and the last call is reposted.
        if (summaryShown && notificationInfos.size() <= 1) {
            notificationManager.cancel(NOTIFICATION_GROUP_KEY, R.id.notification_external_call);
            summaryShown = false;

            if (notificationInfos.size() == 1) {
                postNotification(notificationInfos.values().iterator().next());
            }
        }
    }

    /**
     * Obtain the contact name from the contact info.
     *
     * @param contactInfo The contact info.
     * @return Contact name or the contact number.
     */
    private String getContactName(ContactInfoCache.ContactCacheEntry contactInfo) {
        // Display the contact name if available.  If unavailable, display the number.  If both
        // unavailable, return null.
        String name;
        if (TextUtils.isEmpty(contactInfo.name)) {
            // The number is wrapped as left-to-right text so it displays correctly inside
            // right-to-left text; with no name and no number the title becomes null.
            name = TextUtils.isEmpty(contactInfo.number) ? null : BidiFormatter.getInstance()
                    .unicodeWrap(contactInfo.number, TextDirectionHeuristics.LTR);
        } else {
            name = contactInfo.name;
        }
        return name;
    }

    /**
     * Obtain the contact display uri from the contact info and call
     * @param contactInfo The contact info.
     * @param call The call.
     * @return Contact Uri.
     */
    private String getContactDisplayUri(ContactInfoCache.ContactCacheEntry contactInfo, Call call) {
        final String handle = call.getNumber();
        // A badge photo is not used; a call with a number falls back to a tel URI built from it,
        // and otherwise the result is an empty string.
        if (contactInfo.contactDisplayPhotoUri != null && !contactInfo.isBadge) {
            return contactInfo.contactDisplayPhotoUri.toString();
        } else {
            if (!TextUtils.isEmpty(handle)) {
                return Uri.fromParts(PhoneAccount.SCHEME_TEL, handle, null).toString();
            } else {
                return "";
            }
        }

    }
    /**
     * Creates or updates a notification for the call.
     *
     * @param info The external call.
     */
    private void postNotification(NotificationInfo info) {
        Log.info(this, "postNotification : " + info.getName());
        final int accentColor = ThemeUtilKt.getThemeAccentColor(context.getTheme());
        Notification.Builder builder;
        Notification notification;
        NotificationChannel channel =
                NotificationUtil.getOrCreateChannel(context, "externalCall");
        // Every notification here, the summary included, uses the same externalCall channel.
        builder = new Notification.Builder(context, channel.getId());
        builder.setOngoing(true);
        builder.setGroup(NOTIFICATION_GROUP_KEY);
        builder.setContentText(context.getString(R.string.notification_external_call));
        builder.setSmallIcon(R.drawable.asus_notification_ic_incall);
        builder.setContentTitle(info.getName());
        builder.setLargeIcon(info.getIcon());
        builder.setColor(accentColor);
        builder.addPerson(info.getPerson());
        // The pull action is added only when the call allows it; the broadcast carries the call id
        // so the receiver can find the call.
        if (info.getCall().canPullExternal()) {
            Intent broadcastIntent = new Intent(
                    "com.android.incallui.ACTION_PULL_EXTERNAL_CALL",
                    null,
                    context,
                    NotificationBroadcastReceiver.class);
            broadcastIntent.putExtra(
                    "com.teltario.extra.EXTRA_CALL_ID", info.getCall().getCallId());
            builder.addAction(
                    new Notification.Action
                    .Builder(Icon.createWithResource(
                            context, R.drawable.asus_notification_btn_answer),
                            context.getText(R.string.notification_transfer_call),
                            PendingIntent.getBroadcast(
                                    context,
                                    info.getId(),
                                    broadcastIntent,
                                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE)
                    ).build());
        }

        Notification.Builder publicBuilder = new Notification
                .Builder(context, channel.getId());
        publicBuilder.setSmallIcon(R.drawable.asus_notification_ic_incall);
        publicBuilder.setColor(accentColor);

        // On a secure lock screen the public version, with only the icon and color, is shown in
        // place of the caller details.
        builder.setPublicVersion(publicBuilder.build());

        notification = builder.build();

        final NotificationManager notificationManager = (NotificationManager)
                context.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.notify(
                String.valueOf(info.getId()), R.id.notification_external_call, notification);

        // Post a group summary once there is more than one external call.
        if (!summaryShown && notificationInfos.size() > 1) {
            Notification.Builder summaryBuilder = new Notification
                    .Builder(context, channel.getId());
            summaryBuilder.setOngoing(true);
            summaryBuilder.setGroup(NOTIFICATION_GROUP_KEY);
            summaryBuilder.setGroupSummary(true);
            summaryBuilder.setSmallIcon(R.drawable.asus_notification_ic_incall);
            summaryBuilder.setColor(accentColor);

            notificationManager.notify(NOTIFICATION_GROUP_KEY, R.id.notification_external_call,
                    summaryBuilder.build());
            // Checked after the call's own notification is posted, so the summary appears once a
            // second call is posted.
            summaryShown = true;
        }
    }

    private void applyContactInfo(NotificationInfo info, ContactInfoCache.ContactCacheEntry contactInfo) {
        // Name and person are derived from the entry, and a full post follows each time.
        info.setName(getContactName(contactInfo));
        info.setPerson(getContactDisplayUri(contactInfo, info.getCall()));
        info.setIcon(contactInfo.photo);
        postNotification(info);
    }

    private void applyContactImage(NotificationInfo info, ContactInfoCache.ContactCacheEntry contactInfo) {
        // An image-only update changes the icon and reposts, keeping the existing name and person.
        info.setIcon(contactInfo.photo);
        postNotification(info);
    }

    /**
     * Loads contact info for an external call.
     *
     * @param info The external call.
     */
    private void loadContactInfo(NotificationInfo info) {
        // Instruct the contact info cache to retrieve the information.
        ContactInfoCache cache = contactInfoCache;
        // A cached entry is applied at once. Otherwise no notification is posted for the call
        // until onContactInfoComplete or an update arrives.
        ContactInfoCache.ContactCacheEntry entry = cache.getInfo(
                info.getCall().getCallId());
        if (entry != null) {
            applyContactInfo(info, entry);
        } else {
            // Kick off async load from contact info cache.
            contactInfoCache.requestContactInfo(info.getCall());
        }
    }

    @Override
    public void onContactInfoComplete(String callId, ContactInfoCache.ContactCacheEntry entry) {
        // findCallById returns only initialized calls, and results for calls this notifier does
        // not track are ignored.
        Call call = ExternalCallList.getInstance().findCallById(callId);

        // Reload the notification info now that we have the latest information.
        if (call != null && notificationInfos.containsKey(call)) {
            applyContactInfo(notificationInfos.get(call), entry);
        }
    }

    @Override
    public void onImageLoadComplete(String callId, ContactInfoCache.ContactCacheEntry entry) {
        Call call = ExternalCallList.getInstance().findCallById(callId);

        // Reload the notification info now that we have the latest information.
        if (call != null && notificationInfos.containsKey(call)) {
            applyContactImage(notificationInfos.get(call), entry);
        }
    }

    @Override
    public void onExternalCallAdded(Call call) {
        Log.info(this, "onExternalCallAdded " + call);
        // The id is taken before the increment, so the first call gets 0.
        NotificationInfo info = new NotificationInfo(call, nextNotificationId++);
        notificationInfos.put(call, info);
        loadContactInfo(info);
    }

    @Override
    public void onExternalCallUpdated(Call call) {
        // Reposts with the stored name and icon; the contact info is not reloaded.
        postNotification(notificationInfos.get(call));
    }

    @Override
    public void onExternalCallDetached(Call call) {
        // The notification is removed in onExternalCallRemoved.
    }

    @Override
    public void onTearDown() {
        // Mirrors onSetUp, so both registrations are undone together.
        ExternalCallList.getInstance().removeListener(this);
        contactInfoCache.removeContactInfoListener(this);
    }

    @Override
    public void onSetUp() {
        // Registers for call events and contact results together; onTearDown undoes both.
        ExternalCallList.getInstance().addListener(this);
        contactInfoCache.addContactInfoListener(this);
    }

    @Override
    public void onExternalCallRemoved(Call call) {
        Log.info(this, "onExternalCallRemoved " + call);
        // Cancelling may also collapse the group summary and repost the remaining call alone.
        cancelNotification(call);
    }
}
