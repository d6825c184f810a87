// Stand-in for the PDF library's table (obfuscated name b.b.b.b1.p2), handing the work to OpenPDF's PdfPTable.
package b.b.b.b1;

import com.lowagie.text.pdf.PdfPTable;

public class p2 extends PdfPTable {

	public p2(int columns) {
		super(columns);
	}

	public void b(float spacing) {
		setSpacingBefore(spacing);
	}

	public void d(float spacing) {
		setSpacingAfter(spacing);
	}

	public void f(int alignment) {
		setHorizontalAlignment(alignment);
	}

	public void a(l2 cell) {
		addCell(cell);
	}
}
