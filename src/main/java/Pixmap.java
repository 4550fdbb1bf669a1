/*
 * Holds an image as a width, a height and a row-major array of ARGB ints. It is built empty, blank
 * at a size, from a MIDP Image through getRGB, as a copy of a rectangle of another pixmap, or from
 * palette-indexed bytes; drawing code reads the fields directly.
 */
import javax.microedition.lcdui.Image;

public final class Pixmap {
    int width;
    int height;
    int[] pixels;

    public Pixmap(Pixmap pmap, int x, int y, int w, int h) {
        width = w;
        height = h;
        pixels = new int[w * h];
        int cursor = 0;
        for (int row = y; row < y + h; row++) {
            // Source row r starts at r times the source width plus x: for x 2, y 1 on a 10-wide
            // source the first row copied begins at index 12.
            System.arraycopy(pmap.pixels, row * pmap.width + x, pixels, cursor, w);
            cursor += w;
        }
    }

    public Pixmap() {}

    public Pixmap(Image img) {
        width = img.getWidth();
        height = img.getHeight();
        pixels = new int[width * height];
        img.getRGB(pixels, 0, width, 0, 0, width, height);
    }

    public Pixmap(int width, int height) {
        this.width = width;
        this.height = height;
        pixels = new int[width * height];
    }

    int getWidth() {
        return width;
    }

    int getHeight() {
        return height;
    }

    // Layout: 16-bit width, 16-bit height, transparency flag, palette size, RGB palette, one palette index per pixel
    public Pixmap(byte[] data) {
        int colorByteOffset;
        width = (data[0] & 0xff) << 8 | data[1] & 0xff;
        height = (data[2] & 0xff) << 8 | data[3] & 0xff;
        byte paletteSize = data[5];
        int[] palette = new int[paletteSize];
        int cursor = 6;
        for (int colorIndex = 0; colorIndex < paletteSize; colorIndex++) {
            palette[colorIndex] = 0xff000000 | (data[cursor] & 0xff) << 16 | (data[cursor + 1] & 0xff) << 8 | 0xff & data[cursor + 2];
            cursor += 3;
        }
        if (data[4] == 1) {
            // With the flag at 1 the last palette color has its alpha cleared, so pixels using it
            // are fully transparent.
            palette[paletteSize - 1] &= 0xffffff;
        }
        pixels = new int[width * height];
        cursor = 6 + paletteSize * 3;
        for (int pixelIndex = 0; pixelIndex < pixels.length; pixelIndex++) {
            colorByteOffset = palette[data[cursor]];
            pixels[pixelIndex] = colorByteOffset;
            cursor++;
        }
    }
}
