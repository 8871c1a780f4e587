/*
 * Builds a dialog in code: a preview strip and four sliders, each ranging from 0 to 255. Moving
 * any slider repaints the preview from all four. Ok passes the colour to the listener, together
 * with the owner given to the constructor. Each show() call replaces the sliders and the preview.
 */
package com.gallalin.holepunchcameraeffects.Settings;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

/**
 * Picks a colour with one slider per channel (alpha, red, green, blue) and a preview; Ok hands
 * the colour, an Integer, to the listener with the setting it belongs to.
 */
public class ColorPickerDialog {

    public interface DialogClosedListener {
        void onClosed(Setting owner, Object value);
    }

    static final String[] CHANNELS = {"Alpha", "Red", "Green", "Blue"};

    Context context;
    DialogClosedListener listener;
    Setting owner;
    /**
     * Indexed in CHANNELS order, which is also the argument order of Color.argb.
     */
    SeekBar[] sliders = new SeekBar[4];
    View preview;

    public ColorPickerDialog(Context context, DialogClosedListener listener, Setting owner) {
        this.context = context;
        this.listener = listener;
        this.owner = owner;
    }

    /**
     * Needs show() to have filled all four sliders; before that the array holds nulls.
     */
    int currentColor() {
        return Color.argb(sliders[0].getProgress(), sliders[1].getProgress(), sliders[2].getProgress(), sliders[3].getProgress());
    }

    public void show(int color) {
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        // 16 dp in pixels, used as the padding and, tripled, as the preview's 48 dp height; at
        // density 2.0 that is 32 px and 96 px.
        int padding = (int) (16 * context.getResources().getDisplayMetrics().density);
        layout.setPadding(padding, padding, padding, padding);

        preview = new View(context);
        preview.setBackgroundColor(color);
        layout.addView(preview, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, padding * 3));

        int[] values = {Color.alpha(color), Color.red(color), Color.green(color), Color.blue(color)};
        for (int i = 0; i < CHANNELS.length; i++) {
            TextView label = new TextView(context);
            label.setText(CHANNELS[i]);
            layout.addView(label);
            sliders[i] = new SeekBar(context);
            sliders[i].setMax(255);
            // The progress is set before the listener is attached, so no callback runs while later
            // sliders are still null.
            sliders[i].setProgress(values[i]);
            sliders[i].setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    preview.setBackgroundColor(currentColor());
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {

                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {

                }
            });
            layout.addView(sliders[i]);
        }

        new AlertDialog.Builder(context).setTitle("Pick a colour")
                .setView(layout)
                .setNegativeButton("Cancel", null)
                .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // owner is passed back exactly as given and may be null.
                        listener.onClosed(owner, currentColor());
                    }
                }).create().show();
    }
}
