/*
 * Wraps an AudioTrack in streaming mode: prepare creates the track, start begins playback, write
 * queues PCM bytes, and release stops and frees the track. prepare must run before the other
 * methods, because the track only exists after it.
 */
package alranix.ufo.sdk.decode;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

/**
 * Plays the drone's audio: 16-bit mono PCM at 8000 Hz.
 */
public class AudioPlayer {
    private static final int SAMPLE_RATE = 8000;

    private AudioTrack audioTrack;

    public void prepare() {
        int bufferSize = AudioTrack.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_OUT_MONO,
                AudioFormat.ENCODING_PCM_16BIT);
        // The buffer is at least 8000 bytes, which is half a second at 2 bytes per sample and 8000
        // samples a second.
        audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, SAMPLE_RATE, AudioFormat.CHANNEL_OUT_MONO,
                AudioFormat.ENCODING_PCM_16BIT, Math.max(bufferSize, SAMPLE_RATE), AudioTrack.MODE_STREAM);
    }

    public void start() {
        audioTrack.play();
    }

    public void write(byte[] data) {
        audioTrack.write(data, 0, data.length);
    }

    public void release() {
        audioTrack.stop();
        audioTrack.release();
    }
}
