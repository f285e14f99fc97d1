/*
 * Builds a modal settings dialog that loads tunnel options from the default SharedPreferences into
 * its inputs and writes them back only when Save is pressed. The constructor inflates the layout,
 * fills the fields and checkboxes, wires the buttons, and restores the stored choice among three
 * panels (TCP payload, HTTP host, SSL SNI). setActivePanel swaps which panel is highlighted and
 * which input block is visible, and keeps panel_id in step so Save can persist it. The resolver
 * end icon looks up the device's current DNS server on a worker thread through the static helpers.
 * Callers construct the dialog and then call show.
 */
package com.jalrora.starkreloaded.dialog;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.os.Build;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;

import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

import jalrora.vpn.starkreloaded.R;

public class CustomSettings {

    /**
     * The three selectable tabs; each is paired with one input block below and an id of 1, 2 or 3.
     */
    private final View tcp_panel;
    private final View http_panel;
    private final View ssl_panel;
    private final View custom_payload_layout;
    private final View custom_host_layout;
    private final View custom_sni_layout;
    /**
     * Preference keys shared by the save handler and the loading code in the constructor.
     */
    public static final String KEY_USE_DNSTT_CHECKED = "KEY_USE_DNSTT_CHECKED";
    public static final String KEY_V2RAY_MOD_CHECKED = "KEY_V2RAY_MOD_CHECKED";
    public static final String KEY_USE_PROXY_CHECKED = "KEY_USE_PROXY_CHECKED";
    public static final String KEY_CUSTOM_RESOLVER = "KEY_CUSTOM_RESOLVER";
    public static final String KEY_CONNECTION_PORT = "KEY_CONNECTION_PORT";
    public static final String KEY_PROXY_HOST_PORT = "KEY_PROXY_HOST_PORT";
    public static final String KEY_CUSTOM_PAYLOAD = "KEY_CUSTOM_PAYLOAD";
    public static final String KEY_SELECTED_PANEL = "KEY_SELECTED_PANEL";
    public static final String KEY_CUSTOM_HOST = "KEY_CUSTOM_HOST";
    public static final String KEY_CUSTOM_SNI = "KEY_CUSTOM_SNI";
    /**
     * Panel id that Save stores under KEY_SELECTED_PANEL: 1 is tcp, 2 is http, 3 is ssl.
     */
    private int panel_id=1;
    /**
     * Currently highlighted tab and its visible input block, replaced together whenever the panel
     * changes.
     */
    private View active_panel;
    private View active_layout;
    private AlertDialog alertDialog;
    private Context context;

