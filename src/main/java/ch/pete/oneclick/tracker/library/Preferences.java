/*
 * Loads the preference screen from XML and hands each change of backup_enabled to the DataAccess
 * notifier before it is stored; up navigation acts as back.
 */
package ch.pete.oneclick.tracker.library;

import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.view.MenuItem;

import ch.pete.oneclick.tracker2.R;

/**
 * Edits the default shared preferences that the other screens read.
 */
public class Preferences extends PreferenceActivity {

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.preferences);
		// BackupSettings reads its preference only once, so a change is handed to the running one.
		findPreference("backup_enabled").setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(final Preference preference, final Object newValue) {
				// newValue is cast to Boolean, so backup_enabled must be a preference that reports
				// one.
				DataAccess.getInstance(Preferences.this).getNotifier().setBackupEnabled((Boolean) newValue);
				// Returning true lets the new value be saved to the shared preferences.
				return true;
			}
		});
		// enable up navigation
		getActionBar().setDisplayHomeAsUpEnabled(true);
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			onBackPressed();
		}
		return true;
	}
}
