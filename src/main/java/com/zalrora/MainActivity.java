package com.zalrora;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.zalrora.utils.PrefUtils;

/**
 * Launcher: opens the order list when a user is logged in, otherwise the login screen. Any push
 * extras ("msg", ...) are passed on.
 */
public class MainActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        boolean login = PrefUtils.getLogin(getSharedPreferences("restapp", MODE_PRIVATE)).equals("true");
        startActivity(new Intent(this, login ? OrderListingActivity.class : LoginActivity.class).putExtras(getIntent()));
        finish();
    }
}
