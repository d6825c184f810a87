/*
 * Keeps the app's SQLite store of medications (table med) and their timed log entries (table log),
 * and offers queries, inserts, updates and deletes on them. Other classes reach one shared
 * instance through getInstance and pair each open with a release. A reference count opens the
 * database on the first open and closes it, dropping the instance, on the last release. Inserts,
 * updates and deletes end in onDataChanged, which requests a backup and starts
 * NotificationService. exportCsv and restore turn the joined data into semicolon-separated text
 * and back, with csvField and splitCsv handling the quoting.
 */
package ch.pete.oneclick.tracker.library;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.graphics.Color;
import android.util.Log;

import androidx.core.content.FileProvider;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.Writer;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Set;

public final class DataAccess {

	/**
	 * Created lazily by getInstance and cleared by release once the open count reaches zero, so a
	 * later getInstance builds a fresh object.
	 */
	private static volatile DataAccess instance;
	public static DataAccess getInstance(Context context) {
		if (instance == null) {
			instance = new DataAccess(context);
		}
		return instance;
	}
	
	private static void clearInstance() {
		instance = null;
	}

	public static boolean hasInstance() {
		return instance != null;
	}
	
	private DatabaseHelper dbHelper;
	/**
	 * This field is set only by the first open, and every query and write goes through it, so open
	 * must come before any of them.
	 */
	private SQLiteDatabase db;
	private final Context context;
	/**
	 * The yyyy-MM-dd pattern matches the text SQLite's date() returns, so the formatted bounds
	 * compare as strings against date(l.timestamp).
	 */
	private final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
	private final BackupSettings notifier;
	
	private DataAccess(Context context){
		this.context = context;
		notifier = new BackupSettings(context);
	}

	public void startNotificationService(){
		context.startService(new Intent(context, NotificationService.class));
	}

	private static class DatabaseHelper extends SQLiteOpenHelper {

		DatabaseHelper(Context context) {
			// The database file is named "data" at schema version 2; a file stored at another
			// version goes through onUpgrade.
			super(context, "data", null, 2);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			// The color column holds a packed ARGB int that the adapters pass straight to
			// setBackgroundColor, priority orders the lists, and enabled is 1 or 0.
			db.execSQL("create table med (_id integer primary key autoincrement, "
					+ "name text, "
					+ "color int DEFAULT 0, "
					+ "priority int DEFAULT 0, "
					+ "enabled INTEGER DEFAULT 1)");
			// log.med points at med._id without a foreign key, so deleteMedication removes the
			// matching log rows itself.
			db.execSQL("create table log (_id integer primary key autoincrement, "
					+ "med int not null, "
					+ "timestamp TIMESTAMP not null, "
					+ "comment text"
					+")");
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			if(oldVersion != newVersion){
				// Only the step from 1 to 2 keeps data, by adding enabled with default 1 so
				// existing medications stay enabled. Any other version change drops both tables
				// and rebuilds them empty.
				if(oldVersion == 1 && newVersion == 2) {
					Log.w("DataAccessAdapter", "Upgrading database from version "
							+ oldVersion + " to "
							+ newVersion + ": add med.activated");
					db.execSQL("ALTER TABLE med ADD COLUMN enabled INTEGER DEFAULT 1");
				} else {
				Log.w("DataAccessAdapter", "Upgrading database from version "
						+ oldVersion + " to "
						+ newVersion + ", which will destroy all old data");
				db.execSQL("DROP TABLE IF EXISTS med");
				db.execSQL("DROP TABLE IF EXISTS log");
				onCreate(db);
			}
			}
		}
	}

	public synchronized DataAccess open() {
		// Each open must be matched by one release. The first open creates the helper and the
		// writable database, and later opens reuse them.
		openCount++;
		if (openCount == 1) {
			dbHelper = new DatabaseHelper(context);
			db = dbHelper.getWritableDatabase();
		}
		return this;
	}

