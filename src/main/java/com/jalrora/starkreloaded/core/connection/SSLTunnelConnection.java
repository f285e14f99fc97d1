/*
 * Opens a TLS tunnel to the target, either directly or inside an HTTP CONNECT tunnel through a
 * proxy. In the direct case the SNI sent in the handshake can be replaced by customSni. The caller
 * then reads and writes through the TLS socket's streams. setProxy and setCustomSni must be called
 * before connect, which reads both.
 */
package com.jalrora.starkreloaded.core.connection;

import android.os.Build;

import com.jalrora.starkreloaded.VpnStatus;
import com.jalrora.starkreloaded.core.util.StreamReader;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URL;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

public class SSLTunnelConnection extends ConnectionStub {
	private SSLSocket connectionSocket;
	private HttpsURLConnection conn;
	/**
	 * Read by the direct path of connect, so it must be set beforehand. A null value throws there
	 * and reaches the caller wrapped in IOException, and an empty value keeps the default SNI.
	 */
	private String customSni;
	private Socket proxySocket;
	/**
	 * Chooses the CONNECT path in connect; only setProxy sets it.
	 */
	private boolean usingProxy = false;
	private TrustManager[] trustAllCerts = new TrustManager[]{
			new X509TrustManager() {
				public java.security.cert.X509Certificate[] getAcceptedIssuers() {
					return null;
				}

				@Override
				public void checkClientTrusted(X509Certificate[] chain, String authType) {}

				@Override
				public void checkServerTrusted(X509Certificate[] chain, String authType) {}
			}
	};

	public SSLTunnelConnection(String host, int port) {
		super(host, port);
	}

	private void httpsConnect(String host, int port, SSLSocketFactory ssf)
			throws IOException {
		URL url = new URL("https", host, port, "/");
		conn = (HttpsURLConnection) url.openConnection();
		HostnameVerifier hostnameVerifier = new HostnameVerifier() {
			@Override
			public boolean verify(String hostname, SSLSession session) {
				return true;
			}
		};
		conn.setHostnameVerifier(hostnameVerifier);
		conn.setSSLSocketFactory(ssf);
		conn.connect();
	}

	@Override
	public void close() {
		try {
			conn.disconnect();
		} catch (Exception e) {
		}
		try {
			socket.close();
		} catch (Exception e) {
		}
		try {
			proxySocket.close();
		} catch (Exception e) {
		}
		try {
			connectionSocket.close();
		} catch (Exception e) {
		}
	}

	@Override
	public void connect(int timeout) throws IOException {

		try {
			SSLContext sc = SSLContext.getInstance("TLS");
			sc.init(null, trustAllCerts, new SecureRandom());


			SSLSocketFactory ssf = sc.getSocketFactory();
			if (usingProxy) {
				proxySocket = new Socket();
				proxySocket.bind(new InetSocketAddress(0));
				if (socketProtector != null) {
					socketProtector.protect(proxySocket);
				}
				// CONNECT names the tunnel server, while the TCP socket itself goes to the proxy.
				String connectString = String.format("CONNECT %s:%s HTTP/1.1\r\n\r\n", targetHost, targetPort);
				proxySocket.connect(new InetSocketAddress(proxyHost, proxyPort), timeout);
				if (socketEventListener != null) {
					socketEventListener.onSocketConnected();
				}
				proxySocket.getOutputStream().write(connectString.getBytes());
				int statusCode = StreamReader.readProxyResponseCode(
						proxySocket.getInputStream());
				// Only 200 counts as success; any other code aborts before TLS starts.
				if (statusCode != 200) {
					throw new IOException("Proxy returned error code: " + statusCode);
				}
				VpnStatus.logDebug("Proxy Response Code: " + statusCode);
				// Layers TLS over the proxied socket for targetHost. Passing true makes closing
				// the TLS socket also close proxySocket. No explicit handshake is started on this
				// path, so it runs on the first read or write.
				connectionSocket = (SSLSocket) ssf.createSocket(proxySocket, targetHost, targetPort,
						true);

				if (socketProtector != null) {
					socketProtector.protect(proxySocket);
				}
			} else {
				connectionSocket = (SSLSocket) ssf.createSocket();

				// TLSv1.3 is listed only from API level Q (29) onward.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
					String protocols[] = {"SSLv3", "TLSv1", "TLSv1.1", "TLSv1.2", "TLSv1.3"};
					connectionSocket.setEnabledProtocols(protocols);
				} else {
					String protocols[] = {"SSLv3", "TLSv1", "TLSv1.1", "TLSv1.2"};
					connectionSocket.setEnabledProtocols(protocols);
				}

				// Binding first creates the socket, so protect applies before any packet leaves.
				connectionSocket.bind(new InetSocketAddress(0));
				if (socketProtector != null) {
					socketProtector.protect(connectionSocket);
				}
				connectionSocket.connect(new InetSocketAddress(targetHost, targetPort), timeout);
				if (socketEventListener != null) {
					socketEventListener.onSocketConnected();
				}

				// Sets the SNI sent in the handshake via the platform socket's hidden setter
				if (!customSni.matches("")) {
					Class<?> clazz = connectionSocket.getClass();
					Method method = clazz.getMethod("setHostname", String.class);
					method.invoke(connectionSocket, customSni);
				}
				connectionSocket.startHandshake();
			}
		} catch (Exception e) {
			// Handshake failures are also logged; every failure, including reflection errors,
			// reaches the caller as an IOException.
			if (e instanceof SSLHandshakeException) {
				VpnStatus.logDebug(e.getMessage());
			}
			throw new IOException(e);
		}
	}

	@Override
	public InputStream getInputStream() throws IOException {
		return connectionSocket.getInputStream();
	}

	@Override
	public OutputStream getOutputStream() throws IOException {
		return connectionSocket.getOutputStream();
	}

	@Override
	public Socket getSocket() {
		return connectionSocket;
	}

	@Override
	public void setProxy(String proxyHost, int proxyPort) {
		// The target is left unchanged, so connect still dials targetHost, inside CONNECT.
		usingProxy = true;
		this.proxyHost = proxyHost;
		this.proxyPort = proxyPort;
	}

	public void setCustomSni(String customSni) {
		this.customSni = customSni;
	}
}
