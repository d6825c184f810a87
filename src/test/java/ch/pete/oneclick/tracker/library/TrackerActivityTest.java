/*
 * Exercises the main screen. It covers the launcher list, closing on result code 2 and one-click
 * logging with the time field and the countdown. It also covers backup and restore behind
 * confirmations and the storage permission, export with sharing, the about and help texts, and
 * cancelling the countdown. menu() calls onOptionsItemSelected and idles the looper. answer()
 * checks the dialog's message prefix before pressing a button. grant() answers the last permission
 * request. dump() turns all log rows into one string so whole database states can be compared.
 */
package ch.pete.oneclick.tracker.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.backup.BackupManager;
import android.content.Intent;
import android.database.Cursor;
import android.os.Environment;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import ch.pete.oneclick.tracker2.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.concurrent.TimeUnit;

public class TrackerActivityTest extends TestBase {
	/**
	 * Asked for before backup, restore and export write or read external storage.
	 */
	private static final String STORAGE = Manifest.permission.WRITE_EXTERNAL_STORAGE;

	@Test
	public void launcherListsEnabledMedicationsInPriorityOrder() {
		db.addMedication("Aspirin", 0xFFFF0000, true);
		// Disabled, so the list holds only Aspirin and Zinc.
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
		// A child's result code 2 finishes the main screen.
		shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivity(), 2, null);
		assertTrue(activity.isFinishing());
	}

	@Test
	public void oneClickLogsAndOpensTheLogListThatCountsDownAndClosesTheApp() {
		long id = db.addMedication("Aspirin", 1, true);
		TrackerActivity a = start();
		// The default time is now plus 2 minutes, rounded down to a multiple of 5: 10:58 gives
		// 11:00 and 10:52 gives 10:50. The day comes from the same shifted time, since near
		// midnight it can differ from today.
		Calendar now = Calendar.getInstance();
		now.add(Calendar.MINUTE, 2);
		now.set(Calendar.MINUTE, now.get(Calendar.MINUTE) / 5 * 5);
		String today = new SimpleDateFormat("yyyy-MM-dd ").format(new Date());
		String day = new SimpleDateFormat("yyyy-MM-dd ").format(now.getTime()), hm = new SimpleDateFormat("HH:mm").format(now.getTime());
		EditText time = a.findViewById(R.id.editText_time);
		assertEquals(hm, time.getText().toString());
		BackupManager bm = new BackupManager(app);
		int asked = shadowOf(bm).getDataChangedCount();
		// A typed 9:30 logs today at 09:30:00 and asks for a backup.
		time.setText("9:30");
		a.getListView().performItemClick(null, 0, id);
		assertTrue(shadowOf(bm).getDataChangedCount() > asked);
		// Unparsable text logs at the default rounded time instead.
		time.setText("abc");
		a.getListView().performItemClick(null, 0, id);
		String logs = dump();
		assertTrue(logs, logs.contains(today + "09:30:00;") && logs.contains(day + hm + ":00;"));
		Intent next = shadowOf(a).getNextStartedActivity();
		assertEquals(LogListActivity.class.getName(), next.getComponent().getClassName());
		LogListActivity list = Robolectric.buildActivity(LogListActivity.class, next).setup().get();
		// The countdown closes the list at 3 s, not at 2.9 s, and its dialog is gone; passing the
		// result code back closes the main screen.
		ShadowLooper.idleMainLooper(2900, TimeUnit.MILLISECONDS);
		assertFalse(list.isFinishing());
		ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
		assertTrue(list.isFinishing());
		assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing());
		shadowOf(a).receiveResult(next, shadowOf(list).getResultCode(), null);
		assertTrue(a.isFinishing());
	}

	@Test
	public void backupIsRestoredAndOverwrittenOnlyAfterOk() throws Exception {
		long aspirin = db.addMedication("Aspirin", 5, true);
		long zinc = db.addMedication("Zinc", 7, false);
		db.addMedication("Iron", 9, true);
		db.insertLog(aspirin, "2020-01-02 08:00:00", "after meal");
		db.insertLog(aspirin, "2020-01-03 09:00:00", "");
		db.insertLog(zinc, "2020-01-04 10:00:00", "x");
		String before = dump();
		TrackerActivity a = start();
		shadowOf(app).grantPermissions(STORAGE);
		// The first backup asks nothing because no file exists yet; after the changes, declining
		// the overwrite keeps the old file, so restoring brings back the first state.
		menu(a, R.id.backup);
		db.deleteMedication(aspirin);
		db.addMedication("Other", 1, true);
		menu(a, R.id.backup);
		answer("Overwrite", AlertDialog.BUTTON_NEGATIVE);
		menu(a, R.id.restore);
		answer("Restoring", AlertDialog.BUTTON_POSITIVE);
		assertEquals(before, dump());
		// Aspirin and Iron are enabled; Zinc is restored but still disabled.
		assertEquals(2, a.getListView().getCount());
		db.deleteMedication(zinc);
		menu(a, R.id.backup);
		// Confirming the overwrite writes the current state, which no longer holds Zinc.
		answer("Overwrite", AlertDialog.BUTTON_POSITIVE);
		assertFalse(read(backupFile(a)).contains("Zinc"));
	}

	@Test
	public void restoreReportsAMissingFileAndReadsTheOlderFormatAsEnabled() throws Exception {
		TrackerActivity a = start();
		shadowOf(app).grantPermissions(STORAGE);
		File f = backupFile(a);
		menu(a, R.id.restore);
		// Restoring without a file only shows a toast naming the path.
		assertEquals(a.getString(R.string.msg_restore_failed_file_not_found, f), ShadowToast.getTextOfLatestToast());
		f.getParentFile().mkdirs();
		// The older format has no enabled column, and its second line carries a medication without
		// a log.
		Files.write(f.toPath(), ("EVENT_ID;NAME;EVENT_COLOR;EVENT_PRIORITY;TIMESTAMP;COMMENT\n"
				+ "4;Iron;5;2;2020-01-02 08:00:00;x\n7;Zinc;6;1\n").getBytes());
		menu(a, R.id.restore);
		// Both medications come back enabled; Zinc, having no log, shows null time and comment.
		assertEquals("4;2020-01-02 08:00:00;Iron;5;2;1;x;7;null;Zinc;6;1;1;null;", dump());
		assertEquals(2, a.getListView().getCount());
	}

	@Test
	public void exportWritesRowsAndOpensTheShareChooser() throws Exception {
		db.insertLog(db.addMedication("Aspirin", 1, true), "2020-01-02 08:00:00", "x");
		db.addMedication("Zinc", 2, true);
		TrackerActivity a = start();
		menu(a, R.id.export);
		grant(a);
		// A medication without logs is still exported, with empty time and comment.
		assertEquals("NAME;TIMESTAMP;COMMENT\nAspirin;2020-01-02 08:00:00;x\nZinc;;\n",
				read(new File(Environment.getExternalStorageDirectory(), a.getString(R.string.filename_export))));
		// The chooser is started through the application.
		Intent chooser = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertTrue(send.getParcelableExtra(Intent.EXTRA_STREAM).toString().startsWith("content://ch.pete.oneclick.tracker.fileprovider/"));
	}

	@Test
	public void backupAndRestoreAskForStorageAndRunWhenGranted() {
		TrackerActivity a = start();
		// Without the permission nothing is written until grant answers the request.
		menu(a, R.id.backup);
		File f = backupFile(a);
		assertFalse(f.exists());
		grant(a);
		assertTrue(f.exists());
		// Denied again, so the fresh activity's restore must ask once more; restoring the backup
		// taken before Zinc was added leaves no enabled rows.
		shadowOf(app).denyPermissions(STORAGE);
		db.addMedication("Zinc", 1, true);
		a = start();
		menu(a, R.id.restore);
		grant(a);
		answer("Restoring", AlertDialog.BUTTON_POSITIVE);
		assertEquals(0, a.getListView().getCount());
	}

	@Test
	public void aboutAndHelpShowTheirTextsWithClickableLinks() {
		TrackerActivity a = start();
		// Pairs of menu id and expected text id, read two at a time.
		int[] items = { R.id.about, R.string.msg_about, R.id.help, R.string.msg_help };
		for (int i = 0; i < items.length; i += 2) {
			menu(a, items[i]);
			TextView t = ShadowAlertDialog.getLatestAlertDialog().findViewById(android.R.id.message);
			assertEquals(a.getString(items[i + 1]), t.getText().toString());
			assertTrue(t.getMovementMethod() instanceof LinkMovementMethod);
			// Each text must hold exactly one link, clickable through LinkMovementMethod.
			assertEquals(1, ((Spanned) t.getText()).getSpans(0, t.length(), URLSpan.class).length);
		}
	}

	@Test
	public void countdownStopsOnCancelAndLeavingDuringItClosesTheList() {
		Intent i = new Intent(app, LogListActivity.class).putExtra("FROM_ADD_MEDICINE", true);
		LogListActivity kept = Robolectric.buildActivity(LogListActivity.class, i).setup().get();
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		// The positive button of the countdown dialog stops the countdown, so the list is still
		// open nine seconds later.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper(9, TimeUnit.SECONDS);
		assertFalse(kept.isFinishing());
		ActivityController<LogListActivity> left = Robolectric.buildActivity(LogListActivity.class, i).setup();
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		// Leaving the list during the countdown finishes it with result code 2.
		left.pause().stop();
		assertTrue(left.get().isFinishing());
		assertEquals(2, shadowOf(left.get()).getResultCode());
	}

	private TrackerActivity start() {
		return Robolectric.buildActivity(TrackerActivity.class).setup().get();
	}

	private static void menu(TrackerActivity a, int id) {
		a.onOptionsItemSelected(new RoboMenuItem(id));
		// Idling lets posted work and inline task results land before assertions.
		ShadowLooper.idleMainLooper();
	}

	private static void answer(String question, int button) {
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		// Fails when the latest dialog is not the expected question.
		assertTrue(shadowOf(d).getMessage().toString().startsWith(question));
		d.getButton(button).performClick();
		ShadowLooper.idleMainLooper();
	}

	private void grant(TrackerActivity a) {
		assertEquals(STORAGE, shadowOf(a).getLastRequestedPermission().requestedPermissions[0]);
		shadowOf(app).grantPermissions(STORAGE);
		// Grants the permission in the shadow application first, then reports result 0, which is
		// PackageManager.PERMISSION_GRANTED, for the request code the activity used.
		a.onRequestPermissionsResult(shadowOf(a).getLastRequestedPermission().requestCode, new String[] { STORAGE }, new int[] { 0 });
		ShadowLooper.idleMainLooper();
	}

	private static File backupFile(TrackerActivity a) {
		return new File(Environment.getExternalStorageDirectory(), a.getString(R.string.filename_backup));
	}

	private static String read(File f) throws Exception {
		return new String(Files.readAllBytes(f.toPath()));
	}

	private String dump() {
		StringBuilder s = new StringBuilder();
		Cursor c = db.queryAllLogs();
		// All rows go into one string of semicolon-terminated values, and nulls appear as "null".
		while (c.moveToNext()) {
			for (int k = 0; k < c.getColumnCount(); k++) {
				s.append(k == 1 ? "" : c.getString(k) + ";"); // not the log id, which restore renews
			}
		}
		c.close();
		return s.toString();
	}
}
