/*
 * Base for tests that run the IP-camera screen with its HTTP server. open installs CameraHost's
 * cameras, encoders and microphone and binds HttpServerService. It then takes a free port and
 * commits it to the profile before the activity starts. get and parts connect a StreamClient to
 * the address the screen shows and that port, and read checks the multipart header before
 * collecting parts. stopService destroys the service after each test. PCM, MU_LAW, FRAME and
 * picture supply the expected audio codes and frame layout that subclasses compare against.
 */
package com.ZENDAVEL.NVR.Vcam;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.util.Base64;
import android.widget.TextView;

import com.ZENDAVEL.NVR.Vcam.Activity.IPCameraActivity;
import com.ZENDAVEL.NVR.Vcam.Data.VcamProfile;
import com.ZENDAVEL.NVR.Vcam.Service.HttpServerService;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

import org.junit.After;
import org.robolectric.RuntimeEnvironment;

/**
 * The IP-camera screen on the host's camera, encoders and microphone, with a free port for its
 * server, and a viewer that reads from the address and port the app reports.
 */
abstract class ServerCase {
	/** The microphone's samples and their G.711 mu-law codes from the standard's table. */
	static final short[] PCM = {0, 1000, -1000, 32767, -32768};
	/**
	 * Paired with PCM by index: MU_LAW[i] is the expected code for PCM[i].
	 */
	static final byte[] MU_LAW = {(byte) 0xFF, (byte) 0xCE, 0x4E, (byte) 0x80, 0x00};
	/** A 640x480 frame, white on the left, black on the right. */
	static final byte[] FRAME = CameraHost.nv21(640, 480, 235, 16);

	IPCameraActivity mActivity;
	private HttpServerService mService;
	int mPort;

	/** Starts the IP-camera screen as the app does, with the profile as the test has set it. */
	void open() throws IOException {
		open(new Intent(RuntimeEnvironment.getApplication(), IPCameraActivity.class)
				.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
	}

	/** Starts the IP-camera screen from intent on the host's cameras, encoders, microphone and bound service. */
	void open(Intent intent) throws IOException {
		CameraHost.addCameras(2);
		CameraHost.encoders();
		CameraHost.microphone(PCM);
		mService = CameraHost.bindable(HttpServerService.class);
		// Port 0 lets the OS pick a free port. The socket is closed at once so that the app's
		// server can bind that port.
		try (ServerSocket socket = new ServerSocket(0)) {
			mPort = socket.getLocalPort();
		}
		// Committed before the activity starts, so its server uses the port the test will connect
		// to.
		VcamProfile profile = profile();
		profile.setWebServerPortNum(mPort);
		profile.commit();
		mActivity = CameraHost.start(IPCameraActivity.class, intent);
	}

	/** The system destroys the unbound service when the test's process part ends. */
	@After
	public void stopService() {
		// mService is null when the test never called open.
		if (mService != null) mService.onDestroy();
	}

	static VcamProfile profile() {
		return new VcamProfile(RuntimeEnvironment.getApplication());
	}

	void record() {
		mActivity.findViewById(R.id.IDIV_RECORD).performClick();
		// Runs 100 ms of queued work, so the click has taken effect before the test looks.
		CameraHost.idle(100);
	}

	/** The phone's address as its screen shows it. */
	String address() {
		return ((TextView) mActivity.findViewById(R.id.IDTV_IP_ADDRESS)).getText().toString();
	}

	StreamClient get(String path, String authorization) throws IOException {
		return new StreamClient(address(), mPort, path, authorization);
	}

	/** The first count parts of path, read while the camera delivers FRAME. */
	List<StreamClient.Part> parts(String path, int count) throws Exception {
		// CameraHost.streaming feeds FRAME while the callable runs. The try-with-resources closes
		// the client inside the callable, before the frames stop.
		return CameraHost.streaming(FRAME, () -> {
			try (StreamClient client = get(path, null)) {
				return read(client, count);
			}
		});
	}

	static List<StreamClient.Part> read(StreamClient client, int count) throws IOException {
		assertEquals(200, client.mStatus);
		assertEquals("multipart/x-mixed-replace;boundary=Vcam", client.mHeaders.get("content-type"));
		List<StreamClient.Part> parts = new ArrayList<>();
		while (parts.size() < count) parts.add(client.part());
		return parts;
	}

	static String basic(String credentials) {
		// NO_WRAP keeps the Base64 text on one line, because a line break would end the header.
		return "Basic " + Base64.encodeToString(credentials.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
	}

	/**
	 * The size of the decoded JPEG and its quarters, top row / bottom row: W white, B black, ?
	 * other; "480x640 WW/BB" is white on top.
	 */
	static String picture(byte[] jpeg) throws IOException {
		BufferedImage image = ImageIO.read(new ByteArrayInputStream(jpeg));
		StringBuilder picture = new StringBuilder(image.getWidth() + "x" + image.getHeight() + " ");
		for (int i = 0; i < 4; i++) {
			// Samples the centre of each quarter: x is 1/4 or 3/4 of the width and y is 1/4 or 3/4
			// of the height, row by row. For 640x480, i = 3 gives (480, 360). The low byte is
			// blue, which equals the luma for white and black pixels.
			int luma = image.getRGB((i % 2 * 2 + 1) * image.getWidth() / 4, (i / 2 * 2 + 1) * image.getHeight() / 4) & 0xFF;
			picture.append(i == 2 ? "/" : "").append(luma > 200 ? 'W' : luma < 50 ? 'B' : '?');
		}
		return picture.toString();
	}
}
