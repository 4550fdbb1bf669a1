/*
 * Loads packed image banks from resources and draws them. loadFrameImages, loadTextImages and
 * getPackedChunk each read one resource whole and cut it at a hard-coded offset table, the first
 * two decoding each slice with Image.createImage. getGridImage, getSpriteImage and decodeFrames
 * crop tiles and sprites from the decoded banks in sourceImages, which must be loaded first. The
 * drawing methods place pixmaps and images by anchor flags on a given target or on the painter and
 * graphics fields, turning or mirroring them through rotatePixmap or the transform table.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class SpriteRenderer implements ColorConstants, KeyCodes, LayoutConstants {
    Image[] tileImages = new Image[5];
    Image[] iconImages = new Image[2];
    Image[] textImages;
    Image overlayImage;
    /**
     * Supplies resource bytes through readResource and is told through onImagesLoaded as images
     * get decoded, so it must be set before any load method runs.
     */
    GameCanvas loader;
    /**
     * painter and graphics are the targets of the methods that take no Graphics or Painter
     * argument, and must be set before those run.
     */
    Painter painter;
    Graphics graphics;
    byte[] rawData;
    byte[] packedData;
    Pixmap scratchPixmap;
    Image[] frameImages;
    /**
     * Eight bank slots cut from one resource; each stays null until loadFrameImages decodes it.
     */
    Image[] sourceImages;
    /**
     * Holds the whole bank resource; kept after a type-2 load so the remaining banks can still be
     * decoded, and dropped after a full load.
     */
    byte[] frameData;
    /**
     * getGridImage reads each row as {width, height, x, y}, an order unlike spriteRects.
     */
    byte[][] gridLayout;
    /**
     * Each row is {x, y, width, height} inside one of sourceImages 5 to 7; there are 30 rows, so
     * sprite indices run 0 to 29.
     */
    short[][] spriteRects =
    {
        {0, 0, 31, 26},
        {31, 0, 40, 32},
        {71, 0, 43, 29},
        {114, 0, 41, 28},
        {127, 45, 41, 26},
        {0, 32, 37, 39},
        {37, 32, 38, 41},
        {75, 32, 22, 34},
        {97, 32, 30, 39},
        {163, 0, 42, 53},
        {0, 0, 22, 34},
        {22, 0, 27, 40},
        {49, 0, 45, 42},
        {94, 0, 29, 31},
        {123, 0, 52, 31},
        {0, 42, 33, 41},
        {33, 42, 35, 43},
        {68, 42, 20, 39},
        {88, 42, 23, 33},
        {111, 31, 41, 54},
        {0, 0, 33, 52},
        {33, 0, 38, 53},
        {71, 0, 33, 40},
        {104, 0, 48, 52},
        {152, 0, 43, 44},
        {0, 53, 28, 40},
        {28, 53, 35, 43},
        {104, 52, 38, 32},
        {144, 44, 37, 47},
        {65, 45, 39, 51}
    };
    /**
     * Holds the same values as Painter.TRANSFORMS; cropImage maps a transform index 0 to 7 through
     * it to the value Image.createImage takes.
     */
    static int[] ROTATION_ORDER = {0, 6, 3, 5, 2, 7, 1, 4};

    void drawPixmap(Pixmap pmap, int xCoord, int yCoord, int flags, Graphics gfx) {
        // Flag bit 1 centers horizontally and bit 0x20 puts the bottom edge at yCoord: a 31 by 26
        // pixmap at (100, 80) with flags 0x21 starts at (85, 54).
        if ((flags & 1) != 0) {
            xCoord -= pmap.width >> 1;
        }
        if ((flags & 0x20) != 0) {
            yCoord -= pmap.height;
        }
        ImageFactory.createWrapper(gfx).drawPixels(pmap.pixels, true, 0, pmap.width, xCoord, yCoord, pmap.width, pmap.height, 0, 8888);
    }

    void drawRotatedPixmap(Pixmap pmap, int xCoord, int yCoord, int flags, int rotation, Painter targetPainter) {
        if ((flags & 1) != 0) {
            xCoord -= pmap.width >> 1;
        }
        if ((flags & 0x20) != 0) {
            yCoord -= pmap.height;
        }
        // The anchor offsets above use the unrotated width and height, even when a quarter turn
        // swaps them in the drawn copy.
        if (rotation == 0) {
            targetPainter.drawPixels(pmap.pixels, true, 0, pmap.width, xCoord, yCoord, pmap.width, pmap.height, 0, 8888);
        } else {
            Pixmap rotatedPmap = rotatePixmap(pmap, rotation);
            targetPainter.drawPixels(rotatedPmap.pixels, true, 0, rotatedPmap.width, xCoord, yCoord, rotatedPmap.width, rotatedPmap.height, 0, 8888);
        }
    }

    void drawPixmapWithPainter(Pixmap pmap, int xCoord, int yCoord, int flags) {
        if ((flags & 1) != 0) {
            xCoord -= pmap.width >> 1;
        }
        if ((flags & 0x20) != 0) {
            yCoord -= pmap.height;
        }
        painter.drawPixels(pmap.pixels, true, 0, pmap.width, xCoord, yCoord, pmap.width, pmap.height, 0, 8888);
    }

    void drawRotatedPixmapUsingPainter(Pixmap pmap, int xCoord, int yCoord, int flags, int rotation) {
        if ((flags & 1) != 0) {
            xCoord -= pmap.width >> 1;
        }
        if ((flags & 0x20) != 0) {
            yCoord -= pmap.height;
        }
        if (rotation == 0) {
            painter.drawPixels(pmap.pixels, true, 0, pmap.width, xCoord, yCoord, pmap.width, pmap.height, 0, 8888);
        } else {
            Pixmap rotatedPmap = rotatePixmap(pmap, rotation);
            painter.drawPixels(rotatedPmap.pixels, true, 0, rotatedPmap.width, xCoord, yCoord, rotatedPmap.width, rotatedPmap.height, 0, 8888);
        }
    }

    void drawTintedImage(Image img, int xCoord, int yCoord, int flags, int tintColor) {
        Pixmap pmap = new Pixmap(img);
        for (int idx = 0; idx < pmap.pixels.length; idx++) {
            // Every pixel with any alpha becomes the tint at full opacity, so soft edges turn
            // solid; the tint's top byte has no effect.
            if ((pmap.pixels[idx] & 0xff000000) != 0) {
                pmap.pixels[idx] = 0xff000000 | tintColor;
            }
        }
        drawPixmapWithPainter(pmap, xCoord, yCoord, flags);
    }

    void drawScaledPixmap(Pixmap pmap, int xCoord, int yCoord, int flags, int targetWidth) {
        // Height follows the aspect ratio with integer division: a 40 by 32 pixmap at width 20
        // becomes 20 by 16. The result stays in scratchPixmap after drawing.
        scratchPixmap = new Pixmap(targetWidth, pmap.height * targetWidth / pmap.width);
        int targetIdx = 0;
        for (int y = 0; y < scratchPixmap.height; y++) {
            // Nearest-neighbor sampling: a target row or column maps back by integer scaling, so
            // shrinking 40 wide to 20, target column 5 reads source column 10.
            int srcRow = y * pmap.height / scratchPixmap.height * pmap.width;
            for (int x = 0; x < scratchPixmap.width; x++) {
                scratchPixmap.pixels[targetIdx++] = pmap.pixels[srcRow + x * pmap.width / targetWidth];
            }
        }
        drawPixmapWithPainter(scratchPixmap, xCoord, yCoord, flags);
    }

    void drawScaledImage(Image img, int xCoord, int yCoord, int flags, int targetWidth) {
        Pixmap pmap = new Pixmap(img);
        scratchPixmap = new Pixmap(targetWidth, pmap.height * targetWidth / pmap.width);
        int targetIdx = 0;
        for (int y = 0; y < scratchPixmap.height; y++) {
            int srcRow = y * pmap.height / scratchPixmap.height * pmap.width;
            for (int x = 0; x < scratchPixmap.width; x++) {
                scratchPixmap.pixels[targetIdx++] = pmap.pixels[srcRow + x * pmap.width / targetWidth];
            }
        }
        drawPixmapWithPainter(scratchPixmap, xCoord, yCoord, flags);
    }

    // Returns a turned or mirrored copy of the pixmap; modes without their own case reverse all pixels
    static Pixmap rotatePixmap(Pixmap pmap, int rotation) {
        Pixmap resultPmap = new Pixmap();
        int srcIdx = 0;
        resultPmap.pixels = new int[pmap.pixels.length];
        switch (rotation) {
            case 0: {
                // Mode 0 hands back the same object rather than a copy, so writing to the result
                // changes the caller's pixmap.
                return pmap;
            }
            // Quarter turn counterclockwise: source rows fill result columns from the bottom up,
            // so in a 3 by 2 source the top-right pixel (2, 0) lands at (0, 0).
            case 1: {
                resultPmap.width = pmap.height;
                resultPmap.height = pmap.width;
                for (int x = 0; x < resultPmap.width; x++) {
                    for (int y = resultPmap.height - 1; y >= 0; y--) {
                        resultPmap.pixels[y * resultPmap.width + x] = pmap.pixels[srcIdx++];
                    }
                }
                break;
            }
            // Reversing the whole array is a half turn.
            default: {
                resultPmap.width = pmap.width;
                resultPmap.height = pmap.height;
                for (int i = 0; i < pmap.pixels.length; i++) {
                    resultPmap.pixels[pmap.pixels.length - 1 - i] = pmap.pixels[i];
                }
                break;
            }
            // Quarter turn clockwise: source row r fills result column width - 1 - r from the top,
            // so the top-left pixel lands at the top-right.
            case 3: {
                resultPmap.width = pmap.height;
                resultPmap.height = pmap.width;
                for (int x = resultPmap.width - 1; x >= 0; x--) {
                    for (int y = 0; y < resultPmap.height; y++) {
                        resultPmap.pixels[y * resultPmap.width + x] = pmap.pixels[srcIdx++];
                    }
                }
                break;
            }
            // Mirror left to right within each row; srcIdx marks the row start in both arrays.
            case 4: {
                resultPmap.width = pmap.width;
                resultPmap.height = pmap.height;
                for (int y = 0; y < resultPmap.height; y++) {
                    for (int x = 0; x < resultPmap.width; x++) {
                        resultPmap.pixels[srcIdx + x] = pmap.pixels[srcIdx + resultPmap.width - 1 - x];
                    }
                    srcIdx += resultPmap.width;
                }
                break;
            }
            // Mirror across the other diagonal: the array is read from its end into columns, so
            // source pixel (x, y) lands at (height - 1 - y, width - 1 - x), using the source's
            // width and height.
            case 5: {
                resultPmap.width = pmap.height;
                resultPmap.height = pmap.width;
                int destIdx = pmap.pixels.length - 1;
                for (int x = 0; x < resultPmap.width; x++) {
                    for (int y = 0; y < resultPmap.height; y++) {
                        resultPmap.pixels[y * resultPmap.width + x] = pmap.pixels[destIdx--];
                    }
                }
                break;
            }
            // Mirror top to bottom: source rows are written from the last result row upward.
            case 6: {
                resultPmap.width = pmap.width;
                resultPmap.height = pmap.height;
                for (int y = resultPmap.height - 1; y >= 0; y--) {
                    for (int x = 0; x < resultPmap.width; x++) {
                        resultPmap.pixels[y * resultPmap.width + x] = pmap.pixels[srcIdx++];
                    }
                }
                break;
            }
            // Transpose: source pixel (x, y) lands at (y, x).
            case 7: {
                resultPmap.width = pmap.height;
                resultPmap.height = pmap.width;
                for (int x = 0; x < resultPmap.width; x++) {
                    for (int y = 0; y < resultPmap.height; y++) {
                        resultPmap.pixels[y * resultPmap.width + x] = pmap.pixels[srcIdx++];
                    }
                }
            }
        }
        return resultPmap;
    }

    static Image rotateImage(Image img, int rotation) {
        return cropImage(img, 0, 0, img.getWidth(), img.getHeight(), rotation);
    }

    void loadFrameImages(int frameType) {
        int[] frameSizes =
        {
            0, 1886, 4099, 7060, 10559, 14330, 17499, 20812, 24830
        };
        // The first call reads the whole resource, 24830 bytes as given by the last offset, into
        // frameData and creates the eight slots.
        if (sourceImages == null) {
            sourceImages = new Image[frameSizes.length - 1];
            frameImages = new Image[5];
            frameData = new byte[frameSizes[frameSizes.length - 1]];
            loader.readResource(frameData, 3, 1);
            System.out.println("createNow");
        }
        int startIdx;
        int endIdx;
        // Type 2 decodes only banks 3 and 4, the two getGridImage crops from; any other type
        // decodes all eight.
        if (frameType == 2) {
            startIdx = 3;
            endIdx = 5;
        } else {
            startIdx = 0;
            endIdx = sourceImages.length;
        }
        for (int i = startIdx; i < endIdx; i++) {
            // Decoded slots are skipped, so repeat calls only fill gaps. Slice i runs from
            // frameSizes[i] up to frameSizes[i+1], so bank 1 is the 2213 bytes from 1886.
            if (sourceImages[i] == null) {
                byte[] imgBytes = new byte[frameSizes[i + 1] - frameSizes[i]];
                System.arraycopy(frameData, frameSizes[i], imgBytes, 0, imgBytes.length);
                sourceImages[i] = Image.createImage(imgBytes, 0, imgBytes.length);
                if (frameType != 2) {
                    loader.onImagesLoaded();
                }
                System.out.println("sdsf=" + i);
            }
        }
        if (frameType != 2) {
            frameData = null;
        }
    }

    Pixmap cropPixmap(Pixmap pmap, int startX, int startY, int width, int height) {
        return new Pixmap(pmap, startX, startY, width, height);
    }

    public Image getGridImage(int index) {
        Image srcImg;
        // Indices 10 to 19 and 25 upward crop bank 4; 0 to 9 and 20 to 24 crop bank 3.
        if (index >= 10 && (index <= 19 || index >= 25)) {
            srcImg = sourceImages[4];
        } else {
            srcImg = sourceImages[3];
        }
        return cropImage(srcImg, gridLayout[index][2], gridLayout[index][3], gridLayout[index][0], gridLayout[index][1], 0);
    }

    public Image getSpriteImage(int index) {
        Image srcImg;
        // Each group of ten indices uses the next bank, 5, 6 and 7, so these need a full load;
        // index 12 crops 45 by 42 at (49, 0) of bank 6.
        if (index < 10) {
            srcImg = sourceImages[5];
        } else if (index < 20) {
            srcImg = sourceImages[6];
        } else {
            srcImg = sourceImages[7];
        }
        return cropImage(srcImg, spriteRects[index][0], spriteRects[index][1], spriteRects[index][2], spriteRects[index][3], 0);
    }

    void loadTextImages() {
        if (textImages != null) {
            return;
        }
        int[] charOffsets =
        {
            0, 563, 1099, 1452, 1714, 2012, 2208, 2671, 3185, 3863,
            4424, 4820, 5033, 5304, 5583, 5947, 6247, 6532, 6871, 7186,
            7562, 7782, 8091, 8400, 8681, 8961
        };
        // Reads the whole resource, 8961 bytes, and cuts 25 images at the offsets, image 0 being
        // bytes 0 to 562.
        byte[] dataBuffer = new byte[charOffsets[charOffsets.length - 1]];
        loader.readResource(dataBuffer, 4, 1);
        textImages = new Image[charOffsets.length - 1];
        for (int i = 0; i < charOffsets.length - 1; i++) {
            byte[] charBytes = new byte[charOffsets[i + 1] - charOffsets[i]];
            System.arraycopy(dataBuffer, charOffsets[i], charBytes, 0, charBytes.length);
            textImages[i] = Image.createImage(charBytes, 0, charBytes.length);
            // The loader is notified after every second image, at odd i, so 25 images give 12
            // notifications.
            if (i % 2 == 1) {
                loader.onImagesLoaded();
            }
        }
    }

    byte[] getPackedChunk(int index) {
        short[] chunkOffsets =
        {
            0, 2153, 2959, 5467, 5625, 8971, 9112
        };
        // The resource is read once and kept; each call returns a new copy of one slice, index 0
        // to 5, so index 2 gives the 2508 bytes from 2959.
        if (packedData == null) {
            packedData = new byte[chunkOffsets[chunkOffsets.length - 1]];
            loader.readResource(packedData, 2, 1);
        }
        byte[] chunkBytes = new byte[chunkOffsets[index + 1] - chunkOffsets[index]];
        System.arraycopy(packedData, chunkOffsets[index], chunkBytes, 0, chunkBytes.length);
        return chunkBytes;
    }

    void drawImage(Image img, int xCoord, int yCoord, int anchor, Graphics gfx) {
        gfx.drawImage(img, xCoord, yCoord, anchor);
    }

    void drawImageWithPainter(Image img, int xCoord, int yCoord, int anchor, int transform, Painter targetPainter) {
        targetPainter.drawImageRegion(img, xCoord, yCoord, anchor, transform);
    }

    void drawImageDirect(Image img, int xCoord, int yCoord, int anchor) {
        graphics.drawImage(img, xCoord, yCoord, anchor);
    }

    void drawImageTransformed(Image img, int xCoord, int yCoord, int anchor, int transform) {
        painter.drawImageRegion(img, xCoord, yCoord, anchor, transform);
    }

    Image cropTile(Image img, int tileIndex, int tileWidth, int tileHeight, int transform) {
        // Tiles run left to right, then down, as many per row as fit the image width: 16-pixel
        // tiles on a 64-wide image put tile 5 at (16, 16). The crop is requested at 16 by 16.
        return cropImage(img, tileIndex % (img.getWidth() / tileWidth) * tileWidth, tileIndex / (img.getWidth() / tileWidth) * tileHeight, 16, 16, transform);
    }

    static Image cropImage(Image img, int startX, int startY, int width, int height, int rotation) {
        // A crop running past the right or bottom edge is cut back to fit: x 100 with width 40 on
        // a 120-wide image yields width 20.
        if (startX + width > img.getWidth()) {
            width = img.getWidth() - startX;
        }
        if (startY + height > img.getHeight()) {
            height = img.getHeight() - startY;
        }
        return Image.createImage(img, startX, startY, width, height, ROTATION_ORDER[rotation]);
    }

    // Reads three columns of count bytes each (image bank, tile index, transform), starting count bytes after startIdx
    Image[] decodeFrames(byte[] buffer, int count, int startIdx) {
        Image img = null;
        Image[] result = new Image[count];
        byte lastFrameType = -1;
        byte[] frameInfo = new byte[3];
        // Banks 1 to 5 all live in sourceImages[1], shifted by these tile counts; entry 0 is never
        // read.
        byte[] tileOffsets =
        {
            13, 0, 6, 11, 17, 34
        };
        for (int i = 0; i < count; i++) {
            frameInfo[0] = buffer[startIdx + count + i];
            frameInfo[1] = buffer[startIdx + count * 2 + i];
            frameInfo[2] = buffer[startIdx + count * 3 + i];
            // Bank 3, tile 2 becomes tile 13 of sourceImages[1]. The sum is stored in a byte, so it
            // must stay at most 127.
            if (frameInfo[0] > 0) {
                frameInfo[1] += tileOffsets[frameInfo[0]];
                frameInfo[0] = 1;
            }
            // Runs of one bank reuse the last looked-up image; bank 0 keeps its tile index and
            // crops from sourceImages[0].
            if (frameInfo[0] != lastFrameType) {
                img = sourceImages[frameInfo[0]];
                lastFrameType = frameInfo[0];
            }
            // The third column is used as a transform index, so it must be 0 to 7.
            result[i] = cropTile(img, frameInfo[1], 16, 16, frameInfo[2]);
        }
        return result;
    }
}
