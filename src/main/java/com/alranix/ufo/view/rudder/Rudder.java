/*
 * A two-stick touch controller drawn on a translucent surface placed above other views. A touch
 * near a stick's square captures that pointer for the side, and later moves put the knob at home
 * plus the finger's travel since touch-down, clamped to a square of hitRadius around home. Each
 * change sends the knob's offset from home to the listener. Knob and home points are public static
 * fields, so every instance shares them. A thread started in surfaceCreated redraws both knobs
 * about every 25 ms until surfaceDestroyed sets stopped.
 */
package com.alranix.ufo.view.rudder;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.apextoyscn.racedrone.R;
import com.alranix.ufo.App;

public class Rudder extends SurfaceView implements SurfaceHolder.Callback, Runnable {

    /**
     * Offsets are in pixels with y growing downward, each axis within plus or minus the radius
     * passed alongside.
     */
    public interface RudderListener {
        public void onRightRudderMoved(int x, int y, int rudderRadius);
        public void onLeftRudderMoved(int x, int y, int rudderRadius) ;
    }

    private Bitmap knobBitmap;
    private int knobSize = 200;
	/**
	 * Half the side of each stick's square range, and sent to the listener with every offset.
	 */
	private int hitRadius;
	  
    public static Point leftKnob;
    public static Point leftHome;
    public static Point rightKnob;
    public static Point rightHome;
    /**
     * Bottom edge of the left range, one hitRadius below home; the left knob also starts here.
     */
    public static int leftLockedY;

    private RudderListener listener = null;
    
    /**
     * Pointer id that owns each side, or -1 when the side is free; a side is captured only while
     * free.
     */
    private int leftPointerId = -1;
    private int rightPointerId = -1;

    /**
     * Finger position at touch-down. Moves subtract it, so the knob follows the finger's travel
     * instead of jumping under the finger.
     */
    float leftTouchOffsetX;
    float leftTouchOffsetY;
    float leftStartY;

    float rightTouchOffsetX;
    float rightTouchOffsetY;
	  
	  private int leftBottom = 0;
	  private int leftLeft = 0;
	  private int leftRight = 0;
	  private int leftTop = 0;
	  
	  private int rightBottom = 0;
	  private int rightLeft = 0;
	  private int rightRight = 0;
	  private int rightTop = 0;
  
  private int screenWidth;
  private int screenHeight;
  
  public Rudder(Context context) {
    super(context);
  }

  private SurfaceHolder holder;
  private Thread renderThread;
  private volatile boolean stopped = false;
  private Paint paint;

  public Rudder(Context context, AttributeSet attrs) {
    super(context, attrs);
    this.setKeepScreenOn(true);
    final DisplayMetrics metrics = context.getResources().getDisplayMetrics();
    screenWidth = metrics.widthPixels;
    screenHeight = metrics.heightPixels;
    holder = this.getHolder();
    holder.addCallback(this);
    paint = new Paint();
    paint.setAntiAlias(true);
    setFocusable(true);
    setFocusableInTouchMode(true);
    setZOrderOnTop(true);
    holder.setFormat(PixelFormat.TRANSLUCENT);
    // sizes are scaled against a 960 px wide reference layout
    int bottom = screenWidth * 360 / 960;
    knobSize = screenWidth * 115 / 960;
    hitRadius = screenWidth * 125/960;

    // With a 1920x1080 screen, bottom is 720 and hitRadius 250, leftHome is (360+144,
    // 360+(1080-720+50)/2) = (504, 565), rightHome is (1380, 565) and leftLockedY is 815.
    leftHome = new Point();
    leftHome.x = (bottom) / 2 + screenWidth * 72 / 960;
    leftHome.y = bottom / 2 + (screenHeight - bottom + 50) / 2;
    leftKnob = new Point(leftHome);

    // Only x changes, so both homes share one y, and rightTop equals leftTop.
    rightHome = new Point(leftHome);
    rightHome.x = bottom / 2 + screenWidth * 510 / 960;

    rightKnob = new Point(rightHome);

    leftLockedY = leftHome.y + hitRadius;
    leftKnob.y = leftLockedY;
      
    knobBitmap = BitmapFactory.decodeResource(this.getResources(), R.drawable.btn_down);
    // After scaling, the knob image is one fourteenth of the screen width, about 137 px on a 1920
    // px screen, with its aspect ratio kept.
    float scale = (float)screenWidth / (knobBitmap.getWidth()* 14);
    Matrix matrix = new Matrix();
    matrix.setScale(scale, scale);

    knobBitmap = Bitmap.createBitmap(knobBitmap, 0, 0, knobBitmap.getWidth(), knobBitmap.getHeight(), matrix, true); 

    // Each square spans home ± hitRadius; with the numbers above, the left one covers x 254..754
    // and y 315..815.
    leftTop = leftHome.y - hitRadius;
    leftBottom = leftHome.y + hitRadius;
    leftLeft = leftHome.x - hitRadius;
    leftRight = leftHome.x + hitRadius;
    
    rightTop = rightHome.y - hitRadius;
    rightBottom = rightHome.y + hitRadius;
    rightLeft = rightHome.x - hitRadius;
    rightRight = rightHome.x + hitRadius;

  }

