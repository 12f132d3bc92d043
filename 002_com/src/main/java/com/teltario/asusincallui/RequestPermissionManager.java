/*
 * Lazily created singleton that gathers permission names across calls and posts one notification.
 * Tapping it opens RequestPermissionActivity with every permission gathered so far. The set
 * removes duplicates and lives until clearRequestedPermissions empties it. Each call rebuilds the
 * notification and posts it under the same id, replacing the previous one.
 */
package com.teltario.asusincallui;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.teltario.asusincallui.util.NotificationUtil;
import com.teltario.asusincallui.util.ThemeUtilKt;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

public class RequestPermissionManager {

    private static RequestPermissionManager instance;

    /**
     * Grows with each show call and is cleared only by clearRequestedPermissions.
     */
    private final Set<String> requestedPermissions = new HashSet<>();

    private RequestPermissionManager(){

    }

    /**
     * Synchronized so concurrent first calls create only one instance.
     */
    public static synchronized RequestPermissionManager getInstance(){
        if(instance == null){
            instance = new RequestPermissionManager();
        }
        return instance;
    }

    public void clearRequestedPermissions(){
        Log.debug(this, "Clear Requested Permissions");
        requestedPermissions.clear();
    }

    public void showRequestPermissionsNotification(Context context, String[] permissions) {
        // Merges with earlier requests: showing [A] and then [B] makes the second notification
        // carry both A and B, in HashSet order, which is unspecified.
        requestedPermissions.addAll(Arrays.asList(permissions));

        String[] permissionArray =  requestedPermissions.toArray(new String[0]);
        Log.debug(this, "showRequestPermissionsNotification : " + Arrays.toString(permissionArray));
        String contentTitle = context.getString(R.string.request_permission_notification_content_title);
        String contentText = String.format(context.getString(R.string.permission_notification_content),context.getString(R.string.phoneAppLabel));
        Intent intent = new Intent(context, RequestPermissionActivity.class);
        intent.putExtra("permission_array", permissionArray);
        // NEW_TASK lets the activity start from a non-activity context; CLEAR_TASK replaces any
        // existing task.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
        // Same request code with FLAG_UPDATE_CURRENT reuses one PendingIntent and swaps in the
        // latest permission array.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0 , intent  , PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        NotificationChannel notificationChannel = NotificationUtil.getOrCreateChannel(context, "request_permission");
        final Notification.Builder builder = new Notification.Builder(context,notificationChannel.getId());

        // The notification dismisses itself when tapped.
        builder.setAutoCancel(true);
        builder.setContentTitle(contentTitle);
        builder.setContentText(contentText);
        builder.setSmallIcon(R.drawable.asus_notification_ic_permission);
        builder.setContentIntent(pendingIntent);
        builder.setColor(ThemeUtilKt.getThemeAccentColor(context.getTheme()));

        final NotificationManager nm = context.getSystemService(NotificationManager.class);
        if (nm != null) {
            // A fixed id means each call replaces the earlier notification instead of stacking a
            // new one; a null manager posts nothing.
            nm.notify(R.id.notification_request_permission, builder.build());
        }
    }
}
