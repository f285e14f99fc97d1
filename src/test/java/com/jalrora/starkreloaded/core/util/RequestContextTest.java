/*
 * Checks how RequestContext parses a raw HTTP head: create fills a request's method, URL, version
 * and target host and port, while tryParseResponse fills only the header map. A port missing from
 * the target defaults to 443 for CONNECT and to 80 for other methods.
 */
package com.jalrora.starkreloaded.core.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class RequestContextTest {

    @Test
    public void aConnectWithoutHostTakesHostAndPortFromItsAuthority() {
        // CONNECT names its target as an authority in the URL slot, so no Host header is needed,
        // and an explicit port such as 8443 replaces the default.
        RequestContext withPort = RequestContext.create("CONNECT h.example:8443 HTTP/1.1\r\n\r\n");
        assertEquals("CONNECT", withPort.method());
        assertEquals("h.example", withPort.targetHost());
        assertEquals(8443, withPort.targetPort());
        RequestContext withoutPort = RequestContext.create("CONNECT h.example HTTP/1.1\r\n\r\n");
        assertEquals("h.example", withoutPort.targetHost());
        assertEquals(443, withoutPort.targetPort());
    }

    @Test
    public void aRequestTakesHostAndPortFromItsHostHeader() {
        // The target comes from the Host header, not the URL, which stays the bare path /a.html.
        RequestContext withPort = RequestContext.create("GET /a.html HTTP/1.1\r\nHost: h.example:8080\r\nContent-Length: 0\r\n\r\n");
        assertEquals("/a.html", withPort.url());
        assertEquals("HTTP/1.1", withPort.version());
        assertEquals("h.example", withPort.targetHost());
        assertEquals(8080, withPort.targetPort());
        RequestContext withoutPort = RequestContext.create("GET / HTTP/1.1\r\nHost: h.example\r\n\r\n");
        assertEquals("h.example", withoutPort.targetHost());
        assertEquals(80, withoutPort.targetPort());
    }

    @Test
    public void aParsedResponseFillsOnlyTheHeaders() {
        // A response has no request line, so its Host header does not become a target: method and
        // host stay "" and the port stays 0.
        RequestContext response = RequestContext.tryParseResponse("HTTP/1.1 200 OK\r\nContent-Length: 5\r\nHost: h.example:81\r\n\r\n");
        assertEquals("5", response.headers("Content-Length"));
        assertEquals("", response.method());
        assertEquals("", response.targetHost());
        assertEquals(0, response.targetPort());
        // An absent header reads as the empty string, not null.
        assertEquals("", response.headers("Missing"));
    }

    @Test
    public void contentLengthCountsOnlyAPositiveNumber() {
        RequestContext missing = RequestContext.tryParseResponse("HTTP/1.1 200 OK\r\nA: b\r\n\r\n");
        assertFalse(missing.hasBody());
        assertEquals(0, missing.contentLength());
        RequestContext junk = RequestContext.tryParseResponse("HTTP/1.1 200 OK\r\nContent-Length: many\r\n\r\n");
        assertFalse(junk.hasBody());
        assertEquals(0, junk.contentLength());
        // A missing or non-numeric Content-Length gives 0 and no body, while 100000000 still fits
        // in an int and comes back whole.
        RequestContext positive = RequestContext.tryParseResponse("HTTP/1.1 200 OK\r\nContent-Length: 100000000\r\n\r\n");
        assertTrue(positive.hasBody());
        assertEquals(100000000, positive.contentLength());
    }
}
