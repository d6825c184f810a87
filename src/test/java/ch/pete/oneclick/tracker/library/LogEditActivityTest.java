/*
 * Tests LogEditActivity in add, edit and delete mode against two medications added before each
 * test; start picks the mode by the "_id" extra, and results are read back through queryMedLogs.
 */
package ch.pete.oneclick.tracker.library;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Intent;
import android.database.Cursor;
import android.widget.Spinner;
import android.widget.TextView;

import ch.pete.oneclick.tracker2.R;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

public class LogEditActivityTest extends TestBase {
	private long a, b;
	private LogEditActivity act;

	@Before
	public void meds() {
		a = db.addMedication("A", 0xFFFF0000, true);
		b = db.addMedication("B", 0xFF00FF00, true);
	}

	/**
	 * -1 means add mode; the extra keeps the intent's extras non-null without an id.
	 */
	private LogEditActivity start(long id) {
		Intent i = new Intent(app, LogEditActivity.class);
		if (id != -1) i.putExtra("_id", id);
		else i.putExtra("FROM_ADD_MEDICINE", true); // extras without an id still add a new entry
		return act = Robolectric.buildActivity(LogEditActivity.class, i).setup().get();
	}

	private TextView view(int id) {
		return act.findViewById(id);
	}

	/**
	 * Confirms the newest dialog and idles so its callback reaches the activity.
	 */
	private void ok() {
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
	}

	/**
	 * The cursor is already on its first row, or after the last when empty.
	 */
	private Cursor logs(long med) {
		Cursor c = db.queryMedLogs(med);
		c.moveToFirst();
		return c;
	}

	private boolean deleteVisible() {
		return shadowOf(act).getOptionsMenu().findItem(R.id.menu_delete).isVisible();
	}

	@Test
	public void addStoresPickedDateTimeMedicationAndComment() {
		start(-1);
		assertFalse(deleteVisible());
		// Month 4 is May since months count from 0; with 20:05 the stored timestamp gets seconds
		// 00.
		view(R.id.button_date).performClick();
		((DatePickerDialog) ShadowDialog.getLatestDialog()).getDatePicker().updateDate(2023, 4, 17);
		ok();
		view(R.id.button_time).performClick();
		((TimePickerDialog) ShadowDialog.getLatestDialog()).updateTime(20, 5);
		ok();
		((Spinner) act.findViewById(R.id.spinner_medicine)).setSelection(1);
		view(R.id.edittext_comment).setText("c");
		shadowOf(act).clickMenuItem(R.id.menu_save);
		assertTrue(act.isFinishing());
		Cursor c = logs(b);
		assertEquals(1, c.getCount());
		assertEquals("2023-05-17 20:05:00", c.getString(c.getColumnIndex("timestamp")));
		assertEquals("c", c.getString(c.getColumnIndex("comment")));
	}

	@Test
	public void editPrefillsAndUpdates() {
		long id = db.insertLog(a, "2023-05-17 20:05:00", "c");
		start(id);
		// The buttons show the stored timestamp formatted for the default locale.
		assertEquals("May 17, 2023", view(R.id.button_date).getText().toString());
		assertEquals("8:05:00 PM", view(R.id.button_time).getText().toString());
		Spinner s = act.findViewById(R.id.spinner_medicine);
		assertEquals(a, s.getSelectedItemId());
		assertEquals("c", view(R.id.edittext_comment).getText().toString());
		s.setSelection(1);
		view(R.id.edittext_comment).setText("d");
		shadowOf(act).clickMenuItem(R.id.menu_save);
		// Saving with B selected moves the log to B and keeps its timestamp.
		assertEquals(0, logs(a).getCount());
		Cursor c = logs(b);
		assertEquals("2023-05-17 20:05:00", c.getString(c.getColumnIndex("timestamp")));
		assertEquals("d", c.getString(c.getColumnIndex("comment")));
	}

	@Test
	public void deleteRemovesTheLog() {
		long id = db.insertLog(a, "2023-05-17 20:05:00", null);
		db.insertLog(a, "2023-05-18 20:05:00", null);
		start(id);
		assertTrue(deleteVisible());
		shadowOf(act).clickMenuItem(R.id.menu_delete);
		assertTrue(act.isFinishing());
		// Column 3 of the remaining row holds its timestamp, so the newer log is the one left.
		assertEquals("2023-05-18 20:05:00", logs(a).getString(3));
		assertEquals(1, logs(a).getCount());
	}
}
