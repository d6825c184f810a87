/*
 * Table cell event that decodes its image bytes each time the cell is laid out and stretches the
 * image over the cell's background canvas.
 */
package ch.pete.oneclick.tracker.library;

import com.lowagie.text.BadElementException;
import com.lowagie.text.DocumentException;
import com.lowagie.text.Image;
import com.lowagie.text.Rectangle;
import com.lowagie.text.pdf.PdfContentByte;
import com.lowagie.text.pdf.PdfPCell;
import com.lowagie.text.pdf.PdfPCellEvent;
import com.lowagie.text.pdf.PdfPTable;

import java.io.IOException;
import java.net.MalformedURLException;

/**
 * Cell event that draws the given image into a table cell.
 *
 */
public class ImageElement implements PdfPCellEvent {

	private final byte[] imageData;
	
	public ImageElement(byte[] imageData) {
		super();
		this.imageData = imageData;
	}

	@Override
	public void cellLayout(PdfPCell stripeCell, Rectangle cellRect,
			PdfContentByte[] contentPlusPlaceholder) {
		try {
			Image image = Image.getInstance(imageData);
			// The transform scales the image to the cell's width and height and places its
			// lower-left corner at the cell's, so the cell text is drawn over it.
			contentPlusPlaceholder[PdfPTable.BACKGROUNDCANVAS].addImage(image, cellRect.getWidth(),
					0.0F, 0.0F,
					cellRect.getHeight(),
					cellRect.getLeft(),
					cellRect.getBottom());
		} catch (BadElementException e) {
			// Errors are printed, and the cell keeps its text without the image.
			e.printStackTrace();
		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (DocumentException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	
}
