// Stand-in for the PDF library's page-event base (obfuscated name b.b.b.b1.y2), built on OpenPDF's PdfPageEventHelper.
package b.b.b.b1;

import b.b.b.k;

import com.lowagie.text.Document;
import com.lowagie.text.pdf.PdfPageEventHelper;
import com.lowagie.text.pdf.PdfWriter;

public class y2 extends PdfPageEventHelper {
	t3 writer;

	public void a(t3 writer, k document) {
	}

	public void d(t3 writer, k document) {
	}

	@Override
	public void onStartPage(PdfWriter pdfWriter, Document pdfDocument) {
		// OpenPDF passes its internal document, which alone counts the pages.
		writer.document.setPageCount(pdfDocument.getPageNumber());
		a(writer, writer.document);
	}

	@Override
	public void onEndPage(PdfWriter pdfWriter, Document pdfDocument) {
		writer.document.setPageCount(pdfDocument.getPageNumber());
		d(writer, writer.document);
	}
}
