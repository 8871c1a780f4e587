/*
 * Checks single rules on Robolectric's default 320 x 470 px screen: copying settings from the
 * older preference file, placing the cutout from the device codename and rotation, holding music
 * back without audio permission, the blinking charge colours and the home-screen colour rule. The
 * migration and cutout tests work on the preference manager and service directly. The other tests
 * start the overlay through TestSupport, which first stores the preferences the service reads.
 */
package com.gallalin.holepunchcameraeffects;

import static com.gallalin.holepunchcameraeffects.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.view.Surface;

import com.gallalin.holepunchcameraeffects.Utils.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The rules the jobs rest on, on the default 320 x 470 px screen.
 */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {

    @Test
    public void migrationCopiesOlderSettingsOnceWithoutOverwriting() {
        Context context = RuntimeEnvironment.getApplication();
        // The older settings live in the default shared-preferences file, named after the package
        // with a "_preferences" suffix; commit writes synchronously, so the migration sees them at
        // once.
        SharedPreferences old = context.getSharedPreferences(context.getPackageName() + "_preferences", Context.MODE_PRIVATE);
        old.edit().putBoolean("enabled", true).putInt("cutout_thickness", 70).commit();
        PreferenceManager preferences = preferences();
        // A value already stored through the new manager must survive the migration, so the old 70
        // is expected to lose to this 30.
        preferences.storeValue("cutout_thickness", 30);
        preferences.runMigrationCheck();
        assertTrue(preferences.fetchValue("enabled", false));
        assertEquals(30, preferences.fetchValue("cutout_thickness", 0));

        // A key added to the old file after the first migration is expected not to be copied, so
        // the copy happens once.
        old.edit().putBoolean("dark_mode", true).commit();
        preferences.runMigrationCheck();
        assertFalse(preferences.fetchValue("dark_mode", false));
    }

    /**
     * Centre of an overlay view in screen pixels: window position plus half the size, e.g. x 40
     * with width 30 gives 55.
     */
    static float[] center(EffectsConstants.EffectViewInfo info) {
        return new float[]{info.params.x + info.width / 2f, info.params.y + info.height / 2f};
    }

    @Test
    public void cutoutComesFromTheCodenameAndFollowsTheRotation() {
        EffectsAccessibilityService service = Robolectric.setupService(EffectsAccessibilityService.class);
        PreferenceManager preferences = preferences();
        // The Robolectric device's own codename matches no known cutout, so no view info comes
        // back.
        assertNull(EffectsConstants.getEffectsViewForDevice("robolectric", service, Surface.ROTATION_0, preferences));
        assertEquals(EffectView.CUTOUT_CIRCLE, EffectsConstants.getEffectsViewForDevice("beyond0", service, Surface.ROTATION_0, preferences).view.cutoutShape);

        // The pill's centre (1196, 78) of 1440 px is (265.8, 17.3) here.
        EffectsConstants.EffectViewInfo upsideDown = EffectsConstants.getEffectsViewForDevice("beyond2", service, Surface.ROTATION_180, preferences);
        assertEquals(EffectView.CUTOUT_PILL, upsideDown.view.cutoutShape);
        // A half turn mirrors both axes: (320 - 265.8, 470 - 17.3) = (54.2, 452.7), allowed 1 px
        // of rounding.
        assertArrayEquals(new float[]{320 - 265.8f, 470 - 17.3f}, center(upsideDown), 1f);
        EffectsConstants.EffectViewInfo landscape = EffectsConstants.getEffectsViewForDevice("beyond2", service, Surface.ROTATION_270, preferences);
        // At 270 degrees the axes swap, so the centre becomes (470 - 17.3, 265.8) = (452.7,
        // 265.8).
        assertArrayEquals(new float[]{470 - 17.3f, 265.8f}, center(landscape), 1f);
        assertEquals(1, landscape.viewOrientation);

        // A cutout chosen in the settings wins over the codename.
        preferences.storeValue("cutout_type", 1);
        assertEquals(EffectView.CUTOUT_CIRCLE, EffectsConstants.getEffectsViewForDevice("beyond2", service, Surface.ROTATION_0, preferences).view.cutoutShape);
    }

    @Test
    public void musicWaitsForRecordAudio() {
        preferences().storeValue("music", true);
        EffectsAccessibilityService service = startOverlay();
        // Robolectric grants no runtime permission unless a test does, so the music stream is
        // expected to stay stopped.
        assertTrue(service.musicPulseStream.stopped);
    }

    @Test
    public void blinkingChargeShowsOnlyItsTwoColours() {
        EffectsAccessibilityService service = startOverlay();
        service.chargeStream.start();
        boolean on = false, off = false;
        // Sixty frames of 33 ms span about two seconds of looper time, long enough for the blink
        // to show both colours.
        for (int frame = 0; frame < 60; frame++) {
            idle(33);
            int color = service.chargeStream.color(Color.BLUE, 1, 16);
            assertTrue(color == Color.BLUE || color == Color.GREEN);
            on |= color == Color.GREEN;
            off |= color == Color.BLUE;
        }
        assertTrue(on && off);
    }

    @Test
    public void theHomeScreenGivesNoAppColour() {
        // Registers an activity for the home intent under this package, so that package counts as
        // the launcher; an event from it is then expected to send no colour broadcast.
        ResolveInfo home = new ResolveInfo();
        home.activityInfo = new ActivityInfo();
        home.activityInfo.packageName = "com.whatsapp";
        home.activityInfo.name = "com.whatsapp.Home";
        EffectsAccessibilityService service = startOverlay();
        shadowOf(service.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME), home);
        event(service, "com.whatsapp");
        assertTrue(broadcasts(EffectsAccessibilityService.COLOR_CHANGED_BROADCAST_ACTION).isEmpty());
    }
}
