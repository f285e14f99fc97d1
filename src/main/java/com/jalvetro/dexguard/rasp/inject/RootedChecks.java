package com.jalvetro.dexguard.rasp.inject;

import android.content.Context;

import com.jalvetro.dexguard.rasp.callback.DetectionReportJavaImpl;

/**
 * Root checks. A result equal to the salt means no root was found. Root detection is one-time in
 * RuntimeWrapper, so after the first call every overload gets the first result re-keyed to its own
 * salt, whatever its context, salt or mask.
 */
public class RootedChecks extends RuntimeInject {

    /**
     * Runs root detection and reports to the callbacks if the device is found to be rooted.
     */
    public void isDeviceRooted(int detectionKey) {
        // Casting free bytes to int keeps only the low 32 bits: 5,000,000,000 becomes 705,032,704,
        // and larger values can turn negative. Any int works as a salt.
        int salt = (int) stub_getApplicationContext().getCacheDir().getFreeSpace();
        // The getter is called a second time, not reused. The two-argument wrapper passes flags 0.
        int rootedResult = RuntimeWrapper.isDeviceRooted(stub_getApplicationContext(), salt);
        if (salt != rootedResult) {
            DetectionReportJavaImpl detectionReport = new DetectionReportJavaImpl(
                    salt,
                    rootedResult,
                    2
            );
            Callback.callback(detectionKey, detectionReport);
            Callback.defaultCallback(detectionKey, detectionReport);
        }
    }


    /**
     * Runs root detection and reports to the callbacks if the device is found to be rooted.
     */
    public void isDeviceRooted(int detectionKey, int salt) {
        int rootedResult = RuntimeWrapper.isDeviceRooted(stub_getApplicationContext(), salt);
        if (salt != rootedResult) {
            DetectionReportJavaImpl detectionReport = new DetectionReportJavaImpl(
                    salt,
                    rootedResult,
                    2
            );
            Callback.callback(detectionKey, detectionReport);
            Callback.defaultCallback(detectionKey, detectionReport);
        }
    }

    /**
     * Runs root detection and reports to the callbacks if the device is found to be rooted.
     */
    public void isDeviceRooted(int detectionKey, int salt, int mask) {
        // mask is handed on as the root detector flags, and it has no effect once the first run is
        // cached.
        int rootedResult = RuntimeWrapper.isDeviceRooted(stub_getApplicationContext(), salt, mask);
        if (salt != rootedResult) {
            DetectionReportJavaImpl detectionReport = new DetectionReportJavaImpl(
                    salt,
                    rootedResult,
                    2
            );
            Callback.callback(detectionKey, detectionReport);
            Callback.defaultCallback(detectionKey, detectionReport);
        }
    }

    /**
     * Runs root detection and reports to the callbacks if the device is found to be rooted.
     */
    public void isDeviceRooted(int detectionKey, Context context) {
        int salt = (int) context.getCacheDir().getFreeSpace();
        int rootedResult = RuntimeWrapper.isDeviceRooted(context, salt);
        if (salt != rootedResult) {
            DetectionReportJavaImpl detectionReport = new DetectionReportJavaImpl(
                    salt,
                    rootedResult,
                    2
            );
            Callback.callback(detectionKey, detectionReport);
            Callback.defaultCallback(detectionKey, detectionReport);
        }
    }

    /**
     * Runs root detection and reports to the callbacks if the device is found to be rooted.
     */
    public void isDeviceRooted(int detectionKey, Context context, int salt) {
        int rootedResult = RuntimeWrapper.isDeviceRooted(context, salt);
        if (salt != rootedResult) {
            DetectionReportJavaImpl detectionReport = new DetectionReportJavaImpl(
                    salt,
                    rootedResult,
                    2
            );
            Callback.callback(detectionKey, detectionReport);
            Callback.defaultCallback(detectionKey, detectionReport);
        }
    }

    /**
     * Runs root detection and reports to the callbacks if the device is found to be rooted.
     */
    public void isDeviceRooted(int detectionKey, Context context, int salt, int mask) {
        int rootedResult = RuntimeWrapper.isDeviceRooted(context, salt, mask);
        if (salt != rootedResult) {
            DetectionReportJavaImpl detectionReport = new DetectionReportJavaImpl(
                    salt,
                    rootedResult,
                    2
            );
            Callback.callback(detectionKey, detectionReport);
            Callback.defaultCallback(detectionKey, detectionReport);
        }
    }

    /**
     * Runs root detection and reports to the callbacks if the device is found to be rooted.
     */
    public void isDeviceRooted(int detectionKey, Context context, String salt, int mask) {
        // Both a null and an empty string give salt 0.
        int saltStr = salt != null ? salt.length() : 0;
        int rootedResult = RuntimeWrapper.isDeviceRooted(context, saltStr, mask);
        if (saltStr != rootedResult) {
            DetectionReportJavaImpl detectionReport = new DetectionReportJavaImpl(
                    saltStr,
                    rootedResult,
                    2
            );
            Callback.callback(detectionKey, detectionReport);
            Callback.defaultCallback(detectionKey, detectionReport);
        }
    }

}
