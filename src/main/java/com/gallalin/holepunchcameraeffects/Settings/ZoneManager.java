/*
 * Keeps each indicator's zones as one string in preferences, with the zones joined by SEPARATOR
 * under "zones_" plus the indicator. Each change reads the whole list back, edits it and writes it
 * all again. addZone uses the zone's own indicator, while containsZone and removeZone use
 * currentIndicator, which must be set before they are called. Zone.toString must not contain ";",
 * or a stored zone would be split into two pieces.
 */
package com.gallalin.holepunchcameraeffects.Settings;

import com.gallalin.holepunchcameraeffects.Utils.PreferenceManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Stores the zones of each indicator, one Zone.toString a zone, under "zones_" + indicator.
 */
public class ZoneManager {

    /**
     * Together with OVERHEAT, these give the keys "zones_battery" and "zones_overheat".
     */
    public static final String BATTERY = "battery";
    public static final String OVERHEAT = "overheat";
    static final String SEPARATOR = ";";

    /** The indicator whose zones the zone editor shows. */
    public String currentIndicator;
    /**
     * Handed to every zone that getZones reads back.
     */
    Zone.ZoneChangedListener listener;

    public void setListener(Zone.ZoneChangedListener listener) {
        this.listener = listener;
    }

    /**
     * The zones read back get this manager's listener, so that their edits are saved.
     */
    public Zone[] getZones(PreferenceManager preferenceManager, String indicator) {
        List<Zone> zones = new ArrayList<>();
        // A missing key reads as "", which splits into one empty piece; that piece is skipped, so
        // the result is no zones.
        for (String stored : preferenceManager.fetchValue("zones_" + indicator, "").split(SEPARATOR)) {
            if (stored.isEmpty()) continue;
            Zone zone = Zone.fromString(stored, indicator);
            zone.listener = listener;
            zones.add(zone);
        }
        return zones.toArray(new Zone[0]);
    }

    void storeZones(PreferenceManager preferenceManager, String indicator, List<Zone> zones) {
        StringBuilder builder = new StringBuilder();
        for (Zone zone : zones) {
            // Puts the separator only between zones; for example, three zones give "A;B;C", and an
            // empty list stores "".
            if (builder.length() > 0) builder.append(SEPARATOR);
            builder.append(zone.toString());
        }
        preferenceManager.storeValue("zones_" + indicator, builder.toString());
    }

    /**
     * Replaces the stored zone of the same id, or adds the zone at the end.
     */
    public void addZone(PreferenceManager preferenceManager, Zone zone) {
        List<Zone> zones = new ArrayList<>();
        boolean replaced = false;
        for (Zone stored : getZones(preferenceManager, zone.indicator)) {
            // Each stored zone with a matching id is swapped for the new one at the same position.
            replaced |= stored.getId() == zone.getId();
            zones.add(stored.getId() == zone.getId() ? zone : stored);
        }
        // A zone with a new id goes at the end.
        if (!replaced) zones.add(zone);
        storeZones(preferenceManager, zone.indicator, zones);
    }

    public void updateZone(PreferenceManager preferenceManager, Zone zone) {
        // Adding and updating are the same operation, because addZone replaces by id.
        addZone(preferenceManager, zone);
    }

    public boolean containsZone(PreferenceManager preferenceManager, int id) {
        for (Zone zone : getZones(preferenceManager, currentIndicator)) {
            if (zone.getId() == id) return true;
        }
        return false;
    }

    public void removeZone(PreferenceManager preferenceManager, int id) {
        List<Zone> zones = new ArrayList<>();
        for (Zone zone : getZones(preferenceManager, currentIndicator)) {
            // Drops every zone with that id; an unknown id rewrites the list unchanged.
            if (zone.getId() != id) zones.add(zone);
        }
        storeZones(preferenceManager, currentIndicator, zones);
    }
}
