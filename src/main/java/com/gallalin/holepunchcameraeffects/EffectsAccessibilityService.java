/*
 * Runs as an accessibility service that places a lighting overlay around the camera cutout and
 * derives accent colors from the wallpaper and from the app in the foreground. The first
 * accessibility event does all setup: it creates the preferences and registers the broadcast
 * receivers, connects the billing client, starts a rotation poll and adds the overlay. Later
 * changes (settings, rotation, screen-off cover) tear the overlay down with removeView and rebuild
 * it with addView, sharing the current overlay in info and the window manager in wm. Every event
 * also refreshes the wallpaper color in the background and may broadcast a new app color. The
 * overlay is only added while overlay permission is granted, the "enabled" preference is true and
 * isUnlocked returns true.
 */
package com.gallalin.holepunchcameraeffects;

import android.Manifest;
import android.accessibilityservice.AccessibilityService;
import android.app.WallpaperManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.provider.Settings;
import android.view.OrientationEventListener;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityEvent;
import android.view.inputmethod.InputMethodInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.palette.graphics.Palette;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchaseHistoryRecord;
import com.android.billingclient.api.PurchaseHistoryResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.gallalin.holepunchcameraeffects.CustomViews.AODCover;
import com.gallalin.holepunchcameraeffects.Lighting.IndicatorStream;
import com.gallalin.holepunchcameraeffects.Lighting.MusicStream;
import com.gallalin.holepunchcameraeffects.Lighting.NotificationStream;
import com.gallalin.holepunchcameraeffects.Lighting.ZoneStream;
import com.gallalin.holepunchcameraeffects.Utils.PreferenceManager;
import com.gallalin.holepunchcameraeffects.Utils.StaticMethods;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

/**
 * Registers itself as the billing client's purchases listener through setListener(this), but that
 * callback is empty; ownership is instead picked up from the purchase history query in
 * refreshIAPs.
 */
public class EffectsAccessibilityService extends AccessibilityService implements PurchasesUpdatedListener {


    /**
     * Set on the first accessibility event. It guards the one-time setup and delays the trial
     * check, because preferenceManager only exists after that setup.
     */
    boolean initialized;
    private BillingClient billingClient;
    /**
     * Outgoing broadcast actions. Both color actions carry the color in the "color" int extra, and
     * the permission warning is sent when the wallpaper cannot be read.
     */
    public static final String WALLPAPER_CHANGED_BROADCAST_ACTION = "com.gallalin.common_base.WALLPAPER_CHANGED";
    public static final String COLOR_CHANGED_BROADCAST_ACTION = "com.gallalin.common_base.COLOR_CHANGED";
    public static final String NEEDS_PERMISSION_WARNING = "com.gallalin.common_base.NEEDS_PERMISSION_WARNING";

    /**
     * Keeps the color list from the latest notification-list broadcast and starts or stops
     * notificationStream to match it. While notificationStream is null, every broadcast is
     * ignored.
     */
    class NotificationChangedReceiver extends BroadcastReceiver {

        List<Object> notificationColors = new ArrayList<>();

        public List<Object> getColors() {
            return notificationColors;
        }

        /**
         * Called from addView on every rebuild, so a new overlay starts with an empty list. The
         * reset broadcast is sent whether or not a stream exists.
         */
        public void resetNotifications() {
            //Reset
            notificationColors = new ArrayList<>();
            if (notificationStream != null) {
                notificationStream.stop();
                // info or info.view can still be null here, for example before the first overlay
                // is built. Catching the exception lets the reset broadcast still go out.
                try {
                    info.view.updateShader();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            broadcastReset();
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            if (notificationStream == null) return;
            notificationColors = new ArrayList<>();
            // Expects the "colors" extra to be an Object[]. The list is replaced rather than
            // appended to, so each broadcast describes the full current set.
            for (Object object : (Object[])intent.getSerializableExtra("colors")) {
                notificationColors.add(object);
            }
            // Acts only on transitions. With 0 colors while running, the stream stops; with 3
            // colors while stopped, it starts; with 3 colors while running, nothing changes and
            // only the shader is redrawn.
            if (notificationColors.size() == 0 && !notificationStream.stopped) {
                notificationStream.stop();
            } else if (notificationColors.size() > 0 && notificationStream.stopped) {
                notificationStream.start();
            }
            info.view.updateShader();
        }
    }

    class SettingsChangedReceiver extends BroadcastReceiver{
        @Override
        public void onReceive(Context context, Intent intent) {
            // Passes the "changed" extra, the key of the preference that changed, to
            // applySettingsChange.
            if (intent.getAction().equals("com.gallalin.holepunchcameraeffects.SETTINGS_CHANGED")) {
                applySettingsChange(intent.getStringExtra("changed"));
            }
        }
    }

    /**
     * Fires on any action listed in StaticMethods.unlockFilters, removes the always-on cover if it
     * is showing and drops the wake lock that kept the screen on for it.
     */
    class UnlockReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (showingCover) {
                //We should remove the cover
                try {
                    manager.removeView(cover);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                stayAwakeWakeLock.release();
                showingCover = false;
            }
        }
    }

