// Stand-in for the device's text-to-speech engine under Robolectric (whose own shadow never reports back): the engine
// comes up as soon as the app asks for it, telling the app's listener SUCCESS on the main thread; it speaks nothing aloud
// and keeps the last text it was given.
package com.quavazo.mynews360.host;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.speech.tts.TextToSpeech;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowTextToSpeech;

@Implements(TextToSpeech.class)
public class SpeechEngine extends ShadowTextToSpeech
{
	private static String _lastSpoken;

	@Implementation
	@Override
	protected void __constructor__(Context context, TextToSpeech.OnInitListener listener, String engine, String packageName, boolean useFallback)
	{
		super.__constructor__(context, listener, engine, packageName, useFallback);
		new Handler(Looper.getMainLooper()).post(() -> listener.onInit(TextToSpeech.SUCCESS));
	}

	@Implementation
	@Override
	protected int speak(CharSequence text, int queueMode, Bundle params, String utteranceId)
	{
		_lastSpoken = text.toString();
		return super.speak(text, queueMode, params, utteranceId);
	}

	/** The last text any app's engine was asked to speak. */
	public static String lastSpoken()
	{
		return _lastSpoken;
	}
}
