// Stand-in for the PDF library's rectangle (obfuscated name b.b.b.l0), handing the work to OpenPDF's Rectangle.
package b.b.b;

import com.lowagie.text.Rectangle;

public class l0 extends Rectangle {

	public l0(Rectangle rect) {
		super(rect);
	}

	public float E() {
		return getWidth();
	}

	public float z() {
		return getHeight();
	}

	public float A() {
		return getLeft();
	}

	public float y() {
		return getBottom();
	}
}
