/*
 * Drives the settings screen under Robolectric and checks that the zone editors, the gradient
 * builder and the per-app notification colour list store each edit in the preferences as it is
 * made and show it again when reopened. Each test opens the settings activity and reaches an
 * editor by tapping labelled entries. It then edits views directly and reads the stored result
 * back through ZoneManager or the preferences helper, along with the broadcasts that announce the
 * change.
 */
package com.gallalin.holepunchcameraeffects;

import static com.gallalin.holepunchcameraeffects.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import com.gallalin.holepunchcameraeffects.Settings.Zone;
import com.gallalin.holepunchcameraeffects.Settings.ZoneManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class EditorsTest {

    /**
     * Reads the zones back from the preferences through a fresh ZoneManager, so the assertions
     * check what was stored and not what the views show.
     */
    static Zone[] stored(String indicator) {
        return new ZoneManager().getZones(preferences(), indicator);
    }

    /**
     * After the click, 100 ms of idling lets the row be added; the newest zone is taken to be the
     * last child.
     */
    static View newZone(MainActivity activity) {
        activity.findViewById(R.id.new_zone).performClick();
        idle(100);
        ViewGroup zones = activity.findViewById(R.id.zones);
        return zones.getChildAt(zones.getChildCount() - 1);
    }

    @Test
    public void batteryZonesAreAddedEditedKeptAndDeleted() {
        MainActivity activity = startSettings();
        tap("Indicators");
        tap("Battery zones");
        assertEquals(View.VISIBLE, activity.findViewById(R.id.zone_manager).getVisibility());
        // The permission message has slid in; "Add Zone" is clear of it.
        idle(1000);
        // A translation of 0 after a second means the message has finished sliding in.
        assertEquals(0, activity.findViewById(R.id.message_container).getTranslationY(), 0.1f);
        // A real touch rather than performClick; it must add a row in place and start no other
        // activity.
        touch(activity, activity.findViewById(R.id.new_zone));
        assertNull(nextActivity(activity));
        View zone = ((ViewGroup) activity.findViewById(R.id.zones)).getChildAt(0);
        // A new battery zone's maximum starts at 100 and is shown with a percent sign.
        assertEquals("100%", ((EditText) zone.findViewById(R.id.maximum_range)).getText().toString());

        EditText minimum = zone.findViewById(R.id.minimum_range);
        // The ranges take no sign.
        minimum.setText("");
        // With the field empty, a minus key press changes nothing.
        minimum.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MINUS));
        assertEquals("", minimum.getText().toString());
        minimum.setText("20");
        // Typing the bare number is enough: the field adds the percent sign itself.
        assertEquals("20%", minimum.getText().toString());
        ((EditText) zone.findViewById(R.id.maximum_range)).setText("80");
        ((Spinner) zone.findViewById(R.id.type_spinner)).setSelection(0);
        // The spinner's listener runs only once the looper is idled. Type 0 shows the first
        // expandable section and hides the second.
        idle(100);
        assertEquals(View.VISIBLE, zone.findViewById(R.id.type_expandable).getVisibility());
        assertEquals(View.GONE, zone.findViewById(R.id.type_expandable2).getVisibility());
        zone.findViewById(R.id.color_fixed).performClick();
        pickColor(Color.BLUE);
        ((Switch) zone.findViewById(R.id.spin_switch)).setChecked(true);
        ((SeekBar) zone.findViewById(R.id.spin_speed_seekbar)).setProgress(70);
        ((Switch) zone.findViewById(R.id.pulse_switch)).setChecked(true);
        // The status line follows the two range fields as they are edited.
        assertEquals("From 20% - 80%", ((TextView) zone.findViewById(R.id.zone_range_status)).getText().toString());

        // No save action was taken, so every edit above has already been written.
        Zone saved = stored(ZoneManager.BATTERY)[0];
        assertEquals(Arrays.asList(20, 80, Zone.TYPE_FIXED, Color.BLUE, 70),
                Arrays.asList(saved.getRangeStart(), saved.getRangeEnd(), saved.getType(), saved.getColorFixed(), saved.getSpinSpeed()));
        assertTrue(saved.getSpin() && saved.getPulse());

        // Reopened, the zone shows once, as it was saved.
        activity.onBackPressed();
        tap("Battery zones");
        ViewGroup zones = activity.findViewById(R.id.zones);
        // The reopened list shows the stored zone once and does not store it a second time.
        assertEquals(1, zones.getChildCount());
        assertEquals(1, stored(ZoneManager.BATTERY).length);
        assertEquals("20%", ((EditText) zones.getChildAt(0).findViewById(R.id.minimum_range)).getText().toString());
        // Comparing the serialized forms checks every field of the zone at once.
        assertEquals(saved.toString(), stored(ZoneManager.BATTERY)[0].toString());

        // Deleting the row removes the stored zone as well.
        zones.getChildAt(0).findViewById(R.id.delete_zone).performClick();
        assertEquals(0, zones.getChildCount());
        assertEquals(0, stored(ZoneManager.BATTERY).length);
    }

    @Test
    public void overheatZonesTakeDegrees() {
        MainActivity activity = startSettings();
        tap("Indicators");
        tap("Overheat zones");
        View zone = newZone(activity);
        EditText maximum = zone.findViewById(R.id.maximum_range);
        // Overheat zones use degrees, and a new one's maximum starts at 45.
        assertEquals("45°", maximum.getText().toString());
        maximum.setText("40");
        assertEquals("40°", maximum.getText().toString());
        zone.findViewById(R.id.color2).performClick();
        pickColor(Color.MAGENTA);

        activity.onBackPressed();
        tap("Overheat zones");
        assertEquals(1, ((ViewGroup) activity.findViewById(R.id.zones)).getChildCount());
        Zone saved = stored(ZoneManager.OVERHEAT)[0];
        assertEquals(40, saved.getRangeEnd());
        assertEquals(Color.MAGENTA, saved.getColorEnd());
        // Zones are kept per indicator: the overheat zone adds nothing to the battery list.
        assertEquals(0, stored(ZoneManager.BATTERY).length);
    }

    @Test
    public void gradientBuilderAddsEditsDeletesColoursAndSetsTheType() {
        MainActivity activity = startSettings();
        tap("Effect and cutout");
        tap("Effect");
        tap("Edit the gradient");
        // The builder replaces the popup rather than showing above it.
        assertEquals(View.GONE, activity.findViewById(R.id.popupContainer).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.gradient_builder).getVisibility());
        activity.findViewById(R.id.new_color).performClick();
        activity.findViewById(R.id.new_color).performClick();
        ViewGroup colors = activity.findViewById(R.id.gradient_colors);
        assertEquals(2, colors.getChildCount());
        colors.getChildAt(0).findViewById(R.id.color_swatch).performClick();
        pickColor(Color.RED);
        // Colours are stored as "index:colour" pairs joined by ";". The two additions got indices
        // 1 and 2, the second still white, and the first now holds the picked red.
        assertEquals("1:" + Color.RED + ";2:" + Color.WHITE, preferences().fetchValue("default_gradient_colors", ""));
        // Each stored change is announced by the name of what changed.
        assertTrue(settingsBroadcasts().contains("gradient_update"));

        ((Spinner) activity.findViewById(R.id.gradient_type_spinner)).setSelection(1);
        idle(100);
        // The spinner position is stored as the gradient type.
        assertEquals(1, preferences().fetchValue("default_effect_gradient_type", 0));
        assertTrue(settingsBroadcasts().contains("default_effect_gradient_type"));

        colors.getChildAt(0).findViewById(R.id.delete_color).performClick();
        // The remaining colour keeps its index 2; the indices are not renumbered after a deletion.
        assertEquals("2:" + Color.WHITE, preferences().fetchValue("default_gradient_colors", ""));
        activity.onBackPressed();
        tap("Edit the gradient");
        idle(100);
        // The colours view is reused, and it shows one row again, built from the stored string.
        assertEquals(1, colors.getChildCount());
        assertEquals("2:" + Color.WHITE, preferences().fetchValue("default_gradient_colors", ""));

        // A zone's gradient is kept under the zone's id.
        activity.onBackPressed();
        tap("Indicators");
        tap("Battery zones");
        View zone = newZone(activity);
        zone.findViewById(R.id.fixed_gradient_settings).performClick();
        idle(100);
        activity.findViewById(R.id.new_color).performClick();
        int id = stored(ZoneManager.BATTERY)[0].getId();
        // Starting from a zone, the builder writes under that zone's id with the
        // "_fixed_gradient_colors" suffix, not under the default key.
        assertEquals("1:" + Color.WHITE, preferences().fetchValue(id + "_fixed_gradient_colors", ""));
    }

    @Test
    public void notificationColoursAreEditedAndReset() throws InterruptedException {
        // A launcher entry is registered for the package, with the label "Chat", so that the list
        // has one app to show.
        ResolveInfo app = new ResolveInfo();
        app.activityInfo = new ActivityInfo();
        app.activityInfo.packageName = "com.whatsapp";
        app.activityInfo.name = "com.whatsapp.Main";
        app.nonLocalizedLabel = "Chat";
        MainActivity activity = startSettings();
        tap("Indicators");
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER), app);
        tap("Notifications");
        tap("Notification colours");
        assertEquals(View.GONE, activity.findViewById(R.id.popupContainer).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.notification_colors).getVisibility());
        ViewGroup colors = activity.findViewById(R.id.colors);
        // The list is filled off the main thread. Each round sleeps 20 ms of real time and then
        // idles the looper, giving up after 100 rounds (about two seconds).
        for (int i = 0; i < 100 && colors.getChildCount() == 0; i++) {
            Thread.sleep(20);
            idle(10);
        }
        View row = colors.getChildAt(0);
        assertEquals("Chat", ((TextView) row.findViewById(R.id.color_name)).getText().toString());

        NotificationListener listener = Robolectric.buildService(NotificationListener.class).create().get();
        // One active notification from the same package, so the edit has something to resend to
        // the overlay.
        shadowOf(listener).addActiveNotification("com.whatsapp", 1, new Notification());
        row.findViewById(R.id.color_swatch).performClick();
        pickColor(Color.BLUE);
        // Picked colours are stored under "notification_color_" followed by the package name.
        assertEquals(Color.BLUE, preferences().fetchValue("notification_color_com.whatsapp", 0));
        assertEquals(1, broadcasts("com.gallalin.common_base.RESET").size());
        // The listener sends the overlay the new colour again.
        Intent sent = broadcasts(NotificationListener.NOTIFICATION_LIST_CHANGED).get(0);
        // The colours extra holds one colour per active notification, here the newly picked blue.
        assertArrayEquals(new Integer[]{Color.BLUE}, (Object[]) sent.getSerializableExtra("colors"));

        row.findViewById(R.id.reset_color).performClick();
        // Reset stores the package's entry from the hardcoded table in StaticMethods rather than
        // clearing the key.
        assertEquals(0xFF25D366, preferences().fetchValue("notification_color_com.whatsapp", 0));
        // Resetting sends another RESET broadcast, just as the edit did.
        assertEquals(2, broadcasts("com.gallalin.common_base.RESET").size());
    }
}
