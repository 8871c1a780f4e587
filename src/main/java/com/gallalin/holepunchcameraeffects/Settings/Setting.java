/*
 * Represents one settings row of a given kind, builds its view once, and keeps its value in
 * preferences under preference.value. User input goes through setValue, which stores the value,
 * repaints a colour swatch, and tells the listener that SettingsManager.register set. ACTION rows
 * store nothing. On a click they close their PopupCategory, if any, and call executeAction with
 * their key. Every kind other than ACTION and NONE needs a non-null preference whose default has
 * the right type: a Boolean for SWITCH and an Integer otherwise.
 */
package com.gallalin.holepunchcameraeffects.Settings;

import android.content.Context;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import com.gallalin.holepunchcameraeffects.MainActivity;
import com.gallalin.holepunchcameraeffects.R;
import com.gallalin.holepunchcameraeffects.Utils.PreferenceManager;
import com.gallalin.holepunchcameraeffects.Utils.StaticMethods;

/**
 * One row of the settings screen. A switch, list, slider or colour stores its value under its
 * preference key and then tells the listener; an action only asks the listener to run it.
 */
public class Setting implements ColorPickerDialog.DialogClosedListener {

    /**
     * createView picks the row layout by these codes, and NONE or any unknown code gets a plain
     * title label.
     */
    public static final int SWITCH = 0;
    public static final int LIST = 1;
    public static final int SLIDER = 2;
    public static final int COLOR = 3;
    public static final int ACTION = 4;
    public static final int NONE = 5;

    /** The stored value: value is its key. */
    public static class Preference {
        /**
         * The preference key.
         */
        public final String value;
        /**
         * A Boolean for SWITCH and an Integer for LIST, SLIDER and COLOR; createView and storedInt
         * cast it that way.
         */
        public final Object defaultValue;

        Preference(String value, Object defaultValue) {
            this.value = value;
            this.defaultValue = defaultValue;
        }
    }

    /** Null for actions, categories and dividers. */
    public Preference preference;
    public String title;
    String action;
    int kind;
    String[] entries;
    Context context;
    PreferenceManager preferenceManager;
    /**
     * Until SettingsManager registers the row, setValue stores the value without telling anyone.
     */
    SettingsManager.OnSettingsChangedListener listener;
    /**
     * Cached by getView, so the row is built only once.
     */
    View view;
    ImageView swatch;
    /** The popup the row lies in, if any: an action closes it before it opens another screen. */
    PopupCategory popup;

    /**
     * For an ACTION the key is the action's name; entries are the choices of a LIST.
     */
    public Setting(Context context, int kind, String key, String title, Object defaultValue, String... entries) {
        this.context = context;
        this.kind = kind;
        this.title = title;
        this.entries = entries;
        // Each row makes its own PreferenceManager over the same context.
        preferenceManager = new PreferenceManager(context);
        if (kind == ACTION) {
            action = key;
        } else if (key != null) {
            preference = new Preference(key, defaultValue);
        }
    }

    /**
     * Built once; for a switch setting it is the Switch itself.
     */
    public View getView() {
        // Reuses the cached view, so the same view object is returned on every call.
        if (view == null) view = createView();
        return view;
    }

    View createView() {
        // Converts 12 dp to pixels; for example, a density of 2.75 gives 33 px.
        int padding = (int) (12 * context.getResources().getDisplayMetrics().density);
        if (kind == SWITCH) {
            Switch toggle = new Switch(context);
            toggle.setText(title);
            toggle.setPadding(padding, padding, padding, padding);
            // Unboxing fails if the default is not a non-null Boolean.
            toggle.setChecked(preferenceManager.fetchValue(preference.value, (Boolean) preference.defaultValue));
            // Attached after setChecked, so showing the stored state does not write it back.
            toggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    setValue(isChecked);
                }
            });
            return toggle;
        }
        TextView label = new TextView(context);
        label.setTextAppearance(android.R.style.TextAppearance_Material_Subhead);
        label.setText(title);
        label.setPadding(padding, padding, padding, padding);
        switch (kind) {
            case LIST: {
                Spinner spinner = new Spinner(context);
                spinner.setAdapter(new ArrayAdapter<String>(context, R.layout.spinner_dropdown_item, entries));
                // The stored value is the position in entries; the default 0 selects the first
                // entry.
                spinner.setSelection(storedInt());
                spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                        // Also called once when the spinner is laid out: only a new choice counts.
                        if (position != storedInt()) setValue(position);
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> parent) {

                    }
                });
                return row(LinearLayout.VERTICAL, label, spinner);
            }
            case SLIDER: {
                SeekBar seekBar = new SeekBar(context);
                // The stored slider value ranges from 0 to 100.
                seekBar.setMax(100);
                seekBar.setProgress(storedInt());
                // Attached after setProgress, so the initial position is not stored again.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Stores and reports every change, whether or not fromUser is set, so one
                        // drag produces many listener calls.
                        setValue(progress);
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {

                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {

                    }
                });
                return row(LinearLayout.VERTICAL, label, seekBar);
            }
            case COLOR: {
                swatch = new ImageView(context);
                // The stored int is the colour as ARGB.
                StaticMethods.showColor(swatch, storedInt());
                LinearLayout row = row(LinearLayout.HORIZONTAL, label, swatch);
                // A zero width with weight 1 lets the label take the free space, which pushes the
                // swatch to the end of the row.
                label.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));
                row.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The picker opens at the stored colour, and closing it calls this row's
                        // onClosed.
                        new ColorPickerDialog(context, Setting.this, Setting.this).show(storedInt());
                    }
                });
                return row;
            }
            case ACTION: {
                label.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The popup is closed first, so the screen the action opens is not left
                        // beneath it.
                        if (popup != null) ((MainActivity) context).closePopup(popup, false);
                        listener.executeAction(action);
                    }
                });
                return label;
            }
        }
        return label;
    }

    LinearLayout row(int orientation, View... children) {
        LinearLayout row = new LinearLayout(context);
        row.setOrientation(orientation);
        for (View child : children) row.addView(child);
        return row;
    }

    int storedInt() {
        // Unboxing fails unless the default is a non-null Integer.
        return preferenceManager.fetchValue(preference.value, (Integer) preference.defaultValue);
    }

    /**
     * Stores the value (a Boolean or an Integer), then tells the listener.
     */
    public void setValue(Object value) {
        // A value that is neither a Boolean nor an Integer throws ClassCastException in the else
        // branch.
        if (value instanceof Boolean) {
            preferenceManager.storeValue(preference.value, (Boolean) value);
        } else {
            preferenceManager.storeValue(preference.value, (Integer) value);
        }
        // Reads the value back from storage, so the swatch shows exactly what was saved; only
        // COLOR rows have a swatch.
        if (swatch != null) StaticMethods.showColor(swatch, storedInt());
        // The listener gets the key and the value exactly as passed in.
        if (listener != null) listener.onChanged(preference.value, value);
    }

    @Override
    public void onClosed(Setting owner, Object value) {
        // A colour picked in the dialog takes the same store-and-notify path as any other input.
        setValue(value);
    }
}
