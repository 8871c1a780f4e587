package com.gallalin.holepunchcameraeffects.Lighting;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.gallalin.holepunchcameraeffects.EffectView;
import com.gallalin.holepunchcameraeffects.Utils.PreferenceManager;
import com.gallalin.holepunchcameraeffects.Utils.StaticMethods;

/**
 * An animation between the effect's colour and the stream's colour. While started, a frame loop
 * notes the time of each frame and has the view rebuild its shaders; color() only reads that
 * time, so every call within one frame answers the same.
 */
public class IndicatorStream {

    static final long FRAME_MS = 33;

    int color;
    PreferenceManager preferenceManager;
    EffectView view;
    public boolean stopped = true;
    long startTime;
    long frameTime;
    Handler handler = new Handler(Looper.getMainLooper());

    Runnable frame = new Runnable() {
        @Override
        public void run() {
            frameTime = SystemClock.uptimeMillis();
            view.updateShader();
            handler.postDelayed(this, FRAME_MS);
        }
    };

    public IndicatorStream(int color, PreferenceManager preferenceManager, EffectView view) {
        this.color = color;
        this.preferenceManager = preferenceManager;
        this.view = view;
    }

    public void updateView(EffectView view) {
        this.view = view;
    }

    public void start() {
        if (!stopped) return;
        stopped = false;
        startTime = frameTime = SystemClock.uptimeMillis();
        handler.post(frame);
    }

    public void stop() {
        stopped = true;
        handler.removeCallbacks(frame);
    }

    /**
     * Length of one cycle in ms: speed 16 (the default) gives 1.25 s.
     */
    float cycle(float speed) {
        return 20000f / Math.max(speed, 1f);
    }

    /**
     * 0 at the start of each cycle, 1 half way, 0 again at its end.
     */
    float wave(float speed) {
        float position = ((frameTime - startTime) % cycle(speed)) / cycle(speed);
        return (float) (1 - Math.cos(2 * Math.PI * position)) / 2f;
    }

    /**
     * mode 0 fades smoothly, mode 1 blinks. With Color.TRANSPARENT as the stream colour only the
     * alpha pulses that matters to the caller.
     */
    public int color(int baseColor, int mode, float speed) {
        float amount = wave(speed);
        if (mode == 1) amount = amount < 0.5f ? 0f : 1f;
        return StaticMethods.blend(baseColor, color, amount);
    }
}
