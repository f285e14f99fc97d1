package com.jalvetro.dexguard.rasp.inject;

import android.content.Context;

import com.jalvetro.dexguard.rasp.callback.DetectionReportJavaImpl;
import com.jalvetro.dexguard.runtime.detection.FileChecker;

import java.io.File;

/**
 * Tamper checks over the application's files. In every overload a result equal to the salt means
 * the check passed. Any other value is wrapped in a report with the expected salt and sent to the
 * callback for the key first, then to the default callback.
 */
public class FileTamperingChecks extends RuntimeInject {

    /**
     * Checks all files of the application and reports a mismatch to the callbacks.
     */
    public void checkAllFiles(int allFilesKey) {
        // The Context comes only from the inherited getter here; the other overloads take it as a
        // parameter.
        Context ctx = stub_getApplicationContext();
        int allFilesSalt = 0;
        // RuntimeWrapper runs the full scan at most once per WAIT_TIME. Inside that window the new
        // FileChecker is not used, and the cached outcome comes back re-keyed to this salt.
        int allFilesResult = RuntimeWrapper.checkAllFiles(new FileChecker(ctx), allFilesSalt);
        if (allFilesResult != allFilesSalt) {
            DetectionReportJavaImpl detectionReport = new DetectionReportJavaImpl(
                    allFilesSalt,
                    allFilesResult,
                    256
            );
            // Both callbacks get the same report object, the key-specific one first.
            Callback.callback(allFilesKey, detectionReport);
            Callback.defaultCallback(allFilesKey, detectionReport);
        }
    }

    /**
     * Checks all files of the application and reports a mismatch to the callbacks.
     *
     * @param callbackKey the key for the callback function
     * @param salt        the salt to pass to the method for the relevant detection task
     */
    public void checkAllFiles(int callbackKey, int salt) {
        Context ctx = stub_getApplicationContext();
        // Calls with different salts inside one WAIT_TIME window share one scan, so only pass or
        // fail carries over between them, not the salt.
        int allFilesResult = RuntimeWrapper.checkAllFiles(new FileChecker(ctx), salt);
        if (salt != allFilesResult) {
            DetectionReportJavaImpl detectionReport = new DetectionReportJavaImpl(
                    salt,
                    allFilesResult,
                    256
            );
            Callback.callback(callbackKey, detectionReport);
            Callback.defaultCallback(callbackKey, detectionReport);
        }
    }

    /**
     * Checks all files of the application and reports a mismatch to the callbacks.
     *
     * @param callbackKey the key for the callback function
     */
    public void checkAllFiles(int callbackKey, Context ctx) {
        int allFilesSalt = 0;
        int allFilesResult = RuntimeWrapper.checkAllFiles(new FileChecker(ctx), allFilesSalt);
        if (allFilesResult != allFilesSalt) {
            DetectionReportJavaImpl detectionReport = new DetectionReportJavaImpl(
                    allFilesSalt,
                    allFilesResult,
                    256
            );
            Callback.callback(callbackKey, detectionReport);
            Callback.defaultCallback(callbackKey, detectionReport);
        }
    }

    /**
     * Checks all files of the application and reports a mismatch to the callbacks.
     *
     * @param callbackKey the key for the callback function
     * @param salt        the salt to pass to the method for the relevant detection task
     */
    public void checkAllFiles(int callbackKey, Context ctx, int salt) {
        int allFilesResult = RuntimeWrapper.checkAllFiles(new FileChecker(ctx), salt);
        if (salt != allFilesResult) {
            DetectionReportJavaImpl detectionReport = new DetectionReportJavaImpl(
                    salt,
                    allFilesResult,
                    256
            );
            Callback.callback(callbackKey, detectionReport);
            Callback.defaultCallback(callbackKey, detectionReport);
        }
    }

