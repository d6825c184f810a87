// Stand-in for the PDF library's checked document exception (obfuscated name b.b.b.l); OpenPDF's DocumentException is unchecked.
package b.b.b;

public class l extends Exception {

	public l(String message) {
		super(message);
	}
}