    /**
     * Acts only while "aod_override", "alwayson" and "enabled" are all true. A first screen-off
     * shows the cover, and a second screen-off while it is showing removes it. Screen-on only
     * creates the cover lazily. If the preferences no longer allow the cover but it is showing, it
     * is torn down here.
     */
    class ScreenReceiver extends BroadcastReceiver{
        @Override
        public void onReceive(Context context, Intent intent) {
            if (preferenceManager.fetchValue("aod_override", false) && preferenceManager.fetchValue("alwayson", true) && preferenceManager.fetchValue("enabled", false)) {
                if (cover == null) cover = new AODCover(context);
                if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF)) {
                    if (!showingCover) {
                        // A full wake lock with ACQUIRE_CAUSES_WAKEUP turns the screen back on so
                        // the cover stays visible after screen-off. Because the lock is not
                        // reference counted, a single release() drops it no matter how many
                        // acquires came before.
                        stayAwakeWakeLock = ((PowerManager)getApplicationContext().getSystemService(Context.POWER_SERVICE)).newWakeLock(PowerManager.FULL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP, "arclighting:pickles");
                        stayAwakeWakeLock.setReferenceCounted(false);
                        stayAwakeWakeLock.acquire();
                        showingCover = true;
                        manager.addView(cover, EffectsConstants.EffectViewInfo.AOD(EffectsAccessibilityService.this, preferenceManager).params);
                        // The overlay is rebuilt after the cover so that its window is added after
                        // the cover window.
                        removeView();
                        addView();
                    } else {
                        try {
                            manager.removeView(cover);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        showingCover = false;
                        stayAwakeWakeLock.release();
                        // Swaps the indefinite hold for one that expires after 2000 ms, which
                        // keeps the screen on for two more seconds after the cover is removed.
                        stayAwakeWakeLock.acquire(2000);
                    }
                }
            } else if (showingCover) {
                try {
                    manager.removeView(cover);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                showingCover = false;
                stayAwakeWakeLock.release();
                stayAwakeWakeLock.acquire(2000);
            }
        }
    }

    /**
     * Window manager used for the cover and the rotation poll. rotUpdateRunnable fetches it
     * lazily, and setup runs that poll once directly.
     */
    WindowManager manager;
    NotificationChangedReceiver notificationReceiver;
    SettingsChangedReceiver settingsChangedReceiver;
    ScreenReceiver screenReceiver;
    UnlockReceiver unlockReceiver;

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Clearing the handler stops both the rotation poll and the overlay-permission poll, since
        // both reschedule themselves on it.
        handler.removeCallbacksAndMessages(null);
        // All teardown steps share one try block, so an exception in any step skips the steps
        // after it.
        try {
            unregisterReceiver(notificationReceiver);
            unregisterReceiver(settingsChangedReceiver);
            unregisterReceiver(screenReceiver);
            unregisterReceiver(unlockReceiver);
            billingClient.endConnection();
            stayAwakeWakeLock.release();
        } catch (Exception e) {}
    }

    public void broadcastReset() {
        Intent intent = new Intent();
        intent.setAction("com.gallalin.common_base.RESET");
        sendBroadcast(intent);
    }

    WindowManager wm;

    EffectsConstants.EffectViewInfo info;

    String lastPkgName = "";

