/*
 * Tracks which activity is in the foreground by registering for activity lifecycle callbacks on
 * the application passed to its constructor. The started and resumed callbacks store the activity,
 * and the destroyed callback clears it. onStart is marked to run on a lifecycle ON_START event and
 * hands control to showAdIfAvailable.
 */
package com.jalrora.starkreloaded;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.OnLifecycleEvent;

import com.google.android.gms.ads.AdRequest;

public class AppOpenManager implements LifecycleObserver, Application.ActivityLifecycleCallbacks {
    private static final String LOG_TAG = "AppOpenManager";
    private static final String AD_UNIT_ID = "SKROy7x";
    private final GalmeLin myApplication;
    private static boolean isShowingAd = false;

    public AppOpenManager(GalmeLin myApplication) {
        this.myApplication = myApplication;
        // Registering in the constructor means callbacks arrive only for lifecycle events that
        // happen after this manager is built. Earlier activities are never recorded.
        this.myApplication.registerActivityLifecycleCallbacks(this);
    }

    public void showAdIfAvailable() {
    }

    private AdRequest getAdRequest() {
        return null;
    }

    private boolean wasLoadTimeLessThanNHoursAgo(long numHours) {
        return true;
    }

    public boolean isAdAvailable() {
        return false;
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_START)
    public void onStart() {
        showAdIfAvailable();
    }

    private Activity currentActivity;

    private long loadTime = 0;

    @Override
    public void onActivityCreated(@NonNull Activity activity, @Nullable Bundle bundle) {

    }

    @Override
    public void onActivityStarted(@NonNull Activity activity) {
        // Both started and resumed set the field, so it holds whichever activity most recently
        // reached either state.
        currentActivity = activity;
    }

    @Override
    public void onActivityResumed(@NonNull Activity activity) {
        currentActivity = activity;
    }

    @Override
    public void onActivityPaused(@NonNull Activity activity) {

    }

    @Override
    public void onActivityStopped(@NonNull Activity activity) {

    }

    @Override
    public void onActivitySaveInstanceState(@NonNull Activity activity, @NonNull Bundle bundle) {

    }

    @Override
    public void onActivityDestroyed(@NonNull Activity activity) {
        // Dropping the reference here keeps a destroyed activity from staying reachable through
        // this application-lifetime object.
        currentActivity = null;
    }
}
