/*
 * Checks that TrackerActivity starts the chooser for a result with request code 1, that each
 * chooser row starts its screen, and that only result code 2 from a child closes the chooser,
 * which then reports 2 itself.
 */
package ch.pete.oneclick.tracker.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;

import ch.pete.oneclick.tracker2.R;

public class ChooseEvaluationActivityTest extends TestBase {

	@Test
	public void rowsStartTheirEvaluationsAndExitClosesTheChooser() {
		TrackerActivity tracker = Robolectric.buildActivity(TrackerActivity.class).setup().get();
		tracker.onOptionsItemSelected(new RoboMenuItem(R.id.showCharts));
		ShadowActivity.IntentForResult started = shadowOf(tracker).getNextStartedActivityForResult();
		assertEquals(1, started.requestCode);
		Activity chooser = Robolectric.buildActivity(ChooseEvaluationActivity.class, started.intent).setup().get();
		ListView list = (ListView) chooser.findViewById(android.R.id.list);
		Class<?>[] screens = { CalendarActivity.class, ChartActivity.class, ChartActivity.class, ChartActivity.class };
		Intent child = null;
		for (int p = 1; p <= 4; p++) {
			list.performItemClick(null, p, p - 1);
			child = shadowOf(chooser).getNextStartedActivity();
			assertEquals(screens[p - 1].getName(), child.getComponent().getClassName());
			// Row 1 opens the calendar with no chart index; rows 2 to 4 pass 0, 1 and 2.
			assertEquals(p == 1 ? -1 : p - 2, child.getIntExtra("CHART_TYPE_INDEX", -1));
		}
		shadowOf(chooser).receiveResult(child, Activity.RESULT_OK, null);
		// RESULT_OK leaves the chooser open.
		assertFalse(chooser.isFinishing());
		shadowOf(chooser).receiveResult(child, 2, null);
		assertTrue(chooser.isFinishing());
		assertEquals(2, shadowOf(chooser).getResultCode());
	}
}
