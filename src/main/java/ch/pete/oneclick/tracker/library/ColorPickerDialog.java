/*
 * Shows a dialog with a hue ring drawn from a sweep gradient and a centre disc previewing the
 * colour under the last touch outside the disc. Pressing and releasing inside the disc reports the
 * previewed colour, and the dialog wraps the caller's listener so it closes right after notifying
 * it. The preview starts with the initial colour passed in.
 */
package ch.pete.oneclick.tracker.library;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.SweepGradient;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;

public class ColorPickerDialog extends Dialog {
	public interface OnColorSelectedListener {
		public void onColorSelected(int color);
	}

	private OnColorSelectedListener listener;
	private int initialColor;

	public ColorPickerDialog(Context context, OnColorSelectedListener listener,
			int initialColor) {
		super(context);

		this.listener = listener;
		this.initialColor = initialColor;
	}

	@Override
	protected final void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		OnColorSelectedListener dismissingListener = new OnColorSelectedListener() {
			@Override
			public void onColorSelected(int color) {
				listener.onColorSelected(color);
				dismiss();
			}
		};
		setContentView(new ColorWheelView(getContext(), dismissingListener, initialColor));
		setTitle("Pick a Color");
	}

	private static class ColorWheelView extends View {
		private OnColorSelectedListener listener;
		private final int[] gradientColors;
		private Paint wheelPaint;
		private Paint centerPaint;

		private boolean pressedInside;
		private boolean highlighted;

		ColorWheelView(final Context context, final OnColorSelectedListener listener, int initialColor) {
			super(context);
			this.listener = listener;
			// The first and last stops are equal, so the ring closes without a seam at angle zero.
			gradientColors = new int[] { 0xFFFF0000, 0xFFFF00FF, 0xFF0000FF, 0xFF00FFFF,0xFF00FF00, 
					0xFFFFFF00,0xFFFF0000 }; 
			final SweepGradient sweepGradient = new SweepGradient(0, 0, gradientColors, null);
			wheelPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
			wheelPaint.setShader(sweepGradient);
			wheelPaint.setStyle(Paint.Style.STROKE);
			wheelPaint.setStrokeWidth(32);
			centerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
			centerPaint.setColor(initialColor);
			centerPaint.setStrokeWidth(5);
		}

		/**
		 * Linear step from argFrom to argTo, rounded: t 0.5 between 0 and 255 gives 0 +
		 * round(127.5) = 128.
		 */
		private int lerp(final int argFrom, final int argTo, final float t) {
			return (argFrom + Math.round(t * (argTo - argFrom)));
		}

		/**
		 * Maps a fraction of a turn to a colour by blending each channel of the two neighbouring
		 * stops. With seven stops, unit 0.25 gives p = 1.5, so the result lies halfway between
		 * stops 1 and 2.
		 */
		private int interpolateColor(final int[] colors, float unit) {
			if (unit <= 0) {
				return colors[0];
			}
			if (unit >= 1) {
				return colors[colors.length - 1];
			}
			float p = unit * (colors.length - 1);
			final int i = (int) p;
			p -= i;
			final int c0 = colors[i];
			final int c1 = colors[i + 1];
			final int a = lerp(Color.alpha(c0), Color.alpha(c1), p);
			final int r = lerp(Color.red(c0), Color.red(c1), p);
			final int g = lerp(Color.green(c0), Color.green(c1), p);
			final int b = lerp(Color.blue(c0), Color.blue(c1), p);
			return (Color.argb(a, r, g, b));
		}

		/**
		 * The ring radius is 100 - 16 = 84, so the 32-pixel stroke spans radii 68 to 100 and
		 * reaches the view's edge.
		 */
		@Override
		protected void onDraw(Canvas canvas) {
			final float r = 100 - wheelPaint.getStrokeWidth() * 0.5f;
			canvas.translate(100, 100);
			canvas.drawOval(new RectF(-r, -r, r, r), wheelPaint);
			canvas.drawCircle(0, 0, 32, centerPaint);
			if (pressedInside) {
				// setAlpha alters the paint's colour, so it is saved and restored after the
				// outline, keeping the preview and the reported colour unchanged. The outline is
				// opaque while the finger stays in the disc and half transparent once it leaves.
				final int col = centerPaint.getColor();
				centerPaint.setStyle(Paint.Style.STROKE);
				if (highlighted) {
					centerPaint.setAlpha(0xFF);
				} else {
					centerPaint.setAlpha(0x80);
				}
				canvas.drawCircle(0, 0, 32 + centerPaint.getStrokeWidth(),
						centerPaint);
				centerPaint.setStyle(Paint.Style.FILL);
				centerPaint.setColor(col);
			}
		}

		/**
		 * Always 200 by 200 pixels, matching the centre hard-coded at 100, 100 in drawing and
		 * touch handling.
		 */
		@Override
		protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
			setMeasuredDimension(200, 200);
		}

		@Override
		public boolean onTouchEvent(final MotionEvent event) {
			// Touch coordinates relative to the centre; the disc has radius 32.
			final float x = event.getX() - 100;
			final float y = event.getY() - 100;
			boolean inCenter = Math.sqrt(x * x + y * y) <= 32;

			switch (event.getAction()) {
			// No break: a press outside the disc falls through and picks a colour at once, while a
			// press inside stops at the break below because highlighted already matches.
			case MotionEvent.ACTION_DOWN:
				pressedInside = inCenter;
				if (pressedInside) {
					highlighted = true;
					invalidate();
				}
			case MotionEvent.ACTION_MOVE:
				if (pressedInside) {
					if (highlighted != inCenter) {
						highlighted = inCenter;
					} else {
						break;
					}
				} else {
					// angle as a fraction of a full turn (2 * pi)
					final float angle = (float) Math.atan2(y, x) / 6.283185f;
					final float v;
					// atan2 divided by a full turn runs from -0.5 to 0.5; negatives are shifted by
					// one so v runs 0 to 1, clockwise from the right as the gradient does with y
					// growing downward. A touch straight below the centre gives 0.25. Touches
					// beyond the ring pick by angle too.
					if (angle < 0) {
						v = angle + 1;
					} else {
						v = angle;
					}
					centerPaint.setColor(interpolateColor(gradientColors, v));
				}
				invalidate();
				break;
			case MotionEvent.ACTION_UP:
				// A colour is reported only when the press began and ended inside the disc.
				if (pressedInside) {
					if (inCenter) {
						listener.onColorSelected(centerPaint.getColor());
					}
					pressedInside = false;
					invalidate();
				}
			}
			return true;
		}
	}
}
