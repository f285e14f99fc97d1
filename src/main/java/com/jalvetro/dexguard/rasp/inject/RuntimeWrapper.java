/*
 * Throttles and caches calls to the runtime detectors, with one slot per detector index from 0 to
 * 10 in three parallel static arrays. Each wrapper asks shouldExecute whether to run its detector.
 * If so, it runs it, stamps lastRun with the current time and stores the result XORed with the
 * salt; otherwise it rebuilds a result for the new salt from that stored value. Callers compare
 * the returned value with their salt, so a stored 0 means the last run matched its salt. Checks
 * listed in isOneTime run once per process; the others may rerun after WAIT_TIME milliseconds.
 */
package com.jalvetro.dexguard.rasp.inject;

import android.content.Context;

import com.jalvetro.dexguard.runtime.detection.CertificateChecker;
import com.jalvetro.dexguard.runtime.detection.DebugDetector;
import com.jalvetro.dexguard.runtime.detection.EmulatorDetector;
import com.jalvetro.dexguard.runtime.detection.FileChecker;
import com.jalvetro.dexguard.runtime.detection.HookDetector;
import com.jalvetro.dexguard.runtime.detection.RootDetector;
import com.jalvetro.dexguard.runtime.detection.TamperDetector;
import com.jalvetro.dexguard.runtime.detection.VirtualEnvironmentDetector;

public class RuntimeWrapper {
    // Constants for the detectors, respectively.
    public static final int DEBUG_DETECTOR_ISDEBUGGABLE = 1;
    /**
     * Each constant is an index into cache, lastRun and sent, so every value must stay within 0 to
     * 10, the length of those arrays.
     */
    public static final int DEBUG_DETECTOR_ISDEBUGGERCONNECTED = 2;
    public static final int DEBUG_DETECTOR_ISSIGNEDWITHDEBUGKEY = 3;
    public static final int EMULATOR_DETECTOR = 4;
    public static final int FILE_CHECKER = 5;
    public static final int HOOK_DETECTOR = 6;
    public static final int ROOT_DETECTOR = 7;
    public static final int ROOT_DETECTOR_FLAGS = 8;
    public static final int VIRTUAL_ENV_DETECTOR = 10;
    public static final int TAMPER_DETECTOR = 9;
    public static final int CERTIFICATE_CHECKER = 0;

    /**
     * Milliseconds, since it is added to a System.currentTimeMillis() stamp; it is not final, so
     * code in this package can change it.
     */
    static long WAIT_TIME = 2000;
    // Last result per detector, stored XORed with the salt it was computed with
    private static final int[] cache = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
    // Only execute a check if WAIT_TIME has passed since the last execution
    private static final long[] lastRun = {-1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1};
    // Track if the eventType has already been sent
    private static final boolean[] sent = {false, false, false, false, false, false, false, false, false, false, false};

    /**
     * Re-keys the stored difference to the new salt. A run with salt 5 that returned 5 stored 0,
     * so a later call with salt 9 gets 9, a match. A run with salt 5 that returned 7 stored 2, so
     * salt 9 then gets 11, still a mismatch.
     */
    private static int cacheGet (int key, int salt) {
        int result = cache[key];
        return result ^ salt;
    }
        private static void cacheSet (int key, int salt, int result){
            cache[key] = salt ^ result;
        }

        /**
         * A detector runs on its first call; afterwards only once WAIT_TIME has passed,
         * and never again for one-time checks.
         */
        private static boolean shouldExecute (int detector){
            // -1 marks a detector that has never run. A detector last run at time 1000 may run
            // again only once the clock passes 3000, and a one-time detector is answered from the
            // cache after its first run.
            return lastRun[detector] == -1 || (lastRun[detector] + WAIT_TIME < System.currentTimeMillis() && !isOneTime(detector));
        }

        static int checkApk (Context context,int salt) {
            if (shouldExecute(TAMPER_DETECTOR)) {
                int result = com.jalvetro.dexguard.runtime.detection.TamperDetector.checkApk(context, salt);
                lastRun[TAMPER_DETECTOR] = System.currentTimeMillis();
                cacheSet(TAMPER_DETECTOR, salt, result);
                return result;
            }
            return cacheGet(TAMPER_DETECTOR, salt);
        }

        static int checkAllFiles (FileChecker fileChecker,int salt){
            if (shouldExecute(FILE_CHECKER)) {
                int result = fileChecker.checkAllFiles(salt);
                lastRun[FILE_CHECKER] = System.currentTimeMillis();
                cacheSet(FILE_CHECKER, salt, result);
                return result;
            }
            return cacheGet(FILE_CHECKER, salt);
        }

        static int isApplicationHooked (int salt){
            if (shouldExecute(HOOK_DETECTOR)) {
                int result = HookDetector.isApplicationHooked(null, salt);
                lastRun[HOOK_DETECTOR] = System.currentTimeMillis();
                cacheSet(HOOK_DETECTOR, salt, result);
                return result;
            }
            return cacheGet(HOOK_DETECTOR, salt);
        }

