// Stand-in for the PDF library's colour (obfuscated name b.b.b.e): an ARGB int as a java.awt.Color, as OpenPDF expects.
package b.b.b;

import java.awt.Color;

public class e extends Color {
	// Background for a medication without colour; mid grey (Android's Color.GRAY) so white text stays readable.
	public static final e b_4 = new e(0xFF888888);

	public e(int argb) {
		super(argb, true);
	}
}
