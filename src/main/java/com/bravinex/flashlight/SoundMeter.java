/*
 * Wraps one AudioRecord at 8 kHz mono 16-bit: start opens it once, getAmplitude reads one buffer
 * per call and returns 0 while no recorder is open, and stop releases it so a later start can open
 * a fresh one.
 */
package com.bravinex.flashlight;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

/**
 * Reads the microphone. The level is the RMS of the samples just read, as a percentage of full
 * scale (0 to 100), the scale of the threshold bar.
 */
public class SoundMeter {
	private static final int RATE = 8000;
	private AudioRecord mRecorder = null;
	private short[] buffer;

	public void start() {
		if (mRecorder != null) {
			return;
		}
		int size = AudioRecord.getMinBufferSize(RATE, AudioFormat.CHANNEL_IN_MONO,
				AudioFormat.ENCODING_PCM_16BIT);
		// A negative value is an error code for an unsupported setup.
		if (size <= 0) {
			throw new IllegalStateException("Microphone not available");
		}
		AudioRecord recorder = new AudioRecord(MediaRecorder.AudioSource.MIC, RATE,
				AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, size);
		if (recorder.getState() != AudioRecord.STATE_INITIALIZED) {
			recorder.release();
			throw new IllegalStateException("Microphone not available");
		}
		recorder.startRecording();
		// size is in bytes, and each 16-bit sample takes two.
		buffer = new short[size / 2];
		mRecorder = recorder;
	}

	public void stop() {
		if (mRecorder != null) {
			mRecorder.stop();
			mRecorder.release();
			mRecorder = null;
		}
	}

	public double getAmplitude() {
		if (mRecorder == null) {
			return 0;
		}
		int read = mRecorder.read(buffer, 0, buffer.length);
		if (read <= 0) {
			return 0;
		}
		double sum = 0;
		for (int i = 0; i < read; i++) {
			sum += buffer[i] * buffer[i];
		}
		// Example: samples alternating ±16384 give an RMS of 16384, and 100 × 16384 / 32768 = 50.
		return 100 * Math.sqrt(sum / read) / 32768;
	}
}
