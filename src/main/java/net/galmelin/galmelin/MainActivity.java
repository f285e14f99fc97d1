/*
 * The connect button does nothing until the service bind completes, because the binder stays null
 * until then. Connecting first asks for VPN consent; when consent already exists, onActivityResult
 * is called directly so both paths go through one start. Tweak selection arrives over EventBus and
 * is stored as an index into the list loaded from the asset. Selection events are handled only
 * while the activity is started.
 */
package net.galmelin.galmelin;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.net.VpnService;
import android.os.Bundle;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.jalrora.starkreloaded.adapter.TweaksAdapter;
import com.jalrora.starkreloaded.core.Config;
import com.jalrora.starkreloaded.core.util.StreamReader;
import com.jalrora.starkreloaded.dialog.CustomSettings;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.json.JSONArray;
import org.json.JSONObject;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import core.ConnectionStatusView;
import jalrora.vpn.starkreloaded.R;
import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

/**
 * The main screen: the tweaks to connect with, connect and disconnect, the status and the byte
 * counts that the service reports, and the settings dialog.
 */
public class MainActivity extends AppCompatActivity implements ConnectionStatusView {

    /**
     * The stored value is a position in tweakItems, not a tweak name.
     */
    public static final String KEY_SELECTED_TWEAK = "KEY_SELECTED_TWEAK";
    /**
     * The request code shared by the consent activity result and the direct call to
     * onActivityResult.
     */
    private static final int REQUEST_VPN_CONSENT = 1;

    /**
     * Filled once in onCreate from the asset; the stored position indexes into this list.
     */
    private final List<TweaksAdapter.TweakItem> tweakItems = new ArrayList<>();
    private SharedPreferences prefs;
    /**
     * Null before the bind completes and after the service disconnects; every use checks it.
     */
    private GalmeLinService.LocalBinder binder;
    private TextView statusText;
    private TextView txBytesText;
    private TextView rxBytesText;
    private Button connectButton;
    private RecyclerView tweaksList;

    private final ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            binder = (GalmeLinService.LocalBinder) service;
            // The binder is handed this activity as soon as the bind completes.
            binder.setContext(MainActivity.this);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            binder = null;
        }
    };

    @Override
    protected void attachBaseContext(Context base) {
        // The base context is wrapped for the Calligraphy font library before anything is
        // inflated.
        super.attachBaseContext(CalligraphyContextWrapper.wrap(base));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        statusText = findViewById(R.id.status_text);
        txBytesText = findViewById(R.id.tx_bytes_text);
        rxBytesText = findViewById(R.id.rx_bytes_text);
        connectButton = findViewById(R.id.connect_button);
        tweaksList = findViewById(R.id.tweaks_list);
        tweaksList.setLayoutManager(new LinearLayoutManager(this));
        // The counters show zero until the service reports real counts.
        updateTxBytes(0);
        updateRxBytes(0);
        loadTweaks();
        showTweaks();
        connectButton.setOnClickListener(view -> {
            if (binder == null) {
                return;
            }
            // While a connect is running, the same button stops it instead.
            if (binder.isConnecting()) {
                binder.stopConnect(true);
                return;
            }
            // prepare() returns null once the user has consented, and otherwise returns the intent
            // for the system consent dialog.
            Intent consent = VpnService.prepare(this);
            if (consent != null) {
                startActivityForResult(consent, REQUEST_VPN_CONSENT);
            } else {
                onActivityResult(REQUEST_VPN_CONSENT, RESULT_OK, null);
            }
        });
        findViewById(R.id.settings_button).setOnClickListener(view -> new CustomSettings(this).show());
        bindService(new Intent(this, GalmeLinService.class), serviceConnection, BIND_AUTO_CREATE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A denied consent, or a binder lost while the dialog was open, starts nothing.
        if (requestCode == REQUEST_VPN_CONSENT && resultCode == RESULT_OK && binder != null) {
            // Started as well as bound, so the service keeps running after the activity unbinds.
            startService(new Intent(this, GalmeLinService.class));
            binder.startConnect(selectedProfile());
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Register and unregister are paired with onStart and onStop, so a selection event sent
        // while the activity is stopped is not handled here.
        EventBus.getDefault().register(this);
    }

    @Override
    protected void onStop() {
        EventBus.getDefault().unregister(this);
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        unbindService(serviceConnection);
        super.onDestroy();
    }

    @Subscribe
    public void onTweakSelected(TweaksAdapter.TweakSelectedEvent event) {
        prefs.edit().putInt(KEY_SELECTED_TWEAK, event.position).apply();
        // The adapter is rebuilt so the list shows the new selection.
        showTweaks();
    }

    /**
     * The selected tweak's config; an item whose config does not parse stands for the user's own
     * settings.
     */
    private Config selectedProfile() {
        int position = prefs.getInt(KEY_SELECTED_TWEAK, 0);
        // A stale position, such as 5 with three items, skips parsing and uses the user's own
        // config. So does a config that is missing, empty or not JSON, because fromString returns
        // null for those.
        Config config = position < tweakItems.size() ? Config.fromString(tweakItems.get(position).tweak_config) : null;
        return config != null ? config : Config.getUserConfig(this);
    }

    private void loadTweaks() {
        try (InputStream in = getAssets().open("tweaks.json")) {
            // A missing tweak_name makes getString throw, while a missing tweak_config becomes ""
            // through optString. Any failure while reading the asset stops onCreate with the
            // exception below.
            JSONArray items = new JSONArray(new String(StreamReader.readByte(in, in.available()), StandardCharsets.UTF_8));
            for (int i = 0; i < items.length(); i++) {
                JSONObject item = items.getJSONObject(i);
                TweaksAdapter.TweakItem tweakItem = new TweaksAdapter.TweakItem();
                tweakItem.tweak_name = item.getString("tweak_name");
                tweakItem.tweak_config = item.optString("tweak_config");
                tweakItems.add(tweakItem);
            }
        } catch (Exception e) {
            throw new IllegalStateException("The tweaks asset does not read", e);
        }
    }

    private void showTweaks() {
        // The adapter is created with the stored position so that it can mark the selected tweak.
        tweaksList.setAdapter(new TweaksAdapter(this, tweakItems, prefs.getInt(KEY_SELECTED_TWEAK, 0)));
    }

    @Override
    public void showConnected() {
        statusText.setText(R.string.activity_connected);
        connectButton.setText(R.string.disconnect);
    }

    @Override
    public void showDisconnected() {
        statusText.setText(R.string.state_disconnected);
        connectButton.setText(R.string.connect);
    }

    @Override
    public void updateTxBytes(long bytes) {
        txBytesText.setText(getString(R.string.sent_bytes, bytes));
    }

    @Override
    public void updateRxBytes(long bytes) {
        rxBytesText.setText(getString(R.string.received_bytes, bytes));
    }
}
