package ch.pete.oneclick.tracker.library;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Color;

import b.b.b.b1.l2;
import b.b.b.b1.p2;
import b.b.b.b1.t3;
import b.b.b.b1.y2;
import b.b.b.j0;
import b.b.b.k0;

import ch.pete.oneclick.tracker2.R;

import java.io.OutputStream;
import java.text.DateFormat;
import java.util.Calendar;
import java.util.Set;

/**
 * Base class for building reports.
 *
 */
public class ReportBuilder {
	final Context context;
	private final ReportInfo reportInfo;

	private final DateFormat df = DateFormat.getDateInstance();
	

	public ReportBuilder(Context context) {
		this.context = context;
		reportInfo = new ReportInfo(this.context);
	}

	/**
	 * A bkColor of 0 selects b_4 instead of a color. Only the red, green and blue parts of
	 * fontColor are used, so alpha is dropped.
	 */
	final l2 createTextCell(String text, int fontColor, int bkColor) {
		b.b.b.p f = new b.b.b.p(b.b.b.p.b_2.HELVETICA, 12.0F);
		f.a(Color.red(fontColor),
				Color.green(fontColor),
				Color.blue(fontColor));
		k0 c = new k0(text, f);
		l2 cell = new l2(c);
		cell.a(bkColor == 0 ? b.b.b.e.b_4 : new b.b.b.e(bkColor));
		return cell;
	}

	final p2 buildSelectionTable(Set<Long> selectedIds) {
		// Adds one cell per row returned by queryMedicationsByIds. The cursor is closed here.
		Cursor sc = DataAccess.getInstance(context).queryMedicationsByIds(selectedIds);
		p2 table = new p2(1);
		table.f(0);
		table.d(14.0F);
		table.b(20.0F);
		sc.moveToFirst();
		while (!sc.isAfterLast()) {
			int bkColor = sc.getInt(sc.getColumnIndex("color"));
			int fontColor = DataAccess.getInstance(context).contrastTextColor(bkColor);
			l2 cell = createTextCell(
					sc.getString(sc.getColumnIndex("name")),
					fontColor, bkColor);
			table.a(cell);
			sc.moveToNext();
		}
		sc.close();
		return table;		
	}
	
	b.b.b.k beginDocument(OutputStream out, j0 document, Calendar from, Calendar to)
			throws b.b.b.l {
		// Reloaded for every report so that current settings apply.
		reportInfo.reload();
		
		String appName = "" + context.getText(R.string.app_name);
		
		// Prepare PDF document
		b.b.b.k pdf = new b.b.b.k();
		t3 writer = t3.a(pdf, out);
		writer.a(new ReportPageEvents());
		pdf.a();
		pdf.a(appName);
		pdf.c();
		pdf.b(reportInfo.getTitle());

		b.b.b.p headerFont = new b.b.b.p(b.b.b.p.b_2.TIMES_ROMAN, 18.0F, 1);
		document.add(new j0(reportInfo.getTitle(), headerFont));
		StringBuffer dateRangeStrBuf = new StringBuffer();
		dateRangeStrBuf.append(context.getString(R.string.label_from)).append(" ")
				.append(df.format(from.getTime())).append(", ")
				.append(context.getString(R.string.label_small_to)).append(" ")
				.append(df.format(to.getTime()));
		document.add(new j0(dateRangeStrBuf.toString()));
		// getPersonName must not return null.
		if (reportInfo.getPersonName().length() > 0) {
			String personLine = context.getText(R.string.pdf_person_with_colon) 
				+ " " + reportInfo.getPersonName();
			document.add(new j0(personLine));
		}
		// The caller must add content to the returned object and close it.
		return pdf;		
	}
	
	/**
	 * Prints page numbers and the footer.
	 */
	public class ReportPageEvents extends y2 {

		@Override
		public void a(t3 writer, b.b.b.k document) {
			b.b.b.b1.l.a(writer.n(), 1,
					new k0(String.valueOf(document.e())),
					550.0F, 800.0F, 0.0f);				
		}

		@Override
		public void d(t3 writer, b.b.b.k document) {
			b.b.b.b1.l.a(writer.n(), 1,
					new k0(context.getText(R.string.msg_footer_PDF).toString()),
					110.0F, 30.0F, 0.0f);				
		}
	}


}
