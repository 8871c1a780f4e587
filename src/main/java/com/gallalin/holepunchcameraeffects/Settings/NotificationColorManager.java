/*
 * Works out and stores a notification colour for each app that has a launcher activity. An app's
 * own colour comes from a hardcoded table, else from a Palette of its rendered icon, else white.
 * It is computed once and cached under DEFAULT_PREFIX plus the package name. A colour the user
 * picks is stored under COLOR_PREFIX plus the package name and takes precedence when present.
 * colors() builds NotificationColor objects that carry the manager's listener, so setListener has
 * to be called before they are built.
 */
package com.gallalin.holepunchcameraeffects.Settings;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.Drawable;

import androidx.palette.graphics.Palette;

import com.gallalin.holepunchcameraeffects.Utils.PreferenceManager;
import com.gallalin.holepunchcameraeffects.Utils.StaticMethods;

import java.util.List;

/**
 * The notification colour of each app that has a launcher entry: the one the user chose, else
 * the app's own colour (known brand colour, else its icon's), kept once worked out.
 */
public class NotificationColorManager {

    /**
     * For example, a package "a.b" caches its own colour under "default_notification_color_a.b".
     */
    static final String DEFAULT_PREFIX = "default_notification_color_";
    /**
     * Holds the user's pick, kept apart from the cached default so that the two never overwrite
     * each other.
     */
    static final String COLOR_PREFIX = "notification_color_";

    Context context;
    PreferenceManager preferenceManager;
    NotificationColor.NotificationColorChangedListener listener;

    public NotificationColorManager(Context context, PreferenceManager preferenceManager) {
        this.context = context;
        this.preferenceManager = preferenceManager;
    }

    public void setListener(NotificationColor.NotificationColorChangedListener listener) {
        this.listener = listener;
    }

    /**
     * Returns one entry per launcher activity, so an app with two launcher activities appears
     * twice.
     */
    List<ResolveInfo> apps() {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        return context.getPackageManager().queryIntentActivities(launcher, 0);
    }

    int appColor(String packageName) {
        // Known brand colours win over icon analysis and skip the slow bitmap work entirely.
        Integer known = StaticMethods.getHardcoded().get(packageName);
        if (known != null) return known;
        try {
            Drawable icon = context.getPackageManager().getApplicationIcon(packageName);
            // Drawables without an intrinsic size report -1, so each side is clamped to 1 pixel;
            // createBitmap would throw on a zero or negative size.
            Bitmap bitmap = Bitmap.createBitmap(Math.max(icon.getIntrinsicWidth(), 1), Math.max(icon.getIntrinsicHeight(), 1), Bitmap.Config.ARGB_8888);
            // The bounds must match the bitmap, or the icon draws at its own bounds and may cover
            // only part of the bitmap.
            icon.setBounds(0, 0, bitmap.getWidth(), bitmap.getHeight());
            icon.draw(new Canvas(bitmap));
            Palette palette = Palette.from(bitmap).generate();
            // Uses the vibrant swatch first, then the dominant one if there is no vibrant swatch,
            // and white if there is neither.
            return palette.getVibrantColor(palette.getDominantColor(Color.WHITE));
        } catch (PackageManager.NameNotFoundException e) {
            // A package that cannot be found, for example one uninstalled after the listing, falls
            // back to white.
            return Color.WHITE;
        }
    }

    /**
     * The first call for a package runs appColor and stores the result; later calls only read it
     * back.
     */
    int defaultColor(String packageName) {
        if (!preferenceManager.contains(DEFAULT_PREFIX + packageName)) {
            preferenceManager.storeValue(DEFAULT_PREFIX + packageName, appColor(packageName));
        }
        // The white fallback applies only if nothing was stored under the key.
        return preferenceManager.fetchValue(DEFAULT_PREFIX + packageName, Color.WHITE);
    }

    public int getColor(String packageName) {
        // The default is computed, and cached if new, even when a user colour exists, because the
        // fallback argument is evaluated first.
        return preferenceManager.fetchValue(COLOR_PREFIX + packageName, defaultColor(packageName));
    }

    /**
     * With chosen set, each row starts at the user's colour; otherwise it starts at the app's own
     * colour. Either way defaultColor holds the app's own colour.
     */
    NotificationColor[] colors(boolean chosen) {
        List<ResolveInfo> apps = apps();
        NotificationColor[] colors = new NotificationColor[apps.size()];
        for (int i = 0; i < colors.length; i++) {
            String packageName = apps.get(i).activityInfo.packageName;
            int defaultColor = defaultColor(packageName);
            // The label is loaded through the PackageManager for each app, which adds to the cost
            // of this loop.
            colors[i] = new NotificationColor(packageName, apps.get(i).loadLabel(context.getPackageManager()).toString(),
                    chosen ? getColor(packageName) : defaultColor, defaultColor);
            // Every row shares the manager's listener, so edits from any row reach the same saver.
            colors[i].listener = listener;
        }
        return colors;
    }

    /**
     * Works out (and keeps) every app's own colour: slow, so the first start runs it in a thread.
     */
    public NotificationColor[] getDefaultColors() {
        return colors(false);
    }

    public NotificationColor[] getNotificationColors() {
        return colors(true);
    }

    /**
     * The saved value ends up being the default stored under COLOR_PREFIX, so containsColor stays
     * true after a reset.
     */
    public void resetColor(NotificationColor color) {
        color.setColor(color.defaultColor);
        if (listener != null) listener.onColorMustBeSaved(color);
    }

    /**
     * True only for a colour the user picked or reset; cached defaults live under the other
     * prefix.
     */
    public boolean containsColor(String id) {
        return preferenceManager.contains(COLOR_PREFIX + id);
    }

    public void addColor(NotificationColor color) {
        preferenceManager.storeValue(COLOR_PREFIX + color.getId(), color.getColor());
    }

    /**
     * Storing overwrites the previous value, so an update and an add are the same write.
     */
    public void updateColor(NotificationColor color) {
        addColor(color);
    }
}
