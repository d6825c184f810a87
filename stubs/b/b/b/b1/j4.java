// Stand-in for the PDF library's cell-event holder (obfuscated name b.b.b.b1.j4); a_2 is built on OpenPDF's PdfPCellEvent.
package b.b.b.b1;

import b.b.b.l0;

import com.lowagie.text.Rectangle;
import com.lowagie.text.pdf.PdfContentByte;
import com.lowagie.text.pdf.PdfPCell;
import com.lowagie.text.pdf.PdfPCellEvent;

public class j4 {

	public abstract static class a_2 implements PdfPCellEvent {

		public abstract void a(l2 cell, l0 position, x0[] canvases);

		@Override
		public void cellLayout(PdfPCell cell, Rectangle position, PdfContentByte[] canvases) {
			// Same order as OpenPDF: index 1 is the background canvas.
			x0[] wrapped = new x0[canvases.length];
			for (int i = 0; i < canvases.length; i++) {
				wrapped[i] = new x0(canvases[i]);
			}
			a(new l2(cell), new l0(position), wrapped);
		}
	}
}
