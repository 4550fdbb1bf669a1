/*
 * Static helpers that wrap Painter construction and MIDP Image.createImage for callers.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public abstract class ImageFactory {

	public static Painter createWrapper(Graphics graphics) {
		return new Painter(graphics);
	}

	public static Image createImage(byte[] b, int off, int len) {
		return Image.createImage(b, off, len);
	}

	// The color argument is not used
	public static Image createBlankImage(int width, int height, int color) {
		// Image.createImage(width, height) returns a mutable image that can be drawn on through
		// getGraphics.
		return Image.createImage(width, height);
	}
}
