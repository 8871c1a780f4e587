package com.gallalin.holepunchcameraeffects;

import static com.gallalin.holepunchcameraeffects.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.provider.Settings;
import android.util.TypedValue;
import android.view.View;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;

import com.gallalin.holepunchcameraeffects.Utils.PreferenceManager;

import org.junit.Test;

import java.util.Arrays;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSettings;

@RunWith(RobolectricTestRunner.class)
public class SettingsAppTest {

    @Test
    public void firstStartGoesThroughTheIntroStartsTheTrialAndShowsTheAd() {
        Intent launcher = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage("com.gallalin.holepunchcameraeffects");
        MainActivity first = Robolectric.buildActivity(MainActivity.class, launcher).setup().get();
        Intent intro = nextActivity(first);
        assertEquals(IntroActivity.class.getName(), intro.getComponent().getClassName());
        assertTrue(first.isFinishing());
        int lockTime = preferences().fetchValue("nextLockTime", -1);
        assertTrue(Math.abs(lockTime - ((int) System.currentTimeMillis() + 3600000)) < 60000);

        IntroActivity introActivity = Robolectric.buildActivity(IntroActivity.class, intro).setup().get();
        introActivity.findViewById(R.id.action_button).performClick();
        assertTrue(preferences().fetchValue("intro_shown", false));
        Intent back = nextActivity(introActivity);
        assertEquals(MainActivity.class.getName(), back.getComponent().getClassName());

        MainActivity activity = Robolectric.buildActivity(MainActivity.class, back).setup().get();
        assertNull(nextActivity(activity));
        assertTrue(activity.findViewById(R.id.adContainer).getLayoutParams().height > 0);
        // The trial clock is not restarted by a later start.
        assertEquals(lockTime, preferences().fetchValue("nextLockTime", -1));

        preferences().storeValue("isPermanantlyUnlocked", true);
        MainActivity unlocked = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(0, unlocked.findViewById(R.id.adContainer).getLayoutParams().height);
    }

    @Test
    public void permissionBannerNamesWhatIsMissingAndOpensItsSettings() {
        MainActivity activity = startSettings();
        View banner = activity.findViewById(R.id.message_container);
        assertEquals("Accessiblity Service is not enabled!", ((TextView) activity.findViewById(R.id.error_title)).getText().toString());
        assertEquals(View.VISIBLE, banner.getVisibility());
        banner.performClick();
        assertEquals(Settings.ACTION_ACCESSIBILITY_SETTINGS, nextActivity(activity).getAction());

        Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES,
                new ComponentName(activity, EffectsAccessibilityService.class).flattenToString());
        ShadowSettings.setCanDrawOverlays(false);
        activity = startSettings();
        assertEquals("Overlay Permission is not enabled!", ((TextView) activity.findViewById(R.id.error_title)).getText().toString());
        activity.findViewById(R.id.message_container).performClick();
        Intent overlay = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, overlay.getAction());
        assertEquals(Uri.parse("package:com.gallalin.holepunchcameraeffects"), overlay.getData());
    }

    @Test
    public void pagesPopupsAndBackNavigation() {
        MainActivity activity = startSettings();
        tap("Effect and cutout");
        assertEquals(View.VISIBLE, activity.findViewById(R.id.cutout_scroll).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.navbar_scroll).getVisibility());

        // A card popup, closed by a tap outside it.
        tap("Effect");
        View popupContainer = activity.findViewById(R.id.popupContainer);
        assertEquals(View.VISIBLE, popupContainer.getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.popup).getVisibility());
        assertEquals("Effect", ((TextView) popupContainer.findViewById(R.id.title)).getText().toString());
        assertTrue(isInside(setting("default_effect_type").getView(), activity.findViewById(R.id.content_container)));
        popupContainer.performClick();
        assertEquals(View.GONE, popupContainer.getVisibility());
        assertFalse(isInside(setting("default_effect_type").getView(), activity.findViewById(R.id.content_container)));

        // A full page, closed by back; then back leaves the page for the main one.
        activity.executeAction("indicators");
        tap("Music");
        assertEquals(View.VISIBLE, activity.findViewById(R.id.page).getVisibility());
        assertEquals("Music", ((TextView) activity.findViewById(R.id.page_title)).getText().toString());
        assertTrue(isInside(setting("music").getView(), activity.findViewById(R.id.page_settings)));
        activity.onBackPressed();
        assertEquals(View.GONE, popupContainer.getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.indicator_scroll).getVisibility());
        activity.onBackPressed();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.navbar_scroll).getVisibility());
        tap("Experimental");
        assertEquals(View.VISIBLE, activity.findViewById(R.id.experimental_scroll).getVisibility());
    }

    static boolean isInside(View view, View container) {
        for (Object parent = view.getParent(); parent instanceof View; parent = ((View) parent).getParent()) {
            if (parent == container) return true;
        }
        return false;
    }

    @Test
    public void changedSettingIsStoredAndBroadcastWhileEnabled() {
        startSettings();
        ((Switch) setting("default_rotate").getView()).setChecked(true);
        assertTrue(preferences().fetchValue("default_rotate", false));
        assertTrue(settingsBroadcasts().isEmpty());

        ((Switch) setting("enabled").getView()).setChecked(true);
        assertTrue(preferences().fetchValue("enabled", false));
        EffectsAccessibilityService service = startOverlay();
        first(setting("cutout_thickness").getView(), SeekBar.class).setProgress(80);
        idle(100);
        assertEquals(80, preferences().fetchValue("cutout_thickness", 50));
        assertEquals(Arrays.asList("enabled", "cutout_thickness"), settingsBroadcasts());
        // The running overlay has taken the new thickness: 80 / 5 + 10 px.
        assertEquals(26f, service.info.view.arcPaintThickness, 0.01f);
    }
}
