import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// One animation: sprite frames cut from the images of levelImages[id], their boxes and sequences.
public final class Animation {

    // A vertical band that the next draw is clipped to (set by Actor.draw).
    static boolean clipEnabled;
    static int clipTop;
    static int clipBottom;
    int id;
    // Per sprite frame: source x, source y, width, height, x and y offset from the anchor.
    short[] frameRects;
    // Per sprite frame: its box in frameDx and its box in frameDy.
    byte[] frameMap;
    byte[] frameDx;
    byte[] frameDy;
    // Per sequence: frame words (sprite frame << 6 | ticks), frame count and speed entry.
    short[][] seqFrames;
    byte[] seqLengths;
    byte[] partIndex;
    short[] partData;

    /**
     * Reads one animation from the open level stream. The fields must be read in exactly this
     * order, or every later value shifts. Each sprite frame has 6 shorts in frameRects and 2 bytes
     * in frameMap.
     */
    final void load() throws Exception {
        id = GameScreen.readByte();
        int count = GameScreen.readShort();
        frameRects = new short[count * 6];
        for (int i = 0; i < frameRects.length; ++i) {
            frameRects[i] = GameScreen.readShort();
        }
        frameMap = new byte[count * 2];
        GameScreen.readFully(frameMap);
        // The count byte is masked to 0..255, and each box takes 4 bytes.
        frameDx = new byte[(GameScreen.readByte() & 255) * 4];
        GameScreen.readFully(frameDx);
        frameDy = new byte[(GameScreen.readByte() & 255) * 4];
        GameScreen.readFully(frameDy);
        count = GameScreen.readByte() & 255;
        seqFrames = new short[count][];
        seqLengths = new byte[count];
        partIndex = new byte[count];
        for (int i = 0; i < count; ++i) {
            seqLengths[i] = GameScreen.readByte();
            partIndex[i] = GameScreen.readByte();
            // Unlike the counts above, the length is read as a signed byte, so a sequence holds at
            // most 127 frame words.
            seqFrames[i] = new short[seqLengths[i]];
            for (int j = 0; j < seqLengths[i]; ++j) {
                seqFrames[i][j] = GameScreen.readShort();
            }
        }
        partData = new short[(GameScreen.readByte() & 255) * 4];
        for (int i = 0; i < partData.length; ++i) {
            partData[i] = GameScreen.readShort();
        }
    }

    // Draw a sprite frame with its anchor at x, y; a mirrored frame uses the mirrored image.
    final void draw(int palette, int frame, int x, int y, boolean flipped) {
        // There are two images per palette: even for normal, odd for mirrored. Palette 1 flipped
        // uses image 3.
        Image image = GameScreen.levelImages[id][palette * 2 + (flipped ? 1 : 0)];
        int i = frame * 6;
        int srcX = frameRects[i];
        int width = frameRects[i + 2];
        int left = x + frameRects[i + 4];
        if (flipped) {
            // In the mirrored image a frame sits as far from the right edge as it sat from the
            // left. With image width 100, srcX 10 and width 20, srcX becomes 70, and the x offset
            // is negated.
            srcX = image.getWidth() - srcX - width;
            left = x - frameRects[i + 4] - width;
        }
        int top = y + frameRects[i + 5];
        Graphics graphics = GameScreen.currentGraphics;
        // setClip replaces any earlier clip, so only this frame's rectangle of the sheet is
        // painted.
        graphics.setClip(left, top, width, frameRects[i + 3]);
        if (clipEnabled) {
            // The band holds for one draw only, so it is cleared as soon as it is used.
            clipEnabled = false;
            graphics.clipRect(0, clipTop, 128, clipBottom - clipTop);
        }
        // The whole image is shifted so that source pixel (srcX, srcY) lands on (left, top); the
        // clip hides the rest.
        graphics.drawImage(image, left - srcX, top - frameRects[i + 1], Graphics.TOP | Graphics.LEFT);
    }
}
