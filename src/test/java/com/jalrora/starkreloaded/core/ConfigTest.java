/*
 * Plain JUnit tests of Config's defaults, its parsing from a JSON string, and its SSL-mode checks.
 */
package com.jalrora.starkreloaded.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ConfigTest {

    @Test
    public void theDefaultIsSslOn443WithoutProxyOrV2ray() {
        Config config = Config.getDefault();
        assertEquals(3, config.getConnectionMode());
        assertEquals(443, config.getServerPort());
        assertEquals(0, config.getProxyPort());
        assertFalse(config.useProxyServer());
        assertFalse(config.useV2rayMod());
        assertEquals("", config.getCustomSni());
        // An empty server host is what TunnelCore replaces with the primary host when it connects.
        assertEquals("", config.getServerHost());
        assertEquals("www1.tunnel.example", config.getPrimaryHost());
    }

    @Test
    public void fromStringOfNullOrJunkIsNull() {
        // A null, non-JSON or empty string gives null rather than throwing; MainActivity relies on
        // this to fall back to the user's config.
        assertNull(Config.fromString(null));
        assertNull(Config.fromString("not json"));
        assertNull(Config.fromString(""));
    }

    @Test
    public void portsCoerceNumericStringsAndEmptyOnesTakeTheirDefaults() {
        // Ports written as numeric strings are turned into numbers.
        Config numeric = Config.fromString("{\"server_port\":\"8443\",\"proxy_port\":\"3128\"}");
        assertEquals(8443, numeric.getServerPort());
        assertEquals(3128, numeric.getProxyPort());
        Config empty = Config.fromString("{\"server_port\":\"\",\"proxy_port\":\"\"}");
        // An empty server port string gives 8080, not the 443 of getDefault; an empty proxy port
        // gives 0.
        assertEquals(8080, empty.getServerPort());
        assertEquals(0, empty.getProxyPort());
    }

    @Test
    public void fastDnsAndUdpTunnelApplyOnlyInSslModeWithTheirSniForms() {
        assertTrue(Config.fromString("{\"connection_mode\":3,\"custom_sni\":\"openvpn://udp:53\"}").useFastDNS());
        assertFalse(Config.fromString("{\"connection_mode\":1,\"custom_sni\":\"openvpn://udp:53\"}").useFastDNS());
        assertFalse(Config.fromString("{\"connection_mode\":3,\"custom_sni\":\"openvpn://udp:54\"}").useFastDNS());
        // The UDP tunnel needs mode 3 and an SNI in the scheme shown; mode 2, or a plain host
        // name, turns it off.
        assertTrue(Config.fromString("{\"connection_mode\":3,\"custom_sni\":\"hysteria://h:1\"}").useUDPTunnel());
        assertFalse(Config.fromString("{\"connection_mode\":2,\"custom_sni\":\"hysteria://h:1\"}").useUDPTunnel());
        assertFalse(Config.fromString("{\"connection_mode\":3,\"custom_sni\":\"h.example\"}").useUDPTunnel());
    }
}
