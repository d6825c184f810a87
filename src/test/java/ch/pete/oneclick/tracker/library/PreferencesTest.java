/*
 * Sets options through the real Preferences screen and checks their effect elsewhere. It covers
 * the calendar's week and month summary columns, the countdown that closes LogListActivity, the
 * backup switch's calls to BackupManager and the PDF header. Helpers click a preference row by its
 * order and answer the dialog it opens: they type into edit-text preferences and pick list entries
 * by index.
 */
package ch.pete.oneclick.tracker.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.backup.BackupManager;
import android.content.Intent;
import android.os.Environment;
import android.preference.DialogPreference;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.widget.GridView;

import ch.pete.oneclick.tracker2.R;

import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.parser.PdfTextExtractor;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowBackupManager;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.util.Calendar;
import java.util.concurrent.TimeUnit;

public class PreferencesTest extends TestBase {

	@Test
	public void weekAndMonthSummariesAddCalendarColumns() {
		Preferences p = open();
		set(p, "cal_week_sum", "1");
		set(p, "cal_month_sum", "2");
		long id = db.addMedication("Aspirin", 1, true);
		// Two logs today, at 8:00 and 9:00.
		db.addLogAtTime(id, 8, 0, "");
		db.addLogAtTime(id, 9, 0, "");
		CalendarAdapter grid = (CalendarAdapter) ((GridView) Robolectric.buildActivity(CalendarActivity.class).setup().get()
				.findViewById(R.id.gridview_calendar)).getAdapter();
		// Traced: the grid has ten columns. The cell 8 past the start of today's row must read 2,
		// and the cell 9 past the start of the row holding the 1st must read 1.
		assertEquals(10, grid.getColumnCount());
		Calendar day = Calendar.getInstance();
		assertEquals("2", grid.getCell(row(grid, day) + 8).getText());
		day.set(Calendar.DAY_OF_MONTH, 1);
		assertEquals("1", grid.getCell(row(grid, day) + 9).getText());
	}

	@Test
	public void countdownTimesCloseTheLogListOnTheFirstTick() {
		Preferences p = open();
		set(p, "timer_time", "1");
		set(p, "wait_time", "2");
		LogListActivity l = Robolectric.buildActivity(LogListActivity.class,
				new Intent(app, LogListActivity.class).putExtra("FROM_ADD_MEDICINE", true)).setup().get();
		ShadowLooper.idleMainLooper(1900, TimeUnit.MILLISECONDS);
		assertFalse(l.isFinishing());
		ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
		assertTrue(l.isFinishing());
		assertEquals(2, shadowOf(l).getResultCode());
	}

	@Test
	public void switchingBackupOffAndOnAsksForOneBackup() {
		Preferences p = open();
		ShadowBackupManager backup = shadowOf(new BackupManager(app));
		// The first click turns backup off, so adding a medication must not mark data changed;
		// turning it on again requests exactly one backup.
		click(p, "backup_enabled");
		db.addMedication("Aspirin", 1, true);
		assertFalse(backup.isDataChanged());
		click(p, "backup_enabled");
		assertEquals(1, backup.getDataChangedCount());
	}

	@Test
	public void reportTitleAndPersonShowInThePdfHeader() throws Exception {
		Preferences p = open();
		set(p, "report_title", "Pill diary");
		set(p, "person_name", "Ann Smith");
		LogListActivity l = Robolectric.buildActivity(LogListActivity.class).setup().get();
		l.onOptionsItemSelected(new RoboMenuItem(R.id.createPDF));
		// Idling lets the report task's onPostExecute run before the file is read.
		ShadowLooper.idleMainLooper();
		File pdf = new File(Environment.getExternalStorageDirectory(), l.getString(R.string.pdf_filename));
		String text = new PdfTextExtractor(new PdfReader(pdf.getPath())).getTextFromPage(1);
		assertTrue(text, text.contains("Pill diary") && text.contains("Person: Ann Smith"));
	}

	private static Preferences open() {
		return Robolectric.buildActivity(Preferences.class).setup().get();
	}

	private static Preference click(Preferences p, String key) {
		Preference pref = p.findPreference(key);
		// Assumes list positions equal preference orders, so a header or category above the row
		// would click the wrong item.
		p.getListView().performItemClick(null, pref.getOrder(), 0);
		ShadowLooper.idleMainLooper();
		return pref;
	}

	/** For a list, picks the entry at the value's index. */
	private static void set(Preferences p, String key, String value) {
		Preference pref = click(p, key);
		AlertDialog d = (AlertDialog) ((DialogPreference) pref).getDialog();
		if (pref instanceof EditTextPreference) {
			((EditTextPreference) pref).getEditText().setText(value);
			d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		} else {
			// The value must parse as an int here, or parseInt throws.
			d.getListView().performItemClick(null, Integer.parseInt(value), 0);
		}
		ShadowLooper.idleMainLooper();
	}

	/** The first cell of the day's row. */
	private static int row(CalendarAdapter grid, Calendar day) {
		// There is no upper bound, so the day must be in the grid; i / 10 * 10 rounds a cell index
		// down to its row start, so cell 37 gives 30.
		for (int i = 0;; i++) {
			CalendarCell c = grid.getCell(i);
			if (c instanceof EventDay && ((EventDay) c).getDay() == day.get(Calendar.DAY_OF_MONTH)
					&& ((EventDay) c).getMonth() == day.get(Calendar.MONTH)) {
				return i / 10 * 10;
			}
		}
	}
}
