package com.gallalin.holepunchcameraeffects.Lighting;

import android.Manifest;
import android.content.pm.PackageManager;
import android.media.audiofx.Visualizer;

import androidx.core.content.ContextCompat;

import com.gallalin.holepunchcameraeffects.EffectView;
import com.gallalin.holepunchcameraeffects.Utils.PreferenceManager;
import com.gallalin.holepunchcameraeffects.Utils.StaticMethods;

/**
 * The loudness of what the phone plays, read by a Visualizer on the output mix (session 0),
 * drives colour, thickness and speed. The Visualizer needs RECORD_AUDIO.
 */
public class MusicStream implements Visualizer.OnDataCaptureListener {

    static final int CAPTURE_SIZE = 256;
    static final float MAX_ADDED_THICKNESS = 12f;
    static final float MAX_ADDED_SPEED = 10f;

    PreferenceManager preferenceManager;
    EffectView view;
    Visualizer visualizer;
    public boolean stopped = true;
    /** 0 (silence) to 1 (loud), from the last waveform. */
    float level;

    public MusicStream(PreferenceManager preferenceManager, EffectView view) {
        this.preferenceManager = preferenceManager;
        this.view = view;
    }

    public void updateView(EffectView view) {
        this.view = view;
    }

    public void tryStartVisualizer() {
        if (ContextCompat.checkSelfPermission(view.getContext(), Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        try {
            if (visualizer == null) {
                visualizer = new Visualizer(0);
                visualizer.setCaptureSize(CAPTURE_SIZE);
                visualizer.setDataCaptureListener(this, Visualizer.getMaxCaptureRate() / 2, true, false);
            }
            visualizer.setEnabled(true);
            stopped = false;
        } catch (RuntimeException e) {
            e.printStackTrace();
            visualizer = null;
        }
    }

    /**
     * release frees the Visualizer; otherwise it is only paused.
     */
    public void stopVisualizer(boolean release) {
        stopped = true;
        level = 0;
        if (visualizer == null) return;
        visualizer.setEnabled(false);
        if (release) {
            visualizer.release();
            visualizer = null;
        }
    }

    /**
     * Waveform samples are unsigned 8 bit around 128; the level is twice their RMS, at most 1.
     */
    @Override
    public void onWaveFormDataCapture(Visualizer visualizer, byte[] waveform, int samplingRate) {
        if (waveform == null || waveform.length == 0) return;
        double sum = 0;
        for (byte sample : waveform) {
            int centered = (sample & 0xFF) - 128;
            sum += centered * centered;
        }
        level = (float) Math.min(1.0, 2.0 * Math.sqrt(sum / waveform.length) / 128.0);
    }

    @Override
    public void onFftDataCapture(Visualizer visualizer, byte[] fft, int samplingRate) {
    }

    /** From color1 in silence to color2 at full level. */
    public int getColorOverride(int color1, int color2) {
        return StaticMethods.blend(color1, color2, level);
    }

    /** The colour, its alpha scaled by the level. */
    public int getColor(int color) {
        return StaticMethods.blend(color & 0x00FFFFFF, color, level);
    }

    public float getThickness() {
        return level * MAX_ADDED_THICKNESS;
    }

    public float getSpeed() {
        return level * MAX_ADDED_SPEED;
    }
}
