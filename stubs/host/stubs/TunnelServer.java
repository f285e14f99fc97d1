// Stand-in for the VPN's tunnel servers, which can't be had here. It listens on the ports that the
// run gives it, plain or TLS (the self-signed key in stubs/tunnel-server.p12). It answers a CONNECT
// with 200, a websocket upgrade with 101 (404 for a host it does not serve), and the blank request
// of plain SSL mode with nothing; it serves an HTTP-tunnel session (GET /<id>.html carries the
// downstream, POST /<id>.cgi the upstream); a stream that starts with an IPv4 packet it takes as it
// is. Then it reads IPv4 packets and answers each ICMP echo request with its echo reply.
package stubs;

import com.jalrora.starkreloaded.core.util.RequestContext;
import com.jalrora.starkreloaded.core.util.StreamReader;

import java.io.BufferedInputStream;
import java.io.Closeable;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

import javax.net.ssl.ExtendedSSLSession;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SNIHostName;
import javax.net.ssl.SNIServerName;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;

public final class TunnelServer implements Closeable {

    private static final char[] KEYSTORE_PASSWORD = "tunnel".toCharArray();

    /** The SNI host names that TLS clients asked for, in order. */
    public final List<String> serverNames = new CopyOnWriteArrayList<>();
    private final String servedHost;
    private final SSLContext tls;
    private final List<ServerSocket> listeners = new CopyOnWriteArrayList<>();
    private final Map<String, OutputStream> downstreams = new ConcurrentHashMap<>();

    public TunnelServer(String servedHost) throws GeneralSecurityException, IOException {
        this.servedHost = servedHost;
        PlatformTlsStandIn.initJdkTls();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream("stubs/tunnel-server.p12")) {
            keys.load(in, KEYSTORE_PASSWORD);
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance("SunX509", "SunJSSE");
        keyManagers.init(keys, KEYSTORE_PASSWORD);
        tls = SSLContext.getInstance("TLS", "SunJSSE");
        tls.init(keyManagers.getKeyManagers(), null, null);
    }

    /** Listens on address:port (0 for any free port) and returns the port. */
    public int listen(String address, int port, boolean useTls) throws IOException {
        ServerSocket server = useTls ? tls.getServerSocketFactory().createServerSocket() : new ServerSocket();
        server.setReuseAddress(true);
        server.bind(new InetSocketAddress(address, port));
        listeners.add(server);
        serveEach(server, this::serve);
        return server.getLocalPort();
    }

    /** Hands each connection that the server accepts to the handler, on a thread of its own. */
    static void serveEach(ServerSocket server, Consumer<Socket> handler) {
        Thread acceptor = new Thread(() -> {
            while (true) {
                try {
                    Socket socket = server.accept();
                    Thread thread = new Thread(() -> handler.accept(socket));
                    thread.setDaemon(true);
                    thread.start();
                } catch (IOException closed) {
                    return;
                }
            }
        });
        acceptor.setDaemon(true);
        acceptor.start();
    }

    @Override
    public void close() throws IOException {
        for (ServerSocket server : listeners) {
            server.close();
        }
    }

    private void serve(Socket socket) {
        try (Socket s = socket) {
            if (s instanceof SSLSocket) {
                ((SSLSocket) s).startHandshake();
                for (SNIServerName name : ((ExtendedSSLSession) ((SSLSocket) s).getSession()).getRequestedServerNames()) {
                    serverNames.add(((SNIHostName) name).getAsciiName());
                }
            }
            InputStream in = new BufferedInputStream(s.getInputStream());
            OutputStream out = s.getOutputStream();
            in.mark(1);
            int first = in.read();
            if (first == -1) {
                return;
            }
            in.reset();
            if (first == 0x45) {
                // IPv4 without options; no request line starts with this byte ('E')
                echo(in, out);
                return;
            }
            String header = StreamReader.readHeader(in);
            RequestContext request = RequestContext.create(header);
            if (header.trim().isEmpty() || request.method().equals("CONNECT")) {
                if (!header.trim().isEmpty()) {
                    reply(out, "200 Connection established");
                }
                echo(in, out);
            } else if (request.headers("Upgrade").equals("websocket")) {
                if (!request.targetHost().equals(servedHost)) {
                    reply(out, "404 Not Found");
                    return;
                }
                reply(out, "101 Switching Protocols");
                echo(in, out);
            } else if (request.url().endsWith(".html")) {
                String id = request.url().substring(1, request.url().length() - ".html".length());
                out.write("HTTP/1.1 200 OK\r\nContent-Length: 100000000\r\n\r\n".getBytes());
                out.flush();
                downstreams.put(id, out);
                try {
                    while (in.read() != -1) {
                        // The downstream carries the echo replies until the client closes it.
                    }
                } finally {
                    downstreams.remove(id, out);
                }
            } else if (request.url().endsWith(".cgi")) {
                OutputStream downstream = downstreams.get(request.url().substring(1, request.url().length() - ".cgi".length()));
                if (downstream != null) {
                    echo(in, downstream);
                }
            }
        } catch (IOException ended) {
        }
    }

    private static void reply(OutputStream out, String status) throws IOException {
        out.write(("HTTP/1.1 " + status + "\r\nContent-Length: 0\r\n\r\n").getBytes());
        out.flush();
    }

    /** Answers each ICMP echo request read from in with its echo reply on out; drops other packets. */
    private static void echo(InputStream in, OutputStream out) throws IOException {
        byte[] packet = new byte[65535];
        while (true) {
            try {
                StreamReader.readIntoByte(in, packet, 0, 4);
            } catch (IOException eof) {
                return;
            }
            int length = ((packet[2] & 0xff) << 8) | (packet[3] & 0xff);
            if (length < 20) {
                return;
            }
            StreamReader.readIntoByte(in, packet, 4, length - 4);
            int ihl = (packet[0] & 0x0f) * 4;
            // Only the protocol and ICMP type bytes are checked; checksums and fragments are not,
            // where a host's IP stack would drop a damaged packet.
            if (packet[9] != 1 || packet[ihl] != 8) {
                continue;
            }
            // The reply keeps the request's TTL and identification, where a replying host sets its
            // own.
            for (int i = 12; i < 16; i++) {
                byte source = packet[i];
                packet[i] = packet[i + 4];
                packet[i + 4] = source;
            }
            packet[ihl] = 0;
            putChecksum(packet, ihl, length - ihl, ihl + 2);
            putChecksum(packet, 0, ihl, 10);
            synchronized (out) {
                out.write(packet, 0, length);
                out.flush();
            }
        }
    }

    /** The Internet checksum of packet[offset, offset + length), written at packet[at]. */
    private static void putChecksum(byte[] packet, int offset, int length, int at) {
        packet[at] = 0;
        packet[at + 1] = 0;
        int sum = 0;
        for (int i = 0; i < length; i += 2) {
            sum += ((packet[offset + i] & 0xff) << 8) | (i + 1 < length ? packet[offset + i + 1] & 0xff : 0);
        }
        while (sum >> 16 != 0) {
            sum = (sum & 0xffff) + (sum >> 16);
        }
        packet[at] = (byte) (~sum >> 8);
        packet[at + 1] = (byte) ~sum;
    }
}
