// Stand-in for the PDF library's phrase (obfuscated name b.b.b.k0), handing the work to OpenPDF's Phrase.
package b.b.b;

import com.lowagie.text.Phrase;

public class k0 extends Phrase {

	public k0(String text) {
		super(text);
	}

	public k0(String text, p font) {
		super(text, font);
	}
}
