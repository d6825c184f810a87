/*
 * Receives the id set each time the filter dialog changes the selection.
 */
package ch.pete.oneclick.tracker.library;

import java.util.Set;

public interface FilterSelectionListener {
	
	public void onSelectionChanged(Set<Long> selection);
	
}
