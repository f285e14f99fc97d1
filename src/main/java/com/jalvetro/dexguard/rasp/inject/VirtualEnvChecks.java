/*
 * Runs virtual-environment detection through RuntimeWrapper and reports when the returned value
 * differs from the salt. In that case a DetectionReportJavaImpl of salt, result and the constant
 * 32 goes to Callback.callback and then Callback.defaultCallback under the caller's key. The
 * overloads differ in the context used and the salt source: the count of the context's private
 * files, a given int, or a string's length. VIRTUAL_ENV_DETECTOR is a one-time check in
 * RuntimeWrapper, so only the first call in the process runs the detector, and later ones get its
 * cached outcome re-keyed to their salt.
 */
package com.jalvetro.dexguard.rasp.inject;

import android.content.Context;

import com.jalvetro.dexguard.rasp.callback.DetectionReportJavaImpl;

public class VirtualEnvChecks extends RuntimeInject {

    /**
     * Checks whether the application is running in a virtual environment.
     */
    public void isRunningInVirtualEnvironment(int emulatorKey) {
        // The salt is the number of names Context.fileList() returns, so an app with four private
        // files passes 4; the context getter is called again on the next line rather than kept.
        int emulatorSalt = stub_getApplicationContext().fileList().length;
        int emulatorResult = RuntimeWrapper.isRunningInVirtualEnvironment(stub_getApplicationContext(), emulatorSalt);
        // Equal values mean no detection; any other value, including a cached mismatch re-keyed to
        // this salt, raises a report.
        if (emulatorSalt != emulatorResult) {
            DetectionReportJavaImpl detectionReport = new DetectionReportJavaImpl(
                    emulatorSalt,
                    emulatorResult,
                    32
            );
            Callback.callback(emulatorKey, detectionReport);
            Callback.defaultCallback(emulatorKey, detectionReport);
        }
    }

    /**
     * Checks whether the application is running in a virtual environment.
     */
    public void isRunningInVirtualEnvironment(int emulatorKey, int emulatorSalt) {
        // Any int works as salt, since a cached answer is re-keyed to it before the comparison
        // below.
        int emulatorResult = RuntimeWrapper.isRunningInVirtualEnvironment(stub_getApplicationContext(), emulatorSalt);
        if (emulatorSalt != emulatorResult) {
            DetectionReportJavaImpl detectionReport = new DetectionReportJavaImpl(
                    emulatorSalt,
                    emulatorResult,
                    32
            );
            Callback.callback(emulatorKey, detectionReport);
            Callback.defaultCallback(emulatorKey, detectionReport);
        }
    }

    /**
     * Checks whether the application is running in a virtual environment.
     */
    public void isRunningInVirtualEnvironment(int emulatorKey, Context ctx) {
        // Same salt rule as the single-argument overload, but read from the given context, which
        // is also passed to the detector.
        int emulatorSalt = ctx.fileList().length;
        int emulatorResult = RuntimeWrapper.isRunningInVirtualEnvironment(ctx, emulatorSalt);
        if (emulatorSalt != emulatorResult) {
            DetectionReportJavaImpl detectionReport = new DetectionReportJavaImpl(
                    emulatorSalt,
                    emulatorResult,
                    32
            );
            Callback.callback(emulatorKey, detectionReport);
            Callback.defaultCallback(emulatorKey, detectionReport);
        }
    }

    /**
     * Checks whether the application is running in a virtual environment.
     */
    public void isRunningInVirtualEnvironment(int emulatorKey, Context ctx, int emulatorSalt) {
        int emulatorResult = RuntimeWrapper.isRunningInVirtualEnvironment(ctx, emulatorSalt);
        if (emulatorSalt != emulatorResult) {
            DetectionReportJavaImpl detectionReport = new DetectionReportJavaImpl(
                    emulatorSalt,
                    emulatorResult,
                    32
            );
            Callback.callback(emulatorKey, detectionReport);
            Callback.defaultCallback(emulatorKey, detectionReport);
        }
    }

    /**
     * Checks whether the application is running in a virtual environment.
     */
    public void isRunningInVirtualEnvironment(int emulatorKey, Context ctx, String emulatorSalt) {
        // Null gives 0, otherwise the length is used, so "emu" passes 3.
        int emulatorSaltStr = emulatorSalt != null ? emulatorSalt.length() : 0;
        int emulatorResult = RuntimeWrapper.isRunningInVirtualEnvironment(ctx, emulatorSaltStr);
        if (emulatorSaltStr != emulatorResult) {
            DetectionReportJavaImpl detectionReport = new DetectionReportJavaImpl(
                    emulatorSaltStr,
                    emulatorResult,
                    32
            );
            Callback.callback(emulatorKey, detectionReport);
            Callback.defaultCallback(emulatorKey, detectionReport);
        }
    }
}
