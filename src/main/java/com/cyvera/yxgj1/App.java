/*
 * Initialises the MOPlatform singleton with this application when the process starts, before any
 * activity is created.
 */
package com.cyvera.yxgj1;

import android.app.Application;

import com.caltanix.mosdk.MOPlatform;

/**
 * The game's application: starts MOSDK.
 */
public class App extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        MOPlatform.instance().init(this);
    }
}
