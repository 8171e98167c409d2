/*
 * A lazily created singleton that links native callers to one AudioPlayer and one AudioRecorder.
 * The static_ methods log and forward to the instance, while the native methods carry recorded
 * data, saved paths, play completion and AMR conversion back into native code. Construction reads
 * ActivityHolder, so setActivity must run before the first getInstance. Construction also builds
 * the AudioRecorder, which prepares a Looper on the calling thread. The record time limit and play
 * volume are stored here, and pause and restart calls are answered with -1.
 */
package org.cocos2dx.extensions.speech;

import android.util.Log;

import java.io.File;

public class SpeechEngineJava {
	static String logTag = "SpeechEngineJava";
	static SpeechEngineJava instance = null;

	/**
	 * Synchronized so that concurrent first calls create a single instance.
	 */
	public static synchronized SpeechEngineJava getInstance() {
		if (instance == null)
			instance = new SpeechEngineJava();
		return instance;
	}

	public static int static_requestRecordPermission() {
		Log.d(logTag, "requestRecordPermission");
		return getInstance().requestRecordPermission();
	}

	public static void static_setRecordTimeLimit(int seconds) {
		Log.d(logTag, "setRecordTimeLimit");
		getInstance().setRecordTimeLimit(seconds);
	}

	public static int static_getRecordTimeLimit() {
		Log.d(logTag, "getRecordTimeLimit");
		return getInstance().getRecordTimeLimit();
	}

	public static void static_setPlayVolume(float volume) {
		Log.d(logTag, "setPlayVolume");
		getInstance().setPlayVolume(volume);
	}

	public static float static_getPlayVolume() {
		Log.d(logTag, "getPlayVolume");
		return getInstance().getPlayVolume();
	}

	public static int static_startRecord(String pszFilePath) {
		Log.d(logTag, "startRecord " + pszFilePath);
		return getInstance().startRecord(pszFilePath);
	}

	public static int static_endRecord(int nRecoResult) {
		Log.d(logTag, "endRecord");
		return getInstance().endRecord(nRecoResult);
	}

	public static int static_pauseRecord() {
		return getInstance().pauseRecord();
	}

	public static int static_restartRecord() {
		return getInstance().restartRecord();
	}

	public static int static_startPlay(String pszFilePath) {
		Log.d(logTag, "startPlay " + pszFilePath);
		return getInstance().startPlay(pszFilePath);
	}

	public static int static_pausePlay() {
		return getInstance().pausePlay();
	}

	public static int static_restartPlay() {
		return getInstance().restartPlay();
	}

	public static int static_endPlay() {
		Log.d(logTag, "endPlay");
		return getInstance().endPlay();
	}

	private float playVolume = 1.0f;
	private int recordTimeLimit = -1;
	private AudioPlayer player;
	private AudioRecorder recorder;

	private SpeechEngineJava() {
		player = new AudioPlayer(ActivityHolder.getActivity());
		recorder = new AudioRecorder();
	}

	/**
	 * Always reports 0 without requesting anything.
	 */
	public int requestRecordPermission() {
		return 0;
	}

	public void setRecordTimeLimit(int seconds) {
		this.recordTimeLimit = seconds;
	}

	public int getRecordTimeLimit() {
		return this.recordTimeLimit;
	}

	public void setPlayVolume(float volume) {
		this.playVolume = volume;
		player.setVolume(volume); //change volume in real time
	}

	public float getPlayVolume() {
		return this.playVolume;
	}

	public int startRecord(String pszFilePath) {
		Log.d(logTag, "startRecord " + pszFilePath);
		return recorder.startRecording(pszFilePath);
	}

	/**
	 * nRecoResult is stored as the recorder's audio source before stopping; stopRecording always
	 * returns 0.
	 */
	public int endRecord(int nRecoResult) {
		recorder.setAudioSource(nRecoResult);
		return recorder.stopRecording();
	}

	public int pauseRecord() {
		return -1;
	}

	public int restartRecord() {
		return -1;
	}

	/**
	 * A non-.wav path is decoded natively into path plus ".wav" only when that file does not exist
	 * yet; for example, a.amr becomes a.amr.wav, and later calls play the cached file. The return
	 * value is AudioPlayer.play's code.
	 */
	public int startPlay(String pszFilePath) {
		if(pszFilePath.endsWith(".wav"))
			return player.play(pszFilePath);

		String sDecPath = pszFilePath+".wav";
		if(!(new File(sDecPath)).exists())
			changeEncAmrToPcmAndSave(pszFilePath, sDecPath);
		return player.play(sDecPath);
	}

	public int pausePlay() {
		return -1;
	}

	public int restartPlay() {
		return -1;
	}

	public int endPlay() {
		player.stop();
		return 0;
	}

	public native void changeEncAmrToPcmAndSave(String src, String dest);

	public native void changePcmDataToEncAmrAndSave(byte[] data, int len, String path);

	public native void onRecordData(byte[] data, int len, byte[] buff);

	public native void onRecordSave(String pszPath);

	public native void onPlayEnd();
}
