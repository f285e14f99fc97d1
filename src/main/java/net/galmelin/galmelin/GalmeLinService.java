/*
 * Runs a VPN service that drives a connection core built by reflection and reports its progress to
 * a bound UI context. A client binds, passes its context (which must implement
 * ConnectionStatusView) through LocalBinder.setContext, then calls startConnect, which runs a
 * ConnectTask on the thread pool. The task creates the core, registers the service and itself with
 * it as host, builder factory and listeners, then makes up to ten connect attempts. Core callbacks
 * and a 1.5-second timer send StatusUpdate records through publishProgress to applyUpdate on the
 * UI thread. ConnectivityReceiver wakes a loop that is blocked on serviceLock waiting for a
 * network, and onRevoke and onDestroy stop the task and clear the shared byte counters.
 */
package net.galmelin.galmelin;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.VpnService;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Parcel;
import android.os.RemoteException;
import android.widget.Toast;

import jalrora.vpn.starkreloaded.R;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.security.MessageDigest;
import java.util.Timer;
import java.util.TimerTask;

import core.ClassResolver;
import core.ConnectionListener;
import core.ConnectionProfile;
import core.ConnectionStatusView;
import core.MessageListener;
import core.NotificationHelper;
import core.TrafficListener;
import core.VpnBuilderFactory;
import core.VpnServiceHost;

public class GalmeLinService extends VpnService implements Handler.Callback, VpnServiceHost, VpnBuilderFactory {

    /**
     * Monitor shared by connectLoop, which waits on it while no network is active, and
     * ConnectivityReceiver, which calls notifyAll on it once a network reports connected.
     */
    public static final Object serviceLock = new Object();
    /**
     * Uppercase hex SHA-1 of the installed package file. Empty means not yet computed, and it
     * stays empty if hashing fails, so the next connect tries again.
     */
    public static String apkSha1 = "";
    /**
     * Session traffic totals, added to by the core's traffic callbacks and read by applyUpdate.
     * They are static, so they outlive individual ConnectTask instances, and only onDestroy resets
     * them.
     */
    static long txBytes = 0;
    static long rxBytes = 0;
    /**
     * Set by the bound client and read under binderLock. Most readers cast it to
     * ConnectionStatusView, so the client's context must implement that interface.
     */
    Context context;
    public IBinder binder = new LocalBinder();
    Object binderLock = new Object();
    ConnectTask connectTask;
    private volatile boolean messagePending = false;
    private Handler handler;
    private NotificationHelper.Builder notificationBuilder;
    private ConnectivityReceiver connectivityReceiver;

    @Override
    public void onCreate() {
        super.onCreate();
        // The handler is bound to the main thread here, and background callbacks post runnables to
        // it; messages sent to it go to handleMessage, which shows a toast.
        if (handler == null) {
            handler = new Handler(this);
        }
    }

