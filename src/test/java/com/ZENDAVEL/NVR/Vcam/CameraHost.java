/*
 * Stands in for the device under Robolectric: it provides cameras with driver parameters, H.264
 * and AAC encoders, a timed microphone, a bindable local service and preview surface callbacks. A
 * test first prepares the device with addCameras, encoders, microphone and bindable, then calls
 * start(). start() launches the activity and fires its surface callbacks, so the app opens a
 * camera that HostCamera records in sOpened. frame() and streaming() push preview frames into that
 * camera while idle() advances the main looper's clock, which is what lets posted app work run.
 * sController keeps the activity from the last start() for close().
 */
package com.ZENDAVEL.NVR.Vcam;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.hardware.Camera;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaCodecInfo.CodecProfileLevel;
import android.media.MediaFormat;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;

import java.nio.ByteBuffer;
import java.time.Duration;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.MediaCodecInfoBuilder.CodecCapabilitiesBuilder;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaCodecList;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.shadows.ShadowSurfaceView;

/**
 * The host's part for the camera screens: the phone's cameras, the bound local service and the
 * preview surface, as a device provides them. Everything else is the app's own code.
 */
public class CameraHost {

	/** The device's camera driver: remembers the camera the app opened, so the host can deliver its frames. */
	@Implements(Camera.class)
	public static class HostCamera extends ShadowCamera {
		/**
		 * This is the last camera opened through Camera.open, including the ones addCameras opens
		 * and releases, so it is only the app's camera after the app has opened one.
		 */
		public static Camera sOpened;

		@Implementation
		protected static Camera open(int cameraId) {
			// Delegating to ShadowCamera.open keeps its bookkeeping, such as the last opened id,
			// and only records the result.
			return sOpened = ShadowCamera.open(cameraId);
		}

		/** The turn of the preview on the screen; unlike ShadowCamera, it leaves the camera's mounting as it is. */
		public int mDisplayOrientation;

		@Implementation
		protected void setDisplayOrientation(int degrees) {
			// The value is stored here only, so tests can read back what the app last set.
			mDisplayOrientation = degrees;
		}
	}

	/** Delivers one preview frame from the open camera, as the driver does. */
	public static void frame(byte[] nv21) {
		// Calls the preview callback that the app set on sOpened, on the caller's thread.
		shadowOf(HostCamera.sOpened).invokePreviewCallback(nv21);
	}

	/**
	 * Adds the phone's cameras: back first, then front when count is 2, each with the parameters its
	 * driver reports (preview sizes, antibanding, effects, flash, focus, scenes, white balance, zoom).
	 */
	public static void addCameras(int count) {
		// Index i is the camera id, so id 0 is the back camera and every id from 1 on is a front
		// camera.
		for (int i = 0; i < count; i++) {
			Camera.CameraInfo info = new Camera.CameraInfo();
			info.facing = i == 0 ? Camera.CameraInfo.CAMERA_FACING_BACK : Camera.CameraInfo.CAMERA_FACING_FRONT;
			info.orientation = 90;
			ShadowCamera.addCameraInfo(i, info);
			// Each camera is opened only to seed its parameters and is then released; this leaves
			// sOpened on the last one seeded, which is how a test can read these defaults before
			// the app opens a camera.
			Camera camera = Camera.open(i);
			// Each "key=value" pair is split on "=", so values may hold commas but no "=" or ";";
			// for example "zoom-ratios=100,150,200,300" sets the key zoom-ratios.
			for (String pair : ("preview-size-values=1280x720,640x480,320x240;"
					+ "antibanding-values=50hz,60hz,auto,off;antibanding=auto;effect-values=none,mono,negative,sepia;effect=none;"
					+ "flash-mode-values=off,auto,on,torch;flash-mode=off;focus-mode-values=auto,continuous-video,macro,infinity;"
					+ "focus-mode=auto;scene-mode-values=auto,night,sports;scene-mode=auto;"
					+ "whitebalance-values=auto,daylight,cloudy-daylight,incandescent;whitebalance=auto;preview-size=640x480;"
					+ "exposure-compensation=0;"
					+ "zoom-supported=true;max-zoom=3;zoom-ratios=100,150,200,300;zoom=0").split(";"))
				camera.getParameters().set(pair.split("=")[0], pair.split("=")[1]);
			camera.release();
		}
	}

	/** A camera frame: NV21 of width x height whose left half has luma left and right half luma right. */
	public static byte[] nv21(int width, int height, int left, int right) {
		// An NV21 frame holds width*height luma bytes followed by half as many chroma bytes; for
		// example 4x2 gives 8 + 4 = 12 bytes.
		byte[] frame = new byte[width * height * 3 / 2];
		java.util.Arrays.fill(frame, width * height, frame.length, (byte) 128);
		for (int y = 0; y < height; y++)
			for (int x = 0; x < width; x++)
				frame[y * width + x] = (byte) (x < width / 2 ? left : right);
		return frame;
	}

