/*
 * Renders a calendar adapter as a PDF table, one cell per adapter position, and writes it into a
 * report together with a table of the selected medications. writeChartReport lets beginDocument
 * open the PDF and put the header into a paragraph, appends the chart and selection tables to that
 * paragraph, then adds it to the document and closes it.
 */
package ch.pete.oneclick.tracker.library;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;

import com.lowagie.text.Document;
import com.lowagie.text.DocumentException;
import com.lowagie.text.Element;
import com.lowagie.text.Font;
import com.lowagie.text.Paragraph;
import com.lowagie.text.Phrase;
import com.lowagie.text.pdf.PdfPCell;
import com.lowagie.text.pdf.PdfPTable;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Calendar;
import java.util.Set;

public class ChartReportWriter extends ReportBuilder {

	public ChartReportWriter(Context context) {
		super(context);
	}

	public final PdfPTable buildChartTable(CalendarAdapter adapter) {
		// Cells are added in adapter order and the table starts a new row every getColumnCount()
		// cells, so positions map onto the calendar grid.
		PdfPTable table = new PdfPTable(adapter.getColumnCount());
		table.setSpacingBefore(20.0F);
		table.setHorizontalAlignment(Element.ALIGN_LEFT);
		for(int p = 0; p < adapter.getCount(); p++) {
			CalendarCell cell = adapter.getCell(p);
			Font f = new Font(Font.HELVETICA, 12.0F);
			PdfPCell pdfCell;
			if(cell instanceof EventDay) {
				EventDay ed = (EventDay)cell;
				// Color of first event determines color of cell
				if(ed.getEvents().size() > 0) {
					EventDay.Event ev = ed.getEvents().get(0);
	
					int bkColor = ev.getColor();
					// The text color contrasts with the first event's color, and only its red,
					// green and blue parts are used.
					int fontColor = DataAccess.getInstance(context).contrastTextColor(bkColor);
					f.setColor(Color.red(fontColor),
							Color.green(fontColor),
							Color.blue(fontColor));
					Phrase c = new Phrase(cell.getText(), f);
					pdfCell = new PdfPCell(c);
					
					// The stripe bitmap is encoded as PNG and handed to ImageElement, which draws
					// it behind the cell text when the table is laid out.
					Bitmap stripe = adapter.createEventStripe(ed, (int)pdfCell.getWidth());
					ByteArrayOutputStream stream = new ByteArrayOutputStream();
					stripe.compress(Bitmap.CompressFormat.PNG, 100, stream);
					byte[] byteArray = stream.toByteArray();
					ImageElement bmEl = new ImageElement(byteArray);
					pdfCell.setCellEvent(bmEl);
				} else {
					Phrase c = new Phrase(cell.getText(), f);
					pdfCell = new PdfPCell(c);
				}
			} else {
				Phrase c = new Phrase(cell.getText(), f);
				pdfCell = new PdfPCell(c);
			}
			table.addCell(pdfCell);
		}
		
		return table;		
	}
	

	public final void writeChartReport(OutputStream out,
			Calendar from, Calendar to,
			CalendarAdapter adapter,
			Set<Long> selection) throws IOException {
		try {
			// Prepare document content
			Paragraph content = new Paragraph();
			Document pdf = beginDocument(out, content, from, to);
			content.add(buildChartTable(adapter));
			content.add(buildSelectionTable(selection));
			
			// Add content to document
			pdf.add(content);
			
			// Commit document
			pdf.close();
		} catch (DocumentException e) {
			throw new IOException(e.getMessage());
		}
	}
}
