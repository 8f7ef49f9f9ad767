/*
 * Device stand-in: Robolectric's AudioTrack drops the position notification period, so this shadow
 * keeps it, as a device's track does, for FuseAudio to read back in onPeriodicNotification.
 */
package com.lorvibex.fuse;

import android.media.AudioTrack;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioTrack;

@Implements(AudioTrack.class)
public class ShadowPeriodicAudioTrack extends ShadowAudioTrack {
    private int mPeriod;

    @Implementation
    protected int native_set_pos_update_period(int updatePeriod) {
        mPeriod = updatePeriod;
        return AudioTrack.SUCCESS;
    }

    @Implementation
    protected int native_get_pos_update_period() {
        return mPeriod;
    }
}
