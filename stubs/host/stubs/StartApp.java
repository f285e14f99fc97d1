// The README's start command: runs the app in its host, Robolectric, as a user would. It starts
// the stand-in tunnel server, launches the main screen, picks the "TCP with payload" tweak, grants
// the VPN consent, connects, sends one echo request through the interface and prints the screen,
// then disconnects and prints the screen again. Run: mvn -B -q test -Dtest=StartApp
package stubs;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import jalrora.vpn.starkreloaded.R;

@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void run() throws Exception {
        try (TunnelServer server = new TunnelServer("www1.tunnel.example")) {
            server.listen("127.0.0.1", 8080, false);
            AppHost host = new AppHost();
            host.selectTweak(1);
            System.out.println("Launched:     " + host.screen());
            host.tapConnectButton(true);
            AppHost.waitFor(() -> host.text(R.id.status_text).equals("Connected"), 15000);
            byte[] reply = AppHost.ping(5000);
            System.out.println("Echo reply:   " + (reply != null && reply[20] == 0 ? reply.length + " bytes" : "none"));
            AppHost.waitFor(() -> !host.text(R.id.rx_bytes_text).endsWith(" 0 bytes"), 5000);
            System.out.println("Connected:    " + host.screen());
            host.tapConnectButton(true);
            AppHost.waitFor(() -> host.text(R.id.status_text).equals("Disconnected"), 10000);
            System.out.println("Disconnected: " + host.screen());
            host.close();
        }
    }
}
