/*
 * Defines the contract every tunnel transport meets: callers set the proxy, protector and
 * listener, then call connect, then exchange bytes through the returned streams.
 */
package com.jalrora.starkreloaded.core.connection;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

public interface Connection {
	public void connect() throws IOException;
	public void connect(int timeout) throws IOException;
	public void close();
	public InputStream getInputStream() throws IOException;
	public OutputStream getOutputStream() throws IOException;
	public Socket getSocket();
	/**
	 * Setters take effect only if called before connect, because implementations read these fields
	 * while opening their sockets.
	 */
	public void setProxy(String host, int port);
	public void setSocketProtector(SocketProtector protector);
	public void setConnectionEventListener(SocketEventListener listener);
}
