/*
 * A small working stand-in for the NVR server that the action-camera mode talks to, written from what the app
 * sends and reads: the login, the channel slots, the pushed multipart streams and the LAN finder probe. It keeps
 * its own state (accounts, sessions, channel slots, the parts it received) and computes every answer from that
 * state and the request.
 *
 * The finder: the app binds the probe's port (9500, then 8097) on all addresses, without SO_REUSEADDR, and sends
 * the probe to that same port. On one host nothing else can bind that port then (Linux refuses both orders), and a
 * probe sent to any address of the host lands in the app's own socket. So the finder runs where it has a network
 * of its own, a network namespace (README.md, "NVR server stand-in"): there it binds the probe's port and answers
 * each probe to its sender, which is the app's socket.
 */
package nvr;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class NvrServerStandIn implements Closeable {

	private static final String CONFIGURATION = "/cgi-bin/surveillance/apis/camera_configuration.cgi";
	/** Parts kept per push; later ones are only counted. */
	private static final int KEPT_PARTS = 64;

	/** One channel slot, as set_vcam_settings fills it. */
	public static class Slot {
		public boolean mAssigned, mRecording;
		public String mUid = "", mName, mAccount, mPassword, mRecfmt;
	}

	/** One pushed part: its headers and payload. */
	public static class Part {
		public final Map<String, String> mHeaders;
		public final byte[] mData;

		Part(Map<String, String> headers, byte[] data) {
			mHeaders = headers;
			mData = data;
		}
	}

	/** One accepted push connection: its query, its request headers and the parts read from it. */
	public static class Push {
		public final int mCh, mType;
		public final Map<String, String> mHeaders;
		public final List<Part> mParts = Collections.synchronizedList(new ArrayList<Part>());
		public volatile int mCount;
		public volatile boolean mClosed;

		Push(int ch, int type, Map<String, String> headers) {
			mCh = ch;
			mType = type;
			mHeaders = headers;
		}
	}

	public final Slot[] mSlots;
	public final List<Push> mPushes = Collections.synchronizedList(new ArrayList<Push>());
	private final Map<String, String> mAccounts;
	private final Map<String, String> mSessions = new HashMap<>();
	private final String mName;
	private final List<Closeable> mOpen = Collections.synchronizedList(new ArrayList<Closeable>());
	private final SecureRandom mRandom = new SecureRandom();

	public NvrServerStandIn(Map<String, String> accounts, int slots, String name) {
		mAccounts = accounts;
		mName = name;
		mSlots = new Slot[slots];
		for (int i = 0; i < slots; i++) mSlots[i] = new Slot();
	}

	/** Serves HTTP on address:port (0 picks a free port) and returns the port. */
	public int listen(InetAddress address, int port) throws IOException {
		ServerSocket server = new ServerSocket();
		server.setReuseAddress(true);
		server.bind(new InetSocketAddress(address, port));
		mOpen.add(server);
		thread(() -> {
			while (true) {
				Socket socket = server.accept();
				mOpen.add(socket);
				thread(() -> serve(socket));
			}
		});
		return server.getLocalPort();
	}

	/** Answers finder probes on UDP port udpPort with this server's records. */
	public void answerFinder(int udpPort, String address, String mac, int httpPort, String admin) throws IOException {
		DatagramSocket socket = new DatagramSocket(udpPort);
		mOpen.add(socket);
		thread(() -> {
			byte[] buffer = new byte[1024];
			while (true) {
				DatagramPacket probe = new DatagramPacket(buffer, buffer.length);
				socket.receive(probe);
				byte[] reply = answer(buffer, probe.getLength(), address, mac, httpPort, admin);
				if (reply == null) continue;
				socket.send(new DatagramPacket(reply, reply.length, probe.getSocketAddress()));
				System.out.println("finder: answered " + probe.getSocketAddress());
			}
		});
	}

	@Override
	public void close() throws IOException {
		synchronized (mOpen) {
			for (Closeable c : mOpen) c.close();
		}
	}

	/** The reply to a finder probe ('C','l', command 1): its header marked 'S','e', then tag/length/value records. */
	byte[] answer(byte[] probe, int length, String address, String mac, int httpPort, String admin) throws IOException {
		if (length < 16 || probe[6] != 'C' || probe[7] != 'l' || probe[10] != 1 || probe[11] != 0) return null;
		ByteArrayOutputStream reply = new ByteArrayOutputStream();
		reply.write(probe, 0, 6);
		reply.write('S');
		reply.write('e');
		reply.write(probe, 8, 8);
		byte[] macBytes = new byte[6];
		String[] hex = mac.split("[:-]");
		for (int i = 0; i < 6; i++) macBytes[i] = (byte) Integer.parseInt(hex[i], 16);
		int[] tags = {1, 5, 12, 53, 11}; // name, IPv4 address, MAC, port (little-endian), admin name
		byte[][] values = {mName.getBytes(StandardCharsets.UTF_8), InetAddress.getByName(address).getAddress(), macBytes,
				{(byte) httpPort, (byte) (httpPort >> 8), 0, 0}, admin.getBytes(StandardCharsets.UTF_8)};
		for (int i = 0; i < tags.length; i++) {
			reply.write(tags[i]);
			reply.write(values[i].length);
			reply.write(values[i]);
		}
		return reply.toByteArray();
	}

	private interface Job {
		void run() throws IOException;
	}

	private static void thread(Job job) {
		Thread t = new Thread(() -> {
			try {
				job.run();
			} catch (IOException | RuntimeException e) {
				// the connection or the socket closed
			}
		});
		t.setDaemon(true);
		t.start();
	}

	private void serve(Socket socket) throws IOException {
		try (Socket s = socket) {
			DataInputStream in = new DataInputStream(new BufferedInputStream(s.getInputStream()));
			OutputStream out = s.getOutputStream();
			String target = readLine(in).split(" ")[1];
			Map<String, String> headers = readHeaders(in);
			if ("100-continue".equalsIgnoreCase(headers.get("Expect"))) out.write(ascii("HTTP/1.1 100 Continue\r\n\r\n"));
			int query = target.indexOf('?');
			String path = query < 0 ? target : target.substring(0, query);
			if (path.equals("/cgi-bin/VCamPushPort.cgi")) {
				receive(form(target.substring(query + 1)), headers, in, out);
				return;
			}
			byte[] body = new byte[Integer.parseInt(headers.getOrDefault("Content-Length", "0"))];
			in.readFully(body);
			Map<String, String> form = form(new String(body, StandardCharsets.UTF_8));
			String reply = path.equals("/cgi-bin/authLogin.cgi") ? login(form)
					: path.equals(CONFIGURATION) ? configure(form) : null;
			byte[] bytes = (reply == null ? "" : reply).getBytes(StandardCharsets.UTF_8);
			out.write(ascii((reply == null ? "HTTP/1.1 404 Not Found" : "HTTP/1.1 200 OK")
					+ "\r\nContent-Type: " + (reply != null && reply.startsWith("<") ? "text/xml" : "application/json")
					+ "; charset=UTF-8\r\nContent-Length: " + bytes.length + "\r\nConnection: close\r\n\r\n"));
			out.write(bytes);
		} finally {
			mOpen.remove(socket);
		}
	}

	/** authLogin.cgi: the password comes URL-safe Base64 encoded; a match opens a session. */
	private synchronized String login(Map<String, String> form) {
		String user = form.getOrDefault("user", "");
		String password;
		try {
			password = new String(Base64.getUrlDecoder().decode(form.getOrDefault("pwd", "").replace('+', '-').replace('/', '_')),
					StandardCharsets.UTF_8);
		} catch (IllegalArgumentException e) {
			password = null;
		}
		String sid = null;
		if (password != null && password.equals(mAccounts.get(user))) {
			sid = Long.toString(mRandom.nextLong() & Long.MAX_VALUE, 36);
			mSessions.put(sid, user);
		}
		return "<?xml version=\"1.0\" encoding=\"UTF-8\"?><QDocRoot><authPassed><![CDATA[" + (sid == null ? 0 : 1)
				+ "]]></authPassed>" + (sid == null ? "" : "<authSid><![CDATA[" + sid + "]]></authSid>") + "</QDocRoot>";
	}

	/** camera_configuration.cgi: the acts over the channel slots, for a known session only. */
	private synchronized String configure(Map<String, String> form) {
		String act = form.getOrDefault("act", "");
		String uid = form.getOrDefault("vcam_uid", "");
		if (!mSessions.containsKey(form.get("sid"))) return "{\"success\":false}";
		if (act.equals("get_empty_ch_list")) {
			StringBuilder list = new StringBuilder();
			for (Slot slot : mSlots)
				list.append(list.length() == 0 ? "" : ",").append("{\"vcam_uid\":").append(quote(slot.mUid))
						.append(",\"assigned\":").append(slot.mAssigned).append('}');
			return "{\"success\":true,\"server_name\":" + quote(mName) + ",\"channels\":[" + list + "]}";
		}
		Slot slot = slot(form.get("cam_index"));
		boolean own = slot != null && slot.mAssigned && slot.mUid.equalsIgnoreCase(uid);
		boolean success = own;
		if (act.equals("set_vcam_settings") && slot != null && (own || !slot.mAssigned)) {
			slot.mAssigned = true;
			slot.mUid = uid;
			slot.mName = form.get("name");
			slot.mAccount = form.get("account");
			slot.mPassword = form.get("password");
			slot.mRecfmt = form.get("recfmt");
			slot.mRecording = "1".equals(form.get("enable_recording"));
			success = true;
		} else if (act.equals("disable_vcam_rec") && own) {
			slot.mRecording = false;
		} else if (act.equals("remove_vcam") && own) {
			mSlots[Integer.parseInt(form.get("cam_index"))] = new Slot();
		} else {
			success = false;
		}
		return "{\"success\":" + success + "}";
	}

	/** VCamPushPort.cgi: a push into an own slot is taken and its parts are read until the app closes it. */
	private void receive(Map<String, String> query, Map<String, String> request, DataInputStream in, OutputStream out) throws IOException {
		Push push;
		synchronized (this) {
			Slot slot = slot(query.get("ch"));
			String uid = query.getOrDefault("vcam_uid", "");
			if (!mSessions.containsKey(query.get("sid")) || slot == null || !slot.mAssigned || !slot.mUid.equalsIgnoreCase(uid)) {
				out.write(ascii("HTTP/1.1 403 Forbidden\r\nContent-Length: 0\r\n\r\n"));
				return;
			}
			push = new Push(Integer.parseInt(query.get("ch")), Integer.parseInt(query.get("type")), request);
			mPushes.add(push);
		}
		out.write(ascii("HTTP/1.1 200 OK\r\n\r\n"));
		out.flush();
		try {
			String line;
			while ((line = readLine(in)) != null) {
				if (!line.equals("--Vcam")) continue;
				Map<String, String> headers = readHeaders(in);
				byte[] data = new byte[Integer.parseInt(headers.get("Content-Length"))];
				in.readFully(data);
				if (push.mCount++ < KEPT_PARTS) push.mParts.add(new Part(headers, data));
			}
		} finally {
			push.mClosed = true;
		}
	}

	/** The slot at index text, or null when the text is no index of a slot. */
	private Slot slot(String index) {
		try {
			return mSlots[Integer.parseInt(index)];
		} catch (NumberFormatException | ArrayIndexOutOfBoundsException e) {
			return null;
		}
	}

	private static Map<String, String> form(String encoded) {
		Map<String, String> form = new HashMap<>();
		for (String pair : encoded.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) form.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
					URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
		}
		return form;
	}

	private static Map<String, String> readHeaders(InputStream in) throws IOException {
		Map<String, String> headers = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
		String line;
		while ((line = readLine(in)) != null && !line.isEmpty()) {
			int colon = line.indexOf(':');
			if (colon > 0) headers.put(line.substring(0, colon).trim(), line.substring(colon + 1).trim());
		}
		return headers;
	}

	/** One line without its CR LF, or null at the end of the stream. */
	private static String readLine(InputStream in) throws IOException {
		ByteArrayOutputStream line = new ByteArrayOutputStream();
		int b;
		while ((b = in.read()) != '\n') {
			if (b < 0) return line.size() == 0 ? null : line.toString(StandardCharsets.ISO_8859_1);
			line.write(b);
		}
		String text = line.toString(StandardCharsets.ISO_8859_1);
		return text.endsWith("\r") ? text.substring(0, text.length() - 1) : text;
	}

	private static String quote(String text) {
		return "\"" + text.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
	}

	private static byte[] ascii(String text) {
		return text.getBytes(StandardCharsets.ISO_8859_1);
	}

	/**
	 * java nvr.NvrServerStandIn HTTP_PORT USER:PASSWORD[,USER:PASSWORD...] SLOTS NAME [FINDER_PORT ADDRESS MAC ADMIN]
	 * serves HTTP on ADDRESS (default 127.0.0.1) and, given a finder port, answers the finder probes there.
	 */
	public static void main(String[] args) throws Exception {
		Map<String, String> accounts = new HashMap<>();
		for (String account : args[1].split(",")) {
			int colon = account.indexOf(':');
			accounts.put(account.substring(0, colon), account.substring(colon + 1));
		}
		NvrServerStandIn server = new NvrServerStandIn(accounts, Integer.parseInt(args[2]), args[3]);
		String address = args.length > 5 ? args[5] : "127.0.0.1";
		int port = server.listen(InetAddress.getByName(address), Integer.parseInt(args[0]));
		if (args.length > 4) server.answerFinder(Integer.parseInt(args[4]), address, args[6], port, args[7]);
		System.out.println("NVR server stand-in \"" + args[3] + "\" on " + address + ":" + port
				+ (args.length > 4 ? ", finder on UDP " + args[4] : ""));
		Thread.currentThread().join();
	}
}
