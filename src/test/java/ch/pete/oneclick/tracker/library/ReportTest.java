/*
 * Creates PDF reports from LogListActivity and CalendarActivity and checks both the share intent
 * and the extracted page text. pdf() triggers the menu item and checks for a chooser wrapping an
 * ACTION_SEND of application/pdf with a FileProvider content URI. It then reads the written file,
 * keeps its reader for the structure checks and strips the header built from the activity's range
 * labels. The tests compare what remains.
 */
package ch.pete.oneclick.tracker.library;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.widget.TextView;

import ch.pete.oneclick.tracker2.R;

import com.lowagie.text.pdf.PdfDictionary;
import com.lowagie.text.pdf.PdfName;
import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.parser.PdfTextExtractor;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class ReportTest extends TestBase {
	/**
	 * Reader of the last generated report, set by pdf() and used for the image check.
	 */
	PdfReader reader;

	String pdf(Activity a) throws Exception {
		a.onOptionsItemSelected(new RoboMenuItem(R.id.createPDF));
		ShadowLooper.idleMainLooper();
		Intent c = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, c.getAction());
		Intent s = c.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, s.getAction());
		assertEquals("application/pdf", s.getType());
		Uri u = s.getParcelableExtra(Intent.EXTRA_STREAM);
		assertEquals("content://ch.pete.oneclick.tracker.fileprovider", u.getScheme() + "://" + u.getAuthority());
		reader = new PdfReader(new File(Environment.getExternalStorageDirectory(), app.getString(R.string.pdf_filename)).getPath());
		// Removing spaces around line breaks makes the extracted text comparable line by line.
		String t = new PdfTextExtractor(reader).getTextFromPage(1).trim().replaceAll(" *\n *", "\n");
		String head = "Medication log\nFrom " + ((TextView) a.findViewById(R.id.textView_from)).getText() + ", to "
				+ ((TextView) a.findViewById(R.id.textView_to)).getText() + "\n";
		// The header must match the range labels shown, and the text must end with the report
		// footer.
		assertTrue(t, t.startsWith(head) && t.endsWith("\nMedication log report"));
		return t.substring(head.length());
	}

	@Test
	public void logListPdfListsLogsAndSelection() throws Exception {
		long a = db.addMedication("Aspirin", 0xFFFF0000, true);
		long z = db.addMedication("Zinc", 0xFFFFFF00, true);
		db.addLogAtTime(a, 8, 15, "after food");
		db.addLogAtTime(z, 9, 0, null);
		LogListActivity act = Robolectric.buildActivity(LogListActivity.class).setup().get();
		DateFormat tf = DateFormat.getTimeInstance();
		SimpleDateFormat hm = new SimpleDateFormat("HH:mm");
		String day = DateFormat.getDateInstance().format(new Date()) + " ";
		// Traced: the newest log, Zinc at 9:00, comes first; Aspirin's comment follows its name
		// with no separator; the medication names come after the logs.
		String body = "1\n" + day + tf.format(hm.parse("09:00")) + "Zinc\n" + day + tf.format(hm.parse("08:15"))
				+ "Aspirinafter food\nAspirin\nZinc\nMedication log report";
		assertEquals(body, pdf(act));
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString("person_name", "Ann").commit();
		// Once person_name is set, a person line comes right after the header and the rest is
		// unchanged.
		assertEquals("Person: Ann\n" + body, pdf(act));
	}

	@Test
	public void calendarPdfHoldsGridWithStripe() throws Exception {
		db.addLogAtTime(db.addMedication("Aspirin", 0xFFFF0000, true), 8, 15, null);
		String t = pdf(Robolectric.buildActivity(CalendarActivity.class).setup().get());
		String month = new SimpleDateFormat("MMM", Locale.ENGLISH).format(new Date());
		// Between the first line and the legend there must be a line with the current month's
		// English abbreviation followed by seven numbers.
		assertTrue(t, t.matches("(?s)1\n.*\n" + month + "( \\d+){7}\n.*\nAspirin\nMedication log report"));
		PdfDictionary x = reader.getPageN(1).getAsDict(PdfName.RESOURCES).getAsDict(PdfName.XOBJECT);
		// The first XObject in the page's resources must be an image.
		assertEquals(PdfName.IMAGE, x.getAsStream(x.getKeys().iterator().next()).get(PdfName.SUBTYPE));
	}
}
