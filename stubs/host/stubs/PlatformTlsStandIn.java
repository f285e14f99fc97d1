// Stand-in for Android's platform TLS socket. SSLTunnelConnection sets the SNI through the platform
// socket's public setHostname(String), by reflection; under Robolectric the provider is Conscrypt,
// which declares it in a non-public class, and the JDK's sockets have none. This security provider,
// put first for the run, makes SSLContext "TLS" sockets of a public class with a public
// setHostname: the socket connects as a plain socket and layers the JDK's TLS socket over it, with
// that SNI, when the handshake starts. The layered createSocket of the proxy path is the JDK's.
package stubs;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.security.GeneralSecurityException;
import java.security.KeyManagementException;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.Security;
import java.util.Collections;

import javax.net.ssl.HandshakeCompletedListener;
import javax.net.ssl.KeyManager;
import javax.net.ssl.SNIHostName;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLContextSpi;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLServerSocketFactory;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSessionContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;

public final class PlatformTlsStandIn extends Provider {

    private static final String NAME = "PlatformTlsStandIn";

    private PlatformTlsStandIn() {
        super(NAME, "1.0", "SSLContext TLS with the platform socket's setHostname");
        putService(new Service(this, "SSLContext", "TLS", Context.class.getName(), null, null));
    }

    /** Puts the provider first, ahead of the one that the host installed. */
    public static void install() throws GeneralSecurityException {
        initJdkTls();
        Security.removeProvider(NAME);
        Security.insertProviderAt(new PlatformTlsStandIn(), 1);
    }

    /**
     * The JDK's TLS reads its curves' parameters from the first provider that has them when its
     * classes initialize, once a JVM; Robolectric's Conscrypt refuses some. So they initialize
     * here with Conscrypt set aside.
     */
    static synchronized void initJdkTls() throws GeneralSecurityException {
        Provider[] providers = Security.getProviders();
        for (int i = 0; i < providers.length; i++) {
            if (providers[i].getName().equals("Conscrypt")) {
                Security.removeProvider("Conscrypt");
                try {
                    SSLContext jdk = SSLContext.getInstance("TLS", "SunJSSE");
                    jdk.init(null, null, null);
                    jdk.createSSLEngine();
                } finally {
                    Security.insertProviderAt(providers[i], i + 1);
                }
            }
        }
    }

    public static final class Context extends SSLContextSpi {
        private SSLContext jdk;

        @Override
        protected void engineInit(KeyManager[] km, TrustManager[] tm, SecureRandom random) throws KeyManagementException {
            try {
                jdk = SSLContext.getInstance("TLS", "SunJSSE");
            } catch (GeneralSecurityException e) {
                throw new KeyManagementException(e);
            }
            jdk.init(km, tm, random);
        }

        @Override
        protected SSLSocketFactory engineGetSocketFactory() {
            return new Factory(jdk.getSocketFactory());
        }

        @Override
        protected SSLServerSocketFactory engineGetServerSocketFactory() {
            return jdk.getServerSocketFactory();
        }

        @Override
        protected SSLEngine engineCreateSSLEngine() {
            return jdk.createSSLEngine();
        }

        @Override
        protected SSLEngine engineCreateSSLEngine(String host, int port) {
            return jdk.createSSLEngine(host, port);
        }

        @Override
        protected SSLSessionContext engineGetServerSessionContext() {
            return jdk.getServerSessionContext();
        }

        @Override
        protected SSLSessionContext engineGetClientSessionContext() {
            return jdk.getClientSessionContext();
        }
    }

    private static final class Factory extends SSLSocketFactory {
        private final SSLSocketFactory jdk;

        Factory(SSLSocketFactory jdk) {
            this.jdk = jdk;
        }

        @Override
        public Socket createSocket() {
            return new PlatformSocket(jdk);
        }

        @Override
        public Socket createSocket(Socket s, String host, int port, boolean autoClose) throws IOException {
            return jdk.createSocket(s, host, port, autoClose);
        }

        @Override
        public Socket createSocket(String host, int port) throws IOException {
            return jdk.createSocket(host, port);
        }

        @Override
        public Socket createSocket(String host, int port, InetAddress localHost, int localPort) throws IOException {
            return jdk.createSocket(host, port, localHost, localPort);
        }

        @Override
        public Socket createSocket(InetAddress host, int port) throws IOException {
            return jdk.createSocket(host, port);
        }

        @Override
        public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort) throws IOException {
            return jdk.createSocket(address, port, localAddress, localPort);
        }

