/*
 * Robolectric tests that drive ActionCameraActivity through CameraHost against a local NVR server
 * (NvrServerStandIn) on the loopback address. Each test starts recording with the Record button
 * and feeds zero-filled NV21 preview frames while it polls. It then checks what the server saw:
 * the channel slots, and each push with its headers and first part. setUp stores the server
 * address, credentials, channel name and web-server account in VcamProfile and adds one camera.
 */
package com.ZENDAVEL.NVR.Vcam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.ZENDAVEL.NVR.Vcam.Activity.ActionCameraActivity;
import com.ZENDAVEL.NVR.Vcam.Data.VcamPredefine;
import com.ZENDAVEL.NVR.Vcam.Data.VcamProfile;
import com.ZENDAVEL.NVR.Vcam.Service.HttpClientService;
import com.ZENDAVEL.common.Function.DeviceUuidFunc;

import java.net.InetAddress;
import java.time.Duration;
import java.util.Locale;
import java.util.Map;
import java.util.function.BooleanSupplier;

import nvr.NvrServerStandIn;
import nvr.NvrServerStandIn.Push;
import nvr.NvrServerStandIn.Slot;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

/** The action camera against the NVR server stand-in on 127.0.0.1: login, channel, video and audio push. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = CameraHost.HostCamera.class)
public class ActionCameraTest {
	/**
	 * A 640x480 NV21 frame: a 307200-byte luma plane plus 153600 bytes of interleaved chroma,
	 * 460800 bytes in all.
	 */
	static final byte[] NV21 = new byte[640 * 480 * 3 / 2];
	NvrServerStandIn mNvr;
	int mPort;
	VcamProfile mProfile = new VcamProfile(RuntimeEnvironment.getApplication());
	HttpClientService mService;

	void nvr(int port) throws Exception {
		mNvr = new NvrServerStandIn(Map.of("admin", "secret", "guest", "se?ret"), 3, "NVR-Lab");
		// listen returns the port actually bound; setUp passes 0, and failedPushIsRetried passes
		// the saved port to reopen on it.
		mPort = mNvr.listen(InetAddress.getLoopbackAddress(), port);
	}

	@Before
	public void setUp() throws Exception {
		VcamPredefine.SUPPORT_ACTION_CAMERA = true;
		nvr(0);
		mProfile.setNVRServerIPAddr("127.0.0.1");
		mProfile.setNVRServerPortNum(mPort);
		mProfile.setNVRServerUserName("admin");
		mProfile.setNVRServerPassword("secret");
		mProfile.setNVRServerChannelName("Door");
		mProfile.setWebServerUserName("cam");
		mProfile.setWebServerPassword("campw");
		mProfile.commit();
		CameraHost.addCameras(1);
		mService = CameraHost.bindable(HttpClientService.class);
	}

	@After
	public void tearDown() throws Exception {
		mNvr.close();
		// The static flag outlives the test, so it is set back to false here.
		VcamPredefine.SUPPORT_ACTION_CAMERA = false;
	}

	/** Waits until done, while the camera delivers preview frames. */
	static void until(BooleanSupplier done) throws Exception {
		// Each poll first delivers a frame, so the camera keeps producing data while the condition
		// is awaited, up to a 15000 limit.
		LanSearchTest.until(() -> {
			CameraHost.frame(NV21);
			return done.getAsBoolean();
		}, 15000);
	}

	static Activity record() {
		Activity camera = CameraHost.start(ActionCameraActivity.class, new Intent(RuntimeEnvironment.getApplication(), ActionCameraActivity.class));
		camera.findViewById(R.id.IDIV_RECORD).performClick();
		return camera;
	}

	/** The latest push of the type (0 video, 1 audio) that brought parts, or null. */
	Push push(int type) {
		// Reads mPushes under its own monitor, newest entry first, skipping pushes whose mCount is
		// still 0.
		synchronized (mNvr.mPushes) {
			for (int i = mNvr.mPushes.size() - 1; i >= 0; i--)
				if (mNvr.mPushes.get(i).mType == type && mNvr.mPushes.get(i).mCount > 0) return mNvr.mPushes.get(i);
		}
		return null;
	}

	static String head(Push push, String... headers) {
		StringBuilder text = new StringBuilder();
		for (String header : headers) text.append(push.mParts.get(0).mHeaders.get(header)).append(' ');
		byte[] data = push.mParts.get(0).mData;
		// %02X prints a byte as its unsigned value, so 0xFF appears as FF, and hex output is not
		// localized, which keeps this stable under the Persian default locale.
		return text.append(String.format("%02X%02X", data[0], data[1])).toString();
	}

	static String label(Activity camera) {
		return ((TextView) camera.findViewById(R.id.IDTV_NVR_SERVER_IP_ADDRESS)).getText().toString();
	}

	static boolean recording(Activity camera) {
		ImageView record = camera.findViewById(R.id.IDIV_RECORD);
		// The record button shows btn_stop_record only while recording.
		return shadowOf(record.getDrawable()).getCreatedFromResId() == R.drawable.btn_stop_record;
	}

	/**
	 * Record logs in, takes the first free channel with the channel and web-server settings, and pushes MJPEG;
	 * the microphone pushes mu-law and stops it; Record again stops the push and disables the channel's recording.
	 * Headers keep ASCII digits in a Persian locale, the Basic credentials use the standard Base64 alphabet, and a
	 * reconnect replaces the video push even after a stale finish report.
	 */
	@Test
	public void recordPushesMjpegAndMuLaw() throws Exception {
		// The locale is set before the activity starts, so every header the app formats uses it.
		Locale.setDefault(new Locale("fa"));
		mProfile.setNVRServerUserName("guest");
		mProfile.setNVRServerPassword("se?ret");
		mProfile.commit();
		Activity camera = record();
		until(() -> push(0) != null);
		Push video = push(0);
		// The header is compared as an exact string for the guest credentials set above.
		assertEquals("Basic Z3Vlc3Q6c2U/cmV0", video.mHeaders.get("Authorization"));
		assertEquals("127.0.0.1 - CH 1", label(camera));
		Slot slot = mNvr.mSlots[0];
		// The slot must carry this device's UUID from DeviceUuidFunc, the channel and web-server
		// settings, format 0 for MJPEG and recording turned on.
		assertEquals(DeviceUuidFunc.getUUID(camera) + " Door cam campw 0 true",
				slot.mUid + " " + slot.mName + " " + slot.mAccount + " " + slot.mPassword + " " + slot.mRecfmt + " " + slot.mRecording);
		// mCh 0 is the slot labelled CH 1. The Resolution header swaps width and height against
		// the 640x480 frames, and FFD8 is the JPEG start-of-image marker.
		assertEquals("0 image/jpeg 480x640 FFD8", video.mCh + " " + head(video, "Content-Type", "Resolution"));

		View microphone = camera.findViewById(R.id.IDIV_MICROPHONE);
		assertEquals(View.VISIBLE, microphone.getVisibility());
		microphone.performClick();
		until(() -> push(1) != null);
		Push audio = push(1);
		// silence is FF in mu-law
		assertEquals("0 audio/x-wav 8000 FFFF", audio.mCh + " " + head(audio, "Content-Type", "SampleRate"));
		microphone.performClick();
		until(() -> audio.mClosed);
		// Stopping audio must leave the video push open.
		assertFalse(video.mClosed);
		// An earlier video push, aborted by a restart, reports its end late; a reconnect still ends the running one.
		mService.onHttpPostFinished(HttpClientService.HTTP_CLIENT_POST_MJPEG);
		CameraHost.onNetwork(camera, "127.0.0.1");
		CameraHost.networkChanged();
		// The reconnect must close the old video push and open a new one, so push(0) returns a
		// different object.
		until(() -> video.mClosed && push(0) != video);

		camera.findViewById(R.id.IDIV_RECORD).performClick();
		// A second Record click ends the push, and the server sees the slot's recording turned
		// off.
		until(() -> video.mClosed && !slot.mRecording);
		assertFalse(recording(camera));
	}

	/** With H.264 chosen the video goes as H.264 (SPS first) and the microphone pushes AAC in ADTS frames. */
	@Test
	public void recordPushesH264AndAac() throws Exception {
		mProfile.setVideoStreamingTypeIndex(false, VcamPredefine.VIDEO_STREAMING_TYPE_H264);
		// Committed before record(), so the activity reads the H.264 choice when it starts.
		mProfile.commit();
		CameraHost.encoders();
		Activity camera = record();
		until(() -> push(0) != null);
		// The H.264 push starts with bytes 00 00, and the slot records format 2.
		assertEquals("video/avc 0000 2", head(push(0), "Content-Type") + " " + mNvr.mSlots[0].mRecfmt);
		// Byte 4 follows a four-byte start code; 0x67 is the NAL header of a sequence parameter
		// set.
		assertEquals(0x67, push(0).mParts.get(0).mData[4]);
		camera.findViewById(R.id.IDIV_MICROPHONE).performClick();
		until(() -> push(1) != null);
		// FFF1 is the ADTS sync word with the MPEG-4 and no-CRC bits set.
		assertEquals("audio/mp4a-latm FFF1", head(push(1), "Content-Type"));
		camera.findViewById(R.id.IDIV_RECORD).performClick();
		until(() -> push(0).mClosed && push(1).mClosed);
	}

	/** A wrong password, then a server with no free channel: each stops recording with its toast. */
	@Test
	public void loginAndChannelFailuresStopRecording() throws Exception {
		mProfile.setNVRServerPassword("wrong");
		mProfile.commit();
		Activity camera = record();
		until(() -> "Incorrect user name or password.".equals(ShadowToast.getTextOfLatestToast()));
		// Login fails, so the button returns to the record icon.
		assertFalse(recording(camera));

		mProfile.setNVRServerPassword("secret");
		mProfile.commit();
		// Every slot goes to another device's id, so none is free and none holds this device's id.
		for (Slot slot : mNvr.mSlots) {
			slot.mAssigned = true;
			slot.mUid = "other-camera";
		}
		camera.findViewById(R.id.IDIV_RECORD).performClick();
		until(() -> "No channel is available on the server.".equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(recording(camera));
		// Neither attempt got past login or channel selection, so the server never received a
		// push.
		assertTrue(mNvr.mPushes.isEmpty());
	}

	/** A push that fails (the server restarts) is retried after 10 s: login, channel and push again. */
	@Test
	public void failedPushIsRetried() throws Exception {
		Activity camera = record();
		until(() -> push(0) != null);
		Push first = push(0);
		mNvr.close();
		// the port is free once the stand-in's accepting thread has seen the close
		LanSearchTest.until(() -> {
			try {
				// Reopens on the port the profile points at; nvr throws while the port is still
				// taken, so the lambda is retried.
				nvr(mPort);
				return true;
			} catch (Exception e) {
				return false;
			}
		}, 5000);
		LanSearchTest.until(() -> {
			CameraHost.frame(NV21);
			// Advances the main looper one second per poll, so the 10-second retry delay passes
			// during polling.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
			return push(0) != null;
		}, 15000);
		// The first push must be closed, while the activity keeps recording on the same channel
		// label.
		assertTrue(first.mClosed);
		assertTrue(recording(camera));
		assertEquals("127.0.0.1 - CH 1", label(camera));
	}

	/**
	 * The channel choice: the first free slot when none holds this device's id; the slot holding it, before any
	 * free one, when the app starts again, as the device id stays the same.
	 */
	@Test
	public void ownChannelFirstElseFirstFree() throws Exception {
		// Slot 0 belongs to another device, which leaves slot 1 as the first free one.
		mNvr.mSlots[0].mAssigned = true;
		mNvr.mSlots[0].mUid = "other-camera";
		Activity camera = record();
		until(() -> push(0) != null);
		assertEquals("127.0.0.1 - CH 2", label(camera));
		camera.findViewById(R.id.IDIV_RECORD).performClick();

		// A fresh Slot frees slot 0, yet the next recording must still choose slot 1.
		mNvr.mSlots[0] = new Slot();
		Activity again = record();
		// Two pushes are expected: the first run's and the new one, which must already carry
		// parts.
		until(() -> mNvr.mPushes.size() == 2 && push(0).mCount > 0);
		assertEquals("127.0.0.1 - CH 2", label(again));
		// mCh is zero-based, so 1 is the slot labelled CH 2.
		assertEquals(1, push(0).mCh);
	}
}
