package ch.pete.oneclick.tracker.library;

/**
 * Interface for handling changes to the date range.
 *
 */
public interface RangeChangeListener {
	
	/**
	 * Called by DateRangeController after it refreshes the from/to labels.
	 */
	public void onRangeChanged();
}
