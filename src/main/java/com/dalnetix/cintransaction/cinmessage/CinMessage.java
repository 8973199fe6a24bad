package com.dalnetix.cintransaction.cinmessage;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;

/**
 * A method byte followed by ordered headers, each a type byte and a value.
 */
public class CinMessage {
	private final byte _method;
	private final ByteArrayOutputStream _headers = new ByteArrayOutputStream();

	public CinMessage(byte method) {
		_method = method;
	}

	/**
	 * Appends a header, written as its type, its value's length (4 bytes, big-endian) and its value.
	 */
	public void addHeader(byte type, byte[] value) {
		byte[] header = ByteBuffer.allocate(5 + value.length).put(type).putInt(value.length).put(value).array();
		_headers.write(header, 0, header.length);
	}

	public byte[] toBytes() {
		byte[] headers = _headers.toByteArray();
		return ByteBuffer.allocate(1 + headers.length).put(_method).put(headers).array();
	}
}
