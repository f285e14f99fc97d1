/*
 * Runs once per process at startup. It lifts hidden-API restrictions on Android P and later,
 * installs a default font for Calligraphy-based view inflation, and then creates the single
 * AppOpenManager kept in a static field.
 */
package com.jalrora.starkreloaded;

import android.app.Application;
import android.os.Build;

import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;

import org.lsposed.hiddenapibypass.HiddenApiBypass;

import uk.co.chrisjenx.calligraphy.CalligraphyConfig;

public class GalmeLin extends Application {

    private static AppOpenManager appOpenManager;

    @Override
    public void onCreate() {
        super.onCreate();

        // The prefix "L" matches every class member signature, so this exempts all hidden APIs
        // from reflection limits. Releases before P don't enforce those limits, so no exemption is
        // needed there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) HiddenApiBypass.addHiddenApiExemptions("L");

        CalligraphyConfig.initDefault(new CalligraphyConfig.Builder()
                .setDefaultFontPath("fonts/urw_bold.ttf")
                .setFontAttrId(R.attr.fontPath)
                .disableCustomViewInflation()
                .build());

        // Ads initialization callback; created but not passed anywhere
        OnInitializationCompleteListener initListener = status -> {
        };
        // Built last, after fonts and exemptions are configured, and kept in a static field so one
        // instance lives for the process.
        appOpenManager = new AppOpenManager(this);
    }
}
