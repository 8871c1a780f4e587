/*
 * Starts the accessibility service that lays the effect overlay, sends it preference changes and
 * battery, notification, music, app and screen events, then checks the windows it adds and the
 * pixels it draws. Pixels come from rendering the overlay's layout into a bitmap at its own size,
 * with real drawing from the native graphics mode. They are sampled at four fixed points: the
 * hole's centre, the ring just above the hole, the glow beyond it and the overlay's top edge.
 * After each change, the test idles the main looper so that the service reacts before anything is
 * read.
 */
package com.gallalin.holepunchcameraeffects;

import static com.gallalin.holepunchcameraeffects.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.BatteryManager;
import android.view.Surface;
import android.view.View;

import com.gallalin.holepunchcameraeffects.CustomViews.AODCover;
import com.gallalin.holepunchcameraeffects.Lighting.MusicStream;
import com.gallalin.holepunchcameraeffects.Settings.Zone;
import com.gallalin.holepunchcameraeffects.Settings.ZoneManager;
import com.gallalin.holepunchcameraeffects.Utils.StaticMethods;

import org.junit.Test;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.List;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVisualizer;

/**
 * On a 1080 px wide screen the Galaxy S10 hole (cutout_type 2) lies 247 px inside its overlay
 * on each side: the ring's outer half lies 10 px above that, the glow beyond it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h760dp-xxhdpi")
public class OverlayTest {

    /**
     * Measures the layout at exactly the overlay window's size and lays it out at the origin, so
     * it is drawn as the window shows it. The ARGB_8888 bitmap keeps the alpha that several tests
     * check.
     */
    static Bitmap render(EffectsAccessibilityService service) {
        View overlay = service.info.layout;
        overlay.measure(View.MeasureSpec.makeMeasureSpec(service.info.width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(service.info.height, View.MeasureSpec.EXACTLY));
        overlay.layout(0, 0, service.info.width, service.info.height);
        Bitmap bitmap = Bitmap.createBitmap(service.info.width, service.info.height, Bitmap.Config.ARGB_8888);
        overlay.draw(new Canvas(bitmap));
        return bitmap;
    }

    static int ring(EffectsAccessibilityService service) {
        // With the 0.75 scale of a 1080 px screen for a layout made at 1440 px, 330 × 0.75 = 247.5
        // truncates to 247. The sample at y = 242 then falls inside the ring's outer half, between
        // 237 and 247.
        int padding = (int) (StaticMethods.paddingAmount * service.info.scale);
        return render(service).getPixel(service.info.width / 2, padding - 5);
    }

    /**
     * The middle of the overlay lies inside the hole, where only the cutout background is drawn.
     */
    static int center(EffectsAccessibilityService service) {
        return render(service).getPixel(service.info.width / 2, service.info.height / 2);
    }

    /** Just beyond the ring's outer edge. */
    static int glow(EffectsAccessibilityService service) {
        int padding = (int) (StaticMethods.paddingAmount * service.info.scale);
        // With the same scale as the ring, y = 232, which lies 5 px beyond the ring's outer edge
        // at 237.
        return render(service).getPixel(service.info.width / 2, padding - 15);
    }

    /** The overlay's top edge, above the hole. */
    static int edge(EffectsAccessibilityService service) {
        return render(service).getPixel(service.info.width / 2, 0);
    }

    /**
     * Only Boolean and Integer values are meant here: any other type fails the Integer cast. The
     * key goes in the "changed" extra, and 100 ms of idling lets the receiver apply it.
     */
    static void change(String key, Object value) {
        if (value instanceof Boolean) preferences().storeValue(key, (Boolean) value);
        else preferences().storeValue(key, (Integer) value);
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(MainActivity.SETTINGS_CHANGED_BROADCAST_ACTION).putExtra("changed", key));
        idle(100);
    }

    static void battery(int status, int level, int tenthsOfADegree) {
        // Sticky, so a service started afterwards still reads the last state. A scale of 100 makes
        // the level a percentage, and the temperature is in tenths of a degree (300 is 30°).
        RuntimeEnvironment.getApplication().sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_STATUS, status).putExtra(BatteryManager.EXTRA_LEVEL, level)
                .putExtra(BatteryManager.EXTRA_SCALE, 100).putExtra(BatteryManager.EXTRA_TEMPERATURE, tenthsOfADegree));
        idle(100);
    }

    static void assertColor(int expected, int actual) {
        for (int shift = 0; shift < 32; shift += 8) {
            // Compares alpha, red, green and blue separately with a tolerance of 3, which allows
            // for rounding in blending and drawing. The message shows the actual colour in hex.
            assertEquals(Integer.toHexString(actual), (expected >>> shift) & 0xFF, (actual >>> shift) & 0xFF, 3);
        }
    }

    @Test
    public void overlayIsAddedAtTheChosenCutoutAndRemovedWhenDisabled() {
        preferences().storeValue("cutout_type", 0);
        EffectsAccessibilityService service = startOverlay();
        // Cutout type 0 gives the service no hole to draw around, so it adds no window.
        assertNull("no cutout is known for this device", service.info);
        assertTrue(overlayWindows().isEmpty());

        change("cutout_type", 3);
        assertEquals(EffectView.CUTOUT_PILL, service.info.view.cutoutShape);
        assertEquals(Arrays.asList((View) service.info.layout), overlayWindows());
        // The pill's centre at (1196, 78) of 1440 px, scaled to 1080 px.
        assertEquals(897, service.info.params.x + service.info.width / 2, 1);
        assertEquals(58, service.info.params.y + service.info.height / 2, 1);
        assertTrue(service.info.width > service.info.height);

        change("enabled", false);
        assertTrue(overlayWindows().isEmpty());

        // Without the overlay permission it waits for it.
        ShadowSettings.setCanDrawOverlays(false);
        change("enabled", true);
        assertTrue(overlayWindows().isEmpty());
        ShadowSettings.setCanDrawOverlays(true);
        // Once the permission is back, the window is added after some idling, and only once.
        idle(600);
        assertEquals(1, overlayWindows().size());
    }

    @Test
    public void defaultEffectRingBackgroundAndGlowAreDrawn() {
        preferences().storeValue("default_effect", true);
        preferences().storeValue("default_effect_color", Color.GREEN);
        EffectsAccessibilityService service = startOverlay();
        assertColor(Color.GREEN, ring(service));
        // With no cutout background chosen, the hole is filled black.
        assertColor(Color.BLACK, center(service));
        // A pixel of 0, fully transparent, means no glow is drawn while it is off.
        assertEquals(0, glow(service));

        change("cutout_background", 1);
        assertEquals(Color.TRANSPARENT, center(service));
        change("cutout_background", 2);
        assertColor(0xFF263238, center(service));

        change("default_glow_enabled", true);
        // The glow is partly transparent, so the alpha is forced to 255 and only its hue is
        // compared.
        assertColor(Color.GREEN, glow(service) | 0xFF000000);
        // Glow setting 1 takes the glow's own colour instead of the ring's.
        change("default_glow", 1);
        change("default_glow_color", Color.RED);
        assertColor(Color.RED, glow(service) | 0xFF000000);
        // The glow fades out inside the overlay, at the thickest ring and the strongest glow too.
        assertEquals(0, edge(service));
        change("cutout_thickness", 100);
        render(service);
        change("default_glow_strength", 100);
        assertEquals(0, edge(service));

        change("default_effect", false);
        // With the effect off, the ring is not drawn at all.
        assertEquals(0, Color.alpha(ring(service)));
    }

    @Test
    public void gradientEffectRotatesAndPulses() throws InterruptedException {
        // The colour between the two was deleted: the ring runs from red to blue with no gap.
        preferences().storeValue("default_gradient_colors", "1:" + Color.RED + ";3:" + Color.BLUE);
        preferences().storeValue("default_effect", true);
        preferences().storeValue("default_effect_type", 1);
        preferences().storeValue("default_effect_gradient_type", 1);
        EffectsAccessibilityService service = startOverlay();
        int before = ring(service);
        // The sample lies where the gradient mixes red and blue; it stays fully opaque without
        // pulse.
        assertTrue(Color.red(before) > 0 && Color.blue(before) > 0);
        assertEquals(255, Color.alpha(before));

        // The rotation follows the wall clock.
        change("default_rotate", true);
        // The angle comes from real elapsed time, so each round sleeps 40 ms of real time before
        // idling 33 ms to run a frame.
        for (int i = 0; i < 5; i++) {
            Thread.sleep(40);
            idle(33);
        }
        assertTrue(service.info.view.rotation > 0);
        assertNotEquals(before, ring(service));

        change("default_pulse", true);
        int alpha = Color.alpha(ring(service));
        // With pulse on, 400 ms of frames is enough for the alpha to change.
        idle(400);
        assertNotEquals(alpha, Color.alpha(ring(service)));
    }

    @Test
    public void batteryLevelPicksItsZoneColour() {
        Zone fading = new Zone(ZoneManager.BATTERY);
        // Starts from the serialized defaults (range 0 to 100, type 2, no spin) and turns them
        // into a spinning type 1 zone for the range -10 to -1, which no level reaches.
        Zone spinning = Zone.fromString(new Zone(ZoneManager.BATTERY).toString()
                .replace("rangeStart:0", "rangeStart:-10").replace("rangeEnd:100", "rangeEnd:-1")
                .replace("type:2", "type:1").replace("spin:false", "spin:true"), ZoneManager.BATTERY);
        new ZoneManager().addZone(preferences(), fading);
        new ZoneManager().addZone(preferences(), spinning);
        preferences().storeValue("battery_indic", true);
        battery(BatteryManager.BATTERY_STATUS_DISCHARGING, 50, 300);
        EffectsAccessibilityService service = startOverlay();
        // Half way from red to green.
        assertColor(0xFF807F00, ring(service));
        battery(BatteryManager.BATTERY_STATUS_DISCHARGING, 10, 300);
        // Level 10 is a tenth of the way: red 255 − 25.5 ≈ 230 (0xE6) and green 25.5 ≈ 25 (0x19).
        assertColor(0xFFE61900, ring(service));
        // The spinning zone covers no level, so its spin never applies.
        assertFalse(service.info.view.inRotateZone);
    }

    @Test
    public void aValueOutsideEveryZoneLeavesTheRingAsItIs() {
        new ZoneManager().addZone(preferences(), Zone.fromString(new Zone(ZoneManager.BATTERY).toString()
                .replace("rangeEnd:100", "rangeEnd:80").replace("spin:false", "spin:true"), ZoneManager.BATTERY));
        new ZoneManager().addZone(preferences(), new Zone(ZoneManager.OVERHEAT));
        preferences().storeValue("default_effect", true);
        preferences().storeValue("default_effect_color", Color.BLUE);
        preferences().storeValue("battery_indic", true);
        preferences().storeValue("overheat_indic", true);
        // Level 98 is above the battery zone's range of 0 to 80, and 50° is above the default
        // overheat zone, so the default blue ring is drawn.
        battery(BatteryManager.BATTERY_STATUS_DISCHARGING, 98, 500);
        EffectsAccessibilityService service = startOverlay();
        assertColor(Color.BLUE, ring(service));
        // The battery's zone, half way from red to green, stays with no overheat zone for 50 degrees.
        battery(BatteryManager.BATTERY_STATUS_DISCHARGING, 40, 500);
        // Level 40 is half of the way from 0 to 80. The overheat indicator, with no zone for 50°,
        // does not replace this colour.
        assertColor(0xFF807F00, ring(service));
        assertTrue(service.info.view.inRotateZone);
        // Leaving the zone stops its spin too.
        battery(BatteryManager.BATTERY_STATUS_DISCHARGING, 98, 500);
        assertColor(Color.BLUE, ring(service));
        // The spin's animation stops with the zone, not only its colour.
        assertFalse(service.info.view.animateRunnableIsRunning);
    }

    @Test
    public void temperaturePicksItsOverheatZone() {
        new ZoneManager().addZone(preferences(), new Zone(ZoneManager.OVERHEAT));
        preferences().storeValue("overheat_indic", true);
        battery(BatteryManager.BATTERY_STATUS_DISCHARGING, 50, 250);
        EffectsAccessibilityService service = startOverlay();
        // 25 degrees: half way from cyan (5) to red (45).
        assertColor(0xFF7F8080, ring(service));
    }

    @Test
    public void chargingAnimatesUntilUnplugged() {
        preferences().storeValue("charging_indic", true);
        battery(BatteryManager.BATTERY_STATUS_CHARGING, 50, 300);
        EffectsAccessibilityService service = startOverlay();
        // A charging state at start is enough to start the charge animation without any later
        // broadcast.
        assertFalse(service.chargeStream.stopped);
        int first = ring(service);
        idle(300);
        int later = ring(service);
        // The charge animation changes the ring's alpha over 300 ms and keeps it greener than red.
        assertNotEquals(Color.alpha(first), Color.alpha(later));
        assertTrue(Color.green(later) > Color.red(later));

        battery(BatteryManager.BATTERY_STATUS_DISCHARGING, 50, 300);
        assertTrue(service.chargeStream.stopped);
        // No other effect is on, so stopping the charge animation leaves nothing drawn.
        assertEquals(0, Color.alpha(ring(service)));
    }

    @Test
    public void notificationsLightTheRingInTheirAppsColour() {
        preferences().storeValue("notification", true);
        NotificationListener listener = Robolectric.buildService(NotificationListener.class).create().get();
        EffectsAccessibilityService service = startOverlay();
        // Laying the overlay asks the listener again; its empty list starts nothing.
        assertTrue(service.notificationStream.stopped);
        shadowOf(listener).addActiveNotification("com.whatsapp", 1, new Notification());
        // The notification argument is not needed here, so null is passed; the listener reads its
        // active notifications again.
        listener.onNotificationPosted(null);
        idle(100);
        // The app has no stored colour, so the hardcoded WhatsApp green is used.
        assertEquals(Arrays.asList((Object) 0xFF25D366), service.notificationReceiver.getColors());
        assertFalse(service.notificationStream.stopped);
        boolean lit = false;
        // The light fades in, so the test polls up to ten times, 100 ms apart, until the green
        // channel passes 100.
        for (int i = 0; i < 10 && !lit; i++) {
            idle(100);
            lit = Color.green(ring(service)) > 100;
        }
        assertTrue(lit);

        listener.cancelAllNotifications();
        listener.onNotificationRemoved(null);
        idle(100);
        // Clearing every notification empties the colours and stops the animation.
        assertTrue(service.notificationReceiver.getColors().isEmpty());
        assertTrue(service.notificationStream.stopped);
    }

    @Test
    public void musicLevelDrivesColourAndThickness() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        preferences().storeValue("music", true);
        preferences().storeValue("animate_thickness_music", true);
        EffectsAccessibilityService service = startOverlay();
        assertFalse(service.musicPulseStream.stopped);
        // The Visualizer is a private field, reached by reflection so that its Robolectric shadow
        // can be fed a waveform.
        Field field = MusicStream.class.getDeclaredField("visualizer");
        field.setAccessible(true);
        ShadowVisualizer visualizer = Shadow.extract(field.get(service.musicPulseStream));
        visualizer.setSource(new ShadowVisualizer.VisualizerSource() {
            @Override
            public int getWaveForm(byte[] waveform) {
                // The bytes alternate between 0 and 255, the two ends of the 8-bit waveform, so
                // the capture reads as the loudest possible level.
                for (int i = 0; i < waveform.length; i++) waveform[i] = (byte) (i % 2 == 0 ? 0 : 255);
                return 0;
            }
        });
        visualizer.triggerDataCapture();
        idle(100);
        // Loud: the full fade colour and the thickest ring.
        assertColor(0xFFFFFF00, ring(service));
        // At full level the ring is 12 px thicker.
        assertEquals(12f, service.info.view.addedThickness, 0.01f);

        // The rainbow moves the fade colour on through the hues, a degree each 20 ms of the clock.
        change("rainbow_music", true);
        int first = ring(service);
        // About 400 ms of real time, or roughly 20 degrees of hue at one degree per 20 ms.
        for (int i = 0; i < 10; i++) {
            Thread.sleep(40);
            idle(33);
        }
        assertNotEquals(first, ring(service));

        change("music", false);
        assertTrue(service.musicPulseStream.stopped);
    }

    @Test
    public void appAndWallpaperColoursReachTheSettingsThatFollowThem() {
        preferences().storeValue("default_effect", true);
        preferences().storeValue("default_effect_color_auto", true);
        EffectsAccessibilityService service = startOverlay();
        event(service, "com.whatsapp");
        idle(100);
        // The app's colour is broadcast to the settings screen as well as drawn.
        assertEquals(0xFF25D366, broadcasts(EffectsAccessibilityService.COLOR_CHANGED_BROADCAST_ACTION).get(0).getIntExtra("color", 0));
        assertColor(0xFF25D366, ring(service));
        change("default_effect_color_auto_lightness", 100);
        // Lightness 100 moves each channel all the way to 255, giving white.
        assertColor(Color.WHITE, ring(service));
        change("default_effect_color_auto_transparency", 100);
        // Transparency 100 scales the alpha down to 0.
        assertEquals(0, Color.alpha(ring(service)));

        // The wallpaper's colour needs READ_EXTERNAL_STORAGE; what Palette finds is sent the same way.
        assertFalse(broadcasts(EffectsAccessibilityService.NEEDS_PERMISSION_WARNING).isEmpty());
        assertFalse(broadcasts(EffectsAccessibilityService.WALLPAPER_CHANGED_BROADCAST_ACTION).isEmpty());
        change("default_effect_color_auto", false);
        // Lightness 50 and transparency 0 are the neutral values, so the wallpaper colour below is
        // drawn unchanged.
        change("default_effect_color_auto_transparency", 0);
        change("default_effect_color_auto_lightness", 50);
        change("default_effect_color_wallpaper", true);
        service.broadcastColorChange(Color.BLUE, true);
        idle(100);
        assertColor(Color.BLUE, ring(service));
    }

    @Test
    public void screenOffShowsTheCoverUntilUnlocked() {
        preferences().storeValue("aod_override", true);
        EffectsAccessibilityService service = startOverlay();
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        idle(100);
        List<View> windows = overlayWindows();
        // The cover is added first, and the effect is laid again above it.
        assertTrue(windows.get(0) instanceof AODCover);
        // The effect is laid again, over the cover.
        assertSame(service.info.layout, windows.get(1));
        // The wake lock stays held while the cover is shown.
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());

        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_USER_PRESENT));
        idle(100);
        // Unlocking removes the cover, leaves only the effect and releases the wake lock.
        assertEquals(Arrays.asList((View) service.info.layout), overlayWindows());
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
    }

    @Test
    public void rotationLaysTheOverlayAgainForTheNewOrientation() {
        preferences().storeValue("cutout_type", 3);
        EffectsAccessibilityService service = startOverlay();
        EffectView portrait = service.info.view;
        shadowOf(service.wm.getDefaultDisplay()).setRotation(Surface.ROTATION_90);
        idle(300);
        // A rotation builds a new view and marks the old one dead instead of reusing it.
        assertNotSame(portrait, service.info.view);
        assertTrue(portrait.isDead);
        assertEquals(1, service.info.viewOrientation);
        assertTrue(service.info.height > service.info.width);
        // The hole, at the top right in portrait, is now at the top left.
        assertEquals(58, service.info.params.x + service.info.width / 2, 1);
        assertEquals(1, overlayWindows().size());

        // A destroyed service no longer follows the display.
        EffectView landscape = service.info.view;
        service.onDestroy();
        shadowOf(service.wm.getDefaultDisplay()).setRotation(Surface.ROTATION_0);
        idle(300);
        // The same view remains, so nothing was laid again after onDestroy.
        assertSame(landscape, service.info.view);
    }

    @Test
    public void trialEndTurnsTheEffectOff() {
        EffectsAccessibilityService service = startOverlay();
        // Stores a lock time that the service treats as already passed.
        preferences().storeValue("nextLockTime", (int) System.currentTimeMillis() - 1000);
        // An event from the app's own package is enough to make the service check the trial.
        event(service, service.getPackageName());
        idle(100);
        assertFalse(preferences().fetchValue("enabled", true));
        assertEquals("Your free trial has ended. Head to the app to get more time.", ShadowToast.getTextOfLatestToast());
        assertTrue(overlayWindows().isEmpty());
    }
}
