// Stand-in for the PDF library's bad-element exception (obfuscated name b.b.b.d), a kind of b.b.b.l.
package b.b.b;

public class d extends l {

	public d(String message) {
		super(message);
	}
}
