/*
 * Runs one VPN session from start to end. It fills in the server host if empty and, in mode 4,
 * starts a DNSTT client and waits for its local port. It then connects, establishes the interface
 * and pumps packets both ways. The connection, interface and connected flag are shared with the
 * close and stop methods, which may run on other threads. The stop method takes and clears them
 * under the lock, so repeated calls close everything once.
 */
package core;

import android.os.ParcelFileDescriptor;

import com.jalrora.starkreloaded.core.Config;
import com.jalrora.starkreloaded.core.connection.ConnectionProvider;
import com.jalrora.starkreloaded.core.connection.DNSTTClient;
import com.jalrora.starkreloaded.core.util.StreamReader;

import org.json.JSONException;

import java.io.Closeable;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;

/**
 * Carries the VPN interface's packets through one tunnel connection at a time. The service reaches
 * it only by reflection, under these member names.
 */
public class TunnelCore {

    /**
     * The public key of the DNS tunnel's server, handed to the DNSTT client in mode 4.
     */
    static final String SERVER_PUBLIC_KEY = "3b9f0c5e7a2d41c8b6e0f19d2a7c54e3f8061b2d9c4e7a05f3d12b8e6c9a0f47";
    /**
     * The connection mode that makes the session start a DNSTT client before connecting.
     */
    private static final int DNS_MODE = 4;
    /**
     * Total time that awaitLocalPort keeps probing: each probe may take up to 500 ms, with a 100
     * ms pause between probes.
     */
    private static final long DNSTT_START_MILLIS = 5000;

    /**
     * Stop asked: the service's connect loop ends while this is true.
     */
    public boolean \u0971;
    /**
     * Set by the service once it has stopped the core.
     */
    public boolean \u0971\u0971;

    /**
     * These collaborators are filled by the setters and are used without null checks, so all of
     * them must be set before a connect.
     */
    private VpnServiceHost host;
    private VpnBuilderFactory builderFactory;
    private ConnectionListener connectionListener;
    private TrafficListener trafficListener;
    private MessageListener messageListener;

    // The current connection; guarded by this.
    private ConnectionProvider tunnel;
    /**
     * The interface and its read channel are published only after establish succeeds, so a stop
     * never sees a half-made pair.
     */
    private ParcelFileDescriptor vpnInterface;
    private FileChannel interfaceIn;
    /**
     * True only between a successful setup and the first stop; it makes onDisconnected fire at
     * most once and never after a failed setup.
     */
    private boolean connected;

    public void \u02ca(VpnServiceHost host) {
        this.host = host;
    }

    public void \u02ce(VpnBuilderFactory builderFactory) {
        this.builderFactory = builderFactory;
    }

    public void \u0971(ConnectionListener connectionListener) {
        this.connectionListener = connectionListener;
    }

    public void \u02cb(TrafficListener trafficListener) {
        this.trafficListener = trafficListener;
    }

    public void \u02ca(MessageListener messageListener) {
        this.messageListener = messageListener;
    }

    /**
     * Makes one connection with the profile and carries packets until either side ends it.
     */
    public void \u02cf(ConnectionProfile profile) throws IOException, JSONException {
        // A profile that is not a Config throws ClassCastException, which the catch below handles
        // like any other setup failure.
        Config config = (Config) profile;
        DNSTTClient dnstt = null;
        ConnectionProvider connection;
        ParcelFileDescriptor tun;
        FileChannel in;
        try {
            // This writes back into the caller's config, so later reads of the server host see the
            // primary host.
            if (config.getServerHost().isEmpty()) {
                config.setServerHost(config.getPrimaryHost());
            }
            if (config.getConnectionMode() == DNS_MODE) {
                dnstt = new DNSTTClient(host.getApplicationContext());
                dnstt.startUdp(config.getCustomResolver(), SERVER_PUBLIC_KEY, config.getPrimaryNameserver());
                // Blocks until something accepts connections on the loopback forwarding port, or
                // throws after about five seconds.
                awaitLocalPort(DNSTTClient.forwardingPort);
            }
            connection = new ConnectionProvider(config, host);
            // The connection is published before connect() so that the close method, on another
            // thread, can close a connect that is still in progress.
            synchronized (this) {
                tunnel = connection;
            }
            connection.connect();
            tun = builderFactory.createBuilder()
                    .addAddress(InetAddress.getByAddress(new byte[]{10, 0, 0, 2}), 32)
                    .addRoute(InetAddress.getByAddress(new byte[4]), 0)
                    .establish();
            // establish() returns null when the app is not prepared for VPN use.
            if (tun == null) {
                throw new IOException("The VPN interface could not be made: VPN not prepared");
            }
            in = new FileInputStream(tun.getFileDescriptor()).getChannel();
            synchronized (this) {
                vpnInterface = tun;
                interfaceIn = in;
                connected = true;
            }
        } catch (IOException | JSONException | RuntimeException e) {
            // Cleanup runs first. connected is still false at this point, so the listener hears
            // onConnectFailed, not onDisconnected.
            \u02ca();
            if (dnstt != null) {
                dnstt.stop();
            }
            connectionListener.onConnectFailed();
            // An exception with no message, such as a bare NullPointerException, is shown through
            // its toString.
            messageListener.showMessage(e.getMessage() != null ? e.getMessage() : e.toString());
            // The exception is rethrown after cleanup, so the caller still sees that the connect
            // failed.
            throw e;
        }
        // Reported only after the connection, interface and flag are all published.
        connectionListener.onConnected();
        try {
            carryPackets(connection, tun, in);
        } finally {
            // Runs even if carryPackets throws; the stop is harmless to repeat because the fields
            // are already cleared.
            \u02ca();
            if (dnstt != null) {
                dnstt.stop();
            }
        }
    }

