/*
 * Wraps one TextToSpeech engine. It sets Chinese as the language once initialisation succeeds,
 * speak replaces anything still playing, and close stops and releases the engine.
 */
package com.jalribex.bxt.util;

import android.content.Context;
import android.speech.tts.TextToSpeech;

import java.util.Locale;

/**
 * 语音播报
 */
public class TtsTool {
	private TextToSpeech tts;

	public TtsTool(Context context) {
		tts = new TextToSpeech(context, new TextToSpeech.OnInitListener() {
			public void onInit(int status) {
				if (status == TextToSpeech.SUCCESS) {
					// Runs only on success. If initialisation fails, the engine keeps its default
					// language.
					tts.setLanguage(Locale.CHINA);
				}
			}
		});
	}

	public void speak(String text) {
		// The current time in milliseconds serves as the utterance id.
		tts.speak(text, TextToSpeech.QUEUE_FLUSH, null, String.valueOf(System.currentTimeMillis()));
	}

	public void close() {
		tts.stop();
		tts.shutdown();
	}
}