    @Override
    public void onTaskRemoved(Intent intent) {
        super.onTaskRemoved(intent);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onRevoke() {
        super.onRevoke();
        ((LocalBinder) binder).stopConnect(true);
        // connectTask may already be null, in which case this throws NullPointerException, which
        // is swallowed so teardown continues.
        try {
            connectTask.onDisconnected();
            connectTask = null;
        } catch (NullPointerException e) {
        }
        ((ConnectionStatusView) ((LocalBinder) binder).getContext()).showDisconnected();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        ((LocalBinder) binder).stopConnect(true);
        try {
            connectTask.onDisconnected();
            connectTask = null;
        } catch (NullPointerException e) {
        }
        // Unlike onRevoke, this path null-checks the context, because a client may never have set
        // one.
        ConnectionStatusView statusView = (ConnectionStatusView) ((LocalBinder) binder).getContext();
        if (statusView != null) {
            statusView.showDisconnected();
        }
        // Clearing the totals here makes the next service instance start counting from zero.
        GalmeLinService.txBytes = 0;
        GalmeLinService.rxBytes = 0;
        try {
            // Unregistering a receiver that is no longer registered throws, so any failure is
            // ignored during destroy.
            if (connectivityReceiver != null) unregisterReceiver(connectivityReceiver);
        } catch (Exception e) {
        }
        stopForeground(true);
    }

    @Override
    public boolean handleMessage(Message message) {
        if (message != null) {
            if (message.obj == null) Toast.makeText(this, message.what, Toast.LENGTH_SHORT).show();
            else {
                Toast.makeText(this, (String) message.obj, Toast.LENGTH_SHORT).show();
            }
        }
        return true;
    }

    @Override
    public final Builder createBuilder() {
        return new Builder();
    }

    /**
     * Every call rebuilds the notification and calls startForeground with the same id, 48998, so
     * each call replaces the previous notification's text with the given string resource. On API
     * 26 and above the channel must exist before a notification can be posted to it. Tapping the
     * notification brings the existing MainActivity to the top instead of stacking a new one.
     */
    protected final void showNotification(int messageId) {
        Intent notificationIntent = new Intent(this, MainActivity.class);
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        PendingIntent intent = PendingIntent.getActivity(this, 0, notificationIntent, 0);
        NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel("jalrora.galmelin.galmelin", getText(R.string.channel_name), NotificationManager.IMPORTANCE_HIGH);
            channel.canShowBadge();
            channel.setShowBadge(true);
            manager.createNotificationChannel(channel);
        }
        notificationBuilder = new NotificationHelper.Builder(this, "jalrora.galmelin.galmelin");
        notificationBuilder.setLargeIcon(BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher));
        notificationBuilder.setSmallIcon(R.mipmap.ic_launcher);
        notificationBuilder.setTicker(getString(messageId));
        notificationBuilder.setWhen(System.currentTimeMillis());
        notificationBuilder.setContentTitle("Stark VPN Reloaded");
        notificationBuilder.setContentText(getString(messageId));
        notificationBuilder.setContentIntent(intent).setAutoCancel(true);
        notificationBuilder.build();
        startForeground(48998, notificationBuilder.build());
    }

    public final boolean isNetworkConnected() {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = cm.getActiveNetworkInfo();
        // Returns false both when there is no active network and when the active one is not yet
        // connected.
        return networkInfo != null && networkInfo.isConnected();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int id) {
        // Registers the receiver only once per service instance, because onStartCommand can run
        // many times. START_STICKY asks the system to recreate the service if it is killed.
        if (connectivityReceiver == null) {
            connectivityReceiver = new ConnectivityReceiver();
            registerReceiver(connectivityReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        }
        return START_STICKY;
    }

    /**
     * Progress record passed from background threads to applyUpdate. The flags pick which view
     * calls run, and a non-empty message becomes a toast. With the defaults (empty text, all flags
     * false), an update does nothing.
     */
    public static final class StatusUpdate {
        String message = "";
        boolean connected = false;
        boolean disconnected = false;
        boolean trafficUpdated = false;
    }

    /**
     * In-process binder returned from onBind. Clients cast it to reach the context and the connect
     * controls.
     */
    public final class LocalBinder extends Binder {

        public final Context getContext() {
            synchronized (binderLock) {
                return context;
            }
        }

        public final void setContext(Context context) {
            synchronized (binderLock) {
                GalmeLinService.this.context = context;
            }
        }

        /**
         * A finished AsyncTask cannot run again, so it is replaced with a fresh one. For example,
         * the first call creates a PENDING task, starts it and returns true; a second call while
         * that task is RUNNING returns false; a call after it finishes builds a new task and
         * returns true. connectLoop reads only params[0].
         */
        public final boolean startConnect(ConnectionProfile... params) {
            if (connectTask != null && connectTask.getStatus() == AsyncTask.Status.FINISHED) {
                connectTask = null;
            }
            if (connectTask == null) {
                connectTask = new ConnectTask();
            }
            if (connectTask.getStatus() == AsyncTask.Status.PENDING) {
                connectTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);
                return true;
            } else {
                return false;
            }
        }

        public final boolean isConnecting() {
            if (connectTask == null) {
                return false;
            } else {
                // True while the task is PENDING or RUNNING, and false once it has finished or
                // when none exists.
                return connectTask.getStatus() != AsyncTask.Status.FINISHED;
            }
        }

        final void stopConnect(boolean cancel) {
            try {
                if (connectTask != null) {
                    connectTask.disconnected = true;
                    connectTask.retryEnabled = false;
                    connectTask.retriesLeft = 0;
                    try {
                        ClassResolver.resolve('\uc0c2', 4, 170).getField("\u0971").setBoolean(connectTask.core, true);
                        ClassResolver.resolve('\uc0c2', 4, 170).getField("\u0971\u0971").setBoolean(connectTask.core, true);
                        try {
                            ClassResolver.resolve('\uc0c2', 4, 170).getMethod("\u02ca").invoke(connectTask.core);
                        } catch (Throwable cause) {
                            // Method.invoke wraps the target's exception in
                            // InvocationTargetException, so the cause is rethrown to surface the
                            // core's own exception.
                            if (cause.getCause() != null)
                                throw cause.getCause();
                            throw cause;
                        }
                    } catch (NullPointerException e) {
                    }
                    if (cancel) {
                        connectTask.cancel(true);
                    }
                }
            } catch (Throwable undeclared) {
                // rethrow lets checked exceptions escape this method even though it declares none.
                throw rethrow(undeclared);
            }
        }

        @Override
        public final boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            // Transaction code 0xffffff runs the same teardown as a system revoke. All other codes
            // get the default Binder handling.
            if (code == 0xffffff) {
                onRevoke();
                return true;
            }
            return super.onTransact(code, data, reply, flags);
        }

        // Rethrows any throwable without having to declare it
        @SuppressWarnings("unchecked")
        private <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
            // The cast is erased at runtime, so the original throwable is thrown unchanged. The
            // RuntimeException return type only lets callers write throw rethrow(x).
            throw (T) thrown;
        }
    }

    /**
     * Runs one connect session. doInBackground runs connectLoop, the UI-thread hooks show and
     * dismiss a progress dialog, and the core reports back through the three listener interfaces.
     */
    final class ConnectTask extends AsyncTask implements ConnectionListener, TrafficListener, MessageListener {

        ProgressDialog progressDialog;
        /**
         * Created reflectively in connectLoop and stays null until then, which stopConnect and
         * onCancelled both allow for.
         */
        Object core;
        boolean retryEnabled = true;
        /**
         * Maximum number of passes through the connect loop. stopConnect sets it to zero to end
         * the loop.
         */
        int retriesLeft = 10;
        /**
         * Pause after each pass of the connect loop, in milliseconds.
         */
        private int timeoutMillis = 5000;
        /**
         * Starts true and is cleared only by onConnected. onDisconnected shows the disconnected
         * notification only while this is true.
         */
        volatile boolean disconnected = true;
        /**
         * Set by the traffic callbacks and cleared once the view shows the totals, so timer ticks
         * without new traffic make no view calls.
         */
        private volatile boolean statsChanged = false;
        private Object statsLock = new Object();
        /**
         * A cancelled Timer cannot be scheduled again, and a TimerTask can be scheduled only once.
         * This is why onConnected ignores IllegalStateException from schedule.
         */
        private Timer statsTimer = new Timer();
        private TimerTask statsTask = new TimerTask() {
            @Override
            public void run() {
                StatusUpdate message = new StatusUpdate();
                message.trafficUpdated = true;
                publishProgress(new StatusUpdate[]{message});
            }
        };
        /**
         * Records whether onDisconnected has already run, so onCancelled can call it itself when
         * the core did not.
         */
        private boolean disconnectNotified = false;

        @Override
        protected final Object doInBackground(Object[] params) {
            return connectLoop((ConnectionProfile[]) params);
        }

        @Override
        protected final void onPostExecute(Object message) {
            super.onPostExecute(message);
            if (progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
            try {
                ((ConnectionStatusView) ((LocalBinder) binder).getContext()).showDisconnected();
            } catch (Exception e) {
            }
        }

        @Override
        protected final void onProgressUpdate(Object[] values) {
            // Every publishProgress call in this class passes a StatusUpdate array, which makes
            // the cast hold.
            applyUpdate((StatusUpdate[]) values);
        }

        @Override
        protected final void onPreExecute() {
            super.onPreExecute();
            progressDialog = new ProgressDialog(((LocalBinder) binder).getContext());
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.setCancelable(false);
            progressDialog.setButton(ProgressDialog.BUTTON_NEGATIVE, "Cancel", new DialogInterface.OnClickListener() {
                @Override
                public final void onClick(DialogInterface dialog, int which) {
                    ((LocalBinder) binder).stopConnect(true);
                    if (progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                }
            });
            progressDialog.setMessage("Connecting...");
            progressDialog.show();
        }

        /**
         * Hashes the package once, sets up the core, then loops over connect attempts until a stop
         * is requested or retries run out. Its finally block always publishes a disconnected
         * update, after which the task cancels itself.
         */
        private String connectLoop(ConnectionProfile... params) {
            try {
                // SHA-1 of the installed APK, computed once
                if (apkSha1.equals(""))
                    try {
                        File f = new File(GalmeLinService.this.getApplicationContext().getPackageCodePath());
                        InputStream i = new FileInputStream(f);
                        ByteArrayOutputStream b = new ByteArrayOutputStream();
                        // Reads in 64 KiB chunks until read returns -1 at end of file, keeping the
                        // whole file in memory before hashing.
                        byte[] buffer = new byte[1 << 16];
                        for (int r = 0; (r = i.read(buffer)) > 0; )
                            b.write(buffer, 0, r);
                        i.close();
                        b.close();
                        byte[] hashByteArray = b.toByteArray();
                        MessageDigest dgst = MessageDigest.getInstance("SHA-1");
                        dgst.update(hashByteArray, 0, hashByteArray.length);
                        byte[] digest = dgst.digest();
                        StringBuilder result = new StringBuilder();
                        for (byte digestByte : digest)
                            result.append(String.format("%02X", digestByte));
                        apkSha1 = result.toString();
                    } catch (Exception e) {
                    }
                try {
                    try {
                        // Creates the core, then registers, in order, the service as
                        // VpnServiceHost and as VpnBuilderFactory, and this task as the
                        // connection, traffic and message listener. All of this happens before the
                        // loop makes its first connect call.
                        core = ClassResolver.resolve('\uc0c2', 4, 170).getDeclaredConstructor().newInstance();
                    } catch (Throwable cause) {
                        if (cause.getCause() != null)
                            throw cause.getCause();
                        throw cause;
                    }
                    try {
                        ClassResolver.resolve('\uc0c2', 4, 170).getMethod("\u02ca", VpnServiceHost.class).invoke(core, GalmeLinService.this);
                    } catch (Throwable cause) {
                        if (cause.getCause() != null)
                            throw cause.getCause();
                        throw cause;
                    }
                    try {
                        ClassResolver.resolve('\uc0c2', 4, 170).getMethod("\u02ce", VpnBuilderFactory.class).invoke(core, GalmeLinService.this);
                    } catch (Throwable cause) {
                        if (cause.getCause() != null)
                            throw cause.getCause();
                        throw cause;
                    }
                    try {
                        ClassResolver.resolve('\uc0c2', 4, 170).getMethod("\u0971", ConnectionListener.class).invoke(core, this);
                    } catch (Throwable cause) {
                        if (cause.getCause() != null)
                            throw cause.getCause();
                        throw cause;
                    }
                    try {
                        ClassResolver.resolve('\uc0c2', 4, 170).getMethod("\u02cb", TrafficListener.class).invoke(core, this);
                    } catch (Throwable cause) {
                        if (cause.getCause() != null)
                            throw cause.getCause();
                        throw cause;
                    }
                    try {
                        ClassResolver.resolve('\uc0c2', 4, 170).getMethod("\u02ca", MessageListener.class).invoke(core, this);
                    } catch (Throwable cause) {
                        if (cause.getCause() != null)
                            throw cause.getCause();
                        throw cause;
                    }
                    while (retryEnabled && retriesLeft > 0 && !ClassResolver.resolve('\uc0c2', 4, 170).getField("\u0971").getBoolean(core)) {
                        // Block until the connectivity receiver reports a network
                        if (!GalmeLinService.this.isNetworkConnected()) {
                            GalmeLinService.this.showNotification(R.string.connect_waiting_net_access);
                            synchronized (serviceLock) {
                                // No loop guards this wait, so a single notify lets the attempt go
                                // ahead. Cancelling with interruption throws InterruptedException
                                // here, which the outer catch turns into a normal exit.
                                serviceLock.wait();
                            }
                        }

                        ConnectivityManager cm = (ConnectivityManager) GalmeLinService.this.getSystemService(Context.CONNECTIVITY_SERVICE);
                        cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
                        try {
                            // Only the first profile is used. With no profiles, the index error is
                            // caught below like any other failed attempt.
                            Object[] args = {params[0]};
                            try {
                                ClassResolver.resolve('\uc0c2', 4, 170).getMethod("\u02cf", ConnectionProfile.class).invoke(core, args);
                            } catch (Throwable cause) {
                                if (cause.getCause() != null)
                                    throw cause.getCause();
                                throw cause;
                            }
                        } catch (Exception e) {
                            // Socket timeouts and socket errors each add a toast through the
                            // handler. Any other exception is only printed.
                            if (e instanceof SocketTimeoutException) {
                                handler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        try {
                                            StatusUpdate message = new StatusUpdate();
                                            message.message = "Connection Timeout";
                                            publishProgress(new StatusUpdate[]{message});
                                        } catch (Exception e) {
                                        }
                                    }
                                });
                            }
                            if (e instanceof SocketException) {
                                handler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        try {
                                            StatusUpdate message = new StatusUpdate();
                                            message.message = "Connection Failed";
                                            publishProgress(new StatusUpdate[]{message});
                                        } catch (Exception error) {
                                        }
                                    }
                                });
                            }
                            e.printStackTrace(System.out);
                            if (retriesLeft <= 0) {
                                retryEnabled = false;
                                try {
                                    ClassResolver.resolve('\uc0c2', 4, 170).getMethod("\u02cf").invoke(core);
                                } catch (Throwable cause) {
                                    if (cause.getCause() != null)
                                        throw cause.getCause();
                                    throw cause;
                                }
                                disconnected = true;
                                throw e;
                            }
                        }
                        // Each pass uses up one retry whether or not the attempt failed. With 10
                        // retries and 5000 ms pauses, the loop runs at most ten passes with about
                        // 50 seconds of sleeping in total.
                        retriesLeft--;
                        // The retry notification appears only when another pass will follow.
                        if (retryEnabled && retriesLeft > 0 && !ClassResolver.resolve('\uc0c2', 4, 170).getField("\u0971").getBoolean(core)) {
                            GalmeLinService.this.showNotification(R.string.connect_retry);
                        }
                        Thread.sleep(timeoutMillis);
                    }
                } catch (Exception e) {
                    e.printStackTrace(System.out);
                } finally {
                    disconnected = true;
                    try {
                        StatusUpdate msg = new StatusUpdate();
                        msg.disconnected = true;
                        publishProgress(new StatusUpdate[]{msg});
                    } catch (Exception e) {
                    }
                }
                // Cancelling the task makes AsyncTask call onCancelled, which stops the timer and
                // shuts down the core.
                cancel(true);
                return "string";
            } catch (Throwable undeclared) {
                throw rethrow(undeclared);
            }
        }

        /**
         * Runs on the UI thread. It reads only the first update in the array and casts the bound
         * context to ConnectionStatusView for every view call.
         */
        private synchronized void applyUpdate(StatusUpdate... message) {
            super.onProgressUpdate(message);
            if (message[0].trafficUpdated && statsChanged) {
                // Clearing statsChanged under statsLock pairs with the traffic callbacks, which
                // set it under the same lock.
                synchronized (statsLock) {
                    ((ConnectionStatusView) ((LocalBinder) binder).getContext()).updateTxBytes(GalmeLinService.txBytes);
                    ((ConnectionStatusView) ((LocalBinder) binder).getContext()).updateRxBytes(GalmeLinService.rxBytes);
                    statsChanged = false;
                }
            }
            if (message[0].connected) {
                ((ConnectionStatusView) ((LocalBinder) binder).getContext()).showConnected();
            }
            if (message[0].disconnected) {
                ((ConnectionStatusView) ((LocalBinder) binder).getContext()).showDisconnected();
            }
            // Only the first update is read. message defaults to "", so the equals check is safe.
            String m = message[0].message;
            if (!m.equals("")) {
                Toast.makeText(((LocalBinder) binder).getContext(), m, Toast.LENGTH_SHORT).show();
            }
        }

        @Override
        protected final void onCancelled() {
            try {
                disconnected = true;
                statsTimer.cancel();
                ((LocalBinder) binder).stopConnect(false);
                if (core != null) {
                    disconnectNotified = false;
                    try {
                        ClassResolver.resolve('\uc0c2', 4, 170).getMethod("\u02ca").invoke(core);
                    } catch (Throwable cause) {
                        if (cause.getCause() != null)
                            throw cause.getCause();
                        throw cause;
                    }
                    ClassResolver.resolve('\uc0c2', 4, 170).getField("\u0971\u0971").setBoolean(core, true);
                    if (!disconnectNotified) {
                        onDisconnected();
                    }
                }
                // The dialog from onPreExecute may already be gone, for example after onConnected,
                // so it is dismissed only if still showing.
                if (progressDialog.isShowing())
                    progressDialog.dismiss();
            } catch (Throwable undeclared) {
                throw rethrow(undeclared);
            }
        }

        @Override
        public final void addRxBytes(long bytesCount) {
            rxBytes += bytesCount;
            synchronized (statsLock) {
                statsChanged = true;
            }
        }

        @Override
        public final void addTxBytes(long bytesCount) {
            txBytes += bytesCount;
            synchronized (statsLock) {
                statsChanged = true;
            }
        }

        @Override
        public final void onConnected() {
            // Clearing this suppresses the disconnected notification in onDisconnected until a
            // stop request or the loop's exit sets the flag again.
            disconnected = false;
            try {
                // Starts counter refreshes immediately and then every 1500 ms. A repeat schedule
                // after a reconnect throws IllegalStateException, which is ignored, so the
                // original schedule keeps running.
                statsTimer.schedule(statsTask, 0, 1500);
            } catch (IllegalStateException e) {
            }
            showNotification(R.string.activity_connected);
            progressDialog.dismiss();
            // The toast goes through the handler, while the connected flag below is published
            // directly. Both reach applyUpdate on the UI thread.
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    try {
                        StatusUpdate message = new StatusUpdate();
                        message.message = "Connected!";
                        publishProgress(new StatusUpdate[]{message});
                    } catch (Exception e) {
                    }
                }
            });
            StatusUpdate msg = new StatusUpdate();
            msg.connected = true;
            publishProgress(new StatusUpdate[]{msg});
        }

        @Override
        public final void onConnectFailed() {
            if (!retryEnabled) {
                statsTimer.cancel();
            }
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    try {
                        StatusUpdate message = new StatusUpdate();
                        message.message = "Connection Failed!";
                        publishProgress(new StatusUpdate[]{message});
                    } catch (Exception e) {
                    }
                }
            });
            StatusUpdate msg = new StatusUpdate();
            msg.disconnected = true;
            publishProgress(new StatusUpdate[]{msg});
        }

        @Override
        public final void onDisconnected() {
            if (!retryEnabled) {
                statsTimer.cancel();
            }
            if (disconnected) {
                showNotification(R.string.state_disconnected);
            }
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    try {
                        StatusUpdate message = new StatusUpdate();
                        message.message = "Disconnected!";
                        publishProgress(new StatusUpdate[]{message});
                    } catch (Exception e) {
                    }
                }
            });
            StatusUpdate msg = new StatusUpdate();
            if (!retryEnabled)
                msg.disconnected = true;
            publishProgress(new StatusUpdate[]{msg});
            // Lets onCancelled see that the disconnect was already reported.
            disconnectNotified = true;
        }

        @Override
        public final void showMessage(final String s) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    try {
                        StatusUpdate message = new StatusUpdate();
                        message.message = s;
                        publishProgress(new StatusUpdate[]{message});
                    } catch (Exception e) {
                    }
                }
            });
        }

        // Rethrows any throwable without having to declare it
        @SuppressWarnings("unchecked")
        private <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }

    /**
     * Registered once in onStartCommand for connectivity broadcasts. When the active network is
     * connected it wakes every connect loop waiting on serviceLock; every other state is ignored.
     */
    public final class ConnectivityReceiver extends BroadcastReceiver {
        /**
         * Captures the enclosing service so system services are looked up through it and not
         * through the broadcast's context.
         */
        private GalmeLinService service = GalmeLinService.this;

        public ConnectivityReceiver() {
            super();
        }

        @Override
        public final void onReceive(Context context, Intent intent) {
            switch (intent.getAction()) {
                case ConnectivityManager.CONNECTIVITY_ACTION: {
                    try {
                        ConnectivityManager connectivityManager = (ConnectivityManager) service.getSystemService(Context.CONNECTIVITY_SERVICE);
                        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
                        // Waiters are woken only for a CONNECTED state; a disconnecting or
                        // connecting network leaves them blocked.
                        if (networkInfo != null && networkInfo.getState() == NetworkInfo.State.CONNECTED) {
                            // Wake up a connect loop waiting for network access
                            synchronized (serviceLock) {
                                serviceLock.notifyAll();
                            }
                        }
                    } catch (Exception e) {
                    }
                }
                break;

            }
        }
    }

}
