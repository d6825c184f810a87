/*
 * Tests DataAccess against the TestBase database: CSV export and restore in the old and current
 * backup formats with quoting, priorities of new medications, whole-day log queries, deletion of
 * logs with their medication and the contrast text threshold. csv and restore wrap the Writer and
 * Reader calls in strings.
 */
package ch.pete.oneclick.tracker.library;

import static org.junit.Assert.assertEquals;

import android.database.Cursor;

import org.junit.Test;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashSet;

public class DataAccessTest extends TestBase {
	/**
	 * Header of the backup export; restore also accepts the older one without EVENT_ENABLED.
	 */
	static final String H = "EVENT_ID;NAME;EVENT_COLOR;EVENT_PRIORITY;EVENT_ENABLED;TIMESTAMP;COMMENT\n";

	/**
	 * With backup true every column after H is written, with false only name, timestamp and
	 * comment.
	 */
	String csv(boolean backup) throws IOException {
		StringWriter w = new StringWriter();
		db.exportCsv(w, backup);
		return w.toString();
	}

	void restore(String s) throws IOException {
		db.restore(new BufferedReader(new StringReader(s)));
	}

	@Test
	public void restoreOldFormatKeepsIdsAndFirstFieldsAndSkipsBadLines() throws Exception {
		// Gone is absent from the export, so restore replaces the existing medications.
		db.addMedication("Gone", 0, true);
		restore("ID;NAME;COLOR;PRIORITY;TIMESTAMP;COMMENT\n7;Aspirin;255;2;2020-01-02 08:00:00;c1\n"
				+ "7;Other;9;9;2020-01-03 08:00:00\nx;Bad;1;1\n3;Zinc;16;1\n4;Short;1\n");
		// A second row for id 7 adds its log but keeps Aspirin's name, color and priority; x is no
		// number and Short has too few fields, so both go; Zinc has no timestamp and becomes a
		// medication without logs; the old format gives every medication enabled 1.
		assertEquals(H + "7;Aspirin;255;2;1;2020-01-03 08:00:00;\n7;Aspirin;255;2;1;2020-01-02 08:00:00;c1\n3;Zinc;16;1;1;;\n",
				csv(true));
	}

	@Test
	public void restoreReadsEnabledFieldAndRoundTripsBackup() throws Exception {
		// In the current format an enabled value of 2 is read as 0, a missing comment as empty,
		// and D, lacking the enabled field, is skipped.
		restore(H + "7;A;255;1;1;2020-01-02 08:00:00;c\n3;B;0;2;0;2020-01-01 08:00:00\n4;C;0;3;2\n5;D;0;4\n");
		String backup = H + "7;A;255;1;1;2020-01-02 08:00:00;c\n3;B;0;2;0;2020-01-01 08:00:00;\n4;C;0;3;0;;\n";
		assertEquals(backup, csv(true));
		// Without backup only name, timestamp and comment remain, and a medication with no logs
		// gives empty ones.
		assertEquals("NAME;TIMESTAMP;COMMENT\nA;2020-01-02 08:00:00;c\nB;2020-01-01 08:00:00;\nC;;\n", csv(false));
		restore(backup);
		assertEquals(backup, csv(true));
	}

	@Test
	public void semicolonsQuotesAndLineBreaksAreQuotedAndRestoredWhole() throws Exception {
		// Fields holding ;, a quote or a line break are wrapped in quotes with inner quotes
		// doubled, and restore reads them back whole, line break included.
		db.insertLog(db.addMedication("A;\"B\"", 0, true), "2020-01-02 08:00:00", "x;y\nz");
		String backup = H + "1;\"A;\"\"B\"\"\";0;1;1;2020-01-02 08:00:00;\"x;y\nz\"\n";
		assertEquals(backup, csv(true));
		restore(backup);
		assertEquals(backup, csv(true));
	}

	@Test
	public void addMedicationGoesOneAboveHighestPriority() {
		db.addMedication("A", 0, true);
		db.insertMedicationWithId(9, "B", 0, 5, true);
		// A takes 1 and B is set to 5, so C gets 6; the cursor lists by rising priority.
		db.addMedication("C", 0, true);
		Cursor c = db.queryMedicationsByPriority();
		c.moveToFirst();
		assertEquals(1, c.getInt(3));
		c.moveToLast();
		assertEquals("C 6", c.getString(1) + " " + c.getInt(3));
	}

	@Test
	public void logsBetweenDatesForMedsTakeWholeDaysOfChosenMeds() {
		long a = db.addMedication("A", 0, true), b = db.addMedication("B", 0, true);
		for (String t : new String[] {"2020-01-01 23:59:59", "2020-01-02 00:00:00", "2020-01-03 23:59:59", "2020-01-04 00:00:00"})
			db.insertLog(a, t, null);
		db.insertLog(b, "2020-01-02 12:00:00", null);
		Calendar from = Calendar.getInstance(), to = Calendar.getInstance();
		// The times of day in from and to are whatever getInstance gave; the query still spans 2
		// January 00:00:00 to 3 January 23:59:59, so 2 of A's 4 logs count.
		from.set(2020, 0, 2);
		to.set(2020, 0, 3);
		assertEquals(2, db.queryLogsBetweenDatesForMeds(from, to, Collections.singleton(a)).getCount());
		assertEquals(3, db.queryLogsBetweenDatesForMeds(from, to, new HashSet<>(Arrays.asList(a, b))).getCount());
		// An empty set matches no logs rather than all.
		assertEquals(0, db.queryLogsBetweenDatesForMeds(from, to, Collections.<Long>emptySet()).getCount());
	}

	@Test
	public void deleteMedicationRemovesItsLogs() throws Exception {
		long a = db.addMedication("A", 0, true), b = db.addMedication("B", 0, true);
		db.insertLog(a, "2020-01-02 08:00:00", null);
		db.insertLog(b, "2020-01-03 08:00:00", "x");
		db.deleteMedication(a);
		// A restore may bring the id back; the old logs must not come with it.
		db.insertMedicationWithId(a, "A2", 0, 1, true);
		// The export holds B's log and A2 without logs.
		assertEquals(H + b + ";B;0;2;1;2020-01-03 08:00:00;x\n" + a + ";A2;0;1;1;;\n", csv(true));
	}

	@Test
	public void contrastTextIsWhiteBelowBrightness130() {
		// Grey 129 in every channel gives white text and 130 black, so 130 is where black starts;
		// pure red counts as dark, yellow as light.
		int w = app.getColor(android.R.color.white), k = app.getColor(android.R.color.black);
		assertEquals(w, db.contrastTextColor(0xFFFF0000));
		assertEquals(k, db.contrastTextColor(0xFFFFFF00));
		assertEquals(w, db.contrastTextColor(0xFF818181));
		assertEquals(k, db.contrastTextColor(0xFF828282));
	}
}
