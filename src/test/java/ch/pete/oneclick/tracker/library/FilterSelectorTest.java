/*
 * Drives the FilterSelector dialog for two medications: position 0 is the all entry, 1 and 2 the
 * medications, and the selected set holds -1 exactly when all are checked.
 */
package ch.pete.oneclick.tracker.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.widget.ListView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

public class FilterSelectorTest extends TestBase {
	FilterSelector f;
	ListView list;
	Set<Long> got;

	/**
	 * After each click the selected ids, the number of checked rows and allSelected must agree,
	 * and the listener must have been handed the very set getSelectedIds returns.
	 */
	void click(int p, Long... ids) {
		list.performItemClick(null, p, 0);
		assertEquals(new HashSet<>(Arrays.asList(ids)), f.getSelectedIds());
		assertEquals(ids.length, list.getCheckedItemCount());
		assertEquals(ids.length == 3, f.allSelected());
		assertSame(f.getSelectedIds(), got);
	}

	@Test
	public void allEntryFollowsMedicationChecks() {
		long a = db.addMedication("A", 0, true), b = db.addMedication("B", 0, true);
		f = new FilterSelector(Robolectric.buildActivity(LogListActivity.class).setup().get(), db, s -> got = s);
		f.showFilterDialog();
		list = ShadowDialog.getLatestDialog().findViewById(android.R.id.list);
		// Everything starts selected, so tapping all clears it; checking both medications turns
		// all on again and unchecking one turns it off.
		click(0);
		click(1, a);
		click(2, a, b, -1L);
		click(2, a, -1L);
		click(1);
		click(0, a, b, -1L);
	}
}
