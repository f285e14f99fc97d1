// Stand-in for the VPN interface, a device that Robolectric lacks (its VpnService.Builder.establish()
// returns null): a shadow whose establish() returns a ParcelFileDescriptor over one end of a
// connected UNIX-domain socket pair. The run keeps the other end, `device`, and plays the device's
// side with it: what it writes reaches the app as packets, and it reads what the app sends.
package stubs;

import android.net.VpnService;
import android.os.ParcelFileDescriptor;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.FileDescriptor;
import java.io.IOException;
import java.lang.reflect.Field;
import java.net.StandardProtocolFamily;
import java.net.UnixDomainSocketAddress;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.nio.file.Files;
import java.nio.file.Path;

@Implements(VpnService.Builder.class)
public class VpnBuilderStandIn {

    /** The device's end of the latest interface. */
    public static volatile SocketChannel device;
    // The app's end, kept reachable while the app uses its descriptor.
    private static SocketChannel appEnd;

    /**
     * Builder settings such as addresses, routes and MTU are ignored; the stream socket does not
     * keep packet boundaries as a real tun device does.
     */
    @Implementation
    protected ParcelFileDescriptor establish() throws IOException, ReflectiveOperationException {
        Path dir = Files.createTempDirectory("tun");
        UnixDomainSocketAddress address = UnixDomainSocketAddress.of(dir.resolve("s"));
        try (ServerSocketChannel server = ServerSocketChannel.open(StandardProtocolFamily.UNIX)) {
            server.bind(address);
            appEnd = SocketChannel.open(address);
            device = server.accept();
        } finally {
            Files.deleteIfExists(address.getPath());
            Files.delete(dir);
        }
        Field fd = appEnd.getClass().getDeclaredField("fd");
        fd.setAccessible(true);
        return new ParcelFileDescriptor((FileDescriptor) fd.get(appEnd));
    }
}
