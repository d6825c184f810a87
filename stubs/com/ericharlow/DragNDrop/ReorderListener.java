// Stand-in for the drag-and-drop list library's reorder callback, which no registry serves.
package com.ericharlow.DragNDrop;

public interface ReorderListener {

	void moveItem(int from, int to);
}
