package ch.pete.oneclick.tracker.library;

import b.b.b.b1.l2;
import b.b.b.b1.x0;
import b.b.b.l0;

import java.io.IOException;
import java.net.MalformedURLException;

/**
 * Cell event that draws the given image into a table cell.
 *
 */
public class ImageElement extends b.b.b.b1.j4.a_2 {

	private final byte[] imageData;
	
	public ImageElement(byte[] imageData) {
		super();
		this.imageData = imageData;
	}

	@Override
	public void a(l2 stripeCell, l0 cellRect,
			x0[] contentPlusPlaceholder) {
		// Any failure is only logged and the method returns normally. The array needs at least two
		// entries.
		try {
			b.b.b.t image = b.b.b.t.b(imageData);
			contentPlusPlaceholder[1].a(image, cellRect.E(),
					0.0F, 0.0F,
					cellRect.z(),
					cellRect.A(),
					cellRect.y());
		} catch (b.b.b.d e) {
			e.printStackTrace();
		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (b.b.b.l e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	
}
