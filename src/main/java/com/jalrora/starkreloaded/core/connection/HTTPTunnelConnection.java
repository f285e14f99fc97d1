/*
 * Emulates a two-way byte stream over two HTTP/1.1 requests tied by a random session id. A GET to
 * "/<id>.html" carries downstream data, and its Content-Length sets how many bytes the input
 * stream may read. A POST to "/<id>.cgi" declares a 100000000-byte body that carries upstream
 * data. Each request uses its own socket, and when a byte budget reaches zero the matching request
 * is sent again on a new socket. connect opens only the GET, and the first write opens the POST.
 */
package com.jalrora.starkreloaded.core.connection;

import com.jalrora.starkreloaded.VpnStatus;
import com.jalrora.starkreloaded.core.util.HeaderBuilder;
import com.jalrora.starkreloaded.core.util.RequestContext;
import com.jalrora.starkreloaded.core.util.StreamReader;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.security.SecureRandom;

public class HTTPTunnelConnection extends ConnectionStub {

    /**
     * Produced by a static generator and fixed for the object's life, so every repeated GET and
     * POST names the same resource pair.
     */
    private final String sessionId;
    private Socket inSocket;
    private Socket outSocket;
    private int connectTimeout;
    private InternalInputStream internalInputStream;
    private InternalOutputStream internalOutputStream;
    /**
     * An empty value makes the Host header fall back to targetHost.
     */
    public String customHost = "";

    HTTPTunnelConnection(String serverIp, int serverPort) {
        super(serverIp, serverPort);
        this.sessionId = idGen.nextSessionId();
    }

    private void prepRequestIn() throws IOException {
        String fileName = sessionId + ".html";
        String resource = "/" + fileName;
        String request = String.format("GET" + " %s HTTP/1.1\r\n", resource);

        HeaderBuilder header = new HeaderBuilder();
        String realHost = customHost.equals("") ? targetHost : customHost;
        header.addHeader(new HeaderBuilder.Header("Host", realHost));
        header.addHeader(new HeaderBuilder.Header("Content-Length", "0"));
        header.addHeader(new HeaderBuilder.Header("Connection", "close"));
        request += header.compile();

        try {
            // Closes the previous GET socket, if any, before a new request replaces it; the catch
            // covers the first call, when inSocket is still null.
            inSocket.close();
        } catch (Exception e) {
        }

        inSocket = new Socket();
        inSocket.bind(new InetSocketAddress(0));
        if (socketProtector != null) {
            socketProtector.protect(inSocket);
        }
        inSocket.connect(new InetSocketAddress(targetHost, targetPort), connectTimeout);
        if (socketEventListener != null) {
            socketEventListener.onSocketConnected();
            // Clearing the listener makes onSocketConnected fire only for the first GET, not for
            // each later one.
            setConnectionEventListener(null);
        }

        // Caps each blocking read at 5 s; past that the read throws SocketTimeoutException and
        // does not wait forever.
        inSocket.setSoTimeout(5000);
        inSocket.setKeepAlive(true);

        inSocket.getOutputStream().write(request.getBytes());
        VpnStatus.updateByteTx(request.getBytes().length);
        inSocket.getOutputStream().flush();

        String resp = StreamReader.readProxyResponse(inSocket.getInputStream());
        // Counts the characters of the response header as received bytes.
        VpnStatus.updateByteRx(resp.length());
        RequestContext c = RequestContext.tryParseResponse(resp);
        int cl = c.contentLength();
        // A missing, zero or negative length is mapped to -1 and rejected, so a response without a
        // body fails the connect or the read.
        cl = cl <= 0 ? -1 : cl;

        if (cl == -1) {
            throw new IOException();
        }

        // The GET body length becomes the read budget. For example, Content-Length 4096 allows
        // exactly 4096 bytes before the next GET.
        internalInputStream.size = cl;
    }


    private void prepRequestOut() throws IOException {
        String fileName = sessionId + ".cgi";
        String resource = "/" + fileName;

        String request = String.format("POST" + " %s HTTP/1.1\r\n", resource);
        HeaderBuilder header = new HeaderBuilder();
        String realHost = customHost.equals("") ? targetHost : customHost;
        header.addHeader(new HeaderBuilder.Header("Host", realHost));
        header.addHeader(new HeaderBuilder.Header("Content-Length", (100000000) + ""));
        header.addHeader(new HeaderBuilder.Header("Connection", "close"));
        request += header.compile();

        try {
            outSocket.close();
        } catch (Exception e) {
        }

        outSocket = new Socket();
        outSocket.bind(new InetSocketAddress(0));
        if (socketProtector != null) {
            socketProtector.protect(outSocket);
        }
        // No response is read on this socket; it only carries the request body.
        outSocket.connect(new InetSocketAddress(targetHost, targetPort), connectTimeout);

        outSocket.setKeepAlive(true);

        outSocket.getOutputStream().write(request.getBytes());
        VpnStatus.updateByteTx(request.getBytes().length);
        outSocket.getOutputStream().flush();

        // Resets the write budget to the declared body length.
        internalOutputStream.size = 100000000;
    }

