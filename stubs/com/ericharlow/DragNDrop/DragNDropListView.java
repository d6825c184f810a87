// Stand-in for the drag-and-drop list library's ListView, which no registry serves: a press on a row
// released over another row calls moveItem(from, to) on its DropListener; a release on the same row
// stays a normal click.
package com.ericharlow.DragNDrop;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ListView;

public class DragNDropListView extends ListView {
	private DropListener dropListener;
	private int dragFrom = INVALID_POSITION;

	public DragNDropListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setDropListener(DropListener listener) {
		dropListener = listener;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		int position = pointToPosition((int) ev.getX(), (int) ev.getY());
		// Header rows are neither dragged nor drop targets.
		if (position < getHeaderViewsCount()) {
			position = INVALID_POSITION;
		}
		if (ev.getAction() == MotionEvent.ACTION_DOWN) {
			dragFrom = position;
		} else if (ev.getAction() == MotionEvent.ACTION_UP) {
			final int from = dragFrom;
			dragFrom = INVALID_POSITION;
			if (from != INVALID_POSITION && position != INVALID_POSITION && position != from && dropListener != null) {
				ev.setAction(MotionEvent.ACTION_CANCEL);
				super.onTouchEvent(ev);
				dropListener.moveItem(from, position);
				return true;
			}
		}
		return super.onTouchEvent(ev);
	}
}
