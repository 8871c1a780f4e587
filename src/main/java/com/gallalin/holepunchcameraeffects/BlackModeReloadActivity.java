package com.gallalin.holepunchcameraeffects;

/**
 * Opens the settings screen anew in (or out of) the black theme.
 */
public class BlackModeReloadActivity extends DarkModeReloadActivity {
}
