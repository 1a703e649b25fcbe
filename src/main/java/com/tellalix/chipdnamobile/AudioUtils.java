/*
 * Plays short generated beeps for contactless success or error on the notification audio stream.
 * setContext must be called first, because playTone and isRingerOn both read the static context.
 * Each tone is built once as 16-bit mono PCM at 44.1 kHz and cached. If the notification volume is
 * below half of its maximum, it is raised for playback. A VolumeRestorer, attached to a marker at
 * the last sample, receives the earlier volume, or -1 when the volume was left alone.
 */
package com.tellalix.chipdnamobile;

import android.app.NotificationManager;
import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.Build;

import timber.log.Timber;

class AudioUtils {

    private static Context context;

    private static short[] contactlessSuccessTone;
    private static short[] contactlessErrorTone;

    private static final int SAMPLE_RATE = 44100;

    enum CardEaseMobileTones {
        ContactlessSuccess,
        ContactlessError
    }

    static void setContext(Context ctx) {
        context = ctx;
    }

    static void playTone(CardEaseMobileTones tone) {
        try {
            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // From API 23, without notification policy access, the tone is skipped whenever
                // the interruption filter allows less than all notifications.
                if (!notificationManager.isNotificationPolicyAccessGranted()) {
                    if (notificationManager.getCurrentInterruptionFilter() != NotificationManager.INTERRUPTION_FILTER_ALL) {
                        return;
                    }
                }
            }
            int volume;
            int previousVolume;
            short[] pcmValues = getTonePcm(tone);
            // The buffer size is in bytes, two per 16-bit sample. For example, the 22050-sample
            // success tone needs 44100 bytes.
            AudioTrack audioTrack = new AudioTrack(AudioManager.STREAM_NOTIFICATION, SAMPLE_RATE, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT,
                    (int) (2 * pcmValues.length), AudioTrack.MODE_STREAM);
            if (context != null) {
                AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
                previousVolume = audioManager.getStreamVolume(AudioManager.STREAM_NOTIFICATION);
                // Example with a maximum of 15: the threshold is 7, and a current volume of 5 is
                // raised to floor(1.5 × 7) = 10. A current volume of 7 or more is kept, and -1 is
                // passed on.
                volume = audioManager.getStreamMaxVolume(AudioManager.STREAM_NOTIFICATION);
                volume /= 2;
                if (previousVolume < volume) {
                    volume = (int) Math.floor(1.5 * volume);
                    audioManager.setStreamVolume(AudioManager.STREAM_NOTIFICATION, volume, 0);
                }
                else{
                    previousVolume = -1;
                }
                // In mono, each sample is one frame, so the marker fires when playback reaches the
                // end of the tone.
                audioTrack.setNotificationMarkerPosition(pcmValues.length);
                audioTrack.setPlaybackPositionUpdateListener(new VolumeRestorer(audioManager, previousVolume));
            }
            audioTrack.play();
            audioTrack.write(pcmValues, 0, pcmValues.length);
        } catch (SecurityException e) {
            Timber.w(e, "Failed to play device tone [tone=%s]", tone);
        } catch (Exception e) {
            Timber.wtf(e);
            throw e;
        }
    }

    /**
     * Vibrate mode counts as on; only silent mode returns false.
     */
    public static boolean isRingerOn()  {
        boolean ringerOn = false;
        AudioManager audioManager = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);
        if (audioManager != null)  {
            ringerOn = (audioManager.getRingerMode() != AudioManager.RINGER_MODE_SILENT);
        }
        return ringerOn;
    }

    /**
     * Builds each tone on first use, then returns the cached array, so every later call shares the
     * same samples.
     */
    private static short[] getTonePcm(CardEaseMobileTones tone) {
        double freq = 0;
        int duration = 0;

        switch (tone) {
            case ContactlessError:
                if (contactlessErrorTone == null) {
                    freq = 750;
                    duration = 600;
                    short[] pcmValues = generateTone(freq, SAMPLE_RATE, duration);
                    // Silence the middle third of the samples
                    int offSetStart = pcmValues.length / 3;
                    int offSetEnd = offSetStart * 2;
                    for (int i = offSetStart; i < offSetEnd; i++){
                        pcmValues[i] = 0;
                    }
                    contactlessErrorTone = pcmValues;
                }
                return contactlessErrorTone;
            case ContactlessSuccess:
                if (contactlessSuccessTone == null) {
                    freq = 1500;
                    duration = 500;
                    contactlessSuccessTone = generateTone(freq, SAMPLE_RATE, duration);
                }
                return contactlessSuccessTone;

            default:
                return null;
        }
    }

    private static short[] generateTone(double freq, int sampleRate, int durationMilliSecs) {
        // The sample count is rate × milliseconds / 1000; for example, 44100 × 500 / 1000 = 22050.
        // Each sample is a full-scale sine at sample index t.
        int numTmeSteps = (sampleRate * durationMilliSecs) / 1000;
        short[] pcmValues = new short[numTmeSteps];
        for (int t = 0; t < numTmeSteps; t++) {
            double sineValue = Math.sin(t * 2.0 * Math.PI * freq / sampleRate);
            pcmValues[t] = (short) (sineValue * Short.MAX_VALUE);
        }
        return pcmValues;
    }
}
