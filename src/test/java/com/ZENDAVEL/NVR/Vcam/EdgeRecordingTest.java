/*
 * Tests edge recording with audio, set up in the profile before each test, against a recordings
 * folder in the app's files. The tests record live through the inherited server helpers, and also
 * drive the app's queue input files directly with chosen frame times. They then check the closed
 * file names, the headers, recinfo's listing, the replay windows of /recvideo and /recaudio,
 * rollover and name parsing, how RecordingFile opens, and cleanup by free space. Recording ids use
 * local time from local(), while replay windows use UTC from utc(). closedFiles polls the folder
 * because files appear only once their writers close them.
 */
package com.ZENDAVEL.NVR.Vcam;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.media.AudioFormat;
import android.view.Surface;

import com.ZENDAVEL.NVR.Vcam.Data.VcamProfile;
import com.ZENDAVEL.NVR.Vcam.EdgeRecording.RecordingFile;
import com.ZENDAVEL.NVR.Vcam.EdgeRecording.RecordingFilesList;
import com.ZENDAVEL.NVR.Vcam.QueueInputFile.AudioQueueInputFile;
import com.ZENDAVEL.NVR.Vcam.QueueInputFile.H264QueueInputFile;
import com.ZENDAVEL.NVR.Vcam.QueueInputFile.MjpegQueueInputFile;
import com.ZENDAVEL.NVR.Vcam.QueueInputFile.MuLawQueueInputFile;
import com.ZENDAVEL.NVR.Vcam.QueueInputFile.VideoQueueInputFile;
import com.ZENDAVEL.NVR.Vcam.StreamingInfo.AudioInfo;
import com.ZENDAVEL.NVR.Vcam.StreamingInfo.FileTimeInfo;
import com.ZENDAVEL.NVR.Vcam.StreamingInfo.VideoInfo;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** Edge recording: files written while Record runs, listed by /recinfo, replayed by /recvideo and /recaudio. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = CameraHost.HostCamera.class)
public class EdgeRecordingTest extends ServerCase {
	/**
	 * A closed name is three 17-digit local stamps (the mark, then the first and last frame times)
	 * with .vid or .aud; a file still being written has a single stamp and does not match.
	 */
	private static final String CLOSED = "\\d{17}-\\d{17}-\\d{17}\\.(vid|aud)";
	/** Where the IP camera records: the profile's folder, then Vcam/IPCamera. */
	private File mFolder;

	@Before
	public void enableEdgeRecordingWithAudio() {
		File root = new File(RuntimeEnvironment.getApplication().getFilesDir(), "recordings");
		mFolder = new File(root, "Vcam/IPCamera");
		VcamProfile profile = profile();
		profile.enableEdgeRecording(true, true);
		profile.enableAudio(true, true);
		profile.setDirectory(true, root.getPath());
		// The profile is committed here, before any test opens the camera.
		profile.commit();
	}

	/** A recording id: local time, yyyyMMddHHmmss and milliseconds. */
	private static String local(long time) {
		return new SimpleDateFormat("yyyyMMddHHmmssSSS").format(new Date(time));
	}

	/** A replay time: UTC in ISO 8601. */
	private static String utc(long time) {
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
		format.setTimeZone(TimeZone.getTimeZone("UTC"));
		return format.format(new Date(time));
	}

	/** The sorted names of the closed recording files, once there are count of them (at most 5 s). */
	private List<String> closedFiles(int count) throws InterruptedException {
		// Polls every 50 ms for up to 5 s and then returns whatever is there, possibly fewer than
		// count files, so callers check sizes themselves; a folder that does not exist yet gives
		// an empty list.
		for (long end = System.currentTimeMillis() + 5000; ; Thread.sleep(50)) {
			String[] names = mFolder.list((dir, name) -> name.matches(CLOSED));
			if (names != null && names.length >= count || System.currentTimeMillis() > end) {
				List<String> sorted = new ArrayList<>(Arrays.asList(names == null ? new String[0] : names));
				// The names have equal-length digit stamps, so natural order is chronological, and
				// for equal stamps .aud sorts before .vid.
				sorted.sort(null);
				return sorted;
			}
		}
	}

