/*
 * Runs GalmeLinService through AppHost against a fresh TunnelServer on a system-chosen port, with
 * TCP panel settings pointing at it. It checks two ways a connection changes without the connect
 * button: a revoke transaction sent to the service's binder ends a live tunnel, and a connect made
 * without a network waits in the notification until a connectivity broadcast reports one.
 */
package net.galmelin.galmelin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Parcel;
import android.preference.PreferenceManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetworkInfo;

import jalrora.vpn.starkreloaded.R;
import stubs.AppHost;
import stubs.TunnelServer;

@RunWith(RobolectricTestRunner.class)
public class GalmeLinServiceTest {

    private TunnelServer server;
    private AppHost host;

    @Before
    public void setUp() throws Exception {
        server = new TunnelServer("www1.tunnel.example");
        int port = server.listen("127.0.0.1", 0, false);
        host = new AppHost();
        // The settings are written after the AppHost is built and only need to be stored before
        // the first tap.
        PreferenceManager.getDefaultSharedPreferences(host.application).edit()
                .putInt("KEY_SELECTED_PANEL", 1).putString("KEY_CONNECTION_PORT", "" + port).commit();
    }

    @After
    public void tearDown() throws Exception {
        host.close();
        server.close();
    }

    private boolean waitForStatus(String status) {
        return AppHost.waitFor(() -> host.text(R.id.status_text).equals(status), 15000);
    }

    private String notificationText() {
        Notification notification = shadowOf(host.service).getLastForegroundNotification();
        // The notification is null until the service has gone to the foreground.
        return notification == null ? null : String.valueOf(shadowOf(notification).getContentText());
    }

    @Test
    public void theRevokeTransactionDisconnects() throws Exception {
        host.tapConnectButton(true);
        assertTrue(waitForStatus("Connected"));
        // 0xffffff equals IBinder.LAST_CALL_TRANSACTION, which VpnService's binder turns into
        // onRevoke; the parcels are empty.
        host.service.binder.transact(0xffffff, Parcel.obtain(), Parcel.obtain(), 0);
        assertTrue(waitForStatus("Disconnected"));
        // The screen shows Disconnected before the service loop has ended, so isConnecting is
        // waited for separately.
        assertTrue(AppHost.waitFor(() -> !((GalmeLinService.LocalBinder) host.service.binder).isConnecting(), 10000));
    }

    @Test
    public void withoutANetworkAConnectWaitsForTheConnectivityBroadcast() throws Exception {
        ConnectivityManager connectivity = (ConnectivityManager) host.application.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network, the service does not dial and only reports the wait in its
        // notification.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        host.tapConnectButton(true);
        assertTrue(AppHost.waitFor(() -> "Waiting for network access".equals(notificationText()), 5000));
        // A broadcast while still offline changes nothing, and the status stays Disconnected.
        host.application.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        AppHost.idle();
        assertEquals("Disconnected", host.text(R.id.status_text));
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        // Once a connected Wi-Fi network is reported, the same broadcast resumes the pending
        // connect without another tap.
        host.application.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        assertTrue(waitForStatus("Connected"));
    }
}
