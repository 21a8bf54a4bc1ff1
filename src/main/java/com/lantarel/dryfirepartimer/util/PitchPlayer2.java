package com.lantarel.dryfirepartimer.util;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.lantarel.dryfirepartimer.DryFireTimer;

public class PitchPlayer2 {

    AudioFormat audioFormat;
    AudioAttributes audioAttributes;
    int bufferSize;

    AudioManager audioManager;

    DryFireTimer dryFireTimer;

    String rate;

    int delay;

    double freqOfTone;
    int sampleRate;

    // this is the array to hold our wave form.  two bytes represent
    // one point on the wave.
    byte[] generatedSnd;

    // how long is our tone?
    double duration;
    double maxDuration;

    AudioTrack audioTrack;


    // create our object and the audio track; the tone is made with generateTone()
    public PitchPlayer2(DryFireTimer dryFireTimer, int maxDurationMillisecs) {

        this.dryFireTimer = dryFireTimer;
        this.maxDuration = maxDurationMillisecs / 1000d;

        // get the necessary parameters to make our audio format
        audioManager = (AudioManager) dryFireTimer.getSystemService(Context.AUDIO_SERVICE);
        rate = audioManager.getProperty(AudioManager.PROPERTY_OUTPUT_SAMPLE_RATE);
        sampleRate = Integer.parseInt(rate);
        bufferSize = AudioTrack.getMinBufferSize(sampleRate, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT);
        audioAttributes = new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_MEDIA)
                .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                .build();

        audioFormat = new AudioFormat.Builder()
                .setSampleRate(sampleRate)
                .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                .setChannelMask(AudioFormat.CHANNEL_OUT_MONO)
                .build();

        audioTrack = new AudioTrack(audioAttributes,
                audioFormat, bufferSize,
                AudioTrack.MODE_STREAM,
                AudioManager.AUDIO_SESSION_ID_GENERATE);
    }

    public void generateTone(double frequencyHz, int durationMillisecs) {

        freqOfTone = frequencyHz;
        duration = durationMillisecs / 1000d;

        // calculate how much space we need in our array
        int x = (int)Math.ceil(duration * sampleRate);

        // create an array to help us make our wave form
        double [] sample= new double[x];

        // make our array big enough for the wave form data
        // samples are stored little endian
        generatedSnd= new byte[2 * x];

        // create a normal unit wave form
        for (int i = 0; i < x; i++) {
            sample[i] = Math.sin(2 * Math.PI * i / (sampleRate/freqOfTone));
        }

        // convert our unit wave form into little endian format
        // adjust the key ramp up and ramp down area as a percentage
        final double slopePercent = 0.05;  // percent of sample that we will ramp up or down in size
        int idx = 0;
        int rampSample;

        // always 16-bit, mono, signed, little-endian audio samples, so the range is one or two
        // bytes that when combined form a short (-32768 to 32767).
        // Two bytes of data given for each sample (LSB, then MSB)
        int i = 0;
        int rampArea = (int) (x * slopePercent);

        // Ramp up to maximum
        for (rampSample = 0; i < rampArea; i++) {
            short val = (short) ((sample[i] * Short.MAX_VALUE * rampSample++) / rampArea);
            // in 16 bit wav PCM, first byte is the low order byte
            generatedSnd[idx++] = (byte) (val & 0x00ff);
            generatedSnd[idx++] = (byte) ((val & 0xff00) >>> 8);
        }
        // Max amplitude for most of the sample
        for (; i < x - rampArea; i++) {
            short val = (short) (sample[i] * Short.MAX_VALUE);
            // in 16 bit wav PCM, first byte is the low order byte
            generatedSnd[idx++] = (byte) (val & 0x00ff);
            generatedSnd[idx++] = (byte) ((val & 0xff00) >>> 8);
        }
        // Ramp down to zero
        for (rampSample = x - i; i < x; i++) {
            short val = (short) ((sample[i] * Short.MAX_VALUE * rampSample--) / rampArea);
            // in 16 bit wav PCM, first byte is the low order byte
            generatedSnd[idx++] = (byte) (val & 0x00ff);
            generatedSnd[idx++] = (byte) ((val & 0xff00) >>> 8);
        }
    }

    public void beep(int delayMillisecs) {
        // play the tone now if there is no delay, otherwise after the delay

        this.delay = delayMillisecs;

        try {
            if (delay == 0) {
                // play right now, no delay was requested
                new Handler(Looper.getMainLooper()).post(this::playTrack);
            } else {
                // play later
                new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                    public void run() {
                        playTrack();
                    }
                }, delay);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    void playTrack() {
        try {
            if (audioTrack != null) {
                audioTrack.play();
                audioTrack.write(generatedSnd, 0, generatedSnd.length); // plays the sound
            } else {
                Log.d("Audio Track","**** NULL ****");
            }
        } catch (Exception e) {
            dryFireTimer.alert("Beep failed." + e.getMessage());
        }
    }

    public void release() {
        if (audioTrack != null) {
            audioTrack.release();
            audioTrack = null;
        }
    }

}
