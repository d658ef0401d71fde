/*
 * Wraps one MediaRecorder: start records AMR-NB from the microphone to a path, stop ends and
 * releases it, and getAmplitude scales the recorder's peak level.
 */
package com.dalratec.app.common;

import android.media.MediaRecorder;

/**
 * 录音（.amr），getAmplitude 给出当前音量
 */
public class SoundMeter {
	private MediaRecorder mRecorder;

	/** 开始录音到 path */
	public void start(String path) {
		// Only one recording at a time; a second start while recording is ignored.
		if (mRecorder != null) {
			return;
		}
		mRecorder = new MediaRecorder();
		mRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
		mRecorder.setOutputFormat(MediaRecorder.OutputFormat.AMR_NB);
		mRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
		mRecorder.setOutputFile(path);
		try {
			mRecorder.prepare();
			mRecorder.start();
		} catch (Exception e) {
			e.printStackTrace();
			// On a failed prepare or start the recorder is released and the field cleared, so a
			// later start can try again.
			mRecorder.release();
			mRecorder = null;
		}
	}

	public void stop() {
		if (mRecorder != null) {
			try {
				mRecorder.stop();
			} catch (RuntimeException e) {
				// 录音时间太短时 stop 会失败
			}
			// Released even when stop threw, so the microphone is freed.
			mRecorder.release();
			mRecorder = null;
		}
	}

	/** 音量，约 0~12 */
	public double getAmplitude() {
		// The peak since the previous call is at most 32767, which divided by 2700 gives about
		// 12.1; 13500 gives 5.0, and 0 when not recording.
		return mRecorder == null ? 0 : mRecorder.getMaxAmplitude() / 2700.0;
	}
}
