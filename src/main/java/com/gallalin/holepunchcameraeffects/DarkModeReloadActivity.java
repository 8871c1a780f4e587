package com.gallalin.holepunchcameraeffects;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * Opens the settings screen anew, so that it takes the theme just chosen.
 */
public class DarkModeReloadActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        startActivity(new Intent(this, MainActivity.class));
        finish();
    }
}