        /**
         * Shares the HOOK_DETECTOR slot with the overload above, so a run of either one resets the
         * timer and the cached value for both, and extraInfoId has no effect on a cached answer.
         */
        static int isApplicationHooked ( int salt, int extraInfoId){
            if (shouldExecute(HOOK_DETECTOR)) {
                int result = HookDetector.isApplicationHooked(null, salt, extraInfoId);
                lastRun[HOOK_DETECTOR] = System.currentTimeMillis();
                cacheSet(HOOK_DETECTOR, salt, result);
                return result;
            }
            return cacheGet(HOOK_DETECTOR, salt);
        }

        /**
         * Delegates with root detector flags 0.
         */
        static int isDeviceRooted (Context context,int salt){
            return isDeviceRooted(context, salt, 0);
        }

        /**
         * ROOT_DETECTOR is one-time, so only the first call's flags reach RootDetector; later
         * calls return the cached result re-keyed to their salt, whatever flags they pass.
         */
        static int isDeviceRooted (Context context,int salt, int rootDetectorFlags){
            if (shouldExecute(ROOT_DETECTOR)) {
                int result = RootDetector.isDeviceRooted(context, salt, rootDetectorFlags);
                lastRun[ROOT_DETECTOR] = System.currentTimeMillis();
                cacheSet(ROOT_DETECTOR, salt, result);
                return result;
            }
            return cacheGet(ROOT_DETECTOR, salt);
        }

        /**
         * Returns whether eventType was already marked and then marks it, so the first call for an
         * index returns false and every later one true; an index outside 0 to 10 throws
         * ArrayIndexOutOfBoundsException.
         */
        public static boolean checkAndSetAlreadySent ( int eventType){
            boolean received = sent[eventType];
            sent[eventType] = true;
            return received;
        }

        static int checkCertificate (Context context,int salt){
            if (shouldExecute(CERTIFICATE_CHECKER)) {
                int result = com.jalvetro.dexguard.runtime.detection.CertificateChecker.checkCertificate(context, salt);
                lastRun[CERTIFICATE_CHECKER] = System.currentTimeMillis();
                cacheSet(CERTIFICATE_CHECKER, salt, result);
                return result;
            }
            return cacheGet(CERTIFICATE_CHECKER, salt);
        }

        static int isDebuggable (Context context,int salt){
            if (shouldExecute(DEBUG_DETECTOR_ISDEBUGGABLE)) {
                int result = DebugDetector.isDebuggable(context, salt);
                lastRun[DEBUG_DETECTOR_ISDEBUGGABLE] = System.currentTimeMillis();
                cacheSet(DEBUG_DETECTOR_ISDEBUGGABLE, salt, result);
                return result;
            }
            return cacheGet(DEBUG_DETECTOR_ISDEBUGGABLE, salt);
        }

        static int isDebuggerConnected (int salt){
            if (shouldExecute(DEBUG_DETECTOR_ISDEBUGGERCONNECTED)) {
                int result = DebugDetector.isDebuggerConnected(salt);
                lastRun[DEBUG_DETECTOR_ISDEBUGGERCONNECTED] = System.currentTimeMillis();
                cacheSet(DEBUG_DETECTOR_ISDEBUGGERCONNECTED, salt, result);
                return result;
            }
            return cacheGet(DEBUG_DETECTOR_ISDEBUGGERCONNECTED, salt);
        }

        static int isSignedWithDebugKey (Context context,int salt){
            if (shouldExecute(DEBUG_DETECTOR_ISSIGNEDWITHDEBUGKEY)) {
                int result = DebugDetector.isSignedWithDebugKey(context, salt);
                lastRun[DEBUG_DETECTOR_ISSIGNEDWITHDEBUGKEY] = System.currentTimeMillis();
                cacheSet(DEBUG_DETECTOR_ISSIGNEDWITHDEBUGKEY, salt, result);
                return result;
            }
            return cacheGet(DEBUG_DETECTOR_ISSIGNEDWITHDEBUGKEY, salt);
        }

        static int isRunningInEmulator (Context context,int salt){
            if (shouldExecute(EMULATOR_DETECTOR)) {
                int result = com.jalvetro.dexguard.runtime.detection.EmulatorDetector.isRunningInEmulator(context, salt);
                lastRun[EMULATOR_DETECTOR] = System.currentTimeMillis();
                cacheSet(EMULATOR_DETECTOR, salt, result);
                return result;
            }
            return cacheGet(EMULATOR_DETECTOR, salt);
        }

        static int isRunningInVirtualEnvironment (Context context,int salt){
            if (shouldExecute(VIRTUAL_ENV_DETECTOR)) {
                int result = VirtualEnvironmentDetector.isRunningInVirtualEnvironment(context, salt);
                lastRun[VIRTUAL_ENV_DETECTOR] = System.currentTimeMillis();
                cacheSet(VIRTUAL_ENV_DETECTOR, salt, result);
                return result;
            }
            return cacheGet(VIRTUAL_ENV_DETECTOR, salt);
        }

    /**
     * Tells whether a check should only be run a single time.
     */
    private static boolean isOneTime(int i) {
        // These five indices execute only on their first call; the rest (certificate, debugger
        // connected, file checker, hook and tamper) are rerun once WAIT_TIME has passed.
        return i == DEBUG_DETECTOR_ISDEBUGGABLE ||
                i == DEBUG_DETECTOR_ISSIGNEDWITHDEBUGKEY ||
                i == EMULATOR_DETECTOR ||
                i == ROOT_DETECTOR ||
                i == VIRTUAL_ENV_DETECTOR;
    }
}
