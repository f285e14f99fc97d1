/*
 * Base Connection that holds the target, proxy, protector and listener fields and serves streams
 * straight from a plain socket field. Subclasses open the sockets themselves and override connect
 * and, when they keep other sockets, the stream getters.
 */
package com.jalrora.starkreloaded.core.connection;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

public class ConnectionStub implements Connection {

	protected Socket socket;
	protected String proxyHost;
	protected int proxyPort;
	protected String targetHost;
	protected int targetPort;
	/**
	 * Subclasses keep their own proxy flag or overwrite the target, and none of the shown code
	 * reads this field.
	 */
	protected boolean useProxy = false;
	protected SocketProtector socketProtector;
	protected SocketEventListener socketEventListener;

	public ConnectionStub(String targetHost, int targetPort) {
		this.targetHost = targetHost;
		this.targetPort = targetPort;

		// The proxy defaults to the target, so code that reads proxyHost or proxyPort without a
		// prior setProxy still dials the target.
		this.proxyHost = targetHost;
		this.proxyPort = targetPort;
	}

	@Override
	public void close() {
		try {
			// socket stays null unless a subclass assigns it; the catch absorbs that case as well.
			socket.close();
		} catch (Exception e) {}
	}

	@Override
	public void connect() throws IOException {
		// Uses a default connect timeout of 30000 ms, passed on to connect(int).
		connect(30000);
	}

	@Override
	public void connect(int timeout) throws IOException {

	}

	@Override
	public InputStream getInputStream() throws IOException {
		return socket.getInputStream();
	}

	@Override
	public OutputStream getOutputStream() throws IOException {
		return socket.getOutputStream();
	}

	@Override
	public Socket getSocket() {
		return socket;
	}

	@Override
	public void setProxy(String host, int port) {
		this.proxyHost = host;
		this.proxyPort = port;
	}

	@Override
	public void setSocketProtector(SocketProtector protector) {
		this.socketProtector = protector;
	}

	@Override
	public void setConnectionEventListener(SocketEventListener listener) {
		this.socketEventListener = listener;
	}

}
