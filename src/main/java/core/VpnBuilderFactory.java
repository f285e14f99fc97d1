/*
 * TunnelCore asks for a fresh builder on each connect, then configures it and establishes it.
 */
package core;

import android.net.VpnService;

/**
 * Makes the builder of the VPN interface.
 */
public interface VpnBuilderFactory {
    VpnService.Builder createBuilder();
}
