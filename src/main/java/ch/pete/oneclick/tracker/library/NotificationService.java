/*
 * onStartCommand does all its work in one pass: it sets up the channel where needed, points the
 * content intent at the class named in the default preferences, reads enabled medications through
 * a DataAccess opened and released within the call, adds one PendingIntent action per row, posts
 * under a fixed id and stops. Nothing is kept between starts, and onBind offers no binding.
 */
package ch.pete.oneclick.tracker.library;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.database.Cursor;
import android.os.Build;
import android.os.IBinder;
import android.preference.PreferenceManager;

import ch.pete.oneclick.tracker2.R;

/**
 * Rebuilds the app's notification from the current data on every start, then stops itself. It
 * opens the NOTIFICATION_INTENT_CLASS activity and has one entry per enabled medication that logs
 * it through LogListActivity.
 */
public class NotificationService extends Service {

	/**
	 * Fixed id: each notify replaces the earlier notification instead of adding another.
	 */
	private static final int NOTIFICATION_ID = 1;
	private static final String CHANNEL_ID = "medications";

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		final NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		final Notification.Builder builder = new Notification.Builder(this);
		// Channels exist from Android O on, so only there is one created and set on the builder.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			// Runs on every start; creating a channel with an id that already exists does not add
			// a second one.
			manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
					getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW));
			builder.setChannelId(CHANNEL_ID);
		}
		final Intent openIntent = new Intent();
		// The stored class name defaults to TrackerActivity when the preference is unset.
		openIntent.setClassName(this, PreferenceManager.getDefaultSharedPreferences(this).getString(
				"NOTIFICATION_INTENT_CLASS", TrackerActivity.class.getName()));
		// The content intent uses request code 0 and no flags, so an equal pending intent from an
		// earlier start is reused as it is.
		builder.setSmallIcon(R.drawable.ic_launcher)
				.setContentTitle(getString(R.string.app_name))
				.setContentIntent(PendingIntent.getActivity(this, 0, openIntent, 0));

		final DataAccess database = DataAccess.getInstance(this);
		database.open();
		final Cursor c = database.queryEnabledMedications();
		// An empty cursor leaves the notification with icon and title only, without actions.
		for (c.moveToFirst(); !c.isAfterLast(); c.moveToNext()) {
			final int medId = c.getInt(c.getColumnIndex("_id"));
			final Intent addIntent = new Intent(this, LogListActivity.class);
			// FLAG_UPDATE_CURRENT below refreshes this extra when a pending intent for the same
			// request code already exists.
			addIntent.putExtra("ADD_EVENT_BY_ID", medId);
			// The id as request code keeps each medication's pending intent distinct.
			builder.addAction(R.drawable.ic_launcher, c.getString(c.getColumnIndex("name")),
					PendingIntent.getActivity(this, medId, addIntent, PendingIntent.FLAG_UPDATE_CURRENT));
		}
		// The cursor is closed and the handle released before posting, so nothing stays open once
		// the service stops.
		c.close();
		database.release();

		manager.notify(NOTIFICATION_ID, builder.build());
		// stopSelf with startId stops only when no later start is pending, so a queued rebuild
		// still runs.
		stopSelf(startId);
		// Not restarted if killed; the next explicit start rebuilds the notification.
		return START_NOT_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
