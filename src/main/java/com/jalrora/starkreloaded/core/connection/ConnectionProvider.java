/*
 * Picks one tunnel transport from the configured connection mode and forwards the stream calls to
 * it. connect builds the chosen Connection, hands it the shared protector and listener, and
 * applies the proxy and mode-specific settings before connecting. Some paths then run an extra
 * exchange on the fresh stream before returning. close and the stream getters only work after
 * connect has created the delegate.
 */
package com.jalrora.starkreloaded.core.connection;

import com.jalrora.starkreloaded.core.Config;
import com.jalrora.starkreloaded.core.util.StreamReader;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

public class ConnectionProvider implements Connection {

	private final Config tunnelConfig;
	/**
	 * Stays null until connect picks a mode; an unrecognised mode leaves it null, so the stream
	 * getters fail with a NullPointerException.
	 */
	private Connection connection;
	private SocketProtector socketProtector;
	private SocketEventListener eventListener;


	/**
	 * Compared against Config.getConnectionMode(); they are constant variables, so they can serve
	 * as switch labels.
	 */
	final int TCP_MODE = 1;
	final int HTTP_MODE = 2;
	final int SSL_MODE = 3;
	final int DNS_MODE = 4;

	public ConnectionProvider(Config tunnelConfig, SocketProtector socketProtector) {
		this.tunnelConfig = tunnelConfig;
		this.socketProtector = socketProtector;
	}

	@Override
	public void close() {
		try {
			// The catch also absorbs the NullPointerException thrown when connect never ran.
			connection.close();
		} catch (Exception e) {}
	}

	@Override
	public void connect(int timeout) throws IOException {

	}

	@Override
	public void connect() throws IOException {
		// Every branch sets the protector and listener before calling connect, because the
		// transports use both while opening the socket.
		switch (tunnelConfig.getConnectionMode()	) {
			case HTTP_MODE:
				connection = new HTTPTunnelConnection(tunnelConfig.getServerHost(), tunnelConfig.getServerPort());
				connection.setSocketProtector(socketProtector);
				connection.setConnectionEventListener(eventListener);
				if (tunnelConfig.useProxyServer()) {
					connection.setProxy(tunnelConfig.getProxyHost(), tunnelConfig.getProxyPort());
				}
				((HTTPTunnelConnection)connection).setCustomHost(tunnelConfig.getCustomHost());
				connection.connect();
				break;
			case SSL_MODE:
				if (tunnelConfig.useV2rayMod()) {
					// WebSocket upgrade sent through the tunnel, addressed by Host to the real
					// server.
					String upgradeRequest = String.format("GET / HTTP/1.1\r\n" +
							"Host: %s\r\n" +
							"Connection: upgrade\r\n" +
							"Upgrade: websocket\r\n\r\n",
							tunnelConfig.getServerHost());
					// A "host:port" value is used as a plain TCP endpoint. For example,
					// "edge.example:8080" gives host edge.example and port 8080. Text after a
					// second colon is ignored, and a non-numeric port throws
					// NumberFormatException.
					if (tunnelConfig.getCustomSni().contains(":")) {
						String host = tunnelConfig.getCustomSni().split(":")[0];
						int port = Integer.parseInt(tunnelConfig.getCustomSni().split(":")[1]);
						connection = new TCPTunnelConnection(host, port);

						connection.setSocketProtector(socketProtector);
						connection.setConnectionEventListener(eventListener);
						if (tunnelConfig.useProxyServer()) {
							connection.setProxy(tunnelConfig.getProxyHost(), tunnelConfig.getProxyPort());
						}
						((TCPTunnelConnection)connection).setCustomPayload(upgradeRequest);
						connection.connect();
					} else {
						// The roles swap here: the SNI value is the host dialled on port 443, and
						// the server host is sent as the TLS SNI.
						connection = new SSLTunnelConnection(tunnelConfig.getCustomSni(), 443);
						connection.setSocketProtector(socketProtector);
						connection.setConnectionEventListener(eventListener);
						((SSLTunnelConnection)connection).setCustomSni(tunnelConfig.getServerHost());
						connection.connect();
						if (socketProtector != null) {
							socketProtector.protect(connection.getSocket());
						}
						connection.getOutputStream().write(upgradeRequest.getBytes());
						connection.getOutputStream().flush();
						// Reads the response header and takes the second token of the status line.
						// For "HTTP/1.1 101 Switching Protocols" that is "101". Any other code
						// aborts the connect.
						String[] headerLines = StreamReader.readHeader(connection.getInputStream()).split("\r\n");
						String status = headerLines[0].split(" ")[1];
						if (!status.matches("101")) {
							throw new IOException("v2ray host error: " + status);
						}
					}
				} else {
					// Plain TLS mode dials the server directly, or through the proxy, and sends
					// the configured SNI.
					connection = new SSLTunnelConnection(tunnelConfig.getServerHost(), tunnelConfig.getServerPort());

					connection.setSocketProtector(socketProtector);
					connection.setConnectionEventListener(eventListener);
					if (tunnelConfig.useProxyServer()) {
						connection.setProxy(tunnelConfig.getProxyHost(), tunnelConfig.getProxyPort());
					}
					((SSLTunnelConnection)connection).setCustomSni(tunnelConfig.getCustomSni());
					connection.connect();
					if (socketProtector != null) {
						socketProtector.protect(connection.getSocket());
					}
					// Writes an empty header terminator on the new TLS stream before the caller
					// takes it over.
					connection.getOutputStream().write("\r\n\r\n".getBytes());
					connection.getOutputStream().flush();
				}
				break;
			case TCP_MODE:
				connection = new TCPTunnelConnection(tunnelConfig.getServerHost(), tunnelConfig.getServerPort());
				connection.setSocketProtector(socketProtector);
				connection.setConnectionEventListener(eventListener);
				if (tunnelConfig.useProxyServer()) {
					connection.setProxy(tunnelConfig.getProxyHost(), tunnelConfig.getProxyPort());
				}
				((TCPTunnelConnection)connection).setCustomPayload(tunnelConfig.getCustomPayload());
				connection.connect();
				break;
			case DNS_MODE:
				// Dials the local port that DNSTTClient.startUdp stored in its static field, so
				// the client must be started first.
				connection = new TCPTunnelConnection("127.0.0.1", DNSTTClient.forwardingPort);
				connection.setSocketProtector(socketProtector);
				connection.setConnectionEventListener(eventListener);
				connection.connect();
				// Disables Nagle's algorithm so small writes on the local forwarder leave at once.
				connection.getSocket().setTcpNoDelay(true);
				break;
			default:
				break;
		}
	}

	@Override
	public InputStream getInputStream() throws IOException {
		return connection.getInputStream();
	}

	@Override
	public OutputStream getOutputStream() throws IOException {
		return connection.getOutputStream();
	}

	@Override
	public Socket getSocket() {
		return null;
	}

	@Override
	public void setProxy(String host, int port) {

	}

	@Override
	public void setSocketProtector(SocketProtector protector) {
		socketProtector = protector;
	}

	@Override
	public void setConnectionEventListener(SocketEventListener listener) {
		eventListener = listener;
	}
}
