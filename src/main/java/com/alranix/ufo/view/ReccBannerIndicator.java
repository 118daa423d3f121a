/*
 * Draws a centred row of page markers for an attached ViewPager, one per adapter item, with the
 * marker at the current position in the selected style and the rest in the normal style. Nothing
 * is drawn until setViewPager supplies a pager whose adapter has at least one item. The view does
 * not listen to the pager, so page changes appear only when a caller passes them to
 * setCurrentPosition, which redraws only if the value differs.
 */
package com.alranix.ufo.view;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;

import com.apextoyscn.racedrone.R;

import java.util.ArrayList;

public class ReccBannerIndicator extends View {
  private int spanPixels;
  private Drawable normalDrawable;
  private Drawable selectedDrawable;
  private Resources resources;
  private int currentPosition;
  private ViewPager viewPager;

  public ReccBannerIndicator(Context context) {
    super(context);
    init();
  }

  public ReccBannerIndicator(Context context, AttributeSet attrs) {
    super(context, attrs);
    init();
  }

  public ReccBannerIndicator(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
    init();
  }

  private void init() {
    resources = getResources();
    // -1 means no position has been set, so the first draw takes the pager's current item instead.
    currentPosition = -1;
    normalDrawable = resources.getDrawable(R.drawable.recc_banner_indicator_normal);
    selectedDrawable = resources.getDrawable(R.drawable.recc_banner_indicator_selected);
    spanPixels = resources.getDimensionPixelSize(R.dimen.recc_banner_indicator_span);
  }

  // One indicator rect per page, the whole row centred in this view.
  private ArrayList<Rect> createIndicatorRects() {
    int numOfChildren = viewPager.getAdapter().getCount();
    ArrayList<Rect> rects = new ArrayList<Rect>(numOfChildren);
    int selfWidth = getWidth();
    int selfHeight = getHeight();
    int normalWidth = normalDrawable.getIntrinsicWidth();
    int normalHeight = normalDrawable.getIntrinsicHeight();
    // The row is the markers plus the gaps between them: 3 pages with 20 px markers and a 10 px
    // span give 3*20 + 2*10 = 80, and in a 200 px wide view the lefts fall at 60, 90 and 120.
    int indicatorWidth = (numOfChildren * normalWidth) + ((numOfChildren - 1) * spanPixels);

    for (int i = 0; i < numOfChildren; ++i) {
      Rect rect = new Rect();
      rect.left = (selfWidth - indicatorWidth) / 2 + (i * (spanPixels + normalWidth));
      rect.top = (selfHeight - normalHeight) / 2;
      rect.right = rect.left + normalWidth;
      rect.bottom = rect.top + normalHeight;
      rects.add(rect);
    }

    return rects;
  }

  public void setCurrentPosition(int position) {
    if (currentPosition != position) {
      currentPosition = position;
      invalidate();
    }
  }

  protected void onDraw(Canvas canvas) {
    super.onDraw(canvas);

    if (viewPager != null) {
      if (viewPager.getAdapter().getCount() == 0) {
        return;
      }
    } else {
      return;
    }

    if (currentPosition == -1 && viewPager != null) {
      currentPosition = viewPager.getCurrentItem();
    }

    ArrayList<Rect> rects = createIndicatorRects();
    int rectsLen = rects.size();

    for (int i = 0; i < rectsLen; ++i) {
      if (i == currentPosition) {
        // Both drawables take bounds sized from the normal drawable, so the selected marker is
        // drawn scaled to that size.
        selectedDrawable.setBounds(rects.get(i));
        selectedDrawable.draw(canvas);
      } else {
        normalDrawable.setBounds(rects.get(i));
        normalDrawable.draw(canvas);
      }
    }
  }

  public void setViewPager(ViewPager viewPager) {
    this.viewPager = viewPager;
    invalidate();
  }
}
