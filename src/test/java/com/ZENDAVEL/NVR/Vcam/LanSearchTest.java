/*
 * Runs the app's LAN search against a real NVR server process placed in its own network namespace,
 * and checks what the search delivers to the screens and to its handler. Class setup builds the
 * namespace and a veth link with ip, starts the server there, and copies its output lines into a
 * queue that tests poll to see each probe answered. Class teardown closes the server's input and
 * deletes the namespace. Each test aims the search at the namespace first; afterwards it destroys
 * the activities started through next() and restores the shared VcamPredefine flags. Helpers run
 * the main looper until a condition holds, and build or send extra finder replies straight to the
 * app's socket over loopback.
 */
package com.ZENDAVEL.NVR.Vcam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;

import com.ZENDAVEL.NVR.Vcam.Activity.ActionCameraActivity;
import com.ZENDAVEL.NVR.Vcam.Activity.ActionCameraSettingsActivity;
import com.ZENDAVEL.NVR.Vcam.Activity.ActionCameraSetupWizardSettingsActivity;
import com.ZENDAVEL.NVR.Vcam.Activity.ActionCameraSetupWizardNVRServerActivity;
import com.ZENDAVEL.NVR.Vcam.Activity.DashboardActivity;
import com.ZENDAVEL.NVR.Vcam.Activity.FindServersActivity;
import com.ZENDAVEL.NVR.Vcam.Data.NVRInfo;
import com.ZENDAVEL.NVR.Vcam.Data.VcamPredefine;
import com.ZENDAVEL.NVR.Vcam.Data.VcamProfile;
import com.ZENDAVEL.NVR.Vcam.Thread.LocalSearchThread;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/**
 * The LAN search against the NVR server stand-in. The app holds the probe's port on all addresses, so the
 * stand-in answers from a network namespace of its own, joined to this machine by a veth pair:
 * the probe goes to 169.254.96.2, the stand-in's reply comes back to the app's socket.
 */
@RunWith(RobolectricTestRunner.class)
public class LanSearchTest {
	/**
	 * Names both the namespace and the veth ends: NS+"0" stays on this machine and NS+"1" lives
	 * inside the namespace.
	 */
	static final String NS = "vcamlan";
	static final byte[] MAC = {0, 8, (byte) 0x9B, 1, 2, 3};
	static Process sNvr;
	final List<ActivityController<?>> mStarted = new ArrayList<>();
	/**
	 * Filled by a daemon reader thread; tests poll it with a timeout and consume one line per
	 * answered probe, in order.
	 */
	static final BlockingQueue<String> sNvrLog = new LinkedBlockingQueue<>();

	/**
	 * Runs ip on this process's console and fails if it takes over 10 seconds or exits non-zero;
	 * the failure message is the whole command line.
	 */
	static void ip(String... args) throws Exception {
		List<String> cmd = new ArrayList<>(List.of("ip"));
		cmd.addAll(List.of(args));
		Process p = new ProcessBuilder(cmd).inheritIO().start();
		assertTrue(p.waitFor(10, TimeUnit.SECONDS));
		assertEquals(String.join(" ", cmd), 0, p.exitValue());
	}

	@BeforeClass
	public static void startNvrInNamespace() throws Exception {
		// Leftovers of an aborted earlier run are removed unchecked, since ip exits non-zero when
		// they are absent; without this the adds below would fail on a rerun.
		new ProcessBuilder("ip", "link", "del", NS + "0").start().waitFor(10, TimeUnit.SECONDS);
		new ProcessBuilder("ip", "netns", "del", NS).start().waitFor(10, TimeUnit.SECONDS);
		ip("netns", "add", NS);
		ip("link", "add", NS + "0", "type", "veth", "peer", "name", NS + "1", "netns", NS);
		// A /30 holds exactly the two link ends, so traffic to the namespace end goes only over
		// this veth.
		ip("addr", "add", "169.254.96.1/30", "dev", NS + "0");
		ip("link", "set", NS + "0", "up");
		ip("-n", NS, "addr", "add", "169.254.96.2/30", "dev", NS + "1");
		ip("-n", NS, "link", "set", NS + "1", "up");
		// A new namespace starts with its loopback down, so it is raised as well.
		ip("-n", NS, "link", "set", "lo", "up");
		// The stand-in runs until the test closes its input, or the test process ends.
		sNvr = new ProcessBuilder("ip", "netns", "exec", NS, "sh", "-c", "\"$0\" -cp target/classes nvr.NvrServerStandIn 8081 "
				+ "admin:secret 4 NVR-Lab 9500 127.0.0.1 00:08:9B:12:34:56 nvradmin & read x; kill $!",
				System.getProperty("java.home") + "/bin/java").redirectErrorStream(true).start();
		// Stderr is merged into this stream, so the server's errors also land in sNvrLog.
		BufferedReader out = new BufferedReader(new InputStreamReader(sNvr.getInputStream()));
		// A daemon thread cannot keep the JVM alive if the server never closes its output.
		Thread reader = new Thread(() -> out.lines().forEach(sNvrLog::add));
		reader.setDaemon(true);
		reader.start();
		// poll returns null after 20 seconds; String.valueOf turns that into "null", so a missing
		// banner fails the assertion instead of throwing.
		assertTrue(String.valueOf(sNvrLog.poll(20, TimeUnit.SECONDS)).startsWith("NVR server stand-in"));
	}

