// Stand-in for the PDF library's canvas (obfuscated name b.b.b.b1.x0), wrapping OpenPDF's PdfContentByte.
package b.b.b.b1;

import b.b.b.t;

import com.lowagie.text.DocumentException;
import com.lowagie.text.pdf.PdfContentByte;

public class x0 {
	final PdfContentByte canvas;

	x0(PdfContentByte canvas) {
		this.canvas = canvas;
	}

	public void a(t image, float a, float b, float c, float d, float e, float f) throws b.b.b.l {
		try {
			canvas.addImage(image, a, b, c, d, e, f);
		} catch (DocumentException ex) {
			throw new b.b.b.l(ex.getMessage());
		}
	}
}
