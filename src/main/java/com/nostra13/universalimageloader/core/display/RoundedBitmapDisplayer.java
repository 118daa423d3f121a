/*
 * Image loader displayer that shows each loaded bitmap with rounded corners. display accepts only
 * an ImageViewAware and hands it a RoundedDrawable. That drawable paints a rounded rectangle
 * filled by a BitmapShader. onBoundsChange maps the bitmap's area inside the margin onto the
 * bounds inside the margin, so the image is stretched to fill without keeping its aspect ratio.
 * innerRect stays empty until bounds are set, so a draw call before that paints nothing.
 */
package com.nostra13.universalimageloader.core.display;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;

import com.nostra13.universalimageloader.core.assist.LoadedFrom;
import com.nostra13.universalimageloader.core.imageaware.ImageAware;
import com.nostra13.universalimageloader.core.imageaware.ImageViewAware;

/**
 * 		圆角图片绘制器，显示时将图片转换成圆角
 */
public class RoundedBitmapDisplayer implements BitmapDisplayer {

	/**
	 * The same radius in pixels is used for both the x and y rounding of every corner.
	 */
	protected final int cornerRadius;
	/**
	 * This inset is cut from the bitmap's edges and also left empty around the drawn shape.
	 */
	protected final int margin;

	/**
	 * @param cornerRadius	圆角的大小
	 */
	public RoundedBitmapDisplayer(int cornerRadius) {
		this(cornerRadius, 0);
	}

	/**
	 * @param cornerRadius	圆角的大小
	 * @param margin	边空的大小
	 */
	public RoundedBitmapDisplayer(int cornerRadius, int margin) {
		this.cornerRadius = cornerRadius;
		this.margin = margin;
	}

	@Override
	public void display(Bitmap bitmap, ImageAware imageAware, LoadedFrom loadedFrom) {
		// Only an ImageViewAware target is accepted; any other target type fails fast instead of
		// silently showing a square image.
		if (!(imageAware instanceof ImageViewAware))
			throw new IllegalArgumentException("ImageAware should wrap ImageView. ImageViewAware is expected.");

		imageAware.setImageDrawable(new RoundedDrawable(bitmap, cornerRadius, margin));
	}

	public static class RoundedDrawable extends Drawable {

		protected final float radius;
		protected final int margin;
		protected final RectF bitmapRect;

		protected final BitmapShader shader;
		protected final RectF innerRect = new RectF();
		protected final Paint paint;

		public RoundedDrawable(Bitmap bitmap, int cornerRadius, int margin) {
			this.radius = cornerRadius;
			this.margin = margin;
			// CLAMP repeats the edge pixels wherever the shader samples outside the bitmap.
			shader = new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
			// The source area excludes the margin. For example, a 100x80 bitmap with margin 5
			// gives (5,5,95,75).
			bitmapRect = new RectF(margin, margin, bitmap.getWidth() - margin, bitmap.getHeight() - margin);

			paint = new Paint();
			paint.setAntiAlias(true);
			paint.setShader(shader);
		}

		@Override
		public void draw(Canvas canvas) {
			canvas.drawRoundRect(innerRect, radius, radius, paint);
		}

		@Override
		public int getOpacity() {
			// Translucent is reported because the cut-off corners are transparent.
			return PixelFormat.TRANSLUCENT;
		}

		@Override
		protected void onBoundsChange(Rect bounds) {
			super.onBoundsChange(bounds);
			// For 200x160 bounds and margin 5, innerRect becomes (5,5,195,155).
			innerRect.set(margin, margin, bounds.width() - margin, bounds.height() - margin);

			Matrix m = new Matrix();
			// FILL scales each axis on its own. Mapping 90x70 to 190x150 gives an x scale of about
			// 2.11 and a y scale of about 2.14, so proportions may change slightly.
			m.setRectToRect(bitmapRect, innerRect, Matrix.ScaleToFit.FILL);
			shader.setLocalMatrix(m);
		}

		@Override
		public void setAlpha(int alpha) {
			paint.setAlpha(alpha);
		}

		@Override
		public void setColorFilter(ColorFilter cf) {
			paint.setColorFilter(cf);
		}
	}
}
