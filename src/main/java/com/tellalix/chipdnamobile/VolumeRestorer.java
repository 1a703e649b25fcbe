/*
 * Restores the notification stream volume once an AudioTrack plays to its marker, then releases
 * the track, so the track must not be used afterwards. A restore value of -1 or a null
 * AudioManager skips the volume change but still releases.
 */
package com.tellalix.chipdnamobile;

import android.media.AudioManager;
import android.media.AudioTrack;

class VolumeRestorer implements AudioTrack.OnPlaybackPositionUpdateListener {

    private int restoreVolume = -1;
    private AudioManager audioManager;

    public VolumeRestorer(AudioManager manager, int restoreValue) {
        audioManager = manager;
        restoreVolume = restoreValue;
    }

    @Override
    public void onMarkerReached(AudioTrack audioTrack) {
        if (audioManager != null && restoreVolume != -1) {
            audioManager.setStreamVolume(AudioManager.STREAM_NOTIFICATION, restoreVolume, 0);
        }
        audioTrack.release();

    }

    @Override
    public void onPeriodicNotification(AudioTrack audioTrack) {
    }
}
