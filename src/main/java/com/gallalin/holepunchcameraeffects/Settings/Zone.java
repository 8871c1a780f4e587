/*
 * Holds one range of indicator values with its colors, appearance modes and spin and pulse
 * settings, and maps a value in that range to a color. The constructor sets defaults for a battery
 * percentage or a temperature, and toString and fromString turn a zone into positional text and
 * back. getZoneView builds the editor: it fills the widgets from the fields, and its listeners
 * write changes back and call save, which passes the zone to the listener. All three color dialogs
 * report to onClosed, which reads openDialog, set by the swatch that was clicked, to choose the
 * color to change. getZoneView must run before updateStatus or onClosed, because they use views it
 * assigns.
 */
package com.gallalin.holepunchcameraeffects.Settings;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatSeekBar;

import com.gallalin.holepunchcameraeffects.MainActivity;
import com.gallalin.holepunchcameraeffects.R;

import java.util.regex.Pattern;

public class Zone implements ColorPickerDialog.DialogClosedListener {
    /**
     * TYPE_COLOR and TYPE_FIXED share 1, and TYPE_GRADIENT and TYPE_FADE share 2. type holds FIXED
     * or FADE, and the three appearance fields hold COLOR or GRADIENT. The values start at 1, so a
     * spinner position is the value minus one.
     */
    public static int TYPE_COLOR = 1;
    public static int TYPE_GRADIENT = 2;
    public static int TYPE_FIXED = 1;
    public static int TYPE_FADE = 2;
    /**
     * Called by save on every change. When it is null, save does nothing.
     */
    public ZoneChangedListener listener;


    public interface ZoneChangedListener{
        public void onZoneMustBeSaved(Zone zone);
    }

    String indicator;
    int id;
    int type;
    /**
     * -1 marks an unset range. The posted runnables in getZoneView fill the range text fields only
     * when rangeStart is not -1.
     */
    int rangeStart = -1;
    int rangeEnd = -1;
    int colorFixed;
    int colorStart;
    int colorEnd;
    int appearanceFixed;
    int appearanceStart;
    int appearanceEnd;
    boolean spin;
    boolean pulse;
    /**
     * Both speeds take a seekbar's progress directly and start at 50.
     */
    int spin_speed = 50;
    int pulse_speed = 50;

    public boolean getPulse(){
        return pulse;
    }

    public boolean getSpin(){
        return spin;
    }

    public int getPulseSpeed(){
        return pulse_speed;
    }

    public int getSpinSpeed(){
        return spin_speed;
    }

    public int getId(){
        return id;
    }

    public int getAppearanceFixed(){
        return appearanceFixed;
    }

    public int getAppearanceStart(){
        return appearanceStart;
    }

    public int getAppearanceEnd(){
        return appearanceEnd;
    }

    public int getColorFixed(){
        return colorFixed;
    }

    public int getColorEnd(){
        return colorEnd;
    }

    public int getColorStart(){
        return colorStart;
    }

    public int getType(){
        return type;
    }

    public String getUserFriendlyRangeStart(){
        return rangeStart+"";
    }

    public String getUserFriendlyRangeEnd(){
        return rangeEnd+"";
    }

    public int getRangeStart(){
        return rangeStart;
    }

    public int getRangeEnd(){
        return rangeEnd;
    }

    /**
     * Both ends are inclusive, and either order of the bounds works: with start 45 and end 5, the
     * value 20 passes the second clause.
     */
    public boolean isInRange(int value){
        return (value >= rangeStart && value <= rangeEnd) || (value <= rangeStart && value >= rangeEnd);
    }

    /**
     * A fade zone uses the distance from rangeStart as a fraction of the span. For battery 0..100
     * and value 25 the weight is 0.25, a quarter of the way from colorStart to colorEnd. When both
     * bounds are equal, the value rangeStart gives NaN, which makes applyWeight return colorStart,
     * and any other value gives infinity, which is clamped to colorEnd.
     */
    public int getColorWithinZone(int value){
        if(type != TYPE_FADE){
            return colorFixed;
        }else{
            float weight = Math.abs(value - rangeStart)*1f / Math.abs(rangeStart-rangeEnd);
            return applyWeight(colorStart, colorEnd, weight);
        }
    }

