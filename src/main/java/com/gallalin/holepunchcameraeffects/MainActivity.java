/*
 * Acts as the app's settings screen: it builds the setting lists, registers them with
 * SettingsManager, and handles each change in onChanged, which may block the change, ask for a
 * permission or unlock, or send a SETTINGS_CHANGED broadcast carrying the preference key. Sections
 * are switched by hideAll, which shows one container and records it in currentView; the zone,
 * notification-color and gradient pages first push the previous section onto beforeZone so that
 * Back can return to it. Popups use their own stack, and each category's expandable layout is
 * moved between its home parent and the popup or page container. The billing client and a stored
 * trial expiry decide the unlock state, which is kept as flags in PreferenceManager. onResume and
 * onPause register and unregister the permission receiver as a pair.
 */
package com.gallalin.holepunchcameraeffects;

import android.Manifest;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchaseHistoryRecord;
import com.android.billingclient.api.PurchaseHistoryResponseListener;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;
import com.gallalin.holepunchcameraeffects.Settings.Divider;
import com.gallalin.holepunchcameraeffects.Settings.ExpandableCategory;
import com.gallalin.holepunchcameraeffects.Settings.GradientColor;
import com.gallalin.holepunchcameraeffects.Settings.GradientColorManager;
import com.gallalin.holepunchcameraeffects.Settings.NotificationColor;
import com.gallalin.holepunchcameraeffects.Settings.NotificationColorManager;
import com.gallalin.holepunchcameraeffects.Settings.PopupCategory;
import com.gallalin.holepunchcameraeffects.Settings.Setting;
import com.gallalin.holepunchcameraeffects.Settings.SettingsManager;
import com.gallalin.holepunchcameraeffects.Settings.Zone;
import com.gallalin.holepunchcameraeffects.Settings.ZoneManager;
import com.gallalin.holepunchcameraeffects.Utils.PreferenceManager;
import com.gallalin.holepunchcameraeffects.Utils.StaticMethods;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

/**
 * Besides the settings listener, the activity listens to zones, notification colors and gradient
 * colors so that edits made in their views are saved here. As the PurchasesUpdatedListener, it
 * also receives billing flow results.
 */
public class MainActivity extends AppCompatActivity implements PurchasesUpdatedListener, SettingsManager.OnSettingsChangedListener, Zone.ZoneChangedListener, NotificationColor.NotificationColorChangedListener, GradientColor.GradientColorChangedListener {

    /**
     * Filled by initializeSettings from SettingsTemplate and registered under group 0. The other
     * lists use groups 1 to 3.
     */
    List<Setting> navbar_settings; //Main Settings
    List<Setting> indicator_settings; //Indicator Settings
    List<Setting> experimental_settings; //Experimental Settings
    /**
     * Registered under group 1, between the navbar and indicator groups.
     */
    List<Setting> cutout_settings;
    /**
     * Flattened leaf settings from all four lists: category children are included, and dividers
     * are dropped.
     */
    List<Setting> indivSettings; //individual settings

    SettingsManager manager;
    PreferenceManager preferenceManager;
    ZoneManager zoneManager;
    NotificationColorManager notificationColorManager;
    GradientColorManager gradientColorManager;

    /**
     * Back stack of section view ids, pushed by the three open*Manager/Builder methods before they
     * switch views and popped by the no-argument hideAll.
     */
    List<Integer> beforeZone = new ArrayList<Integer>();

    /**
     * Id of the section currently shown. It starts as the navbar list, and onBackPressed compares
     * against it to choose where Back goes.
     */
    int currentView = R.id.navbar_scroll;

    /**
     * Intent action for settings broadcasts. The changed preference key travels in the "changed"
     * extra.
     */
    public static final String SETTINGS_CHANGED_BROADCAST_ACTION = "com.gallalin.holepunchcameraeffects.SETTINGS_CHANGED";

    /**
     * Request codes passed to requestPermissions. REQUEST_READ_WALLPAPER is the one used by
     * permissionReceiver.
     */
    public static final int REQUEST_READ = 972;
    public static final int REQUEST_READ_WALLPAPER = 1329;
    public static final int REQUEST_AUDIO = 18374;

    /**
     * Built in onCreate with this activity as its listener. Purchase results therefore arrive in
     * onPurchasesUpdated.
     */
    private BillingClient billingClient;

    /**
     * Open popups, with the topmost last. Categories below the top have had their layouts stashed
     * back to their home parents.
     */
    private List<PopupCategory> stack;

    /**
     * Set when the banner sends the user to system settings. onResume reads these flags to slide
     * the banner away if the permission is now granted, and then clears them.
     */
    boolean waitingForAccessibility;
    boolean waitingForOverlays;

    /**
     * Only delegates; key handling is unchanged.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return super.onKeyDown(keyCode, event);
    }

    /**
     * While the screen is open, asks for the permission that reading the wallpaper needs when the
     * service finds it missing.
     */
    BroadcastReceiver permissionReceiver = new BroadcastReceiver() {
        // Any intent with the service's warning action triggers a storage permission request. The
        // receiver is only registered while the activity is resumed.
        @Override
        public void onReceive(Context context, Intent intent) {
            ActivityCompat.requestPermissions(MainActivity.this, new String[] { Manifest.permission.READ_EXTERNAL_STORAGE }, REQUEST_READ_WALLPAPER);
        }
    };

