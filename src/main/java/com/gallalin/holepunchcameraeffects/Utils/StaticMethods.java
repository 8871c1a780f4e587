package com.gallalin.holepunchcameraeffects.Utils;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.provider.Settings;
import android.widget.ImageView;

import com.gallalin.holepunchcameraeffects.R;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

public class StaticMethods {

    /**
     * Pixels (at scale 1) kept around the cutout on each side of the overlay, room for the ring
     * and its glow. The glow fades out at the hole's radius (at most 52 at scale 1) plus the
     * stroke (at most 30, and 12 more with the music) plus the strength (at most 18) beyond the
     * hole's edge; stroke and strength are not scaled, so 330 leaves that room down to a screen
     * 320 px wide (scale 2/9).
     */
    public static final int paddingAmount = 330;

    /**
     * Broadcasts that mean the user has unlocked the phone.
     */
    public static final String[] unlockFilters = {Intent.ACTION_USER_PRESENT, Intent.ACTION_USER_UNLOCKED};

    static final HashMap<String, Integer> HARDCODED = new HashMap<>();

    static {
        HARDCODED.put("com.whatsapp", 0xFF25D366);
        HARDCODED.put("com.spotify.music", 0xFF1DB954);
        HARDCODED.put("com.google.android.youtube", 0xFFFF0000);
        HARDCODED.put("com.facebook.katana", 0xFF1877F2);
        HARDCODED.put("com.twitter.android", 0xFF1DA1F2);
        HARDCODED.put("com.instagram.android", 0xFFE1306C);
        HARDCODED.put("org.telegram.messenger", 0xFF2AABEE);
        HARDCODED.put("com.snapchat.android", 0xFFFFFC00);
    }

    /**
     * Colours that many apps get from a template or a default theme: they say nothing about the
     * app, so its icon is asked instead.
     */
    static final List<Integer> OVERRIDDEN = Arrays.asList(Color.WHITE, Color.BLACK, 0xFF3F51B5, 0xFF6200EE,
            0xFF008577, 0xFF212121, 0xFFF5F5F5, 0xFFFAFAFA);

    /**
     * Lightness 0..100 (50 leaves the colour, lower darkens towards black, higher lightens
     * towards white) and transparency 0..100 (0 leaves the alpha, 100 is invisible).
     */
    public static int colorWithLAndT(PreferenceManager preferenceManager, String lightnessKey, String transparencyKey, int color) {
        int lightness = preferenceManager.fetchValue(lightnessKey, 50);
        int transparency = preferenceManager.fetchValue(transparencyKey, 0);
        int target = lightness < 50 ? 0 : 255;
        float amount = Math.abs(lightness - 50) / 50f;
        int alpha = (int) (Color.alpha(color) * (1f - transparency / 100f));
        return Color.argb(alpha,
                (int) (Color.red(color) + (target - Color.red(color)) * amount),
                (int) (Color.green(color) + (target - Color.green(color)) * amount),
                (int) (Color.blue(color) + (target - Color.blue(color)) * amount));
    }

    /**
     * Packages whose windows give no colour: this app, the system UI and the home screen.
     */
    public static boolean isExceptionPackageName(Context context, String packageName) {
        if (packageName.equals(context.getPackageName()) || packageName.equals("com.android.systemui")) return true;
        Intent home = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME);
        ResolveInfo launcher = context.getPackageManager().resolveActivity(home, 0);
        return launcher != null && launcher.activityInfo != null && packageName.equals(launcher.activityInfo.packageName);
    }

    public static HashMap<String, Integer> getHardcoded() {
        return HARDCODED;
    }

    public static List<Integer> getOverriddenColors() {
        return OVERRIDDEN;
    }

    public static boolean isAccessibilityServiceEnabled(Context context, Class<?> serviceClass) {
        String enabled = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES);
        if (enabled == null) return false;
        ComponentName expected = new ComponentName(context, serviceClass);
        for (String service : enabled.split(":")) {
            if (expected.equals(ComponentName.unflattenFromString(service))) return true;
        }
        return false;
    }

    /**
     * Each channel moves from color1 towards color2 by amount (0..1).
     */
    public static int blend(int color1, int color2, float amount) {
        int result = 0;
        for (int shift = 0; shift < 32; shift += 8) {
            int from = (color1 >>> shift) & 0xFF;
            int to = (color2 >>> shift) & 0xFF;
            result |= ((int) (from + (to - from) * amount) & 0xFF) << shift;
        }
        return result;
    }

    /**
     * Shows the colour in the swatch: SRC_ATOP tints only the swatch's opaque pixels.
     */
    public static void showColor(ImageView swatch, int color) {
        Drawable drawable = swatch.getContext().getDrawable(R.drawable.color).mutate();
        drawable.setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
        swatch.setImageDrawable(drawable);
    }
}
