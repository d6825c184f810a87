// Stand-in for the PDF library's image (obfuscated name b.b.b.t), handing the work to OpenPDF's Image.
package b.b.b;

import com.lowagie.text.BadElementException;
import com.lowagie.text.DocumentException;
import com.lowagie.text.Image;

import java.io.IOException;

public class t extends Image {

	private t(Image image) {
		super(image);
	}

	public static t b(byte[] data) throws l, IOException {
		try {
			return new t(Image.getInstance(data));
		} catch (DocumentException e) {
			throw e instanceof BadElementException ? new d(e.getMessage()) : new l(e.getMessage());
		}
	}
}
