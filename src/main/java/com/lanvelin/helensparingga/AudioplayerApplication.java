/*
 * Gives NetworkChecker the application context as the process starts, so every later connectivity
 * check has a context to query.
 */
package com.lanvelin.helensparingga;

import android.app.Application;

public class AudioplayerApplication extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        NetworkChecker.setContext(this);
    }
}
