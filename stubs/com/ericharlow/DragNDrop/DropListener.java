// Stand-in for the drag-and-drop list library's drop callback, which no registry serves.
package com.ericharlow.DragNDrop;

public interface DropListener {

	void moveItem(int from, int to);
}
