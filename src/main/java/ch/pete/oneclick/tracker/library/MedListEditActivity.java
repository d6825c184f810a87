/*
 * Shows medications ordered by priority in a drag-and-drop list under a title header. A cursor
 * from DataAccess feeds a DragCursorAdapter; a drop calls the adapter's moveItem and then
 * requeries so the new order appears, and a tap on a row opens MedEditActivity for that row's id.
 * The database opened in onCreate is released in onDestroy.
 */
package ch.pete.oneclick.tracker.library;

import android.app.ListActivity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.ericharlow.DragNDrop.DragNDropListView;
import com.ericharlow.DragNDrop.DropListener;

import ch.pete.oneclick.tracker2.R;

/**
 * Lists all medications in priority order. Dragging a row reorders them, tapping one edits it.
 */
public class MedListEditActivity extends ListActivity {

	/**
	 * Shared instance opened in onCreate and released in onDestroy.
	 */
	private DataAccess database;

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.med_list_edit);
		database = DataAccess.getInstance(this);
		database.open();

		final View header = getLayoutInflater().inflate(R.layout.title_header, null);
		((TextView) header.findViewById(R.id.textView_title)).setText(R.string.title_med_list);
		// The header takes position 0, so the rows count from 1 as DragCursorAdapter.moveItem
		// expects.
		getListView().addHeaderView(header);

		// A managed cursor is requeried on every restart, so edits and deletions show.
		final Cursor c = database.queryMedicationsByPriority();
		startManagingCursor(c);
		// Binds the name column to text1 of each med_list_item row.
		final DragCursorAdapter adapter = new DragCursorAdapter(this, R.layout.med_list_item, c,
				new String[] { "name" }, new int[] { R.id.text1 });
		setListAdapter(adapter);

		((DragNDropListView) getListView()).setDropListener(new DropListener() {
			@Override
			public void moveItem(final int from, final int to) {
				adapter.moveItem(from, to);
				// moveItem rewrites the priorities only; the requery shows the new order.
				c.requery();
			}
		});

		// enable up navigation
		getActionBar().setDisplayHomeAsUpEnabled(true);
	}

	@Override
	protected void onListItemClick(final ListView l, final View v, final int position, final long id) {
		// The header has no medication id
		if (position > 0) {
			final Intent intent = new Intent(this, MedEditActivity.class);
			// id is the row's _id as the cursor adapter reports it, which MedEditActivity reads
			// back as its "_id" extra.
			intent.putExtra("_id", id);
			startActivity(intent);
		}
	}

	@Override
	protected void onDestroy() {
		database.release();
		super.onDestroy();
	}

	@Override
	public final boolean onOptionsItemSelected(final MenuItem item) {
		// Up acts like back, returning to the screen that opened the list.
		if (item.getItemId() == android.R.id.home) {
			onBackPressed();
		}
		return true;
	}
}
