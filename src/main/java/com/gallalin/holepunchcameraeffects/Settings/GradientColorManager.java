/*
 * Keeps the colours of one gradient at a time in a single preference string, chosen by
 * setGradientId, and hands them out as GradientColor objects. Each read parses that string into a
 * TreeMap ordered by id. Each write reads it again, changes one entry and writes the whole string
 * back, so nothing is cached between calls. Colours from getGradientColors get the listener from
 * setListener, so setListener must be called first.
 */
package com.gallalin.holepunchcameraeffects.Settings;

import android.content.Context;

import com.gallalin.holepunchcameraeffects.Utils.PreferenceManager;

import java.util.Map;
import java.util.TreeMap;

/**
 * Stores the colours of each gradient as "id:colour" pairs under gradientId + "_gradient_colors",
 * and its type (0 linear, 1 sweep, 2 none) under gradientId + "_effect_gradient_type".
 */
public class GradientColorManager {

    Context context;
    String gradientId = "default";
    GradientColor.GradientColorChangedListener listener;

    public GradientColorManager(Context context) {
        this.context = context;
    }

    public void setGradientId(String gradientId) {
        this.gradientId = gradientId;
    }

    public void setListener(GradientColor.GradientColorChangedListener listener) {
        this.listener = listener;
    }

    public int getGradientType(PreferenceManager preferenceManager) {
        return preferenceManager.fetchValue(gradientId + "_effect_gradient_type", 0);
    }

    /**
     * Example: "1:-1;3:-16777216" gives {1=-1, 3=-16777216}, ARGB ints stored as signed decimals.
     * An empty preference splits into one empty piece, which is skipped. A pair without a colon or
     * a number throws, as nothing catches it.
     */
    Map<Integer, Integer> storedColors(PreferenceManager preferenceManager) {
        Map<Integer, Integer> colors = new TreeMap<>();
        for (String pair : preferenceManager.fetchValue(gradientId + "_gradient_colors", "").split(";")) {
            if (pair.isEmpty()) continue;
            String[] parts = pair.split(":");
            colors.put(Integer.parseInt(parts[0]), Integer.parseInt(parts[1]));
        }
        return colors;
    }

    /**
     * Writes the pairs in ascending id order, joined by semicolons with none at the end.
     */
    void storeColors(PreferenceManager preferenceManager, Map<Integer, Integer> colors) {
        StringBuilder builder = new StringBuilder();
        for (Map.Entry<Integer, Integer> entry : colors.entrySet()) {
            if (builder.length() > 0) builder.append(";");
            builder.append(entry.getKey()).append(":").append(entry.getValue());
        }
        preferenceManager.storeValue(gradientId + "_gradient_colors", builder.toString());
    }

    /**
     * Indexed by id: entry 0, and the places of deleted colours, are null.
     */
    public GradientColor[] getGradientColors(PreferenceManager preferenceManager) {
        // Example: ids 1 and 3 give an array of length 4, [null, colour 1, null, colour 3]. No
        // stored colours give length 1 with only null.
        Map<Integer, Integer> colors = storedColors(preferenceManager);
        int highest = 0;
        for (int id : colors.keySet()) highest = Math.max(highest, id);
        GradientColor[] gradientColors = new GradientColor[highest + 1];
        for (Map.Entry<Integer, Integer> entry : colors.entrySet()) {
            GradientColor color = new GradientColor(entry.getKey(), entry.getValue());
            // Every colour shares the one listener set on this manager, which may be null.
            color.listener = listener;
            gradientColors[entry.getKey()] = color;
        }
        return gradientColors;
    }

    /**
     * Adds the colour, or replaces the stored one of the same id.
     */
    public void addColor(PreferenceManager preferenceManager, GradientColor color) {
        // An id already present keeps its place and only its colour changes.
        Map<Integer, Integer> colors = storedColors(preferenceManager);
        colors.put(color.getId(), color.getColor());
        storeColors(preferenceManager, colors);
    }

    public void updateColor(PreferenceManager preferenceManager, GradientColor color) {
        addColor(preferenceManager, color);
    }

    public boolean containsColor(PreferenceManager preferenceManager, int id) {
        return storedColors(preferenceManager).containsKey(id);
    }

    /**
     * Removing an id that is not stored rewrites the same string.
     */
    public void removeColor(PreferenceManager preferenceManager, int id) {
        Map<Integer, Integer> colors = storedColors(preferenceManager);
        colors.remove(id);
        storeColors(preferenceManager, colors);
    }
}
