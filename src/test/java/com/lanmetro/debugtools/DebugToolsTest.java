/*
 * Tests DebugLog and LogReporter against a device log file that the test writes. log() appends
 * lines, the reporter's logcat child process prints them, and the tests poll the files it writes
 * in the app's external Log folder, for up to 10 s in 100 ms steps. setUp empties the device log
 * and fakes ample free storage. stopReporter makes sure no reporter thread outlives a test. The
 * date in file names follows the clock each test sets through SystemClock.
 */
package com.lanmetro.debugtools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.net.Uri;
import android.os.Environment;
import android.os.SystemClock;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowStatFs;

/**
 * The device log comes from stubs/logcat, which prints the lines of the file $VCAM_LOGCAT_FILE
 * (set in pom.xml). The debug tools read the clock through Robolectric, so a test can set the day.
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.lanmetro.debugtools")
public class DebugToolsTest {
	/**
	 * Must equal the reporter's own size limit for the rollover test to land exactly 2 bytes below
	 * it.
	 */
	private static final long MAX_LOG_FILE_SIZE = 10 * 1024 * 1024;
	private final Application mApp = RuntimeEnvironment.getApplication();
	/**
	 * If VCAM_LOGCAT_FILE is unset, getenv gives null and new File throws NullPointerException, so
	 * no test here can run.
	 */
	private final File mDeviceLog = new File(System.getenv("VCAM_LOGCAT_FILE"));
	private File mLogDir;

	@Before
	public void setUp() throws Exception {
		// external storage with 350 MB free: the reporter pauses below 50 MB
		ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100000, 90000, 90000);
		mLogDir = mApp.getExternalFilesDir("Log");
		// Empties the device log, so lines from an earlier test are not read again.
		Files.write(mDeviceLog.toPath(), new byte[0]);
	}

	/** Turns the reporter off; its reader sees that at the next log line, so one more is logged. */
	@After
	public void stopReporter() throws Exception {
		LogReporter.setLogReporter(mApp, false);
		log("end");
		// Polls 100 times at 100 ms, about 10 s, before the assert fails.
		for (int i = 0; i < 100 && reporterRunning(); i++) Thread.sleep(100);
		assertFalse(reporterRunning());
	}

	private static boolean reporterRunning() {
		// Searches every thread in the JVM by name, so a reporter thread left over from an earlier
		// test counts too.
		return Thread.getAllStackTraces().keySet().stream().anyMatch(t -> t.getName().equals("WriteLogThread"));
	}

	private static long logcats() {
		// Counts live child processes of the test JVM, which are the logcat runs the reporter
		// started; any other child process would be counted too.
		return ProcessHandle.current().children().filter(ProcessHandle::isAlive).count();
	}

	/** Adds lines to the device log. */
	private void log(String... lines) throws Exception {
		Files.write(mDeviceLog.toPath(), Arrays.asList(lines), StandardOpenOption.APPEND);
	}

	/** Waits up to 10 s for the named log file to hold text and returns its lines. */
	private List<String> waitFor(String name, String text) throws Exception {
		File file = new File(mLogDir, name);
		// exists() is tested first because read() throws on a missing file; the assert after the
		// loop reads once more, so a timeout names the file and the text.
		for (int i = 0; i < 100 && !(file.exists() && read(file).contains(text)); i++) Thread.sleep(100);
		assertTrue(name + " has " + text, read(file).contains(text));
		return Files.readAllLines(file.toPath());
	}

	private static String read(File file) throws Exception {
		return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
	}

	private static long time(String local) throws Exception {
		// Parsed in the JVM's default time zone.
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(local).getTime();
	}

	@Test
	public void debugLogLogsWhenEnabledAndDumpsTheDeviceLog() throws Exception {
		// Logged before setEnable, so it must not appear in ShadowLog.
		DebugLog.log("while off");
		DebugLog.setEnable(mApp, true);
		try {
			DebugLog.log("while on");
		} finally {
			// finally turns the static switch off for the following tests even if logging throws.
			DebugLog.setEnable(mApp, false);
		}
		String logged = ShadowLog.getLogs().stream().map(item -> item.msg).collect(Collectors.joining("\n"));
		assertTrue(logged, logged.contains("[ while on ]"));
		assertFalse(logged, logged.contains("while off"));

		log("01-01 00:00:00.100 I/Vcam( 42): one", "01-01 00:00:00.200 I/Vcam( 42): two");
		Activity screen = Robolectric.buildActivity(Activity.class).setup().get();
		// dumpLog copies the device log to a file and shows its path in a dialog; the path is
		// taken from after the message's fixed prefix and the file's content compared.
		DebugLog.dumpLog(screen);
		String message = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
		assertTrue(message, message.startsWith("the log file is "));
		assertEquals(read(mDeviceLog), read(new File(message.substring("the log file is ".length()))));
	}

	@Test
	public void debugLogKeepsItsFilesInTheAppFolder() throws Exception {
		DebugLog.setEnable(mApp, true);
		try {
			assertTrue(DebugLog.setFileValue("runtime.block", "one"));
			// DebugLog writes this file in getFilesDir, not in the external Log folder.
			assertTrue(new File(mApp.getFilesDir(), "runtime.block").exists());
			// The stored line has a prefix ending in "] " before the value, so only its end is
			// checked.
			assertTrue(DebugLog.getFileValue("runtime.block").endsWith("] one\n"));
			DebugLog.deleteFile("runtime.block");
			// After deleteFile, reading gives null rather than an empty string.
			assertNull(DebugLog.getFileValue("runtime.block"));
		} finally {
			DebugLog.setEnable(mApp, false);
		}
	}

	@Test
	public void logReporterRecordsZipsAndCleansTheAppLog() throws Exception {
		SystemClock.setCurrentTimeMillis(time("2030-03-01 12:00:00"));
		log("I/HttpServer( 42): serving on 8080",
				"D/Other( 42): not about the app",
				"D/dalvikvm( 42): GC for HttpServer",
				"W/System.err( 42): java.io.IOException",
				"I/ActivityManager( 9): Start proc com.ZENDAVEL.NVR.Vcam");
		// With the filter "HttpServer,Camera", the HttpServer line is kept; the Other line and the
		// dalvikvm line, which names HttpServer only in its message, are dropped; System.err and
		// the ActivityManager line about the app are still kept.
		LogReporter.setLogReporter(mApp, true, "HttpServer,Camera");
		assertTrue(LogReporter.getLogReporterEnabled(mApp));
		String name = "Vcam-2030-03-01.log";
		// Waits on "Start proc", the last expected line, so every earlier kept line is already in
		// the file when it is read.
		assertEquals(Arrays.asList("I/HttpServer( 42): serving on 8080", "W/System.err( 42): java.io.IOException",
				"I/ActivityManager( 9): Start proc com.ZENDAVEL.NVR.Vcam"), waitFor(name, "Start proc"));

		Uri zip = LogReporter.zipLogger(mApp);
		try (ZipFile file = new ZipFile(zip.getPath())) {
			// The Log folder holds only this day's file, so the zip holds one entry with the same
			// name and content.
			assertEquals(1, file.size());
			ZipEntry entry = file.entries().nextElement();
			assertEquals(name, entry.getName());
			assertEquals(read(new File(mLogDir, name)), new String(file.getInputStream(entry).readAllBytes(), StandardCharsets.UTF_8));
		}
		LogReporter.cleanLoggerFile(mApp);
		assertFalse(LogReporter.isExistLoggerFile(mApp));
	}

	@Test
	public void logReporterStartsANewFilePastTenMegabytesAndOnANewDay() throws Exception {
		SystemClock.setCurrentTimeMillis(time("2030-03-01 23:59:59"));
		File full = new File(mLogDir, "Vcam-2030-03-01.log");
		try (RandomAccessFile file = new RandomAccessFile(full, "rw")) {
			// Two bytes below the limit, so the size is checked before each write: "one\n" (4
			// bytes) still goes here, bringing the file 2 bytes over, and "two" then opens the -1
			// file.
			file.setLength(MAX_LOG_FILE_SIZE - 2);
		}
		log("one", "two");
		LogReporter.setLogReporter(mApp, true);
		assertEquals(Arrays.asList("two"), waitFor("Vcam-2030-03-01-1.log", "two"));
		assertEquals(MAX_LOG_FILE_SIZE - 2 + "one\n".length(), full.length());

		// Two seconds later falls on the next day, so "three" starts a file for the new date with
		// no -1 suffix.
		SystemClock.setCurrentTimeMillis(time("2030-03-02 00:00:01"));
		log("three");
		assertEquals(Arrays.asList("three"), waitFor("Vcam-2030-03-02.log", "three"));
	}

	/** Stopped and started at once: the old recorder ends with its logcat at the next line. */
	@Test
	public void logReporterRestartedAtOnceRecordsOnce() throws Exception {
		SystemClock.setCurrentTimeMillis(time("2030-03-01 12:00:00"));
		LogReporter.setLogReporter(mApp, true);
		LogReporter.setLogReporter(mApp, false);
		LogReporter.setLogReporter(mApp, true);
		log("one");
		waitFor("Vcam-2030-03-01.log", "one");
		// The first reader's logcat ends only when it reads "one", so two may be alive for a
		// moment; waiting for one proves it stopped, and the file then holds "one" once, not
		// twice.
		for (int i = 0; i < 100 && logcats() > 1; i++) Thread.sleep(100);
		assertEquals(1, logcats());
		assertEquals(Arrays.asList("one"), waitFor("Vcam-2030-03-01.log", "one"));
	}

	@Test
	public void logReporterChecksAFullStorageOnceASecond() throws Exception {
		// 4 MB free
		ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100000, 1000, 1000);
		LogReporter.setLogReporter(mApp, true);
		// Each check on full storage logs under the tag LogReporter; 1.5 s allows two checks at
		// one per second, and the bound of 3 leaves room for one more at start.
		Thread.sleep(1500);
		int checks = ShadowLog.getLogsForTag("LogReporter").size();
		assertTrue(checks + " checks", checks <= 3);
	}
}
