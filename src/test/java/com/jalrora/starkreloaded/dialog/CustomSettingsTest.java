/*
 * Drives the settings dialog through the main screen, as a user would, and checks what it shows
 * and what it writes to the default SharedPreferences. open builds a fresh AppHost and taps the
 * settings button, so each dialog shows whatever prefs were committed by then. The helpers act on
 * the latest dialog, and click idles the main looper so that work queued by a tap runs. A save
 * either closes the dialog with a toast and stores every field, which Config.getUserConfig reads
 * back, or refuses bad input with a toast and writes nothing.
 */
package com.jalrora.starkreloaded.dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.android.material.textfield.TextInputLayout;
import com.jalrora.starkreloaded.core.Config;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.net.InetAddress;
import java.time.Duration;
import java.util.Collections;

import jalrora.vpn.starkreloaded.R;
import stubs.AppHost;

/**
 * The settings dialog as the main screen opens it.
 */
@RunWith(RobolectricTestRunner.class)
public class CustomSettingsTest {

    /**
     * The application's default preferences, which Robolectric empties for each test.
     */
    private SharedPreferences prefs;
    /**
     * Set by open and closed by tearDown, so every test must call open before it ends.
     */
    private AppHost host;
    private Dialog dialog;

    @Before
    public void setUp() {
        prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    @After
    public void tearDown() {
        host.close();
    }

    /**
     * A second call, as in the panel test, builds a new screen and dialog that reflect the prefs
     * stored at that moment; host then refers only to the newest AppHost.
     */
    private void open() throws Exception {
        host = new AppHost();
        host.activity.findViewById(R.id.settings_button).performClick();
        AppHost.idle();
        dialog = ShadowDialog.getLatestDialog();
    }

    private String text(int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    /**
     * Unlike click, this does not idle the looper, so queued work waits for the next click.
     */
    private void type(int id, String text) {
        ((EditText) dialog.findViewById(id)).setText(text);
    }

    private boolean shown(int id) {
        return dialog.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private void click(int id) {
        dialog.findViewById(id).performClick();
        AppHost.idle();
    }

    @Test
    public void theStoredValuesAreShown() throws Exception {
        // Panel 2 shows the custom host field. No resolver is stored, so its field shows the
        // default 8.8.4.4.
        prefs.edit().putInt(CustomSettings.KEY_SELECTED_PANEL, 2).putString(CustomSettings.KEY_CUSTOM_HOST, "h.example")
                .putString(CustomSettings.KEY_CONNECTION_PORT, "8443").putBoolean(CustomSettings.KEY_USE_PROXY_CHECKED, true)
                .putString(CustomSettings.KEY_PROXY_HOST_PORT, "p.example:3128").commit();
        open();
        assertEquals("h.example", text(R.id.custom_host_text));
        assertEquals("8443", text(R.id.connection_port));
        assertEquals("p.example:3128", text(R.id.proxy_host_text));
        assertEquals("8.8.4.4", text(R.id.custom_resolver_text));
        assertTrue(((CheckBox) dialog.findViewById(R.id.proxy_checkbox)).isChecked());
        assertTrue(shown(R.id.custom_host_layout) && shown(R.id.proxy_input_layout));
        // Panel 2 hides the payload field, and the resolver input is hidden as well while no DNSTT
        // choice is stored.
        assertFalse(shown(R.id.custom_payload_layout) || shown(R.id.resolver_input));
    }

    @Test
    public void aPanelSwitchIsSavedOnceItsAnimationEnds() throws Exception {
        open();
        // Saved before the animation has run: the panel left is the one saved.
        dialog.findViewById(R.id.ssl_panel).performClick();
        dialog.findViewById(R.id.save_button).performClick();
        // With nothing stored, the dialog opens on panel 1, and that panel is saved because the
        // switch has not yet completed.
        assertEquals(1, prefs.getInt(CustomSettings.KEY_SELECTED_PANEL, 0));
        open();
        click(R.id.ssl_panel);
        // idle runs only tasks that are due now, so the clock is advanced one second to let the
        // animation end and record panel 3.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(shown(R.id.custom_sni_layout));
        assertFalse(shown(R.id.custom_payload_layout));
        click(R.id.save_button);
        assertEquals(3, prefs.getInt(CustomSettings.KEY_SELECTED_PANEL, 0));
    }

    @Test
    public void saveStoresEveryFieldForTheUserConfig() throws Exception {
        open();
        type(R.id.custom_payload_text, "CONNECT [host_port][crlf][crlf]");
        type(R.id.connection_port, "8443");
        click(R.id.proxy_checkbox);
        type(R.id.proxy_host_text, "p.example:3128");
        click(R.id.dnstt_checkbox);
        type(R.id.custom_resolver_text, "127.0.0.1");
        click(R.id.save_button);
        assertFalse(dialog.isShowing());
        assertEquals("Saved!", ShadowToast.getTextOfLatestToast());
        Config config = Config.getUserConfig(RuntimeEnvironment.getApplication());
        // Panel 1 with the DNSTT box checked comes out of Config as connection mode 4.
        assertEquals(4, config.getConnectionMode());
        assertEquals(8443, config.getServerPort());
        assertEquals("CONNECT [host_port][crlf][crlf]", config.getCustomPayload());
        assertTrue(config.useProxyServer());
        // The single proxy field is split at its colon into a host and a numeric port.
        assertEquals("p.example", config.getProxyHost());
        assertEquals(3128, config.getProxyPort());
        assertEquals("127.0.0.1", config.getCustomResolver());
    }

    @Test
    public void aProxyNotInHostPortFormIsRefused() throws Exception {
        open();
        click(R.id.proxy_checkbox);
        type(R.id.proxy_host_text, "p.example");
        click(R.id.save_button);
        // Without ":port", the save is refused, the dialog stays open, and neither proxy key is
        // written, so no part of the proxy setting is stored.
        assertEquals("Invalid proxy format.\nmust be in proxy:port format", ShadowToast.getTextOfLatestToast());
        assertTrue(dialog.isShowing());
        assertFalse(prefs.contains(CustomSettings.KEY_USE_PROXY_CHECKED) || prefs.contains(CustomSettings.KEY_PROXY_HOST_PORT));
    }

    @Test
    public void theGeneratedPayloadLandsInThePayloadField() throws Exception {
        open();
        click(R.id.gen_payload_button);
        AlertDialog generator = (AlertDialog) ShadowDialog.getLatestDialog();
        EditText hostInput = (EditText) ((ViewGroup) generator.findViewById(androidx.appcompat.R.id.custom)).getChildAt(0);
        // Confirming with an empty host gives a toast, keeps the generator open, and leaves the
        // payload field with its preset, which already names a default host.
        generator.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals("Enter a host", ShadowToast.getTextOfLatestToast());
        assertTrue(generator.isShowing());
        assertEquals("CONNECT [host_port] HTTP/1.0[crlf]Host: www.snapchat.com[crlf][crlf]", text(R.id.custom_payload_text));
        // The typed host replaces only the Host header's value; the CONNECT line keeps its
        // [host_port] placeholder.
        hostInput.setText("www1.tunnel.example");
        generator.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertFalse(generator.isShowing());
        assertEquals("CONNECT [host_port] HTTP/1.0[crlf]Host: www1.tunnel.example[crlf][crlf]", text(R.id.custom_payload_text));
    }

    @Test
    public void theResolverLookupFillsItsField() throws Exception {
        open();
        // The field is emptied so the waits below see the lookup's own result and not the preset
        // 8.8.4.4.
        type(R.id.custom_resolver_text, "");
        TextInputLayout resolver = dialog.findViewById(R.id.resolver_input_layout);
        // The lookup button is the layout's end icon, so it is found by the material library's own
        // id.
        View lookup = resolver.findViewById(com.google.android.material.R.id.text_input_end_icon);
        // A network that reports no DNS server: the fallback.
        lookup.performClick();
        // The answer may arrive after the click returns, so the test polls for up to five seconds.
        assertTrue(AppHost.waitFor(() -> text(R.id.custom_resolver_text).equals("1.1.1.1"), 5000));

        ConnectivityManager cm = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        LinkProperties properties = new LinkProperties();
        properties.setDnsServers(Collections.singletonList(InetAddress.getByName("127.0.0.53")));
        shadowOf(cm).setLinkProperties(cm.getActiveNetwork(), properties);
        lookup.performClick();
        assertTrue(AppHost.waitFor(() -> text(R.id.custom_resolver_text).equals("127.0.0.53"), 5000));
    }
}