	/**
	 * Returns the first four big-endian ints of the first closed file with the given suffix, or
	 * null if none has it; it waits for two files, as the live test writes one video file and one
	 * audio file.
	 */
	private int[] header(String suffix) throws Exception {
		for (String name : closedFiles(2))
			if (name.endsWith(suffix))
				try (DataInputStream in = new DataInputStream(new FileInputStream(new File(mFolder, name)))) {
					return new int[] {in.readInt(), in.readInt(), in.readInt(), in.readInt()};
				}
		return null;
	}

	/** Writes frames at times through the app's recorder, payload i + 1 for the i-th, then closes it. */
	private static void record(VideoQueueInputFile file, int rotation, long... times) {
		for (int i = 0; i < times.length; i++) {
			// The last three numbers come back from replay as latitude 25.03, longitude 121.56 and
			// altitude 10.5.
			VideoInfo info = new VideoInfo(0, 320, 240, 17, rotation, true, 25.03, 121.56, 10.5);
			info.mTimestamp = times[i];
			// Each payload is a single byte, i + 1, so replayed parts show which frames came back
			// and in what order.
			file.onCameraVideoTransform(new byte[] {(byte) (i + 1)}, info);
		}
		// Releasing closes the current file, which makes it appear among the closed files.
		file.release();
	}