  private void onTouchDown(float x, float y, int pointerId) {
    // Capture widens each square by half the knob image width, so a touch just outside the range
    // still takes the stick.
    if (isInLeftArea(x, y, knobBitmap.getWidth() / 2) && leftPointerId == -1) {
        leftPointerId = pointerId;
        leftTouchOffsetX = x; 
        leftTouchOffsetY = y; 
        leftStartY = leftKnob.y;
    }

    if (isInRightArea(x, y, knobBitmap.getWidth() / 2) && rightPointerId == -1) {
        rightPointerId = pointerId;	

        rightTouchOffsetX = x;
        rightTouchOffsetY = y;
    }
  }

  private void onTouchUp(int pointerId, float x, float y) {
    // The left knob returns to home x always, but its y only in fixed- or locked-height mode;
    // otherwise it keeps its last height.
    if (pointerId == leftPointerId) {
        leftPointerId = -1;
         if (App.fixedHeightMode) {
             leftKnob.y = leftHome.y;
         } else if (App.lockedHeightMode){
             leftKnob.y = leftLockedY;
         }
        leftKnob.x = leftHome.x;
        notifyListener(false);
    } else if (pointerId == rightPointerId) {
      rightPointerId = -1;
      rightKnob = new Point(rightHome);
      notifyListener(true);
    }
  }
  
  /**
   * Offset is knob minus home, so right and down are positive.
   */
  private void notifyListener(boolean isRight) {
    if (listener != null) {
        if (isRight) {
            int knobVectorX = rightKnob.x - rightHome.x; 
            int knobVectorY = rightKnob.y - rightHome.y; 
            listener.onRightRudderMoved(knobVectorX, knobVectorY, hitRadius);
        } else {
            int knobVectorX = leftKnob.x - leftHome.x; 
            int knobVectorY = leftKnob.y - leftHome.y; 
            listener.onLeftRudderMoved(knobVectorX, knobVectorY, hitRadius);
        }
    }
  }
 /**
  * Each axis is clamped separately, so the knob moves in a square, not a circle. The side is
  * picked by comparing home with rightHome by reference.
  */
 private   boolean clampPoint(int action, float x, float y, Point home, Point knob) {
    if (home == rightHome) {
        if (x < rightLeft) {
            x = rightLeft;
        } else if ( x > rightRight) {
            x = rightRight;
        }
        
        if (y > rightBottom) {
            y = rightBottom;
        } else if (y < rightTop) {
            y = rightTop;
        }
    } else {
        if (x < leftLeft) {
            x =  leftLeft;
        } else if ( x > leftRight) {
            x =  leftRight;
        }
        
        if (y > leftBottom) {
            y = leftBottom;
        } else if (y < rightTop) {
            y = leftTop; 
        }
    }

    knob.set(Math.round(x), Math.round(y));
    return true;
}
  
  /**
   * The hitRadius parameter is an extra margin on every side of the square, not the field of the
   * same name.
   */
  private boolean isInLeftArea(float x, float y, int hitRadius) {
     return (x >= leftLeft - hitRadius) && (x <=  leftRight + hitRadius) 
     &&(y >=   leftTop - hitRadius) && (y <=    leftBottom + hitRadius); 
     
  }
  
  private boolean isInRightArea(float x, float y, int hitRadius) {
     return (x >= rightLeft - hitRadius) && (x <=  rightRight + hitRadius) 
     &&(y >=   rightTop - hitRadius) && (y <=    rightBottom + hitRadius); 
  }
  
  /**
   * Recentres only the left knob's x, keeping its height, and the whole right knob, then reports
   * both sides.
   */
  public void reset() {
      leftKnob.x = leftHome.x;
      notifyListener(false);
      rightKnob.x = rightHome.x;
      rightKnob.y = rightHome.y;
      notifyListener(true);
  }

