// Stand-in for the PDF library's text-placing helper (obfuscated name b.b.b.b1.l), handing the work to OpenPDF's ColumnText.
package b.b.b.b1;

import b.b.b.k0;

import com.lowagie.text.pdf.ColumnText;

public class l {

	public static void a(x0 canvas, int align, k0 phrase, float x, float y, float rotation) {
		ColumnText.showTextAligned(canvas.canvas, align, phrase, x, y, rotation);
	}
}
