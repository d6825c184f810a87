// Stand-in for the PDF library's table cell (obfuscated name b.b.b.b1.l2), handing the work to OpenPDF's PdfPCell.
package b.b.b.b1;

import b.b.b.e;
import b.b.b.k0;

import com.lowagie.text.pdf.PdfPCell;

public class l2 extends PdfPCell {

	public l2(k0 phrase) {
		super(phrase);
	}

	// Wraps the copy OpenPDF lays out, for the cell event.
	l2(PdfPCell cell) {
		super(cell);
	}

	public void a(e color) {
		setBackgroundColor(color);
	}

	public void a(boolean noWrap) {
		setNoWrap(noWrap);
	}

	public float E() {
		return getWidth();
	}

	public void a(j4.a_2 event) {
		setCellEvent(event);
	}
}
