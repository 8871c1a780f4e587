/*
 * Holds one app's notification colour together with the app's own default colour, and builds that
 * app's row in the colour editor. getCustomColorView keeps the row's swatch and opens a
 * ColorPickerDialog that reports back to this object. onClosed then repaints the swatch and asks
 * the listener to save the new colour. setColor repaints only once the row exists, so it can also
 * be called before any view is built.
 */
package com.gallalin.holepunchcameraeffects.Settings;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.gallalin.holepunchcameraeffects.MainActivity;
import com.gallalin.holepunchcameraeffects.R;
import com.gallalin.holepunchcameraeffects.Utils.StaticMethods;

/**
 * The colour that an app's notifications light the ring with. Its id is the app's package.
 */
public class NotificationColor implements ColorPickerDialog.DialogClosedListener {

    /**
     * The manager and this class both call it after the shown colour has changed, so that the
     * implementer can persist it.
     */
    public interface NotificationColorChangedListener {
        void onColorMustBeSaved(NotificationColor color);
    }

    /**
     * NotificationColorManager.colors sets this to its own listener. While it is null, a picked
     * colour is shown but never saved.
     */
    public NotificationColorChangedListener listener;
    String packageName;
    String appName;
    int color;
    /**
     * The app's own colour, which NotificationColorManager.resetColor restores.
     */
    int defaultColor;
    /**
     * Null until getCustomColorView runs.
     */
    ImageView swatch;

    NotificationColor(String packageName, String appName, int color, int defaultColor) {
        this.packageName = packageName;
        this.appName = appName;
        this.color = color;
        this.defaultColor = defaultColor;
    }

    public String getId() {
        return packageName;
    }

    public int getColor() {
        return color;
    }

    void setColor(int color) {
        this.color = color;
        if (swatch != null) StaticMethods.showColor(swatch, color);
    }

    /**
     * The editor's row; the caller wires its reset_color button.
     */
    public View getCustomColorView(MainActivity context) {
        // Inflated without a parent, so the caller has to add the row to its own layout.
        View view = LayoutInflater.from(context).inflate(R.layout.notification_color_view, null);
        ((TextView) view.findViewById(R.id.color_name)).setText(appName);
        swatch = view.findViewById(R.id.color_swatch);
        // Runs after swatch is assigned, so the row opens showing the current colour.
        setColor(color);
        swatch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The picker opens at the current colour, and closing it calls onClosed on this
                // object.
                new ColorPickerDialog(context, NotificationColor.this, null).show(color);
            }
        });
        return view;
    }

    @Override
    public void onClosed(Setting owner, Object value) {
        // The picker returns the colour boxed as an Integer, so a value of any other type would
        // throw ClassCastException here.
        setColor((Integer) value);
        // The colour is shown before it is saved, so with no listener the change stays in memory
        // only.
        if (listener != null) listener.onColorMustBeSaved(this);
    }
}