	@AfterClass
	public static void stopNvr() throws Exception {
		if (sNvr == null) return;
		// Closing stdin ends the shell's read, after which it kills the background java process
		// and exits, which waitFor sees.
		sNvr.getOutputStream().close();
		assertTrue(sNvr.waitFor(10, TimeUnit.SECONDS));
		// Deleting the namespace also removes the veth pair, since its peer end lives there.
		ip("netns", "del", NS);
	}

	@Before
	public void pointSearchAtNamespace() {
		// The probe goes unicast to the namespace end instead of broadcast; tests needing another
		// target overwrite this after it runs.
		VcamPredefine.LAN_SEARCH_ADDRESS = "169.254.96.2";
	}

	@After
	public void resetSearchAddress() {
		// VcamPredefine's fields are static and shared by every test in the JVM, so both are
		// restored to their defaults here.
		mStarted.forEach(ActivityController::destroy);
		VcamPredefine.LAN_SEARCH_ADDRESS = "255.255.255.255";
		VcamPredefine.SUPPORT_ACTION_CAMERA = false;
	}

	/**
	 * Runs pending main-looper tasks between checks, so messages the search thread posts get
	 * handled; fails with "timed out" after ms. With 5000 ms and 20 ms sleeps that is about 250
	 * checks.
	 */
	static void until(BooleanSupplier done, long ms) throws Exception {
		long end = System.currentTimeMillis() + ms;
		while (!done.getAsBoolean()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
	}

	/**
	 * Renders the adapter's row view through StartTest.screen, giving the text as shown, e.g. name
	 * and address each ending in a newline.
	 */
	static String row(ListView list, int position) {
		return StartTest.screen(list.getAdapter().getView(position, null, list));
	}

	static String text(android.app.Activity activity, int id) {
		return ((EditText) activity.findViewById(id)).getText().toString();
	}

	/**
	 * Settings → Search: found servers become rows of name and address, one per address, sorted by name; refresh
	 * probes again; a row's server fills the settings.
	 */
	@Test
	public void searchFillsSettings() throws Exception {
		ActivityController<ActionCameraSettingsActivity> settingsController = Robolectric.buildActivity(ActionCameraSettingsActivity.class).setup();
		ActionCameraSettingsActivity settings = settingsController.get();
		settings.findViewById(R.id.IDBTN_SEARCH).performClick();
		// The request intent is kept so the finder's result can later be delivered back for it.
		Intent search = shadowOf(settings).peekNextStartedActivityForResult().intent;
		// Paused here so that resume() after the result is a valid lifecycle step.
		settingsController.pause();
		FindServersActivity find = next(settings, FindServersActivity.class);
		ListView list = find.findViewById(R.id.IDLV_SERVER);
		View progress = find.findViewById(R.id.IDPB_REFRESH);
		until(() -> list.getCount() == 1, 5000);
		assertEquals("NVR-Lab\n127.0.0.1\n", row(list, 0));
		// The server logs each probe it answers; this shows the row came from its reply over the
		// link.
		assertEquals("finder: answered /169.254.96.1:9500", sNvrLog.poll(5, TimeUnit.SECONDS));
		// "Other" carries the address already listed for NVR-Lab, so it adds no row and does not
		// rename it; nas-Box adds the second row.
		send(reply(1, "Other", 5, addr(1), 12, MAC), reply(1, "nas-Box", 5, addr(2), 12, MAC));
		until(() -> list.getCount() == 2, 5000);
		// nas-Box sorts before NVR-Lab, so the order ignores case; a plain String comparison would
		// put uppercase N first.
		assertEquals("nas-Box\n127.0.0.2\nNVR-Lab\n127.0.0.1\n", row(list, 0) + row(list, 1));
		// The progress bar hides only when the search round ends, which may take up to 15 seconds.
		until(() -> progress.getVisibility() == View.GONE, 15000);

		// The header's right button probes again: progress shows and the server logs a second
		// answer.
		find.findViewById(R.id.IDIV_HEADER_RIGHT).performClick();
		assertEquals(View.VISIBLE, progress.getVisibility());
		assertEquals("finder: answered /169.254.96.1:9500", sNvrLog.poll(5, TimeUnit.SECONDS));

		// After sorting, position 1 is NVR-Lab; choosing it finishes the finder with a result.
		shadowOf(list).performItemClick(1);
		assertTrue(find.isFinishing());
		// Robolectric does not deliver results between activities, so the finder's code and intent
		// are handed over explicitly.
		shadowOf(settings).receiveResult(search, shadowOf(find).getResultCode(), shadowOf(find).getResultIntent());
		settingsController.resume();
		assertEquals("NVR-Lab", text(settings, R.id.IDET_SERVER_NAME));
		assertEquals("127.0.0.1", text(settings, R.id.IDET_IP_ADDR));
		assertEquals("8081", text(settings, R.id.IDET_PORT_NUM));
		assertEquals("nvradmin", text(settings, R.id.IDET_USER_NAME));
		// The user name comes from the reply, but the password stays empty for the user to type.
		assertEquals("", text(settings, R.id.IDET_PASSWORD));
	}

	/** Starts the activity that from started, as the system does; @After destroys it, which ends its search. */
	<A extends android.app.Activity> A next(android.app.Activity from, Class<A> expected) {
		// Consumes one entry of from's started-activity queue, so each call matches exactly one
		// start.
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertEquals(expected.getName(), intent.getComponent().getClassName());
		// setup runs create, start and resume with the started intent, so its extras reach the new
		// activity.
		ActivityController<A> controller = Robolectric.buildActivity(expected, intent).setup();
		mStarted.add(controller);
		return controller.get();
	}

	static void type(android.app.Activity activity, int id, String text) {
		((EditText) activity.findViewById(id)).setText(text);
	}

	/**
	 * The action-mode wizard from the mode picker: step 1/3 lists the found server and Manual opens step 2/3
	 * empty; the row opens step 2/3 filled; step 3/3 wants a channel name; finishing saves the server, marks
	 * the wizard done and opens the action camera, which the mode picker opens directly from then on.
	 */
	@Test
	public void wizardFromFoundServer() throws Exception {
		VcamPredefine.SUPPORT_ACTION_CAMERA = true;
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(StartTest.PERMISSIONS);
		DashboardActivity modes = Robolectric.buildActivity(DashboardActivity.class).setup().get();
		GridView grid = modes.findViewById(R.id.IDGV_CONTAINER);
		// With action-camera support on and no wizard finished yet, grid item 1 opens the finder
		// as wizard step 1/3.
		shadowOf(grid).performItemClick(1);
		FindServersActivity find = next(modes, FindServersActivity.class);
		assertTrue(StartTest.screen(find.getWindow().getDecorView()).startsWith("Setup Wizard 1/3\n"));
		ListView list = find.findViewById(R.id.IDLV_SERVER);
		until(() -> list.getCount() == 1, 5000);

		find.findViewById(R.id.IDTV_FOOTER_TEXT).performClick();
		ActionCameraSetupWizardNVRServerActivity manual = next(find, ActionCameraSetupWizardNVRServerActivity.class);
		assertEquals("", text(manual, R.id.IDET_SERVER_NAME) + text(manual, R.id.IDET_IP_ADDR) + text(manual, R.id.IDET_USER_NAME));

		shadowOf(list).performItemClick(0);
		// peek keeps the intent for receiveResult below, while next() consumes it from the queue.
		Intent toStep2 = shadowOf(find).peekNextStartedActivity();
		ActionCameraSetupWizardNVRServerActivity step2 = next(find, ActionCameraSetupWizardNVRServerActivity.class);
		assertEquals("NVR-Lab 127.0.0.1 8081 nvradmin", text(step2, R.id.IDET_SERVER_NAME) + " " + text(step2, R.id.IDET_IP_ADDR)
				+ " " + text(step2, R.id.IDET_PORT_NUM) + " " + text(step2, R.id.IDET_USER_NAME));
		type(step2, R.id.IDET_PASSWORD, "secret");
		step2.findViewById(R.id.IDTV_FOOTER_TEXT).performClick();
		Intent toStep3 = shadowOf(step2).peekNextStartedActivity();
		ActionCameraSetupWizardSettingsActivity step3 = next(step2, ActionCameraSetupWizardSettingsActivity.class);
		// The first press has no channel name, so a toast appears and step 3/3 stays open.
		step3.findViewById(R.id.IDIV_HEADER_RIGHT).performClick();
		assertEquals("Please enter the channel name.", ShadowToast.getTextOfLatestToast());
		assertFalse(step3.isFinishing());
		type(step3, R.id.IDET_CHANNEL_NAME, "Door");
		step3.findViewById(R.id.IDIV_HEADER_RIGHT).performClick();
		// Results travel back by hand: step 3 to step 2, which then finishes, then step 2 to the
		// finder, which starts the action camera.
		shadowOf(step2).receiveResult(toStep3, shadowOf(step3).getResultCode(), null);
		assertTrue(step2.isFinishing());
		shadowOf(find).receiveResult(toStep2, shadowOf(step2).getResultCode(), null);
		assertEquals(ActionCameraActivity.class.getName(), shadowOf(find).getNextStartedActivity().getComponent().getClassName());

		// A fresh VcamProfile reads back what the wizard stored.
		VcamProfile profile = new VcamProfile(RuntimeEnvironment.getApplication());
		assertTrue(profile.isSetupWizardFinished(false));
		assertEquals("NVR-Lab 127.0.0.1 8081 nvradmin secret Door", profile.getNVRServerName() + " " + profile.getNVRServerIPAddr()
				+ " " + profile.getNVRServerPortNum() + " " + profile.getNVRServerUserName() + " " + profile.getNVRServerPassword()
				+ " " + profile.getNVRServerChannelName());
		shadowOf(grid).performItemClick(1);
		assertEquals(ActionCameraActivity.class.getName(), shadowOf(modes).getNextStartedActivity().getComponent().getClassName());
	}

	/**
	 * The NVR port held by another program and no route to the probe's address: the search steps over that
	 * port, waits out its time on the next one, ends and frees that port.
	 */
	@Test
	public void searchEndsWithoutItsPortOrARoute() throws Exception {
		// An unreachable route makes sends to this address fail at once, so the search meets no
		// route to its probe address.
		ip("route", "replace", "unreachable", "169.254.97.1/32");
		VcamPredefine.LAN_SEARCH_ADDRESS = "169.254.97.1";
		// An array so the handler lambda can count finished messages.
		int[] ends = {0};
		LocalSearchThread search = new LocalSearchThread(RuntimeEnvironment.getApplication(), new Handler(Looper.getMainLooper(), msg -> {
			if (msg.arg1 == LocalSearchThread.LST_THREAD_FINISHED) ends[0]++;
			return true;
		}));
		// Holding the NVR client port makes the search's bind there fail, so it has to go on to
		// the next port.
		try (DatagramSocket held = new DatagramSocket(LocalSearchThread.DEVICE_NVR_BCCLIENT_PORT)) {
			search.start();
			until(() -> ends[0] == 1, 10000);
			// This bind succeeds only if the search released the NAS port on finishing; the socket
			// is closed at once.
			new DatagramSocket(LocalSearchThread.DEVICE_NAS_BCCLIENT_PORT).close();
		} finally {
			// Runs even when an assertion failed, so neither the thread nor the route outlives the
			// test.
			search.enableUserAbortAndWaitToFinish(1500);
			ip("route", "del", "unreachable", "169.254.97.1/32");
		}
	}

	/** A finder reply: the 'S','e' header, then tag/length/value records given as tag, value pairs. */
	static byte[] reply(Object... records) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// A fixed 16-byte header with 'S','e' at offsets 6 and 7.
		out.writeBytes(new byte[] {0, 0, 0, 0, 0, 0, 'S', 'e', 0, 0, 1, 0, 0, 0, 0, 0});
		for (int i = 0; i < records.length; i += 2) {
			byte[] value = records[i + 1] instanceof String ? ((String) records[i + 1]).getBytes() : (byte[]) records[i + 1];
			// write(int) keeps only the low 8 bits, so tag and length take one byte each; every
			// value here is far shorter than 256 bytes.
			out.write((Integer) records[i]);
			out.write(value.length);
			out.writeBytes(value);
		}
		return out.toByteArray();
	}