	private int openCount;

	public synchronized void release() {
		openCount--;
		// At zero, the helper closes the database and the shared instance is dropped.
		if (openCount == 0) {
			dbHelper.close();
			clearInstance();
		}
	}

	public long getDatabaseLastModified(){
		// This uses the same name the helper gives the database file, so the result is that file's
		// last modification time in milliseconds, or 0 if it does not exist.
		File db = context.getDatabasePath("data");
		return db.lastModified();
	}

	public boolean deleteAll() {
		boolean retval = db.delete("log", null, null) > 0;
		// The med delete is evaluated before the &&, so it runs even when log was empty. The
		// result is true only if both tables lost rows.
		retval = db.delete("med", null, null) > 0 && retval;
		onDataChanged();
		return retval;
	}
	
	public void deleteMedication(long id) {
		// The medication's log rows are removed together with it.
		db.delete("med", "_id=" + id, null);
		db.delete("log", "med =" + id, null);
		onDataChanged();
	}


	public boolean deleteLog(long id) {
		// Returns true when a row with that id existed.
		boolean ret = db.delete("log", "_id=" + id, null) > 0;
		onDataChanged();
		return ret;
	}

	public boolean updatePriority(long id, int priority) {
		final ContentValues args = new ContentValues();
		args.put("priority", priority);
		// DragCursorAdapter calls this once for every row it shifts while reordering.
		boolean ret = db.update("med", args, "_id=" + id, null) > 0;
		onDataChanged();
		return ret;
	}

	public boolean updateLog(long id, long medID, String timestamp, String comment) {
		final ContentValues args = new ContentValues();
		// A null timestamp leaves the stored one unchanged, while a null comment clears the stored
		// comment.
		if(timestamp != null){
			args.put("timestamp", timestamp);
		}
		args.put("med", medID);
		args.put("comment", comment);
		boolean ret = db.update("log", args, "_id=" + id, null) > 0;
		onDataChanged();
		return ret;
	}

	public boolean updateMedication(long id, String name, int color, boolean enabled) {
		final ContentValues args = new ContentValues();
		args.put("name", name);
		args.put("color", color);
		args.put("enabled", enabled ? 1 : 0);
		// Sets name, colour and enabled; priority is left as it is.
		boolean ret = db.update("med", args, "_id=" + id, null) > 0;
		onDataChanged();
		return ret;
	}

	public long insertLog(long medId, String timestamp, String comment) {
		final ContentValues args = new ContentValues();
		args.put("med", medId);
		args.put("timestamp", timestamp);
		// A null or empty comment is left out, so the column stays NULL.
		if(comment != null && comment.length() > 0)
			args.put("comment", comment);
		long ret = db.insert("log", null, args);
		onDataChanged();
		return ret;
	}

	public long insertMedicationWithId(long id, String name, int color, int priority, boolean enabled) {
		final ContentValues args = new ContentValues();
		args.put("_id", id);
		args.put("name", name);
		args.put("color", color);
		args.put("priority", priority);
		args.put("enabled", enabled ? 1 : 0);
		//if the id already exists, abort!
		final Cursor c = db.query("med", new String[]{"_id"}, "_id=" + id, null, null, null, null);
		int count = c.getCount();
		c.close();
		if(count == 0){
			long ret = db.insert("med", null, args);
			onDataChanged();
			return ret;
		}
		return 0;
	}

	public long addMedication(String name, int color, boolean enabled) {
		final ContentValues args = new ContentValues();
		args.put("name", name);
		args.put("color", color);
		args.put("enabled", enabled ? 1 : 0);
		int max = 0;
		// The new priority is one above the highest present; the cursor is in ascending priority,
		// so its last row holds the maximum. On an empty table moveToLast fails and isAfterLast is
		// true, so max stays 0 and the new row gets priority 1.
		Cursor data = this.queryMedicationsByPriority();
		data.moveToLast();
		if(!data.isAfterLast()){
			max = data.getInt(data.getColumnIndex("priority"));
		}
		data.close();
		max++;
		args.put("priority", max);
		long ret = db.insert("med", null, args);
		onDataChanged();
		return ret;
	}