    /**
     * Only BATTERY and OVERHEAT set defaults. Any other indicator leaves every field, indicator
     * included, at its declared default. The id is a random int from 0 to 999999, so two zones can
     * get the same id.
     */
    public Zone(String indicator){
        if(indicator.equals(ZoneManager.BATTERY)){
            type = TYPE_FADE;
            rangeStart = 0; //0%
            rangeEnd = 100; //100%
            colorStart = Color.RED;
            colorEnd = Color.GREEN;
            colorFixed = Color.YELLOW;
            id = (int)(Math.random()*1000000);
            this.indicator = indicator;
        }else if(indicator.equals(ZoneManager.OVERHEAT)) {
            type = TYPE_FADE;
            rangeStart = 5; //5 C
            rangeEnd = 45; //45 C
            colorStart = Color.CYAN;
            colorEnd = Color.RED;
            colorFixed = Color.BLUE;
            id = (int)(Math.random()*1000000);
            this.indicator = indicator;
        }
    }

    /**
     * Uses the same formula as getColorWithinZone but is not clamped. For overheat 5..45 the value
     * 55 gives 50/40 = 1.25, and because of abs the value 0 gives a positive 0.125.
     */
    public float getWeight(int value){

        return Math.abs(value - rangeStart)*1f / Math.abs(rangeStart-rangeEnd);
    }

    /**
     * Keeps the unit suffix at the end of the text. Empty text and text that already ends with the
     * suffix are left alone, and a lone suffix is cleared. Text without the suffix, such as "7",
     * becomes "7%". Text with the suffix elsewhere, such as "5%0", is stripped to "50". Each
     * setText fires the field's TextWatcher again, which calls this method once more, and the
     * repeats end once the text ends with the suffix or is empty. setSelection puts the cursor
     * back at its old index, so it stays in front of the suffix.
     */
    public void parseEdittext(EditText editText, String s){
        if(indicator.equals(ZoneManager.BATTERY)){
            int selectionStart = editText.getSelectionStart();
            if(s.contains("%") || s.equals("")){
                if(s.length() >= 1 && !s.substring(s.length()-1).equals("%")){
                    editText.setText(s.replace("%", ""));
                    editText.setSelection(selectionStart);
                }else if(s.equals("%")) {
                    editText.setText("");
                }
            }else{
                editText.setText(s+"%");
                editText.setSelection(selectionStart);
            }
        }else if(indicator.equals(ZoneManager.OVERHEAT)){
            int selectionStart = editText.getSelectionStart();
            if(s.contains("°") || s.equals("")){
                if(s.length() >= 1 && !s.substring(s.length()-1).equals("°")){
                    editText.setText(s.replace("°", ""));
                    editText.setSelection(selectionStart);
                }else if(s.equals("°")) {
                    editText.setText("");
                }
            }else{
                editText.setText(s+"°");
                editText.setSelection(selectionStart);
            }
        }

    }


    /**
     * Removes the suffix so that Integer.parseInt gets digits only. Other indicators return the
     * text unchanged.
     */
    public String rawValue(String s){
        if(indicator.equals(ZoneManager.BATTERY)){
            return s.replace("%", "");
        }else if(indicator.equals(ZoneManager.OVERHEAT)){
            return s.replace("°", "");
        }
        return s;
    }

    /**
     * Clamps the weight to 0..1 and interpolates each channel separately, with the cast cutting
     * the fraction toward zero. From red to green at weight 0.25, red is 255 + (int)(-63.75) = 192
     * and green is 0 + 63 = 63.
     */
    int applyWeight(int color1, int color2, float weight){

        weight = Math.max(Math.min(weight, 1), 0);
        int a0 = Color.alpha(color1);
        int r0 = Color.red(color1);
        int b0 = Color.blue(color1);
        int g0 = Color.green(color1);

        int da = Color.alpha(color2) - Color.alpha(color1);
        int dr = Color.red(color2) - Color.red(color1);
        int dg = Color.green(color2) - Color.green(color1);
        int db = Color.blue(color2) - Color.blue(color1);

        return Color.argb(
                a0 + (int)(da*weight),
                r0 + (int)(dr*weight),
                g0 + (int)(dg*weight),
                b0 + (int)(db*weight)
                );
    }