  @Override
  public boolean onTouchEvent(MotionEvent event) {
    int action = event.getAction();
    // Index of the pointer that went up or down; the sides store its pointer id, which stays the
    // same while other fingers lift.
    final int pointerIndex = (action & MotionEvent.ACTION_POINTER_ID_MASK) >>> MotionEvent.ACTION_POINTER_ID_SHIFT;
    switch (action & MotionEvent.ACTION_MASK) {
      case MotionEvent.ACTION_DOWN:
      case MotionEvent.ACTION_POINTER_DOWN:
    	  onTouchDown(event.getX(pointerIndex), event.getY(pointerIndex), event.getPointerId(pointerIndex));
          break;
      case MotionEvent.ACTION_MOVE:
        if (leftPointerId == -1 && rightPointerId == -1) {
          break;
        }
          // A move event carries every pointer, so all are scanned and each is matched to a side
          // by id.
          for (int i = 0; i < event.getPointerCount(); i++)
          {
              int x = (int) event.getX(i);
              int y = (int) event.getY(i);
              int pointerId = event.getPointerId(i);

              if (leftPointerId == pointerId) {
                  int newY;

                  if (App.fixedHeightMode) {
                      newY = (int) (y - leftTouchOffsetY + leftHome.y);
                  } else if (App.lockedHeightMode){
                      newY = (int) (y - leftTouchOffsetY + leftLockedY);
                  } else {
                      newY = (int) (y - leftTouchOffsetY + leftStartY);
                  }

                  // Free-height example: touch-down at (600, 700) with leftStartY 815 and the
                  // finger now at (650, 650) give (650-600+504, 650-700+815) = (554, 765), inside
                  // the square, reported as offset (50, 200).
                  int newX = (int) (x - leftTouchOffsetX + leftHome.x);

                  clampPoint(action, newX, newY, leftHome,  leftKnob);
                  notifyListener(false);
              } else if (rightPointerId == pointerId) {
                  // The right stick ignores movement while App.tiltMode is set.
                  if (!App.tiltMode) {
                      int newX = (int) (x - rightTouchOffsetX + rightHome.x);
                      int newY = (int) (y - rightTouchOffsetY + rightHome.y);
                      clampPoint(action, newX, newY, rightHome,  rightKnob);
                      notifyListener(true);
                  }
              }
          }
          break;
      case MotionEvent.ACTION_UP:
          // ACTION_UP means the last finger left, so both sides still captured are released.
          if (leftPointerId != -1) {
              onTouchUp(leftPointerId, event.getX(), event.getY());
          }

          if (rightPointerId != -1) {
              onTouchUp(rightPointerId, event.getX(), event.getY());
          }
          break;
      case MotionEvent.ACTION_POINTER_UP:
          // Releases only the side owned by the lifted pointer; a pointer that owns no side
          // changes nothing.
          onTouchUp(event.getPointerId(pointerIndex), event.getX(pointerIndex), event.getY(pointerIndex));
          break;
      default:
          break;
    }
    // Returning true for every event, ACTION_DOWN included, keeps the gesture's later events
    // coming to this view.
    return true;
  }

  public void run() {
    Canvas canvas = null;

    // stopped is volatile, so the flag set in surfaceDestroyed on another thread is seen by this
    // loop.
    while (!stopped) {
      try {
        canvas = holder.lockCanvas();
        // The surface is translucent and on top, so each frame is first cleared to transparent;
        // otherwise earlier knob images would stay.
        canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
        paint.setColor(Color.BLUE);
        canvas.drawBitmap(knobBitmap, leftKnob.x - knobBitmap.getWidth()/2, leftKnob.y - knobBitmap.getHeight() / 2, paint);
        canvas.drawBitmap(knobBitmap, rightKnob.x - knobBitmap.getWidth()/2, rightKnob.y - knobBitmap.getHeight() / 2, paint);
      } catch (Exception e) {
          e.printStackTrace();
      } finally {
        if (canvas != null) {
          holder.unlockCanvasAndPost(canvas);
        }
      }

      try {
        Thread.sleep(25);
      } catch (InterruptedException e) {
        e.printStackTrace();
      }
    }
  }

  public void setRudderListener(RudderListener listener) {
    this.listener = listener;
  }
  
  @Override
  public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {

  }

  @Override
  public void surfaceCreated(SurfaceHolder holder) {
    stopped = false;
    renderThread = new Thread(this);
    renderThread.start();
  }

  @Override
  public void surfaceDestroyed(SurfaceHolder holder) {
    // Only sets the flag; the render thread leaves its loop after its current frame and sleep.
    stopped = true;
  }
  
}
