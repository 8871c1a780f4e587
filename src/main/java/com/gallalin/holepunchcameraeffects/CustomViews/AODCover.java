package com.gallalin.holepunchcameraeffects.CustomViews;

import android.content.Context;
import android.graphics.Color;
import android.view.View;

/**
 * The black screen laid over the display while it is off, so that only the effect shows.
 */
public class AODCover extends View {

    public AODCover(Context context) {
        super(context);
        setBackgroundColor(Color.BLACK);
    }
}
