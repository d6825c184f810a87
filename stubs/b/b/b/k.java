// Stand-in for the PDF library's document class (obfuscated name b.b.b.k), handing the work to OpenPDF's Document.
package b.b.b;

import com.lowagie.text.Document;
import com.lowagie.text.DocumentException;

public class k extends Document {

	public void a() {
		open();
	}

	public void a(String creator) {
		addCreator(creator);
	}

	public void c() {
		addCreationDate();
	}

	public void b(String title) {
		addTitle(title);
	}

	public int e() {
		return getPageNumber();
	}

	public void a(j0 content) throws l {
		try {
			add(content);
		} catch (DocumentException e) {
			throw new l(e.getMessage());
		}
	}
}
