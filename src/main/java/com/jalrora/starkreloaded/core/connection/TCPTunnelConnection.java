/*
 * Opens a TCP socket to the proxy and, when a custom payload is set, sends it as a handshake and
 * checks the reply's status code. The socket is then used as the tunnel.
 */
package com.jalrora.starkreloaded.core.connection;

import com.jalrora.starkreloaded.core.util.StreamReader;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;

public class TCPTunnelConnection extends ConnectionStub {

	private String customPayload = "";

	public TCPTunnelConnection(String host, int port) {
		super(host, port);
	}

	/**
	 * Opens the socket to the proxy, which is the target itself unless setProxy was called, and
	 * sends the custom payload with [host_port] and [crlf] filled in. A payload must be answered
	 * with 200 (a CONNECT) or 101 (a websocket upgrade).
	 */
	@Override
	public void connect(int timeout) throws IOException {
		socket = new Socket();
		// The socket is bound to an ephemeral port and protected before it connects, so the
		// connection itself is not routed back into the VPN.
		socket.bind(new InetSocketAddress(0));
		if (socketProtector != null) {
			socketProtector.protect(socket);
		}
		socket.connect(new InetSocketAddress(proxyHost, proxyPort), timeout);
		if (socketEventListener != null) {
			socketEventListener.onSocketConnected();
		}
		// With a null or empty payload nothing is sent or read, and the socket is used as a direct
		// connection.
		if (customPayload == null || customPayload.isEmpty()) {
			return;
		}
		// For example, target h and port 443 turn "CONNECT [host_port] HTTP/1.0[crlf]" into
		// "CONNECT h:443 HTTP/1.0\r\n".
		String payload = customPayload.replace("[host_port]", targetHost + ":" + targetPort)
				.replace("[crlf]", "\r\n");
		OutputStream out = socket.getOutputStream();
		out.write(payload.getBytes());
		out.flush();
		int statusCode = StreamReader.readProxyResponseCode(socket.getInputStream());
		if (statusCode != 200 && statusCode != 101) {
			throw new IOException("Server returned error code: " + statusCode);
		}
	}

	public void setCustomPayload(String customPayload) {
		this.customPayload = customPayload;
	}
}
