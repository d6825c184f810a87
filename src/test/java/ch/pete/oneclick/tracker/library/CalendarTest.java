/*
 * Robolectric tests of CalendarActivity's grid: dates are picked through the two date dialogs,
 * then cells are read by adapter position. Each row holds a month label, seven days starting on
 * the locale's first weekday and optional week and month sum columns chosen by preferences, under
 * a header row at position 0 onwards. Tests change the default Locale and put it back afterwards,
 * and data comes from the TestBase db.
 */
package ch.pete.oneclick.tracker.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.Calendar;
import java.util.Locale;

import ch.pete.oneclick.tracker2.R;

public class CalendarTest extends TestBase {
	/**
	 * Captured when the instance is made, before a test changes it, and put back by restoreLocale.
	 */
	private final Locale locale = Locale.getDefault();

	@After
	public void restoreLocale() {
		Locale.setDefault(locale);
	}

	/**
	 * Clicks the label, sets the newest DatePickerDialog to y, m, d with m zero-based, confirms,
	 * then idles the main looper so the activity redraws before the caller reads it.
	 */
	static void pick(Activity a, int label, int y, int m, int d) {
		a.findViewById(label).performClick();
		DatePickerDialog dialog = (DatePickerDialog) ShadowDialog.getLatestDialog();
		dialog.updateDate(y, m, d);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
	}

	/**
	 * r holds six values, from-year, month, day then to-year, month, day; for 2024, 0, 1, 2024, 1,
	 * 5 the range runs from 1 January to 5 February.
	 */
	static GridView grid(Activity a, int... r) {
		pick(a, R.id.textView_from, r[0], r[1], r[2]);
		pick(a, R.id.textView_to, r[3], r[4], r[5]);
		return (GridView) a.findViewById(R.id.gridview_calendar);
	}

	/**
	 * Uses a fresh CalendarActivity with no saved state.
	 */
	GridView grid(int... r) {
		return grid(Robolectric.buildActivity(CalendarActivity.class).setup().get(), r);
	}

	/**
	 * Builds the cell anew at the position, so it reflects the adapter rather than whatever the
	 * GridView has laid out.
	 */
	static String text(GridView grid, int position) {
		return ((TextView) grid.getAdapter().getView(position, null, grid)).getText().toString();
	}

