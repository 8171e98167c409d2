/*
 * Records 16-bit mono microphone PCM at 8000 Hz on a worker thread while the volatile recording
 * flag stays true. Each non-empty read is appended to a GrowableBuffer and streamed to native code
 * through onRecordData, with leading all-zero chunks skipped. When the flag drops, the collected
 * bytes pass through normalizePcm, and an EncodeSaveThread hands them to native AMR encoding and
 * then reports the saved path. The static helpers turn 8-bit PCM into 16-bit little-endian and
 * bring 4000 or 16000 Hz data to 8000 Hz.
 */
package org.cocos2dx.extensions.speech;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.miratra.GrowableBuffer;

public class AudioRecorder implements Handler.Callback {

	volatile boolean recording = false;
	int audioSource = MediaRecorder.AudioSource.MIC;
	private String outputPath = "";
	private static int sampleRate = 8000;

	/**
	 * Looper.prepare throws if the calling thread already has a Looper, so a thread can build only
	 * one AudioRecorder; the Handler binds to that thread's Looper.
	 */
	public AudioRecorder() {
		Looper.prepare();
		handler = new Handler(this);
	}

	/**
	 * Maps unsigned 8-bit samples (centred on 128) to signed 16-bit little-endian by subtracting
	 * 128 and shifting left 8: 0x80 gives bytes 00 00, 0xFF gives 0x7F00 stored as 00 7F, and 0x00
	 * gives -32768 stored as 00 80. Null or empty input returns null.
	 */
	public static byte[] convert8BitTo16Bit(byte[] src) {
		byte[] dst = null;
		if (src != null && src.length > 0) {
			int len = src.length;
			dst = new byte[len * 2];

			int i;
			short a, b;
			for (i = 0; i < len; i++) {
				a = src[i];
				a = (short) (a & 0xff);
				a -= 128;
				a = (short) (a << 8); // mul 256
				b = a;
				b = (short) (b & 0xff);
				a = (short) ((a & 0xff00) >> 8);
				dst[i * 2 + 0] = (byte) b;
				dst[i * 2 + 1] = (byte) a;
			}
		}
		return dst;
	}

	/**
	 * Reads src as 2-byte samples and outputs 8000 Hz data: 4000 writes each sample twice (4 bytes
	 * in, 8 out), 8000 returns src itself, and 16000 keeps every other sample (8 bytes in, 4 out).
	 * Any other rate, and null or empty input, return null.
	 */
	public static byte[] resample(byte[] src, int sampleRate) {
		byte[] dst = null;
		if (src != null && src.length > 0) {
			int len = src.length;
			switch (sampleRate) {
				case 4000:
				{
					dst = new byte[len * 2];
					int i;
					for (i = 0; i < len; i += 2) {
						dst[i * 2 + 0] = src[i];
						dst[i * 2 + 1] = src[i + 1];
						dst[i * 2 + 2] = src[i];
						dst[i * 2 + 3] = src[i + 1];
					}
				}
				break;
				case 8000:
				{
					dst = src;
				}
				break;
				case 16000:
				{
					dst = new byte[len / 2];
					int i;
					for (i = 0; i < len; i += 4) {
						dst[i / 2 + 0] = src[i];
						dst[i / 2 + 1] = src[i + 1];
					}
				}
				break;
			}
		}
		return dst;
	}

	static public byte[] normalizePcm(byte[] oDataIn, int nSampleRate, int bits) {
		byte[] oDataOut = null;

		if (bits == 16)
			oDataOut = resample(oDataIn, nSampleRate);
		else if (bits == 8)
			oDataOut = resample(convert8BitTo16Bit(oDataIn), nSampleRate);

		return oDataOut;
	}

	/**
	 * True when the first len bytes, capped at the array length, are all zero; a len of zero or
	 * less counts as silent.
	 */
	public static boolean isSilent(byte[] a, int len) {
		int i, eff = a.length;
		if (len > eff)
			len = eff;
		for (i = 0; i < len; i++)
			if (a[i] != 0)
				return false;
		return true;
	}

	class EncodeSaveThread extends Thread {
		byte[] data;
		int length;
		String outputPath;

