/*
 * Feeds native PCM mixing into a streaming AudioTrack. The constructor passes this object to
 * native code through FuseAudioUpdate. AudioCreate must run before AudioStart, because it builds
 * the track and the buffers. Once started, each periodic track notification asks FuseAudioMix to
 * fill a direct buffer, copies the bytes into an array and writes them to the track.
 */
package com.lorvibex.fuse;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

import java.nio.Buffer;
import java.nio.ByteBuffer;

class FuseAudio implements AudioTrack.OnPlaybackPositionUpdateListener {

    private AudioTrack m_track;
    private boolean    m_initialized;
    private boolean    m_started;
    /**
     * Direct buffer filled by the native mixer, sized like the track buffer; one notification
     * period never uses more than half of it.
     */
    private ByteBuffer m_mixbuf;
    private byte[]     m_intbuf;
    private int        m_trackbuf_size;
    private int        m_bytesperframe;
    private int        m_lastframe;

    static FuseAudio Create(){

        return new FuseAudio();
    }

    public FuseAudio() {

        FuseAudioUpdate(this);
    }

    // In C++: rate,channels,bits,mixbufsize
    int AudioCreate(int samplerate, int channels, int bits, int mixbufsize) {

        m_started=false;

        m_initialized=false;

        // Create Java audio object
        m_trackbuf_size=AudioTrack.getMinBufferSize(samplerate,
                channels==1 ? AudioFormat.CHANNEL_CONFIGURATION_MONO : AudioFormat.CHANNEL_CONFIGURATION_STEREO,
                bits==16 ? AudioFormat.ENCODING_PCM_16BIT : AudioFormat.ENCODING_PCM_8BIT)*2;

        // The track buffer is twice the platform minimum, e.g. 4096 gives 8192. Only a channels
        // value of 1 gives mono and only a bits value of 16 gives 16-bit PCM; other values give
        // stereo or 8-bit.
        m_track=new AudioTrack(AudioManager.STREAM_MUSIC,
            samplerate,
            channels==1 ? AudioFormat.CHANNEL_CONFIGURATION_MONO : AudioFormat.CHANNEL_CONFIGURATION_STEREO,
            bits==16 ? AudioFormat.ENCODING_PCM_16BIT : AudioFormat.ENCODING_PCM_8BIT,
            m_trackbuf_size,
            AudioTrack.MODE_STREAM);

        // Stereo 16-bit gives 2*16/8 = 4 bytes per frame.
        m_bytesperframe=channels*bits/8;

        // setup buffers to exchange with audio engine
        m_mixbuf=ByteBuffer.allocateDirect(m_trackbuf_size);
        // Java fills it with zeros, so AudioStart's first write fills the track with zero bytes.
        m_intbuf=new byte[m_trackbuf_size];

        m_track.setStereoVolume(AudioTrack.getMaxVolume()/2.0f, AudioTrack.getMaxVolume()/2.0f);

        return 0;
    }

    void AudioStop(){

        if(!m_started) return;

        m_started=false;

        // Flushing after the stop discards audio still queued in the track.
        m_track.stop();
        m_track.flush();
    }
    int AudioStart(){

        if(m_started) return 0;

        m_started=true;

        m_initialized=true;

        m_track.setPlaybackPositionUpdateListener(this);
        // The period is half the buffer in frames, e.g. 8192 / (4*2) = 1024 frames.
        m_track.setPositionNotificationPeriod(m_trackbuf_size / (m_bytesperframe * 2));

        m_lastframe=0;

        m_track.play();
        m_track.write(m_intbuf,0,m_trackbuf_size);

        return 1;
    }
    void AudioPlay() {

        // Resumes without refilling the track or resetting the listener.
        if(!m_started) m_track.play();
        m_started=true;
    }
    // AudioTrack callback
    public void onPeriodicNotification(AudioTrack track) {

        // Notifications that arrive after AudioStop are ignored.
        if(m_started){

            // number of frames per notification period
            int frame=track.getPositionNotificationPeriod();

            // call the C++ code to fill buffer with rawdata
            FuseAudioMix(m_mixbuf,frame);

            // move rawdata into int buffer and reset the mix buffer
            m_mixbuf.get(m_intbuf,0,frame*m_bytesperframe);
            ((Buffer) m_mixbuf).position(0);

            // Writes exactly one period; in the 1024-frame example that is 4096 bytes, half the
            // track buffer.
            track.write(m_intbuf,0,frame*m_bytesperframe);
        }
    }
    // AudioTrack callback
    public void onMarkerReached(AudioTrack track) { }

    private static native void FuseAudioUpdate(FuseAudio obj);
    private static native void FuseAudioMix(ByteBuffer buffer,int framecount);
}
