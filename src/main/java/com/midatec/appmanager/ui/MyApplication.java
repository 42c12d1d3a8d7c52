/*
 * Process-wide setup that runs before any activity. It applies night mode, calls
 * AdManager.release(), publishes itself in the static instance and builds a shared Picasso whose
 * AppIconHandler serves app-icon requests. It also loads two asset typefaces and registers logger
 * adapters that drop every message. Other classes read instance, picasso and the typeface getters,
 * which hold values only after onCreate.
 */
package com.midatec.appmanager.ui;

import android.app.Application;
import android.content.Context;
import android.graphics.Typeface;
import android.os.StrictMode;

import app.apps.AdManager;
import app.apps.AppIconHandler;
import app.apps.AppUtils;

import com.orhanobut.logger.AndroidLogAdapter;
import com.orhanobut.logger.DiskLogAdapter;
import com.orhanobut.logger.Logger;
import com.orhanobut.logger.PrettyFormatStrategy;
import com.squareup.picasso.Picasso;

/**
 * Custom application class
 */
public class MyApplication extends Application {

    public static Picasso picasso;
    /**
     * Set in onCreate; getAppContext depends on it being assigned.
     */
    public static MyApplication instance;
    private Typeface regularTypeface;
    private Typeface boldTypeface;

    public static Context getAppContext() {
        return instance.getApplicationContext();
    }

    /**
     * @return the bold typeface
     */
    public Typeface getBoldTypeface() {
        return boldTypeface;
    }

    /**
     * @return the regular typeface
     */
    public Typeface getRegularTypeface() {
        return regularTypeface;
    }


    @Override
    public void onCreate() {
        super.onCreate();

        AppUtils.setNightMode(0);
        AdManager.release();
        instance = this;
        // Image requests made through this instance can be served by AppIconHandler.
        picasso = new Picasso.Builder(getApplicationContext())
                .addRequestHandler(new AppIconHandler(this))
                .build();
        // Loaded once from assets; the getters return null before this runs.
        regularTypeface = Typeface.createFromAsset(getAssets(), "RobotoCondensed-Regular.ttf");
        boldTypeface = Typeface.createFromAsset(getAssets(), "RobotoCondensed-Bold.ttf");

        // Logging is turned off for both adapters.
        PrettyFormatStrategy formatStrategy = PrettyFormatStrategy.newBuilder().showThreadInfo(false).tag("FilesToSd").build();
        // isLoggable returning false makes every Logger call in the app produce no output, on
        // logcat or on disk.
        Logger.addLogAdapter(new AndroidLogAdapter(formatStrategy) {
            @Override
            public boolean isLoggable(int priority, String tag) {
                return false;
            }
        });

        Logger.addLogAdapter(new DiskLogAdapter() {
            @Override
            public boolean isLoggable(int priority, String tag) {
                return false;
            }
        });

        // Replaces the process VM policy with one that has no checks enabled.
        StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder().build());
    }
}
