/*
 * Plays one local audio file at a time through a single MediaPlayer, and playing the file that is
 * already playing just stops it. Before a new file starts, it broadcasts a pause to the stock
 * music service and remembers whether music was active, so that stop or natural completion can
 * broadcast a resume. Completion also notifies native code through SpeechEngineJava.onPlayEnd.
 * Volume is a static shared by all instances and is applied again on each play.
 */
package org.cocos2dx.extensions.speech;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

public class AudioPlayer{
	private MediaPlayer mediaPlayer;
	private String currentPath="";
	private boolean pausedMusic;
	Activity activity;

	/**
	 * Static, so a value set through one player is applied by every instance at its next play.
	 */
	private static float volume = 1.0f;
	private AudioManager audioManager;

	public AudioPlayer(Activity activity) {
		this.activity = activity;
		mediaPlayer = new MediaPlayer();
		audioManager = (AudioManager) activity
				.getSystemService(Context.AUDIO_SERVICE);
		audioManager.setMode(AudioManager.MODE_NORMAL);

		init();
	}

	private void init() {
	}

	// Pause music when playing sound
	private void pauseOtherMusic() {
		// Ask music service to pause
		Intent i = new Intent("com.android.music.musicservicecommand");
		i.putExtra("command", "pause");

		// Checks if music is playing before requesting music to pause
		if (audioManager.isMusicActive())
			pausedMusic = true;

		if (activity != null)
			activity.sendBroadcast(i);
	}

	public int play(String filePath) {
		int i = 0;
		// if Already playing sound
		if (isPlaying()) {
			i = 0;
			mediaPlayer.stop();

			// The same path while playing acts as a toggle: the sound stops and play returns 0
			// without restarting it.
			if (currentPath.equals(filePath)) {
				// If we are still on same sound resource we only stop the sound.
				currentPath = "";
				return i;
			}
		}

		pauseOtherMusic();

		currentPath = filePath;

		// reset returns the player to idle, so setDataSource is accepted after an earlier stop or
		// completion.
		mediaPlayer.reset();
		try {

			File audioFile = new File(filePath);
			FileInputStream inputStream = new FileInputStream(audioFile);

			mediaPlayer.setDataSource(inputStream.getFD());
			inputStream.close();
			mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

				@Override
				public void onCompletion(MediaPlayer mediaPlayer) {
					SpeechEngineJava.getInstance().onPlayEnd();
					resumeOtherMusic();
					currentPath = "";
				}
			});
			mediaPlayer.prepare();

		} catch (IllegalArgumentException e) {
			e.printStackTrace();
			return -1;
		} catch (IllegalStateException e) {
			e.printStackTrace();
			return -2;
		} catch (IOException e) {
			e.printStackTrace();
			return -3;
		}
		mediaPlayer.setVolume(volume, volume);
		mediaPlayer.start();
		return i;
	}

	public void stop() {
		if (this.isPlaying()) {
			mediaPlayer.stop();
			currentPath = "";
			resumeOtherMusic();
		}
	}

	public void setVolume(float vol) {
		volume = vol;

		if(mediaPlayer != null)
			mediaPlayer.setVolume(volume, volume);
	}

	public void resumeOtherMusic() {
		// Ask music service to resume music
		if (pausedMusic) {
			pausedMusic = false;
			Intent i = new Intent("com.android.music.musicservicecommand");
			i.putExtra("command", "togglepause");
			if (activity != null)
				activity.sendBroadcast(i);
		}
	}

	public boolean isPlaying() {
		return mediaPlayer.isPlaying();
	}
}
