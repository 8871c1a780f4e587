/*
 * A setting with no key or value whose view is a translucent grey full-width line, roughly one dp
 * tall.
 */
package com.gallalin.holepunchcameraeffects.Settings;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

/**
 * A thin line between groups of settings.
 */
public class Divider extends Setting {

    public Divider(Context context) {
        super(context, NONE, null, null, null);
    }

    @Override
    View createView() {
        View line = new View(context);
        line.setBackgroundColor(0x33888888);
        // The height is the density truncated to whole pixels, but at least 1: density 2.75 gives
        // 2 px and 0.75 gives 1 px.
        line.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                (int) Math.max(1, context.getResources().getDisplayMetrics().density)));
        return line;
    }
}
