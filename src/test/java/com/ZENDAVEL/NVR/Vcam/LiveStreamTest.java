package com.ZENDAVEL.NVR.Vcam;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import static org.robolectric.Shadows.shadowOf;

import android.media.MediaActionSound;
import android.media.MediaCodecInfo;
import android.media.MediaCrypto;
import android.media.MediaFormat;
import android.util.Base64;
import android.view.Surface;
import android.view.View;
import android.widget.TextView;

import com.ZENDAVEL.NVR.Vcam.Data.VcamProfile;
import com.ZENDAVEL.NVR.Vcam.InputStream.RawDataInputStream;
import com.ZENDAVEL.NVR.Vcam.QueueInputStream.MjpegQueueInputStream;
import com.ZENDAVEL.NVR.Vcam.QueueInputStream.MuLawQueueInputStream;
import com.ZENDAVEL.NVR.Vcam.StreamingInfo.AudioInfo;
import com.ZENDAVEL.NVR.Vcam.StreamingInfo.VideoInfo;
import com.ZENDAVEL.NVR.Vcam.Transfer.G711;
import com.ZENDAVEL.NVR.Vcam.Transfer.RotateNV21;
import com.ZENDAVEL.NVR.Vcam.Transfer.TransferNV21ToH264;
import com.ZENDAVEL.NVR.Vcam.Transfer.TransferPCMToAACLC;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Proxy;
import java.net.ConnectException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDisplay;
import org.robolectric.shadows.ShadowMediaActionSound;
import org.robolectric.shadows.ShadowMediaCodec;

