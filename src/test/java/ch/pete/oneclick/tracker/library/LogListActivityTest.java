/*
 * Drives LogListActivity under Robolectric against four seeded logs and checks four behaviours.
 * The from and to extras and the two date pickers bound the listed rows, and rows are listed
 * newest first. The medication filter dialog narrows the rows and swaps the menu icon. The
 * contextual action mode deletes or edits the selected rows. A log saved in LogEditActivity shows
 * once the list is restarted. The setup seeds the rows, builds the activity with a March range and
 * hooks the window callback so tests can reach the ActionMode. The helpers read labels and rows,
 * answer date pickers and simulate long presses.
 */
package ch.pete.oneclick.tracker.library;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.content.Intent;
import android.view.ActionMode;
import android.view.Menu;
import android.view.Window;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import ch.pete.oneclick.tracker2.R;

import java.lang.reflect.Proxy;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

public class LogListActivityTest extends TestBase {
	private ActivityController<LogListActivity> ctl;
	private LogListActivity act;
	private ListView list;
	private ActionMode mode;
	/**
	 * Ids of medications A and B, which the seeded logs and the per-medication log counts refer
	 * to.
	 */
	private long a, b;

	@Before
	public void start() {
		a = db.addMedication("A", 0xFFFF0000, true);
		b = db.addMedication("B", 0xFF00FF00, true);
		// One log falls the day before March, one at each end of March and one the day after, so
		// the March 1 to 31 range lists exactly the two middle rows and widening either end adds
		// one row.
		db.insertLog(a, "2024-02-29 09:00:00", null);
		db.insertLog(b, "2024-03-01 10:00:00", "x");
		db.insertLog(a, "2024-03-31 23:00:00", "note");
		db.insertLog(b, "2024-04-01 08:00:00", null);
		ctl = Robolectric.buildActivity(LogListActivity.class, new Intent(app, LogListActivity.class)
				.putExtra("FROM_DATE", "2024-3-1").putExtra("TO_DATE", "2024-3-31")).setup();
		act = ctl.get();
		list = act.getListView();
		// catches the action mode the list starts
		Window w = act.getWindow();
		// Every Window.Callback call is still forwarded to the activity through m.invoke, so its
		// menu and key handling keep working; the proxy only records the ActionMode handed to
		// onActionModeStarted into mode for the long-press and tap tests.
		w.setCallback((Window.Callback) Proxy.newProxyInstance(Window.class.getClassLoader(),
				new Class<?>[] { Window.Callback.class }, (p, m, args) -> {
					if (m.getName().equals("onActionModeStarted")) mode = (ActionMode) args[0];
					return m.invoke(act, args);
				}));
	}

	private String label(int id) {
		return ((TextView) act.findViewById(id)).getText().toString();
	}

	/**
	 * Asks the adapter for a fresh view at position i instead of an on-screen child, so it works
	 * without measuring or laying out the list.
	 */
	private String row(int i) {
		return ((TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.text1)).getText().toString();
	}