    /**
     * Closes the current tunnel connection.
     */
    public void \u02cf() {
        ConnectionProvider connection;
        // The field is read under the lock but closed outside it, so a slow close never holds the
        // lock; clearing the fields is left to the stop method.
        synchronized (this) {
            connection = tunnel;
        }
        if (connection != null) {
            connection.close();
        }
    }

    /**
     * Stops: closes the tunnel and the interface, which ends the packet loops, and reports the
     * disconnect once per connection.
     */
    public void \u02ca() {
        ConnectionProvider connection;
        ParcelFileDescriptor tun;
        Closeable in;
        boolean wasConnected;
        // Snapshot and clear in one locked step: a second caller, such as the other packet loop,
        // sees nulls and false and closes nothing twice.
        synchronized (this) {
            connection = tunnel;
            tun = vpnInterface;
            in = interfaceIn;
            wasConnected = connected;
            tunnel = null;
            vpnInterface = null;
            interfaceIn = null;
            connected = false;
        }
        if (connection != null) {
            connection.close();
        }
        // Closing the read channel makes a read blocked on it in the upstream thread end with an
        // exception, which ends that loop.
        closeQuietly(in);
        closeQuietly(tun);
        if (wasConnected) {
            connectionListener.onDisconnected();
        }
    }

    /**
     * Interface to tunnel as the bytes come, on a thread of its own; tunnel to interface one whole
     * IPv4 packet per write, each delimited by its header's total length.
     */
    private void carryPackets(ConnectionProvider connection, ParcelFileDescriptor tun, FileChannel in) {
        Thread upstream = new Thread(() -> {
            // Each read takes at most 32767 bytes from the interface. Writes start at offset 0
            // because an allocated buffer's array begins there.
            ByteBuffer buffer = ByteBuffer.allocate(32767);
            try {
                OutputStream out = connection.getOutputStream();
                // The loop ends when a read returns 0 or -1. clear() resets the position so the
                // next read fills the buffer from the start.
                for (int n; (n = in.read(buffer)) > 0; buffer.clear()) {
                    out.write(buffer.array(), 0, n);
                    out.flush();
                    trafficListener.addTxBytes(n);
                }
            } catch (IOException ignored) {
            } finally {
                \u02ca();
            }
        }, "tunnel-upstream");
        upstream.start();
        try {
            InputStream tunnelIn = connection.getInputStream();
            FileOutputStream out = new FileOutputStream(tun.getFileDescriptor());
            byte[] packet = new byte[65535];
            while (true) {
                StreamReader.readIntoByte(tunnelIn, packet, 0, 4);
                // The IPv4 total length sits in header bytes 2 and 3, big-endian; masking with
                // 0xff stops Java sign extension. Bytes 0x05 0xDC give 1280 + 220 = 1500.
                int length = ((packet[2] & 0xff) << 8) | (packet[3] & 0xff);
                // 20 is the smallest IPv4 header. This check also keeps length - 4 from going
                // negative; throwing ends the loop through the catch.
                if (length < 20) {
                    throw new IOException("Not an IPv4 packet");
                }
                // The first four bytes are already in place, so after this read the buffer holds
                // exactly one packet for the write below.
                StreamReader.readIntoByte(tunnelIn, packet, 4, length - 4);
                out.write(packet, 0, length);
                trafficListener.addRxBytes(length);
            }
        } catch (IOException ignored) {
        } finally {
            // This stop closes the interface, which ends the upstream thread; join then waits for
            // it so the method returns only after both directions have ended.
            \u02ca();
        }
        try {
            upstream.join();
        } catch (InterruptedException e) {
            // Restores the interrupt flag that InterruptedException cleared.
            Thread.currentThread().interrupt();
        }
    }

    private static void awaitLocalPort(int port) throws IOException {
        long deadline = System.currentTimeMillis() + DNSTT_START_MILLIS;
        while (true) {
            try (Socket probe = new Socket()) {
                probe.connect(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 500);
                return;
            } catch (IOException e) {
                // The deadline is checked only after a failed probe, so the last connect error is
                // the one thrown; the worst case is a little over five seconds.
                if (System.currentTimeMillis() > deadline) {
                    throw e;
                }
            }
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                // InterruptedIOException is an IOException, so the connect method's catch cleans
                // up and reports the failure.
                throw new InterruptedIOException("Stopped while the DNSTT client started");
            }
        }
    }

    /**
     * Null-tolerant and ignores close errors, so the stop method always goes on to close the next
     * resource.
     */
    private static void closeQuietly(Closeable closeable) {
        try {
            if (closeable != null) {
                closeable.close();
            }
        } catch (IOException ignored) {
        }
    }
}
