/*
 * Forwards drawing calls to one MIDP Graphics: colored lines and triangles, int RGB arrays through
 * drawRGB, and whole images through drawRegion. The color-taking methods leave the Graphics color
 * changed, so anything else drawing on the same Graphics inherits it.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Painter {
    static final byte ANCHOR_LEFT = 4;
    static final byte ANCHOR_VCENTER_LEFT = 6;
    Graphics graphics;
    /**
     * drawImageRegion looks up the caller's index 0 to 7 here to get the drawRegion transform, so
     * an index outside that range throws.
     */
    static int[] TRANSFORMS =
    {
        0, 6, 3, 5, 2, 7, 1, 4
    };

    public Painter(Graphics graphics) {
        this.graphics = graphics;
    }

    public void setColor(int color) {
        graphics.setColor(color);
    }

    public void drawTriangleOutline(int x1, int y1, int x2, int y2, int x3, int y3, int color) {
        graphics.setColor(color);
        graphics.drawLine(x1, y1, x2, y2);
        graphics.drawLine(x2, y2, x3, y3);
        graphics.drawLine(x1, y1, x3, y3);
    }

    public void fillTriangle(int x1, int y1, int x2, int y2, int x3, int y3, int color) {
        graphics.setColor(color);
        graphics.fillTriangle(x1, y1, x2, y2, x3, y3);
    }

    public void drawPixels(int[] rgbData, boolean processAlpha, int offset, int scanlength, int x, int y, int width, int height, int manipulation, int format) {
        graphics.drawRGB(rgbData, offset, scanlength, x, y, width, height, processAlpha);
    }

    public void drawBytes(byte[] rgbData, byte[] colorLUT, int alpha, int offset, int scanlength, int x, int y, int width, int height) {}

    public void drawShorts(short[] rgbData, int offset, int scanlength, int x, int y, int width, int height, int alpha) {}

    public void fillQuad(int[] vertexX, int vertexXOffset, int[] vertexY, int vertexYOffset, int vertices, int color) {
        graphics.setColor(color);
        // The quad is split along the diagonal from vertex 0 to vertex 2 into triangles 0-1-2 and
        // 0-3-2, reading entries 0 to 3 of each array.
        graphics.fillTriangle(vertexX[0], vertexY[0], vertexX[1], vertexY[1], vertexX[2], vertexY[2]);
        graphics.fillTriangle(vertexX[0], vertexY[0], vertexX[3], vertexY[3], vertexX[2], vertexY[2]);
    }

    public void drawImageRegion(Image img, int x, int y, int anchor, int transform) {
        graphics.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), TRANSFORMS[transform], x, y, anchor);
    }
}