	private static void record(AudioQueueInputFile file, long... times) {
		for (int i = 0; i < times.length; i++) {
			AudioInfo info = new AudioInfo(8000, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
			info.mTimestamp = times[i];
			file.onCameraAudioTransform(new byte[] {(byte) (i + 1)}, info);
		}
		file.release();
	}

	private String query(String id, long start, long stop) {
		// The recording id is in local time while the window is in UTC, the same forms recinfo
		// lists.
		return "?recordingid=" + id + "&starttime=" + utc(start) + "&stoptime=" + utc(stop);
	}

	private int status(String path) throws IOException {
		try (StreamClient client = get(path, null)) {
			return client.mStatus;
		}
	}

	/** Every part of a replay, up to the end of its body. */
	private List<StreamClient.Part> replay(String path) throws IOException {
		try (StreamClient client = get(path, null)) {
			assertEquals(200, client.mStatus);
			List<StreamClient.Part> parts = new ArrayList<>();
			// part() returns null once the body has ended.
			for (StreamClient.Part part = client.part(); part != null; part = client.part()) parts.add(part);
			return parts;
		}
	}

	private String recinfo() throws IOException {
		try (StreamClient client = get("/recinfo", null)) {
			assertEquals(200, client.mStatus);
			return client.body();
		}
	}

	@Test
	public void recordingIsWrittenToFilesThatRecinfoListsAndRecvideoAndRecaudioReplay() throws Exception {
		// The names, the list and the replay keep ASCII digits in a Persian locale.
		Locale.setDefault(new Locale("fa"));
		open();
		record();
		// Between the first two record() calls the camera delivers FRAME for about 1.5 s while the
		// client only sleeps.
		CameraHost.streaming(FRAME, () -> {
			Thread.sleep(1500);
			return null;
		});
		record();
		List<String> files = closedFiles(2);
		assertEquals(2, files.size());
		// Video and audio from one recording share their first stamp, the mark.
		String mark = files.get(0).substring(0, 17);
		assertTrue(files.get(1).startsWith(mark));
		assertArrayEquals(new int[] {0, 480, 640, 0}, header(".vid"));
		assertArrayEquals(new int[] {256, 8000, 16, 1}, header(".aud"));

		// The server answers while the next recording runs.
		record();

		String info = recinfo();
		// The recording started by the third record() is still open and is not counted.
		assertTrue(info.contains("<recordings totalnumberofrecordings=\"1\">"));
		assertTrue(info.contains("<recording recordingid=\"" + mark + "\" starttime="));
		assertTrue(info.contains("<video mimetype=\"image/jpeg\" width=\"480\" height=\"640\" rotation=\"0\" resolution=\"480x640\" />"));
		assertTrue(info.contains("<audio mimetype=\"audio/x-wav\" samplerate=\"8000\" bitpersample=\"16\" channelcount=\"1\" />"));
		// (?s) lets .* span lines, so the whole answer reduces to its recording's three
		// attributes; with the quotes removed, recordingid="X" starttime="A" stoptime="B" becomes
		// ?recordingid=X&starttime=A&stoptime=B.
		String window = info.replaceAll("(?s).*<recording (recordingid=\\S+) (starttime=\\S+) (stoptime=\\S+)>.*", "?$1&$2&$3").replace("\"", "");

		List<StreamClient.Part> video = replay("/recvideo" + window);
		assertEquals("480x640 0", video.get(0).get("resolution", "rotation"));
		assertEquals("480x640 WW/BB", picture(video.get(0).mData));
		assertTrue(video.size() > 1);

		List<StreamClient.Part> audio = replay("/recaudio" + window);
		assertEquals("8000 1 16", audio.get(0).get("samplerate", "channelnumbers", "bitspersecond"));
		// The first audio part must begin with the bytes of MU_LAW.
		assertArrayEquals(MU_LAW, Arrays.copyOf(audio.get(0).mData, MU_LAW.length));
	}

	@Test
	public void anOpeningScreenListsTheRecordingsAndReplaysTheirFramesInTheWindowAsRecorded() throws Exception {
		// The second recording starts 60 s after the first, and each one's first frame comes 500
		// ms after its mark.
		long mark = 1700000000000L, t = mark + 500, mark2 = mark + 60000, t2 = mark2 + 500;
		mFolder.mkdirs();
		// MJPEG and mu-law share a mark, so recinfo lists them as one recording with both video
		// and audio; the H.264 recording under mark2 has video only.
		record(new MjpegQueueInputFile(mark, mFolder.getPath()), Surface.ROTATION_90, t, t + 1000, t + 2000, t + 3000);
		record(new MuLawQueueInputFile(mark, mFolder.getPath()), t, t + 1000, t + 2000, t + 3000);
		record(new H264QueueInputFile(mark2, mFolder.getPath()), Surface.ROTATION_0, t2, t2 + 1000, t2 + 2000);
		// Waits for the three files to close before the unfinished one is added.
		closedFiles(3);
		// A file the app was writing when it stopped.
		assertTrue(new File(mFolder, local(t2 + 5000) + ".vid").createNewFile());
		open();
		record();

		String info = recinfo();
		assertTrue(info.contains("<recordings totalnumberofrecordings=\"2\">"));
		// The start and stop times are the first and last frame times, not the mark, ROTATION_90
		// is reported as 90, and the lines end in \r\n.
		assertTrue(info.contains("<recording recordingid=\"" + local(mark) + "\" starttime=\"" + utc(t) + "\" stoptime=\"" + utc(t + 3000) + "\">\r\n"
				+ "<video mimetype=\"image/jpeg\" width=\"320\" height=\"240\" rotation=\"90\" resolution=\"320x240\" />\r\n"
				+ "<audio mimetype=\"audio/x-wav\" samplerate=\"8000\" bitpersample=\"16\" channelcount=\"1\" />\r\n</recording>"));
		assertTrue(info.contains("<recording recordingid=\"" + local(mark2) + "\" starttime=\"" + utc(t2) + "\" stoptime=\"" + utc(t2 + 2000)
				+ "\">\r\n<video mimetype=\"video/avc\""));

		// The window's edges are inside it; replayed parts carry rotation and location as recorded.
		List<StreamClient.Part> video = replay("/recvideo" + query(local(mark), t + 1000, t + 2000));
		assertEquals(2, video.size());
		// Both edges of the window count, so t + 1000 to t + 2000 returns frames 2 and 3.
		assertEquals("2 3", video.get(0).mData[0] + " " + video.get(1).mData[0]);
		assertEquals("320x240 90 10.5 25.03 121.56", video.get(0).get("resolution", "rotation", "altitude", "latitude", "longitude"));
		// The full window returns all four frames.
		assertEquals(4, replay("/recvideo" + query(local(mark), t, t + 3000)).size());
		List<StreamClient.Part> audio = replay("/recaudio" + query(local(mark), t + 1000, t + 2000));
		assertEquals("2 3 8000", audio.get(0).mData[0] + " " + audio.get(1).mData[0] + " " + audio.get(0).get("samplerate"));
		// H.264 always starts with the recording's first frame, its SPS and PPS.
		List<StreamClient.Part> h264 = replay("/recvideo" + query(local(mark2), t2 + 1000, t2 + 2000));
		assertEquals("video/avc 1 2 3", h264.get(0).get("content-type") + " " + h264.get(0).mData[0] + " " + h264.get(1).mData[0]
				+ " " + h264.get(2).mData[0]);

		// A window that starts 1 ms before the first frame, or ends 1 ms after the last, is
		// rejected; so is an id that is 1 ms off and a query without stoptime.
		assertEquals(400, status("/recvideo" + query(local(mark), t - 1, t + 3000)));
		assertEquals(400, status("/recaudio" + query(local(mark), t, t + 3001)));
		assertEquals(400, status("/recvideo" + query(local(mark + 1), t, t + 3000)));
		assertEquals(400, status("/recvideo?recordingid=" + local(mark) + "&starttime=" + utc(t)));
	}

	@Test
	public void aFileRollsOverAfterTenSecondsAndItsNameParsesBack() throws Exception {
		long mark = 1700000000000L, t = mark + 100;
		mFolder.mkdirs();
		// t + 10000 is exactly 10 s after the file's first frame and stays in that file, while t +
		// 10001 starts a new one.
		record(new MjpegQueueInputFile(mark, mFolder.getPath()), Surface.ROTATION_0, t, t + 4000, t + 10000, t + 10001, t + 12000);
		List<String> names = closedFiles(2);
		assertEquals(List.of(local(mark) + "-" + local(t) + "-" + local(t + 10000) + ".vid",
				local(mark) + "-" + local(t + 10001) + "-" + local(t + 12000) + ".vid"), names);
		FileTimeInfo info = FileTimeInfo.build(names.get(1));
		// Parsing returns the three stamps as epoch milliseconds, read in local time.
		assertEquals(List.of(mark, t + 10001, t + 12000), List.of(info.mTimeMark, info.mStartTime, info.mEndTime));
		// A file still being written, and names the app never writes, are skipped.
		for (String name : new String[] {local(t) + ".vid", local(mark) + "-" + local(t) + ".vid", "notes.vid", names.get(0) + ".txt"})
			assertNull(name, FileTimeInfo.build(name));
	}

	@Test
	public void aRecordingFileOpensForWritingAloneAndIsNullForNeitherReadingNorWriting() throws Exception {
		mFolder.mkdirs();
		File file = new File(mFolder, "a.vid");
		// Opened for writing only, a file can be created and written; this works with a folder and
		// name as well as with a File.
		assertTrue(RecordingFile.build(mFolder.getPath(), "a.vid", false, true).writeInt(1));
		assertTrue(RecordingFile.build(file, false, true).writeInt(2));
		assertNull(RecordingFile.build(mFolder.getPath(), "a.vid", false, false));
		assertNull(RecordingFile.build(file, false, false));
	}

	@Test
	public void recordingFilesGoWhenFreeSpaceFallsUnderThePercentage() throws Exception {
		mFolder.mkdirs();
		String[] names = {"20231114221320000-20231114221320500-20231114221330500.aud",
				"20231114221320000-20231114221320500-20231114221330500.vid", "20231114221400000.vid"};
		for (String name : names) Files.write(new File(mFolder, name).toPath(), new byte[1000]);
		// The free space as an integer percentage of the total.
		int free = (int) (mFolder.getFreeSpace() * 100 / mFolder.getTotalSpace());
		// A threshold just under the free share deletes nothing, and one just over it deletes
		// every recording file, including the unfinished one; the margins keep both results clear
		// of rounding and of small shifts in free space.
		RecordingFilesList.build(mFolder.getPath(), Math.max(0, free - 1));
		assertEquals(3, mFolder.list().length);
		RecordingFilesList list = RecordingFilesList.build(mFolder.getPath(), Math.min(100, free + 2));
		assertEquals(0, mFolder.list().length);
		// After the cleanup, the returned list has no recordings.
		assertTrue(list.getRecordingInfo().isEmpty());
	}
}
