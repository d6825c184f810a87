package ch.pete.oneclick.tracker.library;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;

import b.b.b.b1.l2;
import b.b.b.b1.p2;
import b.b.b.j0;
import b.b.b.k0;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Calendar;
import java.util.Set;

public class ChartReportWriter extends ReportBuilder {

	public ChartReportWriter(Context context) {
		super(context);
	}

	/**
	 * Adds exactly one cell per adapter position, in order, with the adapter's column count passed
	 * to the table.
	 */
	public final p2 buildChartTable(CalendarAdapter adapter) {
		p2 table = new p2(adapter.getColumnCount());
		table.b(20.0F);
		table.f(0);
		for(int p = 0; p < adapter.getCount(); p++) {
			CalendarCell cell = adapter.getCell(p);
			b.b.b.p f = new b.b.b.p(b.b.b.p.b_2.HELVETICA, 12.0F);
			l2 pdfCell;
			// Only an EventDay with at least one event gets a colored font and a stripe image;
			// every other cell uses the default font.
			if(cell instanceof EventDay) {
				EventDay ed = (EventDay)cell;
				// Color of first event determines color of cell
				if(ed.getEvents().size() > 0) {
					EventDay.Event ev = (EventDay.Event) ed.getEvents().get(0);
	
					int bkColor = ev.getColor();
					int fontColor = DataAccess.getInstance(context).contrastTextColor(bkColor);
					f.a(Color.red(fontColor),
							Color.green(fontColor),
							Color.blue(fontColor));
					k0 c = new k0(cell.getText(), f);
					pdfCell = new l2(c);
					
					Bitmap stripe = adapter.createEventStripe(ed, (int)pdfCell.E());
					ByteArrayOutputStream stream = new ByteArrayOutputStream();
					// PNG is lossless, so the quality value 100 has no effect.
					stripe.compress(Bitmap.CompressFormat.PNG, 100, stream);
					byte[] byteArray = stream.toByteArray();
					ImageElement bmEl = new ImageElement(byteArray);
					pdfCell.a(bmEl);
				} else {
					k0 c = new k0(cell.getText(), f);
					pdfCell = new l2(c);
				}
			} else {
				k0 c = new k0(cell.getText(), f);
				pdfCell = new l2(c);
			}
			table.a(pdfCell);
		}
		
		return table;		
	}
	

	/**
	 * Order matters: beginDocument adds the header first, then the chart, then the selection list.
	 */
	public final void writeChartReport(OutputStream out,
			Calendar from, Calendar to,
			CalendarAdapter adapter,
			Set<Long> selection) throws IOException {
		try {
			// Prepare document content
			j0 content = new j0();
			b.b.b.k pdf = beginDocument(out, content, from, to);
			content.add(buildChartTable(adapter));
			content.add(buildSelectionTable(selection));
			
			// Add content to document
			pdf.a(content);
			
			// Commit document
			pdf.close();
		} catch (b.b.b.l e) {
			// Only the message is kept; the original exception is not attached as the cause.
			throw new IOException(e.getMessage());
		}
	}
}
