/*
 * Runs hook detection through RuntimeWrapper and reports when the returned value differs from the
 * salt passed in. In that case it builds a DetectionReportJavaImpl of salt, result and the
 * constant 1, and hands it first to Callback.callback and then to Callback.defaultCallback under
 * the caller's key. The overloads differ only in where the salt comes from and whether an extra
 * argument of 1 is passed. All of them share RuntimeWrapper's HOOK_DETECTOR slot, so its wait time
 * and cached result apply across every method here.
 */
package com.jalvetro.dexguard.rasp.inject;

import com.jalvetro.dexguard.rasp.callback.DetectionReportJavaImpl;

import java.util.Random;

public class HookedChecks extends RuntimeInject {

    /**
     * Checks whether the app is hooked, using a random salt.
     */
    public void isApplicationHooked(int appHookedKey) {
        // nextInt(Integer.MAX_VALUE) gives a non-negative salt from 0 to Integer.MAX_VALUE - 1, so
        // each call compares against a fresh value; a cached answer from RuntimeWrapper is
        // re-keyed to this salt, so it still compares correctly.
        int appHookedSalt = new Random().nextInt(Integer.MAX_VALUE);
        int appHookedResult = RuntimeWrapper.isApplicationHooked(appHookedSalt);
        if (appHookedSalt != appHookedResult) {
            DetectionReportJavaImpl detectionReport = new DetectionReportJavaImpl(
                    appHookedSalt,
                    appHookedResult,
                    1
            );
            // The keyed callback is called before the default one, with the same report object.
            Callback.callback(appHookedKey, detectionReport);
            Callback.defaultCallback(appHookedKey, detectionReport);
        }
    }


    /**
     * Checks whether the app is hooked.
     */
    public void isApplicationHooked(int appHookedKey, int appHookedSalt) {
        int appHookedResult = RuntimeWrapper.isApplicationHooked(appHookedSalt);
        if (appHookedSalt != appHookedResult) {
            DetectionReportJavaImpl detectionReport = new DetectionReportJavaImpl(
                    appHookedSalt,
                    appHookedResult,
                    1
            );
            Callback.callback(appHookedKey, detectionReport);
            Callback.defaultCallback(appHookedKey, detectionReport);
        }
    }

    /**
     * Checks whether the app is hooked, using the string length as salt.
     */
    public void isApplicationHooked(int appHookedKey, String appHookedSalt) {
        // A null string gives salt 0, otherwise its length is used, so "abc" and "xyz" both give
        // 3.
        int appHookedSaltStr = appHookedSalt != null ? appHookedSalt.length() : 0;
        int appHookedResult = RuntimeWrapper.isApplicationHooked(appHookedSaltStr);
        if (appHookedSaltStr != appHookedResult) {
            DetectionReportJavaImpl detectionReport = new DetectionReportJavaImpl(
                    appHookedSaltStr,
                    appHookedResult,
                    1
            );
            Callback.callback(appHookedKey, detectionReport);
            Callback.defaultCallback(appHookedKey, detectionReport);
        }
    }


    /**
     * Checks whether the app is hooked, passing flag 1 to the hook detector.
     */
    public void isApplicationHookedFast(int appHookedKey) {
        int appHookedSalt = new Random().nextInt(Integer.MAX_VALUE);
        int appHookedResult = RuntimeWrapper.isApplicationHooked(appHookedSalt, 1);
        if (appHookedSalt != appHookedResult) {
            DetectionReportJavaImpl detectionReport = new DetectionReportJavaImpl(
                    appHookedSalt,
                    appHookedResult,
                    1
            );
            Callback.callback(appHookedKey, detectionReport);
            Callback.defaultCallback(appHookedKey, detectionReport);
        }
    }

}
