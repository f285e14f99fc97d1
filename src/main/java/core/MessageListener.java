/*
 * Receives the exception message, or the exception's toString when the message is null.
 */
package core;

/**
 * Shows the user a message from the tunnel core, such as the reason a connection failed.
 */
public interface MessageListener {
    void showMessage(String message);
}
