/*
 * Wraps a JSONObject as a ConnectionProfile. fromString parses stored text, getDefault builds
 * fixed starting values, and getUserConfig reads the default shared preferences. Each getter reads
 * its key with an opt* call and a fallback, so a missing or mistyped key yields that fallback
 * rather than an exception. toString turns the object back into text that fromString can parse.
 * setServerHost is the only setter and changes the wrapped JSONObject in place.
 */
package com.jalrora.starkreloaded.core;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import org.json.JSONException;
import org.json.JSONObject;

import core.ConnectionProfile;

public class Config implements ConnectionProfile {
  private final JSONObject jsonObject;

  public Config(JSONObject jsonObject) {
    this.jsonObject = jsonObject;
  }

  /**
   * Returns null instead of throwing when the text is not a JSON object, so callers must check the
   * result.
   */
  public static Config fromString(String tweak_config) {
    try {
      JSONObject jsonObject = new JSONObject(tweak_config);
      return new Config(jsonObject);
    } catch (Exception ignored) {}
    return null;
  }

  public static Config getDefault() {
    JSONObject jsonObject = new JSONObject();
    try {
      jsonObject.put("connection_mode", 3);
      jsonObject.put("server_port", 443);
      jsonObject.put("use_proxy", false);
      jsonObject.put("use_v2ray_mod", false);
      jsonObject.put("proxy_host", "");
      jsonObject.put("proxy_port", "");
      jsonObject.put("custom_payload", "");
      jsonObject.put("custom_host", "");
      jsonObject.put("custom_sni", "");
    } catch (Exception ignored) {}
    return new Config(jsonObject);
  }

  public static Config getUserConfig(Context context) {
    JSONObject jsonObject = new JSONObject();
    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
    try {
      // The DNSTT checkbox overrides the selected panel and forces mode 4; otherwise the panel
      // preference is used, defaulting to 1.
      jsonObject.put("connection_mode", prefs.getBoolean("KEY_USE_DNSTT_CHECKED", false) ? 4 : prefs.getInt("KEY_SELECTED_PANEL", 1));
      // The port is stored as a string; getServerPort uses optInt, which turns a numeric string
      // such as "8080" into 8080 and otherwise falls back to 8080.
      jsonObject.put("server_port", prefs.getString("KEY_CONNECTION_PORT", "8080"));
      jsonObject.put("use_proxy", prefs.getBoolean("KEY_USE_PROXY_CHECKED", false));
      jsonObject.put("use_v2ray_mod", prefs.getBoolean("KEY_V2RAY_MOD_CHECKED", false));
      // The preference holds "host:port"; the port stays a string, which getProxyPort() coerces.
      String[] proxy = prefs.getString("KEY_PROXY_HOST_PORT", "").split(":");
      // An empty preference splits into one empty element, so proxy[0] always exists and both
      // fields become empty; "h:3128" gives host "h" and port "3128".
      jsonObject.put("proxy_host", proxy[0]);
      jsonObject.put("proxy_port", proxy.length > 1 ? proxy[1] : "");
      jsonObject.put("custom_payload", prefs.getString("KEY_CUSTOM_PAYLOAD", "CONNECT [host_port] HTTP/1.0[crlf]Host: www.snapchat.com[crlf][crlf]"));
      jsonObject.put("custom_host", prefs.getString("KEY_CUSTOM_HOST", "www.snapchat.com"));
      jsonObject.put("custom_sni", prefs.getString("KEY_CUSTOM_SNI", "www.snapchat.com"));
      jsonObject.put("custom_resolver", prefs.getString("KEY_CUSTOM_RESOLVER", "8.8.4.4"));
    } catch (Exception ignored) {}
    return new Config(jsonObject);
  }

  public int getConnectionMode() {
    return jsonObject.optInt("connection_mode", 1);
  }

  public String getCustomHost() {
    return jsonObject.optString("custom_host", "");
  }

  public String getCustomPayload() {
    return jsonObject.optString("custom_payload", "");
  }

  public String getCustomResolver() {
    return jsonObject.optString("custom_resolver", "8.8.4.4");
  }

  public String getCustomSni() {
    return jsonObject.optString("custom_sni", "");
  }

  /**
   * Only JSON parsed by fromString can supply this key; getDefault and getUserConfig never write
   * it, so their configs return the fallback.
   */
  public String getPrimaryHost() {
    return jsonObject.optString("primary_host", "www1.tunnel.example");
  }

  public String getPrimaryNameserver() {
    return jsonObject.optString("primary_nameserver", "ns.resolver.example");
  }

  public String getProxyHost() {
    return jsonObject.optString("proxy_host", "");
  }

  /**
   * An empty string, as written by getDefault or an unset preference, is not numeric, so this
   * returns 0.
   */
  public int getProxyPort() {
    return jsonObject.optInt("proxy_port", 0);
  }

  public String getServerHost() {
    return jsonObject.optString("server_host", "");
  }

  public int getServerPort() {
    return jsonObject.optInt("server_port", 8080);
  }

  /**
   * Mutates the wrapped object, so later toString output carries the new host.
   */
  public void setServerHost(String host) throws JSONException {
    jsonObject.put("server_host", host);
  }

  @Override
  public String toString() {
    return jsonObject.toString();
  }

  public boolean useFastDNS() {
    return getConnectionMode() == 3 && getCustomSni().equals("openvpn://udp:53");
  }

  public boolean useProxyServer() {
    return jsonObject.optBoolean("use_proxy", false);
  }

  public boolean useUDPTunnel() {
    return getConnectionMode() == 3 && getCustomSni().startsWith("hysteria://");
  }

  public boolean useV2rayMod() {
    return jsonObject.optBoolean("use_v2ray_mod", false);
  }
}