	/**
	 * The phone's encoders as MediaCodecList lists them: H.264 (semi-planar input) and AAC-LC. The
	 * H.264 encoder first gives SPS and PPS, then a frame per input (an IDR every 5th) carrying the
	 * input's first 16 luma bytes and its first chroma byte; the AAC encoder first gives its 2-byte
	 * config (HostCodec flags it so), then a frame per input carrying the input's first 16 bytes.
	 * Each rejects a color format it does not list and a size or sample rate above its own.
	 */
	public static void encoders() {
		encoder("OMX.host.avc.encoder", MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar);
		// colorFormats is null, so onConfigured skips the color check, and key is -1, so process
		// writes neither a start code nor a chroma byte.
		encoder("OMX.host.aac.encoder", MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, 8000, 1),
				CodecProfileLevel.AACObjectLC, null, new byte[] {0x15, (byte) 0x88}, -1, -1);
	}

	/** One more H.264 encoder, taking colorFormat; the one added last is the default for the type. */
	public static void encoder(String name, int colorFormat) {
		// The largest size accepted is 1920x1080, and the byte table is what the first output
		// carries.
		encoder(name, MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, 1920, 1080),
				CodecProfileLevel.AVCProfileBaseline, new int[] {colorFormat},
				new byte[] {0, 0, 0, 1, 0x67, 0x42, 0, 0x1e, 0, 0, 0, 1, 0x68, (byte) 0xce, 0x38, (byte) 0x80}, 0x65, 0x41);
	}

	/** The device's codecs: the first output of a codec, its config, comes with BUFFER_FLAG_CODEC_CONFIG. */
	@Implements(MediaCodec.class)
	public static class HostCodec extends ShadowMediaCodec {
		/**
		 * Counts the real output buffers dequeued from this codec instance; only the first of them
		 * gets the config flag.
		 */
		private int mOutputs;

		@Implementation
		protected int native_dequeueOutputBuffer(MediaCodec.BufferInfo info, long timeoutUs) {
			int index = super.native_dequeueOutputBuffer(info, timeoutUs);
			// A negative index never reaches mOutputs++ because of the short circuit, so the flag
			// lands on the first real buffer.
			if (index >= 0 && mOutputs++ == 0) info.flags |= MediaCodec.BUFFER_FLAG_CODEC_CONFIG;
			return index;
		}
	}

	/**
	 * Audio formats compare by sample rate and video formats by pixel count: 1280x720 is 921600,
	 * which is within 1920*1080 = 2073600, and an AAC rate of 16000 exceeds the 8000 listed.
	 */
	private static int size(MediaFormat f) {
		return f.containsKey(MediaFormat.KEY_SAMPLE_RATE) ? f.getInteger(MediaFormat.KEY_SAMPLE_RATE)
				: f.getInteger(MediaFormat.KEY_WIDTH) * f.getInteger(MediaFormat.KEY_HEIGHT);
	}

	private static void encoder(String name, MediaFormat format, int profile, int[] colorFormats, byte[] config, int key, int other) {
		CodecProfileLevel level = new CodecProfileLevel();
		level.profile = profile;
		// The capabilities go into MediaCodecList, where the app looks encoders up, and the
		// behaviour goes into ShadowMediaCodec below.
		ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName(name).setIsEncoder(true)
				.setCapabilities(CodecCapabilitiesBuilder.newBuilder().setMediaFormat(format).setIsEncoder(true)
						.setProfileLevels(new CodecProfileLevel[] {level}).setColorFormats(colorFormats).build()).build());
		// The input buffer of 1920*1080*3/2 = 3110400 bytes fits the largest NV21 frame allowed;
		// each output buffer holds 1024 bytes.
		ShadowMediaCodec.CodecConfig codec = new ShadowMediaCodec.CodecConfig(1920 * 1080 * 3 / 2, 1024, new ShadowMediaCodec.CodecConfig.Codec() {
			// Counts process calls since the last configure; the reset in onConfigured makes every
			// new session start again with the config output.
			int mCount;

			@Override
			public void onConfigured(MediaFormat f, android.view.Surface s, android.media.MediaCrypto c, int flags) {
				// The configure throws IllegalArgumentException when the requested format is
				// larger than the listed one, or when the codec lists colors and the requested
				// color is not among them.
				if (size(f) > size(format) || colorFormats != null
						&& java.util.Arrays.stream(colorFormats).noneMatch(color -> color == f.getInteger(MediaFormat.KEY_COLOR_FORMAT)))
					throw new IllegalArgumentException("unsupported format " + f);
				mCount = 0;
			}

			@Override
			public void process(ByteBuffer in, ByteBuffer out) {
				// The first input after configure yields only the config bytes, and its data never
				// appears in any output.
				if (mCount++ == 0) {
					out.put(config);
					return;
				}
				// mCount has already been incremented, so calls 2, 7, 12 and so on get key and
				// every other call gets other; the first frame after the config is therefore a key
				// frame.
				if (key >= 0) out.put(new byte[] {0, 0, 0, 1, (byte) (mCount % 5 == 2 ? key : other)});
				byte[] head = new byte[16];
				// This reads relative to the buffer position, so an input shorter than 16 bytes
				// throws BufferUnderflowException.
				in.get(head);
				out.put(head);
				// This absolute read takes the byte at two thirds of the limit, which for 640x480
				// NV21 is 460800 * 2 / 3 = 307200 = 640*480, the first chroma byte.
				if (key >= 0) out.put(in.get(in.limit() * 2 / 3));
			}
		});
		ShadowMediaCodec.addEncoder(name, codec);
		// Registering under both the name and the MIME type lets lookups by codec name and by type
		// find the codec.
		ShadowMediaCodec.addEncoder(format.getString(MediaFormat.KEY_MIME), codec);
	}

	/** The microphone: 16-bit little-endian PCM repeating samples from the start of every read, in real time. */
	public static void microphone(short... samples) {
		ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
			@Override
			public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
				// i / 2 is the sample index within this read, so every read restarts at
				// samples[0], written low byte first; an odd size leaves its last byte untouched,
				// and an empty samples array fails on the modulo.
				for (int i = 0; i + 1 < size; i += 2) {
					data[offset + i] = (byte) samples[i / 2 % samples.length];
					data[offset + i + 1] = (byte) (samples[i / 2 % samples.length] >> 8);
				}
				try {
					// At 8000 Hz, mono and 16 bits, the data comes at 16000 bytes a second, or 16
					// bytes per millisecond: a 1600 byte read is 800 samples and sleeps 100 ms.
					Thread.sleep(size / 16);
				} catch (InterruptedException e) {
					// An interrupted read reports 0 bytes instead of throwing.
					return 0;
				}
				return size;
			}
		});
	}

	/**
	 * The phone was on a network where the app saw the address address. This machine's interfaces
	 * cannot change under a test, so the earlier network is the app's last seen address.
	 */
	public static void onNetwork(Activity activity, String address) {
		// ReflectionHelpers sets the private field by name, so the activity's class must declare
		// mIPAddr.
		ReflectionHelpers.setField(activity, "mIPAddr", address);
	}

	/** The phone's network changes: the system says so with CONNECTIVITY_ACTION. */
	public static void networkChanged() {
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		// The broadcast is delivered through the main looper, so receivers run only during this
		// idle.
		idle(100);
	}

	/** Lets bindService hand out the real service's binder, as the system does for a local service. */
	public static <S extends android.app.Service> S bindable(Class<S> serviceClass) {
		Application app = RuntimeEnvironment.getApplication();
		// The service is created but never started; only the binder from its onBind is handed out.
		ServiceController<S> controller = Robolectric.buildService(serviceClass).create();
		Intent intent = new Intent(app, serviceClass);
		// Any later bindService with this intent's component receives that binder, so the test
		// holds the same instance the app talks to.
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
				new ComponentName(app, serviceClass), controller.get().onBind(intent));
		return controller.get();
	}

	private static ActivityController<?> sController;

	/** Starts a camera activity and brings up its preview surface, which opens the camera. */
	public static <A extends Activity> A start(Class<A> activityClass, Intent intent) {
		// Permissions are granted before setup so the checks the activity makes while starting
		// already pass.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(StartTest.PERMISSIONS);
		ActivityController<A> controller = Robolectric.buildActivity(activityClass, intent).setup();
		sController = controller;
		// Lets work posted while the activity starts run before the surface appears.
		idle(200);
		surfaceCreated(controller.get());
		return controller.get();
	}

	/**
	 * Calls surfaceCreated and then surfaceChanged at 640x480 on every callback of every
	 * SurfaceView directly inside the container; deeper views are not searched.
	 */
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

	/** Closes the activity start() opened last, as the system does when the screen goes away. */
	public static void close() {
		// Calling this before any start() throws NullPointerException, since sController is still
		// null.
		sController.pause().stop().destroy();
		idle(100);
	}

	/**
	 * Runs client on a thread of its own while the camera delivers frame (null: none) every 50 ms
	 * and the main looper runs; returns what client returns, failing after 15 s.
	 */
	public static <T> T streaming(byte[] frame, Callable<T> client) throws Exception {
		// The client runs on its own thread, so it can block on I/O while this thread keeps
		// delivering frames and running main looper work.
		ExecutorService executor = Executors.newSingleThreadExecutor();
		try {
			Future<T> result = executor.submit(client);
			// The deadline is 15 s of real time, while each round advances the looper only 10 ms
			// of simulated time.
			for (long end = System.currentTimeMillis() + 15000; !result.isDone() && System.currentTimeMillis() < end; Thread.sleep(40)) {
				if (frame != null) frame(frame);
				idle(10);
			}
			// If the loop ended on the deadline, a 1 ms wait throws TimeoutException; an exception
			// thrown by the client arrives wrapped in ExecutionException.
			return result.get(1, TimeUnit.MILLISECONDS);
		} finally {
			// shutdownNow interrupts a client that is still running, so it cannot outlive the
			// test.
			executor.shutdownNow();
		}
	}

	public static void idle(long ms) {
		// Runs the tasks that fall due within ms of simulated time on the main looper, without
		// sleeping in real time.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}
}
