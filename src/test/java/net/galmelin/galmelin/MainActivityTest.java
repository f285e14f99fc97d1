/*
 * Checks the main screen's own behaviour through AppHost: the tweaks list and its selection mark,
 * the preset that a selection applies to the next connection, the settings button, and a refused
 * VPN consent. The mark is read as the resource id of the drawable bound to each row, so the
 * checks follow what the adapter set.
 */
package net.galmelin.galmelin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.preference.PreferenceManager;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;

import jalrora.vpn.starkreloaded.R;
import stubs.AppHost;
import stubs.TunnelServer;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Each test builds its own host, and tearDown closes it, so every test must assign it.
     */
    private AppHost host;

    @After
    public void tearDown() {
        host.close();
    }

    private int iconOf(int position) {
        RecyclerView list = host.activity.findViewById(R.id.tweaks_list);
        // findViewHolderForAdapterPosition gives null for a row that is not laid out, so only rows
        // on screen can be checked this way.
        ImageView icon = list.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.selected_icon);
        return shadowOf(icon.getDrawable()).getCreatedFromResId();
    }

    @Test
    public void startsWithTheTweaksListedAndTheStoredSelectionMarked() throws Exception {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putInt(MainActivity.KEY_SELECTED_TWEAK, 1).commit();
        host = new AppHost();
        RecyclerView list = host.activity.findViewById(R.id.tweaks_list);
        // There are three preset tweaks, and only position 1 carries the check icon.
        assertEquals(3, list.getAdapter().getItemCount());
        assertEquals(R.drawable.ic_uncheck_server, iconOf(0));
        assertEquals(R.drawable.ic_check_server, iconOf(1));
        assertEquals("Disconnected", host.text(R.id.status_text));
    }

    @Test
    public void aSelectedTweakIsMarkedAndTheNextConnectionUsesIt() throws Exception {
        try (TunnelServer server = new TunnelServer("www1.tunnel.example")) {
            // Only a TLS listener on 443 runs, so the connect can succeed only through the
            // selected preset.
            server.listen("127.0.0.1", 443, true);
            host = new AppHost();
            host.selectTweak(2);
            assertEquals(R.drawable.ic_check_server, iconOf(2));
            assertEquals(R.drawable.ic_uncheck_server, iconOf(0));
            host.tapConnectButton(true);
            // The SSL preset: port 443 with its SNI; the user's settings would be TCP on 8080.
            assertTrue(AppHost.waitFor(() -> host.text(R.id.status_text).equals("Connected"), 15000));
            // The server is new to this test, so the list holds only this connection's SNI.
            assertEquals(Arrays.asList("www1.tunnel.example"), server.serverNames);
        }
    }

    @Test
    public void theSettingsButtonOpensTheSettingsDialog() throws Exception {
        host = new AppHost();
        host.activity.findViewById(R.id.settings_button).performClick();
        // No looper idle is needed, because the dialog is already showing once the click returns.
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertTrue(dialog.findViewById(R.id.save_button) != null);
    }

    @Test
    public void aRefusedVpnConsentStartsNoConnection() throws Exception {
        host = new AppHost();
        // A refused consent must stop before the service is started: nothing is started, no
        // connect loop runs, and the button still reads Connect.
        host.tapConnectButton(false);
        assertFalse(((GalmeLinService.LocalBinder) host.service.binder).isConnecting());
        assertNull(shadowOf(host.application).getNextStartedService());
        assertEquals("Connect", host.text(R.id.connect_button));
    }
}
