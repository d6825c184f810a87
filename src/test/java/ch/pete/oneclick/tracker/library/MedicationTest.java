/*
 * Covers medication management. It adds and edits medications in MedEditActivity and checks that
 * disabling one hides it from the main screen only. It checks that deleting a medication removes
 * its logs, that dragging in MedListEditActivity reorders priorities, and that
 * DragCursorAdapter.moveItem shifts priorities both ways. TrackerActivity is built before each
 * test. The helpers open child activities from its menu, pause and stop it as Android would, and
 * later restart and resume it to read the rows shown on return. Rows are compared as
 * "name:argb-hex" strings and priority order as concatenated names.
 */
package ch.pete.oneclick.tracker.library;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import ch.pete.oneclick.tracker2.R;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

public class MedicationTest extends TestBase {
	private ActivityController<TrackerActivity> main;

	@Before
	public void startMain() {
		main = Robolectric.buildActivity(TrackerActivity.class).setup();
	}

	/**
	 * Main is stopped before the child is built, so a later mainRows restart exercises the requery
	 * on return.
	 */
	private <T extends Activity> T open(int menuId, Class<T> cls) {
		shadowOf(main.get()).clickMenuItem(menuId);
		main.pause().stop();
		return started(main.get(), cls);
	}

	/**
	 * Fails early when the menu started an activity of another class, then builds the one that was
	 * started.
	 */
	private static <T extends Activity> T started(Activity from, Class<T> cls) {
		Intent i = shadowOf(from).getNextStartedActivity();
		assertEquals(cls.getName(), i.getComponent().getClassName());
		return Robolectric.buildActivity(cls, i).setup().get();
	}

	private static MedEditActivity edit(long id) {
		return Robolectric.buildActivity(MedEditActivity.class,
				new Intent().putExtra("_id", id)).setup().get();
	}

	private static void touch(View v, int action, int x, int y) {
		v.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
	}

	/**
	 * The colour dialog's first content child is the wheel; the down and up at (x, y) choose the
	 * colour, followed by a press at (100, 100). Traced: x 184 gives ffff0000 and x 16 gives
	 * ff00ffff in the tests below.
	 */
	private static void pickColor(Activity a, int x, int y) {
		a.findViewById(R.id.button_color).performClick();
		View wheel = ((ViewGroup) ShadowDialog.getLatestDialog().findViewById(android.R.id.content)).getChildAt(0);
		touch(wheel, MotionEvent.ACTION_DOWN, x, y);
		touch(wheel, MotionEvent.ACTION_UP, x, y);
		touch(wheel, MotionEvent.ACTION_DOWN, 100, 100);
		touch(wheel, MotionEvent.ACTION_UP, 100, 100);
	}

	/** Names and colours of the list's rows from position first on */
	private static String rows(ListView l, int first) {
		// Each row must be a TextView with a ColorDrawable background; toHexString keeps the alpha
		// byte, so green shows as ff00ff00.
		String s = "";
		for (int i = first; i < l.getCount(); i++) {
			TextView v = (TextView) l.getAdapter().getView(i, null, l);
			s += v.getText() + ":" + Integer.toHexString(((ColorDrawable) v.getBackground()).getColor()) + " ";
		}
		return s.trim();
	}

	private String mainRows() {
		// Restarts main, so it may only follow a stop of main.
		main.restart().resume();
		return rows(main.get().getListView(), 0);
	}

	private String byPriority() {
		Cursor c = db.queryMedicationsByPriority();
		String s = "";
		while (c.moveToNext()) s += c.getString(1);
		c.close();
		return s;
	}

	@Test
	public void addedMedicationShowsInItsColour() {
		MedEditActivity e = open(R.id.menu_add, MedEditActivity.class);
		((EditText) e.findViewById(R.id.edittext_name)).setText("Zinc");
		pickColor(e, 184, 100);
		shadowOf(e).clickMenuItem(R.id.menu_save);
		assertTrue(e.isFinishing());
		assertEquals("Zinc:ffff0000", mainRows());
	}

