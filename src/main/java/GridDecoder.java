/*
 * Decodes a tile layer from a byte stream read at the shared cursor
 * context.resources.stringCursor, which every read advances, so the cursor must point at the
 * header when decodeGrid starts. Every cell starts at -1 before the header's rectangle is filled;
 * the tile table's first column is kept in chunk and the images built by decodeFrames in
 * chunkImages.
 */
import javax.microedition.lcdui.Image;

/**
 * Builds a tile grid from the stream at context.resources.stringCursor and keeps that tile set's images.
 */
public class GridDecoder {
    byte[] chunk;
    Image[] chunkImages;
    MapScene context;
    int size;

    public GridDecoder(MapScene context) {
        this.context = context;
    }

    // Header: x, y, width and height of the filled area, two skipped bytes, then the tile count
    byte[][] decodeGrid(byte[] buffer, int width, int height) {
        byte x1 = -1;
        byte y1 = -1;
        byte w = -1;
        byte h = -1;
        byte tileCount = -1;
        byte[][] grid = null;
        try {
            x1 = buffer[context.resources.stringCursor++];
            y1 = buffer[context.resources.stringCursor++];
            w = buffer[context.resources.stringCursor++];
            h = buffer[context.resources.stringCursor++];
            context.resources.stringCursor += 2;
            grid = new byte[width][height];
            for (int x = 0; x < width; x++) {
                for (int y = 0; y < height; y++) {
                    grid[x][y] = -1;
                }
            }
            tileCount = buffer[context.resources.stringCursor++];
            if (tileCount == 0) {
                return grid;
            }
            copyChunk(buffer, tileCount, context.resources.stringCursor);
            chunkImages = context.resources.decodeFrames(buffer, tileCount, context.resources.stringCursor);
            // The table is four columns of tileCount bytes, one for chunk and three read by
            // decodeFrames, so 5 tiles move the cursor 20 bytes.
            context.resources.stringCursor += tileCount * 4;
            for (int y = y1; y < h + y1; y++) {
                for (int x = x1; x < w + x1; x++) {
                    // Cells arrive row by row with x fastest; a cell outside width by height
                    // throws, the catch prints it, and the partly filled grid is returned.
                    grid[x][y] = buffer[context.resources.stringCursor++];
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return grid;
    }

    void copyChunk(byte[] buffer, int tileCount, int startIdx) {
        chunk = new byte[tileCount];
        for (int i = 0; i < tileCount; i++) {
            chunk[i] = buffer[startIdx + i];
        }
    }
}
