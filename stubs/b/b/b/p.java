// Stand-in for the PDF library's font (obfuscated name b.b.b.p), handing the work to OpenPDF's Font.
package b.b.b;

import com.lowagie.text.Font;

public class p extends Font {

	public enum b_2 {
		HELVETICA(Font.HELVETICA), TIMES_ROMAN(Font.TIMES_ROMAN);

		final int id;

		b_2(int id) {
			this.id = id;
		}
	}

	public p(b_2 family, float size) {
		super(family.id, size);
	}

	public p(b_2 family, float size, int style) {
		super(family.id, size, style);
	}

	public void a(int r, int g, int b) {
		setColor(r, g, b);
	}
}
