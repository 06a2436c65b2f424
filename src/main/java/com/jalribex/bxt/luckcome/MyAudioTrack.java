/*
 * Owns at most one streaming AudioTrack. prepareAudioTrack replaces any existing track and starts
 * playback, writeAudioTrack feeds it, and releaseAudioTrack stops and frees it.
 */
package com.jalribex.bxt.luckcome;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

/**
 * 播放胎心声音：8位单声道4000Hz的PCM流
 */
public class MyAudioTrack {
	private AudioTrack audioTrack = null;

	public void prepareAudioTrack() {
		releaseAudioTrack();
		int sampleRate = 4000;
		int bufferSize = AudioTrack.getMinBufferSize(sampleRate, AudioFormat.CHANNEL_OUT_MONO,
				AudioFormat.ENCODING_PCM_8BIT);
		audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, sampleRate, AudioFormat.CHANNEL_OUT_MONO,
				AudioFormat.ENCODING_PCM_8BIT, Math.max(bufferSize, sampleRate), AudioTrack.MODE_STREAM);
		audioTrack.play();
	}

	public void writeAudioTrack(byte[] data, int offset, int length) {
		// Writes are dropped when no track is prepared.
		if (audioTrack != null) {
			audioTrack.write(data, offset, length);
		}
	}

	public void releaseAudioTrack() {
		if (audioTrack != null) {
			audioTrack.stop();
			audioTrack.release();
			audioTrack = null;
		}
	}
}