        @Override
        public String[] getDefaultCipherSuites() {
            return jdk.getDefaultCipherSuites();
        }

        @Override
        public String[] getSupportedCipherSuites() {
            return jdk.getSupportedCipherSuites();
        }
    }

    /** A plain socket until the handshake, then the JDK's TLS socket layered over it. */
    public static final class PlatformSocket extends SSLSocket {
        private final SSLSocketFactory jdk;
        private final Socket plain = new Socket();
        private SSLSocket tls;
        private String hostname;
        private String[] protocols;

        PlatformSocket(SSLSocketFactory jdk) {
            this.jdk = jdk;
        }

        /**
         * Read only when the TLS layer is first made, by the handshake or the first stream or
         * session call; a name set after that never reaches the SNI.
         */
        public void setHostname(String hostname) {
            this.hostname = hostname;
        }

        private synchronized SSLSocket tls() throws IOException {
            if (tls == null) {
                InetSocketAddress peer = (InetSocketAddress) plain.getRemoteSocketAddress();
                tls = (SSLSocket) jdk.createSocket(plain, peer.getHostString(), peer.getPort(), true);
                SSLParameters parameters = tls.getSSLParameters();
                if (hostname != null) {
                    parameters.setServerNames(Collections.singletonList(new SNIHostName(hostname)));
                }
                if (protocols != null) {
                    parameters.setProtocols(protocols);
                }
                tls.setSSLParameters(parameters);
            }
            return tls;
        }

        @Override
        public void bind(SocketAddress local) throws IOException {
            plain.bind(local);
        }

        @Override
        public void connect(SocketAddress endpoint, int timeout) throws IOException {
            plain.connect(endpoint, timeout);
        }

        @Override
        public void startHandshake() throws IOException {
            tls().startHandshake();
        }

        @Override
        public InputStream getInputStream() throws IOException {
            return tls().getInputStream();
        }

        @Override
        public OutputStream getOutputStream() throws IOException {
            return tls().getOutputStream();
        }

        @Override
        public synchronized void close() throws IOException {
            if (tls != null) {
                tls.close();
            }
            plain.close();
        }

        /**
         * Stores the array as given, unchecked: null or unsupported names are not refused here as
         * a JDK socket refuses them, and the list takes effect only when the TLS layer is first
         * made, so a later call is ignored.
         */
        @Override
        public void setEnabledProtocols(String[] protocols) {
            this.protocols = protocols;
        }

        /**
         * Null until setEnabledProtocols is called, where a real socket returns its default list.
         */
        @Override
        public String[] getEnabledProtocols() {
            return protocols;
        }

        @Override
        public SSLSession getSession() {
            try {
                return tls().getSession();
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }

        // Not called by the app.
        @Override
        public String[] getSupportedCipherSuites() {
            throw new UnsupportedOperationException();
        }

        @Override
        public String[] getEnabledCipherSuites() {
            throw new UnsupportedOperationException();
        }

        @Override
        public void setEnabledCipherSuites(String[] suites) {
            throw new UnsupportedOperationException();
        }

        /**
         * Throws, where a real socket lists the protocols it can enable.
         */
        @Override
        public String[] getSupportedProtocols() {
            throw new UnsupportedOperationException();
        }

        @Override
        public void addHandshakeCompletedListener(HandshakeCompletedListener listener) {
            throw new UnsupportedOperationException();
        }

        @Override
        public void removeHandshakeCompletedListener(HandshakeCompletedListener listener) {
            throw new UnsupportedOperationException();
        }

        /**
         * Throws for any argument, even true; a real socket accepts the mode before its handshake,
         * and this one always acts as a client, with getUseClientMode fixed at true.
         */
        @Override
        public void setUseClientMode(boolean mode) {
            throw new UnsupportedOperationException();
        }

        @Override
        public boolean getUseClientMode() {
            return true;
        }

        @Override
        public void setNeedClientAuth(boolean need) {
            throw new UnsupportedOperationException();
        }

        @Override
        public boolean getNeedClientAuth() {
            return false;
        }

        @Override
        public void setWantClientAuth(boolean want) {
            throw new UnsupportedOperationException();
        }

        @Override
        public boolean getWantClientAuth() {
            return false;
        }

        @Override
        public void setEnableSessionCreation(boolean flag) {
            throw new UnsupportedOperationException();
        }

        @Override
        public boolean getEnableSessionCreation() {
            return true;
        }
    }
}
