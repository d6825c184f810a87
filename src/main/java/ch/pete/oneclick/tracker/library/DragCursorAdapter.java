/*
 * Backs a drag-and-drop list of medications with a cursor and writes reordering back to the
 * database. moveItem walks the current cursor and rewrites priorities through
 * DataAccess.updatePriority, then notifies the list. getView and getDropDownView colour each row
 * from its "color" column, with contrasting text from contrastTextColor.
 */
package ch.pete.oneclick.tracker.library;

import android.content.Context;
import android.database.Cursor;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import ch.pete.oneclick.tracker2.R;

public class DragCursorAdapter extends SimpleCursorAdapter implements
		com.ericharlow.DragNDrop.DropListener, com.ericharlow.DragNDrop.ReorderListener {
	
	private final DataAccess dataAccess;

	public DragCursorAdapter(Context context, int layout, Cursor c, String[] from, int[] to) {
		super(context, layout, c, from, to);
		dataAccess = DataAccess.getInstance(context);
	}

	// shifts the priorities of the rows between index and newIndex by one row
	// and gives the moved row the priority of the row at newIndex
	@Override
	public final void moveItem(int index, int newIndex) {
		Cursor c = this.getCursor();
		if(index < newIndex){
			c.moveToFirst();
			// The first row counts as 1, so index and newIndex are taken as 1-based positions.
			int currentPosition = 1;
			int priority = -1;
			long id = -1;
			while(true){
				// If the cursor ends before newIndex, the moved row keeps its priority and the
				// method returns early.
				if(c.isAfterLast()){
					notifyDataSetChanged();
					return;
				} else {
					if(currentPosition == index){
						priority = c.getInt(c.getColumnIndex("priority"));
						id = c.getLong(c.getColumnIndex("_id"));
					}
					// Each row after the moved one takes the priority of the row before it, and
					// priority carries that row's own value forward. Example: priorities 1,2,3
					// and a move from 1 to 3 give row2=1, row3=2, then the moved row=3.
					if(currentPosition > index){
						int previousPriority = priority;
						priority = c.getInt(c.getColumnIndex("priority"));
						dataAccess.updatePriority(c.getLong(c.getColumnIndex("_id")), previousPriority);
					}
					if(currentPosition == newIndex){
						break;
					}
				}
				currentPosition++;
				c.moveToNext();
			}
			// The moved row takes the priority last carried forward, which is that of the row at
			// newIndex.
			dataAccess.updatePriority(id, priority);
		} else {
			// Moving up walks backwards from the last row. Example: priorities 1,2,3 and a move
			// from 3 to 1 give row2=3 and row1=2, then the moved row=1. An index equal to newIndex
			// also lands here and rewrites the row with its own priority.
			c.moveToLast();
			int currentPosition = c.getCount();
			int priority = -1;
			long id = -1;
			while(true){
				if(c.isBeforeFirst()){
					notifyDataSetChanged();
					return;
				} else {
					if(currentPosition == index){
						priority = c.getInt(c.getColumnIndex("priority"));
						id = c.getLong(c.getColumnIndex("_id"));
					}
					if(currentPosition < index){
						int previousPriority = priority;
						priority = c.getInt(c.getColumnIndex("priority"));
						dataAccess.updatePriority(c.getLong(c.getColumnIndex("_id")), previousPriority);
					}
					if(currentPosition == newIndex){
						break;
					}
				}
				currentPosition--;
				c.moveToPrevious();
			}
			dataAccess.updatePriority(id, priority);
		}

		notifyDataSetChanged();
	}

	@Override
	public final View getDropDownView(final int position, final View convertView,
			final ViewGroup parent) {
		

		final View v = super.getDropDownView(position, convertView, parent);

		Cursor c = getCursor();
		
		// The shared cursor is positioned on the row being drawn before its colour is read.
		c.moveToPosition(position);

		int color = c.getInt(c.getColumnIndex("color"));

		v.setBackgroundColor(color);

		if(v instanceof TextView){
			((TextView)v).setTextColor(dataAccess.contrastTextColor(color));
		}

		return v;

	}

	@Override
	public final View getView(final int position, final View convertView,
			final ViewGroup parent) {

		final View v = super.getView(position, convertView, parent);

		final Cursor c = this.getCursor();
		c.moveToPosition(position);

		int color = c.getInt(c.getColumnIndex("color"));

		v.setBackgroundColor(color);

		if(v instanceof TextView){
			((TextView)v).setTextColor(dataAccess.contrastTextColor(color));
		}
		
		// Layouts that wrap the label in a container are reached through R.id.text1, so that text
		// also gets the contrast colour.
		TextView text1 = (TextView) v.findViewById(R.id.text1);
		
		if(text1 != null){
			text1.setTextColor(dataAccess.contrastTextColor(color));
		}

		return v;
	}

}
