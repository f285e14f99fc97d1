// Stand-in for an HTTP proxy between the app and its tunnel servers: a CONNECT host:port is answered
// with 200 and relayed; any other request is relayed as it is to the host and port that its Host
// header names. The app's RequestContext parses both.
package stubs;

import com.jalrora.starkreloaded.core.util.RequestContext;
import com.jalrora.starkreloaded.core.util.StreamReader;

import java.io.BufferedInputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

public final class HttpProxy implements Closeable {

    private final ServerSocket server;

    public HttpProxy() throws IOException {
        server = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        TunnelServer.serveEach(server, HttpProxy::relay);
    }

    public int port() {
        return server.getLocalPort();
    }

    @Override
    public void close() throws IOException {
        server.close();
    }

    private static void relay(Socket client) {
        try (Socket c = client) {
            InputStream in = new BufferedInputStream(c.getInputStream());
            String header = StreamReader.readHeader(in);
            RequestContext request = RequestContext.create(header);
            try (Socket upstream = new Socket(request.targetHost(), request.targetPort())) {
                if (request.method().equals("CONNECT")) {
                    c.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes());
                } else {
                    upstream.getOutputStream().write(header.getBytes(StandardCharsets.ISO_8859_1));
                }
                Thread down = new Thread(() -> copy(upstream, c));
                down.setDaemon(true);
                down.start();
                copy(in, upstream);
            }
        } catch (IOException ended) {
        }
    }

    private static void copy(Socket from, Socket to) {
        try {
            copy(from.getInputStream(), to);
        } catch (IOException ended) {
        }
    }

    private static void copy(InputStream in, Socket to) {
        byte[] buffer = new byte[8192];
        try {
            OutputStream out = to.getOutputStream();
            for (int n; (n = in.read(buffer)) != -1; ) {
                out.write(buffer, 0, n);
                out.flush();
            }
        } catch (IOException ended) {
        } finally {
            try {
                to.close();
            } catch (IOException ignored) {
            }
        }
    }
}
