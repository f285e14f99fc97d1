/*
 * Implemented by MainActivity, which shows the state strings and the sent and received byte
 * counts.
 */
package core;

/**
 * The screen that the service reports the connection's state and traffic to.
 */
public interface ConnectionStatusView {
    void showConnected();

    void showDisconnected();

    void updateTxBytes(long bytes);

    void updateRxBytes(long bytes);
}
