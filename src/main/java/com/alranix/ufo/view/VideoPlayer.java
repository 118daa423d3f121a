package com.alranix.ufo.view;

import android.content.Context;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.widget.VideoView;

public class VideoPlayer extends VideoView {
  int screenWidth, screenHeight;

  public VideoPlayer(Context context, AttributeSet attrs) {
    super(context, attrs);
    final DisplayMetrics dm = context.getResources().getDisplayMetrics();
    screenWidth = dm.widthPixels;
    screenHeight = dm.heightPixels;
  }

  protected void onMeasure(int widthSpec, int heightSpec) {
    // The incoming specs are ignored and the screen size in pixels is passed as exact measure
    // specs, so the view asks for the full screen.
    super.onMeasure(MeasureSpec.makeMeasureSpec(screenWidth, MeasureSpec.EXACTLY),
        MeasureSpec.makeMeasureSpec(screenHeight, MeasureSpec.EXACTLY));
  }
}