    /**
     * Checks a file of the application and reports a mismatch to the callbacks.
     *
     * @param callbackKey the key for the callback function
     * @param f           the file to check
     */
    public void checkFile(int callbackKey, Context ctx, File f) {
        int checkFileSalt = 0;
        // Single-file checks call FileChecker directly and bypass RuntimeWrapper, so they are not
        // throttled or cached by it.
        int fileResult = new FileChecker(ctx).checkFile(f.getAbsolutePath(), checkFileSalt);
        if (fileResult != checkFileSalt) {
            DetectionReportJavaImpl detectionReport = new DetectionReportJavaImpl(
                    checkFileSalt,
                    fileResult,
                    256
            );
            Callback.callback(callbackKey, detectionReport);
            Callback.defaultCallback(callbackKey, detectionReport);
        }
    }

    /**
     * Checks a file of the application and reports a mismatch to the callbacks.
     *
     * @param callbackKey the key for the callback function
     * @param f           the file to check
     * @param checkFileSalt the salt to pass to the method for the relevant detection task
     */
    public void checkFile(int callbackKey, Context ctx, File f, int checkFileSalt) {
        int fileResult = new FileChecker(ctx).checkFile(f.getAbsolutePath(), checkFileSalt);
        if (checkFileSalt != fileResult) {
            DetectionReportJavaImpl detectionReport = new DetectionReportJavaImpl(
                    checkFileSalt,
                    fileResult,
                    256
            );
            Callback.callback(callbackKey, detectionReport);
            Callback.defaultCallback(callbackKey, detectionReport);
        }
    }

    /**
     * Checks a file of the application and reports a mismatch to the callbacks.
     *
     * @param callbackKey the key for the callback function
     * @param f           the path of the file to check
     */
    public void checkFile(int callbackKey, Context ctx, String f) {
        int checkFileSalt = 0;
        int fileResult = new FileChecker(ctx).checkFile(f, checkFileSalt);
        if (fileResult != checkFileSalt) {
            DetectionReportJavaImpl detectionReport = new DetectionReportJavaImpl(
                    checkFileSalt,
                    fileResult,
                    256
            );
            Callback.callback(callbackKey, detectionReport);
            Callback.defaultCallback(callbackKey, detectionReport);
        }
    }

    /**
     * Checks a file of the application and reports a mismatch to the callbacks.
     *
     * @param callbackKey the key for the callback function
     * @param f           the path of the file to check
     * @param checkFileSalt the salt to pass to the method for the relevant detection task
     */
    public void checkFile(int callbackKey, Context ctx, String f, int checkFileSalt) {
        int fileResult = new FileChecker(ctx).checkFile(f, checkFileSalt);
        if (checkFileSalt != fileResult) {
            DetectionReportJavaImpl detectionReport = new DetectionReportJavaImpl(
                    checkFileSalt,
                    fileResult,
                    256
            );
            Callback.callback(callbackKey, detectionReport);
            Callback.defaultCallback(callbackKey, detectionReport);
        }
    }


    /**
     * Checks a file of the application and reports a mismatch to the callbacks.
     *
     * @param callbackKey the key for the callback function
     * @param f           the file to check
     */
    public void checkFile(int callbackKey, File f) {
        Context ctx = stub_getApplicationContext();
        // This form passes no salt, so the expected clean result is 0 and the report carries 0 as
        // the expected value.
        int fileResult = new FileChecker(ctx).checkFile(f.getAbsolutePath());
        if (fileResult != 0) {
            DetectionReportJavaImpl detectionReport = new DetectionReportJavaImpl(
                    0,
                    fileResult,
                    256
            );
            Callback.callback(callbackKey, detectionReport);
            Callback.defaultCallback(callbackKey, detectionReport);
        }
    }

