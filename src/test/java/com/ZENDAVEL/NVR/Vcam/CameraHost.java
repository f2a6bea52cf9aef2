package com.ZENDAVEL.NVR.Vcam;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.hardware.Camera;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;

import java.nio.ByteBuffer;
import java.time.Duration;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaCodecList;
import org.robolectric.shadows.ShadowSurfaceView;

/**
 * The host's part for the camera screens: the phone's cameras, the bound local service and the
 * preview surface, as a device provides them. Everything else is the app's own code.
 */
public class CameraHost {

	/** The device's camera driver: remembers the camera the app opened, so the host can deliver its frames. */
	@Implements(Camera.class)
	public static class HostCamera extends ShadowCamera {
		public static Camera sOpened;

		@Implementation
		protected static Camera open(int cameraId) {
			return sOpened = ShadowCamera.open(cameraId);
		}
	}

	/** Delivers one preview frame from the open camera, as the driver does. */
	public static void frame(byte[] nv21) {
		shadowOf(HostCamera.sOpened).invokePreviewCallback(nv21);
	}

	/**
	 * Adds the device's encoders. H.264: semi-planar frames in, Annex-B units out (SPS and PPS before the first
	 * frame, an IDR frame every 15th), each carrying the frame's first 64 bytes. AAC: one raw frame out per PCM
	 * buffer, carrying its first 64 bytes.
	 */
	public static void addEncoders() {
		String avc = MediaFormat.MIMETYPE_VIDEO_AVC;
		ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName("host.avc.encoder").setIsEncoder(true)
				.setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder().setIsEncoder(true)
						.setMediaFormat(MediaFormat.createVideoFormat(avc, 640, 480))
						.setColorFormats(new int[] {MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar}).build())
				.build());
		int[] frames = {0};
		ShadowMediaCodec.addEncoder(avc, new ShadowMediaCodec.CodecConfig(1 << 20, 1024, (in, out) -> {
			if (frames[0] == 0) out.put(new byte[] {0, 0, 0, 1, 0x67, 0x42, 0, 0x1E, 0, 0, 0, 1, 0x68, (byte) 0xCE, 0x38, (byte) 0x80});
			out.put(new byte[] {0, 0, 0, 1, (byte) (frames[0]++ % 15 == 0 ? 0x65 : 0x41)});
			copy64(in, out);
		}));
		ShadowMediaCodec.addEncoder(MediaFormat.MIMETYPE_AUDIO_AAC, new ShadowMediaCodec.CodecConfig(8192, 1024, CameraHost::copy64));
	}

	private static void copy64(ByteBuffer in, ByteBuffer out) {
		byte[] head = new byte[Math.min(64, in.remaining())];
		in.get(head);
		out.put(head);
	}

	/** Adds the phone's cameras: back first, then front when count is 2. */
	public static void addCameras(int count) {
		for (int i = 0; i < count; i++) {
			Camera.CameraInfo info = new Camera.CameraInfo();
			info.facing = i == 0 ? Camera.CameraInfo.CAMERA_FACING_BACK : Camera.CameraInfo.CAMERA_FACING_FRONT;
			info.orientation = 90;
			ShadowCamera.addCameraInfo(i, info);
		}
	}

	/** Lets bindService hand out the real service's binder, as the system does for a local service. */
	public static <S extends android.app.Service> S bindable(Class<S> serviceClass) {
		Application app = RuntimeEnvironment.getApplication();
		ServiceController<S> controller = Robolectric.buildService(serviceClass).create();
		Intent intent = new Intent(app, serviceClass);
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
				new ComponentName(app, serviceClass), controller.get().onBind(intent));
		return controller.get();
	}

	/** Starts a camera activity and brings up its preview surface, which opens the camera. */
	public static <A extends Activity> A start(Class<A> activityClass, Intent intent) {
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(StartTest.PERMISSIONS);
		ActivityController<A> controller = Robolectric.buildActivity(activityClass, intent).setup();
		idle(200);
		surfaceCreated(controller.get());
		return controller.get();
	}

	public static void surfaceCreated(Activity activity) {
		ViewGroup container = activity.findViewById(R.id.IDFRAMELAYOUT_SURFACE_VIEW_CONTAINER);
		for (int i = 0; i < container.getChildCount(); i++) {
			if (!(container.getChildAt(i) instanceof SurfaceView)) continue;
			ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf((SurfaceView) container.getChildAt(i)).getFakeSurfaceHolder();
			for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
				callback.surfaceCreated(holder);
				callback.surfaceChanged(holder, 0, 640, 480);
			}
		}
		idle(100);
	}

	public static void idle(long ms) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}
}
