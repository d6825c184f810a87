// Stand-in for AChartEngine's ChartFactory: builds a pie chart view.
package org.achartengine;

import android.content.Context;

import org.achartengine.model.CategorySeries;
import org.achartengine.renderer.DefaultRenderer;

public class ChartFactory {

	private ChartFactory() {
	}

	/** The view keeps the given series and renderer and reads them at draw time. */
	public static GraphicalView getPieChartView(Context context,
			CategorySeries series, DefaultRenderer renderer) {
		// Mismatched series and renderer counts pass here; AChartEngine throws on them.
		return new GraphicalView(context, series, renderer);
	}
}
