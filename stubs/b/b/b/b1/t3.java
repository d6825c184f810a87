// Stand-in for the PDF library's writer (obfuscated name b.b.b.b1.t3), handing the work to OpenPDF's PdfWriter.
package b.b.b.b1;

import b.b.b.k;

import com.lowagie.text.DocumentException;
import com.lowagie.text.pdf.PdfWriter;

import java.io.OutputStream;

public class t3 {
	final PdfWriter writer;
	final k document;

	private t3(PdfWriter writer, k document) {
		this.writer = writer;
		this.document = document;
	}

	public static t3 a(k document, OutputStream out) throws b.b.b.l {
		try {
			return new t3(PdfWriter.getInstance(document, out), document);
		} catch (DocumentException e) {
			throw new b.b.b.l(e.getMessage());
		}
	}

	public void a(y2 events) {
		events.writer = this;
		writer.setPageEvent(events);
	}

	public x0 n() {
		return new x0(writer.getDirectContent());
	}
}
