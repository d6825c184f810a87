// Stand-in for the PDF library's paragraph (obfuscated name b.b.b.j0), handing the work to OpenPDF's Paragraph.
package b.b.b;

import com.lowagie.text.Paragraph;

public class j0 extends Paragraph {

	public j0() {
		super();
	}

	public j0(String text) {
		super(text);
	}

	public j0(String text, p font) {
		super(text, font);
	}
}
