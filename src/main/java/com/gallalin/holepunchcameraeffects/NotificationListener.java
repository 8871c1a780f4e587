/*
 * Rebuilds the list of apps with clearable notifications on connect, on each post or removal, and
 * on a RESET broadcast. It then broadcasts their colours under NOTIFICATION_LIST_CHANGED, taking
 * each app's colour from the NotificationColorManager made in onCreate. The RESET receiver is
 * registered in onCreate and unregistered in onDestroy, so it lives exactly as long as the
 * service.
 */
package com.gallalin.holepunchcameraeffects;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;

import com.gallalin.holepunchcameraeffects.Settings.NotificationColorManager;
import com.gallalin.holepunchcameraeffects.Utils.PreferenceManager;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Tells the overlay the colours of the current notifications, one an app, whenever they change
 * and again when asked to (RESET).
 */
public class NotificationListener extends NotificationListenerService {

    /**
     * Actions of the broadcast sent out and of the one that triggers a resend.
     */
    public static final String NOTIFICATION_LIST_CHANGED = "com.gallalin.common_base.NOTIFICATION_LIST_CHANGED";
    public static final String RESET = "com.gallalin.common_base.RESET";

    NotificationColorManager colorManager;

    BroadcastReceiver resetReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            sendColors();
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        colorManager = new NotificationColorManager(this, new PreferenceManager(this));
        registerReceiver(resetReceiver, new IntentFilter(RESET));
    }

    @Override
    public void onDestroy() {
        unregisterReceiver(resetReceiver);
        super.onDestroy();
    }

    @Override
    public void onListenerConnected() {
        sendColors();
    }

    @Override
    public void onNotificationPosted(StatusBarNotification sbn) {
        sendColors();
    }

    @Override
    public void onNotificationRemoved(StatusBarNotification sbn) {
        sendColors();
    }

    /**
     * Notifications the user can clear count; this app's own do not.
     */
    void sendColors() {
        StatusBarNotification[] active = getActiveNotifications();
        // The LinkedHashSet keeps one entry per app in the order first seen, so three
        // notifications from one app give a single colour.
        Set<String> packages = new LinkedHashSet<>();
        // A null result is treated as no notifications, and an empty colour array is still
        // broadcast.
        if (active != null) {
            for (StatusBarNotification notification : active) {
                // Notifications the user cannot clear and this app's own are skipped before any
                // colour is looked up.
                if (notification.isClearable() && !notification.getPackageName().equals(getPackageName())) {
                    packages.add(notification.getPackageName());
                }
            }
        }
        ArrayList<Integer> colors = new ArrayList<>();
        for (String packageName : packages) colors.add(colorManager.getColor(packageName));
        Intent intent = new Intent(NOTIFICATION_LIST_CHANGED);
        // Sent as an Integer array, which is Serializable, under the extra "colors", in the same
        // order as the packages.
        intent.putExtra("colors", colors.toArray(new Integer[0]));
        sendBroadcast(intent);
    }
}
