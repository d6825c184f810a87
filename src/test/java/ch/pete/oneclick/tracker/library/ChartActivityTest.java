/*
 * Robolectric tests of ChartActivity reached through ChooseEvaluationActivity rows. Slices are
 * read back from the activity's saved instance state as name, count and color, logs are written
 * into the current month, and taps on the drawn pie are checked through toasts.
 */
package ch.pete.oneclick.tracker.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import org.achartengine.model.CategorySeries;
import org.achartengine.renderer.DefaultRenderer;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.Calendar;

import ch.pete.oneclick.tracker2.R;

public class ChartActivityTest extends TestBase {
	private final Calendar now = Calendar.getInstance();

	/**
	 * Row 2 opens per-medication slices, 3 weekdays and 4 times of day; range strings, when given,
	 * are added as FROM_DATE and TO_DATE before the chart starts.
	 */
	private ActivityController<ChartActivity> chart(int row, String... range) {
		Activity chooser = Robolectric.buildActivity(ChooseEvaluationActivity.class).setup().get();
		((ListView) chooser.findViewById(android.R.id.list)).performItemClick(null, row, 0);
		Intent i = shadowOf(chooser).getNextStartedActivity();
		if (range.length > 0) i.putExtra("FROM_DATE", range[0]).putExtra("TO_DATE", range[1]);
		return Robolectric.buildActivity(ChartActivity.class, i).setup();
	}

	/**
	 * Reads the series and renderer the activity saves and formats each slice as category=count
	 * then its color in hex and a ;, e.g. Aspirin=3 ffff0000;.
	 */
	private String slices(ActivityController<ChartActivity> c) {
		Bundle state = new Bundle();
		c.saveInstanceState(state);
		CategorySeries s = (CategorySeries) state.getSerializable("current_series");
		DefaultRenderer r = (DefaultRenderer) state.getSerializable("current_renderer");
		String t = "";
		for (int i = 0; i < s.getItemCount(); i++) {
			t += s.getCategory(i) + "=" + (int) s.getValue(i) + " " + Integer.toHexString(r.getSeriesRendererAt(i).getColor()) + ";";
		}
		return t;
	}

	/**
	 * Writes one log per hour on the given day of the current month, e.g. day 1 and hour 8 give
	 * year-month-01 08:00:00.
	 */
	private void log(long med, int day, int... hours) {
		for (int h : hours) {
			db.insertLog(med, String.format("%1$tY-%1$tm-%2$02d %3$02d:00:00", now, day, h), null);
		}
	}

	/**
	 * 0 for Sunday to 6 for Saturday, the index into the days arrays below.
	 */
	private int weekday(int day) {
		Calendar c = (Calendar) now.clone();
		c.set(Calendar.DAY_OF_MONTH, day);
		return c.get(Calendar.DAY_OF_WEEK) - 1;
	}

	/**
	 * A down and an up at the same point, 10 ms apart, form a tap; idling lets the resulting toast
	 * appear.
	 */
	private void tap(View v, float x, float y) {
		v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, x, y, 0));
		ShadowLooper.idleMainLooper();
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void perMedicationSlicesInTheirColoursAndATapShowsTheShare() {
		log(db.addMedication("Aspirin", 0xFFFF0000, true), 1, 8, 9, 10);
		log(db.addMedication("Ibuprofen", 0xFF00FF00, true), 2, 1, 2, 3, 4, 5, 6, 7, 8, 9);
		// C has no logs and gets no slice.
		db.addMedication("C", 0xFF0000FF, true);
		ActivityController<ChartActivity> c = chart(2);
		assertEquals("Aspirin=3 ffff0000;Ibuprofen=9 ff00ff00;", slices(c));
		View pie = ((ViewGroup) c.get().findViewById(R.id.chart)).getChildAt(0);
		// At the default 320 px the labels cannot fit whole: the pie keeps a fifth of the area
		// inside the margins 20, 30, 15, 0. Aspirin runs from 3 to 6 o'clock, Ibuprofen on to 3.
		float cx = 30 + (pie.getWidth() - 30) / 2f, cy = 20 + (pie.getHeight() - 35) / 2f;
		float half = Math.min(pie.getWidth() - 30, pie.getHeight() - 35) / 10f / (float) Math.sqrt(2);
		// Offsets of half on both axes lie on the diagonal, to the lower right in Aspirin's slice
		// and the upper left in Ibuprofen's; 3 of 12 logs is 25%, 9 of 12 is 75%.
		tap(pie, cx + half, cy + half);
		assertEquals("Aspirin: 25%", ShadowToast.getTextOfLatestToast().toString());
		tap(pie, cx - half, cy - half);
		assertEquals("Ibuprofen: 75%", ShadowToast.getTextOfLatestToast().toString());
	}

	@Test
	public void weekdayAndTimeOfDaySlices() {
		long a = db.addMedication("A", 0xFFFF0000, true);
		log(a, 1, 7, 11, 17);
		log(a, 8, 12, 18, 22);
		log(a, 3, 23, 0, 6);
		String[] days = { "Su", "Mo", "Tu", "We", "Th", "Fr", "Sa" };
		// Days 1 and 8 are the same weekday with 3 logs each, so that slice counts 6; day 3 counts
		// 3. Slices follow weekday order and take red, then yellow.
		String first = days[weekday(1)] + "=6 ", third = days[weekday(3)] + "=3 ";
		assertEquals(weekday(1) < weekday(3) ? first + "ffff0000;" + third + "ffffff00;" : third + "ffff0000;" + first + "ffffff00;", slices(chart(3)));
		ActivityController<ChartActivity> c = chart(4);
		// The nine hours split 2, 2, 2, 3: 7 and 11, 12 and 17, 18 and 22, then 23, 0 and 6 as
		// Night.
		assertEquals("Morning=2 ffff0000;Afternoon=2 ffffff00;Evening=2 ff00ff00;Night=3 ff0000ff;", slices(c));
		c.get().findViewById(R.id.button_exit).performClick();
		assertTrue(c.get().isFinishing());
		// Exit finishes the chart with result code 2, the code on which the chooser closes too.
		assertEquals(2, shadowOf(c.get()).getResultCode());
	}

	@Test
	public void filterAndPickersChangeTheSlices() {
		log(db.addMedication("A", 0xFFFF0000, true), 1, 8);
		log(db.addMedication("B", 0xFF00FF00, true), 3, 8);
		log(db.addMedication("C", 0xFF0000FF, true), 3, 8);
		String month = String.format("%tY-%<tm-", now);
		// A range of the 1st and 2nd takes only A's log on day 1.
		assertEquals("A=1 ffff0000;", slices(chart(2, month + "01", month + "02")));
		ActivityController<ChartActivity> c = chart(2);
		CalendarTest.pick(c.get(), R.id.textView_from, now.get(Calendar.YEAR), now.get(Calendar.MONTH), 2);
		// Moving from to day 2 drops A and keeps B and C on day 3.
		assertEquals("B=1 ff00ff00;C=1 ff0000ff;", slices(c));
		// In the filter list 0 is the all entry and 1 is A, so clicking 2 unchecks B and leaves C.
		c.get().onOptionsItemSelected(new RoboMenuItem(R.id.menu_filter));
		((ListView) ShadowDialog.getLatestDialog().findViewById(android.R.id.list)).performItemClick(null, 2, 0);
		assertEquals("C=1 ff0000ff;", slices(c));
	}
}
