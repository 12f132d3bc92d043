/*
 * Builds the custom expanded view of a call notification and manages the app's notification
 * channels. getOrCreateChannel asks the system for a channel and calls createChannel only when
 * none exists. createChannel holds the settings for each of five known channel ids and registers
 * the new channel with the system. updateAllChannels re-applies localized names, but only to
 * channels that already exist. applyCustomLayout fills a RemoteViews with the caller's name,
 * number, avatar and up to two action buttons, and sets it on the builder the caller passes in.
 */
package com.teltario.asusincallui.util;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.drawable.Icon;
import android.media.AudioAttributes;
import android.net.Uri;
import android.widget.RemoteViews;

import com.teltario.asusincallui.Log;
import com.teltario.asusincallui.R;

import java.util.List;

public class NotificationUtil {

    private static final String TAG = NotificationUtil.class.getSimpleName();

    /**
     * Describes one action button: its label, the intent fired on tap, and the drawable resource
     * used as its background.
     */
    public static class CustomizedActionInfo {
        public int type;
        public CharSequence text;
        public PendingIntent pendingIntent;
        public int backgroundResource;
    }

    /**
     * The list must not be null. An empty list leaves the builder unchanged. Entry 0 fills the
     * left button and entry 1 the right one, and any further entries are ignored. With a single
     * entry the right button keeps whatever the layout defines.
     */
    public static void applyCustomLayout(Context context, Notification.Builder builder,
                                         List<CustomizedActionInfo> customizedActionInfos,
                                         String phoneName, String phoneNumber, Icon avatar) {
        int customizedActionInfosSize = customizedActionInfos.size();
        Log.verboseTagged(TAG, "applyCustomLayout: customizedActionInfosSize == " + customizedActionInfosSize);

        if (customizedActionInfosSize > 0) {
            RemoteViews bigViews = new RemoteViews(context.getPackageName(), R.layout.notification_custom_layout);

            bigViews.setTextViewText(R.id.name, phoneName);
            bigViews.setTextViewText(R.id.status, phoneNumber);
            bigViews.setImageViewIcon(R.id.image, avatar);

            // Masking uiMode keeps only the night bits; only UI_MODE_NIGHT_YES switches the name
            // and status colors, otherwise the layout's own colors stay.
            int darkModeFlags = context.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK;
            boolean isNightMode = (darkModeFlags == Configuration.UI_MODE_NIGHT_YES);
            Log.debugTagged(TAG, "applyCustomLayout: is dark theme = " + isNightMode);
            
            if (isNightMode) {
                bigViews.setTextColor(R.id.name, context.getColor(R.color.asus_notification_custom_layout_name_color_dark));
                bigViews.setTextColor(R.id.status, context.getColor(R.color.asus_notification_custom_layout_status_color_dark));
            }

            // RemoteViews cannot call view methods directly, so setInt asks the target view to run
            // setBackgroundResource with the given resource id.
            bigViews.setInt(R.id.asus_notification_action_left, "setBackgroundResource", customizedActionInfos.get(0).backgroundResource);
            bigViews.setOnClickPendingIntent(R.id.asus_notification_action_left, customizedActionInfos.get(0).pendingIntent);
            bigViews.setTextViewText(R.id.asus_notification_action_icon_left_text, customizedActionInfos.get(0).text);

            if (customizedActionInfosSize > 1) {
                bigViews.setInt(R.id.asus_notification_action_right, "setBackgroundResource", customizedActionInfos.get(1).backgroundResource);
                bigViews.setOnClickPendingIntent(R.id.asus_notification_action_right, customizedActionInfos.get(1).pendingIntent);
                bigViews.setTextViewText(R.id.asus_notification_action_icon_right_text, customizedActionInfos.get(1).text);
            }
            builder.setCustomBigContentView(bigViews);
        }
    }

