/*
 * Draws a stroked ring or pill around a camera cutout, with an optional glow behind it, and then
 * blanks or fills the cutout itself. Setting broadcasts reach applySettingsChange, which rebuilds
 * the cached thickness, colours, gradient and glow shader and then calls updateShader.
 * updateShader layers the battery, charging, notification, music and overheat overrides on top of
 * those base shaders, applies the pulse alpha and calls invalidate so that onDraw paints with
 * arcPaint and glowPaint. A main-thread runnable turns the gradient matrices about every 33 ms,
 * and a second one times a one-second preview. setInfo must run before any draw, because onDraw
 * and updateShader read info.
 */
package com.gallalin.holepunchcameraeffects;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ComposeShader;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RadialGradient;
import android.graphics.Shader;
import android.graphics.SweepGradient;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

import com.gallalin.holepunchcameraeffects.Lighting.IndicatorStream;
import com.gallalin.holepunchcameraeffects.Lighting.MusicStream;
import com.gallalin.holepunchcameraeffects.Lighting.NotificationStream;
import com.gallalin.holepunchcameraeffects.Lighting.ZoneColor;
import com.gallalin.holepunchcameraeffects.Lighting.ZoneStream;
import com.gallalin.holepunchcameraeffects.Settings.GradientColor;
import com.gallalin.holepunchcameraeffects.Settings.GradientColorManager;
import com.gallalin.holepunchcameraeffects.Settings.ZoneManager;
import com.gallalin.holepunchcameraeffects.Utils.BatteryDataManager;
import com.gallalin.holepunchcameraeffects.Utils.PreferenceManager;
import com.gallalin.holepunchcameraeffects.Utils.StaticMethods;

import java.util.Arrays;
import java.util.List;

/**
 * Acts as the battery listener. The level and temperature callbacks only store values that the
 * next updateShader reads, and the charge callback starts or stops the shared charge stream.
 */
public class EffectView extends View implements BatteryDataManager.OnBatteryDataChangedListener {

    /**
     * White RGB with zero alpha. It is the base colour when the default effect is off (type -1),
     * so nothing shows while the RGB stays white.
     */
    public static final int TRANSPARENT_WHITE = 0x00FFFFFF;

    /**
     * Values onDraw compares against cutoutShape. Any other value makes onDraw draw nothing but
     * the super call.
     */
    public static final int CUTOUT_CIRCLE = 1;
    public static final int CUTOUT_PILL = 2;

    Context context;
    PreferenceManager preferenceManager;
    /**
     * Supplies scale, width, height, viewOrientation and the parentService that holds the streams.
     * It stays null until setInfo, so updateShader and onDraw must not run before that call.
     */
    EffectsConstants.EffectViewInfo info;
    ZoneManager zoneManager = new ZoneManager();
    ColorChangedReceiver colorReceiver;
    SettingsChangedReceiver settingsReceiver;
    GradientColorManager gradientColorManager;
    /**
     * The animation runnable pushes the zone rotation through this instance. Because setZoneMatrix
     * also stores the matrix in lastZoneMatrix, later zone gradients built with withColors or
     * merge start at the same angle.
     */
    public EffectGradient effectGradientAccessor = new EffectGradient();

    BatteryDataManager batteryDataManager;

    /**
     * Set only by kill. The runnable, invalidate, updateShader and onDraw all return early once it
     * is true.
     */
    boolean isDead;
    /**
     * Accumulated angles in degrees that grow without bound. They are cast to int when turned into
     * a rotation matrix.
     */
    float rotation;
    float zoneRotation;
    /**
     * Set from the music stream in updateShader. They are added to the stroke width in onDraw and
     * to the per-frame rotation step in the runnable, and they go back to 0 when their music
     * option is off.
     */
    float addedThickness;
    float addedSpeed;


    /**
     * -1 when default_effect is off, otherwise default_effect_type. Only 1 makes updateShader use
     * the default gradient, and every value takes defaultEffectColor as the arc colour.
     */
    int defaultEffectType;
    /**
     * Computed as strength / 8, truncated, plus 6. The default 50 gives (int) 6.25 + 6 = 12 pixels
     * of extra glow radius.
     */
    int defaultEffectGlowIntensity;
    /**
     * 0 selects the linear shader and 1 the sweep shader. With 2, updateShader picks no arc shader
     * and the runnable stops rotating unless a spinning zone is active.
     */
    int defaultEffectGradientType;

    int defaultEffectColor;
    int defaultEffectGlowColor;
    /**
     * Built only in the applySettingsChange branch for effect types other than -1 and 0, so it may
     * stay null. updateShader reads it only for type 1.
     */
    EffectGradient defaultEffectGradient;
    GlowShader defaultGlowShader;

    int currentAppColor;
    int currentWallpaperColor;

    int orentation;
    /**
     * Stay -1 until the first onDraw. They are then taken once from the canvas and never read
     * again from it.
     */
    int viewWidth = -1;
    int viewHeight = -1;

    /**
     * cutout_thickness / 5 + 10, so the default 50 gives a 20 px stroke. onDraw adds
     * addedThickness to it.
     */
    float arcPaintThickness;

    /**
     * These matrices are kept so that gradients rebuilt later start at the current angle instead
     * of snapping back to zero rotation.
     */
    Matrix lastEffectGradientMatrix;
    Matrix lastZoneMatrix;

    /**
     * cutoutClearer uses CLEAR to punch fully transparent pixels. cutoutBlack fills with opaque
     * black and is also the paint for the lens bitmap.
     */
    Paint cutoutClearer;
    Paint cutoutBlack;
    Paint arcPaint;
    /**
     * demoPaint is a semi-transparent grey stroke, used while demoTime > 0 and no effect is
     * active. updateShader creates glowDemoPaint only while a preview runs.
     */
    Paint demoPaint;
    Paint glowPaint;
    Paint glowDemoPaint;
    int cutoutShape;
    /**
     * Milliseconds left in the preview. Zero or less means no preview.
     */
    int demoTime = 0;

    /**
     * Decoded on the first draw of a cutout and scaled to a square of side (int) rx * 2. It is
     * kept afterwards, even if the view size changes.
     */
    Bitmap cameraLens;
    /**
     * Counts the preview down by 30 ms per post. From 1000 it reaches 10 after 33 runs and -20 on
     * the 34th, about one second. That last run calls updateShader while demoTime is already
     * non-positive, so glowDemoPaint is dropped before the counter is reset to 0.
     */
    Runnable demoRunnable = new Runnable() {
        @Override
        public void run() {
            demoTime -= 30;
            if(demoTime > 0) {
                handler.postDelayed(this, 30);
            } else {
                updateShader();
                demoTime = 0;
            }
        }
    };

    /**
     * Fed by the battery callbacks. batteryTemp is already divided by ten.
     */
    int batteryLevel;
    int batteryTemp;

    /**
     * Hue in degrees, kept within 0 to 360, that the rainbow music mode advances.
     */
    float progress = 0;

    /**
     * lastTime drives rotation and 0 means the first frame has not happened yet. lastTime2 drives
     * the rainbow music hue, likewise.
     */
    long lastTime;
    long lastTime2;
    /**
     * Both runnables post here on the main looper, so animation steps, updateShader and onDraw all
     * run on the UI thread.
     */
    Handler handler = new Handler(Looper.getMainLooper());

    /**
     * Keeps a second post chain from starting. It is set true on every run and false whenever the
     * chain ends without reposting.
     */
    boolean animateRunnableIsRunning = false;

    /**
     * Cleared at the start of every updateShader and set again only by an active zone that spins.
     * rotateZoneSpeed keeps the last spinning zone's speed.
     */
    boolean inRotateZone = false;
    int rotateZoneSpeed = 0;