    /**
     * fromString reads the fields by position, not by name, so this order must match its order,
     * including pulseSpeed coming before spinSpeed.
     */
    @Override
    public String toString() {
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append("{");
        stringBuilder.append("id:"+id+",");
        stringBuilder.append("type:"+type+",");
        stringBuilder.append("rangeStart:"+rangeStart+",");
        stringBuilder.append("rangeEnd:"+rangeEnd+",");
        stringBuilder.append("colorFixed:"+colorFixed+",");
        stringBuilder.append("colorStart:"+colorStart+",");
        stringBuilder.append("colorEnd:"+colorEnd+",");
        stringBuilder.append("appearanceFixed:"+appearanceFixed+",");
        stringBuilder.append("appearanceStart:"+appearanceStart+",");
        stringBuilder.append("appearanceEnd:"+appearanceEnd+",");
        stringBuilder.append("spin:"+spin+",");
        stringBuilder.append("pulse:"+pulse+",");
        stringBuilder.append("pulseSpeed:"+pulse_speed+",");
        stringBuilder.append("spinSpeed:"+spin_speed+"");
        stringBuilder.append("}");
        return stringBuilder.toString();
    }

    /**
     * Builds a default zone for the indicator first, so indicator is set, then overwrites each
     * field from the text after the first colon of each comma-separated part. Text with fewer than
     * 14 parts throws ArrayIndexOutOfBoundsException, and a bad number throws
     * NumberFormatException. split takes a regex, and Pattern.quote passes the comma to it as a
     * plain character.
     */
    public static Zone fromString(String text, String indicator){
        Zone zone = new Zone(indicator);
        String[] parts = text.replace("{", "").replace("}", "").split(Pattern.quote(","));

        //field names are unecessary
        zone.id = Integer.parseInt(parts[0].substring(parts[0].indexOf(":") + 1));
        zone.type = Integer.parseInt(parts[1].substring(parts[1].indexOf(":") + 1));
        zone.rangeStart = Integer.parseInt(parts[2].substring(parts[2].indexOf(":") + 1));
        zone.rangeEnd = Integer.parseInt(parts[3].substring(parts[3].indexOf(":") + 1));
        zone.colorFixed = Integer.parseInt(parts[4].substring(parts[4].indexOf(":") + 1));
        zone.colorStart = Integer.parseInt(parts[5].substring(parts[5].indexOf(":") + 1));
        zone.colorEnd = Integer.parseInt(parts[6].substring(parts[6].indexOf(":") + 1));
        zone.appearanceFixed = Integer.parseInt(parts[7].substring(parts[7].indexOf(":") + 1));
        zone.appearanceStart = Integer.parseInt(parts[8].substring(parts[8].indexOf(":") + 1));
        zone.appearanceEnd = Integer.parseInt(parts[9].substring(parts[9].indexOf(":") + 1));
        zone.spin = Boolean.parseBoolean(parts[10].substring(parts[10].indexOf(":") + 1));
        zone.pulse = Boolean.parseBoolean(parts[11].substring(parts[11].indexOf(":") + 1));
        zone.pulse_speed = Integer.parseInt(parts[12].substring(parts[12].indexOf(":") + 1));
        zone.spin_speed = Integer.parseInt(parts[13].substring(parts[13].indexOf(":") + 1));

        return zone;
    }

    /**
     * Root of the editor view, set by getZoneView. The listeners, updateStatus and onClosed all
     * reach their widgets through it.
     */
    View inflated;

    /**
     * Color previews for colorFixed, colorStart and colorEnd, in that order.
     */
    ImageView imageView1, imageView2, imageView3;