	@Test
	public void gridShowsPickedRangeWithStripedLoggedDaysAndTapCountsThem() {
		Locale.setDefault(Locale.GERMANY);
		long a = db.addMedication("A", 0xFFFF0000, true);
		long b = db.addMedication("B", 0xFF0000FF, true);
		db.insertLog(a, "2024-01-03 08:00:00", null);
		db.insertLog(b, "2024-01-03 09:00:00", null);
		db.insertLog(a, "2024-01-03 10:00:00", null);
		// from and to at one instant, as onCreate mostly makes them
		Bundle state = new Bundle();
		Calendar now = Calendar.getInstance();
		state.putSerializable("SAVED_FROM", now);
		state.putSerializable("SAVED_TO", (Calendar) now.clone());
		Activity act = Robolectric.buildActivity(CalendarActivity.class).setup(state).get();
		GridView grid = grid(act, 2024, 0, 1, 2024, 1, 5);
		assertEquals("01.01.2024", ((TextView) act.findViewById(R.id.textView_from)).getText().toString());
		// header row, then 6 weeks of label + 7 days, 1st of Jan 2024 is a Monday
		assertEquals("Mo", text(grid, 1));
		// With 8 columns, row 1 starts at 8: the label, then Monday 1 January at 9; 16 is row 2's
		// label, empty because no month starts there.
		assertEquals("Jan", text(grid, 8));
		assertEquals("1", text(grid, 9));
		assertEquals("", text(grid, 16));
		// Row 5, positions 40 to 47, runs from Monday 29 January to Sunday 4 February and carries
		// Feb because the 1st falls in it.
		assertEquals("Feb", text(grid, 40));
		assertEquals("4", text(grid, 47));
		// the to-day starts a week
		assertEquals("5", text(grid, 49));
		// Position 10 is 2 January, which has no log, so no background.
		assertEquals(null, grid.getAdapter().getView(10, null, grid).getBackground());
		View decor = act.getWindow().getDecorView();
		// Laying out at 480 px gives 480 / 8 = 60 px per column, the width the stripe bitmap
		// takes.
		decor.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		decor.layout(0, 0, 480, 800);
		Bitmap stripe = ((BitmapDrawable) grid.getAdapter().getView(11, null, grid).getBackground()).getBitmap();
		// one 60 px column, a solid 20 px run per log, in the query's order, highest priority first
		assertEquals(60, stripe.getWidth());
		for (int x = 0; x < 60; x++) {
			// Three logs share 60 px, 20 each; B, added later and so of higher priority, takes the
			// first run, then A's two.
			assertEquals(x < 20 ? 0xFF0000FF : 0xFFFF0000, stripe.getPixel(x, 0));
		}
		grid.performItemClick(null, 11, 0);
		String toast = ShadowToast.getTextOfLatestToast().toString();
		// The order of medications within the toast is not fixed, so both are accepted.
		assertTrue(toast, toast.equals("03.01.2024: 2x A, 1x B") || toast.equals("03.01.2024: 1x B, 2x A"));
		grid.performItemClick(null, 10, 0);
		// A day with no logs shows -- after the date.
		assertEquals("02.01.2024: --", ShadowToast.getTextOfLatestToast().toString());
	}

