/*
 * Writes a PDF report that lists each row of a cursor adapter as a three-column row of time stamp,
 * name and comment, with each cell colored by the row's color. writeTableReport follows the same
 * order as the chart report. beginDocument fills the header, the entry table and the selection
 * table are appended, and then the content is added and the document closed.
 */
package ch.pete.oneclick.tracker.library;

import android.content.Context;
import android.database.Cursor;
import android.widget.SimpleCursorAdapter;

import com.lowagie.text.Document;
import com.lowagie.text.DocumentException;
import com.lowagie.text.Element;
import com.lowagie.text.Paragraph;
import com.lowagie.text.pdf.PdfPCell;
import com.lowagie.text.pdf.PdfPTable;

import java.io.IOException;
import java.io.OutputStream;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Set;

public class TableReportWriter extends ReportBuilder {

	public TableReportWriter(Context context) {
		super(context);
	}

	public final PdfPTable buildTable(SimpleCursorAdapter adapter) {
		PdfPTable table = new PdfPTable(3);	
		table.setSpacingBefore(20.0F);
		table.setHorizontalAlignment(Element.ALIGN_LEFT);
		
		Cursor dc = adapter.getCursor();
		// The cursor is moved from the first row to past the last and is not closed here.
		dc.moveToFirst();
		while(!dc.isAfterLast()) {
			int bkColor = dc.getInt(dc.getColumnIndex("color"));
			int fontColor = DataAccess.getInstance(context).contrastTextColor(bkColor);

			// Print time stamp
			DateFormat date_intern_df = DateFormat.getDateInstance();
			DateFormat time_intern_df = DateFormat.getTimeInstance();
			
			// Stored as yyyy-MM-dd HH:mm:ss and shown as the locale's date format, a space, then
			// the locale's time format.
			String time_st = dc.getString(dc.getColumnIndex("timestamp")); 
	    	SimpleDateFormat parser = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	    	StringBuffer time_str_sb = new StringBuffer();
	    	try {
				Date time_date = parser.parse(time_st);
				String date_str_st = date_intern_df.format(time_date);
				time_str_sb.append(date_str_st).append(" ");
				String time_str_st = time_intern_df.format(time_date);
				time_str_sb.append(time_str_st);					
				PdfPCell cell = createTextCell(time_str_sb.toString(), fontColor, bkColor);
				// Keeps the date and time on one line.
				cell.setNoWrap(true);
				table.addCell(cell);
				
			} catch (ParseException e) {
				e.printStackTrace();
				time_str_sb.setLength(0);
			}
			
			// Print med name/color
			PdfPCell cell = createTextCell(
					dc.getString(dc.getColumnIndex("name")),
					fontColor, bkColor);
			table.addCell(cell);
			
			// Print comment
			String comment_st = dc.getString(dc.getColumnIndex("comment"));
			// A null comment becomes an empty cell, which keeps the row at three cells.
			if(comment_st == null) {
				comment_st = "";
			}
			cell = createTextCell(comment_st, fontColor, bkColor);
			table.addCell(cell);
			
			dc.moveToNext();
		}				
		
		return table;
	}

	public final void writeTableReport(OutputStream out,
			Calendar from, Calendar to,
			SimpleCursorAdapter adapter, Set<Long> selection)
			throws IOException {
	
		try {
			// Prepare document content
			Paragraph content = new Paragraph();
			Document pdf = beginDocument(out, content, from, to);
			content.add(buildTable(adapter));
			content.add(buildSelectionTable(selection));
			
			// Add content to document
			pdf.add(content);

			// Commit document
			pdf.close();
		} catch (DocumentException e) {
			// Only the message of the DocumentException carries over into the IOException.
			throw new IOException(e.getMessage());
		}
	}
}
