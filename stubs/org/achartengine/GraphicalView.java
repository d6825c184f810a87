// Stand-in for AChartEngine's GraphicalView: a View that draws a pie chart.
package org.achartengine;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.View;

import org.achartengine.model.CategorySeries;
import org.achartengine.model.SeriesSelection;
import org.achartengine.renderer.DefaultRenderer;

public class GraphicalView extends View {

	private final CategorySeries series;
	private final DefaultRenderer renderer;
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final RectF oval = new RectF();
	private float touchX = Float.NaN;
	private float touchY = Float.NaN;

	/** Series and renderer are kept, not copied, so later changes show on the next draw. */
	public GraphicalView(Context context, CategorySeries series,
			DefaultRenderer renderer) {
		// Takes series and renderer directly; AChartEngine's GraphicalView takes a chart object
		// instead.
		super(context);
		this.series = series;
		this.renderer = renderer;
	}

	public void repaint() {
		postInvalidate();
	}

	/** Returns { centerX, centerY, radius } of the pie inside the margins, or null if that area is empty. */
	private float[] pieGeometry() {
		int[] m = renderer.getMargins(); // top, left, bottom, right
		float left = m[1];
		float top = m[0];
		float width = getWidth() - m[3] - left;
		float height = getHeight() - m[2] - top;
		if (width <= 0 || height <= 0) {
			return null;
		}
		// The rest of the area is left for the labels around the pie: the widest label and a gap
		// beside it, two text heights above and below it.
		float textSize = renderer.getLabelsTextSize();
		paint.setTextSize(textSize);
		float widest = 0;
		for (int i = 0; i < series.getItemCount(); i++) {
			widest = Math.max(widest, paint.measureText(series.getCategory(i)));
		}
		float radius = Math.min(Math.min(width, height) * 0.35f,
				Math.min(width / 2 - textSize - widest, height / 2 - 2 * textSize));
		// Where the labels cannot fit whole, the pie keeps a fifth of the shorter side and the labels
		// reach the view's edge.
		if (radius <= 0) {
			radius = Math.min(width, height) / 5;
		}
		return new float[] { left + width / 2, top + height / 2, radius };
	}

	private double[] values() {
		double[] values = new double[series.getItemCount()];
		for (int i = 0; i < values.length; i++) {
			values[i] = series.getValue(i);
		}
		return values;
	}

	private static double sum(double[] values) {
		double sum = 0;
		for (double v : values) {
			sum += v;
		}
		return sum;
	}

	/**
	 * Index of the slice at offset (dx, dy) from the pie center (y down, angles clockwise from 3
	 * o'clock as on a Canvas), or -1 if it is farther than maxRadius or there is no data.
	 */
	static int sliceAt(double[] values, float startAngle, float dx, float dy,
			float maxRadius) {
		double total = sum(values);
		if (total <= 0 || !(Math.hypot(dx, dy) <= maxRadius)) {
			return -1;
		}
		double angle = Math.toDegrees(Math.atan2(dy, dx)) - startAngle;
		angle = ((angle % 360) + 360) % 360;
		double end = 0;
		int last = -1;
		for (int i = 0; i < values.length; i++) {
			if (values[i] <= 0) {
				continue;
			}
			end += 360 * values[i] / total;
			last = i;
			if (angle < end) {
				return i;
			}
		}
		// Only reached through rounding just below 360 degrees.
		return last;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (renderer.isApplyBackgroundColor()) {
			canvas.drawColor(renderer.getBackgroundColor());
		}
		float[] pie = pieGeometry();
		double[] values = values();
		double total = sum(values);
		if (pie == null || total <= 0) {
			return;
		}
		float cx = pie[0], cy = pie[1], r = pie[2];
		oval.set(cx - r, cy - r, cx + r, cy + r);
		float textSize = renderer.getLabelsTextSize();
		paint.setTextSize(textSize);
		float angle = renderer.getStartAngle();
		for (int i = 0; i < values.length; i++) {
			if (values[i] <= 0) {
				continue;
			}
			float sweep = (float) (360 * values[i] / total);
			paint.setStyle(Paint.Style.FILL);
			paint.setColor(i < renderer.getSeriesRendererCount() ? renderer
					.getSeriesRendererAt(i).getColor() : Color.GRAY);
			canvas.drawArc(oval, angle, sweep, true, paint);

			// The label sits just outside the middle of its slice.
			double mid = Math.toRadians(angle + sweep / 2);
			float lx = cx + (float) Math.cos(mid) * (r + textSize);
			float ly = cy + (float) Math.sin(mid) * (r + textSize) + textSize / 3;
			paint.setColor(Color.LTGRAY);
			paint.setTextAlign(Math.cos(mid) >= 0 ? Paint.Align.LEFT
					: Paint.Align.RIGHT);
			canvas.drawText(series.getCategory(i), lx, ly, paint);
			angle += sweep;
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Only the point is kept; no pan or zoom follows, unlike AChartEngine's own touch
		// handling.
		touchX = event.getX();
		touchY = event.getY();
		// The View's own handling performs the click listener on a tap.
		return super.onTouchEvent(event);
	}

	/** The slice under the last touch point, or null if it was outside the pie. */
	public SeriesSelection getCurrentSeriesAndPoint() {
		float[] pie = pieGeometry();
		if (pie == null) {
			return null;
		}
		int index = sliceAt(values(), renderer.getStartAngle(), touchX - pie[0],
				touchY - pie[1], pie[2] + renderer.getSelectableBuffer());
		return index < 0 ? null : new SeriesSelection(index);
	}
}
