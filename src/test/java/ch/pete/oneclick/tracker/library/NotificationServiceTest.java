/*
 * Checks the service's notification. It holds one action per enabled medication in priority order.
 * Opening LogListActivity with an action's intent logs that medication. Saving a disabled
 * medication restarts the service. The content intent opens the class kept in preferences. run()
 * creates and starts the service and returns the first notification the NotificationManager shadow
 * holds.
 */
package ch.pete.oneclick.tracker.library;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.database.Cursor;
import android.preference.PreferenceManager;
import android.widget.CheckBox;

import ch.pete.oneclick.tracker2.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboMenuItem;

public class NotificationServiceTest extends TestBase {

	@Test
	public void actionsLogTheirEnabledMedication() {
		long aspirin = db.addMedication("Aspirin", 1, true);
		// Disabled, so it gets no action.
		db.addMedication("Hidden", 2, false);
		db.addMedication("Zinc", 3, true);
		Notification n = run();
		assertEquals("Aspirin,Zinc", titles(n));
		// Building LogListActivity from the action's saved intent is what writes the log that is
		// counted next.
		Robolectric.buildActivity(LogListActivity.class, shadowOf(n.actions[0].actionIntent).getSavedIntent()).setup();
		Cursor c = db.queryMedLogs(aspirin);
		assertEquals(1, c.getCount());
		c.close();
	}

	@Test
	public void savingADisabledMedicationRebuildsTheNotificationWithoutIt() {
		long aspirin = db.addMedication("Aspirin", 1, true);
		db.addMedication("Zinc", 3, true);
		MedEditActivity edit = Robolectric.buildActivity(MedEditActivity.class,
				new Intent(app, MedEditActivity.class).putExtra("_id", aspirin)).setup().get();
		((CheckBox) edit.findViewById(R.id.checkbox_enabled)).performClick();
		// Clears earlier starts so the next started service is the one the save caused.
		shadowOf(app).clearStartedServices();
		edit.onOptionsItemSelected(new RoboMenuItem(R.id.menu_save));
		assertEquals(NotificationService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
		assertEquals("Zinc", titles(run()));
	}

	@Test
	public void contentIntentOpensTheClassStoredOnFirstLaunch() {
		Robolectric.buildActivity(TrackerActivity.class).setup();
		assertEquals(TrackerActivity.class.getName(), openedClass());
		// After the first launch stored TrackerActivity, the stored value is replaced; a later
		// launch keeps it, so the content intent follows the preference and not the class that was
		// launched.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString("NOTIFICATION_INTENT_CLASS", CalendarActivity.class.getName()).commit();
		Robolectric.buildActivity(TrackerActivity.class).setup();
		assertEquals(CalendarActivity.class.getName(), openedClass());
	}

	private String openedClass() {
		return shadowOf(run().contentIntent).getSavedIntent().getComponent().getClassName();
	}

	private Notification run() {
		// Start flags 0 and start id 1.
		Robolectric.buildService(NotificationService.class).create().startCommand(0, 1);
		return shadowOf((NotificationManager) app.getSystemService(NotificationManager.class)).getAllNotifications().get(0);
	}

	private static String titles(Notification n) {
		StringBuilder s = new StringBuilder();
		for (Notification.Action a : n.actions) {
			// Joins the action titles with commas and no trailing separator.
			s.append(s.length() > 0 ? "," : "").append(a.title);
		}
		return s.toString();
	}
}