	public Cursor queryAllLogs() {
		// The LEFT JOIN keeps medications without any log, whose rows carry NULL log _id,
		// timestamp and comment. mid is the medication id and _id the log id.
		String sql = "SELECT m._id as mid, l._id as _id, l.timestamp as timestamp,"
				+ "m.name as name, m.color as color, m.priority as priority, "
				+ "m.enabled as enabled, l.comment as comment "
				+ "FROM med m LEFT JOIN log l ON m._id=l.med ORDER BY timestamp DESC";
		Cursor c = db.rawQuery(sql, new String[]{});
		return c;
	}
	
	/**
	 * Writes one line per row of queryAllLogs. With comments true, the seven columns match the
	 * version-2 layout restore reads: id, name, colour, priority, enabled, timestamp, comment.
	 * Otherwise only name, timestamp and comment are written.
	 */
	public void exportCsv(Writer out, boolean comments) throws IOException {
		String nl = System.getProperty("line.separator");
		Cursor c = queryAllLogs();
		try {
			c.moveToFirst();
			if(comments){
				out.write("EVENT_ID;NAME;EVENT_COLOR;EVENT_PRIORITY;EVENT_ENABLED;TIMESTAMP;COMMENT" + nl);
			} else {
				out.write("NAME;TIMESTAMP;COMMENT" + nl);
			}
			StringBuffer buf = new StringBuffer();
			while(!c.isAfterLast()) {
				if(comments)
					buf.append(c.getInt(c.getColumnIndex("mid"))).append(";");
				buf.append(csvField(c.getString(c.getColumnIndex("name")))).append(";");
				if(comments) {
					buf.append(c.getInt(c.getColumnIndex("color"))).append(";");
					buf.append(c.getInt(c.getColumnIndex("priority"))).append(";");
					buf.append(c.getInt(c.getColumnIndex("enabled"))).append(";");
				}
				// A medication without logs gets an empty timestamp field.
				buf.append((c.getString(c.getColumnIndex("timestamp")) == null ? "" : c.getString(c.getColumnIndex("timestamp")))).append(";");
				buf.append(csvField(c.getString(c.getColumnIndex("comment")))).append(nl);
				out.write(buf.toString());
				// The buffer is reused for every row, so it is emptied after each write.
				buf.setLength(0);
				c.moveToNext();
			}
		} finally {
			c.close();
		}
	}

	/**
	 * A field that holds a semicolon, a quote or a line break is put in quotes, its quotes doubled,
	 * so that restore reads it back whole. null is written as an empty field.
	 */
	private static String csvField(String value) {
		if(value == null) {
			return "";
		}
		// Example: a;b is written as "a;b" in quotes, and a"b becomes "a""b".
		if(value.contains(";") || value.contains("\"") || value.contains("\n") || value.contains("\r")) {
			return "\"" + value.replace("\"", "\"\"") + "\"";
		}
		return value;
	}

	/**
	 * Splits a line at the semicolons outside quotes. A field that starts with a quote runs to its
	 * closing quote, and two quotes in it stand for one. Returns null while a quoted field is still
	 * open at the end of the line.
	 */
	private static String[] splitCsv(String line) {
		List<String> fields = new ArrayList<String>();
		StringBuilder field = new StringBuilder();
		boolean quoted = false;
		// Example: the line a;"b;""c""";d splits into a, then b;"c", then d.
		for(int i = 0; i < line.length(); i++) {
			char ch = line.charAt(i);
			if(quoted && ch == '"') {
				if(i + 1 < line.length() && line.charAt(i + 1) == '"') {
					field.append(ch);
					i++;
				} else {
					quoted = false;
				}
			} else if(!quoted && ch == '"' && field.length() == 0) {
				quoted = true;
			} else if(!quoted && ch == ';') {
				fields.add(field.toString());
				field.setLength(0);
			} else {
				field.append(ch);
			}
		}
		// The last field is always added, so n unquoted semicolons give n+1 fields and an empty
		// line gives one empty field.
		fields.add(field.toString());
		return quoted ? null : fields.toArray(new String[0]);
	}
	
