/*
 * Renders the app's two visible surfaces under Robolectric on a 360 x 760 dp xhdpi screen and
 * saves them as PNG images. settingsScreen follows a first start through the intro back to the
 * settings screen. overlay stores the preferences that turn the effect on, gives the service a
 * window event and draws its overlay layout. Both end in save, which paints a view into a bitmap
 * and writes it under target.
 */
package com.gallalin.holepunchcameraeffects;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.view.View;
import android.view.accessibility.AccessibilityEvent;


import com.gallalin.holepunchcameraeffects.Utils.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowSettings;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;

/**
 * Starts the app under Robolectric as Android starts it and draws what it shows into
 * target/start-settings.png and target/start-overlay.png:
 * mvn -q test -Dtest=Start -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h760dp-xhdpi")
public class Start {

    @Test
    public void settingsScreen() throws IOException {
        Context context = RuntimeEnvironment.getApplication();
        Intent launcher = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        MainActivity first = Robolectric.buildActivity(MainActivity.class, launcher).setup().get();
        // The first start goes through the intro, which comes back to the settings.
        Intent intro = shadowOf(first).getNextStartedActivity();
        IntroActivity introActivity = Robolectric.buildActivity(IntroActivity.class, intro).setup().get();
        introActivity.findViewById(R.id.action_button).performClick();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, shadowOf(introActivity).getNextStartedActivity()).setup().get();
        // A second of looper time lets posted work and animations settle before the screen is
        // drawn.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        save(activity.getWindow().getDecorView(), "start-settings.png");
    }

    @Test
    public void overlay() throws IOException {
        PreferenceManager preferences = new PreferenceManager(RuntimeEnvironment.getApplication());
        preferences.storeValue("enabled", true);
        preferences.storeValue("default_effect", true);
        preferences.storeValue("default_effect_color", Color.CYAN);
        preferences.storeValue("default_glow_enabled", true);
        preferences.storeValue("cutout_type", 3);
        // A lock time an hour ahead keeps the trial running, so the effect is allowed to show.
        preferences.storeValue("nextLockTime", (int) System.currentTimeMillis() + 3600000);
        ShadowSettings.setCanDrawOverlays(true);

        EffectsAccessibilityService service = Robolectric.setupService(EffectsAccessibilityService.class);
        AccessibilityEvent event = AccessibilityEvent.obtain(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED);
        // A window change from another app's package is the event the service reacts to by showing
        // its overlay.
        event.setPackageName("com.android.settings");
        service.onAccessibilityEvent(event);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        View overlay = service.info.layout;
        // No real window lays the overlay out, so it is measured and laid out at the info size by
        // hand; otherwise its size stays zero and createBitmap would throw.
        overlay.measure(View.MeasureSpec.makeMeasureSpec(service.info.width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(service.info.height, View.MeasureSpec.EXACTLY));
        overlay.layout(0, 0, service.info.width, service.info.height);
        save(overlay, "start-overlay.png");
    }

    static void save(View view, String name) throws IOException {
        // The bitmap takes the view's laid-out pixel size; at xhdpi each dp is 2 px.
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        // The dark grey fill shows wherever the view draws nothing, making transparent areas
        // visible.
        bitmap.eraseColor(Color.DKGRAY);
        view.draw(new Canvas(bitmap));
        // The target directory must already exist, as it does after a Maven build; PNG is
        // lossless, so the quality value of 100 has no effect.
        try (FileOutputStream out = new FileOutputStream(new File("target", name))) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
