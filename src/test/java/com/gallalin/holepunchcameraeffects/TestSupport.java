/*
 * Helpers shared by the tests: they start the settings screen and the overlay service with the
 * preferences each needs, find setting rows by title or key, act on them and read back dialogs,
 * started intents, windows and broadcasts. The starters write lock time and cutout type only when
 * absent, so a test can store its own first. Test time moves only through idle, which runs the
 * paused main looper for a given span.
 */
package com.gallalin.holepunchcameraeffects;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityEvent;
import android.widget.SeekBar;

import com.gallalin.holepunchcameraeffects.Settings.Setting;
import com.gallalin.holepunchcameraeffects.Settings.SettingsManager;
import com.gallalin.holepunchcameraeffects.Utils.PreferenceManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * Drives the app as a user does: the settings screen, its rows and the colour picker.
 */
class TestSupport {

    static PreferenceManager preferences() {
        // Each call builds a new manager on the application context; the tests rely on every
        // manager seeing the same stored values.
        return new PreferenceManager(RuntimeEnvironment.getApplication());
    }

    static void idle(long millis) {
        // Advances the main looper's clock by the span, running each queued task that falls due
        // within it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** The settings screen of a returning user within the trial. */
    static MainActivity startSettings() {
        PreferenceManager preferences = preferences();
        preferences.storeValue("intro_shown", true);
        preferences.storeValue("app_colors_loaded", true);
        // Written only when missing, so a lock time a test stored first, such as one already past,
        // is kept.
        if (!preferences.contains("nextLockTime")) preferences.storeValue("nextLockTime", (int) System.currentTimeMillis() + 3600000);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Lets the screen's posted start-up work run before the test inspects it.
        idle(100);
        return activity;
    }

    static Setting setting(String keyOrTitle) {
        for (Setting setting : SettingsManager.all) {
            // Matches a row's title or its preference key; the first match in SettingsManager.all
            // wins, and an unknown name fails the test.
            if (keyOrTitle.equals(setting.title) || (setting.preference != null && setting.preference.value.equals(keyOrTitle))) {
                return setting;
            }
        }
        throw new AssertionError("no setting " + keyOrTitle);
    }

    static void tap(String title) {
        View view = setting(title).getView();
        View header = view.findViewById(R.id.header);
        (header != null ? header : view).performClick();
        idle(100);
    }

    /** A finger's tap at the middle of the view, given to whatever lies on top there. */
    static void touch(android.app.Activity activity, View view) {
        int[] at = new int[2];
        view.getLocationInWindow(at);
        // Centre in window coordinates: a view at (10, 40) sized 100 x 20 gives (60, 50).
        float x = at[0] + view.getWidth() / 2f, y = at[1] + view.getHeight() / 2f;
        View root = activity.getWindow().getDecorView();
        // Dispatching from the decor view sends the tap to whatever lies on top at that point,
        // unlike performClick on the view itself.
        root.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        root.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, y, 0));
        idle(100);
    }

    static Intent nextActivity(android.app.Activity activity) {
        return shadowOf(activity).getNextStartedActivity();
    }

    static AlertDialog latestDialog() {
        return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
    }

    static CharSequence dialogTitle() {
        return shadowOf(latestDialog()).getTitle();
    }

    /** Picks the colour in the open colour picker and presses Ok. */
    static void pickColor(int color) {
        AlertDialog dialog = latestDialog();
        List<SeekBar> sliders = new ArrayList<>();
        collect(dialog.getWindow().getDecorView(), SeekBar.class, sliders);
        // Splits ARGB into channels, alpha first with >>> so it stays within 0 to 255: 0xFF00FFFF
        // gives 255, 0, 255, 255. The picker's first four sliders in view order are taken as
        // alpha, red, green and blue.
        int[] channels = {color >>> 24, (color >> 16) & 0xFF, (color >> 8) & 0xFF, color & 0xFF};
        for (int i = 0; i < 4; i++) sliders.get(i).setProgress(channels[i]);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle(100);
    }

    /**
     * Depth-first with a parent before its children, so matches come out in view order.
     */
    static <T extends View> void collect(View view, Class<T> type, List<T> found) {
        if (type.isInstance(view)) found.add(type.cast(view));
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), type, found);
        }
    }

    static <T extends View> T first(View root, Class<T> type) {
        List<T> found = new ArrayList<>();
        collect(root, type, found);
        // Throws IndexOutOfBoundsException when the tree holds no view of that type.
        return found.get(0);
    }

    /** The service after its first event, with the effect enabled, within the trial. */
    static EffectsAccessibilityService startOverlay() {
        PreferenceManager preferences = preferences();
        preferences.storeValue("enabled", true);
        // Cutout type 2 is only a default; a type a test stored first is kept.
        if (!preferences.contains("cutout_type")) preferences.storeValue("cutout_type", 2);
        if (!preferences.contains("nextLockTime")) preferences.storeValue("nextLockTime", (int) System.currentTimeMillis() + 3600000);
        ShadowSettings.setCanDrawOverlays(true);
        EffectsAccessibilityService service = Robolectric.setupService(EffectsAccessibilityService.class);
        // A window change from the app's own package is the first event the service handles; idle
        // then runs what it posted.
        event(service, service.getPackageName());
        idle(100);
        return service;
    }

    static void event(EffectsAccessibilityService service, String packageName) {
        AccessibilityEvent event = AccessibilityEvent.obtain(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED);
        event.setPackageName(packageName);
        event.setClassName(packageName + ".MainActivity");
        service.onAccessibilityEvent(event);
    }

    static List<View> overlayWindows() {
        Object windowManager = RuntimeEnvironment.getApplication().getSystemService(Context.WINDOW_SERVICE);
        // Reads, from the shadow, the views that were added through the application's window
        // manager.
        return ((ShadowWindowManagerImpl) Shadow.extract(windowManager)).getViews();
    }

    static List<Intent> broadcasts(String action) {
        List<Intent> found = new ArrayList<>();
        // Robolectric records each broadcast sent during the test; only those with the given
        // action are kept, in send order.
        for (Intent intent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
            if (action.equals(intent.getAction())) found.add(intent);
        }
        return found;
    }

    static List<String> settingsBroadcasts() {
        List<String> changed = new ArrayList<>();
        // Each settings broadcast carries the changed key in its "changed" extra.
        for (Intent intent : broadcasts(MainActivity.SETTINGS_CHANGED_BROADCAST_ACTION)) changed.add(intent.getStringExtra("changed"));
        return changed;
    }
}