    /**
     * Any id other than the five cases throws IllegalArgumentException, so callers must pass one
     * of those exact strings. Besides returning the channel, this also registers it with the
     * system.
     */
    private static NotificationChannel createChannel(Context context, String channelId) {
        final boolean shouldVibrate;
        final boolean shouldEnableLights;
        final int importance;
        final CharSequence name;
        final Uri sound;
        // For sound, null means setSound is never called, so the channel keeps the system default
        // notification sound; Uri.EMPTY marks a channel that must be silent, as used here for the
        // ongoing and incoming call channels.
        switch (channelId) {
            case "default":
                importance = NotificationManager.IMPORTANCE_DEFAULT;
                name = context.getText(R.string.notification_channel_misc);
                sound = null;
                shouldVibrate = true;
                shouldEnableLights = true;
                break;
            case "externalCall":
                importance = NotificationManager.IMPORTANCE_HIGH;
                name = context.getText(R.string.notification_channel_external_call);
                sound = null;
                shouldVibrate = true;
                shouldEnableLights = true;
                break;
            case "ongoingCall":
                importance = NotificationManager.IMPORTANCE_DEFAULT;
                name = context.getText(R.string.notification_channel_ongoing_call);
                sound = Uri.EMPTY;
                shouldVibrate = false;
                shouldEnableLights = false;
                break;
            case "incomingCall":
                importance = NotificationManager.IMPORTANCE_HIGH;
                name = context.getText(R.string.notification_channel_incoming_call);
                sound = Uri.EMPTY;
                shouldVibrate = false;
                shouldEnableLights = true;
                break;
            case "request_permission":
                importance = NotificationManager.IMPORTANCE_DEFAULT;
                name = context.getText(R.string.request_permission_notification_content_title);
                sound = null;
                shouldVibrate = false;
                shouldEnableLights = false;
                break;
            default:
                throw new IllegalArgumentException("Unknown channel: " + channelId);
        }

        NotificationChannel notificationChannel = new NotificationChannel(channelId, name, importance);
        // Badges are turned off for every channel this method creates.
        notificationChannel.setShowBadge(false);
        if (sound != null) {
            // Uri.EMPTY stands for a silent channel.
            Uri ring = !sound.equals(Uri.EMPTY) ? sound : null;
            // Passing a null sound here leaves the channel with no sound at all.
            notificationChannel.setSound(ring, new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_NOTIFICATION).build());
        }
        notificationChannel.enableLights(shouldEnableLights);
        notificationChannel.enableVibration(shouldVibrate);
        getNotificationManager(context).createNotificationChannel(notificationChannel);
        return notificationChannel;

    }

    /**
     * An existing channel is returned as it is, so later changes to createChannel's settings do
     * not reach a device that already has the channel.
     */
    public static NotificationChannel getOrCreateChannel(Context context, String channelId) {
        NotificationChannel notificationChannel = getNotificationManager(context)
                .getNotificationChannel(channelId);
        if (notificationChannel == null) {
            notificationChannel = createChannel(context, channelId);
        }
        return notificationChannel;
    }

    private static NotificationManager getNotificationManager(Context context) {
        return context.getSystemService(NotificationManager.class);
    }

    /**
     * Uses the same string resources as createChannel so that renamed channels match newly created
     * ones; channels that don't exist yet are skipped rather than created.
     */
    public static void updateAllChannels(Context context) {
        Log.debugTagged(TAG, "updateAllChannel");
        NotificationManager notificationManager = context.getSystemService(NotificationManager.class);
        updateChannelName(notificationManager, "incomingCall", 
                context.getString(R.string.notification_channel_incoming_call));
        updateChannelName(notificationManager, "ongoingCall", 
                context.getString(R.string.notification_channel_ongoing_call));
        updateChannelName(notificationManager, "externalCall", 
                context.getString(R.string.notification_channel_external_call));
        updateChannelName(notificationManager, "request_permission", 
                context.getString(R.string.request_permission_notification_content_title));
        updateChannelName(notificationManager, "default", 
                context.getString(R.string.notification_channel_misc));
    }

    private static void updateChannelName(NotificationManager notificationManager, String channelId, String name) {
        NotificationChannel notificationChannel  = notificationManager.getNotificationChannel(channelId);
        if (notificationChannel != null) {
            notificationChannel.setName(name);
            // Re-submitting a channel that already exists updates its name rather than creating a
            // second channel.
            notificationManager.createNotificationChannel(notificationChannel);
        }
    }
}
