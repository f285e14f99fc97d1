/*
 * Callback that a tunnel fires once its first socket has connected.
 */
package com.jalrora.starkreloaded.core.connection;

public interface SocketEventListener {
	void onSocketConnected();
}
