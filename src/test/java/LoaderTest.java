/*
 * Checks three GameScreen loaders through the Game helper. The packed font from /font.bin is
 * rebuilt three ways: plain, mirrored, and with its second palette. readFully must fill a record
 * from a stream that gives one byte per read, and nine loadLevelStep calls must read a three-layer
 * map into layerTileSizes. Setup starts the game and opens the menu once, and every test then uses
 * that running game.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

// The rules the loaders rest on: packed images rebuilt as PNG, records read whole, map layers
// that share a tile set.
public class LoaderTest {

    @BeforeClass
    public static void start() throws Exception {
        Game.start();
        Game.toMenu(Game.SOFT_LEFT);
    }

    // Calls the game on its event thread, where no frame of the game runs meanwhile.
    static Object call(String method, Object... args) throws Exception {
        return Game.serially(() -> Game.call("GameScreen", method, args));
    }

    /**
     * Reads the whole image as ARGB ints with the width as scan length, so pixel (x, y) sits at
     * index y * w + x.
     */
    static int[] pixels(Image image) {
        int[] rgb = new int[image.getWidth() * image.getHeight()];
        image.getRGB(rgb, 0, image.getWidth(), 0, 0, image.getWidth(), image.getHeight());
        return rgb;
    }

    @Test
    public void packedImagesRebuildPlainMirroredAndInTheirOtherPalettes() throws Exception {
        // Resources.font writes /font.bin as an int 0, then the packed length as an int, then the
        // packed bytes, so four bytes are skipped and the length is read next.
        DataInputStream in = new DataInputStream(LoaderTest.class.getResourceAsStream("/font.bin"));
        in.skipBytes(4);
        byte[] data = new byte[in.readInt()];
        in.readFully(data);
        Image plain = (Image) call("loadPng", data, 0);
        Image mirror = (Image) call("loadMirroredPng", data, 0);
        Image white = (Image) call("loadPngWithPalette", data, 0, 1);
        int w = plain.getWidth(), h = plain.getHeight();
        // Resources.pack keeps the width in bits 17 to 25 of the header and the height in bits 8
        // to 16, and the decoded image must have those sizes.
        int header = new DataInputStream(new ByteArrayInputStream(data)).readInt();
        assertEquals(header >> 17 & 511, w);
        assertEquals(header >> 8 & 511, h);
        int[] a = pixels(plain), b = pixels(mirror), c = pixels(white);
        int glyphs = 0;
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                // Mirroring reverses each row: plain column x must equal mirrored column w - 1 -
                // x.
                assertEquals(a[y * w + x], b[y * w + w - 1 - x]);
                // Only opaque pixels are glyph ink; palette 0 gives them 0xf8d030 and palette 1
                // gives them white.
                if (a[y * w + x] >>> 24 != 0) {
                    glyphs++;
                    assertEquals(0xfff8d030, a[y * w + x]);
                    assertEquals(0xffffffff, c[y * w + x]);
                }
            }
        }
        assertTrue(glyphs > 500);
        assertArrayEquals("the data is left as it was", pixels((Image) call("loadPng", data, 0)), a);
    }

    @Test
    public void recordsArriveWholeFromAStreamThatGivesOneByteAtATime() throws Exception {
        byte[] bytes = new byte[300];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) i;
        }
        // Array reads return at most one byte, so the record arrives whole only if readFully keeps
        // reading until it is full.
        InputStream trickle = new ByteArrayInputStream(bytes) {
            @Override
            public synchronized int read(byte[] b, int off, int len) {
                return super.read(b, off, Math.min(len, 1));
            }
        };
        byte[] record = new byte[300];
        Game.serially(() -> {
            Game.set("GameScreen", "dataStream", new DataInputStream(trickle));
            return Game.call("GameScreen", "readFully", (Object) record);
        });
        assertArrayEquals(bytes, record);
    }

    @Test
    public void twoDrawnLayersOfOneTileSetBothGetItsTileSize() throws Exception {
        // three layers of one tile each: two drawn from tile set 0, then the collision layer
        byte[] map = {3, 0, 0, 1, 0, 1, 0, 0, 0, 1, 0, 1, 0, 0, 0, 1, 0, 1, 0};
        // The bytes follow Resources.Level.mapBytes: count 3, then for each layer a tile-set byte,
        // width 1 and height 1 as shorts, and a single tile byte; both drawn layers name set 0.
        int[] sizes = (int[]) Game.serially(() -> {
            Game.set("GameScreen", "dataStream", new DataInputStream(new ByteArrayInputStream(map)));
            Game.set("GameScreen", "loadProgress", 34);
            for (int step = 0; step < 9; step++) {
                Game.call("GameScreen", "loadLevelStep", 0);
            }
            return Game.get("GameScreen", "layerTileSizes");
        });
        // Both drawn layers use one tile set, so the second must get the same nonzero size as the
        // first.
        assertTrue(sizes[0] > 0);
        assertEquals(sizes[0], sizes[1]);
    }
}
