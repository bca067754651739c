/*
 * Sets up the process when the app starts. It stores itself as a static instance and marks the app
 * running. It registers MyLifecycleHandler so screens can ask whether the app is visible, and
 * prepares the chat database before any activity runs.
 */
package com.zalrora;

import android.app.Application;

import com.zalrora.utils.Databasehelper;

import java.io.IOException;

public class MyApplication extends Application {
    public static boolean isAppRunnning;
    private static MyApplication instance;

    /**
     * Null until onCreate has run.
     */
    public static MyApplication getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        isAppRunnning = true;
        registerActivityLifecycleCallbacks(new MyLifecycleHandler());
        // Copies the chat database from assets on first start.
        try {
            new Databasehelper(this).createDatabase();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
