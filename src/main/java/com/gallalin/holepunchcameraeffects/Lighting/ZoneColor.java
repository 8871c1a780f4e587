package com.gallalin.holepunchcameraeffects.Lighting;

import android.graphics.Shader;

import com.gallalin.holepunchcameraeffects.Settings.Zone;

/**
 * What an indicator paints: a colour or a gradient, and the zone it came from. Colour 0 with no
 * gradient means that no zone applies.
 */
public class ZoneColor {
    public int color;
    public Shader gradient;
    public Zone zone;
}
