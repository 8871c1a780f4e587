package com.gallalin.holepunchcameraeffects.Settings;

import android.content.Context;
import android.view.View;

import com.gallalin.holepunchcameraeffects.MainActivity;

import java.util.List;

/**
 * A group of settings that opens over the screen, as a card or (fullPage) as a page of its own,
 * through MainActivity.showPopup.
 */
public class PopupCategory extends ExpandableCategory {

    public boolean fullPage;
    public String header;

    public PopupCategory(Context context, String header, boolean fullPage, List<Setting> settings) {
        super(context, header, settings);
        this.header = header;
        this.fullPage = fullPage;
        for (Setting setting : settings) setting.popup = this;
    }

    @Override
    void onHeaderClicked() {
        ((MainActivity) context).showPopup(this);
    }

    /**
     * Fades the popup in once its content is in place.
     */
    public void onDisplayed(View container) {
        container.setAlpha(0f);
        container.animate().alpha(1f).setDuration(200);
    }
}
