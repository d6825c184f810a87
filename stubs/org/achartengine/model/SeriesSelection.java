// Stand-in for AChartEngine's SeriesSelection: the pie slice that was touched.
package org.achartengine.model;

/**
 * Keeps only the point index; AChartEngine's also holds series index and values.
 */
public class SeriesSelection {
	private final int pointIndex;

	public SeriesSelection(int pointIndex) {
		this.pointIndex = pointIndex;
	}

	public int getPointIndex() {
		return pointIndex;
	}
}