/**
 * IP-camera mode: Record starts the phone's HTTP server, and viewers read the live streams from
 * the address and port the app reports.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {CameraHost.HostCamera.class, CameraHost.HostCodec.class})
public class LiveStreamTest extends ServerCase {
	@Before
	public void openCamera() throws IOException {
		open();
	}

	@Test
	public void recordServesOnThePhonesAddressWithBeepsAndClientLabelUntilRecordAgain() throws Exception {
		record();
		assertEquals(1, ShadowMediaActionSound.getPlayCount(MediaActionSound.START_VIDEO_RECORDING));
		StreamClient client = CameraHost.streaming(FRAME, () -> {
			StreamClient viewer = get("/qvideo", null);
			read(viewer, 2);
			return viewer;
		});
		CameraHost.idle(100);
		TextView clientLabel = mActivity.findViewById(R.id.IDTV_NVR_SERVER_IP_ADDRESS);
		assertEquals(View.VISIBLE, clientLabel.getVisibility());
		assertEquals(address(), clientLabel.getText().toString());
		assertNotNull(mActivity.findViewById(R.id.IDIV_RECORD).getAnimation());

		client.close();
		CameraHost.streaming(FRAME, () -> {
			Thread.sleep(500);
			return null;
		});
		assertEquals(View.GONE, clientLabel.getVisibility());
		assertNull(mActivity.findViewById(R.id.IDIV_RECORD).getAnimation());

		record();
		assertEquals(1, ShadowMediaActionSound.getPlayCount(MediaActionSound.STOP_VIDEO_RECORDING));
		try {
			get("/vcamtest", null).close();
			fail("the server still listens");
		} catch (ConnectException expected) {
		}
	}

	@Test
	public void qvideoPartsAreJpegsOfTheCameraFrames() throws Exception {
		long start = System.currentTimeMillis() / 1000;
		record();
		List<StreamClient.Part> parts = parts("/qvideo", 2);
		StreamClient.Part first = parts.get(0);
		assertEquals("image/jpeg", first.get("content-type"));
		long timestamp = Long.parseLong(first.get("timestamp"));
		assertTrue(timestamp >= start && timestamp <= System.currentTimeMillis() / 1000);
		// The back camera is mounted at 90 degrees, so the frame is turned upright: the left half
		// is now the top.
		assertEquals("480x640 0", first.get("resolution", "rotation"));
		assertEquals("480x640 WW/BB", picture(first.mData));
		assertNull(parts.get(1).mHeaders.get("resolution"));
		assertNotNull(parts.get(1).mHeaders.get("timestamp"));
	}

	/** The picture of the first /qvideo part of one Record. */
	private String recordedPicture() throws Exception {
		record();
		String picture = picture(parts("/qvideo", 1).get(0).mData);
		record();
		return picture;
	}

	@Test
	public void framesTurnByCameraFacingMountingScreenAndRotationSetting() throws Exception {
		// Screen turned a quarter: the back camera's frame is already upright.
		shadowOf(ShadowDisplay.getDefaultDisplay()).setRotation(Surface.ROTATION_90);
		CameraHost.surfaceCreated(mActivity);
		assertEquals("640x480 WB/WB", recordedPicture());
		// The front camera's frame is also turned half round, unless counterclockwise is set.
		mActivity.findViewById(R.id.IDIV_SWITCH_CAMERA).performClick();
		assertEquals("640x480 BW/BW", recordedPicture());
		shadowOf(ShadowDisplay.getDefaultDisplay()).setRotation(Surface.ROTATION_0);
		CameraHost.surfaceCreated(mActivity);
		assertEquals("480x640 WW/BB", recordedPicture());
		mActivity.findViewById(R.id.IDIV_SCREEN_ROTATION).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		assertEquals("480x640 BB/WW", recordedPicture());
	}

	@Test
	public void qvstreamStartsWithSpsAndPpsAlsoForALateViewer() throws Exception {
		record();
		List<List<StreamClient.Part>> viewers = CameraHost.streaming(FRAME, () -> {
			try (StreamClient first = get("/qvstream", null)) {
				List<StreamClient.Part> early = read(first, 3);
				try (StreamClient late = get("/qvstream", null)) {
					return List.of(early, read(late, 2));
				}
			}
		});
		for (List<StreamClient.Part> parts : viewers) {
			assertEquals("video/avc 480x640", parts.get(0).get("content-type", "resolution"));
			assertEquals(0x67, parts.get(0).mData[4]);
			assertEquals(0x68, parts.get(0).mData[12]);
		}
		// The encoder's frame carries the camera frame's first luma bytes: white.
		byte[] frame = viewers.get(0).get(1).mData;
		assertArrayEquals(new byte[] {0, 0, 0, 1}, java.util.Arrays.copyOf(frame, 4));
		assertEquals((byte) 235, frame[5]);
	}

	/** The viewer's stream ends at once when the encoder fails a frame, or its start (no frame needed). */
	@Test
	public void anH264EncoderFailingToEncodeOrToStartEndsEachViewerAndLeavesNoWorkerRunning() throws Exception {
		Set<Thread> before = Thread.getAllStackTraces().keySet();
		for (boolean atStart : new boolean[] {false, true}) {
			ShadowMediaCodec.addEncoder("OMX.host.avc.encoder", new ShadowMediaCodec.CodecConfig(1 << 20, 1024, new ShadowMediaCodec.CodecConfig.Codec() {
				@Override
				public void onConfigured(MediaFormat format, Surface surface, MediaCrypto crypto, int flags) {
					if (atStart) throw new IllegalArgumentException("unsupported size");
				}

				@Override
				public void process(ByteBuffer in, ByteBuffer out) {
					throw new IllegalStateException("encoder failed");
				}
			}));
			record();
			for (int viewer = 0; viewer < 2; viewer++)
				assertNull(CameraHost.streaming(atStart ? null : FRAME, () -> {
					try (StreamClient client = get("/qvstream", null)) {
						return client.part();
					}
				}));
			record();
		}
		Thread.sleep(200);
		assertEquals(0, Thread.getAllStackTraces().keySet().stream()
				.filter(t -> !before.contains(t) && t.getClass().getSimpleName().equals("ImageThread")).count());
	}

	@Test
	public void qaudioIsMuLawOfTheMicrophoneAndQastreamIsAacInAdts() throws Exception {
		record();
		List<StreamClient.Part> muLaw = parts("/qaudio", 2);
		assertEquals("audio/x-wav 8000 1 16", muLaw.get(0).get("content-type", "samplerate", "channelnumbers", "bitspersecond"));
		assertNull(muLaw.get(1).mHeaders.get("samplerate"));
		assertArrayEquals(MU_LAW, java.util.Arrays.copyOf(muLaw.get(1).mData, MU_LAW.length));

		List<StreamClient.Part> aac = parts("/qastream", 2);
		assertEquals("audio/mp4a-latm 8000", aac.get(0).get("content-type", "samplerate"));
		for (StreamClient.Part part : aac) {
			byte[] adts = part.mData;
			assertEquals(0xFFF1, ((adts[0] & 0xFF) << 8) | (adts[1] & 0xFF));
			// AAC-LC (profile 1), 8000 Hz (index 11), mono, and the frame length with the header.
			assertEquals(1, (adts[2] & 0xC0) >> 6);
			assertEquals(11, (adts[2] & 0x3C) >> 2);
			assertEquals(1, ((adts[2] & 1) << 2) | ((adts[3] & 0xC0) >> 6));
			assertEquals(adts.length, ((adts[3] & 3) << 11) | ((adts[4] & 0xFF) << 3) | ((adts[5] & 0xE0) >> 5));
			// The encoder's config is no frame: each frame is made from the microphone's PCM.
			assertArrayEquals(new byte[] {0, 0, (byte) 0xE8, 0x03}, java.util.Arrays.copyOfRange(adts, 7, 11));
		}
	}

	@Test
	public void qvstreamUsesTheEncoderWhoseColorFormatWasChosenWithUFirst() throws Exception {
		// A Qualcomm (NV12) encoder is chosen for its format, though a planar one is the default for H.264.
		CameraHost.encoder("OMX.qcom.video.encoder.avc", MediaCodecInfo.CodecCapabilities.COLOR_QCOM_FormatYUV420SemiPlanar);
		CameraHost.encoder("OMX.other.avc.encoder", MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar);
		byte[] frame = FRAME.clone();
		for (int v = 640 * 480; v < frame.length; v += 2) frame[v] = 64;
		record();
		List<StreamClient.Part> parts = CameraHost.streaming(frame, () -> {
			try (StreamClient client = get("/qvstream", null)) {
				return read(client, 2);
			}
		});
		// The frame's first chroma byte after the 16 luma bytes is U (128), not V.
		assertEquals((byte) 128, parts.get(1).mData[21]);
	}

	@Test
	public void encodersThatRejectTheFormatDoNotStart() {
		Object listener = Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {
				TransferNV21ToH264.OnTransferNV21ToH264Listener.class, TransferPCMToAACLC.OnTransferPCMToAACLCListener.class}, (p, m, a) -> null);
		TransferNV21ToH264 video = new TransferNV21ToH264((TransferNV21ToH264.OnTransferNV21ToH264Listener) listener);
		video.setVideoInfo(0, 3840, 2160, 15, 8000000);
		TransferPCMToAACLC audio = new TransferPCMToAACLC((TransferPCMToAACLC.OnTransferPCMToAACLCListener) listener);
		audio.setAudioInfo(48000, 1);
		for (int i = 0; i < 2; i++) {
			assertFalse(video.startAvcEncoder());
			assertFalse(audio.startAACEncoder());
		}
	}

	@Test
	public void rotateTurnsHalfRoundAsInvertAndThreeQuartersAsInvertedQuarterTurn() {
		byte[] frame = new byte[6 * 4 * 3 / 2];
		for (int i = 0; i < frame.length; i++) frame[i] = (byte) i;
		assertArrayEquals(RotateNV21.invert(frame, 6, 4), RotateNV21.rotate(frame, 6, 4, 180));
		assertArrayEquals(RotateNV21.invert(RotateNV21.rotate(frame, 6, 4, 90), 4, 6), RotateNV21.rotate(frame, 6, 4, 270));
	}

	@Test
	public void vcamtestAndUtctimeAnswerWithTheWebServerCredentialsAndUnknownPathsGet501() throws Exception {
		VcamProfile profile = profile();
		profile.setWebServerUserName("admin");
		profile.setWebServerPassword("secret");
		profile.commit();
		record();
		for (String path : new String[] {"/vcamtest", "/utctime"}) {
			for (String wrong : new String[] {null, basic("admin:wrong")}) {
				try (StreamClient client = get(path, wrong)) {
					assertEquals(401, client.mStatus);
					assertEquals("Basic realm=\"Vcam\"", client.mHeaders.get("www-authenticate"));
				}
			}
		}
		try (StreamClient client = get("/vcamtest", basic("admin:secret"))) {
			assertEquals(200, client.mStatus);
			assertTrue(client.body().startsWith("Vcam"));
		}
		try (StreamClient client = get("/utctime", basic("admin:secret"))) {
			assertEquals(200, client.mStatus);
			SimpleDateFormat utc = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
			utc.setTimeZone(TimeZone.getTimeZone("UTC"));
			assertTrue(Math.abs(utc.parse(client.body()).getTime() - System.currentTimeMillis()) < 5000);
		}
		try (StreamClient client = get("/index.html", basic("admin:secret"))) {
			assertEquals(501, client.mStatus);
		}
	}

	@Test
	public void credentialsAreAskedOnlyWhenUserAndPasswordAreBothSetAndMatchAsUtf8() throws Exception {
		String[][] open = {{"admin", ""}, {"", "secret"}};
		for (String[] credentials : open) {
			VcamProfile profile = profile();
			profile.setWebServerUserName(credentials[0]);
			profile.setWebServerPassword(credentials[1]);
			profile.commit();
			record();
			try (StreamClient client = get("/vcamtest", null)) {
				assertEquals(200, client.mStatus);
			}
			record();
		}
		VcamProfile profile = profile();
		profile.setWebServerUserName("admin");
		profile.setWebServerPassword("pässwörd");
		profile.commit();
		record();
		String latin1 = "Basic " + Base64.encodeToString("admin:pässwörd".getBytes(StandardCharsets.ISO_8859_1), Base64.NO_WRAP);
		String lowerCase = basic("admin:pässwörd").replace("Basic", "basic");
		for (String authorization : new String[] {latin1, lowerCase}) {
			try (StreamClient client = get("/vcamtest", authorization)) {
				assertEquals(401, client.mStatus);
			}
		}
		try (StreamClient client = get("/vcamtest", basic("admin:pässwörd"))) {
			assertEquals(200, client.mStatus);
		}
	}

	@Test
	public void serverStartsAgainOnTheNewAddressWhenItsAddressGoesAway() throws Exception {
		String phone = address();
		// Record starts while the phone is on the loopback network.
		CameraHost.onNetwork(mActivity, "127.0.0.1");
		record();
		try (StreamClient client = new StreamClient("127.0.0.1", mPort, "/vcamtest", null)) {
			assertEquals(200, client.mStatus);
		}
		// The loopback address is never the phone's, so after a change it has gone away.
		CameraHost.networkChanged();
		assertEquals(phone, address());
		try (StreamClient client = get("/vcamtest", null)) {
			assertEquals(200, client.mStatus);
		}
		try {
			new StreamClient("127.0.0.1", mPort, "/vcamtest", null).close();
			fail("the server still listens on the address that went away");
		} catch (ConnectException expected) {
		}
	}

	@Test
	public void g711EncodesTheTableValues() {
		for (int i = 0; i < PCM.length; i++) assertEquals(MU_LAW[i], G711.linear2ulaw(PCM[i]));
		// Every code's reconstruction value from the G.711 table encodes back to that code
		// (0x7F is negative zero, which encodes as positive zero 0xFF).
		for (int code = 0; code < 256; code++) {
			int u = ~code & 0xFF;
			int magnitude = ((((u & 0x0F) << 3) + 0x84) << ((u & 0x70) >> 4)) - 0x84;
			short linear = (short) ((u & 0x80) != 0 ? -magnitude : magnitude);
			assertEquals(code == 0x7F ? (byte) 0xFF : (byte) code, G711.linear2ulaw(linear));
		}
	}

	@Test
	public void partHeadersCarryResolutionRotationAndFormatOnTheFirstPartOnly() throws IOException {
		String[] degrees = {"0", "90", "180", "270", "0"};
		for (int rotation = 0; rotation < 5; rotation++) {
			MjpegQueueInputStream stream = new MjpegQueueInputStream(null);
			VideoInfo info = new VideoInfo(0, 320, 240, 17, rotation, rotation == 1, 25.5, 121.5, 10.0);
			info.mTimestamp = 1700000000999L;
			for (int i = 1; i <= 3; i++) stream.onCameraVideoTransform(new byte[] {(byte) i}, info);
			String location = rotation == 1 ? "Altitude: 10.0\r\nLatitude: 25.5\r\nLongitude: 121.5\r\n" : "";
			String parts = "\r\n--Vcam\r\nContent-Type: image/jpeg\r\nTimestamp: 1700000000\r\nResolution: 320x240\r\n"
					+ "Rotation: " + degrees[rotation] + "\r\n" + location + "Content-Length: 1\r\n\r\n\u0001"
					+ "\r\n--Vcam\r\nContent-Type: image/jpeg\r\nTimestamp: 1700000000\r\n" + location
					+ "Content-Length: 1\r\n\r\n\u0002";
			assertEquals(parts, read(stream, parts.length()));
		}
		// Stereo and 8-bit PCM are named by their AudioFormat codes (12 and 3).
		int[][] formats = {{16, 2, 1, 16}, {12, 3, 2, 8}};
		for (int[] format : formats) {
			MuLawQueueInputStream stream = new MuLawQueueInputStream(null);
			AudioInfo info = new AudioInfo(16000, format[0], format[1]);
			info.mTimestamp = 1700000000999L;
			for (int i = 1; i <= 2; i++) stream.onCameraAudioTransform(new byte[] {(byte) i}, info);
			String part = "\r\n--Vcam\r\nContent-Type: audio/x-wav\r\nTimestamp: 1700000000\r\nSampleRate: 16000\r\n"
					+ "ChannelNumbers: " + format[2] + "\r\nBitsPerSecond: " + format[3] + "\r\nContent-Length: 1\r\n\r\n\u0001";
			assertEquals(part, read(stream, part.length()));
		}
	}

	@Test
	public void readsEndWhenTheStreamIsAbortedWhileOneWaits() throws IOException {
		RawDataInputStream stream = new RawDataInputStream();
		CompletableFuture.runAsync(stream::abort, CompletableFuture.delayedExecutor(200, TimeUnit.MILLISECONDS));
		assertEquals(-1, stream.read());
		assertEquals(-1, stream.read(new byte[1]));
	}

	/** length bytes of stream; the test pushes more than it expects, so a read never waits. */
	private static String read(InputStream stream, int length) throws IOException {
		byte[] data = new byte[length];
		for (int n = 0; n < length; ) n += stream.read(data, n, length - n);
		return new String(data, StandardCharsets.ISO_8859_1);
	}
}
