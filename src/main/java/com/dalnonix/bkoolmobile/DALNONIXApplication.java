/*
 * Application subclass that builds one Google Analytics tracker on first request and returns that
 * same tracker on every later call, with advertising-id collection, exception reporting and
 * automatic activity tracking enabled.
 */
package com.dalnonix.bkoolmobile;

import android.app.Application;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;

/**
 * Application class
 */
public class DALNONIXApplication extends Application {


    private Tracker mTracker;

    /**
     * Gets the default {@link Tracker} for this {@link Application}.
     * @return tracker
     */
    synchronized public Tracker getDefaultTracker() {
        // The method is synchronized, so two first calls cannot both find the field null; the
        // tracker is created once and then reused.
        if (mTracker == null) {
            GoogleAnalytics analytics = GoogleAnalytics.getInstance(this);
            mTracker = analytics.newTracker(getString(R.string.google_analytics_id));
            mTracker.enableAdvertisingIdCollection(true);
            mTracker.enableExceptionReporting(true);
            mTracker.enableAutoActivityTracking(true);
        }
        return mTracker;
    }


}