	/**
	 * All data is deleted before reading. Lines whose numbers or dates fail to parse are skipped,
	 * and that includes the header line. Fields are read as exportCsv quotes them.
	 */
	public void restore(BufferedReader in) throws IOException {
		// Starts at version 1 until a line holds MED_ENABLED or EVENT_ENABLED; that line and every
		// later one then use version 2. Version 1 reads id;name;color;priority;timestamp;comment,
		// and version 2 puts enabled after priority.
		int version = 1;
		String nl = System.getProperty("line.separator");
		//remove all entries of current data
		deleteAll();
		String line = null;
		StringBuffer buf = new StringBuffer();
		while((line = in.readLine()) != null) {
			if(line.contains("MED_ENABLED") || line.contains("EVENT_ENABLED")) {
				version = 2;
			}
			buf.append(line).append(nl);
			// A quoted field may hold line breaks, so its line goes on over the next ones.
			String[] split;
			String next;
			// Following physical lines are joined with "\n" until splitCsv finds the quote closed.
			while((split = splitCsv(line)) == null && (next = in.readLine()) != null) {
				line += "\n" + next;
			}
			// Input that ends inside an open quoted field stops the restore, and that unfinished
			// record is dropped.
			if(split == null) {
				break;
			}
			try {
				if(version == 1) {
					if(split.length >= 4) {
						//insert medication
						long id = Integer.parseInt(split[0]);
						insertMedicationWithId(id, split[1], Integer.parseInt(split[2]),
								Integer.parseInt(split[3]), true);
						if(split.length >= 5) {
							//insert log
							SimpleDateFormat s = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
							// The timestamp is parsed and written back in the same pattern. A
							// field that does not match skips the log, though its medication is
							// already stored.
							Date date = s.parse(split[4]);
							insertLog(id, s.format(date),
									(split.length >= 6 ? split[5] : ""));
						}
					}
				} else {
					//version == 2
					if(split.length >= 5) {
						//insert medication
						long id = Integer.parseInt(split[0]);
						insertMedicationWithId(id, split[1], Integer.parseInt(split[2]),
								Integer.parseInt(split[3]), Integer.parseInt(split[4]) == 1);
						if(split.length >= 6) {
							//insert log
							SimpleDateFormat s = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
							Date date = s.parse(split[5]);
							insertLog(id, s.format(date),
									(split.length >= 7 ? split[6] : ""));
						}
					}
				}
			} catch (NumberFormatException nfe) {
				
			} catch (ParseException pe) {
				
			}
		}
		Log.d("Restore", "Restore finished");
	}
	
	public void shareFile(final File file, final String mimeType, final String chooserSubject, final String chooserText, final String chooserTitle) {
		Intent sendIntent = new Intent(Intent.ACTION_SEND);
		sendIntent.putExtra(Intent.EXTRA_SUBJECT, chooserSubject);
		sendIntent.putExtra(Intent.EXTRA_TEXT, chooserText);
		sendIntent.setType(mimeType);
		// The file is shared through this FileProvider authority, which must be configured for the
		// file's directory, or getUriForFile throws IllegalArgumentException.
		sendIntent.putExtra(
				Intent.EXTRA_STREAM,
				FileProvider.getUriForFile(context, "ch.pete.oneclick.tracker.fileprovider", file));
		context.startActivity(Intent.createChooser(sendIntent, chooserTitle));
	}

