package com.lantarel.dryfirepartimer;

import android.media.AudioManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioManager;

/**
 * Host part, not app code: gives Robolectric's device the output sample rate that a phone reports
 * through AudioManager.getProperty and Robolectric leaves null. PitchPlayer2 parses it.
 */
@Implements(AudioManager.class)
public class ShadowAudioOutputRate extends ShadowAudioManager {

	@Implementation
	protected String getProperty(String key) {
		return AudioManager.PROPERTY_OUTPUT_SAMPLE_RATE.equals(key) ? "44100" : null;
	}
}
