/*
 * Wraps a MediaActionSound so that callers can play the platform's start or stop video-recording
 * sound by passing an int constant.
 */
package com.ZENDAVEL.NVR.Vcam.Sound;

import android.content.Context;
import android.media.MediaActionSound;

import com.ZENDAVEL.common.Log.MyLog;

/**
 * The system's start and stop video-recording sounds, loaded once when this is built.
 */
public class BeepSound {
	private static final boolean localLOGD = false;

	public static final int BEEP_START = 0;
	public static final int BEEP_STOP = 1;

	/**
	 * One MediaActionSound per BeepSound, created when the object is built and used for every
	 * play.
	 */
	private final MediaActionSound mSound = new MediaActionSound();

	/**
	 * The context is not needed by the system sounds; it is kept in the signature for callers.
	 */
	public BeepSound(Context context) {
		MyLog.d(localLOGD, this, "BeepSound");

		// Both sounds are preloaded here so that the first play does not wait for loading.
		mSound.load(MediaActionSound.START_VIDEO_RECORDING);
		mSound.load(MediaActionSound.STOP_VIDEO_RECORDING);
	}

	/**
	 * BEEP_START (0) plays the start-recording sound, BEEP_STOP (1) the stop-recording sound; other
	 * values play nothing.
	 */
	public void play(int type) {
		MyLog.d(localLOGD, this, "play: type=" + type);

		if(type == BEEP_START) {
			mSound.play(MediaActionSound.START_VIDEO_RECORDING);
		} else if(type == BEEP_STOP) {
			mSound.play(MediaActionSound.STOP_VIDEO_RECORDING);
		}
	}
}
