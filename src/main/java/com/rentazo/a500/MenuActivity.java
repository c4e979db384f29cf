/*
 * Start menu whose two click handlers each start one screen with an explicit intent, the signal
 * screen or the settings screen, without finishing the menu itself.
 */
package com.rentazo.a500;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.View;

public class MenuActivity extends ActionBarActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_menu);
    }

    public void onbtnSignalClick(View view) {
        startActivity(new Intent(this, SignalActivity.class));
    }

    public void onbtnSettingsClick(View view) {
        startActivity(new Intent(this, SettingsActivity.class));
    }
}
