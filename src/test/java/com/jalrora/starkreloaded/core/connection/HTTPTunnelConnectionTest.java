/*
 * Two socket-level tests: a round trip through the TunnelServer stub, written and read one byte at
 * a time, and an upload larger than one POST, counted by a plain server.
 */
package com.jalrora.starkreloaded.core.connection;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.jalrora.starkreloaded.core.util.StreamReader;

import org.junit.Test;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicLong;

import stubs.AppHost;
import stubs.TunnelServer;

/**
 * The HTTP tunnel's streams, driven directly: the app itself reads and writes whole buffers.
 */
public class HTTPTunnelConnectionTest {

    @Test
    public void singleBytesCarryAPacketBothWays() throws Exception {
        try (TunnelServer server = new TunnelServer("www1.tunnel.example")) {
            // Listening on port 0 picks a free port, and listen() returns it for the connection to
            // use.
            HTTPTunnelConnection connection = new HTTPTunnelConnection("127.0.0.1", server.listen("127.0.0.1", 0, false));
            connection.connect(5000);
            OutputStream out = connection.getOutputStream();
            // Single-byte writes check that the stream handles writes smaller than a whole packet.
            for (byte b : AppHost.ECHO_REQUEST) {
                out.write(b);
            }
            InputStream in = connection.getInputStream();
            byte[] reply = new byte[AppHost.ECHO_REQUEST.length];
            for (int i = 0; i < reply.length; i++) {
                reply[i] = (byte) in.read();
            }
            connection.close();
            // Byte 20 follows a 20-byte IPv4 header and is the ICMP type, where 0 means echo
            // reply.
            assertEquals(0, reply[20]);
            // The reply's destination, bytes 16 to 20, must be the request's source, bytes 12 to
            // 16.
            assertArrayEquals(Arrays.copyOfRange(AppHost.ECHO_REQUEST, 12, 16), Arrays.copyOfRange(reply, 16, 20));
            // Bytes 24 to 32 (identifier, sequence and the start of the data) must come back
            // unchanged.
            assertArrayEquals(Arrays.copyOfRange(AppHost.ECHO_REQUEST, 24, 32), Arrays.copyOfRange(reply, 24, 32));
        }
    }

    @Test
    public void anUploadLongerThanOnePostGoesOnInTheNext() throws Exception {
        // Shared with the handler threads, which add to it concurrently.
        AtomicLong uploaded = new AtomicLong();
        try (ServerSocket server = new ServerSocket(0)) {
            // Each accepted socket gets its own thread, so a connection held open does not block
            // the next accept.
            new Thread(() -> {
                try {
                    while (true) {
                        Socket socket = server.accept();
                        new Thread(() -> count(socket, uploaded)).start();
                    }
                } catch (IOException closed) {
                }
            }).start();
            HTTPTunnelConnection connection = new HTTPTunnelConnection("127.0.0.1", server.getLocalPort());
            connection.connect(5000);
            OutputStream out = connection.getOutputStream();
            // Five bytes go first so the POST boundary falls inside the last write: 5 + 99 ×
            // 1000000 = 99000005, so of the 100th megabyte 999995 bytes fit and 5 go into the next
            // POST.
            out.write(new byte[5]);
            // A POST carries 100000000 bytes, so the last write crosses into the next POST.
            byte[] megabyte = new byte[1000000];
            for (int i = 0; i < 100; i++) {
                out.write(megabyte);
            }
            // Polls every 50 ms for up to 10 seconds until every byte has arrived.
            for (long end = System.currentTimeMillis() + 10000; uploaded.get() < 100000005 && System.currentTimeMillis() < end; ) {
                Thread.sleep(50);
            }
            connection.close();
            // readHeader consumes each request's header first, so only body bytes are counted and
            // the total is exactly the 100000005 bytes written.
            assertEquals(100000005, uploaded.get());
        }
    }

    /** Answers a GET with a one-byte download, and counts the bytes of each upload. */
    private static void count(Socket socket, AtomicLong uploaded) {
        try (Socket s = socket) {
            InputStream in = s.getInputStream();
            // Only a GET gets a 200 response; uploads get no reply and are only counted.
            if (StreamReader.readHeader(in).startsWith("GET")) {
                s.getOutputStream().write("HTTP/1.1 200 OK\r\nContent-Length: 1\r\n\r\n".getBytes());
            }
            byte[] buffer = new byte[65536];
            // Counts until the client closes its side.
            for (int n; (n = in.read(buffer)) != -1; ) {
                uploaded.addAndGet(n);
            }
        } catch (IOException ended) {
        }
    }
}
