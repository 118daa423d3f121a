/*
 * Stand-in for Vitamio's MediaPlayer, which no registry serves: hands on to Android's MediaPlayer.
 */
package io.vov.vitamio;

public class MediaPlayer {
    private final android.media.MediaPlayer player;

    public MediaPlayer(android.media.MediaPlayer player) {
        this.player = player;
    }

    public void seekTo(long msec) {
        player.seekTo((int) msec);
    }

    public interface OnCompletionListener {
        void onCompletion(MediaPlayer mp);
    }
}
