package com.gallalin.holepunchcameraeffects.Settings;

import android.view.ViewGroup;

import com.gallalin.holepunchcameraeffects.MainActivity;
import com.gallalin.holepunchcameraeffects.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Lays the settings into the four pages of the settings screen and hands their changes to the
 * activity.
 */
public class SettingsManager {

    public interface OnSettingsChangedListener {
        void onChanged(String preference, Object value);

        void executeAction(String action);
    }

    /** Every setting on screen, those inside categories too. */
    public static List<Setting> all = new ArrayList<>();

    static final int[] PAGES = {R.id.navbar_scroll, R.id.cutout_scroll, R.id.indicator_scroll, R.id.experimental_scroll};

    MainActivity activity;

    public SettingsManager(MainActivity activity) {
        this.activity = activity;
        all = new ArrayList<>();
    }

    /**
     * page: 0 main, 1 cutout, 2 indicators, 3 experimental.
     */
    public void addBasicSetting(int page, Setting setting) {
        register(setting);
        ViewGroup scroll = activity.findViewById(PAGES[page]);
        ((ViewGroup) scroll.getChildAt(0)).addView(setting.getView());
    }

    void register(Setting setting) {
        setting.listener = activity;
        all.add(setting);
        if (setting instanceof ExpandableCategory) {
            for (Setting child : ((ExpandableCategory) setting).settings) register(child);
        }
    }
}
