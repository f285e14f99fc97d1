// Stand-in for the user and the Android host around the app, under Robolectric: it makes the VPN
// service as the system would (bound to the main screen, onStartCommand on startService), launches
// MainActivity, answers the VPN consent, taps the screen's buttons, plays the VPN device's side
// with an ICMP echo request, and reads the screen.
package stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import net.galmelin.galmelin.GalmeLinService;
import net.galmelin.galmelin.MainActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;
import java.security.GeneralSecurityException;
import java.util.function.BooleanSupplier;

import jalrora.vpn.starkreloaded.R;

public final class AppHost {

    /** An ICMP echo request from the interface's address 10.0.0.2 to 10.0.0.1, with 4 bytes of data. */
    public static final byte[] ECHO_REQUEST = {
            0x45, 0, 0, 32, 0, 1, 0, 0, 64, 1, 0, 0, 10, 0, 0, 2, 10, 0, 0, 1,
            8, 0, 0, 0, 0, 7, 0, 1, 'p', 'i', 'n', 'g'};

    public final Application application = RuntimeEnvironment.getApplication();
    public final GalmeLinService service;
    public final ActivityController<MainActivity> controller;
    public final MainActivity activity;

    public AppHost() throws GeneralSecurityException {
        // On a device, nativeLibraryDir is the installed app's library folder, but here it points
        // at stubs/dnstt in the source tree.
        application.getApplicationInfo().nativeLibraryDir = new File("stubs/dnstt").getAbsolutePath();
        PlatformTlsStandIn.install();
        service = Robolectric.setupService(GalmeLinService.class);
        // The system would get the binder from the service's onBind, but here the binder field is
        // handed to bindService as it is.
        shadowOf(application).setComponentNameAndServiceForBindService(
                new ComponentName(application, GalmeLinService.class), service.binder);
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        idle();
        // Robolectric records the binding as a started service too.
        shadowOf(application).clearStartedServices();
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits for the condition, running the main looper meanwhile; false when time runs out. */
    public static boolean waitFor(BooleanSupplier condition, long millis) {
        long deadline = System.currentTimeMillis() + millis;
        while (true) {
            idle();
            if (condition.getAsBoolean()) {
                return true;
            }
            if (System.currentTimeMillis() > deadline) {
                return false;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                return false;
            }
        }
    }

    public void selectTweak(int position) {
        RecyclerView list = activity.findViewById(R.id.tweaks_list);
        list.findViewHolderForAdapterPosition(position).itemView.performClick();
        idle();
    }

    /** Taps the connect button; a VPN consent that it asks for is granted or refused. */
    public void tapConnectButton(boolean grantConsent) {
        activity.findViewById(R.id.connect_button).performClick();
        ShadowActivity.IntentForResult consent = shadowOf(activity).getNextStartedActivityForResult();
        if (consent != null) {
            shadowOf(activity).receiveResult(consent.intent, grantConsent ? Activity.RESULT_OK : Activity.RESULT_CANCELED, null);
        }
        Intent started = shadowOf(application).getNextStartedService();
        if (started != null) {
            // Android calls onStartCommand itself, with a startId that grows with each start,
            // while here it is called by hand, always with flags 0 and startId 1.
            service.onStartCommand(started, 0, 1);
        }
        idle();
    }

    public String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    public String screen() {
        return text(R.id.status_text) + " | " + text(R.id.tx_bytes_text) + " | " + text(R.id.rx_bytes_text)
                + " | button: " + text(R.id.connect_button);
    }

    /** Writes an echo request into the interface and returns the packet that comes back, or null. */
    public static byte[] ping(long millis) throws IOException {
        SocketChannel device = VpnBuilderStandIn.device;
        device.write(ByteBuffer.wrap(ECHO_REQUEST));
        device.configureBlocking(false);
        ByteBuffer reply = ByteBuffer.allocate(65535);
        boolean whole = waitFor(() -> {
            try {
                device.read(reply);
            } catch (IOException e) {
                return false;
            }
            return reply.position() >= 4 && reply.position() >= (reply.getShort(2) & 0xffff);
        }, millis);
        return whole ? java.util.Arrays.copyOf(reply.array(), reply.getShort(2) & 0xffff) : null;
    }

    /** Ends the connection, the screen and the service. */
    public void close() {
        controller.pause().stop().destroy();
        // The system calls onDestroy only once the service is stopped and unbound, while here it
        // is called directly.
        service.onDestroy();
        idle();
    }
}
