package com.gallalin.holepunchcameraeffects.Lighting;

import com.gallalin.holepunchcameraeffects.EffectView;
import com.gallalin.holepunchcameraeffects.Settings.Zone;
import com.gallalin.holepunchcameraeffects.Settings.ZoneManager;
import com.gallalin.holepunchcameraeffects.Utils.PreferenceManager;

/**
 * Picks the stored zone of an indicator (battery level, temperature) whose range holds a value,
 * and what it paints there.
 */
public class ZoneStream {

    String indicator;
    PreferenceManager preferenceManager;
    EffectView view;
    ZoneManager zoneManager;

    public ZoneStream(String indicator, PreferenceManager preferenceManager, EffectView view, ZoneManager zoneManager) {
        this.indicator = indicator;
        this.preferenceManager = preferenceManager;
        this.view = view;
        this.zoneManager = zoneManager;
    }

    public void updateView(EffectView view) {
        this.view = view;
    }

    /**
     * A fixed zone paints its colour or its gradient; a fading one moves from its start to its end
     * appearance across the range. No zone in range gives colour 0 and no gradient.
     */
    public ZoneColor color(int value, EffectView view) {
        ZoneColor zoneColor = new ZoneColor();
        for (Zone zone : zoneManager.getZones(preferenceManager, indicator)) {
            if (zone == null || !zone.isInRange(value)) continue;
            zoneColor.zone = zone;
            EffectView.EffectGradient gradients = view.effectGradientAccessor;
            String id = String.valueOf(zone.getId());
            if (zone.getType() == Zone.TYPE_FADE) {
                float weight = zone.getWeight(value);
                boolean startGradient = zone.getAppearanceStart() == Zone.TYPE_GRADIENT;
                boolean endGradient = zone.getAppearanceEnd() == Zone.TYPE_GRADIENT;
                if (startGradient && endGradient) {
                    zoneColor.gradient = gradients.merge(id + "_style1", id + "_style2", weight).primary;
                } else if (startGradient) {
                    zoneColor.gradient = gradients.merge(id + "_style1", zone.getColorEnd(), weight).primary;
                } else if (endGradient) {
                    zoneColor.gradient = gradients.merge(zone.getColorStart(), id + "_style2", weight).primary;
                } else {
                    zoneColor.color = zone.getColorWithinZone(value);
                }
            } else if (zone.getAppearanceFixed() == Zone.TYPE_GRADIENT) {
                zoneColor.gradient = gradients.withColors(id + "_fixed", true).primary;
            } else {
                zoneColor.color = zone.getColorFixed();
            }
            return zoneColor;
        }
        return zoneColor;
    }
}