    /**
     * Set by updateShader when any override source shows something. onDraw then uses the real
     * paints instead of the preview paints.
     */
    boolean activeEffect;
    /**
     * One animation step. It ends the chain when the view is dead or disabled, waits for a shader,
     * advances the angles by elapsed time and reposts itself every 33 ms. When rotation is off it
     * resets the angle to zero and stops.
     */
    Runnable animateRunnable = new Runnable() {
        @Override
        public void run() {

            animateRunnableIsRunning = true;

            if(isDead) {
                animateRunnableIsRunning = false;
                return;
            }

            // With the chain ended, rotation only resumes when setInfo, a default_rotate change or
            // a spinning zone in updateShader calls run again.
            if(!preferenceManager.fetchValue("enabled", false)) {
                animateRunnableIsRunning = false;
                return;
            }

            if(preferenceManager.fetchValue("default_rotate", false) || inRotateZone) {
                if(defaultEffectGradientType != 2 || inRotateZone) {

                    // No shader has been built yet, so the step keeps polling at 33 ms without
                    // advancing the angle.
                    if(arcPaint.getShader() == null) {
                        handler.postDelayed(this, 33);
                        return;
                    }

                    // On the first frame the elapsed time is zero, so the angle does not jump.
                    if(lastTime == 0) {
                        lastTime = System.currentTimeMillis();
                    }

                    // The step is elapsed ms / 33 times (speed / 10 + addedSpeed). With speed 50,
                    // addedSpeed 0 and a 33 ms frame that is 1 × 5 = 5 degrees, and the max(...,
                    // 1) keeps a floor of 0.1 degree per 33 ms.
                    rotation += (System.currentTimeMillis() - lastTime) * 1f/33f * (Math.max(preferenceManager.fetchValue("default_rotate_speed", 50), 1)/10f + addedSpeed);
                    zoneRotation += (System.currentTimeMillis() - lastTime) * 1f/33f * (Math.max(rotateZoneSpeed, 1)/10f + addedSpeed);
                    lastTime = System.currentTimeMillis();

                    // Rotates about the view centre. setLocalMatrix also stores the matrix in
                    // lastEffectGradientMatrix for gradients rebuilt later.
                    if(defaultEffectGradient != null) {
                        Matrix m = new Matrix();
                        m.setRotate((int) rotation, 1f * info.width / 2, 1f * info.height / 2);
                        defaultEffectGradient.setLocalMatrix(m);
                    }

                    if(inRotateZone) {
                        Matrix m = new Matrix();
                        m.setRotate((int) zoneRotation, 1f * info.width / 2, 1f * info.height / 2);
                        effectGradientAccessor.setZoneMatrix(m);
                    }

                    // The shaders must be recomposed, because updateShader wraps them in new
                    // ComposeShaders that carry the matrix just set.
                    updateShader();

                    invalidate();

                } else {
                    // Gradient type 2 with no spinning zone resets the angle once, then keeps
                    // polling, so that a later switch of type or a spinning zone resumes at once.
                    // zoneRotation is not reset here.
                    if(rotation != 0 || rotateZoneSpeed != 0) {
                        rotation = rotateZoneSpeed = 0;
                        Matrix m = new Matrix();
                        m.setRotate((int) rotation, 1f * info.width / 2, 1f * info.height / 2);
                        if(defaultEffectGradient != null) {
                            defaultEffectGradient.setLocalMatrix(m);
                        }
                        effectGradientAccessor.setZoneMatrix(m);

                        updateShader();
                    }
                    handler.postDelayed(this, 33);
                    return;
                }
            } else {
                // With rotation fully off, both gradients return to zero rotation and the chain
                // stops. It is restarted only by an explicit run().
                rotation = 0;
                rotateZoneSpeed = 0;
                Matrix m = new Matrix();
                m.setRotate((int) rotation, 1f * info.width / 2, 1f * info.height / 2);
                if(defaultEffectGradient != null) {
                    defaultEffectGradient.setLocalMatrix(m);
                }
                effectGradientAccessor.setZoneMatrix(m);

                updateShader();

                animateRunnableIsRunning = false;
                return;
            }

            handler.postDelayed(this, 33);
        }
    };

    /**
     * All four constructors forward to init, so each inflation path registers the receivers and
     * sets up the paints.
     */
    public EffectView(Context context) {
        super(context);
        init(context);
    }

    public EffectView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public EffectView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    public EffectView(Context context, AttributeSet attrs, int defStyle, int defStyleRes) {
        super(context, attrs, defStyle, defStyleRes);
        init(context);
    }

    /**
     * Reads the thickness and glow settings early but builds no shader, because info is still
     * null. The two receivers stay registered with this context until kill unregisters them.
     */
    private void init(Context context) {
        this.context = context;
        preferenceManager = new PreferenceManager(context);
        gradientColorManager = new GradientColorManager(context);

        this.colorReceiver = new ColorChangedReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.gallalin.common_base.COLOR_CHANGED");
        filter.addAction("com.gallalin.common_base.WALLPAPER_CHANGED");
        context.registerReceiver(colorReceiver, filter);

        this.settingsReceiver = new SettingsChangedReceiver();
        IntentFilter filter2 = new IntentFilter();
        filter2.addAction("com.gallalin.holepunchcameraeffects.SETTINGS_CHANGED");
        // From API 33 a receiver must declare whether it is exported. The settings receiver is
        // registered as not exported, so only this app's own broadcasts reach it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            context.registerReceiver(settingsReceiver, filter2, Context.RECEIVER_NOT_EXPORTED);
        } else {
            context.registerReceiver(settingsReceiver, filter2);
        }

        arcPaint = new Paint();
        demoPaint = new Paint();
        glowPaint = new Paint();
        cutoutClearer = new Paint();
        cutoutBlack = new Paint();
        glowPaint.setAntiAlias(true);

        // Same formula as in applySettingsChange. The default 50 gives 50 / 5 + 10 = 20.
        arcPaintThickness = preferenceManager.fetchValue("cutout_thickness", 50) * 1f / 5f + 10f;

