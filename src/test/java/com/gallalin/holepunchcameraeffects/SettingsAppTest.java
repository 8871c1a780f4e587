/*
 * Drives the settings app as a user would: the first start through intro and trial, the permission
 * banner, pages, popups and back, stored and broadcast changes, the trial lock and upgrade page,
 * theme reloads, permission prompts and the companion-app link. Screens are started through
 * TestSupport, which first stores the preferences a returning user within the trial has. Results
 * are read back from stored preferences, started intents, dialogs and recorded broadcasts.
 * Robolectric gives each test a fresh application, so preferences and recorded broadcasts start
 * empty in each one.
 */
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
        // The launcher intent is the one the system would use to start the app from the home
        // screen.
        Intent launcher = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage("com.gallalin.holepunchcameraeffects");
        MainActivity first = Robolectric.buildActivity(MainActivity.class, launcher).setup().get();
        Intent intro = nextActivity(first);
        assertEquals(IntroActivity.class.getName(), intro.getComponent().getClassName());
        // The settings screen finishes itself when it hands over to the intro.
        assertTrue(first.isFinishing());
        int lockTime = preferences().fetchValue("nextLockTime", -1);
        // The first start sets the trial end one hour (3 600 000 ms) ahead; the expected value
        // applies the same int cast to the current time, and a minute of slack covers the time the
        // start takes.
        assertTrue(Math.abs(lockTime - ((int) System.currentTimeMillis() + 3600000)) < 60000);

        IntroActivity introActivity = Robolectric.buildActivity(IntroActivity.class, intro).setup().get();
        // The intro's action button is expected to record that the intro was shown and to start
        // the settings screen again.
        introActivity.findViewById(R.id.action_button).performClick();
        assertTrue(preferences().fetchValue("intro_shown", false));
        Intent back = nextActivity(introActivity);
        assertEquals(MainActivity.class.getName(), back.getComponent().getClassName());

        MainActivity activity = Robolectric.buildActivity(MainActivity.class, back).setup().get();
        // With the intro recorded, the settings screen starts nothing further.
        assertNull(nextActivity(activity));
        // Within the trial the ad container gets a height; once unlocked it is collapsed to zero.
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
        // No accessibility service is enabled in Robolectric's settings, so the banner names that
        // problem first; the text is compared exactly.
        assertEquals("Accessiblity Service is not enabled!", ((TextView) activity.findViewById(R.id.error_title)).getText().toString());
        assertEquals(View.VISIBLE, banner.getVisibility());
        banner.performClick();
        assertEquals(Settings.ACTION_ACCESSIBILITY_SETTINGS, nextActivity(activity).getAction());

        // Enabling the service by its flattened component name clears the first problem, so the
        // banner moves on to the overlay permission.
        Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES,
                new ComponentName(activity, EffectsAccessibilityService.class).flattenToString());
        ShadowSettings.setCanDrawOverlays(false);
        activity = startSettings();
        assertEquals("Overlay Permission is not enabled!", ((TextView) activity.findViewById(R.id.error_title)).getText().toString());
        activity.findViewById(R.id.message_container).performClick();
        // The overlay settings are started for a result, so they come from the for-result record
        // rather than from nextActivity.
        Intent overlay = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, overlay.getAction());
        // The package URI makes the system page open on this app's own permission.
        assertEquals(Uri.parse("package:com.gallalin.holepunchcameraeffects"), overlay.getData());

        ShadowSettings.setCanDrawOverlays(true);
        banner = startSettings().findViewById(R.id.message_container);
        // With nothing missing the banner is still laid out but is expected to be pushed down by
        // exactly its own height, out of view.
        assertTrue(banner.getHeight() > 0);
        assertEquals(banner.getHeight(), banner.getTranslationY(), 0.1f);
    }

    @Test
    public void pagesPopupsAndBackNavigation() {
        MainActivity activity = startSettings();
        // Opening a category shows its scroll view alone; the navigation-bar one is expected
        // hidden.
        tap("Effect and cutout");
        assertEquals(View.VISIBLE, activity.findViewById(R.id.cutout_scroll).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.navbar_scroll).getVisibility());

        // A card popup, closed by a tap outside it.
        tap("Effect");
        View popupContainer = activity.findViewById(R.id.popupContainer);
        assertEquals(View.VISIBLE, popupContainer.getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.popup).getVisibility());
        assertEquals("Effect", ((TextView) popupContainer.findViewById(R.id.title)).getText().toString());
        // While the popup is open the setting's row view is expected inside the popup's content
        // container, and outside it once the popup closes.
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
        // The first back closes the page and returns to its category; the second leaves the
        // category for the main list.
        activity.onBackPressed();
        assertEquals(View.GONE, popupContainer.getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.indicator_scroll).getVisibility());
        activity.onBackPressed();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.navbar_scroll).getVisibility());
        tap("Experimental");
        assertEquals(View.VISIBLE, activity.findViewById(R.id.experimental_scroll).getVisibility());

        // One back leaves a freshly opened screen.
        activity = startSettings();
        // A fresh screen has no page or popup open, so a single back finishes it.
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    /**
     * Walks up from the parent until the chain leaves the view tree; the view never counts as its
     * own container.
     */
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
        // The first SeekBar in the row drives the thickness; idle runs whatever the change posted
        // to the main looper.
        first(setting("cutout_thickness").getView(), SeekBar.class).setProgress(80);
        idle(100);
        assertEquals(80, preferences().fetchValue("cutout_thickness", 50));
        // Broadcasts are recorded in send order, each naming its changed key, so both the enabling
        // and the thickness change appear.
        assertEquals(Arrays.asList("enabled", "cutout_thickness"), settingsBroadcasts());
        // The running overlay has taken the new thickness: 80 / 5 + 10 px.
        assertEquals(26f, service.info.view.arcPaintThickness, 0.01f);
    }

    @Test
    public void enablingNeedsTrialTimeElseOffersTheUpgrade() {
        startSettings();
        ((Switch) setting("enabled").getView()).setChecked(true);
        // Within the trial the switch stays on and exactly one broadcast names "enabled".
        idle(300);
        assertTrue(preferences().fetchValue("enabled", false));
        assertEquals(Arrays.asList("enabled"), settingsBroadcasts());

        preferences().storeValue("enabled", false);
        // A lock time one second in the past ends the trial; startSettings keeps it because it
        // writes only a missing lock time.
        preferences().storeValue("nextLockTime", (int) System.currentTimeMillis() - 1000);
        MainActivity activity = startSettings();
        Switch enabled = (Switch) setting("enabled").getView();
        enabled.setChecked(true);
        assertEquals("Out of time", dialogTitle());
        idle(300);
        assertFalse(enabled.isChecked());
        assertFalse(preferences().fetchValue("enabled", false));
        // Holds both the earlier enabling and the switch being turned back off.
        assertEquals(Arrays.asList("enabled", "enabled"), settingsBroadcasts());
        // The positive button of the out-of-time dialog is expected to open the upgrade screen.
        latestDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle(100);
        assertEquals(UpgradeActivity.class.getName(), nextActivity(activity).getComponent().getClassName());
    }

    @Test
    public void upgradePageLeavesTheAppLockedWithoutAPurchase() {
        startSettings();
        tap("Upgrade");
        UpgradeActivity upgrade = Robolectric.buildActivity(UpgradeActivity.class).setup().get();
        idle(100);
        // Under Robolectric the store cannot be reached, so the purchase attempt is expected to
        // show the unavailable message and leave the app locked.
        upgrade.findViewById(R.id.action_button).performClick();
        assertEquals("The store is unavailable right now. Please try again later.",
                ((TextView) upgrade.findViewById(R.id.message)).getText().toString());
        assertFalse(preferences().fetchValue("isPermanantlyUnlocked", false));
    }

    @Test
    public void darkAndBlackModeReloadTheScreenInTheirTheme() {
        MainActivity activity = startSettings();
        ((Switch) setting("dark_mode").getView()).setChecked(true);
        // Switching the theme finishes the screen and starts a reload activity, which finishes in
        // turn and restarts the settings screen.
        assertTrue(activity.isFinishing());
        assertEquals(0xFF303030, windowBackground(reload(DarkModeReloadActivity.class, nextActivity(activity))));

        activity = startSettings();
        ((Switch) setting("black_mode").getView()).setChecked(true);
        assertEquals(0xFF000000, windowBackground(reload(BlackModeReloadActivity.class, nextActivity(activity))));
    }

    /**
     * Checks that the intent names the expected reload activity, creates it, expects it to finish
     * at once and builds the settings screen from the intent it started.
     */
    static MainActivity reload(Class<? extends DarkModeReloadActivity> type, Intent intent) {
        assertEquals(type.getName(), intent.getComponent().getClassName());
        DarkModeReloadActivity reload = Robolectric.buildActivity(type, intent).create().get();
        assertTrue(reload.isFinishing());
        return Robolectric.buildActivity(MainActivity.class, nextActivity(reload)).setup().get();
    }

    static int windowBackground(MainActivity activity) {
        TypedValue value = new TypedValue();
        // With resolveRefs true, references are followed, so data holds the final colour value
        // rather than a resource id.
        activity.getTheme().resolveAttribute(android.R.attr.windowBackground, value, true);
        return value.data;
    }

    @Test
    public void permissionPromptsTurnTheirSwitchBackOff() throws InterruptedException {
        MainActivity activity = startSettings();
        Switch music = (Switch) setting("music").getView();
        // Without record-audio permission, turning music on opens a prompt; after its positive
        // button the switch is expected off and the permission requested.
        music.setChecked(true);
        assertEquals("Permission Required", dialogTitle());
        latestDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle(300);
        assertFalse(music.isChecked());
        assertEquals(Manifest.permission.RECORD_AUDIO, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);

        Switch notification = (Switch) setting("notification").getView();
        notification.setChecked(true);
        assertEquals("Notification Access", dialogTitle());
        latestDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle(300);
        assertFalse(notification.isChecked());
        // Read with default true, so false here shows the value was written as false, not merely
        // absent.
        assertFalse(preferences().fetchValue("notification", true));
        assertEquals("android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS", nextActivity(activity).getAction());

        ((Switch) setting("aod_override").getView()).setChecked(true);
        assertEquals("Disable System AOD", dialogTitle());
        // Toggling the switch off and on while the first prompt exists is expected to reuse it
        // rather than open a second one.
        AlertDialog first = latestDialog();
        ((Switch) setting("aod_override").getView()).setChecked(false);
        ((Switch) setting("aod_override").getView()).setChecked(true);
        assertSame(first, latestDialog());

        Switch alwaysOn = (Switch) setting("alwayson").getView();
        // Turned off first, so that turning it on is a real change that fires the listener.
        alwaysOn.setChecked(false);
        alwaysOn.setChecked(true);
        assertEquals("Do you want to enable always on display?", dialogTitle());
        latestDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle(300);
        assertFalse(alwaysOn.isChecked());
        assertFalse(preferences().fetchValue("alwayson", true));

        // The service cannot read the wallpaper without this permission; the open screen asks for it.
        startOverlay();
        // Thread.sleep lets real time pass for work running off the paused main looper, and idle
        // then runs what that work posted; 100 rounds cap the wait at about two seconds of sleep.
        for (int i = 0; i < 100 && shadowOf(activity).getLastRequestedPermission().requestCode != MainActivity.REQUEST_READ_WALLPAPER; i++) {
            Thread.sleep(20);
            idle(10);
        }
        assertEquals(MainActivity.REQUEST_READ_WALLPAPER, shadowOf(activity).getLastRequestedPermission().requestCode);
        assertEquals(Manifest.permission.READ_EXTERNAL_STORAGE, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
    }

    @Test
    public void companionLinkOpensTheStoreElseTheWeb() {
        MainActivity activity = startSettings();
        tap("Navigation bar lighting");
        // The first tap opens the store app by its market URI; Robolectric records the intent
        // without checking for a handler.
        assertEquals("market://details?id=com.gallalin.arclightingnavigationbar", nextActivity(activity).getDataString());

        Intent web = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.gallalin.arclightingnavigationbar"));
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "browser";
        browser.activityInfo.name = "browser.Main";
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(web, browser);
        // With activity checks on, the market intent has no handler, so starting it fails and the
        // app is expected to fall back to the web address, which the browser registered above
        // resolves.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        tap("Navigation bar lighting");
        assertEquals(web.getDataString(), nextActivity(activity).getDataString());
    }
}
