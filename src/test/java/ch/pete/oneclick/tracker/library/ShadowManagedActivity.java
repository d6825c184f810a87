/*
 * Routes the Activity dialog and managed-cursor methods past Robolectric's shadow into Android's
 * own Activity code, so stop and restart requery cursors and every show prepares its dialog.
 */
package ch.pete.oneclick.tracker.library;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.database.Cursor;
import android.os.Bundle;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

/**
 * Test host shadow, registered in robolectric.properties: makes Robolectric's Activity behave as
 * Android's. Robolectric's ShadowActivity keeps its own lists of managed cursors and dialogs, so a
 * managed cursor is never deactivated on stop nor requeried on restart, and onPrepareDialog runs
 * only when a dialog is first created. These six methods go to Android's own Activity code
 * instead, whose performStop, performRestart and showDialog do that work.
 */
@Implements(Activity.class)
public class ShadowManagedActivity extends ShadowActivity {

	@Implementation
	@Override
	protected void showDialog(int id) {
		// A @Direct reflector call runs the real Activity method body, so the dialog enters
		// Activity's own managed dialog list.
		reflector(ActivityDirect.class, realActivity).showDialog(id);
	}

	@Implementation
	@Override
	protected boolean showDialog(int id, Bundle args) {
		return reflector(ActivityDirect.class, realActivity).showDialog(id, args);
	}

	@Implementation
	@Override
	protected void dismissDialog(int id) {
		reflector(ActivityDirect.class, realActivity).dismissDialog(id);
	}

	@Implementation
	@Override
	protected void removeDialog(int id) {
		reflector(ActivityDirect.class, realActivity).removeDialog(id);
	}

	@Implementation
	@Override
	protected void startManagingCursor(Cursor c) {
		// Registers the cursor in Activity's own list, which performStop and performRestart walk.
		reflector(ActivityDirect.class, realActivity).startManagingCursor(c);
	}

	@Implementation
	@Override
	protected void stopManagingCursor(Cursor c) {
		reflector(ActivityDirect.class, realActivity).stopManagingCursor(c);
	}

	@ForType(Activity.class)
	interface ActivityDirect {
		@Direct
		void showDialog(int id);

		@Direct
		boolean showDialog(int id, Bundle args);

		@Direct
		void dismissDialog(int id);

		@Direct
		void removeDialog(int id);

		@Direct
		void startManagingCursor(Cursor c);

		@Direct
		void stopManagingCursor(Cursor c);
	}
}