	/**
	 * Gives each extra server its own loopback address; addr(2) is 127.0.0.2.
	 */
	static byte[] addr(int last) {
		return new byte[] {127, 0, 0, (byte) last};
	}

	/** Sends finder replies to the app's socket, as more servers on the LAN. */
	static void send(byte[]... replies) {
		// An unbound socket sends to the loopback address, which reaches the app because its
		// socket holds the port on all addresses.
		try (DatagramSocket lan = new DatagramSocket()) {
			for (byte[] r : replies)
				lan.send(new DatagramPacket(r, r.length, InetAddress.getLoopbackAddress(), LocalSearchThread.DEVICE_NVR_BCCLIENT_PORT));
		} catch (IOException e) {
			// Unchecked so send() can be called inside the BooleanSupplier given to until.
			throw new UncheckedIOException(e);
		}
	}

	/**
	 * The reply rules: the first record of a tag counts, unknown tags are stepped over by their length; the name
	 * is trimmed and required, the address needs 4 bytes and not 0.0.0.0, the MAC 6 bytes; the port is 4 bytes
	 * little-endian (90 1F 00 00 is 8080), else (or out of range) 80; the admin name defaults to "admin".
	 */
	@Test
	public void replyRules() throws Exception {
		// Aimed at loopback rather than the namespace; every reply checked here comes from send().
		VcamPredefine.LAN_SEARCH_ADDRESS = "127.0.0.1";
		byte[][] replies = {
				reply(2, "4.3", 1, "  Lab  ", 1, "Other", 5, addr(11), 12, MAC, 53, new byte[] {(byte) 0x90, 0x1F, 0, 0}, 11, " root "),
				reply(1, "Bare", 5, addr(12), 12, MAC),
				reply(1, "Short port", 5, addr(13), 12, MAC, 53, new byte[] {(byte) 0x90, 0x1F}),
				reply(1, "Zero port", 5, addr(14), 12, MAC, 53, new byte[4]),
				reply(1, "Short IP", 5, new byte[] {127, 0, 0}, 12, MAC),
				reply(1, "Short MAC", 5, addr(15), 12, new byte[5]),
				reply(5, addr(16), 12, MAC),
				reply(1, "   ", 5, addr(17), 12, MAC),
				reply(1, "No IP", 5, new byte[4], 12, MAC),
				reply(1, "End", 5, addr(19), 12, MAC)};
		// Keyed by address, so repeated rounds collapse and toString lists addresses in sorted
		// order.
		Map<String, String> found = new TreeMap<>();
		int[] ends = {0};
		LocalSearchThread search = new LocalSearchThread(RuntimeEnvironment.getApplication(), new Handler(Looper.getMainLooper(), msg -> {
			NVRInfo info = (NVRInfo) msg.obj;
			if (msg.arg1 != LocalSearchThread.LST_FOUND_SERVER) return true;
			found.put(info.getIPAddr(), info.getServerName() + " " + info.getPort() + " " + info.getUserName());
			// End is sent last, so each count marks one round delivered.
			if (info.getServerName().equals("End")) ends[0]++;
			return true;
		}));
		search.start();
		try {
			// sent until two full rounds reached the app's socket, which it binds when its search starts
			until(() -> {
				// Replies are resent on every poll because any sent before the search binds its
				// socket are lost.
				send(replies);
				return ends[0] >= 2;
			}, 4000);
		} finally {
			search.enableUserAbortAndWaitToFinish(1500);
		}
		// Only the five valid servers remain, each with its resolved port and admin name.
		assertEquals("{127.0.0.11=Lab 8080 root, 127.0.0.12=Bare 80 admin, 127.0.0.13=Short port 80 admin, "
				+ "127.0.0.14=Zero port 80 admin, 127.0.0.19=End 80 admin}", found.toString());
	}
}