    /**
     * Checks a file of the application and reports a mismatch to the callbacks.
     *
     * @param callbackKey the key for the callback function
     * @param f           the file to check
     * @param checkFileSalt the salt to pass to the method for the relevant detection task
     */
    public void checkFile(int callbackKey, File f, int checkFileSalt) {
        Context ctx = stub_getApplicationContext();
        int fileResult = new FileChecker(ctx).checkFile(f.getAbsolutePath(), checkFileSalt);
        if (checkFileSalt != fileResult) {
            DetectionReportJavaImpl detectionReport = new DetectionReportJavaImpl(
                    checkFileSalt,
                    fileResult,
                    256
            );
            Callback.callback(callbackKey, detectionReport);
            Callback.defaultCallback(callbackKey, detectionReport);
        }
    }

    /**
     * Checks a file of the application and reports a mismatch to the callbacks.
     *
     * @param callbackKey the key for the callback function
     * @param f           the path of the file to check
     */
    public void checkFile(int callbackKey, String f) {
        Context ctx = stub_getApplicationContext();
        // The salt is the path length, or 0 for null; "a/b.txt" gives 7.
        int checkFileSalt = f != null ? f.length() : 0;
        int fileResult = new FileChecker(ctx).checkFile(f, checkFileSalt);
        if (checkFileSalt != fileResult) {
            DetectionReportJavaImpl detectionReport = new DetectionReportJavaImpl(
                    checkFileSalt,
                    fileResult,
                    256
            );
            Callback.callback(callbackKey, detectionReport);
            Callback.defaultCallback(callbackKey, detectionReport);
        }
    }

    /**
     * Checks a file of the application and reports a mismatch to the callbacks.
     *
     * @param callbackKey the key for the callback function
     * @param f           the path of the file to check
     * @param checkFileSalt the salt to pass to the method for the relevant detection task
     */
    public void checkFile(int callbackKey, String f, int checkFileSalt) {
        Context ctx = stub_getApplicationContext();
        int fileResult = new FileChecker(ctx).checkFile(f, checkFileSalt);
        if (checkFileSalt != fileResult) {
            DetectionReportJavaImpl detectionReport = new DetectionReportJavaImpl(
                    checkFileSalt,
                    fileResult,
                    256
            );
            Callback.callback(callbackKey, detectionReport);
            Callback.defaultCallback(callbackKey, detectionReport);
        }
    }


    /**
     * Checks multiple files of the application and reports each mismatch to the callbacks.
     *
     * @param callbackKey the key for the callback function
     * @param files       the path list of the files to check
     */
    public void checkFiles(int callbackKey, Context ctx, String... files) {
        // Every file is checked with the same salt, the array length. An empty array checks
        // nothing and reports nothing, and a null array throws here.
        int salt = files.length;
        FileChecker checker = new FileChecker(ctx);
        // Each failing file produces its own report, so one call can fire the callbacks several
        // times. A failure does not stop the loop.
        for (String f : files) {
            int fileResult = checker.checkFile(f, salt);
            if (salt != fileResult) {
                DetectionReportJavaImpl detectionReport = new DetectionReportJavaImpl(
                        salt,
                        fileResult,
                        256
                );
                Callback.callback(callbackKey, detectionReport);
                Callback.defaultCallback(callbackKey, detectionReport);
            }
        }
    }

    /**
     * Checks multiple files of the application and reports each mismatch to the callbacks.
     *
     * @param callbackKey the key for the callback function
     * @param files       the path list of the files to check
     */
    public void checkFiles(int callbackKey, String... files) {
        Context ctx = stub_getApplicationContext();
        int salt = files.length;
        // One FileChecker serves every file of the call.
        FileChecker checker = new FileChecker(ctx);
        for (String f : files) {
            int fileResult = checker.checkFile(f, salt);
            if (salt != fileResult) {
                DetectionReportJavaImpl detectionReport = new DetectionReportJavaImpl(
                        salt,
                        fileResult,
                        256
                );
                Callback.callback(callbackKey, detectionReport);
                Callback.defaultCallback(callbackKey, detectionReport);
            }
        }
    }
}
