package com.gallalin.holepunchcameraeffects.Lighting;

import android.graphics.Color;

import com.gallalin.holepunchcameraeffects.EffectView;
import com.gallalin.holepunchcameraeffects.Utils.PreferenceManager;
import com.gallalin.holepunchcameraeffects.Utils.StaticMethods;

import java.util.List;

/**
 * Shows the colours of the current notifications one after another: each fades in from the base
 * colour and out again over one cycle.
 */
public class NotificationStream extends IndicatorStream {

    public NotificationStream(PreferenceManager preferenceManager, EffectView view) {
        super(Color.TRANSPARENT, preferenceManager, view);
    }

    public ZoneColor color(List<Object> colors, int baseColor, float speed) {
        ZoneColor zoneColor = new ZoneColor();
        zoneColor.color = baseColor;
        if (!colors.isEmpty()) {
            int index = (int) ((frameTime - startTime) / cycle(speed)) % colors.size();
            zoneColor.color = StaticMethods.blend(baseColor, (Integer) colors.get(index), wave(speed));
        }
        return zoneColor;
    }
}
