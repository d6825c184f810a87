// Stand-in for AChartEngine's DefaultRenderer: pie chart settings and per-slice renderers.
package org.achartengine.renderer;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * The pie draws no title, legend or zoom buttons, and a tap always reaches the view's click listener,
 * so those setters have nothing to keep.
 */
public class DefaultRenderer implements Serializable {
	private static final long serialVersionUID = 1L;

	private boolean applyBackgroundColor;
	private int backgroundColor = 0xff000000;
	private float labelsTextSize = 10;
	/** Top, left, bottom, right. */
	private int[] margins = new int[] { 20, 30, 10, 20 };
	private float startAngle;
	private int selectableBuffer = 15;
	private final List<SimpleSeriesRenderer> renderers = new ArrayList<SimpleSeriesRenderer>();

	public boolean isApplyBackgroundColor() {
		return applyBackgroundColor;
	}

	public void setApplyBackgroundColor(boolean apply) {
		applyBackgroundColor = apply;
	}

	public int getBackgroundColor() {
		return backgroundColor;
	}

	public void setBackgroundColor(int color) {
		backgroundColor = color;
	}

	public void setChartTitleTextSize(float size) {
	}

	public float getLabelsTextSize() {
		return labelsTextSize;
	}

	public void setLabelsTextSize(float size) {
		labelsTextSize = size;
	}

	public void setLegendTextSize(float size) {
	}

	public int[] getMargins() {
		return margins;
	}

	/** Margins in pixels as { top, left, bottom, right }. */
	public void setMargins(int[] margins) {
		this.margins = margins;
	}

	public void setZoomButtonsVisible(boolean visible) {
	}

	public float getStartAngle() {
		return startAngle;
	}

	/** Degrees clockwise from 3 o'clock, where the first slice begins. */
	public void setStartAngle(float angle) {
		startAngle = angle;
	}

	public void setClickEnabled(boolean enabled) {
	}

	public int getSelectableBuffer() {
		return selectableBuffer;
	}

	/** Extra pixels around the pie that still count as a touch on it. */
	public void setSelectableBuffer(int buffer) {
		selectableBuffer = buffer;
	}

	public void addSeriesRenderer(SimpleSeriesRenderer renderer) {
		renderers.add(renderer);
	}

	public void removeAllRenderers() {
		renderers.clear();
	}

	public int getSeriesRendererCount() {
		return renderers.size();
	}

	public SimpleSeriesRenderer getSeriesRendererAt(int index) {
		return renderers.get(index);
	}
}
