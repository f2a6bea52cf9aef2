/*
 * Speaks just enough HTTP/1.1 for a test. The constructor connects, sends one GET and reads the
 * status line and headers, so mStatus and mHeaders are set when it returns. After that, the caller
 * reads the rest with body() once, or with part() until it gives null. Both read from the same
 * mIn, so each byte is consumed once: a second body() or a part() after body() finds the data
 * already gone.
 */
package com.ZENDAVEL.NVR.Vcam;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A viewer of the phone's HTTP server: one GET over a socket (10 s timeouts), then the reply's
 * status, headers and either its body or its multipart parts.
 */
final class StreamClient implements Closeable {
	final int mStatus;
	/** Header name (lower case) to value; repeated headers are joined with ", ". */
	final Map<String, String> mHeaders = new LinkedHashMap<>();
	private final Socket mSocket;
	private final DataInputStream mIn;

	/** One part of a multipart/x-mixed-replace body: its headers and its payload. */
	static final class Part {
		final Map<String, String> mHeaders = new LinkedHashMap<>();
		byte[] mData;

		/** The values of the headers named, space-separated. */
		String get(String... names) {
			StringBuilder values = new StringBuilder();
			for (String name : names) values.append(values.length() > 0 ? " " : "").append(mHeaders.get(name));
			return values.toString();
		}
	}

	StreamClient(String host, int port, String path, String authorization) throws IOException {
		mSocket = new Socket();
		// The connection attempt waits at most 5 s; after that, each read throws
		// SocketTimeoutException after 10 s without data.
		mSocket.connect(new InetSocketAddress(host, port), 5000);
		mSocket.setSoTimeout(10000);
		String request = "GET " + path + " HTTP/1.1\r\nHost: " + host + ":" + port + "\r\n"
				+ (authorization == null ? "" : "Authorization: " + authorization + "\r\n") + "\r\n";
		mSocket.getOutputStream().write(request.getBytes(StandardCharsets.US_ASCII));
		mIn = new DataInputStream(mSocket.getInputStream());
		// Takes the second space-separated token, so "HTTP/1.1 200 OK" gives 200; a connection
		// closed before any reply makes line() null and this throws NullPointerException.
		mStatus = Integer.parseInt(line().split(" ")[1]);
		headers(mHeaders);
	}

	/** The body: Content-Length bytes, or everything until the server closes. */
	String body() throws IOException {
		String length = mHeaders.get("content-length");
		// Without Content-Length, this reads until the server closes the connection, or until the
		// 10 s timeout throws.
		if (length == null) return new String(readAll(mIn), StandardCharsets.UTF_8);
		byte[] data = new byte[Integer.parseInt(length)];
		mIn.readFully(data);
		return new String(data, StandardCharsets.UTF_8);
	}

	/** The next part, which starts with "\r\n--Vcam\r\n"; null when the body has ended. */
	Part part() throws IOException {
		String first = line();
		if (first == null) return null;
		// Each part must start with an empty line (the CRLF after the previous payload) and then
		// --Vcam; a part without content-length makes parseInt(null) throw NumberFormatException.
		if (!first.isEmpty() || !"--Vcam".equals(line())) throw new IOException("no boundary: " + first);
		Part part = new Part();
		headers(part.mHeaders);
		part.mData = new byte[Integer.parseInt(part.mHeaders.get("content-length"))];
		mIn.readFully(part.mData);
		return part;
	}

	@Override
	public void close() throws IOException {
		mSocket.close();
	}

	private void headers(Map<String, String> into) throws IOException {
		for (String header = line(); header != null && !header.isEmpty(); header = line()) {
			// A header line without a colon makes indexOf return -1, and substring throws; names
			// are lower-cased so lookups such as "content-length" match however the server spells
			// them.
			String name = header.substring(0, header.indexOf(':')).toLowerCase();
			String value = header.substring(header.indexOf(':') + 1).trim();
			into.merge(name, value, (a, b) -> a + ", " + b);
		}
	}

	/** A line without its CRLF; null at the end of the stream. */
	private String line() throws IOException {
		ByteArrayOutputStream line = new ByteArrayOutputStream();
		for (int c = mIn.read(); c != '\n'; c = mIn.read()) {
			// At end of stream, a partial line is still returned; null comes only when no byte was
			// read, which part() takes as the end of the body.
			if (c < 0) return line.size() == 0 ? null : line.toString("ISO-8859-1");
			if (c != '\r') line.write(c);
		}
		// ISO-8859-1 turns each byte into one char, so no header byte is lost or merged.
		return line.toString("ISO-8859-1");
	}

	private static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		for (int n = in.read(buffer); n >= 0; n = in.read(buffer)) out.write(buffer, 0, n);
		return out.toByteArray();
	}
}