	public Cursor queryLogDetails(long id) {
		//cursor order: date, time, mid, name, comment
		String sql = "SELECT date(l.timestamp) as date, time(l.timestamp) as time, "
					+ "m._id as mid,m.name as name, l.comment as comment FROM "
					+ "med m, log l WHERE m._id=l.med AND l._id = "
					+ id + " ORDER BY timestamp DESC";
		Cursor c = db.rawQuery(sql, new String[]{});
		return c;
	}

	public Cursor queryMedLogs(long medid) {
		String sql = "SELECT date(l.timestamp) as date, "
				+ "m._id as mid, l._id as _id, l.timestamp as timestamp, "
				+ "m.name as name, m.color as color, l.comment as comment "
				+ "FROM med m, log l WHERE m._id=l.med AND m._id = "
				+ medid + " ORDER BY m._id ASC";
		Cursor c = db.rawQuery(sql, new String[]{});
		return c;
	}

	public Cursor queryMedLogsInRange(long medid, Calendar start, Calendar end) {
		String sql = "SELECT date(l.timestamp) as date, "
				+ "m._id as mid, l._id as _id, l.timestamp as timestamp, "
				+ "m.name as name, m.color as color, l.comment as comment "
				+ "FROM med m, log l WHERE m._id=l.med AND m._id = "
				+ medid + " AND date(l.timestamp) BETWEEN \""+dateFormat.format(start.getTime())+"\" AND \""+dateFormat.format(end.getTime())+"\" ORDER BY m._id ASC";
		Cursor c = db.rawQuery(sql, new String[]{});
		return c;
	}
	
	public Cursor queryLogsOnDate(Calendar date){
		String sql = "SELECT date(l.timestamp) as date, m._id as mid, "
				+ "l._id as _id, l.timestamp as timestamp,"
				+ "m.name as name, m.color as color, l.comment as comment "
				+ "FROM med m, log l WHERE "
				+ "m._id=l.med AND date(l.timestamp) = \""+(new SimpleDateFormat("yyyy-MM-dd")).format(date.getTime())+"\" ORDER BY m.priority DESC";
		Cursor c = db.rawQuery(sql, new String[]{});
		return c;
	}
	
	public Cursor queryLogsBetweenDates(Calendar start, Calendar end){
		String sql = "SELECT date(l.timestamp) as date, m._id as mid, "
				+ "l._id as _id, l.timestamp as timestamp,"
				+ "m.name as name, m.color as color, l.comment as comment "
				+ "FROM med m, log l WHERE "
				+ "m._id=l.med AND date(l.timestamp) BETWEEN \""+(dateFormat.format(start.getTime()))+"\" AND \""+(dateFormat.format(end.getTime()))+"\" ORDER BY l.timestamp DESC";
		Cursor c = db.rawQuery(sql, new String[]{});
		return c;
	}
	
	public Cursor queryLogsBetweenDatesForMeds(Calendar start, Calendar end, Set<Long> ids){
		StringBuilder idSelection = new StringBuilder();
		for(long id : ids){
			// Ids are joined as "3, 5, 9", and the trailing ", " is cut so the IN list parses. The
			// WHERE clause filters on the result alias mid for m._id.
			idSelection.append(id + ", ");
		}
		if(idSelection.length() >= 2){
			idSelection.setLength(idSelection.length() - 2);
		}
		
		String sql = "SELECT date(l.timestamp) as date, m._id as mid, "
				+ "l._id as _id, l.timestamp as timestamp,"
				+ "m.name as name, m.color as color, l.comment as comment "
				+ "FROM med m, log l WHERE "
				+ "mid IN ("+idSelection.toString()+") AND m._id=l.med AND date(l.timestamp) BETWEEN \""+(dateFormat.format(start.getTime()))+"\" AND \""+(dateFormat.format(end.getTime()))+"\" ORDER BY l.timestamp DESC";
		Cursor c = db.rawQuery(sql, new String[]{});
		return c;
	}
	