        arcPaint.setStyle(Paint.Style.STROKE);
        arcPaint.setAntiAlias(true);
        demoPaint.setStyle(Paint.Style.STROKE);
        demoPaint.setAntiAlias(true);
        demoPaint.setColor(0xBB888888);
        cutoutClearer.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
        cutoutClearer.setAntiAlias(true);
        cutoutBlack.setColor(Color.BLACK);
        cutoutBlack.setAntiAlias(true);
        defaultEffectGlowIntensity = (int)(preferenceManager.fetchValue("default_glow_strength", 50) * 1f / 8f) + 6;
        // Passed through getDynamicColor, so the auto or wallpaper options for the glow colour
        // take effect before the first settings pass.
        defaultEffectGlowColor = getDynamicColor(preferenceManager.fetchValue("default_glow_color", 0xFFFFFFFF), "default_glow_color"); // white default
        setBackgroundColor(0x00000000);
    }

    /**
     * Streams live on the parent service, so each one is created once and later views are only
     * re-pointed at it via updateView, which keeps its state. They must exist before
     * applySettingsChange("all") runs updateShader, and batteryDataManager must exist because
     * "all" calls forceUpdate.
     */
    public void setInfo(EffectsConstants.EffectViewInfo info) {

        this.info = info;

        if(info.parentService.chargeStream == null) {
            info.parentService.chargeStream = new IndicatorStream(Color.GREEN, preferenceManager, EffectView.this);
        } else {
            info.parentService.chargeStream.updateView(EffectView.this);
        }

        if(info.parentService.batteryStream == null) {
            info.parentService.batteryStream = new ZoneStream(ZoneManager.BATTERY, preferenceManager, EffectView.this, new ZoneManager());
        } else {
            info.parentService.batteryStream.updateView(EffectView.this);
        }

        if(info.parentService.tempStream == null) {
            info.parentService.tempStream = new ZoneStream(ZoneManager.OVERHEAT, preferenceManager, EffectView.this, new ZoneManager());
        } else {
            info.parentService.tempStream.updateView(EffectView.this);
        }

        if(info.parentService.musicPulseStream == null) {
            info.parentService.musicPulseStream = new MusicStream(preferenceManager, EffectView.this);
        } else {
            info.parentService.musicPulseStream.updateView(EffectView.this);
        }

        if(info.parentService.notificationStream == null) {
            info.parentService.notificationStream = new NotificationStream(preferenceManager, EffectView.this);
        } else {
            info.parentService.notificationStream.updateView(EffectView.this);
        }

        if(info.parentService.pulseStream == null) {
            info.parentService.pulseStream = new IndicatorStream(Color.TRANSPARENT, preferenceManager, EffectView.this);
            // Only the pulse stream is started here. The charge stream is started and stopped by
            // onChargeStateChanged.
            info.parentService.pulseStream.start();
        } else {
            info.parentService.pulseStream.updateView(EffectView.this);
        }

        batteryDataManager = new BatteryDataManager(context, this);

        applySettingsChange("all");

        if(!animateRunnableIsRunning) {
            animateRunnable.run();
        }
    }

    /**
     * Builds a glow shader from radial gradients that each stay at the glow colour out to 80% of
     * their radius and fade to transparent at the edge. It reads arcPaint's current stroke width
     * and the glow colour and intensity, so applySettingsChange rebuilds it after those change.
     */
    class GlowShader {

        Shader base;

        GlowShader(EffectsConstants.EffectViewInfo info) {

            // Limits padding to less than half the shorter side. A 300×100 view allows at most 49.
            int padding = (int) (StaticMethods.paddingAmount * info.scale);

            /* Prevents padding from exceeding half of the view size in both dimensions */
            padding = Math.min(padding, Math.min(info.height, info.width) / 2 - 1);



            // In portrait this is (height − 2p) / 2 + p, about half the short side. With height
            // 100, width 300 and p 10 it is 50, and upperBarGlowBottom is 300 − 50 = 250, so the
            // glow centres lie half a short side in from each end.
            int lowerBarGlowTop = (((info.viewOrientation == 0) ? info.height : info.width) - padding * 2)/2+padding; // y at which horizontal bars of bound should start
            int upperBarGlowBottom = ((info.viewOrientation == 0) ? info.width : info.height) - lowerBarGlowTop;


            Log.d("EffectView", "Info Height: " + info.height);
            Log.d("EffectView", "Info Width: " + info.width);
            Log.d("EffectView", "Padding: " + padding);
            // Example: (100 / 2) − 10 = 40. With a 20 px stroke (half is 10) and intensity 12,
            // realRadius is 62, and each gradient radius is 40 + 10 + 62 = 112, solid out to 89.6.
            int radius = (int) ((((info.viewOrientation == 0) ? info.height : info.width) * 1f / 2f) - padding);
            float adjustBiggerBy = arcPaint.getStrokeWidth() / 2f; // Adjust glow distance by half of stroke width
            int glowColor = Color.argb(Color.alpha(defaultEffectGlowColor), Color.red(defaultEffectGlowColor), Color.green(defaultEffectGlowColor), Color.blue(defaultEffectGlowColor));
            int transparentGlowColor = Color.argb(0, Color.red(defaultEffectGlowColor), Color.green(defaultEffectGlowColor), Color.blue(defaultEffectGlowColor));

            Log.d("EffectView", "Radius: " + radius);
            Log.d("EffectView", "Half Stroke: " + adjustBiggerBy);
            Log.d("EffectView", "Default Effect Glow Intensity: " + defaultEffectGlowIntensity);

            float realRadius = radius + adjustBiggerBy + defaultEffectGlowIntensity;

            Log.d("EffectView", "Calculated Radius: " + realRadius);

            // RadialGradient rejects a radius that is not positive, so the value is kept at 1 or
            // more.
            realRadius = Math.max(realRadius, 1f);

            // For a long cutout five gradients are merged along the long axis: at both ends, the
            // middle and the two quarter points. With 50 and 250 that is 50, 250, 150, 100 and
            // 200. DST_OVER keeps each earlier layer on top, so the union of the circles glows.
            if(upperBarGlowBottom - lowerBarGlowTop > 5) { // horizontal glow bars are big enough for horizontal radial gradient

                // Portrait spreads the centres along x at y = height / 2. Landscape spreads them
                // along y at x = width / 2.
                if(info.viewOrientation == 0) { // portrait

                    base =
                            new ComposeShader(
                            new ComposeShader(
                            new ComposeShader(
                            new ComposeShader(
                                        new RadialGradient(lowerBarGlowTop, info.height * 1f / 2f, radius + adjustBiggerBy + realRadius, new int[]{glowColor, transparentGlowColor}, new float[]{0.8f, 1f}, Shader.TileMode.CLAMP),
                                        new RadialGradient(upperBarGlowBottom, info.height * 1f / 2f, radius + adjustBiggerBy + realRadius, new int[]{glowColor, transparentGlowColor}, new float[]{0.8f, 1f}, Shader.TileMode.CLAMP),
                                PorterDuff.Mode.DST_OVER),
                                        new RadialGradient(lowerBarGlowTop + (upperBarGlowBottom - lowerBarGlowTop) / 2, info.height * 1f / 2f, radius + adjustBiggerBy + realRadius, new int[]{glowColor, transparentGlowColor}, new float[]{0.8f, 1f}, Shader.TileMode.CLAMP),
                                    PorterDuff.Mode.DST_OVER),
                                    new RadialGradient(lowerBarGlowTop + (upperBarGlowBottom - lowerBarGlowTop) / 4, info.height * 1f / 2f, radius + adjustBiggerBy + realRadius, new int[]{glowColor, transparentGlowColor}, new float[]{0.8f, 1f}, Shader.TileMode.CLAMP),
                                    PorterDuff.Mode.DST_OVER),
                                    new RadialGradient(upperBarGlowBottom - (upperBarGlowBottom - lowerBarGlowTop) / 4, info.height * 1f / 2f, radius + adjustBiggerBy + realRadius, new int[]{glowColor, transparentGlowColor}, new float[]{0.8f, 1f}, Shader.TileMode.CLAMP),
                                PorterDuff.Mode.DST_OVER);

                } else { // landscape
                    base =
                        new ComposeShader(
                        new ComposeShader(
                        new ComposeShader(
                            new ComposeShader(
                                    new RadialGradient(info.width * 1f / 2f, lowerBarGlowTop, radius + adjustBiggerBy + realRadius, new int[]{glowColor, transparentGlowColor}, new float[]{0.8f, 1f}, Shader.TileMode.CLAMP),
                                    new RadialGradient(info.width * 1f / 2f, upperBarGlowBottom, radius + adjustBiggerBy + realRadius, new int[]{glowColor, transparentGlowColor}, new float[]{0.8f, 1f}, Shader.TileMode.CLAMP),
                                PorterDuff.Mode.DST_OVER),
                                    new RadialGradient(info.width * 1f / 2f, lowerBarGlowTop + (upperBarGlowBottom - lowerBarGlowTop) / 2, radius + adjustBiggerBy + realRadius, new int[]{glowColor, transparentGlowColor}, new float[]{0.8f, 1f}, Shader.TileMode.CLAMP),
                                PorterDuff.Mode.DST_OVER),
                                new RadialGradient(info.width * 1f / 2f, lowerBarGlowTop + (upperBarGlowBottom - lowerBarGlowTop) / 4, radius + adjustBiggerBy + realRadius, new int[]{glowColor, transparentGlowColor}, new float[]{0.8f, 1f}, Shader.TileMode.CLAMP),
                                PorterDuff.Mode.DST_OVER),
                                new RadialGradient(info.width * 1f / 2f, upperBarGlowBottom - (upperBarGlowBottom - lowerBarGlowTop) / 4, radius + adjustBiggerBy + realRadius, new int[]{glowColor, transparentGlowColor}, new float[]{0.8f, 1f}, Shader.TileMode.CLAMP),
                            PorterDuff.Mode.DST_OVER);

                }

            } else {
                // Short span, such as a round cutout: a single gradient. For a square view both of
                // its coordinates equal the centre.
                base = new RadialGradient(info.height * 1f / 2f, lowerBarGlowTop, radius + adjustBiggerBy + realRadius, new int[] {glowColor, transparentGlowColor}, new float[] {0.8f, 1f}, Shader.TileMode.CLAMP);
            }

        }
    }

    /**
     * withColors fills linear, sweep and primary, while the merge methods fill only primary. So
     * setLocalMatrix suits withColors results only, and setZoneMatrix accepts either.
     */
    public class EffectGradient {

        public Shader linear;
        public Shader sweep;

        public Shader primary;

        /**
         * The stored colours in order, without the places of deleted ones; entry 0 stays null.
         */
        GradientColor[] withoutGaps(GradientColor[] gColors) {
            GradientColor[] colors = new GradientColor[1];
            // Example: {null, A, null, B} becomes {null, A, B}, growing by one slot per non-null
            // entry.
            for (GradientColor color : gColors) {
                if (color != null) {
                    colors = Arrays.copyOf(colors, colors.length + 1);
                    colors[colors.length - 1] = color;
                }
            }
            return colors;
        }

        /**
         * Changes the shared gradientColorManager's current id as a side effect. Entry 0 of the
         * array is null: only entries from index 1 are copied, each shifted down one slot.
         */
        public EffectGradient withColors(String colorSetName, boolean isZone) {
            int padding = (int) (StaticMethods.paddingAmount * info.scale);
            EffectGradient g = new EffectGradient();
            gradientColorManager.setGradientId(colorSetName);
            int gradientType = gradientColorManager.getGradientType(preferenceManager);

            GradientColor[] gColors = withoutGaps(gradientColorManager.getGradientColors(preferenceManager));

            int[] colors = null;

            // Index 0 is the null slot, so each colour at i lands at i − 1. {null, A, B} gives {A,
            // B}.
            if(gColors.length > 1) {
                colors = new int[gColors.length - 1];
                for(int i = 0; i < gColors.length; i++) {
                    if(gColors[i] != null) {
                        colors[i - 1] = gColors[i].getColor();
                    }
                }
            }

            // LinearGradient and SweepGradient need at least two colours. An empty set becomes two
            // whites, and a single colour is paired with white.
            if(colors == null || colors.length == 0) {
                colors = new int[] {
                        0xFFFFFFFF,
                        0xFFFFFFFF
                };
            } else if(colors.length == 1) {
                colors = new int[] {
                        colors[0],
                        0xFFFFFFFF
                };
            }


            // Runs diagonally from the top-left inset corner to the bottom-right one. The sweep
            // shader turns around the view centre.
            g.linear = new LinearGradient(padding, padding, info.width - padding, info.height - padding, colors, null, Shader.TileMode.CLAMP);
            g.sweep = new SweepGradient(info.width * 1f / 2f, info.height * 1f / 2f, colors, null);


            if(gradientType == 0) {
                g.primary = g.linear;
            } else {
                g.primary = g.sweep;
            }

            // Reapplies the matching stored angle, so a rebuilt gradient keeps the current
            // rotation.
            if(isZone) {
                if(lastZoneMatrix != null) {
                    g.setZoneMatrix(lastZoneMatrix);
                }
            } else {
                if(lastEffectGradientMatrix != null) {
                    g.setLocalMatrix(lastEffectGradientMatrix);
                }
            }

            return g;
        }

        /**
         * Cross-fades two colour sets. The first keeps alpha × (1 − amount) and the second, drawn
         * on top, alpha × amount. For amount 0.25 an opaque colour gives (int) 191.25 = 191 and
         * (int) 63.75 = 63. The manager is left on the second set's id.
         */
        public EffectGradient merge(String colorSetName, String colorSetName2, float amount) {
            int padding = (int) (StaticMethods.paddingAmount * info.scale);
            EffectGradient g = new EffectGradient();
            gradientColorManager.setGradientId(colorSetName);
            int gradientType = gradientColorManager.getGradientType(preferenceManager);

            GradientColor[] gColors = withoutGaps(gradientColorManager.getGradientColors(preferenceManager));

            int[] colors = null;

            if(gColors.length > 1) {
                colors = new int[gColors.length - 1];
                for(int i = 0; i < gColors.length; i++) {
                    if(gColors[i] != null) {
                        colors[i - 1] = gColors[i].getColor();
                        colors[i - 1] = Color.argb((int) (Color.alpha(colors[i-1]) * (1f - amount)), Color.red(colors[i - 1]), Color.green(colors[i - 1]), Color.blue(colors[i - 1]));
                    }
                }
            }

            gradientColorManager.setGradientId(colorSetName2);
            int gradientType2 = gradientColorManager.getGradientType(preferenceManager);

            GradientColor[] gColors2 = withoutGaps(gradientColorManager.getGradientColors(preferenceManager));

            int[] colors2 = null;

            if(gColors2.length > 1) {
                colors2 = new int[gColors2.length - 1];
                for(int i = 0; i < gColors2.length; i++) {
                    if(gColors2[i] != null) {
                        colors2[i - 1] = gColors2[i].getColor();
                        colors2[i - 1] = Color.argb((int) (Color.alpha(colors2[i-1]) * (amount)), Color.red(colors2[i - 1]), Color.green(colors2[i - 1]), Color.blue(colors2[i - 1]));
                    }
                }
            }



            // The white fallbacks are chosen after the alpha scaling, so they stay opaque.
            if(colors == null || colors.length == 0) {
                colors = new int[] {
                        0xFFFFFFFF,
                        0xFFFFFFFF
                };
            } else if(colors.length == 1) {
                colors = new int[] {
                        colors[0],
                        0xFFFFFFFF
                };
            }

            if(colors2 == null || colors2.length == 0) {
                colors2 = new int[] {
                        0xFFFFFFFF,
                        0xFFFFFFFF
                };
            } else if(colors2.length == 1) {
                colors2 = new int[] {
                        colors2[0],
                        0xFFFFFFFF
                };
            }


            Shader colorSetShader = (gradientType == 0) ? new LinearGradient(padding, padding, info.width - padding, info.height - padding, colors, null, Shader.TileMode.CLAMP) : new SweepGradient(info.width * 1f / 2f, info.height * 1f / 2f, colors, null);
            Shader colorSetShader2 = (gradientType2 == 0) ? new LinearGradient(padding, padding, info.width - padding, info.height - padding, colors2, null, Shader.TileMode.CLAMP) : new SweepGradient(info.width * 1f / 2f, info.height * 1f / 2f, colors2, null);


            g.primary = new ComposeShader(colorSetShader, colorSetShader2, PorterDuff.Mode.SRC_OVER);

            if(lastZoneMatrix != null) {
                g.setZoneMatrix(lastZoneMatrix);
            }

            return g;
        }

        /**
         * Fades a colour set by 1 − amount and draws the single colour, scaled by amount, on top.
         * The colour becomes a shader whose two ends match.
         */
        public EffectGradient merge(String colorSetName, int color, float amount) {
            int padding = (int) (StaticMethods.paddingAmount * info.scale);
            EffectGradient g = new EffectGradient();
            gradientColorManager.setGradientId(colorSetName);
            int gradientType = gradientColorManager.getGradientType(preferenceManager);

            GradientColor[] gColors = withoutGaps(gradientColorManager.getGradientColors(preferenceManager));

            int[] colors = null;

            if(gColors.length > 1) {
                colors = new int[gColors.length - 1];
                for(int i = 0; i < gColors.length; i++) {
                    if(gColors[i] != null) {
                        colors[i - 1] = gColors[i].getColor();
                        colors[i - 1] = Color.argb((int) (Color.alpha(colors[i-1]) * (1f - amount)), Color.red(colors[i - 1]), Color.green(colors[i - 1]), Color.blue(colors[i - 1]));
                    }
                }
            }


            int color2 = Color.argb((int) (Color.alpha(color) * amount), Color.red(color), Color.green(color), Color.blue(color));


            if(colors == null || colors.length == 0) {
                colors = new int[] {
                        0xFFFFFFFF,
                        0xFFFFFFFF
                };
            } else if(colors.length == 1) {
                colors = new int[] {
                        colors[0],
                        0xFFFFFFFF
                };
            }


            Shader colorShader = new LinearGradient(padding, padding, info.width - padding, info.height - padding, color2, color2, Shader.TileMode.CLAMP);
            Shader colorSetShader = (gradientType == 0) ? new LinearGradient(padding, padding, info.width - padding, info.height - padding, colors, null, Shader.TileMode.CLAMP) : new SweepGradient(info.width * 1f / 2f, info.height * 1f / 2f, colors, null);


            g.primary = new ComposeShader(colorSetShader, colorShader, PorterDuff.Mode.SRC_OVER);

            if(lastZoneMatrix != null) {
                g.setZoneMatrix(lastZoneMatrix);
            }

            return g;
        }

        /**
         * The mirror of the previous overload. The single colour, at alpha × (1 − amount), lies
         * underneath, and the set, at alpha × amount, is drawn over it.
         */
        public EffectGradient merge(int color, String colorSetName, float amount) {
            int padding = (int) (StaticMethods.paddingAmount * info.scale);
            EffectGradient g = new EffectGradient();
            gradientColorManager.setGradientId(colorSetName);
            int gradientType = gradientColorManager.getGradientType(preferenceManager);

            GradientColor[] gColors = withoutGaps(gradientColorManager.getGradientColors(preferenceManager));

            int[] colors = null;

            if(gColors.length > 1) {
                colors = new int[gColors.length - 1];
                for(int i = 0; i < gColors.length; i++) {
                    if(gColors[i] != null) {
                        colors[i - 1] = gColors[i].getColor();
                        colors[i - 1] = Color.argb((int) (Color.alpha(colors[i-1]) * amount), Color.red(colors[i - 1]), Color.green(colors[i - 1]), Color.blue(colors[i - 1]));
                    }
                }
            }


            int color2 = Color.argb((int) (Color.alpha(color) * (1f - amount)), Color.red(color), Color.green(color), Color.blue(color));


            if(colors == null || colors.length == 0) {
                colors = new int[] {
                        0xFFFFFFFF,
                        0xFFFFFFFF
                };
            } else if(colors.length == 1) {
                colors = new int[] {
                        colors[0],
                        0xFFFFFFFF
                };
            }


            Shader colorShader = new LinearGradient(padding, padding, info.width - padding, info.height - padding, color2, color2, Shader.TileMode.CLAMP);
            Shader colorSetShader = (gradientType == 0) ? new LinearGradient(padding, padding, info.width - padding, info.height - padding, colors, null, Shader.TileMode.CLAMP) : new SweepGradient(info.width * 1f / 2f, info.height * 1f / 2f, colors, null);


            g.primary = new ComposeShader(colorShader, colorSetShader, PorterDuff.Mode.SRC_OVER);

            if(lastZoneMatrix != null) {
                g.setZoneMatrix(lastZoneMatrix);
            }

            return g;
        }

        /**
         * Interpolates each ARGB channel linearly and truncates toward zero. From 0xFF000000 to
         * 0xFFFFFFFF at 0.5 each channel gains (int) 127.5 = 127, giving 0xFF7F7F7F.
         */
        public EffectGradient merge(int color1, int color2, float amount) {
            int padding = (int) (StaticMethods.paddingAmount * info.scale);
            EffectGradient g = new EffectGradient();

            int c1_a = Color.alpha(color1);
            int c1_r = Color.red(color1);
            int c1_b = Color.blue(color1);
            int c1_g = Color.green(color1);

            int c1_dif_a = Color.alpha(color2) - Color.alpha(color1);
            int c1_dif_r = Color.red(color2) - Color.red(color1);
            int c1_dif_b = Color.blue(color2) - Color.blue(color1);
            int c1_dif_g = Color.green(color2) - Color.green(color1);

            int color = Color.argb(c1_a + (int)(c1_dif_a * amount), c1_r + (int)(c1_dif_r * amount), c1_g + (int)(c1_dif_g * amount), c1_b + (int)(c1_dif_b * amount));

            g.primary = new LinearGradient(padding, padding, info.width - padding, info.height - padding, color, color, Shader.TileMode.CLAMP);

            if(lastZoneMatrix != null) {
                g.setZoneMatrix(lastZoneMatrix);
            }

            return g;
        }

        /**
         * Needs linear, sweep and primary all non-null. After withColors, primary is the same
         * object as one of the other two, so it simply gets the matrix again.
         */
        void setLocalMatrix(Matrix m) {
            linear.setLocalMatrix(m);
            sweep.setLocalMatrix(m);
            primary.setLocalMatrix(m);
            lastEffectGradientMatrix = m;
        }

        /**
         * Each shader is null-checked because merge results carry only primary. The matrix is
         * stored even when no shader received it.
         */
        void setZoneMatrix(Matrix m) {
            if(linear != null) {
                linear.setLocalMatrix(m);
            }
            if(sweep != null) {
                sweep.setLocalMatrix(m);
            }
            if(primary != null) {
                primary.setLocalMatrix(m);
            }
            lastZoneMatrix = m;
        }
    }

    /**
     * Without a base shader the override stands alone, either its gradient or a solid shader whose
     * two colours match. With a base, SRC_ATOP draws the override only where the base has coverage
     * and keeps the base alpha, so the override takes the base's shape.
     */
    private Shader overrideShader(Shader shader, ZoneColor override) {
        if(shader == null) {
            if(override.gradient == null) {
                return new LinearGradient(0,0,0,0,override.color, override.color, Shader.TileMode.CLAMP);
            } else {
                return override.gradient;
            }
        } else {
            if(override.gradient == null) {
                return new ComposeShader(shader, new LinearGradient(0,0,0,0,override.color, override.color, Shader.TileMode.CLAMP), PorterDuff.Mode.SRC_ATOP);
            }
            return new ComposeShader(shader, override.gradient, PorterDuff.Mode.SRC_ATOP);
        }
    }

    /**
     * Same rule for a plain colour override.
     */
    private Shader overrideShader(Shader shader, int override) {
        if(shader == null) {
            return new LinearGradient(0,0,0,0,override, override, Shader.TileMode.CLAMP);
        } else {
            return new ComposeShader(shader, new LinearGradient(0,0,0,0,override, override, Shader.TileMode.CLAMP), PorterDuff.Mode.SRC_ATOP);
        }
    }

    @Override
    public void invalidate() {
        if(isDead) {
            return;
        }
        super.invalidate();
    }

    /**
     * Rebuilds both paints from the base effect, then lets each enabled source in turn replace the
     * arc and glow shaders. Every replacement starts from the base shaders, so sources do not
     * stack and the last active one wins, with overheat last. Afterwards the pulse alpha is
     * applied, the preview glow paint is set up and a redraw is requested.
     */
    public void updateShader() {

        if(isDead) {
            return;
        }

        Shader glowShader = (defaultGlowShader == null) ? null : defaultGlowShader.base;
        Shader arcShader = null;
        int arcColor = 0;

        int glowColor = 0;

        int glowType = preferenceManager.fetchValue("default_glow", 0);

        // Every branch takes defaultEffectColor as arcColor. Only type 1 also gets a shader, from
        // gradient type 0 or 1. Any other gradient type gives none.
        if(defaultEffectType == 1) {

            int type = defaultEffectGradientType;
            // Relies on defaultEffectGradient being built, which applySettingsChange does in the
            // same pass that sets this type.
            arcShader = (type == 0) ? defaultEffectGradient.linear : (type == 1) ? defaultEffectGradient.sweep : null;

            arcColor = defaultEffectColor;
        } else if(defaultEffectType == 0) {
            arcColor = defaultEffectColor;
        } else {
            arcColor = defaultEffectColor;
        }

        if(glowType == 0) {

            /* Glow follows the effect shader */
            if(glowShader != null && arcShader != null) {

                if(defaultEffectType == 1) {
                    // SRC_IN keeps the gradient's colours only inside the glow's alpha, so the
                    // glow is tinted by the gradient.
                    glowShader = new ComposeShader(glowShader, arcShader, PorterDuff.Mode.SRC_IN);
                } else if(defaultEffectType == 0) {
                    glowShader = new ComposeShader(glowShader, arcShader, PorterDuff.Mode.SRC_ATOP);
                }

            }

            glowColor = arcColor;

        } else { // plain glow

            // With the plain glow, the glow colour comes from glowShader itself, so the paint
            // colour is left white.
            glowColor = Color.WHITE;
        }

        /* Base colors handed to the indicator streams */
        int indicatorArcColor = arcColor;
        int indicatorGlowColor = glowColor;
        // For the gradient effect the streams get 0, transparent black, because the gradient is
        // already supplied as arcShader.
        if(defaultEffectType == 1) {
            indicatorArcColor = 0;
            indicatorGlowColor = 0;
        }

        // Cleared each pass. Only a source that actually shows something sets it, and onDraw then
        // stops showing the demo paints. Likewise only an active spinning zone sets inRotateZone.
        activeEffect = false;
        inRotateZone = false;
        boolean zoneIsPulsing = false;
        int zonePulseSpeed = 0;

        /* Each active effect replaces the shaders built from the base effect */
        Shader finalArcShader = arcShader;
        Shader finalGlowShader = glowShader;
        int finalGlowColor = glowColor;


        /* Battery indicator */
        if (preferenceManager.fetchValue("battery_indic", false)) {
            ZoneColor c = info.parentService.batteryStream.color(batteryLevel, this);
            // A zone color of 0 with no gradient counts as no active zone, so the shaders, spin,
            // pulse and activeEffect are left untouched.
            if(c.color != 0 || c.gradient != null) {
                finalArcShader = overrideShader(arcShader, c);
                finalGlowShader = overrideShader(glowShader, c);
                finalGlowColor = c.color;

                // Starts the animation chain if it is idle. A later active overheat zone without
                // spin clears the flag again.
                if (c.zone.getSpin()) {
                    inRotateZone = true;
                    rotateZoneSpeed = c.zone.getSpinSpeed();
                    if (!animateRunnableIsRunning) {
                        animateRunnable.run();
                    }
                } else {
                    inRotateZone = false;
                }

                // The overheat zone runs later, so its pulse speed overwrites this one when both
                // pulse.
                if (c.zone.getPulse()) {
                    zoneIsPulsing = true;
                    zonePulseSpeed = c.zone.getPulseSpeed();
                }

                activeEffect = true;
            }

        }

        /* Charge indicator */
        if (preferenceManager.fetchValue("charging_indic", false) && !info.parentService.chargeStream.stopped) {

            // With the default effect off, the stream bases keep their RGB but get zero alpha, so
            // the indicator fades in from nothing.
            if(defaultEffectType == -1) {

                indicatorArcColor = Color.argb(0, Color.red(arcColor), Color.green(arcColor), Color.blue(arcColor));
                indicatorGlowColor = Color.argb(0, Color.red(glowColor), Color.green(glowColor), Color.blue(glowColor));
            }

            int chargeAnimationMode = preferenceManager.fetchValue("charging_indic_animation", 0);

            // Integer division first, then the result is always made even: 50 gives 10 + 6 − 0 =
            // 16, 55 gives 11 + 6 − 1 = 16 and 45 gives 9 + 6 − 1 = 14.
            float speed = (preferenceManager.fetchValue("charging_speed", 50)/5);
            speed += 6 - (speed % 2);

            finalArcShader = overrideShader(arcShader, info.parentService.chargeStream.color(indicatorArcColor, chargeAnimationMode, speed));
            finalGlowShader = overrideShader(glowShader, info.parentService.chargeStream.color(indicatorGlowColor, chargeAnimationMode, speed));

            info.parentService.chargeStream.color(indicatorArcColor, chargeAnimationMode, speed);
            finalGlowColor = info.parentService.chargeStream.color(indicatorGlowColor, chargeAnimationMode, speed);

            activeEffect = true;

        }

        /* Notifications effect */
        if (preferenceManager.fetchValue("notification", false) && !info.parentService.notificationStream.stopped) {

            float speed = (preferenceManager.fetchValue("notification_speed", 50)/5);
            speed += 6 - (speed % 2);

            int notificationMode = preferenceManager.fetchValue("notification_mode", 0);

            int indicColor = 0x00000000;
            int glowIntenseColor = 0x00000000;

            // Mode 0 keeps the base colours. Modes 1–3 subtract 80, 140 or 255 from each RGB
            // channel, floored at 0, so 0xFF888888 becomes 0xFF383838 in mode 1 and black in mode
            // 3. Any other mode leaves both at 0.
            if(notificationMode == 0) { // unchanged

                indicColor = arcColor;
                glowIntenseColor = glowColor;

            } else if(notificationMode == 1 || notificationMode == 2 || notificationMode == 3) { // darken

                int val = 80;
                if(notificationMode == 1) {
                    val = 80;
                } else if(notificationMode == 2) {
                    val = 140;
                } else if(notificationMode == 3) {
                    val = 255;
                }

                indicColor = Color.argb(Color.alpha(arcColor), Math.max(Color.red(arcColor) - val, 0), Math.max(Color.green(arcColor) - val, 0), Math.max(Color.blue(arcColor) - val, 0));
                glowIntenseColor = Color.argb(Color.alpha(glowColor), Math.max(Color.red(glowColor) - val, 0), Math.max(Color.green(glowColor) - val, 0), Math.max(Color.blue(glowColor) - val, 0));


            }

            // Gets the colours held by the service's notification receiver, and passes the same
            // list to both the arc and glow calls.
            List<Object> objects = info.parentService.notificationReceiver.getColors();

            finalArcShader = overrideShader(arcShader, info.parentService.notificationStream.color(objects, indicColor, speed));
            finalGlowShader = overrideShader(glowShader, info.parentService.notificationStream.color(objects, glowIntenseColor, speed));

            info.parentService.notificationStream.color(objects, indicColor, speed);
            finalGlowColor = info.parentService.notificationStream.color(objects, glowIntenseColor, speed).color;

            activeEffect = true;
        }

        // Music is the only source that can also change thickness and rotation speed. The colour
        // part runs only when animate_color_music is on, which is the default.
        if (preferenceManager.fetchValue("music", false) && !info.parentService.musicPulseStream.stopped) {

            if(preferenceManager.fetchValue("animate_color_music", true)) {

                int color1 = preferenceManager.fetchValue("music_override_color1", 0xFF000000);
                int color2 = preferenceManager.fetchValue("music_override_color2", 0xFFFFFFFF);
                int colorFade = preferenceManager.fetchValue("music_fade_color", 0xFFFFFF00);

                int arcColorFaded = indicatorArcColor;

                // With the default effect off, the fade starts from zero alpha.
                if(defaultEffectType == -1) {
                    arcColorFaded = Color.argb(0, Color.red(indicatorArcColor), Color.green(indicatorArcColor), Color.blue(indicatorArcColor));
                }

                int musicColorMode = preferenceManager.fetchValue("music_color_control_mode", 0);

                // For each colour the auto option wins over the wallpaper option. Both use the
                // same lightness and transparency keys.
                if (preferenceManager.fetchValue("music_override_color1_auto", false)) {
                    color1 = StaticMethods.colorWithLAndT(preferenceManager, "music_override_color1_auto_lightness", "music_override_color1_auto_transparency", preferenceManager.fetchValue("auto_color_color", color1));
                } else if (preferenceManager.fetchValue("music_override_color1_wallpaper", false)) {
                    color1 = StaticMethods.colorWithLAndT(preferenceManager, "music_override_color1_auto_lightness", "music_override_color1_auto_transparency", preferenceManager.fetchValue("wallpaper_color", color1));
                }

                if (preferenceManager.fetchValue("music_override_color2_auto", false)) {
                    color2 = StaticMethods.colorWithLAndT(preferenceManager, "music_override_color2_auto_lightness", "music_override_color2_auto_transparency", preferenceManager.fetchValue("auto_color_color", color2));
                } else if (preferenceManager.fetchValue("music_override_color2_wallpaper", false)) {
                    color2 = StaticMethods.colorWithLAndT(preferenceManager, "music_override_color2_auto_lightness", "music_override_color2_auto_transparency", preferenceManager.fetchValue("wallpaper_color", color2));
                }

                if (preferenceManager.fetchValue("music_fade_color_auto", false)) {
                    colorFade = StaticMethods.colorWithLAndT(preferenceManager, "music_fade_color_auto_lightness", "music_fade_color_auto_transparency", preferenceManager.fetchValue("auto_color_color", colorFade));
                } else if (preferenceManager.fetchValue("music_fade_color_wallpaper", false)) {
                    colorFade = StaticMethods.colorWithLAndT(preferenceManager, "music_fade_color_auto_lightness", "music_fade_color_auto_transparency", preferenceManager.fetchValue("wallpaper_color", colorFade));
                }

                // Advances the hue by one degree per 20 ms, so a 33 ms frame adds 1.65 degrees and
                // a full cycle takes 7.2 seconds. It keeps its own lastTime2, apart from rotation
                // timing.
                if(preferenceManager.fetchValue("rainbow_music", false)) {
                    if(lastTime2 == 0) {
                        lastTime2 = System.currentTimeMillis();
                    }
                    progress = (progress + (System.currentTimeMillis() - lastTime2) / 20f) % 360f;
                    lastTime2 = System.currentTimeMillis();
                    colorFade = Color.HSVToColor(new float[]{progress % 360f, 1f, 1f});

                }


                // Mode 0 pulses from the base arc colour toward the fade colour. Other modes pulse
                // between the two override colours, and the same override feeds both arc and glow.
                if(musicColorMode == 0) {
                    finalArcShader = overrideShader(arcShader, info.parentService.musicPulseStream.getColorOverride(arcColorFaded, colorFade));
                    finalGlowShader = overrideShader(glowShader, info.parentService.musicPulseStream.getColorOverride(arcColorFaded, colorFade));
                    info.parentService.musicPulseStream.getColor(colorFade);
                    finalGlowColor = info.parentService.musicPulseStream.getColor(colorFade);

                } else {
                    finalArcShader = overrideShader(arcShader, info.parentService.musicPulseStream.getColorOverride(color1, color2));
                    finalGlowShader = overrideShader(glowShader, info.parentService.musicPulseStream.getColorOverride(color1, color2));
                    info.parentService.musicPulseStream.getColor(color2);
                    finalGlowColor = info.parentService.musicPulseStream.getColor(color2);
                }

                activeEffect = true;
            }

            // Reset to 0 when the option is off, so the stroke goes back to its base width.
            if(preferenceManager.fetchValue("animate_thickness_music", false)) {
                addedThickness = info.parentService.musicPulseStream.getThickness();
            } else {
                addedThickness = 0;
            }

            if(preferenceManager.fetchValue("animate_speed_music", false)) {
                addedSpeed = info.parentService.musicPulseStream.getSpeed();
            } else {
                addedSpeed = 0;
            }
        }

        // Checked last, so an active overheat zone overrides every earlier source. It reads the
        // temperature already divided by ten.
        if(preferenceManager.fetchValue("overheat_indic", false)) {
            ZoneColor c = info.parentService.tempStream.color(batteryTemp, this);
            if(c.color != 0 || c.gradient != null) {
                finalArcShader = overrideShader(arcShader, c);
                finalGlowShader = overrideShader(glowShader, c);
                finalGlowColor = c.color;

                if (c.zone.getSpin()) {
                    inRotateZone = true;
                    rotateZoneSpeed = c.zone.getSpinSpeed();
                    if (!animateRunnableIsRunning) {
                        animateRunnable.run();
                    }
                } else {
                    inRotateZone = false;
                }

                if (c.zone.getPulse()) {
                    zoneIsPulsing = true;
                    zonePulseSpeed = c.zone.getPulseSpeed();
                }

                activeEffect = true;
            }
        }

        // With a shader set, Paint ignores its colour's RGB and multiplies the shader by the
        // colour's alpha. So when the effect is off, a transparent colour hides the stroke, and
        // opaque indicatorArcColor shows the override in full.
        arcPaint.setShader(finalArcShader);

        if(defaultEffectType != -1) {
            arcPaint.setColor(defaultEffectColor);
        } else {
            if (finalArcShader == null) {
                arcPaint.setColor(Color.TRANSPARENT);
            } else {
                arcPaint.setColor(Color.argb(255, Color.red(indicatorArcColor), Color.green(indicatorArcColor), Color.blue(indicatorArcColor)));
            }
        }

        glowPaint.setShader(finalGlowShader);
        if(defaultEffectType != -1) {
            glowPaint.setColor(glowColor);
        } else {
            // Whether the glow is hidden depends on the arc override being present, not the glow
            // one.
            if (finalArcShader == null) {
                glowPaint.setColor(Color.TRANSPARENT);
            } else {
                glowPaint.setColor(finalGlowColor);
            }
        }

        int arcColorAlpha = Color.alpha(arcPaint.getColor());
        int glowColorAlpha = Color.alpha(glowPaint.getColor());

        // Default and zone pulse speeds go through the same even-rounding. Default 50 gives 16 and
        // a zone speed of 30 gives 6 + 6 = 12. When both apply, the larger value is used. Only the
        // alpha of the stream's result is kept.
        if ((preferenceManager.fetchValue("default_pulse", false) || zoneIsPulsing) && !info.parentService.pulseStream.stopped) {

            float final_pulse_speed = (preferenceManager.fetchValue("default_pulse_speed", 50)/5);

            int pulseSpeed1 = zonePulseSpeed/5;

            float final_zone_pulse_speed = pulseSpeed1 + 6 - (pulseSpeed1 % 2);
            final_pulse_speed += 6 - (final_pulse_speed % 2);

            if (preferenceManager.fetchValue("default_pulse", false) && zoneIsPulsing) {
                final_pulse_speed = Math.max(final_pulse_speed, final_zone_pulse_speed);
            } else if (zoneIsPulsing) {
                final_pulse_speed = final_zone_pulse_speed;
            }

            arcColorAlpha = Color.alpha(info.parentService.pulseStream.color(arcPaint.getColor(), 0, final_pulse_speed));
            glowColorAlpha = Color.alpha(info.parentService.pulseStream.color(glowPaint.getColor(), 0, final_pulse_speed));


        }
        // Set after setColor so the pulse alpha is not overwritten.
        arcPaint.setAlpha(arcColorAlpha);
        glowPaint.setAlpha(glowColorAlpha);

        if(demoTime > 0) {
            // An opaque white colour leaves the preview glow untinted. The paint is rebuilt on
            // each call while the preview runs.
            glowDemoPaint = new Paint();
            glowDemoPaint.setShader((defaultGlowShader == null) ? null : defaultGlowShader.base);
            glowDemoPaint.setColor(0xFFFFFFFF);
        } else {
            glowDemoPaint = null;
        }

        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {

        int padding = (int) (StaticMethods.paddingAmount * info.scale);

        if(isDead) {
            return;
        }

        // Set on every frame so music-driven thickness shows at once.
        arcPaint.setStrokeWidth(arcPaintThickness + addedThickness);
        demoPaint.setStrokeWidth(arcPaintThickness + addedThickness);

        if(viewHeight == -1) {
            viewHeight = canvas.getHeight();
            viewWidth = canvas.getWidth();
        }

        int w = viewWidth;
        int h = viewHeight;

        // The cutout box is the view minus padding on each side. A 120 px view with padding 10
        // gives 100, so rx is 50.
        float cutoutx = w * 1f - padding * 2;
        float cutouty = h * 1f - padding * 2;

        if (cutoutShape == CUTOUT_CIRCLE) {

            float rx = cutoutx / 2f;
            float ry = cutouty / 2f;

            if (cameraLens == null) {
                cameraLens = BitmapFactory.decodeResource(getResources(), R.drawable.camera_lens);
                if ((int) rx * 2 > 0 && (int) rx * 2 > 0) {
                    cameraLens = Bitmap.createScaledBitmap(cameraLens, (int) rx * 2, (int) rx * 2, false);
                }
            }

            // The glow rectangle covers the whole cutout area. The cutout fill drawn later hides
            // its centre.
            if(preferenceManager.fetchValue("default_glow_enabled", false)) {
                canvas.drawRect(0, 0, rx * 2 + padding * 2, ry * 2 + padding * 2, (glowDemoPaint != null && !activeEffect) ? glowDemoPaint : glowPaint);
            }


            // A full circle starting at the top. Filling the cutout circle afterwards, with the
            // stroke centred on its edge, hides the inner half of the stroke so only the outer
            // half shows.
            canvas.drawArc(padding, padding, rx * 2 + padding, ry * 2 + padding, 270f, 360f, false, (demoTime > 0 && !activeEffect) ? demoPaint : arcPaint);

            // cutout_background 1 clears the hole, 2 paints black and then the lens bitmap, and
            // any other value paints black.
            canvas.drawCircle(padding + rx, padding + ry, rx, (preferenceManager.fetchValue("cutout_background", 0) == 1) ? cutoutClearer : cutoutBlack);

            if (preferenceManager.fetchValue("cutout_background", 0) == 2) {
                canvas.drawBitmap(cameraLens, padding, padding, cutoutBlack);
            }


        } else if (cutoutShape == CUTOUT_PILL) {

            float rx = cutoutx / 2f;
            float ry = cutouty / 2f;

            if(preferenceManager.fetchValue("default_glow_enabled", false)) {
                canvas.drawRect(0, 0, rx * 2 + padding * 2, ry * 2 + padding * 2, glowPaint);
            }

            // Orientation 0 draws a horizontal pill. In a 300×100 view with padding 10, rx is 140
            // and ry is 40, so the end diameter is 80. The end arcs sit in 10..90 and 210..290,
            // and the straight edges run from 50 to 250 at y = 10 and y = 90.
            if (info.viewOrientation == 0) {

                if (cameraLens == null) {
                    cameraLens = BitmapFactory.decodeResource(getResources(), R.drawable.camera_lens);
                    if ((int) rx * 2 > 0 && (int) rx * 2 > 0) {
                        cameraLens = Bitmap.createScaledBitmap(cameraLens, (int) rx * 2, (int) rx * 2, false);
                    }
                }

                float mn = Math.min(rx, 2f * ry); // mn is the diameter of the rounded ends

                canvas.drawArc(padding, padding, padding + mn, padding + mn, 90f, 180f, false, (demoTime > 0 && !activeEffect) ? demoPaint : arcPaint);
                canvas.drawArc(viewWidth - padding - mn, padding, viewWidth - padding, padding + mn, 270f, 180f, false, (demoTime > 0 && !activeEffect) ? demoPaint : arcPaint);

                canvas.drawLine(padding + mn / 2f, padding, viewWidth - padding - mn / 2f, padding, (demoTime > 0 && !activeEffect) ? demoPaint : arcPaint); // top
                canvas.drawLine(padding + mn / 2f, padding + mn, viewWidth - padding - mn / 2f, padding + mn, (demoTime > 0 && !activeEffect) ? demoPaint : arcPaint); // bottom

                canvas.drawArc(padding, padding, padding + mn, padding + mn, 90f, 180f, false, (preferenceManager.fetchValue("cutout_background", 0) == 1) ? cutoutClearer : cutoutBlack);
                canvas.drawArc(viewWidth - padding - mn, padding, viewWidth - padding, padding + mn, 270f, 180f, false, (preferenceManager.fetchValue("cutout_background", 0) == 1) ? cutoutClearer : cutoutBlack);
                // Widened by one pixel at each side so that no seam shows where it meets the end
                // arcs.
                canvas.drawRect(padding + mn / 2f - 1f, padding, viewWidth - padding - mn / 2f + 1f, padding + mn, (preferenceManager.fetchValue("cutout_background", 0) == 1) ? cutoutClearer : cutoutBlack);
                if (preferenceManager.fetchValue("cutout_background", 0) == 2) {
                    // One lens at each end cap, inset 10 px.
                    canvas.drawBitmap(cameraLens, padding + 10, padding, cutoutBlack);
                    canvas.drawBitmap(cameraLens, viewWidth - padding - mn - 10, padding, cutoutBlack);
                }

            } else {

                // Other orientations draw a vertical pill with the rounded ends at top and bottom,
                // and an end diameter of min(2·rx, ry).
                if (cameraLens == null) {
                    cameraLens = BitmapFactory.decodeResource(getResources(), R.drawable.camera_lens);
                    if ((int) rx * 2 > 0 && (int) rx * 2 > 0) {
                        cameraLens = Bitmap.createScaledBitmap(cameraLens, (int) rx * 2, (int) rx * 2, false);
                    }
                }

                float mn = Math.min(2f * rx, ry); // mn is the diameter of the rounded ends

                canvas.drawArc(padding, padding, mn + padding, mn + padding, 180f, 180f, false, (demoTime > 0 && !activeEffect) ? demoPaint : arcPaint);
                canvas.drawArc(padding, viewHeight - padding - mn, mn + padding, viewHeight - padding, 0f, 180f, false, (demoTime > 0 && !activeEffect) ? demoPaint : arcPaint);

                canvas.drawLine(padding, padding + mn / 2f, padding, viewHeight - padding - mn / 2f, (demoTime > 0 && !activeEffect) ? demoPaint : arcPaint); // left edge
                canvas.drawLine(viewWidth - padding, padding + mn / 2f, viewWidth - padding, viewHeight - padding - mn / 2f, (demoTime > 0 && !activeEffect) ? demoPaint : arcPaint); // right edge

                canvas.drawArc(padding, padding, mn + padding, mn + padding, 180f, 180f, false, (preferenceManager.fetchValue("cutout_background", 0) == 1) ? cutoutClearer : cutoutBlack);
                canvas.drawArc(padding, viewHeight - padding - mn, mn + padding, viewHeight - padding, 0f, 180f, false, (preferenceManager.fetchValue("cutout_background", 0) == 1) ? cutoutClearer : cutoutBlack);
                // Widened by one pixel at top and bottom to meet the end arcs without a seam.
                canvas.drawRect(padding, padding + mn / 2f - 1f, viewWidth - padding, viewHeight - padding - mn / 2f + 1f, (preferenceManager.fetchValue("cutout_background", 0) == 1) ? cutoutClearer : cutoutBlack);
                if (preferenceManager.fetchValue("cutout_background", 0) == 2) {
                    canvas.drawBitmap(cameraLens, padding, padding + 10, cutoutBlack);
                    canvas.drawBitmap(cameraLens, padding, viewHeight - padding - mn - 10, cutoutBlack);
                }

            }

        }

        super.onDraw(canvas);
    }

    /**
     * isDead is set first, so later updateShader and invalidate calls and the next animation step
     * all stop. Unregister failures, such as a second kill, are swallowed.
     */
    public void kill() {

        isDead = true;

        if(info.parentService.musicPulseStream != null) {
            info.parentService.musicPulseStream.stopVisualizer(true);
        }

        try {
            context.unregisterReceiver(colorReceiver);
        } catch (Exception e) {

        }

        try {
            context.unregisterReceiver(settingsReceiver);
        } catch (Exception e) {

        }

        invalidate();
    }

    /**
     * Starts the countdown only when none is running. Every call resets it to 1000, so repeated
     * calls extend the preview to one second after the last call.
     */
    void showDemo() {
        if(demoTime <= 0) {
            demoTime = 1000;
            updateShader();
            demoRunnable.run();
        }
        demoTime = 1000;
    }

    /**
     * action is a changed key or one of "all" and "auto_color". Each block recomputes only what
     * depends on its keys, and needsUpdate decides whether the shaders are rebuilt at the end.
     */
    private void applySettingsChange(String action) {

        boolean updateAll = action.equals("all");

        boolean needsUpdate = false;

        if (action.equals("cutout_thickness") || updateAll) {
            needsUpdate = true;
            arcPaintThickness = preferenceManager.fetchValue("cutout_thickness", 50) * 1f / 5f + 10f;
            // GlowShader reads arcPaint's stroke width, which only onDraw sets from
            // arcPaintThickness. So the glow uses the width of the last drawn frame.
            defaultGlowShader = new GlowShader(info);
            // The preview shows a thickness change when the default effect is off and the change
            // would otherwise be invisible.
            if(action.equals("cutout_thickness") && !preferenceManager.fetchValue("default_effect", false)) {
                showDemo();
            }
        }

        if (action.equals("default_effect_type") || action.equals("default_effect") || action.equals("auto_color") || action.equals("default_effect_color") || action.equals("default_gradient_color_1") || action.equals("default_gradient_color_2") || action.equals("gradient_update") || updateAll) {
            defaultEffectType = preferenceManager.fetchValue("default_effect", false) ? preferenceManager.fetchValue("default_effect_type", 0) : -1;

            if (defaultEffectType == -1) {
                defaultEffectColor = TRANSPARENT_WHITE;
            } else if (defaultEffectType == 0) {
                defaultEffectColor = preferenceManager.fetchValue("default_effect_color", 0xFF888888);
            } else {
                defaultEffectColor = preferenceManager.fetchValue("default_effect_color", 0xFF888888);
                // Any type other than -1 and 0 builds the default gradient, which also selects the
                // "default" colour set in gradientColorManager.
                defaultEffectGradient = new EffectGradient().withColors("default", false);
            }

            defaultGlowShader = new GlowShader(info);
            needsUpdate = true;
        }

        if (action.equals("default_effect_gradient_type") || updateAll) {
            defaultEffectGradientType = preferenceManager.fetchValue("default_effect_gradient_type", 0);
            needsUpdate = true;
        }

        // Only starts the chain. Stopping happens inside the runnable once default_rotate reads
        // false.
        if((action.equals("default_rotate") || updateAll)) {
            if (preferenceManager.fetchValue("default_rotate", false)) {
                if (!animateRunnableIsRunning) {
                    animateRunnable.run();
                }
            }
        }

        // Strength 80 gives (int) 10 + 6 = 16. Glow type 1 uses its own colour. Otherwise it
        // follows the effect colour for type 0, or white, passed through the effect colour's auto
        // and wallpaper keys.
        if (action.equals("default_glow_enabled") || updateAll || action.equals("default_glow") || action.equals("default_glow_color") || action.equals("auto_color") || action.equals("default_glow_strength")) {
            defaultEffectGlowIntensity = (int)(preferenceManager.fetchValue("default_glow_strength", 50) * 1f / 8f) + 6;


            int glowType = preferenceManager.fetchValue("default_glow", 0);

            if (glowType == 1) {
                defaultEffectGlowColor = preferenceManager.fetchValue("default_glow_color", 0xFFFFFFFF);
                defaultEffectGlowColor = getDynamicColor(defaultEffectGlowColor, "default_glow_color");
            } else {
                defaultEffectGlowColor = (defaultEffectType == 0) ? preferenceManager.fetchValue("default_effect_color", 0xFF888888) : 0xFFFFFFFF;
                defaultEffectGlowColor = getDynamicColor(defaultEffectGlowColor, "default_effect_color");
            }

            defaultGlowShader = new GlowShader(info);
            // Previews glow edits made by the user, but not full refreshes or automatic colour
            // changes, and only while the default effect is off.
            if(!action.equals("all") && !action.equals("auto_color") && !preferenceManager.fetchValue("default_effect", false)) {
                showDemo();
            }
            needsUpdate = true;
        }

        // A substring match, so keys such as "music_override_color1_auto" or
        // "music_fade_color_wallpaper" also trigger a rebuild.
        if(action.contains("auto") || action.contains("wallpaper") || updateAll) {
            needsUpdate = true;
        }

        if (action.equals("music") || updateAll) {
            if (preferenceManager.fetchValue("music", false)) {
                info.parentService.musicPulseStream.tryStartVisualizer();
            } else {
                info.parentService.musicPulseStream.stopVisualizer(true);
            }
        }

        List<String> batteryDataProps = Arrays.asList(
                "battery_indic",
                "charging_indic",
                "charging_indic_animation",
                "charging_speed",
                "notification",
                "notification_speed",
                "notification_mode",
                "music_color",
                "music_rainbow",
                "overheat_indic",
                "default_pulse",
                "default_pulse_speed");
        // These keys, and "all", call forceUpdate on the battery data manager before the rebuild.
        if ( batteryDataProps.contains(action) || updateAll) {
            batteryDataManager.forceUpdate();
            needsUpdate = true;
        }

        if (action.equals("cutout_background") || updateAll) {
            needsUpdate = true;
        }

        // Runs on every call, whatever the action, so auto and wallpaper colours reach
        // defaultEffectColor even when only they changed.
        defaultEffectColor = getDynamicColor(defaultEffectColor, "default_effect_color");

        if(needsUpdate) {
            updateShader();
        }
    }

    /**
     * Both candidate colours are computed up front. The _auto option wins, then _wallpaper, and
     * otherwise the colour passes through unchanged. The given colour is also the default passed
     * to fetchValue for the stored auto and wallpaper colours.
     */
    private int getDynamicColor(int color, String setting) {

        int autoColor = StaticMethods.colorWithLAndT(preferenceManager, setting + "_auto_lightness", setting + "_auto_transparency", preferenceManager.fetchValue("auto_color_color", color));
        int wallpaperColor = StaticMethods.colorWithLAndT(preferenceManager, setting + "_auto_lightness", setting + "_auto_transparency", preferenceManager.fetchValue("wallpaper_color", color));
        if(preferenceManager.fetchValue(setting + "_auto", false)) {
            return autoColor;
        } else if(preferenceManager.fetchValue(setting + "_wallpaper", false)) {
            return wallpaperColor;
        }
        return color;

    }

    @Override
    public void onChargeStateChanged(boolean isCharging) {
        if (isCharging) {
            info.parentService.chargeStream.start();
        } else {
            info.parentService.chargeStream.stop();
        }
    }

    @Override
    public void onBatteryTempChanged(int temp) {
        // Integer division by ten, so 352 becomes 35.
        batteryTemp = temp / 10;
    }

    @Override
    public void onBatteryLevelChanged(int batteryLevel) {
        this.batteryLevel = batteryLevel;
    }

    class SettingsChangedReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Broadcasts without a "changed" extra are ignored.
            if ("com.gallalin.holepunchcameraeffects.SETTINGS_CHANGED".equals(intent.getAction())) {
                String changed = intent.getStringExtra("changed");
                if (changed != null) {
                    applySettingsChange(changed);
                }
            }
        }
    }

    class ColorChangedReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Stores the received colour, or transparent black if the extra is missing, then
            // reapplies as "auto_color", which recomputes the effect and glow colours and rebuilds
            // the shaders.
            if (intent.getAction().equals("com.gallalin.common_base.COLOR_CHANGED")) {
                preferenceManager.storeValue("auto_color_color", intent.getIntExtra("color", Color.argb(0, 0, 0, 0)));
            } else if (intent.getAction().equals("com.gallalin.common_base.WALLPAPER_CHANGED")) {
                preferenceManager.storeValue("wallpaper_color", intent.getIntExtra("color", Color.argb(0, 0, 0, 0)));
            }
            applySettingsChange("auto_color");
        }
    }
}
