/*
 * Checks SpriteRenderer.rotatePixmap on a 3 by 2 pixmap holding 1 to 6 row by row. Modes 1 and 3
 * give quarter turns that swap width and height, and mode 4 mirrors each row.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class RotatePixmapTest {

    private static Pixmap threeByTwo() {
        // a b c
        // d e f
        Pixmap pmap = new Pixmap(3, 2);
        pmap.pixels = new int[] {1, 2, 3, 4, 5, 6};
        return pmap;
    }

    @Test
    public void quarterTurnsSwapWidthAndHeightAndKeepEveryPixel() {
        // Turning counter-clockwise, the new first row is the old last column read downward: 3, 6.
        Pixmap left = SpriteRenderer.rotatePixmap(threeByTwo(), 1);
        assertEquals(2, left.width);
        assertEquals(3, left.height);
        // Counter-clockwise: c f / b e / a d
        assertArrayEquals(new int[] {3, 6, 2, 5, 1, 4}, left.pixels);

        // Turning clockwise, the new first row is the old first column read upward: 4, 1.
        Pixmap right = SpriteRenderer.rotatePixmap(threeByTwo(), 3);
        // Clockwise: d a / e b / f c
        assertArrayEquals(new int[] {4, 1, 5, 2, 6, 3}, right.pixels);
    }

    @Test
    public void mirrorKeepsSizeAndReversesEachRow() {
        Pixmap mirrored = SpriteRenderer.rotatePixmap(threeByTwo(), 4);
        assertEquals(3, mirrored.width);
        assertArrayEquals(new int[] {3, 2, 1, 6, 5, 4}, mirrored.pixels);
    }
}
