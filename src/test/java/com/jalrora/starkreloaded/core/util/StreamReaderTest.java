/*
 * Exercises StreamReader's blocking reads, each of which consumes only its own part of a stream
 * and leaves the rest for the next call, as the readToEnd checks confirm. The tests cover a header
 * up to its blank line, a fixed byte count, a chunked body, and the status code of a proxy's
 * reply, including a read error in the middle of a body.
 */
package com.jalrora.starkreloaded.core.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import org.junit.Test;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.SequenceInputStream;

public class StreamReaderTest {

    /**
     * Encodes with the platform default charset, the same one the é test uses to build its bytes.
     */
    private static InputStream stream(String s) {
        return new ByteArrayInputStream(s.getBytes());
    }

    @Test
    public void readHeaderStopsAtTheBlankLineAndLeavesTheBody() throws IOException {
        InputStream in = stream("HTTP/1.1 200 OK\r\nA: b\r\n\r\nBODY");
        assertEquals("HTTP/1.1 200 OK\r\nA: b\r\n\r\n", StreamReader.readHeader(in));
        assertEquals("BODY", StreamReader.readToEnd(in));
        // A bare LF blank line also ends the header, so the header comes back as "GET / HTTP/1.0",
        // a newline, and a blank line.
        assertEquals("GET / HTTP/1.0\n\n", StreamReader.readHeader(stream("GET / HTTP/1.0\n\nX")));
    }

    @Test
    public void readByteNeverReadsPastLenAndRefusesANegativeOne() throws IOException {
        InputStream in = stream("0123456789");
        assertEquals("0123", new String(StreamReader.readByte(in, 4)));
        assertEquals("456789", StreamReader.readToEnd(in));
        assertEquals(0, StreamReader.readByte(stream("x"), 0).length);
        // Asking for more bytes than the stream holds returns the shorter array instead of
        // failing.
        assertEquals("ab", new String(StreamReader.readByte(stream("ab"), 5)));
        assertThrows(IOException.class, () -> StreamReader.readByte(stream("x"), -1));
    }

    @Test
    public void readChunkedBodyJoinsTheChunksAndStopsAtTheLastOne() throws IOException {
        // Chunk sizes are hex, and text after a semicolon is skipped as an extension; the
        // zero-size chunk and its closing CRLF end the body, so "rest" stays unread.
        InputStream in = stream("3\r\nabc\r\n2;ext\r\nde\r\n0\r\n\r\nrest");
        assertEquals("abcde", StreamReader.readChunkedBody(in));
        assertEquals("rest", StreamReader.readToEnd(in));
    }

    @Test
    public void readChunkedBodyDecodesACharacterSplitAcrossChunksAndPassesOnAReadError() throws IOException {
        // Where é takes two bytes, one goes in the first chunk and the rest in a second chunk
        // sized from e.length - 1, so decoding must wait until the chunks are joined.
        byte[] e = "\u00e9".getBytes();
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        body.write("1\r\n".getBytes());
        body.write(e, 0, 1);
        body.write(("\r\n" + Integer.toHexString(e.length - 1) + "\r\n").getBytes());
        body.write(e, 1, e.length - 1);
        body.write("\r\n0\r\n\r\n".getBytes());
        assertEquals("\u00e9", StreamReader.readChunkedBody(new ByteArrayInputStream(body.toByteArray())));
        // The connection fails while the next chunk's size line is read.
        InputStream failing = new SequenceInputStream(stream("3\r\nabc\r\n"), new InputStream() {
            @Override
            public int read() throws IOException {
                // Every read after the first chunk fails, and the error must propagate out of
                // readChunkedBody instead of ending the body early.
                throw new IOException("reset");
            }
        });
        assertThrows(IOException.class, () -> StreamReader.readChunkedBody(failing));
    }

    @Test
    public void readProxyResponseCodeGivesTheCodeOrMinusOne() throws IOException {
        assertEquals(407, StreamReader.readProxyResponseCode(stream("HTTP/1.1 407 Proxy Authentication Required\r\n\r\n")));
        // A 200 reply gives -1, just as an unparsable status line does.
        assertEquals(-1, StreamReader.readProxyResponseCode(stream("HTTP/1.1 200\r\n\r\n")));
        assertEquals(-1, StreamReader.readProxyResponseCode(stream("garbage\r\n\r\n")));
    }
}