	/**
	 * The month is zero-based as in DatePicker, so pick(id, 2024, 1, 29) means Feb 29; idling the
	 * main looper lets the change reach the list before the next assertion.
	 */
	private void pick(int id, int y, int m, int d) {
		act.findViewById(id).performClick();
		DatePickerDialog dp = (DatePickerDialog) ShadowDialog.getLatestDialog();
		dp.getDatePicker().updateDate(y, m, d);
		dp.getButton(DatePickerDialog.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
	}

	/**
	 * Fills a throwaway PopupMenu's menu through onCreateOptionsMenu, so the current filter state
	 * chooses the icon, and returns the drawable resource id that icon was created from.
	 */
	private int filterIcon() {
		Menu m = new PopupMenu(act, list).getMenu();
		act.onCreateOptionsMenu(m);
		return shadowOf(m.findItem(R.id.menu_filter).getIcon()).getCreatedFromResId();
	}

	private void longPress(int i) {
		// Calls the listener directly with a null view, taking the row id from the adapter.
		list.getOnItemLongClickListener().onItemLongClick(list, null, i, list.getItemIdAtPosition(i));
	}

	@Test
	public void rangeFromExtrasAndPickersLimitsRows() {
		assertEquals("Mar 1, 2024", label(R.id.textView_from));
		assertEquals("Mar 31, 2024", label(R.id.textView_to));
		assertEquals(2, list.getCount());
		assertEquals("Mar 31, 2024 11:00:00 PM: A: note", row(0));
		assertEquals("Mar 1, 2024 10:00:00 AM: B: x", row(1));
		// Moving the start to Feb 29 adds the oldest row at position 2.
		pick(R.id.textView_from, 2024, 1, 29);
		assertEquals("Feb 29, 2024", label(R.id.textView_from));
		assertEquals(3, list.getCount());
		assertEquals("Feb 29, 2024 9:00:00 AM: A", row(2));
		// Month 3 is April, so the end becomes Apr 1 and the fourth log joins the list.
		pick(R.id.textView_to, 2024, 3, 1);
		assertEquals("Apr 1, 2024", label(R.id.textView_to));
		assertEquals(4, list.getCount());
		// a second pick of the same end
		pick(R.id.textView_from, 2024, 2, 2);
		assertEquals("Mar 2, 2024", label(R.id.textView_from));
		assertEquals(2, list.getCount());
	}

	@Test
	public void logAddedThroughTheEditorShowsOnReturn() {
		shadowOf(act).clickMenuItem(R.id.menu_add);
		// Pausing and stopping the list before the editor runs, then restarting it, is what makes
		// the list requery; Mar 15 (month 2) lies inside the range and sorts between Mar 31 and
		// Mar 1, hence row 1.
		ctl.pause().stop();
		LogEditActivity e = Robolectric.buildActivity(LogEditActivity.class, shadowOf(act).getNextStartedActivity()).setup().get();
		CalendarTest.pick(e, R.id.button_date, 2024, 2, 15);
		shadowOf(e).clickMenuItem(R.id.menu_save);
		ctl.restart().resume();
		assertEquals(3, list.getCount());
		assertTrue(row(1).startsWith("Mar 15, 2024 "));
	}

	@Test
	public void filterDialogSelectsMedicationsAndSetsIcon() {
		// Traced: position 0 from the start empties the list and activates the icon; position 1
		// brings back only A's row; position 2 brings back B's row, checks position 0 again and
		// restores the inactive icon.
		assertEquals(R.drawable.ic_filter_inactive, filterIcon());
		shadowOf(act).clickMenuItem(R.id.menu_filter);
		ListView f = ShadowDialog.getLatestDialog().findViewById(android.R.id.list);
		f.performItemClick(null, 0, 0);
		assertEquals(0, list.getCount());
		assertEquals(R.drawable.ic_filter, filterIcon());
		f.performItemClick(null, 1, 0);
		assertEquals(1, list.getCount());
		assertTrue(row(0).endsWith(": A: note"));
		assertFalse(f.isItemChecked(0));
		f.performItemClick(null, 2, 0);
		assertTrue(f.isItemChecked(0));
		assertEquals(2, list.getCount());
		assertEquals(R.drawable.ic_filter_inactive, filterIcon());
	}

	@Test
	public void longPressedRowsAreDeleted() {
		// Two rows are selected, so edit is hidden; delete removes both March rows, and each
		// medication keeps only its log outside the range.
		longPress(0);
		longPress(1);
		Menu menu = mode.getMenu();
		assertFalse(menu.findItem(R.id.edit).isVisible());
		menu.performIdentifierAction(R.id.delete, 0);
		assertEquals(0, list.getCount());
		assertEquals(1, db.queryMedLogs(a).getCount());
		assertEquals(1, db.queryMedLogs(b).getCount());
	}

	@Test
	public void tappedRowIsEdited() {
		long id = list.getItemIdAtPosition(1);
		// A single tap also starts the action mode, and with one row selected edit shows and opens
		// LogEditActivity with that row's id as "_id".
		list.performItemClick(null, 1, id);
		assertTrue(mode.getMenu().findItem(R.id.edit).isVisible());
		mode.getMenu().performIdentifierAction(R.id.edit, 0);
		Intent i = shadowOf(act).getNextStartedActivity();
		assertEquals(LogEditActivity.class.getName(), i.getComponent().getClassName());
		assertEquals(id, i.getLongExtra("_id", -1));
	}
}
