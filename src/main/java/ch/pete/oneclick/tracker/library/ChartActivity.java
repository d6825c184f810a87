/*
 * Draws a pie chart of log counts for the ids selected in a FilterSelector, within the range held
 * by a DateRangeController. The CHART_TYPE_INDEX extra chooses the grouping: 0 by medication, 1 by
 * weekday, 2 by time of day. Each range or selection change runs onSelectionChanged, which empties
 * and refills the shared series and renderer in place and then repaints the single chart view
 * built in onResume. Series, renderer and range are kept in the instance Bundle. Tapping a slice
 * toasts its share of totalCount.
 */
package ch.pete.oneclick.tracker.library;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.Toast;

import ch.pete.oneclick.tracker2.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.achartengine.ChartFactory;
import org.achartengine.GraphicalView;
import org.achartengine.model.CategorySeries;
import org.achartengine.model.SeriesSelection;
import org.achartengine.renderer.DefaultRenderer;
import org.achartengine.renderer.SimpleSeriesRenderer;

public class ChartActivity extends Activity implements RangeChangeListener,
		FilterSelectionListener {

	private CategorySeries series = new CategorySeries("");
	/**
	 * Palette for slices that have no colour of their own, chosen by slice index and wrapping
	 * after eight.
	 */
	private static int[] colors = new int[] { Color.RED, Color.YELLOW,
			Color.GREEN, Color.BLUE, Color.MAGENTA, Color.CYAN, Color.GRAY,
			Color.DKGRAY };
	private DefaultRenderer renderer = new DefaultRenderer();
	/**
	 * One entry for "all" with id -1, followed by each medication in priority order, all as string
	 * maps.
	 */
	private ArrayList<Map<String, String>> entries = new ArrayList<Map<String, String>>();
	private GraphicalView chartView;
	private FilterSelector filterController;
	private String dateFormatName;
	private DataAccess logDatabase;
	/**
	 * Stays 0, the medication chart, when the intent has no extras.
	 */
	private int chartType;

	private DateRangeController chartHelper;

	/**
	 * Must match the stored timestamp text. Rows that fail to parse are skipped.
	 */
	final SimpleDateFormat timestampFormat = new SimpleDateFormat(
			"yyyy-MM-dd HH:mm:ss");

	/**
	 * Sum of all slice values, used as the denominator of the percentage toast.
	 */
	private int totalCount;

	/**
	 * Maps the Calendar.DAY_OF_WEEK values SUNDAY to SATURDAY to labels. Any other value gives an
	 * empty label.
	 */
	private String weekdayLabel(int day) {
		switch (day) {
		case Calendar.SUNDAY:
			return getString(R.string.label_weekday_sun);
		case Calendar.MONDAY:
			return getString(R.string.label_weekday_mon);
		case Calendar.TUESDAY:
			return getString(R.string.label_weekday_tue);
		case Calendar.WEDNESDAY:
			return getString(R.string.label_weekday_wed);
		case Calendar.THURSDAY:
			return getString(R.string.label_weekday_thu);
		case Calendar.FRIDAY:
			return getString(R.string.label_weekday_fri);
		case Calendar.SATURDAY:
			return getString(R.string.label_weekday_sat);
		default:
			return "";
		}
	}

	/**
	 * Each category needs its own renderer, added in the same order. When color is 0, the palette
	 * is indexed by the new slice's position: the third slice gets colors[2], green, and the ninth
	 * wraps back to red.
	 */
	private void addSeries(String text, int value, int color) {

		series.add(text, value);
		SimpleSeriesRenderer simpleSeriesRenderer = new SimpleSeriesRenderer();

		if (color != 0) {
			simpleSeriesRenderer.setColor(color);
		} else {
			simpleSeriesRenderer.setColor(colors[(series.getItemCount() - 1)
					% colors.length]);
		}

		renderer.addSeriesRenderer(simpleSeriesRenderer);
	}

	@SuppressLint("NewApi")
	private void refreshOptionsMenu() {
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB) {
			this.invalidateOptionsMenu();
		}
	}

	private void reloadSelection() {
		if (filterController != null) {
			onSelectionChanged(filterController.getSelectedIds());
		}
	}

	@Override
	public void onRangeChanged() {
		reloadSelection();
	}

	@Override
	public void onSelectionChanged(Set<Long> selectedIds) {

		refreshOptionsMenu();

		// Both are emptied together so that categories and renderers stay paired by index.
		series.clear();
		renderer.removeAllRenderers();
		totalCount = 0;

		// One range query is run per selected medication, and only its row count is used.
		if (chartType == 0) { // Medications
			Cursor medCursor = logDatabase
					.queryMedicationsByIds(selectedIds);
			medCursor.moveToFirst();

			while (!medCursor.isAfterLast()) {
				int medId = medCursor.getInt(medCursor.getColumnIndex("_id"));
				Cursor logs = logDatabase.queryMedLogsInRange(medId,
						chartHelper.getFromDate(), chartHelper.getToDate());
				int count = logs.getCount();
				logs.close();

				// Medications without logs in the range get no slice.
				if (count > 0) {
					addSeries(medCursor.getString(medCursor
							.getColumnIndex("name")), count, medCursor
							.getInt(medCursor.getColumnIndex("color")));

					totalCount += count;
				}

				medCursor.moveToNext();
			}
			medCursor.close();
		} else if (chartType == 1) { // Weekdays
			Cursor logs = logDatabase.queryLogsBetweenDatesForMeds(
					chartHelper.getFromDate(), chartHelper.getToDate(),
					selectedIds);

			// Calendar.DAY_OF_WEEK is 7, so the array has eight slots. Slots 1 to 7 hold SUNDAY to
			// SATURDAY, and slot 0 is never filled.
			int[] days = new int[Calendar.DAY_OF_WEEK + 1];
			
			Calendar cal = Calendar.getInstance();
			logs.moveToFirst();
			while (!logs.isAfterLast()) {
				try {
					String timestamp = logs.getString(logs
							.getColumnIndexOrThrow("timestamp"));

					cal.setTime(timestampFormat.parse(timestamp));
					days[cal.get(Calendar.DAY_OF_WEEK)]++;
					
				} catch (IllegalArgumentException e) {
					e.printStackTrace();
				} catch (ParseException e) {
					e.printStackTrace();
				}				

				logs.moveToNext();
			}

			logs.close();

			// Slices run from Sunday to Saturday, and days without logs are left out.
			for (int i = Calendar.SUNDAY; i < days.length; i++) {
				if(days[i] > 0){
					addSeries(weekdayLabel(i), days[i], 0);
					
					totalCount += days[i];
				}
			}
		} else if (chartType == 2) { // Time of day
			Cursor logCursor = logDatabase
					.queryLogsBetweenDatesForMeds(chartHelper.getFromDate(),
							chartHelper.getToDate(), selectedIds);

			Calendar cal = Calendar.getInstance();
			logCursor.moveToFirst();

			int morningCount = 0;
			int afternoonCount = 0;
			int nightCount = 0;
			int eveningCount = 0;

			while (!logCursor.isAfterLast()) {
				try {
					String timestamp = logCursor.getString(logCursor
							.getColumnIndexOrThrow("timestamp"));

					cal.setTime(timestampFormat.parse(timestamp));
					int hour = cal.get(Calendar.HOUR_OF_DAY);

					// Hours 7 to 11 count as morning, 12 to 17 as afternoon, 18 to 22 as evening,
					// and 23 or 0 to 6 as night. So 23:30 and 06:59 both count as night.
					if (hour >= 7) {
						if (hour < 12) {
							morningCount++;
						} else if (hour < 18) {
							afternoonCount++;
						} else if (hour < 23) {
							eveningCount++;
						} else {
							nightCount++;
						}
					} else {
						nightCount++;
					}

				} catch (IllegalArgumentException e) {
					e.printStackTrace();
				} catch (ParseException e) {
					e.printStackTrace();
				}

				logCursor.moveToNext();
			}

			logCursor.close();

			// Slices are added in the fixed order morning, afternoon, evening, night, and empty
			// buckets are left out.
			if (morningCount > 0) {
				addSeries(getString(R.string.label_morning), morningCount, 0);
				totalCount += morningCount;
			}

			if (afternoonCount > 0) {
				addSeries(getString(R.string.label_afternoon), afternoonCount,
						0);
				totalCount += afternoonCount;
			}

			if (eveningCount > 0) {
				addSeries(getString(R.string.label_evening), eveningCount, 0);
				totalCount += eveningCount;
			}

			if (nightCount > 0) {
				addSeries(getString(R.string.label_night), nightCount, 0);
				totalCount += nightCount;
			}

		}

		// The view does not exist before the first onResume. The fill made from onCreate only
		// prepares the data.
		if (chartView != null) {
			chartView.repaint();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.chart);

		// The controller gets the Bundle so that it can restore a saved range. saveState writes
		// the range back.
		chartHelper = new DateRangeController(this, this, savedInstanceState);

		logDatabase = DataAccess.getInstance(this);
		logDatabase.open();

		filterController = new FilterSelector(this, logDatabase, this);

		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			chartType = extras.getInt("CHART_TYPE_INDEX");
		}

		entries.clear();

		HashMap<String, String> entry = new HashMap<String, String>();
		entry.put("id", "-1");
		entry.put("name", getString(R.string.label_all));
		entries.add(entry);

		Cursor medCursor = logDatabase.queryMedicationsByPriority();
		medCursor.moveToFirst();

		while (!medCursor.isAfterLast()) {
			int id = medCursor.getInt(medCursor.getColumnIndex("_id"));
			String name = medCursor.getString(medCursor.getColumnIndex("name"));

			entry = new HashMap<String, String>();
			entry.put("id", "" + id);
			entry.put("name", name);
			entries.add(entry);

			medCursor.moveToNext();
		}

		medCursor.close();

		// The text sizes and margins apply to the pie chart built in onResume.
		renderer.setApplyBackgroundColor(true);
		renderer.setBackgroundColor(Color.argb(100, 50, 50, 50));
		renderer.setChartTitleTextSize(30);
		renderer.setLabelsTextSize(30);
		renderer.setLegendTextSize(30);
		renderer.setMargins(new int[] { 20, 30, 15, 0 });
		renderer.setZoomButtonsVisible(true);
		renderer.setStartAngle(0);

		// Fills series and renderer before the chart view exists.
		onRangeChanged();

		getActionBar().setDisplayHomeAsUpEnabled(true);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		return chartHelper.createDialog(id);
	}

	@Override
	public final boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menu_chart, menu);
		if (filterController.allSelected()
				&& Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB) {
			menu.findItem(R.id.menu_filter).setIcon(
					R.drawable.ic_filter_inactive);
		} else {
			menu.findItem(R.id.menu_filter).setIcon(R.drawable.ic_filter);
		}
		return true;
	}
	
	@Override
	protected void onDestroy() {
		filterController = null;
		super.onDestroy();
	}

	@Override
	public final boolean onOptionsItemSelected(MenuItem item) {
		int itemId = item.getItemId();
		if (itemId == R.id.menu_filter) {
			filterController.showFilterDialog();
		} else if (itemId == android.R.id.home) {
			onBackPressed();
		}
		return true;
	}
	
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		chartHelper.prepareDialog(id, dialog);
		super.onPrepareDialog(id, dialog);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		// Replaces the series and renderer built in onCreate. This runs before onResume, so the
		// view is built from the restored objects, and later refills write into them.
		series = (CategorySeries) savedInstanceState
				.getSerializable("current_series");
		renderer = (DefaultRenderer) savedInstanceState
				.getSerializable("current_renderer");
		dateFormatName = savedInstanceState.getString("date_format");
	}

	@Override
	protected void onResume() {
		super.onResume();

		if (chartView == null) {
			LinearLayout layout = (LinearLayout) findViewById(R.id.chart);

			// Built only once, over the same series and renderer objects that onSelectionChanged
			// changes in place, so later updates only need a repaint.
			chartView = ChartFactory.getPieChartView(this, series, renderer);
			renderer.setClickEnabled(true);
			renderer.setSelectableBuffer(10);
			chartView.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					SeriesSelection seriesSelection = chartView
							.getCurrentSeriesAndPoint();
					if (seriesSelection != null) {
						// The share is rounded from 100 / totalCount * value: with a total of 8
						// and a value of 3 it is 37.5, shown as 38%.
						int seriesIndex = seriesSelection.getPointIndex();
						Toast.makeText(
								ChartActivity.this,
								series.getCategory(seriesIndex) + ": "
										+ Math.round( (100 / (double) totalCount) * series.getValue(seriesIndex)) + "%",
								Toast.LENGTH_SHORT).show();
					}
				}
			});
			layout.addView(chartView, new ViewGroup.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		} else {
			chartView.repaint();
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		chartHelper.saveState(outState);
		outState.putSerializable("current_series", series);
		outState.putSerializable("current_renderer", renderer);
		outState.putString("date_format", dateFormatName);
	}

	@Override
	protected void onStart() {
		// Reloads the filters and the range labels each time the activity becomes visible. The
		// chart itself is refilled only through the listener callbacks.
		filterController.reloadFilters();
		chartHelper.updateLabels();
		super.onStart();
	}
}
