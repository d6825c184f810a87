/*
 * Holds the report title and person name read from the default shared preferences. The constructor
 * loads them once, and the title falls back to a string resource when unset.
 */
package ch.pete.oneclick.tracker.library;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import ch.pete.oneclick.tracker2.R;

/**
 * Title and person of the PDF reports, as set on the preferences screen.
 */
public class ReportInfo {
	private final Context context;
	private String title;
	private String personName;

	public ReportInfo(Context context) {
		this.context = context;
		reload();
	}

	/**
	 * Call after the preferences change; until then the getters return the values from the last
	 * read.
	 */
	public void reload() {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		title = prefs.getString("report_title", context.getString(R.string.pref_report_title_default));
		personName = prefs.getString("person_name", "");
	}

	public String getTitle() {
		return title;
	}

	/**
	 * Never null; empty when no name is set.
	 */
	public String getPersonName() {
		return personName;
	}
}
