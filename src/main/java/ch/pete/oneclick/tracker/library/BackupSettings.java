/*
 * Decides whether backup requests reach Android's BackupManager, using a flag read once from the
 * default preferences (true when unset) at construction, and keeps a timestamp as a decimal string
 * in the private "timestampPrefs" file.
 */
package ch.pete.oneclick.tracker.library;

import android.app.backup.BackupManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * Manages backup settings and stores related data.
 *
 */
public class BackupSettings {
	private boolean backupEnabled;
	private final BackupManager backupManager;
	private final SharedPreferences prefs;
	
	public BackupSettings(Context context) {
		backupEnabled = PreferenceManager.getDefaultSharedPreferences(context).getBoolean(
				"backup_enabled", true);
		backupManager = new BackupManager(context);
		prefs = context.getSharedPreferences(
				"timestampPrefs", Context.MODE_PRIVATE);
	}
	
	public void requestBackup() {
		if(backupEnabled) {
			backupManager.dataChanged();
		}
	}
	
	public void saveTimestamp(long time) {
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString("timestamp_backup", ""+time);
		editor.commit();
	}
	
	public void setBackupEnabled(boolean enable) {
		// Only a switch from disabled to enabled signals a data change, so a backup is scheduled
		// as soon as backups are turned back on.
		if(backupEnabled == false && enable) {
			backupManager.dataChanged();
		}
		backupEnabled = enable;
	}
	
	public boolean isBackupEnabled() {
		return backupEnabled;
	}
	
	public long getTimestamp() {
		// Returns 0 when no timestamp has been saved.
		return Long.parseLong(prefs.getString("timestamp_backup", "0"));		
	}
	
}
