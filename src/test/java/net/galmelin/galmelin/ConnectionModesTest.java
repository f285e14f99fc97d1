/*
 * One TunnelServer, a second server for another host, and an HttpProxy run for the whole class.
 * Each test writes its settings under the keys CustomSettings uses, commits them, builds a fresh
 * AppHost and taps connect. connectAndEcho then waits for Connected, pushes one echo request
 * through the VPN device, and checks both the reply and the byte counters, so a pass means traffic
 * crossed the tunnel both ways. The servers record the SNI names they see in serverNames, which
 * setUp empties so each test checks only its own handshakes. The failure tests instead wait for
 * the toast and the notification the service shows.
 */
package net.galmelin.galmelin;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.net.ServerSocket;
import java.nio.ByteBuffer;
import java.util.Arrays;

import jalrora.vpn.starkreloaded.R;
import stubs.AppHost;
import stubs.HttpProxy;
import stubs.TunnelServer;
import stubs.VpnBuilderStandIn;

/**
 * Each connection mode that ConnectionProvider offers, driven from the main screen with the user's
 * settings as CustomSettings stores them, against the stand-in tunnel server.
 */
@RunWith(RobolectricTestRunner.class)
public class ConnectionModesTest {

    /**
     * Shared by all tests, it listens on several sockets at once.
     */
    private static TunnelServer server;
    private static TunnelServer otherServer;
    private static HttpProxy proxy;
    private static int plainPort;
    /**
     * Port 0 lets the system pick free ports for the plain and TLS listeners, which the tests pass
     * in through KEY_CONNECTION_PORT.
     */
    private static int tlsPort;

    /**
     * Holds the test's settings, and nothing is stored until connectAndEcho, or the test itself,
     * commits.
     */
    private SharedPreferences.Editor settings;
    private AppHost host;

    @BeforeClass
    public static void startServers() throws Exception {
        server = new TunnelServer("www1.tunnel.example");
        plainPort = server.listen("127.0.0.1", 0, false);
        tlsPort = server.listen("127.0.0.1", 0, true);
        server.listen("127.0.0.1", 443, true);
        server.listen("127.0.0.1", 53, false);
        // Serves another host, so its websocket upgrade for www1.tunnel.example is refused.
        otherServer = new TunnelServer("www2.tunnel.example");
        otherServer.listen("127.0.0.2", 443, true);
        proxy = new HttpProxy();
    }

    @AfterClass
    public static void stopServers() throws Exception {
        server.close();
        otherServer.close();
        proxy.close();
    }

    @Before
    public void setUp() {
        settings = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit();
        // The list keeps filling across tests, so it is emptied here to hold only this test's
        // handshakes.
        server.serverNames.clear();
    }

    @After
    public void tearDown() {
        if (host != null) {
            host.close();
        }
    }

    /**
     * Connected has fifteen seconds because the tunnel is set up over real local sockets, and
     * host.screen() puts the whole screen into the failure message.
     */
    private void connectAndEcho() throws Exception {
        settings.commit();
        host = new AppHost();
        host.tapConnectButton(true);
        assertTrue(host.screen(), AppHost.waitFor(() -> host.text(R.id.status_text).equals("Connected"), 15000));
        byte[] reply = AppHost.ping(5000);
        assertNotNull("no echo reply", reply);
        // With a 20-byte IPv4 header, byte 20 is the ICMP type, which is 0 for an echo reply. The
        // reply's destination (bytes 16–19) must be the request's source (12–15), and bytes 24–31,
        // the identifier, sequence and data, must come back unchanged.
        assertEquals(0, reply[20]);
        assertArrayEquals(Arrays.copyOfRange(AppHost.ECHO_REQUEST, 12, 16), Arrays.copyOfRange(reply, 16, 20));
        assertArrayEquals(Arrays.copyOfRange(AppHost.ECHO_REQUEST, 24, 32), Arrays.copyOfRange(reply, 24, 32));
        // 32 is the length of ECHO_REQUEST and of its echo, so each counter has counted exactly
        // that one packet.
        assertTrue(host.screen(), AppHost.waitFor(() -> host.text(R.id.rx_bytes_text).equals("Received: 32 bytes")
                && host.text(R.id.tx_bytes_text).equals("Sent: 32 bytes"), 5000));
    }

    @Test
    public void tcpModeWithPayload() throws Exception {
        // Panel 1 is TCP, and with no KEY_CUSTOM_PAYLOAD stored, the app's default payload is
        // sent.
        settings.putInt("KEY_SELECTED_PANEL", 1).putString("KEY_CONNECTION_PORT", "" + plainPort);
        connectAndEcho();
    }

    @Test
    public void httpMode() throws Exception {
        settings.putInt("KEY_SELECTED_PANEL", 2).putString("KEY_CONNECTION_PORT", "" + plainPort)
                .putString("KEY_CUSTOM_HOST", "www1.tunnel.example");
        connectAndEcho();
    }

    @Test
    public void sslModeSendsTheCustomSni() throws Exception {
        settings.putInt("KEY_SELECTED_PANEL", 3).putString("KEY_CONNECTION_PORT", "" + tlsPort)
                .putString("KEY_CUSTOM_SNI", "cdn.tunnel.example");
        connectAndEcho();
        // Exactly one handshake reached the server, and it named the custom SNI.
        assertEquals(Arrays.asList("cdn.tunnel.example"), server.serverNames);
    }