    public CustomSettings(Context context){
        this.context = context;
        SharedPreferences mSharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        View v = LayoutInflater.from(context).inflate(R.layout.activity_settings, null);

        tcp_panel = v.findViewById(R.id.tcp_panel);
        http_panel = v.findViewById(R.id.http_panel);
        ssl_panel = v.findViewById(R.id.ssl_panel);

        // The layouts are read through CustomSettings.this when the tab is clicked, not when the
        // listener is made, so they are assigned by then even though the fields are set only a few
        // lines further down.
        tcp_panel.setOnClickListener(view -> setActivePanel(tcp_panel, CustomSettings.this.custom_payload_layout, 1, true));
        http_panel.setOnClickListener(view -> setActivePanel(http_panel, CustomSettings.this.custom_host_layout, 2, true));
        ssl_panel.setOnClickListener(view -> setActivePanel(ssl_panel, CustomSettings.this.custom_sni_layout, 3, true));

        custom_payload_layout = v.findViewById(R.id.custom_payload_layout);
        custom_host_layout = v.findViewById(R.id.custom_host_layout);
        custom_sni_layout = v.findViewById(R.id.custom_sni_layout);

        // Starting state before the stored selection is applied, so setActivePanel always has a
        // previous panel and layout to hide.
        active_panel = tcp_panel;
        active_layout = custom_payload_layout;
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setView(v);
        alertDialog = builder.create();
        // With cancelling turned off, only the Cancel and Save buttons close the dialog.
        alertDialog.setCancelable(false);
        alertDialog.setCanceledOnTouchOutside(false);

        //cache views
        TextInputEditText custom_payload = v.findViewById(R.id.custom_payload_text);
        TextInputEditText custom_host = v.findViewById(R.id.custom_host_text);
        TextInputEditText custom_sni = v.findViewById(R.id.custom_sni_text);
        TextInputEditText connection_port_input = v.findViewById(R.id.connection_port);
        TextInputEditText proxy_host = v.findViewById(R.id.proxy_host_text);
        TextInputEditText custom_resolver = v.findViewById(R.id.custom_resolver_text);
        CheckBox v2ray_chk = v.findViewById(R.id.v2ray_mod);
        CheckBox proxy_chk = v.findViewById(R.id.proxy_checkbox);
        CheckBox dnstt_chk = v.findViewById(R.id.dnstt_checkbox);

        //assign stored settings values to views
        String payload = mSharedPrefs.getString(KEY_CUSTOM_PAYLOAD, "CONNECT [host_port] HTTP/1.0[crlf]Host: www.snapchat.com[crlf][crlf]");
        custom_payload.setText(payload);
        String host = mSharedPrefs.getString(KEY_CUSTOM_HOST, "www.snapchat.com");
        custom_host.setText(host);
        String sni = mSharedPrefs.getString(KEY_CUSTOM_SNI, "www.snapchat.com");
        custom_sni.setText(sni);
        String connection_port = mSharedPrefs.getString(KEY_CONNECTION_PORT, "8080");
        connection_port_input.setText(connection_port);
        String proxy = mSharedPrefs.getString(KEY_PROXY_HOST_PORT, "");
        proxy_host.setText(proxy);
        String resolver = mSharedPrefs.getString(KEY_CUSTOM_RESOLVER, "8.8.4.4");
        custom_resolver.setText(resolver);
        v2ray_chk.setChecked(mSharedPrefs.getBoolean(KEY_V2RAY_MOD_CHECKED, false));

        View proxy_input = v.findViewById(R.id.proxy_input_layout);
        View resolver_input = v.findViewById(R.id.resolver_input);

        // The optional proxy and resolver inputs are shown only while their checkbox is ticked.
        proxy_chk.setOnCheckedChangeListener((compoundButton, b) -> proxy_input.setVisibility(b?View.VISIBLE:View.GONE));
        dnstt_chk.setOnCheckedChangeListener((compoundButton, b) -> resolver_input.setVisibility(b?View.VISIBLE:View.GONE));

        boolean use_proxy = mSharedPrefs.getBoolean(KEY_USE_PROXY_CHECKED, false);
        boolean use_dnstt = mSharedPrefs.getBoolean(KEY_USE_DNSTT_CHECKED, false);

        // Visibility is set directly because setChecked below notifies the listeners only when the
        // state changes, and with a false stored value it does not.
        proxy_input.setVisibility(use_proxy?View.VISIBLE:View.GONE);
        resolver_input.setVisibility(use_dnstt?View.VISIBLE:View.GONE);

        proxy_chk.setChecked(use_proxy);
        dnstt_chk.setChecked(use_dnstt);

        // The generated payload only replaces the text in the field; it is stored only if Save is
        // pressed afterwards.
        v.findViewById(R.id.gen_payload_button).setOnClickListener(view -> new PayloadGen(context, generatedPayload -> custom_payload.setText(generatedPayload)).show());

        v.findViewById(R.id.cancel_button).setOnClickListener(view -> alertDialog.dismiss());

        TextInputLayout resolver_layout = v.findViewById(R.id.resolver_input_layout);
        // The lookup runs on a new thread and its result is posted back with runOnUiThread, so
        // context must be an Activity. Any failure, including finding no resolver, fills the field
        // with a fixed default instead.
        resolver_layout.setEndIconOnClickListener(view -> new Thread(() -> {
            try {
                String dns = getFirstActiveNetworkDnsResolver(context);
                ((Activity)context).runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        custom_resolver.setText(dns);
                    }
                });
            }catch (Exception e){
                ((Activity)context).runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        custom_resolver.setText("1.1.1.1");
                    }
                });
            }
        }).start());

        v.findViewById(R.id.save_button).setOnClickListener(view -> {
            // Checked before anything is stored, so a refused proxy leaves the stored settings as
            // they were.
            String enteredProxy = proxy_host.getText().toString();
            if(proxy_chk.isChecked() && (enteredProxy.split(":").length !=2)) {
                Toast.makeText(context, "Invalid proxy format.\nmust be in proxy:port format", Toast.LENGTH_SHORT).show();
                return;
            }
            //store values
            mSharedPrefs.edit().putString(KEY_CUSTOM_PAYLOAD, custom_payload.getText().toString()).apply();
            mSharedPrefs.edit().putString(KEY_CUSTOM_HOST, custom_host.getText().toString()).apply();
            mSharedPrefs.edit().putString(KEY_CUSTOM_SNI, custom_sni.getText().toString()).apply();
            mSharedPrefs.edit().putString(KEY_PROXY_HOST_PORT, proxy_host.getText().toString()).apply();
            mSharedPrefs.edit().putString(KEY_CUSTOM_RESOLVER, custom_resolver.getText().toString()).apply();
            mSharedPrefs.edit().putString(KEY_CONNECTION_PORT, connection_port_input.getText().toString()).apply();

            mSharedPrefs.edit().putBoolean(KEY_V2RAY_MOD_CHECKED, v2ray_chk.isChecked()).apply();
            mSharedPrefs.edit().putBoolean(KEY_USE_PROXY_CHECKED, proxy_chk.isChecked()).apply();
            mSharedPrefs.edit().putBoolean(KEY_USE_DNSTT_CHECKED, dnstt_chk.isChecked()).apply();

            // Stores the panel whose switch has finished; during an animation panel_id still holds
            // the previous id.
            mSharedPrefs.edit().putInt(KEY_SELECTED_PANEL, panel_id).apply();

            alertDialog.dismiss();
            Toast.makeText(context, "Saved!", Toast.LENGTH_SHORT).show();
        });

        //select panel
        int sel = mSharedPrefs.getInt(KEY_SELECTED_PANEL, 1);
        this.panel_id = sel;
        switch (sel){
            case 1:{
                setActivePanel(tcp_panel, custom_payload_layout, sel, false);
                break;
            }
            case 2:{
                setActivePanel(http_panel, custom_host_layout, sel, false);
                break;
            }
            case 3:{
                setActivePanel(ssl_panel, custom_sni_layout, sel, false);
                break;
            }
        }
    }

    /**
     * Returns the DNS servers of the active network, or an empty list when there is no active
     * link. Reflection and null-pointer failures are wrapped in a single Exception that keeps the
     * original as its cause.
     */
    private static java.util.Collection<java.net.InetAddress> getActiveNetworkDnsResolvers(
            Context context) throws Exception {
        java.util.ArrayList<java.net.InetAddress> resolvers = new java.util.ArrayList<java.net.InetAddress>();
        try {
            ConnectivityManager cm = (ConnectivityManager)context.getSystemService(
                    Context.CONNECTIVITY_SERVICE);

            // getActiveLinkProperties is looked up by reflection; releases before 5.0
            // expose the DNS servers through getDnses instead of getDnsServers
            Class<?> cLinkProperties = Class.forName("android.net.LinkProperties");

            // getActiveLinkProperties is not called directly but found by name on
            // ConnectivityManager at run time.
            java.lang.reflect.Method mGetActiveLinkProperties = ConnectivityManager.class.getMethod(
                    "getActiveLinkProperties");
            Object link = mGetActiveLinkProperties.invoke(cm);

            if (link != null) {
                // Before 5.0 the list comes from getDnses, called by reflection; from 5.0 on, the
                // public getDnsServers is used.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                    @SuppressWarnings("unchecked")
                    java.util.Collection<java.net.InetAddress> dnsServers =
                            (java.util.Collection<java.net.InetAddress>)cLinkProperties.getMethod("getDnses").invoke(link);
                    for (java.net.InetAddress dns : dnsServers) {
                        resolvers.add(dns);
                    }
                }else{
                    android.net.LinkProperties prop = (LinkProperties) link;
                    for (java.net.InetAddress dns : prop.getDnsServers()) {
                        resolvers.add(dns);
                    }
                }
            }

        }catch (ClassNotFoundException e){
            throw new Exception("getActiveNetworkDnsResolvers failed", e);
        }catch (NoSuchMethodException e){
            throw new Exception("getActiveNetworkDnsResolvers failed", e);
        }catch (java.lang.IllegalArgumentException e){
            throw new Exception("getActiveNetworkDnsResolvers failed", e);
        }catch (IllegalAccessException e){
            throw new Exception("getActiveNetworkDnsResolvers failed", e);
        }catch (java.lang.reflect.InvocationTargetException e){
            throw new Exception("getActiveNetworkDnsResolvers failed", e);
        }catch (java.lang.NullPointerException e){
            throw new Exception("getActiveNetworkDnsResolvers failed", e);
        }

        return resolvers;
    }

    /**
     * Throws if the list is empty, so callers must handle failure; the resolver field's click
     * handler substitutes a default.
     */
    public static String getFirstActiveNetworkDnsResolver(Context context) throws Exception {
        java.util.Collection<java.net.InetAddress> r = getActiveNetworkDnsResolvers(context);
        if (r.isEmpty()) {
            throw new Exception("no active network DNS resolver");
        }
        String s = r.iterator().next().toString();
        if (s.startsWith("/")) {
            s = s.substring(1);
        }
        return s;
    }

    /**
     * Does nothing when the requested panel is already active. Otherwise the old tab is recoloured
     * at once, and the layout swap and the active_panel, active_layout and panel_id updates happen
     * either straight away or when the fade animation ends.
     */
    private void setActivePanel(View panel, View layout, int id, boolean animate){
        if(active_panel != panel) {
            active_panel.setBackgroundColor(ContextCompat.getColor(context, R.color.stroke_color));

            if (animate) {
                Animation a = AnimationUtils.loadAnimation(context, R.anim.a);
                // The listener is attached after start; the animation begins only on a later
                // frame, so onAnimationEnd is still called.
                active_layout.startAnimation(a);
                a.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        // State changes only here, so until the animation ends active_panel still
                        // points to the old tab.
                        active_layout.setVisibility(View.GONE);
                        panel.setBackgroundColor(ContextCompat.getColor(context, R.color.ink_text_color));
                        layout.setVisibility(View.VISIBLE);
                        active_panel = panel;
                        active_layout = layout;
                        panel_id = id;
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {

                    }
                });
            } else {
                active_layout.setVisibility(View.GONE);
                panel.setBackgroundColor(ContextCompat.getColor(context, R.color.ink_text_color));
                layout.setVisibility(View.VISIBLE);
                active_panel = panel;
                active_layout = layout;
                panel_id = id;
            }
        }
    }

    /**
     * Shows the dialog built in the constructor; the same instance can be shown again after it has
     * been dismissed.
     */
    public void show(){
        alertDialog.show();
    }
}