		public EncodeSaveThread(byte[] data, int length, String outputPath) {
			this.data = data;
			this.length = length;
			this.outputPath = outputPath;
		}

		@Override
		public void run() {
			if (this.data != null) {
				int nPcmLen2 = this.data.length;
				SpeechEngineJava.getInstance().changePcmDataToEncAmrAndSave(this.data, nPcmLen2, this.outputPath);
				SpeechEngineJava.getInstance().onRecordSave(this.outputPath);
			}
		}
	}

	/**
	 * Only clears the flag; the worker sees it at its next loop check, after the current read
	 * returns, and then finalizes.
	 */
	public int stopRecording() {
		recording = false;
		return 0;
	}

	public int startRecording(String outputPath) {
		this.outputPath = outputPath;
		// Set before the worker starts, so a stop that comes before the worker runs still ends it.
		recording = true;

		Thread threadStartRecorder = new Thread() {
			private void doRecord() {
				int nProcBufferSize = AudioRecord.getMinBufferSize(
						sampleRate,
						AudioFormat.CHANNEL_IN_MONO,
						AudioFormat.ENCODING_PCM_16BIT);
				AudioRecord mAudioRecorder = new AudioRecord(
						MediaRecorder.AudioSource.MIC,
						sampleRate,
						AudioFormat.CHANNEL_IN_MONO,
						AudioFormat.ENCODING_PCM_16BIT,
						nProcBufferSize);
				// 512-byte reads hold 256 samples of 16-bit audio, about 32 ms at 8000 Hz.
				byte[] audioDataBuffer = new byte[1024 / 2];
				int nReadSize = 0;
				boolean bFilterSilent = true;

				try {
					if (mAudioRecorder.getState() == AudioRecord.STATE_INITIALIZED) {
						mAudioRecorder.startRecording();
						Log.d("AudioRecorder", "_dorun " + mAudioRecorder.getState());
					}
				} catch (IllegalStateException e) {
					e.printStackTrace();
				}

				GrowableBuffer buff = new GrowableBuffer();
				while (recording) {
					nReadSize = mAudioRecorder.read(audioDataBuffer, 0, audioDataBuffer.length);

					// skip leading silence until the first non-silent chunk
					if (bFilterSilent && nReadSize > 0) {
						if (isSilent(audioDataBuffer, nReadSize))
							continue;
						bFilterSilent = false;
					}

					if (nReadSize > 0) {
						buff.write(audioDataBuffer, nReadSize);
						// nReadSize * sampleRate / 8000 equals nReadSize while sampleRate is 8000;
						// for example, 512 bytes stay 512.
						SpeechEngineJava.getInstance().onRecordData(audioDataBuffer, nReadSize * sampleRate / 8000, null);
					} else
						Log.d("AudioRecorder", "mAudioRecorder.read " + nReadSize + " bytes");
				}

				{
					byte[] byData = buff.readBytes();
					// A session that heard only silence collects nothing, so no file is encoded
					// and onRecordSave is not called.
					if (byData.length > 0) {
						byData = normalizePcm(byData, sampleRate, 16);
						new EncodeSaveThread(byData, byData.length, AudioRecorder.this.outputPath).start();
					}
				}

				mAudioRecorder.release();
				mAudioRecorder = null;
			}

			@Override
			public void run() {
				try {
					doRecord();
				} catch (Exception e) {
					Log.d("AudioRecorder", "run " + e.getMessage());
					e.printStackTrace();
				}
			}
		};

		threadStartRecorder.start();
		return 0;
	}

	public void setAudioSource(int audioSource) {
		this.audioSource = audioSource;
	}

	private Handler handler;

	/**
	 * A message with what 0x00 passes obj as PCM bytes and arg1 as the length to onRecordData;
	 * returning false lets the Handler's own handleMessage run as well.
	 */
	@Override
	public boolean handleMessage(Message message) {
		switch (message.what) {
			case 0x00: {
				byte[] byBuff = (byte[]) message.obj;
				SpeechEngineJava.getInstance().onRecordData(byBuff, message.arg1, null);
			}
			break;
		}
		return false;
	}
}
