/*
 * Parses the three times out of a finished recording file's name. build checks the whole name
 * against NAME_PATTERN, drops the extension, splits on the dashes and converts each 17-digit part
 * with CommonFunc.stringToUTC. It returns null on any mismatch or conversion failure, so callers
 * need only a null check.
 */
package com.ZENDAVEL.NVR.Vcam.StreamingInfo;

import com.ZENDAVEL.NVR.Vcam.Data.VcamPredefine;
import com.ZENDAVEL.common.Function.CommonFunc;

/**
 * The times in a finished recording file's name: "timeMark-start-stop.vid" (or ".aud"), each part
 * 17 digits of local yyyyMMddHHmmss plus milliseconds.
 */
public class FileTimeInfo {
	private static final String NAME_PATTERN = "\\d{17}-\\d{17}-\\d{17}\\.(vid|aud)";

	public long mTimeMark;
	public long mStartTime;
	public long mEndTime;

	/**
	 * Returns null for any other name, including "start.vid" of a file still being written.
	 */
	public static FileTimeInfo build(String fileName) {
		if(fileName == null || !fileName.matches(NAME_PATTERN)) {
			return null;
		}
		// The pattern match leaves only digits, two dashes and one dot in the name, which this
		// split relies on.
		String[] parts = fileName.split(VcamPredefine.SPLIT_DOT)[0].split(VcamPredefine.SPLIT_DASH);
		try {
			FileTimeInfo info = new FileTimeInfo();
			info.mTimeMark = CommonFunc.stringToUTC(parts[0]);
			info.mStartTime = CommonFunc.stringToUTC(parts[1]);
			info.mEndTime = CommonFunc.stringToUTC(parts[2]);
			return info;
		} catch(RuntimeException e) {
			// stringToUTC throws NumberFormatException and StringIndexOutOfBoundsException
			return null;
		}
	}
}