    /**
     * Must stay balanced with the register call in onResume, because unregistering a receiver that
     * is not registered throws IllegalArgumentException.
     */
    @Override
    protected void onPause() {
        super.onPause();
        unregisterReceiver(permissionReceiver);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Registered on every resume, so it is active exactly for the period between onResume and
        // onPause.
        registerReceiver(permissionReceiver, new IntentFilter(EffectsAccessibilityService.NEEDS_PERMISSION_WARNING));

        // The billing connection started in onCreate is asynchronous, so on the first resume it
        // may not be ready yet. In that case purchases are refreshed on a later resume.
        if(billingClient != null && billingClient.isReady()) {
            refreshIAPs();
        }

        // The user returned from accessibility settings with the service on. Translating the
        // banner down by its own height moves it off the bottom edge.
        if(StaticMethods.isAccessibilityServiceEnabled(this, EffectsAccessibilityService.class) && waitingForAccessibility) {
            findViewById(R.id.message_container).animate()
                    .translationY(findViewById(R.id.message_container).getHeight())
                    .setDuration(400)
                    .setInterpolator(new DecelerateInterpolator())
                    .setStartDelay(0);
        }

        // canDrawOverlays exists only from API 23. Below that level, the overlay permission is
        // granted at install and this check is skipped.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if(waitingForOverlays && Settings.canDrawOverlays(this)) {
                findViewById(R.id.message_container).animate()
                        .translationY(findViewById(R.id.message_container).getHeight())
                        .setDuration(400)
                        .setInterpolator(new DecelerateInterpolator())
                        .setStartDelay(0);
            }
        }

        // Cleared so that a later resume does not run the slide-out again.
        if(waitingForAccessibility || waitingForOverlays) {
            waitingForAccessibility = false;
            waitingForOverlays = false;
        }

        // Runs again because a permission may have changed while the app was away. The banner is
        // first parked off-screen, and then the first missing permission, if any, is shown.
        updatePermissionValidator();
    }

    /**
     * The work is posted to the banner so that getHeight returns a measured height. When called
     * from onCreate, the view has not been laid out yet. The banner is parked below the screen and
     * then slides up only for the first missing permission: accessibility before overlays. If both
     * permissions are granted, it stays parked.
     */
    void updatePermissionValidator() {
        this.findViewById(R.id.message_container).post(new Runnable() {
            @Override
            public void run() {
                // The banner is hidden by translation and not by visibility, so the slide-in and
                // slide-out animations both have a real start position.
                MainActivity.this.findViewById(R.id.message_container).setTranslationY(MainActivity.this.findViewById(R.id.message_container).getHeight());
                MainActivity.this.findViewById(R.id.message_container).setVisibility(View.VISIBLE);

                // Accessibility is checked first. If it is missing, the method returns before the
                // overlay check, so the banner shows one message at a time.
                if(!StaticMethods.isAccessibilityServiceEnabled(MainActivity.this, EffectsAccessibilityService.class)) {
                    ((TextView) MainActivity.this.findViewById(R.id.error_title)).setText("Accessiblity Service is not enabled!");

                    MainActivity.this.findViewById(R.id.message_container).animate()
                            .translationY(0)
                            .setDuration(400)
                            .setInterpolator(new DecelerateInterpolator())
                            .setStartDelay(200);

                    // The click target is replaced on each pass. The flag lets onResume know the
                    // user went to settings for this permission.
                    MainActivity.this.findViewById(R.id.message_container).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            waitingForAccessibility = true;
                            MainActivity.this.startActivity(new Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS));
                        }
                    });

                    // Stops here so the overlay branch cannot overwrite the title or the click
                    // listener.
                    return;
                }

                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    if(!Settings.canDrawOverlays(MainActivity.this)) {
                        ((TextView) MainActivity.this.findViewById(R.id.error_title)).setText("Overlay Permission is not enabled!");

                        MainActivity.this.findViewById(R.id.message_container).animate()
                                .translationY(0)
                                .setDuration(400)
                                .setInterpolator(new DecelerateInterpolator())
                                .setStartDelay(200);

                        MainActivity.this.findViewById(R.id.message_container).setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                waitingForOverlays = true;
                                // The package: URI opens the overlay page for this app's own
                                // package instead of the general list.
                                Intent myIntent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + MainActivity.this.getPackageName()));
                                startActivityForResult(myIntent, 0);
                            }
                        });

                        return;
                    }
                }
            }
        });
    }

    /**
     * A theme only takes effect when set before super.onCreate and setContentView. Black is
     * applied after dark, so if both flags are set, black wins.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        preferenceManager = new PreferenceManager(this);

        if(preferenceManager.fetchValue("dark_mode", false)) {
            this.setTheme(R.style.AppThemeDark);
        }

        if(preferenceManager.fetchValue("black_mode", false)) {
            this.setTheme(R.style.AppThemeBlack);
        }

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // Light or dark status bar icons and layout flags come from getFlags, which reads the same
        // dark and black preferences.
        getWindow().getDecorView().setSystemUiVisibility(getFlags());

        // The first validation pass. onResume runs it again, and each pass resets the banner
        // before deciding.
        updatePermissionValidator();

        // A tap on the dimmed area outside the card closes the topmost popup and re-shows the one
        // beneath it, if any.
        findViewById(R.id.popupContainer).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //Here we simply navigate back
                if(MainActivity.this.stack.size() > 0)
                    closePopup(MainActivity.this.stack.get(MainActivity.this.stack.size() - 1), false);
            }
        });

        preferenceManager.runMigrationCheck();

        // The popup stack must exist before showPopup, closePopup or onBackPressed can run.
        stack = new ArrayList<>();

        manager = new SettingsManager(this);
        zoneManager = new ZoneManager();
        notificationColorManager = new NotificationColorManager(this, preferenceManager);
        gradientColorManager = new GradientColorManager(this);
        zoneManager.setListener(this);
        notificationColorManager.setListener(this);
        // Loads the default notification colors off the UI thread.
        Thread defaultNotificationColorThread = new Thread(new Runnable() {
            @Override
            public void run() {
                notificationColorManager.getDefaultColors();
            }
        });
        // The flag is stored before the thread starts, so the load is attempted once per install
        // even if it does not finish.
        if(!preferenceManager.fetchValue("app_colors_loaded", false)) {
            preferenceManager.storeValue("app_colors_loaded", true);
            defaultNotificationColorThread.start();
        }
        gradientColorManager.setListener(this);


        // finish() does not end this method, so the rest of the setup below still runs for this
        // instance.
        if (!preferenceManager.fetchValue("intro_shown", false)) {
            Intent intent = new Intent(this, IntroActivity.class);
            startActivity(intent);
            finish();
        }

        // -1 means no trial expiry is stored yet. The new expiry is now plus 3,600,000 ms; for
        // example, if now reads as 1,000,000, then 4,600,000 is stored. isUnlocked compares
        // against this value.
        if(preferenceManager.fetchValue("nextLockTime", -1) == -1) {
            preferenceManager.storeValue("nextLockTime", (int)System.currentTimeMillis() + 3600000); //1 hour from now in MS
        }

        // enablePendingPurchases lets the client accept purchases that complete later. The
        // listener routes flow results to onPurchasesUpdated.
        billingClient = BillingClient.newBuilder(this)
                .enablePendingPurchases()
                .setListener(this).build();
        // Both callbacks are empty, so connecting does not refresh purchases. That happens in
        // onResume once isReady returns true.
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {

            }

            @Override
            public void onBillingServiceDisconnected() {

            }
        });

        // Ads are initialized and loaded only while the app is not permanently unlocked.
        if(!preferenceManager.fetchValue("isPermanantlyUnlocked", false)) {
            // Initialize the Google Mobile Ads SDK
            MobileAds.initialize(this, new OnInitializationCompleteListener() {
                @Override
                public void onInitializationComplete(InitializationStatus initializationStatus) {

                }
            });
            AdView adView = findViewById(R.id.adView);

            AdRequest adRequest =
                    new AdRequest.Builder()
                            .build();

            // Start loading the ad in the background.
            adView.loadAd(adRequest);
        } else {
            // For unlocked users, the ad container's height is set to 0 so the layout gives its
            // space back to the content.
            RelativeLayout adContainer = findViewById(R.id.adContainer);
            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) adContainer.getLayoutParams();
            layoutParams.height = 0;
            adContainer.setLayoutParams(layoutParams);
        }


        // The new zone is bound to the indicator type the zone page was opened for. Its listener
        // makes later edits go through onZoneMustBeSaved, and addZone shows the zone and stores
        // it.
        findViewById(R.id.new_zone).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Zone zone = new Zone(zoneManager.currentIndicator);
                zone.listener = MainActivity.this;
                addZone(zone, zoneManager.currentIndicator);
            }
        });

        // The index is incremented before use, so the new color goes one slot past the last loaded
        // one. For example, after colors 0 to 2 load, highestColorIndex is 2 and the new color
        // gets 3.
        findViewById(R.id.new_color).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                GradientColor color = new GradientColor();
                color.listener = MainActivity.this;
                highestColorIndex++;
                addGradientColor(color, highestColorIndex);
            }
        });

        // Called last, so the SettingsManager it registers with already exists.
        initializeSettings();
    }

    /**
     * Reads the ro.build.product system property through reflection on the hidden SystemProperties
     * class. invoke gets null because get is static. If any reflective step throws, Build.HARDWARE
     * is returned.
     */
    public static String getCodename() {
        String codename = Build.HARDWARE;
        try {
            Class<?> c = Class.forName("android.os.SystemProperties");
            Method get = c.getMethod("get", String.class);
            codename = (String) get.invoke(null, "ro.build.product");
        } catch (Exception e) {
            //silence is golden
        }
        return codename;
    }

    /**
     * Builds the four setting lists, flattens them into indivSettings, and registers each list's
     * entries with the manager under group indexes 0 to 3.
     */
    private void initializeSettings() {

        navbar_settings = SettingsTemplate.generateNavSettingsHashMap(this);
        cutout_settings = SettingsTemplate.cutoutSettingsMap(this);
        indicator_settings = SettingsTemplate.indicatorsMap(this);
        experimental_settings = SettingsTemplate.experimentalMap(this);

        indivSettings = new ArrayList<>();

        indivSettings.addAll(getIndividualSettings(navbar_settings));
        indivSettings.addAll(getIndividualSettings(cutout_settings));
        indivSettings.addAll(getIndividualSettings(indicator_settings));
        indivSettings.addAll(getIndividualSettings(experimental_settings));

        // Settings are registered in list order within each group.
        for (int i = 0; i < navbar_settings.size(); i++) {
            manager.addBasicSetting(0, navbar_settings.get(i));
        }

        for (int i = 0; i < cutout_settings.size(); i++) {
            manager.addBasicSetting(1, cutout_settings.get(i));
        }

        for (int i = 0; i < indicator_settings.size(); i++) {
            manager.addBasicSetting(2, indicator_settings.get(i));
        }

        for (int i = 0; i < experimental_settings.size(); i++) {
            manager.addBasicSetting(3, experimental_settings.get(i));
        }
    }

    /**
     * Flattens one level. An ExpandableCategory contributes its non-null children, or nothing if
     * its list is null; dividers are dropped; any other setting is kept. For example, [A, Divider,
     * Category{B, null, C}] becomes [A, B, C].
     */
    private List<Setting> getIndividualSettings(List<Setting> settings) {
        List<Setting> sett = new ArrayList<>();

        for (int i = 0; i < settings.size(); i++) {
            if (settings.get(i) instanceof ExpandableCategory){
                if (((ExpandableCategory) settings.get(i)).settings != null) {
                    for (int j = 0; j < ((ExpandableCategory) settings.get(i)).settings.size(); j++) {
                        if(((ExpandableCategory) settings.get(i)).settings.get(j) != null) {
                            sett.add(((ExpandableCategory) settings.get(i)).settings.get(j));
                        }
                    }
                }
            } else if (!(settings.get(i) instanceof Divider)) {
                sett.add(settings.get(i));
            }
        }

        return sett;
    }

    /**
     * SYSTEM_UI_FLAG_LIGHT_STATUS_BAR exists from API 23 and is used only for the light theme. The
     * two layout flags let content draw under the status bar in every case.
     */
    public int getFlags() {
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !preferenceManager.fetchValue("dark_mode", false) && !preferenceManager.fetchValue("black_mode", false)) {
            return View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR | View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
        } else {
            return View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
        }
    }

    /**
     * Highest index used by the gradient builder. It is reset to 0 when the builder opens and
     * updated as colors load.
     */
    int highestColorIndex = 0;

    /**
     * Before a category is shown, the current top popup is stashed but stays on the stack. The
     * category's layout is moved into either the card container or the full-page container, and
     * the category is pushed as the new top.
     */
    public void showPopup(PopupCategory category) {

        RelativeLayout popupContainer = findViewById(R.id.popupContainer);

        // With animate true, closePopup only stashes the layout. The stack is left unchanged, so
        // Back can return to that popup.
        if(stack.size() > 0) {
            closePopup(stack.get(stack.size() - 1), true);
        }

        if(!category.fullPage) {
            findViewById(R.id.page).setVisibility(View.GONE);
            findViewById(R.id.popup).setVisibility(View.VISIBLE);

            LinearLayout lay = findViewById(R.id.content_container);
            // The layout is detached from its home parent first, because a view can have only one
            // parent when addView is called.
            ViewGroup cardView = retrievePopup(category);
            lay.addView(cardView);

            findViewById(R.id.content_container).post(new Runnable() {
                @Override
                public void run() {
                    // Undoes the fixed height that stashPopup gave the card, so the card fits the
                    // new content.
                    ViewGroup.LayoutParams params = findViewById(R.id.popupcard).getLayoutParams();
                    params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                    findViewById(R.id.popupcard).setLayoutParams(params);

                    ((TextView)popupContainer.findViewById(R.id.title)).setText(category.header);

                    // Run after the layout has been attached. findViewById returns the first
                    // descendant with this id, which is the layout just added.
                    findViewById(R.id.content_container).findViewById(R.id.expandable).setVisibility(View.VISIBLE);

                    popupContainer.setVisibility(View.VISIBLE);
                }
            });
        } else {
            findViewById(R.id.popup).setVisibility(View.GONE);
            findViewById(R.id.page).setVisibility(View.VISIBLE);

            LinearLayout pageSett = findViewById(R.id.page_settings);
            ViewGroup cardView = retrievePopup(category);
            pageSett.addView(cardView);

            findViewById(R.id.page_settings).post(new Runnable() {
                @Override
                public void run() {
                    ((TextView)popupContainer.findViewById(R.id.page_title)).setText(category.header);

                    findViewById(R.id.page_settings).findViewById(R.id.expandable).setVisibility(View.VISIBLE);

                    popupContainer.setVisibility(View.VISIBLE);
                }
            });
        }

        // Runs synchronously, before the posted runnable sets the title and visibility.
        category.onDisplayed(popupContainer);

        stack.add(category);
    }

    /**
     * Always stashes the category's layout. Without animation, the category is removed; if others
     * remain, the new top is removed and shown again, and showPopup pushes it back. For example,
     * closing B in [A, B] leaves [A] with A displayed.
     */
    public void closePopup(PopupCategory category, boolean animate) {

        RelativeLayout popupContainer = findViewById(R.id.popupContainer);

        stashPopup(category);

        if(!animate) {
            stack.remove(category);

            // The container is hidden only when no popups are left.
            if(stack.size() == 0) {
                popupContainer.setVisibility(View.GONE);
            } else {
                PopupCategory c = stack.get(stack.size() - 1);
                stack.remove(stack.indexOf(c));
                showPopup(c);
            }
        }
    }

    /**
     * For card popups, the card's current height is written into its layout params. The expandable
     * layout is then hidden and moved back under R.id.main in the category's parent.
     */
    public void stashPopup(PopupCategory category) {

        if(!category.fullPage) {
            int cardHeight = findViewById(R.id.popupcard).getHeight();
            ViewGroup.LayoutParams params = findViewById(R.id.popupcard).getLayoutParams();
            params.height = cardHeight;
        }

        ViewGroup popup = category.expandable_layout;
        popup.setVisibility(View.GONE);
        ((ViewGroup)popup.getParent()).removeView(popup);
        LinearLayout lay = category.parent.findViewById(R.id.main);
        lay.addView(popup);
    }

    /**
     * Expects the layout's current parent to be a LinearLayout, otherwise the cast throws. Returns
     * the layout detached and ready to add elsewhere.
     */
    public ViewGroup retrievePopup(PopupCategory category) {
        ViewGroup popup = category.expandable_layout;
        ((LinearLayout) popup.getParent()).removeView(popup);
        return popup;
    }




    //_______________SETTINGS CHANGE METHODS_________________//

    @Override
    public void onChanged(String preference, Object value) {

        // Each case may clear this flag to hold back the change. Otherwise it is broadcast at the
        // end, but only while the feature is enabled or when the change is to "enabled" itself.
        boolean broadcast = true;

        // The music, enabled, notification and alwayson cases cast value to boolean, so those
        // preferences must carry a Boolean value.
        switch(preference) {
            case "music": {
                // Turning music on needs both audio permissions. If either one is missing, the
                // change is not broadcast and the switch is turned back off.
                if((boolean) value && (ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO)
                        != PackageManager.PERMISSION_GRANTED || ContextCompat.checkSelfPermission(this, Manifest.permission.MODIFY_AUDIO_SETTINGS)
                        != PackageManager.PERMISSION_GRANTED)) {
                    broadcast = false;

                    // Posting with a delay means the switch is reset after the current toggle
                    // handling has finished, not during it.
                    new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            ((Switch)settingFromList(preference, SettingsManager.all).getView()).setChecked(false);
                        }
                    }, 200L);

                    new AlertDialog.Builder(this).setTitle("Permission Required")
                            .setMessage("Music Visualization requires that you grant this app permission to access your microphone.\n\n" +
                                    "Don't worry, GlowUI only uses your phones internal audio and not your microphone")
                            .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    dialogInterface.dismiss();
                                }
                            }).setPositiveButton("Grant", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            dialogInterface.dismiss();
                            ActivityCompat.requestPermissions(MainActivity.this, new String[] { Manifest.permission.RECORD_AUDIO }, 1241);
                        }
                    }).create().show();
                }
                break;
            }
            //Dark Mode changed
            case "dark_mode": {
                // The theme can only change on recreation, so the app relaunches through the
                // reload activity and finishes this one. The broadcast below still applies.
                startActivity(new Intent(this, DarkModeReloadActivity.class));
                finish();
                break;
            }
            case "black_mode": {
                startActivity(new Intent(this, BlackModeReloadActivity.class));
                finish();
                break;
            }

            // Reads the stored value instead of the value argument. The aod_popup flag limits the
            // advice dialog to the first time the setting is turned on.
            case "aod_override": {
                if(preferenceManager.fetchValue("aod_override", false) && !preferenceManager.fetchValue("aod_popup", false)) {
                    preferenceManager.storeValue("aod_popup", true);
                    new AlertDialog.Builder(this).setTitle("Disable System AOD")
                            .setMessage("In order for this feature to work optimally, it is recommended that you disable your phone's stock Always-On display")
                            .setNegativeButton("Ok", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    dialogInterface.dismiss();
                                }
                            }).create().show();
                }
                break;
            }

            // isUnlocked is true either when the app is permanently unlocked or when trial time
            // remains. When the app is locked, turning on is blocked and the dialog can lead to
            // the upgrade screen.
            case "enabled": {
                if(!this.isUnlocked() && ((boolean)value)) {
                    broadcast = false;

                    new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            ((Switch)settingFromList(preference, SettingsManager.all).getView()).setChecked(false);
                        }
                    }, 200L);

                    new AlertDialog.Builder(this).setTitle("Out of time")
                            .setMessage("You're all out of free trial time. Head over to the Upgrade page to acquire more time or purchase the app!")
                            .setCancelable(false)
                            .setNegativeButton("No thanks", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    dialogInterface.dismiss();
                                }
                            }).setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            dialogInterface.dismiss();
                            // Reuses the action router, which starts UpgradeActivity.
                            executeAction("upgrade");
                        }
                    }).create().show();
                }
                break;
            }

            case "notification": {

                // The secure setting lists the enabled listener components as one string. A
                // substring match on the package name is treated as access granted.
                String enabledNotificationListeners = Settings.Secure.getString(getContentResolver(), "enabled_notification_listeners");
                if(((boolean)value) && (enabledNotificationListeners == null || !enabledNotificationListeners.contains(getPackageName()))) {
                    broadcast = false;

                    new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // Unlike the music and enabled cases, this case also resets the
                            // setting's value, not only the switch.
                            Setting setting = settingFromList(preference, SettingsManager.all);
                            setting.setValue(false);
                            ((Switch)setting.getView()).setChecked(false);
                        }
                    }, 200L);

                    new AlertDialog.Builder(this).setTitle("Notification Access")
                            .setMessage("To enable the Notification Indicator, notification access needs to be granted")
                            .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    dialogInterface.dismiss();
                                }
                            }).setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            dialogInterface.dismiss();
                            // Opens the system page where notification access is granted.
                            startActivity(new Intent("android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS"));
                        }
                    }).create().show();
                }

                break;
            }
            // The broadcast is deferred to the dialog: Yes broadcasts as-is, and No unchecks the
            // switch first. The dialog cannot be cancelled, so one of the two buttons always runs.
            case "alwayson": {
                if((boolean) value) {
                    broadcast = false;

                    new AlertDialog.Builder(this).setTitle("Do you want to enable always on display?")
                            .setMessage("Always on display is currently in beta using always on display with your Samsung AOD will cause the light to die unless " +
                                    "you tap on the screen, in order for always on display to function properly you need to download a third party always on display app, press here to download a third party always on display app," +
                                    " if you don't want to download a third party always on display app set override toggle to on, this will place a black screen on top of your display simulating an always on display," +
                                    " note that There's no clock on this black screen, please also note that Samsung seems to force a fingerprint icon when you use the override toggle," +
                                    " there is also a bug on certain devices which causes the bottom of the black screen to be cut off, this is a bug we are still working on correcting," +
                                    " if you need further help please email us at help@support.example")
                            .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    dialogInterface.dismiss();
                                    broadcastSettingsChange(preference);
                                }
                            }).setNegativeButton("No", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            dialogInterface.dismiss();

                            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    ((Switch) settingFromList(preference, SettingsManager.all).getView()).setChecked(false);
                                    broadcastSettingsChange(preference);
                                }
                            }, 200L);
                        }
                    }).setCancelable(false).create().show();
                }
                break;
            }
        }

        // The final gate for every case that did not clear the broadcast flag.
        if(preferenceManager.fetchValue("enabled", false) || preference.equals("enabled"))
            if(broadcast)
                broadcastSettingsChange(preference);
    }

    /**
     * Sent as a broadcast identified only by its action. Receivers read the key from the "changed"
     * extra.
     */
    private void broadcastSettingsChange(String preference) {
        Intent intent = new Intent();
        intent.setAction(MainActivity.SETTINGS_CHANGED_BROADCAST_ACTION);
        intent.putExtra("changed", preference);
        sendBroadcast(intent);
    }

    /**
     * A linear scan that keeps the last match and returns null if there is none. Callers use the
     * result directly, so the key must exist in the given list.
     */
    private Setting settingFromList(String preference, List<Setting> settings) {
        Setting setting = null;

        for (int i = 0; i < settings.size(); i++) {
            // Settings without a preference object, such as headers, are skipped.
            if(settings.get(i).preference != null) {
                if (settings.get(i).preference.value.equals(preference)) {
                    setting = settings.get(i);
                }
            }
        }
        return setting;
    }

    //_______________SETTINGS CHANGE METHODS_________________//


    //_______________EXECUTE ACTION METHODS_________________//
    @Override
    public void executeAction(String action) {
        // Unknown actions are ignored. The three section actions switch views without pushing to
        // beforeZone, so Back from them goes straight to the navbar list.
        switch (action) {
            case "indicators": {
                hideAll(R.id.indicator_scroll);
                break;
            }
            case "experimental": {
                hideAll(R.id.experimental_scroll);
                break;
            }
            case "cutout_settings": {
                hideAll(R.id.cutout_scroll);
                break;
            }
            case "battery_zones": {
                openZoneManager(ZoneManager.BATTERY);
                break;
            }
            case "overheat_zones": {
                openZoneManager(ZoneManager.OVERHEAT);
                break;
            }
            // The store listing is tried through the market: scheme first. If no app handles that
            // scheme, ActivityNotFoundException leads to the web URL.
            case "navbar": {
                try {
                    startActivity(new Intent("android.intent.action.VIEW", Uri.parse("market://details?id=com.gallalin.arclightingnavigationbar")));
                } catch (ActivityNotFoundException anfe) {
                    startActivity(new Intent(Intent.ACTION_VIEW,
                            Uri.parse("https://play.google.com/store/apps/details?id=com.gallalin.arclightingnavigationbar")));
                }
                break;
            }
            case "notification_colors": {
                openCustomColorManager();
                break;
            }
            case "default_gradient": {
                openGradientBuilder("default");
                break;
            }
            case "upgrade": {
                startActivity(new Intent(this, UpgradeActivity.class));
                break;
            }
        }
    }

    /**
     * Clears the color list and resets the index, pushes the current section, and shows the
     * builder. Colors load in a posted runnable after the switch. setGradientId must come before
     * getGradientColors so that colors are read for this id.
     */
    public void openGradientBuilder(final String gradientID) {

        //First we erase the currently displayed colors then read the colors from disk
        highestColorIndex = 0;
        ((ViewGroup)findViewById(R.id.gradient_colors)).removeAllViews();
        // Must come before hideAll, because hideAll overwrites currentView with the builder's id.
        beforeZone.add(currentView);
        hideAll(R.id.gradient_builder);

        findViewById(R.id.gradient_builder).post(new Runnable() {
            @Override
            public void run() {
                gradientColorManager.setGradientId(gradientID);
                final GradientColor[] gradientColors = gradientColorManager.getGradientColors(preferenceManager);

                for (int i = 0; i < gradientColors.length; i++) {
                    if(gradientColors[i] != null) {
                        final int finalI = i;
                        // Each color is added in its own post, in index order, so
                        // highestColorIndex ends as the index of the last non-null slot.
                        findViewById(R.id.gradient_colors).post(new Runnable() {
                            @Override
                            public void run() {
                                addGradientColor(gradientColors[finalI], finalI);
                                highestColorIndex = finalI;
                            }
                        });
                    }
                }
            }
        });

        ArrayAdapter<String> gradientAdapter = new ArrayAdapter<String>(this, R.layout.spinner_dropdown_item, this.getResources().getStringArray(R.array.default_effect_gradient_type_array));

        ((Spinner)findViewById(R.id.gradient_type_spinner)).setAdapter(gradientAdapter);
        ((Spinner)findViewById(R.id.gradient_type_spinner)).setOnItemSelectedListener(null);
        ((Spinner)findViewById(R.id.gradient_type_spinner)).setOnItemSelectedListener( new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parent,
                                       View view, int pos, long id) {

                // The key combines the gradient id, so "default" gives
                // "default_effect_gradient_type". The broadcast carries the same key.
                preferenceManager.storeValue(gradientID + "_effect_gradient_type", pos);
                broadcastSettingsChange(gradientID + "_effect_gradient_type");
            }

            public void onNothingSelected(AdapterView<?> parent) {}

        });

        ((Spinner)findViewById(R.id.gradient_type_spinner)).setSelection(preferenceManager.fetchValue(gradientID + "_effect_gradient_type", 0));
    }

    /**
     * The previous rows are cleared and the section is switched on the UI thread. Colors are read
     * on a worker thread, and each row is handed back through addNotificationColor.
     */
    public void openCustomColorManager() {

        //First we erase the currently displayed colors then read the colors from disk
        ((ViewGroup)findViewById(R.id.colors)).removeAllViews();
        beforeZone.add(currentView);
        hideAll(R.id.notification_colors);

        new Thread(new Runnable() {
            @Override
            public void run() {
                final NotificationColor[] notificationColors = notificationColorManager.getNotificationColors();

                for (int i = 0; i < notificationColors.length; i++) {
                    if(notificationColors[i] != null) {
                        addNotificationColor(notificationColors[i]);
                    }
                }
            }
        }).start();
    }

    /**
     * currentIndicator is set before loading, so the new-zone button creates zones of the same
     * type. Zones load synchronously, and null slots in the array are skipped.
     */
    public void openZoneManager(String type) {
        //First we erase the currently displayed zones then read the zones from disk
        ((ViewGroup)findViewById(R.id.zones)).removeAllViews();
        beforeZone.add(currentView);
        hideAll(R.id.zone_manager);
        zoneManager.currentIndicator = type;

        Zone[] zones = zoneManager.getZones(preferenceManager, type);

        for (int i = 0; i < zones.length; i++) {
            if(zones[i] != null) {
                // addZone shows each loaded zone and also passes it to zoneManager.addZone.
                addZone(zones[i], type);
            }
        }
    }

    /**
     * The delete button removes the stored color first, then the row, then broadcasts. If
     * removeColor throws, the exception is swallowed and the row stays.
     */
    public void addGradientColor(final GradientColor color, final int index) {
        final View colorView = color.getCustomColorView(this, index);
        colorView.findViewById(R.id.delete_color).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    gradientColorManager.removeColor(preferenceManager, color.getId());
                    ((ViewGroup) findViewById(R.id.gradient_colors)).removeView(colorView);
                    broadcastSettingsChange("gradient_update");
                } catch (Exception e) {

                }
            }
        });

        ((ViewGroup)findViewById(R.id.gradient_colors)).addView(colorView);
        // Stores the color after its view is added.
        gradientColorManager.addColor(preferenceManager, color);
    }

    /**
     * Can be called from the loader thread, because all view work is posted through runOnUiThread.
     */
    public void addNotificationColor(final NotificationColor color) {
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                final View colorView = color.getCustomColorView(MainActivity.this);
                colorView.findViewById(R.id.reset_color).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        try {
                            // Exceptions from the reset are swallowed, and the row is left as it
                            // is.
                            notificationColorManager.resetColor(color);
                        } catch (Exception e) {

                        }
                    }
                });

                ((ViewGroup)findViewById(R.id.colors)).addView(colorView);
            }
        });
    }

    /**
     * The zone id is captured when the zone is added, and the delete button removes that id from
     * storage before removing the row.
     */
    public void addZone(final Zone zone, final String indicator) {

        final View zoneView = zone.getZoneView(this);
        final int zoneID = zone.getId();
        zoneView.findViewById(R.id.delete_zone).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    zoneManager.removeZone(preferenceManager, zoneID);
                    ((ViewGroup) findViewById(R.id.zones)).removeView(zoneView);
                } catch (Exception e) {

                }
            }
        });

        ((ViewGroup)findViewById(R.id.zones)).addView(zoneView);
        zoneManager.addZone(preferenceManager, zone);
    }

    /**
     * Saves by id: an existing zone is updated, and a new one is added.
     */
    @Override
    public void onZoneMustBeSaved(Zone zone) {
        if(zoneManager.containsZone(preferenceManager, zone.getId())) {
            zoneManager.updateZone(preferenceManager, zone);
        } else {
            zoneManager.addZone(preferenceManager, zone);
        }
    }

    /**
     * Saves by id like zones, then sends "gradient_update" so listeners reload the gradient.
     */
    @Override
    public void onColorMustBeSaved(GradientColor color) {
        if(gradientColorManager.containsColor(preferenceManager, color.getId())) {
            gradientColorManager.updateColor(preferenceManager, color);
        } else {
            gradientColorManager.addColor(preferenceManager, color);
        }

        broadcastSettingsChange("gradient_update");
    }

    /**
     * Saves by id, then sends the reset broadcast, which uses a different action from settings
     * changes.
     */
    @Override
    public void onColorMustBeSaved(NotificationColor color) {
        if(notificationColorManager.containsColor(color.getId())) {
            notificationColorManager.updateColor(color);
        } else {
            notificationColorManager.addColor(color);
        }

        broadcastReset();
    }

    /**
     * This broadcast has no extras; only the action identifies it.
     */
    public void broadcastReset() {
        Intent intent = new Intent();
        intent.setAction("com.gallalin.common_base.RESET");
        sendBroadcast(intent);
    }

    /**
     * Hides all seven sections, shows the requested one and records it as currentView. beforeZone
     * is left unchanged.
     */
    public void hideAll(int view) {
        findViewById(R.id.navbar_scroll).setVisibility(View.GONE);
        findViewById(R.id.cutout_scroll).setVisibility(View.GONE);
        findViewById(R.id.indicator_scroll).setVisibility(View.GONE);
        findViewById(R.id.experimental_scroll).setVisibility(View.GONE);
        findViewById(R.id.zone_manager).setVisibility(View.GONE);
        findViewById(R.id.notification_colors).setVisibility(View.GONE);
        findViewById(R.id.gradient_builder).setVisibility(View.GONE);

        findViewById(view).setVisibility(View.VISIBLE);
        this.currentView = view;
    }

    /**
     * Shows the most recently pushed section and removes an entry with that id from beforeZone.
     * beforeZone must not be empty, or get throws.
     */
    public void hideAll() {
        hideAll(beforeZone.get(beforeZone.size() - 1));
        beforeZone.remove(beforeZone.get(beforeZone.size() - 1));
    }

    /**
     * Back closes the top popup first. After that, the three sub-pages return to the section they
     * came from, other sections return to the navbar list, and from the navbar list the system
     * default runs.
     */
    @Override
    public void onBackPressed() {
        if(stack.size() > 0) {
            closePopup(stack.get(stack.size() - 1), false);
            return;
        }

        if(currentView == R.id.zone_manager || currentView == R.id.notification_colors || currentView == R.id.gradient_builder) {
            hideAll();
        } else if(currentView != R.id.navbar_scroll) {
            hideAll(R.id.navbar_scroll);
        } else {
            super.onBackPressed();
        }
    }

    //IAP METHODS

    private void refreshIAPs() {
        // Checked again because the method is also called from isUnlocked, whatever the connection
        // state.
        if (billingClient.isReady()) {
            // Only in-app products are queried. Each purchased item is acknowledged if needed, and
            // its key is saved.
            billingClient.queryPurchasesAsync(BillingClient.SkuType.INAPP, new PurchasesResponseListener() {
                @Override
                public void onQueryPurchasesResponse(@NonNull BillingResult billingResult, @NonNull List<Purchase> list) {
                    List<String> purchasedProductIDs = new ArrayList<String>();

                    if(list != null) {
                        for (Purchase purchase : list) {
                            if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                                // The key is the string form of the SKU list. For example, SKUs
                                // ["pro"] give the key "[pro]", so the stored names include the
                                // brackets.
                                purchasedProductIDs.add(String.valueOf(purchase.getSkus()));
                                acknowledgeIfNeeded(purchase);
                            }
                        }
                    }

                    // Only writes when the app is not already unlocked, then sets the permanent
                    // flag that hides ads on the next launch.
                    if (purchasedProductIDs.size() > 0) {
                        if(!preferenceManager.fetchValue("isPermanantlyUnlocked", false)) {
                            for (String s : purchasedProductIDs) {
                                preferenceManager.storeValue(s, true);
                            }
                            preferenceManager.storeValue("isPermanantlyUnlocked", true);
                        }
                    }
                }
            });
        }
    }

    /**
     * Purchases that are already acknowledged are skipped. The response of the acknowledge call is
     * not inspected.
     */
    private void acknowledgeIfNeeded(Purchase purchase) {
        if (!purchase.isAcknowledged()) {
            AcknowledgePurchaseParams params = AcknowledgePurchaseParams.newBuilder()
                    .setPurchaseToken(purchase.getPurchaseToken())
                    .build();
            billingClient.acknowledgePurchase(params, new AcknowledgePurchaseResponseListener() {
                @Override
                public void onAcknowledgePurchaseResponse(@NonNull BillingResult billingResult) {
                }
            });
        }
    }

    /**
     * The permanent unlock also triggers a purchase refresh. Otherwise, remaining trial time is
     * the stored expiry minus now. A missing expiry defaults to now, giving 0, which counts as
     * locked. For example, 4,600,000 − 1,000,000 = 3,600,000 > 0 means unlocked.
     */
    private boolean isUnlocked() {
        if(preferenceManager.fetchValue("isPermanantlyUnlocked", false)) {
            refreshIAPs();
            return true;
        } else {
            return (preferenceManager.fetchValue("nextLockTime", (int)System.currentTimeMillis()) - (int)System.currentTimeMillis()) > 0;
        }
    }

    @Override
    public void onPurchasesUpdated(@NonNull BillingResult billingResult, @Nullable List<Purchase> list) {

        // Purchased items are collected and acknowledged before the response code is examined, so
        // acknowledgement happens for every code.
        List<String> purchasedProductIDs = new ArrayList<String>();

        if(list != null) {
            for (Purchase purchase : list) {
                if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                    purchasedProductIDs.add(String.valueOf(purchase.getSkus()));
                    acknowledgeIfNeeded(purchase);
                }
            }
        }

        // Codes not listed, such as a user cancel, fall through with no message.
        switch (billingResult.getResponseCode()) {
            case BillingClient.BillingResponseCode.DEVELOPER_ERROR:
            case BillingClient.BillingResponseCode.ERROR: {
                Toast.makeText(this, "An Error has occurred. We apologize for the inconvenience.", Toast.LENGTH_LONG).show();
                break;
            }
            case BillingClient.BillingResponseCode.SERVICE_TIMEOUT:
            case BillingClient.BillingResponseCode.SERVICE_DISCONNECTED:
            case BillingClient.BillingResponseCode.SERVICE_UNAVAILABLE:
            case BillingClient.BillingResponseCode.BILLING_UNAVAILABLE:
            case BillingClient.BillingResponseCode.ITEM_UNAVAILABLE: {
                Toast.makeText(this, "An Error has occurred. Please try again later.", Toast.LENGTH_LONG).show();
                break;
            }
            // An OK result with no purchased items changes nothing. With purchases, the app stores
            // the unlock, thanks the user, and restarts through the reload activity so the screen
            // is rebuilt without ads.
            case BillingClient.BillingResponseCode.OK: {
                if (purchasedProductIDs.isEmpty()) {
                    break;
                }
                preferenceManager.storeValue("isPermanantlyUnlocked", true);
                for (String s : purchasedProductIDs) {
                    preferenceManager.storeValue(s, true);
                }
                Toast.makeText(this, "Thank you for your support!", Toast.LENGTH_LONG).show();
                startActivity(new Intent(this, DarkModeReloadActivity.class));
                finish();
                break;
            }
            // Only the items that arrive with this result are stored as keys. The permanent flag
            // is set in any case.
            case BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED: {
                //We already own it, therefore we have to remove ads ourselves
                preferenceManager.storeValue("isPermanantlyUnlocked", true);
                for (String s : purchasedProductIDs) {
                    preferenceManager.storeValue(s, true);
                }
                Toast.makeText(this, "You've already purchased this. Thanks!", Toast.LENGTH_LONG).show();
                break;
            }
        }
    }

    //END IAP METHODS

    @Override
    public void onPointerCaptureChanged(boolean hasCapture) {
        // Only delegates; pointer capture is not used here.
        super.onPointerCaptureChanged(hasCapture);

    }
}