    public View getZoneView(MainActivity context){
        inflated = ((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.zone_view, null);

        // The type spinner and the three appearance spinners get their entries from string arrays.
        // Each selection is set from a field minus one, which matches the 1-based constants.
        ArrayAdapter<String> typeAdapter = new ArrayAdapter<String>(context,R.layout.spinner_dropdown_item, context.getResources().getStringArray(R.array.zone_type_array));
        ArrayAdapter<String> appearanceAdapter = new ArrayAdapter<String>(context,R.layout.spinner_dropdown_item, context.getResources().getStringArray(R.array.zone_appearance_array));

        ((Spinner)inflated.findViewById(R.id.type_spinner)).setAdapter(typeAdapter);
        ((Spinner) inflated.findViewById(R.id.type_spinner)).setSelection(type-1);
        ((Spinner) inflated.findViewById(R.id.type_spinner)).setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Position 0 is a fixed zone and shows only the single-color section. Any other
                // position is a fade and shows the two-color section.
                if(position == 0) {
                    //fixed
                    type = TYPE_FIXED;
                    inflated.findViewById(R.id.type_expandable).setVisibility(View.VISIBLE);
                    inflated.findViewById(R.id.type_expandable2).setVisibility(View.GONE);
                }else{
                    //fading
                    type = TYPE_FADE;
                    inflated.findViewById(R.id.type_expandable).setVisibility(View.GONE);
                    inflated.findViewById(R.id.type_expandable2).setVisibility(View.VISIBLE);
                }
                save();
            }


            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        ((Spinner)inflated.findViewById(R.id.single_appearance_spinner)).setAdapter(appearanceAdapter);
        ((Spinner)inflated.findViewById(R.id.double_appearance_spinner)).setAdapter(appearanceAdapter);
        ((Spinner)inflated.findViewById(R.id.double_appearance_spinner2)).setAdapter(appearanceAdapter);

        ((Spinner)inflated.findViewById(R.id.single_appearance_spinner)).setSelection(appearanceFixed-1);
        ((Spinner)inflated.findViewById(R.id.double_appearance_spinner)).setSelection(appearanceStart-1);
        ((Spinner)inflated.findViewById(R.id.double_appearance_spinner2)).setSelection(appearanceEnd-1);

        // Each of the three gradient buttons opens the builder under a key made of the zone id and
        // a slot suffix, so each slot of each zone has its own key.
        inflated.findViewById(R.id.fixed_gradient_settings).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                context.openGradientBuilder(id+"_fixed");
            }
        });

        inflated.findViewById(R.id.style1_gradient_settings).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                context.openGradientBuilder(id+"_style1");
            }
        });

        inflated.findViewById(R.id.style2_gradient_settings).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                context.openGradientBuilder(id+"_style2");
            }
        });

        ((Spinner) inflated.findViewById(R.id.single_appearance_spinner)).setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Shows either the fixed color swatch or the fixed gradient button to match the
                // choice.
                if(position == 0) {
                    //color
                    appearanceFixed = TYPE_COLOR;
                    inflated.findViewById(R.id.color_fixed).setVisibility(View.VISIBLE);
                    inflated.findViewById(R.id.fixed_gradient_settings).setVisibility(View.GONE);
                }else{
                    //gradient
                    appearanceFixed = TYPE_GRADIENT;
                    inflated.findViewById(R.id.color_fixed).setVisibility(View.GONE);
                    inflated.findViewById(R.id.fixed_gradient_settings).setVisibility(View.VISIBLE);
                }
                save();
            }
            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        ((Spinner) inflated.findViewById(R.id.double_appearance_spinner)).setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // The same toggle for the start slot, between color1 and the style1 gradient
                // button.
                if(position == 0) {
                    //color
                    appearanceStart = TYPE_COLOR;
                    inflated.findViewById(R.id.color1).setVisibility(View.VISIBLE);
                    inflated.findViewById(R.id.style1_gradient_settings).setVisibility(View.GONE);
                }else{
                    //gradient
                    appearanceStart = TYPE_GRADIENT;
                    inflated.findViewById(R.id.color1).setVisibility(View.GONE);
                    inflated.findViewById(R.id.style1_gradient_settings).setVisibility(View.VISIBLE);
                }
                save();
            }


            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        ((Spinner) inflated.findViewById(R.id.double_appearance_spinner2)).setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // The same toggle for the end slot, between color2 and the style2 gradient button.
                if(position == 0) {
                    //color
                    appearanceEnd = TYPE_COLOR;
                    inflated.findViewById(R.id.color2).setVisibility(View.VISIBLE);
                    inflated.findViewById(R.id.style2_gradient_settings).setVisibility(View.GONE);
                }else{
                    //gradient
                    appearanceEnd = TYPE_GRADIENT;
                    inflated.findViewById(R.id.color2).setVisibility(View.GONE);
                    inflated.findViewById(R.id.style2_gradient_settings).setVisibility(View.VISIBLE);
                }
                save();
            }


            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });


        ((EditText)inflated.findViewById(R.id.maximum_range)).addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Empty text, or a bare suffix, sets rangeEnd to 0. parseEdittext can change the
                // text and fire this method again, and updateStatus saves the zone and refreshes
                // the summary.
                if(rawValue(s.toString()).equals("")){
                    rangeEnd = Integer.parseInt(rawValue("0"));
                    parseEdittext(inflated.findViewById(R.id.maximum_range), s.toString());
                    updateStatus();
                }else {
                    rangeEnd = Integer.parseInt(rawValue(s.toString()));
                    parseEdittext(inflated.findViewById(R.id.maximum_range), s.toString());
                    updateStatus();
                }

            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });


        ((EditText)inflated.findViewById(R.id.maximum_range)).post(new Runnable() {
            @Override
            public void run() {
                // Runs later on the UI thread and fills the field only when the range has been
                // set. The check is on rangeStart even though this field shows rangeEnd. setText
                // fires the watcher above, which adds the suffix and saves.
                if(rangeStart != -1){
                    ((EditText)inflated.findViewById(R.id.maximum_range)).setText(rangeEnd+ "");
                }
            }
        });

        ((EditText)inflated.findViewById(R.id.minimum_range)).addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // The same as the maximum field, but it writes rangeStart, with empty text
                // counting as 0.
                if(rawValue(s.toString()).equals("")){
                    rangeStart = Integer.parseInt(rawValue("0"));
                    parseEdittext(inflated.findViewById(R.id.minimum_range), s.toString());
                    updateStatus();
                }else {
                    rangeStart = Integer.parseInt(rawValue(s.toString()));
                    parseEdittext(inflated.findViewById(R.id.minimum_range), s.toString());
                    updateStatus();
                }

            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        ((EditText)inflated.findViewById(R.id.minimum_range)).post(new Runnable() {
            @Override
            public void run() {
                // Posted like the maximum field, so setText fires the watcher, which adds the
                // suffix and saves.
                if(rangeStart != -1){
                    ((EditText)inflated.findViewById(R.id.minimum_range)).setText(rangeStart+ "");
                }
            }
        });


        //Color picker stuff
        //color1 = colorStart
        //color2 = colorEnd
        //color_fixed = colorFixed

        ColorPickerDialog colorStartDialog = new ColorPickerDialog(context, this, null);
        // All three dialogs report to this object's onClosed. The openDialog value set in each
        // click handler tells onClosed which color was being picked.
        ColorPickerDialog colorEndDialog = new ColorPickerDialog(context, this, null);
        ColorPickerDialog colorFixedDialog = new ColorPickerDialog(context, this, null);

            inflated.findViewById(R.id.color1).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Must be set before show, because onClosed reads it to choose colorStart and
                    // imageView2.
                    openDialog = 1;
                    colorStartDialog.show(colorStart);
                }
            });
            inflated.findViewById(R.id.color2).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Sets the code for colorEnd and imageView3.
                    openDialog = 2;

                    colorEndDialog.show(colorEnd);
                }
            });

            inflated.findViewById(R.id.color_fixed).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Sets the code for colorFixed and imageView1.
                    openDialog = 3;

                    colorFixedDialog.show(colorFixed);
                }
            });


            ((AppCompatSeekBar)inflated.findViewById(R.id.spin_speed_seekbar)).setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // The progress is saved as the speed with no scaling. The listener is attached
                    // before setProgress, so setting the stored value also goes through here.
                    spin_speed = progress;
                    save();
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {

                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {

                }
            });

            ((AppCompatSeekBar)inflated.findViewById(R.id.spin_speed_seekbar)).setProgress(spin_speed);

            ((AppCompatSeekBar)inflated.findViewById(R.id.pulse_speed_seekbar)).setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // Works the same as the spin seekbar, for pulse_speed.
                    pulse_speed = progress;
                    save();
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {

                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {

                }
            });

            ((AppCompatSeekBar)inflated.findViewById(R.id.pulse_speed_seekbar)).setProgress(pulse_speed);

            ((Switch)inflated.findViewById(R.id.spin_switch)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // The listener is attached before setChecked, so the stored state can set the
                    // section's visibility. A CompoundButton calls this only when its checked
                    // state actually changes.
                    inflated.findViewById(R.id.spin_expandable).setVisibility(isChecked ? View.VISIBLE : View.GONE);
                    spin = isChecked;
                    save();
                }
            });
            ((Switch)inflated.findViewById(R.id.spin_switch)).setChecked(spin);


            ((Switch)inflated.findViewById(R.id.pulse_switch)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // Shows or hides the pulse section in the same way as the spin switch.
                    inflated.findViewById(R.id.pulse_expandable).setVisibility(isChecked ? View.VISIBLE : View.GONE);
                    pulse = isChecked;
                    save();
                }
            });
            ((Switch)inflated.findViewById(R.id.pulse_switch)).setChecked(pulse);


        // updateStatus writes to this view. The text watchers only fire after this point, through
        // user edits or the posted runnables.
        zoneStatus = inflated.findViewById(R.id.zone_range_status);
        // Template for the three previews. Each preview gets its own copy from
        // getConstantState().newDrawable().mutate(), so tinting one copy does not tint the others
        // that would share its state.
        drawable = context.getDrawable(R.drawable.color);
        imageView1 = inflated.findViewById(R.id.imageview1);
        imageView2 = inflated.findViewById(R.id.imageview2);
        imageView3 = inflated.findViewById(R.id.imageview3);


        // SRC_ATOP paints the color only over the drawable's opaque pixels, so each preview keeps
        // the drawable's shape in its zone color.
        PorterDuffColorFilter porterDuffColorFilter = new PorterDuffColorFilter(colorFixed, PorterDuff.Mode.SRC_ATOP);
        PorterDuffColorFilter porterDuffColorFilter1 = new PorterDuffColorFilter(colorStart, PorterDuff.Mode.SRC_ATOP);
        PorterDuffColorFilter porterDuffColorFilter2 = new PorterDuffColorFilter(colorEnd, PorterDuff.Mode.SRC_ATOP);

        Drawable d = drawable.getConstantState().newDrawable().mutate();
        d.setColorFilter(porterDuffColorFilter);
        imageView1.setImageDrawable(d);

        Drawable d1 = drawable.getConstantState().newDrawable().mutate();
        d1.setColorFilter(porterDuffColorFilter1);
        imageView2.setImageDrawable(d1);

        Drawable d2 = drawable.getConstantState().newDrawable().mutate();
        d2.setColorFilter(porterDuffColorFilter2);
        imageView3.setImageDrawable(d2);
        // Saves the zone and shows the summary at once. The range fields can still be empty here,
        // because the posted runnables have not yet filled them.
        updateStatus();
        return inflated;
    }

    Drawable drawable;
    /**
     * 1 means colorStart, 2 means colorEnd and 3 means colorFixed. It stays 0 until a swatch is
     * clicked.
     */
    int openDialog;

    /**
     * Saves first, then builds the summary from the raw field text, so the summary keeps the
     * suffixes, such as "From 0% - 100%".
     */
    public void updateStatus(){
        save();
        zoneStatus.setText("From "+((EditText)inflated.findViewById(R.id.minimum_range)).getText().toString()+ " - "+((EditText)inflated.findViewById(R.id.maximum_range)).getText().toString());
    }

    TextView zoneStatus;

    public void save(){
        if(listener != null){
            listener.onZoneMustBeSaved(this);
        }
    }

    /**
     * Casts the value to Integer and, going by openDialog, updates one color field and its preview
     * with a new tinted copy of the template. owner is not used. save runs even when openDialog
     * matches none of the three codes.
     */
    @Override
    public void onClosed(Setting owner, Object value) {




        if(openDialog == 1){
            colorStart = (Integer)value;
            PorterDuffColorFilter porterDuffColorFilter = new PorterDuffColorFilter((Integer)value, PorterDuff.Mode.SRC_ATOP);

            Drawable d = drawable.getConstantState().newDrawable().mutate();
            d.setColorFilter(porterDuffColorFilter);
            imageView2.setImageDrawable(d);
        }else if(openDialog == 2){
            colorEnd = (Integer)value;
            PorterDuffColorFilter porterDuffColorFilter = new PorterDuffColorFilter((Integer)value, PorterDuff.Mode.SRC_ATOP);

            Drawable d = drawable.getConstantState().newDrawable().mutate();
            d.setColorFilter(porterDuffColorFilter);
            imageView3.setImageDrawable(d);
        }else if(openDialog == 3){
            colorFixed = (Integer)value;
            PorterDuffColorFilter porterDuffColorFilter = new PorterDuffColorFilter((Integer)value, PorterDuff.Mode.SRC_ATOP);

            Drawable d = drawable.getConstantState().newDrawable().mutate();
            d.setColorFilter(porterDuffColorFilter);
            imageView1.setImageDrawable(d);
        }
        save();
    }
}
