/*
 * TunnelCore passes this host to ConnectionProvider and uses its application context for the DNSTT
 * client in mode 4.
 */
package core;

import android.content.Context;

import com.jalrora.starkreloaded.core.connection.SocketProtector;

/**
 * What the tunnel core needs of the VPN service: protecting its sockets from the VPN, and the
 * application context (for the DNSTT client).
 */
public interface VpnServiceHost extends SocketProtector {
    Context getApplicationContext();
}
