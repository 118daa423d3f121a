/*
 * Stand-in for Vitamio's VideoView, which no registry serves: hands on to Android's VideoView.
 */
package io.vov.vitamio.widget;

import android.content.Context;
import android.util.AttributeSet;

import io.vov.vitamio.MediaPlayer;

public class VideoView extends android.widget.VideoView {
    public VideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Android's player picks its own decoding quality. */
    public void setVideoQuality(int quality) {
    }

    public void setOnCompletionListener(final MediaPlayer.OnCompletionListener listener) {
        super.setOnCompletionListener(mp -> listener.onCompletion(new MediaPlayer(mp)));
    }

    /** Android's VideoView keeps the aspect ratio in its own measuring; a new layout pass is asked for. */
    public void setVideoLayout(int layout, float aspectRatio) {
        requestLayout();
    }
}
