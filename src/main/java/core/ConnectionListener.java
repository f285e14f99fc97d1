/*
 * Callbacks from TunnelCore for a successful setup, a failed setup and a later disconnect.
 */
package core;

/**
 * Told by the tunnel core how each connection goes.
 */
public interface ConnectionListener {
    void onConnected();

    void onConnectFailed();

    void onDisconnected();
}
