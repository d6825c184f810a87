package ch.pete.oneclick.tracker.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;

public class TrackerActivityTest extends TestBase {

	@Test
	public void launcherListsEnabledMedicationsInPriorityOrder() {
		db.addMedication("Aspirin", 0xFFFF0000, true);
		db.addMedication("Hidden", 0xFF00FF00, false);
		db.addMedication("Zinc", 0xFFFFFF00, true);
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		TrackerActivity activity = Robolectric.buildActivity(TrackerActivity.class, launch).setup().get();
		ListView list = activity.getListView();
		assertEquals(2, list.getCount());
		TextView first = (TextView) list.getAdapter().getView(0, null, list);
		assertEquals("Aspirin", first.getText().toString());
		assertEquals("Zinc", ((TextView) list.getAdapter().getView(1, null, list)).getText().toString());
	}

	@Test
	public void resultCodeTwoFromAChildClosesTheMainScreen() {
		TrackerActivity activity = Robolectric.buildActivity(TrackerActivity.class).setup().get();
		activity.startActivityForResult(new Intent(activity, LogListActivity.class), 0);
		shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivity(), 2, null);
		assertTrue(activity.isFinishing());
	}
}
