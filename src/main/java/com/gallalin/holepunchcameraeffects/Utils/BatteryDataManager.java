/*
 * Registers itself for battery broadcasts as soon as it is constructed and turns each broadcast
 * into three listener calls: a charging flag, the raw temperature and the level as a percentage.
 * forceUpdate replays the last sticky broadcast through the same path. The listener must be
 * non-null, because onReceive calls it without a check.
 */
package com.gallalin.holepunchcameraeffects.Utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;

/**
 * Follows ACTION_BATTERY_CHANGED and hands the charge state, temperature and level on.
 */
public class BatteryDataManager extends BroadcastReceiver {

    public interface OnBatteryDataChangedListener {
        void onChargeStateChanged(boolean isCharging);

        /** Tenths of a degree Celsius. */
        void onBatteryTempChanged(int temp);

        /** Percent. */
        void onBatteryLevelChanged(int batteryLevel);
    }

    Context context;
    OnBatteryDataChangedListener listener;

    public BatteryDataManager(Context context, OnBatteryDataChangedListener listener) {
        this.context = context;
        this.listener = listener;
        // ACTION_BATTERY_CHANGED is sticky, so Android delivers the current state soon after this
        // registration.
        context.registerReceiver(this, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
    }

    /**
     * Hands on the last battery broadcast again (it is sticky), if there has been one.
     */
    public void forceUpdate() {
        // Registering with a null receiver only returns the sticky intent and registers nothing.
        Intent last = context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        if (last != null) onReceive(context, last);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        int status = intent.getIntExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_UNKNOWN);
        // A missing level reads as 0, and a missing scale as 100.
        int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);
        int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, 100);
        // A full battery also counts as charging.
        listener.onChargeStateChanged(status == BatteryManager.BATTERY_STATUS_CHARGING || status == BatteryManager.BATTERY_STATUS_FULL);
        // A missing temperature reads as 0.
        listener.onBatteryTempChanged(intent.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, 0));
        // Integer division rounds down; for example, level 45 on scale 50 gives 90. A scale of 0
        // or below passes the raw level through unchanged.
        listener.onBatteryLevelChanged(scale > 0 ? level * 100 / scale : level);
    }
}
