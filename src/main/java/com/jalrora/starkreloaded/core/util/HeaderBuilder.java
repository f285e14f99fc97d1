/*
 * Builds an HTTP header block from name/value pairs, in the order they were added and keeping
 * duplicates.
 */
package com.jalrora.starkreloaded.core.util;

import java.util.ArrayList;
import java.util.List;

/**
 * Collects header lines in order; compile() gives them as "Name: value" lines, each ending in
 * CRLF, and the blank line that ends the header.
 */
public class HeaderBuilder {

	private final List<Header> headers = new ArrayList<Header>();

	public void addHeader(Header header) {
		headers.add(header);
	}

	public String compile() {
		StringBuilder sb = new StringBuilder();
		for (Header header : headers) {
			sb.append(header.name).append(": ").append(header.value).append("\r\n");
		}
		// The final CRLF ends the block. Headers Host: a and Connection: close give "Host:
		// a\r\nConnection: close\r\n\r\n", and no headers give just "\r\n".
		return sb.append("\r\n").toString();
	}

	public static class Header {
		final String name;
		final String value;

		public Header(String name, String value) {
			this.name = name;
			this.value = value;
		}
	}
}
