/*
 * Holds a table of known camera cutouts, measured on a 1440 px wide portrait screen, and builds
 * the overlay window that sits on one of them. getEffectsViewForDevice picks a cutout from the
 * cutout_type preference or the device codename. It scales the cutout to the real screen's short
 * side and moves its centre to the current display rotation. It returns an EffectViewInfo holding
 * the window size, its layout parameters and a FrameLayout with a new EffectView, which receives
 * that same info object. AOD describes a separate opaque full-screen window.
 */
package com.gallalin.holepunchcameraeffects;

import android.content.Context;
import android.graphics.PixelFormat;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.Surface;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;

import com.gallalin.holepunchcameraeffects.Utils.PreferenceManager;
import com.gallalin.holepunchcameraeffects.Utils.StaticMethods;

/**
 * The front-camera cutouts this app knows, and the overlay window laid around one of them.
 */
public class EffectsConstants {

    /**
     * Measured on a portrait screen 1440 px wide: the centre and size of the hole.
     */
    static class Cutout {
        final String codename;
        /**
         * shape is an EffectView cutout constant; the other numbers are pixels at REFERENCE_WIDTH,
         * with the centre measured from the portrait screen's top-left corner.
         */
        final int shape, centerX, centerY, width, height;

        Cutout(String codename, int shape, int centerX, int centerY, int width, int height) {
            this.codename = codename;
            this.shape = shape;
            this.centerX = centerX;
            this.centerY = centerY;
            this.width = width;
            this.height = height;
        }
    }

    static final float REFERENCE_WIDTH = 1440f;

    /**
     * In the order of the cutout_type list, whose entry 0 means this device's own cutout.
     */
    static final Cutout[] CUTOUTS = {
            new Cutout("beyond0", EffectView.CUTOUT_CIRCLE, 1296, 78, 96, 96),
            new Cutout("beyond1", EffectView.CUTOUT_CIRCLE, 1296, 78, 104, 104),
            new Cutout("beyond2", EffectView.CUTOUT_PILL, 1196, 78, 300, 104),
    };

    /**
     * One overlay window: its pixel size, the scale used, its layout parameters, and the view and
     * container that fill it.
     */
    public static class EffectViewInfo {
        public EffectsAccessibilityService parentService;
        public int width;
        public int height;
        public float scale;
        /** 0 portrait, 1 landscape. */
        public int viewOrientation;
        public ViewGroup layout;
        public WindowManager.LayoutParams params;
        public EffectView view;

        /**
         * The full-screen window of the always-on cover.
         */
        public static EffectViewInfo AOD(EffectsAccessibilityService service, PreferenceManager preferenceManager) {
            EffectViewInfo info = new EffectViewInfo();
            info.parentService = service;
            // Only the layout parameters are set here, so size, scale, layout and view keep their
            // defaults. The window is opaque, covers the whole screen, takes no focus and keeps
            // the screen on while shown.
            info.params = new WindowManager.LayoutParams(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT,
                    WindowManager.LayoutParams.TYPE_ACCESSIBILITY_OVERLAY,
                    WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS
                            | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
                    PixelFormat.OPAQUE);
            // Lets the black window extend into the cutout area on the short edges, so the strip
            // beside the camera is covered too.
            info.params.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
            return info;
        }
    }

    /**
     * cutout_type picks a cutout from CUTOUTS; 0 takes the one of this device's codename. Returns
     * null when there is none. orientation is the display rotation (Surface.ROTATION_*).
     */
    public static EffectViewInfo getEffectsViewForDevice(String codename, EffectsAccessibilityService service, int orientation, PreferenceManager preferenceManager) {
        int type = preferenceManager.fetchValue("cutout_type", 0);
        Cutout cutout = null;
        // Values 1 to CUTOUTS.length select an entry directly; 0, negative and larger values fall
        // back to the codename. With three entries, type 3 picks beyond2.
        if (type > 0 && type <= CUTOUTS.length) {
            cutout = CUTOUTS[type - 1];
        } else {
            for (Cutout known : CUTOUTS) {
                if (known.codename.equals(codename)) cutout = known;
            }
        }
        if (cutout == null) return null;

        DisplayMetrics metrics = new DisplayMetrics();
        ((WindowManager) service.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getRealMetrics(metrics);
        boolean landscape = orientation == Surface.ROTATION_90 || orientation == Surface.ROTATION_270;
        // A phone's natural orientation is portrait.
        int naturalWidth = Math.min(metrics.widthPixels, metrics.heightPixels);
        int naturalHeight = Math.max(metrics.widthPixels, metrics.heightPixels);

        EffectViewInfo info = new EffectViewInfo();
        info.parentService = service;
        info.scale = naturalWidth / REFERENCE_WIDTH;
        info.viewOrientation = landscape ? 1 : 0;
        int padding = (int) (StaticMethods.paddingAmount * info.scale);
        // Padding is added on both sides of the scaled hole. Example: a 1080 px short side gives
        // scale 1080 / 1440 = 0.75, so beyond0's hole part is 96 * 0.75 = 72 px.
        int width = (int) (cutout.width * info.scale) + padding * 2;
        int height = (int) (cutout.height * info.scale) + padding * 2;
        float x = cutout.centerX * info.scale;
        float y = cutout.centerY * info.scale;

        // Where the hole lies on the rotated screen.
        float centerX = x, centerY = y;
        // Moves the portrait centre into the rotated screen's coordinates. At scale 0.75,
        // beyond0's centre (972, 58.5) becomes (58.5, 108) at ROTATION_90, and (108, 2221.5) at
        // ROTATION_180 on a 2280 px long side.
        if (orientation == Surface.ROTATION_90) {
            centerX = y;
            centerY = naturalWidth - x;
        } else if (orientation == Surface.ROTATION_180) {
            centerX = naturalWidth - x;
            centerY = naturalHeight - y;
        } else if (orientation == Surface.ROTATION_270) {
            centerX = naturalHeight - y;
            centerY = x;
        }
        // In landscape the width and height swap, because the hole's long axis now runs
        // vertically.
        info.width = landscape ? height : width;
        info.height = landscape ? width : height;

        // x and y place the window's top-left corner so that its centre sits on the rotated hole
        // centre; they count from the top-left because of the gravity set below.
        info.params = new WindowManager.LayoutParams(info.width, info.height,
                (int) (centerX - info.width / 2f), (int) (centerY - info.height / 2f),
                WindowManager.LayoutParams.TYPE_ACCESSIBILITY_OVERLAY,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
                        | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS,
                PixelFormat.TRANSLUCENT);
        info.params.gravity = Gravity.TOP | Gravity.LEFT;
        info.params.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;

        info.view = new EffectView(service);
        info.view.cutoutShape = cutout.shape;
        info.layout = new FrameLayout(service);
        // The view takes the window's full size, and it shares the same info object as the caller.
        info.layout.addView(info.view, new FrameLayout.LayoutParams(info.width, info.height));
        info.view.setInfo(info);
        return info;
    }
}