	@Test
	public void editedMedicationDisabledLeavesMainScreenOnly() {
		long z = db.addMedication("Zinc", Color.RED, true);
		db.addMedication("Iron", Color.GREEN, true);
		main.pause().stop();
		MedEditActivity e = edit(z);
		EditText name = e.findViewById(R.id.edittext_name);
		assertEquals("Zinc", name.getText().toString());
		// Renamed, recoloured and disabled: main shows only Iron, while the order screen still
		// lists the disabled one, read from position 1 because its position 0 is not a medication
		// row.
		name.setText("Zn");
		pickColor(e, 16, 100);
		e.findViewById(R.id.checkbox_enabled).performClick();
		shadowOf(e).clickMenuItem(R.id.menu_save);
		assertEquals("Iron:ff00ff00", mainRows());
		MedListEditActivity l = open(R.id.orderMedicines, MedListEditActivity.class);
		assertEquals("Zn:ff00ffff Iron:ff00ff00", rows(l.getListView(), 1));
	}

	@Test
	public void deletedMedicationTakesItsLogs() {
		long z = db.addMedication("Zinc", Color.RED, true);
		long i = db.addMedication("Iron", Color.GREEN, true);
		db.insertLog(z, "2023-05-17 20:05:00", null);
		db.insertLog(i, "2023-05-17 20:05:00", null);
		MedEditActivity e = edit(z);
		// Deleting Zinc removes its log but leaves Iron's.
		shadowOf(e).clickMenuItem(R.id.menu_delete);
		assertEquals("Iron", byPriority());
		assertEquals(0, db.queryMedLogs(z).getCount());
		assertEquals(1, db.queryMedLogs(i).getCount());
	}

	@Test
	public void draggedRowReordersAndTappedRowIsEdited() {
		db.addMedication("A", Color.RED, true);
		long b = db.addMedication("B", Color.GREEN, true);
		db.addMedication("C", Color.BLUE, true);
		MedListEditActivity l = open(R.id.orderMedicines, MedListEditActivity.class);
		View decor = l.getWindow().getDecorView();
		// Laying out the decor at 480x800 gives the list children with real tops; pressing on
		// child 1 (A) and releasing on child 3 (C) moves A after C, giving BCA.
		decor.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		decor.layout(0, 0, 480, 800);
		ListView list = l.getListView();
		touch(list, MotionEvent.ACTION_DOWN, 10, list.getChildAt(1).getTop() + 5);
		touch(list, MotionEvent.ACTION_UP, 10, list.getChildAt(3).getTop() + 5);
		assertEquals("BCA", byPriority());
		assertEquals("B:ff00ff00 C:ff0000ff A:ffff0000", rows(list, 1));
		assertEquals("B:ff00ff00 C:ff0000ff A:ffff0000", mainRows());
		// Position 1 now holds B, so tapping it starts the editor with B's id.
		list.performItemClick(null, 1, list.getItemIdAtPosition(1));
		assertEquals(b, shadowOf(l).getNextStartedActivity().getLongExtra("_id", -1));
	}

	@Test
	public void orderScreenShowsARenameOnReturn() {
		db.addMedication("Zinc", Color.RED, true);
		shadowOf(main.get()).clickMenuItem(R.id.orderMedicines);
		ActivityController<MedListEditActivity> order = Robolectric.buildActivity(MedListEditActivity.class,
				shadowOf(main.get()).getNextStartedActivity()).setup();
		ListView list = order.get().getListView();
		list.performItemClick(null, 1, list.getItemIdAtPosition(1));
		// The order screen is stopped while the editor runs; restarting it must refresh its own
		// cursor to show the new name.
		order.pause().stop();
		MedEditActivity e = started(order.get(), MedEditActivity.class);
		((EditText) e.findViewById(R.id.edittext_name)).setText("Zn");
		shadowOf(e).clickMenuItem(R.id.menu_save);
		order.restart().resume();
		assertEquals("Zn:ffff0000", rows(list, 1));
	}

	@Test
	public void moveItemShiftsPrioritiesBothWays() {
		// moveItem counts positions from 1: move(1, 3) puts A third (BCAD), and move(4, 2) then
		// puts A second-to-last's neighbour D second (BDCA).
		for (String n : new String[] { "A", "B", "C", "D" }) db.addMedication(n, 0, true);
		move(1, 3);
		assertEquals("BCAD", byPriority());
		move(4, 2);
		assertEquals("BDCA", byPriority());
	}

	private void move(int from, int to) {
		// Each move builds a fresh adapter on a new priority cursor, so it sees the previous
		// move's result.
		new DragCursorAdapter(app, R.layout.med_list_item, db.queryMedicationsByPriority(),
				new String[] { "name" }, new int[] { R.id.text1 }).moveItem(from, to);
	}
}