    @Override
    public void close() {
        try {
            // Either socket may still be null, for example when no write has opened the POST; each
            // close is guarded on its own.
            inSocket.close();
        } catch (Exception e) {
        }
        try {
            outSocket.close();
        } catch (Exception e) {
        }
    }

    @Override
    public void connect() throws IOException {
        connect(30000);
    }

    @Override
    public void connect(int timeout) throws IOException {
        this.connectTimeout = timeout;
        // The streams must exist before prepRequestIn, because it stores the GET length into
        // internalInputStream.size.
        internalInputStream = new InternalInputStream();
        internalOutputStream = new InternalOutputStream();

        prepRequestIn();
    }

    @Override
    public InputStream getInputStream() throws IOException {
        return internalInputStream;
    }

    @Override
    public OutputStream getOutputStream() throws IOException {
        return internalOutputStream;
    }

    private static SessionIdentifierGenerator idGen = new SessionIdentifierGenerator();

    private static final class SessionIdentifierGenerator {
        private final SecureRandom random = new SecureRandom();

        public String nextSessionId() {
            // Draws 130 random bits and formats them in radix 32, which gives at most 26
            // characters.
            return new BigInteger(130, random).toString(32);
        }
    }

    private class InternalOutputStream extends OutputStream {
        /**
         * Starts at 0, so the first write opens the POST.
         */
        int size = 0;

        @Override
        public void close() throws IOException {
            HTTPTunnelConnection.this.close();
        }

        @Override
        public void flush() throws IOException {
            outSocket.getOutputStream().flush();
        }

        @Override
        public void write(int oneByte) throws IOException {
            write(new byte[]{(byte) oneByte}, 0, 1);
        }

        @Override
        public void write(byte[] buffer) throws IOException {
            write(buffer, 0, buffer.length);
        }

        /**
         * Sends at most the remaining budget and hands any leftover to the next POST. For example,
         * with size 10 and count 25, 10 bytes go out, size drops to 0, and the recursive call
         * opens a new POST for the other 15 bytes.
         */
        @Override
        public void write(byte[] buffer, int offset, int count) throws IOException {
            if (size == 0) {
                prepRequestOut();
                write(buffer, offset, count);
            } else {
                int sent = size <= count ? size : count;
                outSocket.getOutputStream().write(buffer, offset, sent);
                flush();
                size -= sent;
                if (sent < count) {
                    // The rest goes in the next POST.
                    write(buffer, offset + sent, count - sent);
                }
            }
        }
    }

    private class InternalInputStream extends InputStream {
        /**
         * -1 marks "no body yet" and reads report end of stream; connect replaces it with the
         * first GET's length.
         */
        int size = -1;

        @Override
        public void close() throws IOException {
            HTTPTunnelConnection.this.close();
        }

        @Override
        public int read() throws IOException {
            byte b[] = new byte[1];
            return read(b, 0, 1) == -1 ? -1 : b[0] & 0xff;
        }

        @Override
        public int read(byte[] buffer) throws IOException {
            return read(buffer, 0, buffer.length);
        }

        @Override
        public int read(byte[] buffer, int byteOffset, int byteCount) throws IOException {
            if (size == -1) {
                return -1;
            }

            // The current body is used up, so a new GET is sent and the read is retried on its
            // body.
            if (size == 0) {
                prepRequestIn();
                return read(buffer, byteOffset, byteCount);
            }

            InputStream in = inSocket.getInputStream();
            // Limits the read to the bytes left in the body so the budget stays exact.
            int toRead = size <= byteCount ? size : byteCount;
            int result = in.read(buffer, byteOffset, toRead);
            // A -1 result at end of stream leaves the budget unchanged and is passed through to
            // the caller.
            if (result > 0) {
                size -= result;
            }
            return result;
        }
    }

    @Override
    public void setProxy(String proxyHost, int proxyPort) {
        this.targetHost = proxyHost;
        this.targetPort = proxyPort;
    }

    public void setCustomHost(String customHost) {
        this.customHost = customHost;
    }

}