    @Test
    public void v2rayOverTlsGoesToTheSniHostOn443() throws Exception {
        settings.putInt("KEY_SELECTED_PANEL", 3).putBoolean("KEY_V2RAY_MOD_CHECKED", true)
                .putString("KEY_CUSTOM_SNI", "cdn.tunnel.example");
        connectAndEcho();
        // With KEY_V2RAY_MOD_CHECKED, the custom SNI only picks the host to dial on 443; the
        // handshake itself names www1.tunnel.example.
        assertEquals(Arrays.asList("www1.tunnel.example"), server.serverNames);
    }

    @Test
    public void v2rayOverTcpTakesHostAndPortFromTheSni() throws Exception {
        settings.putInt("KEY_SELECTED_PANEL", 3).putBoolean("KEY_V2RAY_MOD_CHECKED", true)
                .putString("KEY_CUSTOM_SNI", "www1.tunnel.example:" + plainPort);
        connectAndEcho();
    }

    @Test
    public void dnsMode() throws Exception {
        settings.putInt("KEY_SELECTED_PANEL", 1).putBoolean("KEY_USE_DNSTT_CHECKED", true)
                .putString("KEY_CUSTOM_RESOLVER", "127.0.0.1");
        connectAndEcho();
    }

    @Test
    public void tcpModeThroughProxy() throws Exception {
        settings.putInt("KEY_SELECTED_PANEL", 1).putString("KEY_CONNECTION_PORT", "" + plainPort)
                .putString("KEY_CUSTOM_PAYLOAD", "CONNECT [host_port] HTTP/1.0[crlf]Host: www1.tunnel.example[crlf][crlf]")
                .putBoolean("KEY_USE_PROXY_CHECKED", true).putString("KEY_PROXY_HOST_PORT", "127.0.0.1:" + proxy.port());
        connectAndEcho();
    }

    @Test
    public void httpModeThroughProxy() throws Exception {
        settings.putInt("KEY_SELECTED_PANEL", 2).putString("KEY_CONNECTION_PORT", "" + plainPort)
                .putString("KEY_CUSTOM_HOST", "www1.tunnel.example:" + plainPort)
                .putBoolean("KEY_USE_PROXY_CHECKED", true).putString("KEY_PROXY_HOST_PORT", "127.0.0.1:" + proxy.port());
        connectAndEcho();
    }

    @Test
    public void sslModeThroughProxy() throws Exception {
        settings.putInt("KEY_SELECTED_PANEL", 3).putString("KEY_CONNECTION_PORT", "" + tlsPort)
                .putString("KEY_CUSTOM_SNI", "cdn.tunnel.example")
                .putBoolean("KEY_USE_PROXY_CHECKED", true).putString("KEY_PROXY_HOST_PORT", "127.0.0.1:" + proxy.port());
        connectAndEcho();
        // Through the proxy, the handshake names www1.tunnel.example instead of the custom SNI
        // used in the direct SSL test.
        assertEquals(Arrays.asList("www1.tunnel.example"), server.serverNames);
    }

    @Test
    public void noServerListeningFailsAndRetries() throws Exception {
        // Binding port 0 and closing the socket at once yields a port that was just free, so
        // nothing should answer on it.
        int closedPort;
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        settings.putInt("KEY_SELECTED_PANEL", 1).putString("KEY_CONNECTION_PORT", "" + closedPort).commit();
        host = new AppHost();
        host.tapConnectButton(true);
        assertTrue(AppHost.waitFor(() -> ShadowToast.showedToast("Connection Failed"), 10000));
        // After the failure, the service keeps running: its foreground notification switches to
        // the retry text while the screen shows Disconnected.
        assertTrue(AppHost.waitFor(() -> shadowOf(host.service).getLastForegroundNotification() != null
                && "Connection lost, retrying".equals(shadowOf(shadowOf(host.service).getLastForegroundNotification()).getContentText()), 5000));
        assertEquals("Disconnected", host.text(R.id.status_text));
    }

    @Test
    public void v2rayHostThatRefusesTheUpgradeShowsItsAnswer() throws Exception {
        settings.putInt("KEY_SELECTED_PANEL", 3).putBoolean("KEY_V2RAY_MOD_CHECKED", true)
                .putString("KEY_CUSTOM_SNI", "other.tunnel.example").commit();
        host = new AppHost();
        host.tapConnectButton(true);
        // otherServer refuses the upgrade with 404, and that status reaches the user in the toast.
        assertTrue(AppHost.waitFor(() -> ShadowToast.showedToast("v2ray host error: 404"), 10000));
        assertEquals("Disconnected", host.text(R.id.status_text));
    }

    @Test
    public void userDisconnectEndsTheServiceLoop() throws Exception {
        settings.putInt("KEY_SELECTED_PANEL", 1).putString("KEY_CONNECTION_PORT", "" + plainPort);
        connectAndEcho();
        // A second tap while connected disconnects.
        host.tapConnectButton(true);
        assertTrue(AppHost.waitFor(() -> host.text(R.id.status_text).equals("Disconnected"), 10000));
        assertTrue(AppHost.waitFor(() -> !((GalmeLinService.LocalBinder) host.service.binder).isConnecting(), 10000));
        assertEquals("Connect", host.text(R.id.connect_button));
        // -1 means the far end of the VPN device is closed, so the interface has been released,
        // not just left idle.
        assertEquals(-1, VpnBuilderStandIn.device.read(ByteBuffer.allocate(1)));
    }
}