	@Test
	public void dayDetailsOpenTheDaysLogListAndExitsCloseWithResultTwo() {
		Locale.setDefault(Locale.GERMANY);
		Activity act = Robolectric.buildActivity(CalendarActivity.class).setup().get();
		GridView grid = grid(act, 2024, 0, 1, 2024, 0, 31);
		// Row 2 starts at 16 with its label, 17 is Monday 8 January, so child 20 is Thursday 11
		// January.
		grid.showContextMenuForChild(grid.getChildAt(20));
		ShadowLooper.idleMainLooper();
		((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 0, R.id.details);
		Intent list = shadowOf(act).getNextStartedActivity();
		assertEquals(LogListActivity.class.getName(), list.getComponent().getClassName());
		// The dates come unpadded as year-month-day, with the month counted from 1.
		assertEquals("2024-1-11", list.getStringExtra("FROM_DATE"));
		assertEquals("2024-1-11", list.getStringExtra("TO_DATE"));
		// Result code 2 from the log list finishes the calendar with the same code, as does the
		// exit button below.
		shadowOf(act).receiveResult(list, 2, null);
		assertTrue(act.isFinishing());
		assertEquals(2, shadowOf(act).getResultCode());
		act = Robolectric.buildActivity(CalendarActivity.class).setup().get();
		act.findViewById(R.id.button_exit).performClick();
		assertTrue(act.isFinishing());
		assertEquals(2, shadowOf(act).getResultCode());
	}

	@Test
	public void rowsStartOnTheLocalesFirstWeekday() {
		// 1 January 2025, a Wednesday, gets one log so its cell has a background.
		db.insertLog(db.addMedication("A", 0xFFFF0000, true), "2025-01-01 08:00:00", null);
		Locale.setDefault(Locale.US);
		GridView grid = grid(2025, 0, 1, 2025, 0, 31);
		String[] days = { "Su", "Mo", "Tu", "We", "Th", "Fr", "Sa" };
		for (int i = 0; i < 7; i++) {
			assertEquals(days[i], text(grid, i + 1));
		}
		// US weeks start on Sunday: row 1 begins with Sunday 29 December at 9, so Wednesday 1
		// January sits at 12.
		assertEquals("29", text(grid, 9));
		assertEquals("1", text(grid, 12));
		assertNotNull(grid.getAdapter().getView(12, null, grid).getBackground());
		Locale.setDefault(Locale.GERMANY);
		// starts on a Sunday
		grid = grid(2024, 11, 1, 2024, 11, 31);
		assertEquals("Mo", text(grid, 1));
		assertEquals("Su", text(grid, 7));
		// German weeks start on Monday: Monday 25 November opens row 1 at 9 and Sunday 1 December
		// ends it at 15.
		assertEquals("25", text(grid, 9));
		assertEquals("1", text(grid, 15));
	}

	@Test
	public void monthLabelsAndSummariesAcrossTheYearEnd() {
		Locale.setDefault(Locale.US);
		long a = db.addMedication("A", 0xFFFF0000, true);
		for (String d : new String[] { "2024-12-05", "2024-12-30", "2024-12-30", "2025-01-02", "2025-01-20", "2025-01-20" }) {
			db.insertLog(a, d + " 08:00:00", null);
		}
		// Each case gives the week and month preferences, the two sum headers at 8 and 9, then the
		// week and month sums of December's first row and of the row holding 1 January. Value 1
		// gives E labels and event counts, 2 gives D labels and counts of days with logs.
		String[][] cases = { { "1", "2", "E/W", "D/M", "1", "2", "3", "2" }, { "2", "1", "D/W", "E/M", "1", "3", "2", "3" } };
		GridView grid = null;
		for (String[] c : cases) {
			PreferenceManager.getDefaultSharedPreferences(app).edit().putString("cal_week_sum", c[0]).putString("cal_month_sum", c[1]).commit();
			// rows of label, 7 days, week and month sum; 1 Dec 2024 is a Sunday
			grid = grid(2024, 11, 1, 2025, 0, 31);
			// With 10 columns, row k starts at 10k; row 1 is 1 to 7 December, so 18 and 19 hold
			// its sums.
			assertEquals(c[2], text(grid, 8));
			assertEquals(c[3], text(grid, 9));
			assertEquals("Dec", text(grid, 10));
			// Case 1: one event on 5 December, and December has logs on 2 days, the 5th and the
			// 30th; case 2 swaps the counts to 1 day and 3 events.
			assertEquals(c[4], text(grid, 18));
			assertEquals(c[5], text(grid, 19));
			// Row 2 starts no month, so its label and month sum stay empty.
			assertEquals("", text(grid, 20));
			assertEquals("", text(grid, 29));
			assertEquals("Jan", text(grid, 50));
			// Row 5 runs 29 December to 4 January: case 1 counts 3 events, two on 30 December and
			// one on 2 January, and January has logs on 2 days, the 2nd and 20th.
			assertEquals(c[6], text(grid, 58));
			assertEquals(c[7], text(grid, 59));
			assertEquals("Feb", text(grid, 90));
			// Row 9, 26 January to 1 February, carries Feb; February has no logs inside the range,
			// so its sum is 0.
			assertEquals("0", text(grid, 99));
		}
		// After the second case position 9 is the E/M header, and tapping it explains the column
		// in a toast.
		grid.performItemClick(null, 9, 0);
		assertEquals("Events per month", ShadowToast.getTextOfLatestToast().toString());
	}

	/**
	 * A week preference that is not a number drops the week column and is stored back as 0,
	 * leaving label, seven days and the month column, whose header sits at 8.
	 */
	@Test
	public void unreadableSummaryPreferenceMeansNone() {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
		prefs.edit().putString("cal_week_sum", "x").putString("cal_month_sum", "1").commit();
		GridView grid = (GridView) Robolectric.buildActivity(CalendarActivity.class).setup().get().findViewById(R.id.gridview_calendar);
		assertEquals(9, grid.getNumColumns());
		assertEquals("E/M", text(grid, 8));
		assertEquals("0", prefs.getString("cal_week_sum", null));
	}
}
