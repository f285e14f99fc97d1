/*
 * Runs a packaged native DNSTT executable as a child process that listens on a local TCP port and
 * carries traffic through DNS queries over UDP. The constructor locates the binary and makes it
 * executable, startUdp picks a free port and launches the process, and stop destroys it. The
 * chosen port sits in a static field so ConnectionProvider's DNS mode can dial it. Child output is
 * drained on background threads.
 */
package com.jalrora.starkreloaded.core.connection;

import android.content.Context;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.ServerSocket;

public class DNSTTClient {
    private static final String BIN_NAME = "libdns";
    /**
     * Shared with ConnectionProvider and reused on the next start. It starts at 0, so the first
     * start asks the OS for any free port.
     */
    public static int forwardingPort;

    private final File dnsttBinary;
    private Process process;
    private final Context mContext;

    public DNSTTClient(final Context mContext) {
        this.mContext = mContext;
        dnsttBinary = prepareDNSTTBinary();
    }

    /**
     * Binds briefly to test the port and closes the socket before returning it. If the requested
     * port is taken, it binds port 0 instead and returns the ephemeral port the OS assigned.
     */
    private int getFreePort(final int port) throws IOException {
        try (final ServerSocket socket = new ServerSocket(port)) {
            return socket.getLocalPort();
        } catch (Exception e) {
            try (final ServerSocket socket = new ServerSocket(0)) {
                return socket.getLocalPort();
            }
        }
    }


    private File prepareDNSTTBinary() {
        // The executable ships in the app's native library directory as "libdns.so", which is why
        // the name carries a library suffix.
        File file = new File(mContext.getApplicationInfo().nativeLibraryDir, BIN_NAME + ".so");

        // Permissions are adjusted only when the file is not already executable, and the boolean
        // results of the setters are ignored.
        if (!file.canExecute()) {

            file.setReadable(true);
            file.setExecutable(true);
            file.setWritable(true);
            file.setWritable(true, true);
        }


        return file;
    }

    public int getForwardingPort() {
        return forwardingPort;
    }

    public void startUdp(String dnsttServer, String dnsttPubKey, String dnsttLocal) throws IOException {
        try {
            // The lock on this instance orders a start against a concurrent stop, so process is
            // never replaced in the middle of a destroy.
            synchronized (this) {
                forwardingPort = getFreePort(forwardingPort);
                String dnsttCommand = "-udp " + dnsttServer + ":53 -pubkey " + dnsttPubKey + " " + dnsttLocal + " 127.0.0.1:" + forwardingPort;
                // Runtime.exec(String) splits the command on whitespace, so any argument that
                // contains spaces becomes several arguments.
                process = Runtime.getRuntime().exec(dnsttBinary.getCanonicalPath() + " " + dnsttCommand);

                // Both output pipes are read to the end so the child cannot block on a full pipe
                // buffer; the lines are discarded.
                new LineStreamer(process.getInputStream(), new LineListener() {
                    @Override
                    public void onReadLine(final String line) {
                    }
                }).start();

                new LineStreamer(process.getErrorStream(), new LineListener() {
                    @Override
                    public void onReadLine(final String line) {
                    }
                }).start();
            }
        } catch (Exception e) {
            // Any failure, including a missing binary, surfaces to the caller as one IOException
            // carrying the cause.
            throw new IOException("DNSTT client failed to start", e);
        }
    }

    public void stop() {
        synchronized (this) {
            try {
                if (process != null) {
                    process.destroy();
                }
            } finally {
                // Cleared in finally so a later stop does nothing even if destroy threw.
                process = null;
            }
        }
    }

    /**
     * Reads one stream line by line on its own thread, passing each line to the listener until end
     * of stream, then closes the reader.
     */
    private static class LineStreamer {
        final BufferedReader bufferedReader;
        final LineListener listener;

        public LineStreamer(final InputStream inputStream, final LineListener listener) {
            this.bufferedReader = new BufferedReader(new InputStreamReader(inputStream));
            this.listener = listener;
        }

        public void start() {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        while (true) {
                            final String line = bufferedReader.readLine();
                            if (line == null) {
                                break;
                            }
                            listener.onReadLine(line);
                        }
                        bufferedReader.close();
                    } catch (Exception ignored) {
                        try {
                            bufferedReader.close();
                        } catch (final IOException ignored1) {
                        }
                    }
                }
            }).start();
        }
    }

    public interface LineListener {
        void onReadLine(String line);
    }

}
