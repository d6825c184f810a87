/*
 * Shared PDF report setup for the report writers. beginDocument opens a document on the stream
 * with page-number and footer events and sets its metadata. It then puts the title, date range and
 * optional person line into the caller's paragraph. The caller appends its tables, adds the
 * paragraph and closes the document. buildSelectionTable turns a set of medication ids into a
 * one-column table colored per medication.
 */
package ch.pete.oneclick.tracker.library;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Color;

import com.lowagie.text.Document;
import com.lowagie.text.DocumentException;
import com.lowagie.text.Element;
import com.lowagie.text.Font;
import com.lowagie.text.Paragraph;
import com.lowagie.text.Phrase;
import com.lowagie.text.pdf.ColumnText;
import com.lowagie.text.pdf.PdfPCell;
import com.lowagie.text.pdf.PdfPTable;
import com.lowagie.text.pdf.PdfPageEventHelper;
import com.lowagie.text.pdf.PdfWriter;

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
	/**
	 * Package-visible so subclasses can query DataAccess and strings.
	 */
	final Context context;
	private final ReportInfo reportInfo;

	private final DateFormat df = DateFormat.getDateInstance();
	

	public ReportBuilder(Context context) {
		this.context = context;
		reportInfo = new ReportInfo(this.context);
	}

	/**
	 * A bkColor of 0 selects gray instead of a color. Only the red, green and blue parts of
	 * fontColor are used, so alpha is dropped.
	 */
	final PdfPCell createTextCell(String text, int fontColor, int bkColor) {
		Font f = new Font(Font.HELVETICA, 12.0F);
		f.setColor(Color.red(fontColor),
				Color.green(fontColor),
				Color.blue(fontColor));
		Phrase c = new Phrase(text, f);
		PdfPCell cell = new PdfPCell(c);
		// The background reads bkColor as ARGB and keeps its alpha.
		cell.setBackgroundColor(bkColor == 0 ? java.awt.Color.GRAY : new java.awt.Color(bkColor, true));
		return cell;
	}

	final PdfPTable buildSelectionTable(Set<Long> selectedIds) {
		// Rows come in the cursor's order, and each cell uses the medication's color with a
		// contrasting text color.
		Cursor sc = DataAccess.getInstance(context).queryMedicationsByIds(selectedIds);
		PdfPTable table = new PdfPTable(1);
		table.setHorizontalAlignment(Element.ALIGN_LEFT);
		table.setSpacingAfter(14.0F);
		table.setSpacingBefore(20.0F);
		sc.moveToFirst();
		while (!sc.isAfterLast()) {
			int bkColor = sc.getInt(sc.getColumnIndex("color"));
			int fontColor = DataAccess.getInstance(context).contrastTextColor(bkColor);
			PdfPCell cell = createTextCell(
					sc.getString(sc.getColumnIndex("name")),
					fontColor, bkColor);
			table.addCell(cell);
			sc.moveToNext();
		}
		sc.close();
		return table;		
	}
	
	Document beginDocument(OutputStream out, Paragraph document, Calendar from, Calendar to)
			throws DocumentException {
		// Reloaded on every call so that changes to the report info since the last report appear.
		reportInfo.reload();
		
		String appName = "" + context.getText(R.string.app_name);
		
		// Prepare PDF document
		Document pdf = new Document();
		PdfWriter writer = PdfWriter.getInstance(pdf, out);
		// The page events give every page its number and the footer.
		writer.setPageEvent(new ReportPageEvents());
		pdf.open();
		pdf.addCreator(appName);
		pdf.addCreationDate();
		pdf.addTitle(reportInfo.getTitle());

		Font headerFont = new Font(Font.TIMES_ROMAN, 18.0F, Font.BOLD);
		document.add(new Paragraph(reportInfo.getTitle(), headerFont));
		StringBuffer dateRangeStrBuf = new StringBuffer();
		dateRangeStrBuf.append(context.getString(R.string.label_from)).append(" ")
				.append(df.format(from.getTime())).append(", ")
				.append(context.getString(R.string.label_small_to)).append(" ")
				.append(df.format(to.getTime()));
		document.add(new Paragraph(dateRangeStrBuf.toString()));
		// The person line is left out when the name is empty.
		if (reportInfo.getPersonName().length() > 0) {
			String personLine = context.getText(R.string.pdf_person_with_colon) 
				+ " " + reportInfo.getPersonName();
			document.add(new Paragraph(personLine));
		}
		// The header paragraph is not yet in the document; the caller adds it together with its
		// tables before closing.
		return pdf;		
	}
	
	/**
	 * Prints page numbers and the footer.
	 */
	public class ReportPageEvents extends PdfPageEventHelper {

		@Override
		public void onStartPage(PdfWriter writer, Document document) {
			// Coordinates are in points from the lower-left corner, so on the default A4 page the
			// number sits near the top right.
			ColumnText.showTextAligned(writer.getDirectContent(), Element.ALIGN_CENTER,
					new Phrase(String.valueOf(document.getPageNumber())),
					550.0F, 800.0F, 0.0f);				
		}

		@Override
		public void onEndPage(PdfWriter writer, Document document) {
			// The footer is centered on x 110, 30 points above the bottom edge.
			ColumnText.showTextAligned(writer.getDirectContent(), Element.ALIGN_CENTER,
					new Phrase(context.getText(R.string.msg_footer_PDF).toString()),
					110.0F, 30.0F, 0.0f);				
		}
	}


}
