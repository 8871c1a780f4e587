/*
 * Builds the settings lists for the four pages from small factory helpers that fix each row's
 * kind, key, title and default. settings() flattens a mix of single Settings and lists, such as
 * the five rows color() returns, into one list. Categories take such a list as their children. The
 * action keys are the names that executeAction receives when those rows are clicked.
 */
package com.gallalin.holepunchcameraeffects;

import android.content.Context;

import com.gallalin.holepunchcameraeffects.Settings.Divider;
import com.gallalin.holepunchcameraeffects.Settings.ExpandableCategory;
import com.gallalin.holepunchcameraeffects.Settings.PopupCategory;
import com.gallalin.holepunchcameraeffects.Settings.Setting;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The settings of the four pages, each under the key and with the default that the overlay reads.
 */
public class SettingsTemplate {

    static Setting toggle(Context context, String key, String title, boolean defaultValue) {
        return new Setting(context, Setting.SWITCH, key, title, defaultValue);
    }

    static Setting list(Context context, String key, String title, String... entries) {
        // A LIST always defaults to 0, its first entry, and stores the chosen index.
        return new Setting(context, Setting.LIST, key, title, 0, entries);
    }

    static Setting slider(Context context, String key, String title, int defaultValue) {
        return new Setting(context, Setting.SLIDER, key, title, defaultValue);
    }

    static Setting action(Context context, String action, String title) {
        // The action name becomes the row's key for executeAction; no Preference is made for an
        // ACTION, so the null default is never read.
        return new Setting(context, Setting.ACTION, action, title, null);
    }

    /**
     * A colour, and the settings that make it follow the colour of the app in front or of the
     * wallpaper, lighter or darker and more or less transparent.
     */
    static List<Setting> color(Context context, String key, String title, int defaultValue) {
        // Returns five rows derived from one key. For example, "default_effect_color" also gives
        // "default_effect_color_auto", "_wallpaper", "_auto_lightness" with 50 and
        // "_auto_transparency" with 0.
        return Arrays.asList(new Setting(context, Setting.COLOR, key, title, defaultValue),
                toggle(context, key + "_auto", title + ": follow the app", false),
                toggle(context, key + "_wallpaper", title + ": follow the wallpaper", false),
                slider(context, key + "_auto_lightness", title + ": lightness when following", 50),
                slider(context, key + "_auto_transparency", title + ": transparency when following", 0));
    }

    @SuppressWarnings("unchecked")
    static List<Setting> settings(Object... items) {
        List<Setting> settings = new ArrayList<>();
        for (Object item : items) {
            // Any item that is not a Setting is cast to a List of Setting, and addAll then fails
            // if it is some other type.
            if (item instanceof Setting) settings.add((Setting) item);
            else settings.addAll((List<Setting>) item);
        }
        return settings;
    }

    /**
     * The main page, whose action rows open the other pages and screens by name.
     */
    public static List<Setting> generateNavSettingsHashMap(MainActivity context) {
        return settings(
                toggle(context, "enabled", "Enable effects", false),
                action(context, "cutout_settings", "Effect and cutout"),
                action(context, "indicators", "Indicators"),
                action(context, "experimental", "Experimental"),
                new Divider(context),
                toggle(context, "dark_mode", "Dark mode", false),
                toggle(context, "black_mode", "Black mode", false),
                new Divider(context),
                action(context, "navbar", "Navigation bar lighting"),
                action(context, "upgrade", "Upgrade"));
    }

    /**
     * The cutout page, with the effect and glow options grouped into two popup cards.
     */
    public static List<Setting> cutoutSettingsMap(MainActivity context) {
        return settings(
                toggle(context, "default_effect", "Default effect", false),
                new PopupCategory(context, "Effect", false, settings(
                        list(context, "default_effect_type", "Effect type", "Colour", "Gradient"),
                        color(context, "default_effect_color", "Effect colour", 0xFF888888),
                        action(context, "default_gradient", "Edit the gradient"),
                        toggle(context, "default_rotate", "Rotate", false),
                        slider(context, "default_rotate_speed", "Rotation speed", 50),
                        toggle(context, "default_pulse", "Pulse", false),
                        slider(context, "default_pulse_speed", "Pulse speed", 50))),
                new PopupCategory(context, "Glow", false, settings(
                        toggle(context, "default_glow_enabled", "Glow", false),
                        list(context, "default_glow", "Glow colour", "Follow the effect", "Plain colour"),
                        color(context, "default_glow_color", "Plain glow colour", 0xFFFFFFFF),
                        slider(context, "default_glow_strength", "Glow strength", 50))),
                slider(context, "cutout_thickness", "Ring thickness", 50),
                list(context, "cutout_background", "Inside the cutout", "Black", "Transparent", "Camera lens"),
                list(context, "cutout_type", "Cutout", "This device's", "Small circle (S10e)", "Circle (S10)", "Pill (S10+)"));
    }

    /**
     * Battery, charging and overheat expand in place; notifications open as a card, and music,
     * with fullPage set, opens as a page of its own.
     */
    public static List<Setting> indicatorsMap(MainActivity context) {
        return settings(
                new ExpandableCategory(context, "Battery", settings(
                        toggle(context, "battery_indic", "Battery indicator", false),
                        action(context, "battery_zones", "Battery zones"))),
                new ExpandableCategory(context, "Charging", settings(
                        toggle(context, "charging_indic", "Charging indicator", false),
                        list(context, "charging_indic_animation", "Animation", "Fade", "Blink"),
                        slider(context, "charging_speed", "Speed", 50))),
                new PopupCategory(context, "Notifications", false, settings(
                        toggle(context, "notification", "Notification indicator", false),
                        list(context, "notification_mode", "Effect colour meanwhile", "Unchanged", "Darker", "Much darker", "Black"),
                        slider(context, "notification_speed", "Speed", 50),
                        action(context, "notification_colors", "Notification colours"))),
                new PopupCategory(context, "Music", true, settings(
                        toggle(context, "music", "Music indicator", false),
                        toggle(context, "animate_color_music", "Animate the colour", true),
                        toggle(context, "rainbow_music", "Rainbow", false),
                        list(context, "music_color_control_mode", "Colours", "Fade to a colour", "Between two colours"),
                        color(context, "music_fade_color", "Fade colour", 0xFFFFFF00),
                        color(context, "music_override_color1", "First colour", 0xFF000000),
                        color(context, "music_override_color2", "Second colour", 0xFFFFFFFF),
                        toggle(context, "animate_thickness_music", "Animate the thickness", false),
                        toggle(context, "animate_speed_music", "Animate the speed", false))),
                new ExpandableCategory(context, "Overheat", settings(
                        toggle(context, "overheat_indic", "Overheat indicator", false),
                        action(context, "overheat_zones", "Overheat zones"))));
    }

    /**
     * Unlike every other switch here, "alwayson" defaults to on.
     */
    public static List<Setting> experimentalMap(MainActivity context) {
        return settings(
                toggle(context, "alwayson", "Always on display", true),
                toggle(context, "aod_override", "Cover the screen while it is off", false));
    }
}
