/*
 * Static geometry helpers on integer screen coordinates, where y grows downward.
 */
package com.alranix.ufo.view.rudder;

import android.graphics.Point;

public class RudderMath {

    public static float angleBetween(int centerX, int centerY, int targetX, int targetY) {
      float vectorX = targetX - centerX;
      float vectorY = targetY - centerY;
      // acos of the vector's x share, negated when the target is above the centre: centre (0,0)
      // and target (0,-10) give -π/2.
      return (targetY < centerY ? -1 : 1) * (float) Math.acos(vectorX / (float)(Math.sqrt(vectorY*vectorY + vectorX * vectorX)));
    }

    public static int distance(float aX, float aY, float bX, float bY) {
      return (int) Math.sqrt(Math.pow(aX - bX, 2) + Math.pow(aY - bY, 2));
    }

    public static Point projectPoint(int centerX, int centerY, int targetX, int targetY, int maxLength) {
      Point p = new Point();
      double angle = angleBetween(centerX, centerY, targetX, targetY);
      // Steps maxLength back from the target along the angle and keeps absolute values: target
      // (10,0) from (0,0) with maxLength 4 gives (6,0).
      p.x = (int) Math.abs(targetX - maxLength*Math.cos(angle));
      p.y = (int) Math.abs(targetY - Math.sin(angle) * maxLength);
      return p;
    }
  
}