	public Cursor queryLogsOnDateForMeds(Calendar date, Set<Long> ids){
		StringBuilder idSelection = new StringBuilder();
		for(long id : ids){
			idSelection.append(id + ", ");
		}
		if(idSelection.length() >= 2){
			idSelection.setLength(idSelection.length() - 2);
		}
		
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
		String currentDate = format.format(date.getTime());
		
		String sql = "SELECT date(l.timestamp) as date, m._id as mid, "
				+ "l._id as _id, l.timestamp as timestamp,"
				+ "m.name as name, m.color as color, l.comment as comment "
				+ "FROM med m, log l WHERE mid IN ("
				+ idSelection.toString() + ") AND m._id=l.med AND "
				+ "date(l.timestamp) = \"" + currentDate + "\" ORDER BY m.priority DESC";
		Cursor c = db.rawQuery(sql, new String[]{});
		return c;
	}
	
	public Cursor queryMedicationsByIds(Set<Long> ids){
		StringBuilder idSelection = new StringBuilder();
		for(long id : ids){
			idSelection.append(id + ", ");
		}
		if(idSelection.length() >= 2){
			idSelection.setLength(idSelection.length() - 2);
		}
		
		String sql = "SELECT * FROM med WHERE _id IN (" + idSelection.toString() + ")" + " ORDER BY priority ASC";
		Cursor c = db.rawQuery(sql, new String[]{});
		return c;
	}

	public Cursor queryMedicationsByPriority() {
		// Columns and ascending order are what addMedication relies on to find the highest
		// priority.
		Cursor c = db.query("med", new String[]{"_id", "name",
				"color", "priority", "enabled"}, null, null, null, null,
				"priority ASC");
		return c;
	}
	
	public Cursor queryEnabledMedications() {
		// Only rows with enabled = 1 are returned.
		Cursor c = db.query("med", new String[]{"_id", "name",
				"color", "priority", "enabled"},
				"enabled = 1", null, null, null,
				"priority ASC");
		return c;
	}
	
	public Cursor queryMedication (long id) {
		String sql = "SELECT name, color, enabled"
				+" FROM med WHERE _id = "+id;
		// The caller must move to the first row before reading; ColoredMapAdapter reads "color"
		// from it.
		Cursor c = db.rawQuery(sql, new String[]{});
		return c;
	}
	
	public int contrastTextColor(int backgroundColor){
		int contrastColor = android.R.color.black;
		//calculate if text should be white or black.
		final int[] colors = new int[3];
		colors[0] = Color.red(backgroundColor);
		colors[1] = Color.green(backgroundColor);
		colors[2] = Color.blue(backgroundColor);
		// The weights sum to 1, so a gray with value v on every channel gets brightness v.
		// Example: Color.GRAY at 136 per channel gives 136, so the text is black. Pure red gives
		// sqrt(0.241*255*255), about 125, below 130, so the text is white.
		double red = colors[0] * colors[0] * 0.241;
		double green = colors[1] * colors[1] * 0.691;
		double blue = colors[2] * colors[2] * 0.068;
		int brightness = (int) Math.sqrt(red+green+blue);
		if(brightness < 130){
			contrastColor = android.R.color.white;
		}
		// Returns the resolved colour int, not the resource id.
		return context.getResources().getColor(contrastColor);
	}
	
	public long addLogAtTime(long medId, int hours, int minutes, String comment) {
		// Builds today's date with the given hour and minute and zero seconds, in local time.
		Date d = new Date();
		d.setHours(hours);
		d.setMinutes(minutes);
		d.setSeconds(0);
		SimpleDateFormat  format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		long id = insertLog(medId, format.format(d), comment);
		onDataChanged();
		return id;
	}
	
	private void onDataChanged() {
		// Runs after each change, so a backup is requested and NotificationService is sent a start
		// command with the current data.
		notifier.requestBackup();
		startNotificationService();
	}
	
	public BackupSettings getNotifier() {
		return notifier;
	}
}
