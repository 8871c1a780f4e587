/*
 * Holds one gradient colour and builds its editor row, in which tapping the swatch opens a
 * ColorPickerDialog with this object as the listener. When the dialog returns, the colour and
 * swatch are updated, and the optional change listener is asked to save it.
 */
package com.gallalin.holepunchcameraeffects.Settings;

import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.gallalin.holepunchcameraeffects.MainActivity;
import com.gallalin.holepunchcameraeffects.R;
import com.gallalin.holepunchcameraeffects.Utils.StaticMethods;

/**
 * One colour of a gradient. Its id is its place in the gradient, counted from 1.
 */
public class GradientColor implements ColorPickerDialog.DialogClosedListener {

    public interface GradientColorChangedListener {
        void onColorMustBeSaved(GradientColor color);
    }

    public GradientColorChangedListener listener;
    int id;
    /**
     * A colour made with the no-argument constructor starts as white.
     */
    int color = Color.WHITE;
    ImageView swatch;

    public GradientColor() {
    }

    GradientColor(int id, int color) {
        this.id = id;
        this.color = color;
    }

    public int getId() {
        return id;
    }

    public int getColor() {
        return color;
    }

    /**
     * The editor's row for the colour at index; the caller wires its delete_color button.
     */
    public View getCustomColorView(MainActivity context, int index) {
        // The id is overwritten with the row index, so it follows the position shown.
        id = index;
        View view = LayoutInflater.from(context).inflate(R.layout.gradient_color_view, null);
        ((TextView) view.findViewById(R.id.color_name)).setText("Colour " + index);
        swatch = view.findViewById(R.id.color_swatch);
        StaticMethods.showColor(swatch, color);
        swatch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens on the current colour and passes no owner.
                new ColorPickerDialog(context, GradientColor.this, null).show(color);
            }
        });
        return view;
    }

    @Override
    public void onClosed(Setting owner, Object value) {
        color = (Integer) value;
        // The swatch is set by getCustomColorView, so this needs that row to have been built.
        StaticMethods.showColor(swatch, color);
        if (listener != null) listener.onColorMustBeSaved(this);
    }
}
