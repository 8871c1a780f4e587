/*
 * Shows a one-page introduction on the message_page layout, setting its text and button label in
 * code. Tapping the button stores intro_shown as true, opens MainActivity and finishes, so the
 * intro leaves the back stack.
 */
package com.gallalin.holepunchcameraeffects;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.gallalin.holepunchcameraeffects.Utils.PreferenceManager;

/**
 * Shown on the first start: says what the app needs, notes that it has been shown and goes back
 * to the settings.
 */
public class IntroActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.message_page);
        ((TextView) findViewById(R.id.message)).setText("Light up the ring around your front camera.\n\n"
                + "The effects are drawn by this app's accessibility service over other apps: turn on the service "
                + "and the overlay permission when the app asks for them. You have one hour of free trial.");
        Button start = findViewById(R.id.action_button);
        start.setText("Get started");
        start.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only this tap writes the flag; leaving the screen with the back button stores
                // nothing.
                new PreferenceManager(IntroActivity.this).storeValue("intro_shown", true);
                startActivity(new Intent(IntroActivity.this, MainActivity.class));
                finish();
            }
        });
    }
}