    /**
     * Package of the last app whose color was broadcast, compared in onColorChanged.
     */
    String lastPackageName = "";

    /**
     * -1 means no wallpaper color has been computed yet. GetWallpaperColorTask overwrites it.
     */
    int wallpaperColor = -1;

    AODCover cover;
    boolean showingCover;

    /**
     * Display rotation from getRotation. addView passes it to getEffectsViewForDevice so the
     * overlay matches the orientation.
     */
    int lastOrientation = 0;

    /**
     * Runs on the main looper, the same thread as the receivers and the accessibility callbacks,
     * so the shared fields here are changed from one thread.
     */
    Handler handler = new Handler(Looper.getMainLooper());

    OrientationEventListener mListener;

    /**
     * Polls the rotation every 100 ms. On a change it rebuilds the overlay 100 ms later and stores
     * the new rotation at that point. The rebuild is posted before the poll reposts itself with
     * the same delay, so it runs first and the next poll already sees the updated lastOrientation.
     */
    Runnable rotUpdateRunnable = new Runnable() {
        @Override
        public void run() {
            if (manager == null) {
                manager = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
            }
            final int finalRotation = manager.getDefaultDisplay().getRotation();
            if (finalRotation != lastOrientation) {
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        lastOrientation = finalRotation;
                        removeView();
                        addView();
                    }
                }, 100);
            }
            handler.postDelayed(this, 100);
        }
    };

    /**
     * Last app color broadcast, so the same color is not sent twice in a row for window changes.
     */
    int lastColor;

    int lastWallpaperColor;

    @Override
    public void onAccessibilityEvent(AccessibilityEvent event) {
        // Color handling runs on every event with a package name, including the first one, before
        // setup creates preferenceManager; getColor does not depend on it.
        if (event.getPackageName() != null) onColorChanged(event);

        // When the trial has run out, "enabled" is turned off and applied, which removes the
        // overlay. The toast appears only once because "enabled" is now false.
        if (initialized && !isUnlocked()) {
            if (preferenceManager.fetchValue("enabled", false)) {
                Toast.makeText(this, "Your free trial has ended. Head to the app to get more time.", Toast.LENGTH_SHORT).show();
                preferenceManager.storeValue("enabled", false);
                applySettingsChange("enabled");
            }
        }

        if (!initialized) {
            initialized = true;

            preferenceManager = new PreferenceManager(this);

            //Create notification receiver
            notificationReceiver = new NotificationChangedReceiver();
            IntentFilter notificationFilter = new IntentFilter();
            notificationFilter.addAction("com.gallalin.common_base.NOTIFICATION_LIST_CHANGED");
            // On API 33 and later the app's own receivers are registered as not exported, so only
            // this app's broadcasts reach them.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                registerReceiver(notificationReceiver, notificationFilter, Context.RECEIVER_NOT_EXPORTED);
            } else {
                registerReceiver(notificationReceiver, notificationFilter);
            }
            // Connects asynchronously. Purchase history is only queried once setup reports OK, and
            // refreshIAPs skips the query whenever the client is not ready.
            billingClient = BillingClient.newBuilder(this).enablePendingPurchases().setListener(this).build();

            billingClient.startConnection(new BillingClientStateListener() {
                @Override
                public void onBillingSetupFinished(BillingResult billingResult) {
                    if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                        refreshIAPs();
                    }
                }
                @Override
                public void onBillingServiceDisconnected() {}
            });

            settingsChangedReceiver = new SettingsChangedReceiver();
            IntentFilter filter = new IntentFilter();
            filter.addAction("com.gallalin.holepunchcameraeffects.SETTINGS_CHANGED");
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                registerReceiver(settingsChangedReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
            } else {
                registerReceiver(settingsChangedReceiver, filter);
            }

            //Create screen receiver
            screenReceiver = new ScreenReceiver();
            IntentFilter screenFilter = new IntentFilter();
            screenFilter.addAction(Intent.ACTION_SCREEN_OFF);
            screenFilter.addAction(Intent.ACTION_SCREEN_ON);
            // Screen on and off are registered at runtime here; the platform does not deliver
            // these two broadcasts to manifest-declared receivers.
            registerReceiver(screenReceiver, screenFilter);

            unlockReceiver = new UnlockReceiver();
            IntentFilter unlockFilter = new IntentFilter();
            for (String action: StaticMethods.unlockFilters) {
                unlockFilter.addAction(action);
            }

            registerReceiver(unlockReceiver, unlockFilter);

            // Called directly once to start the poll loop that then repeats itself. This also
            // fills in manager.
            rotUpdateRunnable.run();

            wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);

            // Builds the first overlay, provided permission, the preference and the unlock check
            // all allow it.
            addView();
        }
    }

    public void onColorChanged(AccessibilityEvent event) {
        // The task finishes later and broadcasts its own result. The broadcast below sends the
        // previous wallpaper color at once, with the unset -1 sent as 0.
        new GetWallpaperColorTask().execute(this);
        lastWallpaperColor = wallpaperColor != -1 ? wallpaperColor : 0;
        broadcastColorChange(lastWallpaperColor, true);
        // An app color is broadcast only for window-state changes from a package that passes
        // checkExceptions, when its color differs from the last one sent and the package differs
        // from the last one recorded.
        if (lastColor != getColor(event.getPackageName().toString()) && (lastPackageName != event.getPackageName()) &&
                event.getEventType() == AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED && checkExceptions(event)) {
            lastPackageName = (String) event.getPackageName();
            lastColor = getColor(event.getPackageName().toString());
            broadcastColorChange(lastColor, false);
        }
    }

    public void broadcastNeedsPermission() {
        Intent intent = new Intent();
        intent.setAction(NEEDS_PERMISSION_WARNING);
        sendBroadcast(intent);
    }

    public void broadcastColorChange(int color, boolean wallpaper) {
        Intent intent = new Intent();
        intent.setAction(wallpaper ? WALLPAPER_CHANGED_BROADCAST_ACTION : COLOR_CHANGED_BROADCAST_ACTION);
        intent.putExtra("color", color);
        sendBroadcast(intent);
    }

    /**
     * Returns false for events whose package should not drive the app color: the framework package
     * "android", every enabled keyboard, and a fixed list of system UI, launcher and vendor
     * service packages. Some of these are excluded only for certain class-name prefixes, such as
     * widget classes inside a launcher. A null event, package or class also returns false. Package
     * names are compared ignoring case.
     */
    public boolean checkExceptions(AccessibilityEvent event) {
        //Collect the packages of all enabled keyboards
        InputMethodManager imeManager = (InputMethodManager)getApplicationContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        // Keyboard packages are collected on each call, so switching keyboards takes effect
        // without restarting the service.
        List<InputMethodInfo> imeList = imeManager.getEnabledInputMethodList();
        List<String> imePackages = new ArrayList<>();
        for (int i = 0; i < imeList.size(); i++) imePackages.add(imeList.get(i).getPackageName());

        if (event == null || event.getPackageName() == null || event.getClassName() == null) return false;
        String packageName = event.getPackageName().toString();
        String className = event.getClassName().toString();

        return !(packageName.equalsIgnoreCase("android") ||
                (packageName.equalsIgnoreCase("com.google.android.apps.nexuslauncher") && className.startsWith("android.widget")) ||
                (packageName.equalsIgnoreCase("com.facebook.orca") && (className.startsWith("android.") || className.startsWith("com.facebook.messaging.chatheads") || className.startsWith("com.facebook.ui"))) ||
                (packageName.equalsIgnoreCase("com.android.systemui") && (className.startsWith("android.") || className.equalsIgnoreCase("com.android.systemui.stackdivider.ForcedResizableInfoActivity") || className.startsWith("com.android.systemui.volume") || className.startsWith("com.android.systemui.globalactions"))) ||
                (packageName.equalsIgnoreCase("com.teslacoilsw.launcher") && className.startsWith("android.widget")) ||
                (packageName.equalsIgnoreCase("com.actionlauncher.playstore") && className.startsWith("android.widget")) ||
                (packageName.equalsIgnoreCase("com.android.launcher") && className.startsWith("android.widget")) ||
                packageName.equalsIgnoreCase("com.sonymobile.runtimeskinning.effects") ||
                (packageName.equalsIgnoreCase("pl.example.keyboardetection") && className.startsWith("android.")) ||
                packageName.equalsIgnoreCase("com.motorola.frameworks.singlehand") ||
                packageName.equalsIgnoreCase("com.motorola.motodisplay") ||
                packageName.equalsIgnoreCase("com.motorola.aon") ||
                packageName.equalsIgnoreCase("com.motorola.actions") ||
                packageName.equalsIgnoreCase("com.motorola.audiomonitor") ||
                (packageName.equalsIgnoreCase("com.google.android.apps.walletnfcrel") && !className.equalsIgnoreCase("com.google.commerce.tapandpay.android.cardlist.CardListActivity")) ||
                packageName.equalsIgnoreCase("com.samsung.android.MtpApplication") ||
                packageName.equalsIgnoreCase("com.google.android.gms") ||
                packageName.equalsIgnoreCase("com.samsung.android.app.aodservice") ||
                packageName.equalsIgnoreCase("com.android.systemui.navigationbar") ||
                packageName.equalsIgnoreCase("com.sec.android.easyonehand") ||
                packageName.equalsIgnoreCase("com.samsung.android.server.iris") ||
                packageName.equalsIgnoreCase("com.samsung.android.bio.face.service") ||
                packageName.equalsIgnoreCase("com.samsung.android.spay") ||
                packageName.equalsIgnoreCase("com.samsung.android.app.spage") ||
                packageName.equalsIgnoreCase("com.samsung.android.app.multiwindow") ||
                packageName.equalsIgnoreCase("com.samsung.android.app.cocktailbarservice") ||
                packageName.equalsIgnoreCase("com.samsung.android.app.smartcapture") ||
                (packageName.equalsIgnoreCase("com.sec.android.app.clockpackage") && (className.startsWith("android."))) ||
                packageName.equalsIgnoreCase("com.sec.android.inputmethod") ||
                packageName.equalsIgnoreCase("com.android.stk") ||
                packageName.equalsIgnoreCase("com.google.android.googlequicksearchbox") ||
                imePackages.contains(packageName));
    }

    /**
     * Keeps a second permission poll from starting while one is already running.
     */
    boolean isCheckingForCanDrawPermission;

    public void addView() {
        // Without overlay permission nothing is added. A 500 ms poll starts instead and rebuilds
        // the overlay once the permission is granted.
        if (!Settings.canDrawOverlays(this)) {
            if (!isCheckingForCanDrawPermission) {
                isCheckingForCanDrawPermission = true;
                checkForCanDrawPermission.run();
            }
            return;
        }
        // Before the first accessibility event there are no preferences yet, so nothing is drawn.
        if (preferenceManager == null) return;
        if (preferenceManager.fetchValue("enabled", false) && isUnlocked()) {
            String codename = getCodename().toLowerCase();
            // Codenames with a model suffix are reduced to their base, so a name such as
            // beyond1xyz becomes "beyond1" when the overlay layout is looked up.
            if (codename.contains("beyond1")) codename = "beyond1";
            else if (codename.contains("beyond2")) codename = "beyond2";
            else if (codename.contains("beyond0")) codename = "beyond0";

            info = EffectsConstants.getEffectsViewForDevice(codename, this, lastOrientation, preferenceManager);
            // Clears notification colors for every rebuild, even when no layout exists for this
            // device.
            notificationReceiver.resetNotifications();
            try {
                // A null info means no overlay is known for this codename, and the call is
                // skipped. Only BadTokenException is caught; any other exception propagates.
                if (info != null) wm.addView(info.layout, info.params);
            } catch (WindowManager.BadTokenException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Reads the ro.build.product system property by reflection on the hidden SystemProperties
     * class. If reflection fails, the hardware name is returned instead.
     */
    public static String getCodename() {
        String codename = android.os.Build.HARDWARE;
        try {
            Class<?> c = Class.forName("android.os.SystemProperties");
            Method get = c.getMethod("get", String.class);
            codename = (String) get.invoke(null, "ro.build.product");
        } catch (Exception ignore) {}
        return codename;
    }

    /**
     * The view is killed before its window is removed. info is kept afterwards, so a repeated call
     * kills the view again and the failed window removal is caught.
     */
    public void removeView() {
        if (info == null || info.view == null) return;
        info.view.kill();
        try {
            wm.removeView(info.layout);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void applySettingsChange(String key) {
        // For "enabled", the overlay is always removed first and then added again only if the
        // preference is now true.
        if (key.equals("enabled")) {
            if (!preferenceManager.fetchValue("enabled", false)) {
                removeView();
            } else {
                removeView();
            }
            if (!preferenceManager.fetchValue("enabled", false)) {
                removeView();
            } else {
                addView();
            }
        } else if (((key.equals("cutout_type") || key.equals("alwayson")) && preferenceManager.fetchValue("enabled", false))
                || preferenceManager.fetchValue("enable", false)) {
            //Remove and readd the view
            removeView();
            addView();
        } else if (key.equals("notification")) {
            //Reset
            if (notificationReceiver != null) notificationReceiver.resetNotifications();
        }
    }

    /**
     * Checks every 500 ms until overlay permission is granted, then clears the guard flag and
     * applies "enabled", which builds the overlay.
     */
    Runnable checkForCanDrawPermission = new Runnable() {
        @Override
        public void run() {
            if (!Settings.canDrawOverlays(EffectsAccessibilityService.this)) {
                handler.postDelayed(this, 500);
            } else {
                isCheckingForCanDrawPermission = false;
                applySettingsChange("enabled");
            }
        }
    };

    /**
     * Created only on the first screen-off that shows the cover, so it is null until then.
     */
    PowerManager.WakeLock stayAwakeWakeLock;

    @Override
    public void onInterrupt() {

    }

    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> list) {
    }

    /**
     * A permanent unlock returns true at once and also refreshes purchase history. Otherwise the
     * stored "nextLockTime" must lie after the current time, with both values cast to int. A
     * missing key defaults to the current time, giving a difference of 0 and therefore locked.
     */
    private boolean isUnlocked() {
        if (preferenceManager.fetchValue("isPermanantlyUnlocked", false)) {
            refreshIAPs();
            return true;
        } else {
            return (preferenceManager.fetchValue("nextLockTime", (int)System.currentTimeMillis()) - (int)System.currentTimeMillis()) > 0;
        }
    }

    /**
     * Any non-empty purchase history marks the app as permanently unlocked. Each record's sku list
     * is stored as a true key in its List string form, so a record with the single sku x stores
     * the key "[x]". Once the unlock flag is set, later responses store nothing.
     */
    private void refreshIAPs() {
        if (billingClient.isReady()) {
            billingClient.queryPurchaseHistoryAsync(BillingClient.SkuType.INAPP, new PurchaseHistoryResponseListener() {
                @Override
                public void onPurchaseHistoryResponse(BillingResult billingResult, List<PurchaseHistoryRecord> list) {
                    if (list != null && list.size() > 0){
                        if (!preferenceManager.fetchValue("isPermanantlyUnlocked", false)) {
                            List<String> purchases = new ArrayList<>();
                            if (list != null) {
                                for (PurchaseHistoryRecord record : list) {
                                    purchases.add(String.valueOf(record.getSkus()));
                                }
                            }
                            for (String source: purchases) {
                                preferenceManager.storeValue(source, true);
                            }
                            preferenceManager.storeValue("isPermanantlyUnlocked", true);
                        }
                    }
                }
            });
        }
    }

    /**
     * Resolves an app's accent color in order: 0 for excepted packages, then a hardcoded table,
     * then the theme's colorPrimary. The icon palette is used when the theme gives 0 or a color
     * listed as overridden.
     */
    public int getColor(String packageName) {

        if (StaticMethods.isExceptionPackageName(this, packageName)) return 0;

        int column;

        if (StaticMethods.getHardcoded().containsKey(packageName)) {
            column = StaticMethods.getHardcoded().get(packageName);
        } else {
            column = fromResources(packageName);

            if (column == 0 || StaticMethods.getOverriddenColors().contains(column)) {
                column = fromIcon(packageName);
            }
        }

        return column;
    }

    public int fromIcon(String packageName) {
        PackageManager pm = getPackageManager();
        try {
            Drawable icon = pm.getApplicationIcon(packageName);
            // Icons whose intrinsic size is not positive make createBitmap throw. The catch below
            // then returns 0.
            Bitmap bitmap = Bitmap.createBitmap(icon.getIntrinsicWidth(), icon.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            icon.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
            icon.draw(canvas);
            Palette pl = Palette.from(bitmap).generate();
            bitmap.recycle();
            // Prefers the vibrant swatch, then the dark vibrant one, with 0 when neither exists.
            if (pl.getVibrantColor(0) != 0) return pl.getVibrantColor(0);
            else return pl.getDarkVibrantColor(0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return 0;
    }

    public int fromResources(String packageName) {
        PackageManager pm = getPackageManager();
        try {
            Resources resources = pm.getResourcesForApplication(packageName);
            // getIdentifier returns 0 when the app defines no colorPrimary attribute of its own.
            // The framework colorPrimary then supplies the fallback value at index 1.
            int res = resources.getIdentifier("colorPrimary", "attr", packageName);
            int[] styleable = { res, android.R.attr.colorPrimary };
            Resources.Theme theme = resources.newTheme();
            // Apps without a launch intent give a null intent here. The resulting exception is
            // caught and the method returns 0.
            Intent intent = getPackageManager().getLaunchIntentForPackage(packageName);
            ComponentName cn = intent.getComponent();
            theme.applyStyle(pm.getActivityInfo(cn, 0).theme, false);
            TypedArray ta = theme.obtainStyledAttributes(styleable);
            // Takes the app's own attribute first, then the framework one, then 0.
            int primaryColor = ta.getColor(0, ta.getColor(1, 0));
            ta.recycle();
            return primaryColor;
        } catch (PackageManager.NameNotFoundException e){
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return 0;
    }

    /**
     * Reads the wallpaper in the background, but only with storage permission; without it, it
     * broadcasts the permission warning and returns null. The palette is then generated
     * asynchronously from onPostExecute, and the result is stored in wallpaperColor and broadcast.
     */
    private class GetWallpaperColorTask extends AsyncTask<Object, Void, Bitmap> {

        @Override
        protected Bitmap doInBackground(Object... args) {
            if (ContextCompat.checkSelfPermission((Context)args[0], Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                WallpaperManager wallpaperManager = WallpaperManager.getInstance((Context) args[0]);
                return drawableToBitmap(wallpaperManager.getFastDrawable());
            } else {
                broadcastNeedsPermission();
            }
            return null;
        }

        /**
         * A BitmapDrawable hands back its own bitmap. Any other drawable is rendered at its
         * intrinsic size, clamped to at least 1, so a drawable reporting -1 by -1 becomes a 1x1
         * bitmap.
         */
        Bitmap drawableToBitmap (Drawable drawable) {

            if (drawable instanceof BitmapDrawable) {
                return ((BitmapDrawable)drawable).getBitmap();
            }

            int width = drawable.getIntrinsicWidth();
            width = width > 0 ? width : 1;
            int height = drawable.getIntrinsicHeight();
            height = height > 0 ? height : 1;

            Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
            drawable.draw(canvas);

            return bitmap;
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            super.onPostExecute(bitmap);
            if (bitmap != null) {
                Palette.from(bitmap).generate(new Palette.PaletteAsyncListener() {
                    @Override
                    public void onGenerated(Palette palette) {
                        if (palette != null) {
                            // Falls back from vibrant to muted, then dark muted, then dominant. -1
                            // marks a missing swatch, and the final fallback gives 0.
                            wallpaperColor = palette.getVibrantColor(-1);
                            if (wallpaperColor == -1) wallpaperColor = palette.getMutedColor(-1);
                            if (wallpaperColor == -1) wallpaperColor = palette.getDarkMutedColor(-1);
                            if (wallpaperColor == -1) wallpaperColor = palette.getDominantColor(0);
                        }
                        broadcastColorChange(wallpaperColor, true);
                    }
                });
            } else {
                // With no readable wallpaper the color becomes 0, and no broadcast is sent from
                // here.
                wallpaperColor = 0;
            }
        }
    }

    /**
     * Created on the first accessibility event and null before it, which addView checks.
     */
    PreferenceManager preferenceManager;

    public MusicStream musicPulseStream;
    public IndicatorStream chargeStream;
    public IndicatorStream pulseStream;
    public ZoneStream batteryStream;
    public ZoneStream tempStream;

    /**
     * NotificationChangedReceiver starts and stops this stream. While it is null, notification
     * broadcasts are ignored.
     */
    public NotificationStream notificationStream;

}
