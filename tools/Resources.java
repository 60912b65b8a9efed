// Writes the game's resources (placeholder art, texts, tables and levels) in the byte
// formats that GameScreen, Actor and Animation read. Run from the project root:
//   java tools/Resources.java
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.Adler32;
import java.util.zip.CRC32;
import javax.imageio.ImageIO;

/**
 * Builds every resource in memory with Out and Pic and writes it under dir. main's order matters:
 * texts() measures with glyph widths that font() fills, and constants() reads levelList, which
 * levels() fills. Level.obj reads KINDS, which the static initialiser sets before main runs.
 */
public class Resources {

    /**
     * Relative to the working directory; main replaces it with its first argument when one is
     * given.
     */
    static Path dir = Paths.get("src/main/resources");

    // ---- bytes

    static class Out {
        /**
         * Writes big-endian: s writes the high byte first, and i writes two shorts high first, as
         * DataInputStream's readShort and readInt expect. b keeps only the low 8 bits, so a value
         * too wide for its field is cut without error.
         */
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        Out b(int v) { bytes.write(v); return this; }
        Out s(int v) { return b(v >> 8).b(v); }
        Out i(int v) { return s(v >> 16).s(v); }
        Out l(long v) { return i((int) (v >> 32)).i((int) v); }
        Out raw(byte[] a) { bytes.write(a, 0, a.length); return this; }
        /**
         * Writes a two-byte length, then the UTF-8 bytes. For these texts that equals what
         * DataInputStream.readUTF expects, since none holds NUL or characters outside the BMP.
         */
        Out utf(String t) { byte[] u = t.getBytes(StandardCharsets.UTF_8); return s(u.length).raw(u); }
        byte[] get() { return bytes.toByteArray(); }
    }

    // A file of records: count, the end offset of each record, then the records.
    static byte[] records(List<byte[]> recs) {
        // The offsets are cumulative ends: records of 3 and 5 bytes give count 2, ends 3 and 8,
        // then the 8 bytes. Record k lies between end k-1 (0 for the first) and end k, counted
        // from the first record byte.
        Out o = new Out().s(recs.size());
        int end = 0;
        for (byte[] r : recs) o.i(end += r.length);
        for (byte[] r : recs) o.raw(r);
        return o.get();
    }

    static void write(String name, byte[] data) throws Exception {
        Files.write(dir.resolve(name), data);
    }

    // ---- pictures: palette indices, index 0 transparent

    static final int[] DAY = {0xff00ff, 0x101010, 0xffffff, 0x8b5a2b, 0x5a3a1a, 0xd2b48c, 0xd03030, 0x802020,
        0xf0d040, 0x40a040, 0x206020, 0x3060d0, 0x90c0f0, 0x909090, 0x505050, 0xf08030};
    /**
     * Indices into DAY; index 0 has no name because Pic treats it as transparent.
     */
    static final int BLACK = 1, WHITE = 2, BROWN = 3, DARKBROWN = 4, TAN = 5, RED = 6, DARKRED = 7, YELLOW = 8,
        GREEN = 9, DARKGREEN = 10, BLUE = 11, SKY = 12, GRAY = 13, DARKGRAY = 14, ORANGE = 15;

    /**
     * Scales red and green to 2/5 and blue to 3/5 plus 50, capped at 255. For 0x40a040 that gives
     * 64*2/5 = 25, 160*2/5 = 64 and 64*3/5+50 = 88, so 0x194058.
     */
    static int[] night() {
        int[] p = new int[16];
        for (int i = 0; i < 16; i++) {
            int c = DAY[i];
            p[i] = ((c >> 16 & 255) * 2 / 5) << 16 | ((c >> 8 & 255) * 2 / 5) << 8 | Math.min(255, (c & 255) * 3 / 5 + 50);
        }
        return p;
    }

    /**
     * Keeps indices 0 and 1 and turns every other colour white; main gives it to animations 0 and
     * 1 as a second palette.
     */
    static int[] blink() {
        int[] p = DAY.clone();
        for (int i = 2; i < 16; i++) p[i] = 0xffffff;
        return p;
    }

    /**
     * A palette-indexed picture, one byte per pixel in row order, where 0 is transparent.
     */
    static class Pic {
        int w, h;
        byte[] px;
        Pic(int w, int h) { this.w = w; this.h = h; px = new byte[w * h]; }
        /**
         * Writes outside the picture are dropped, so shapes may overhang the edges; get has no
         * such check.
         */
        void set(int x, int y, int c) { if (x >= 0 && y >= 0 && x < w && y < h) px[y * w + x] = (byte) c; }
        int get(int x, int y) { return px[y * w + x]; }
        /**
         * Clipped through set; a width or height of zero or less draws nothing.
         */
        Pic rect(int x, int y, int rw, int rh, int c) {
            for (int j = y; j < y + rh; j++) for (int i = x; i < x + rw; i++) set(i, j, c);
            return this;
        }
        /**
         * A one-pixel outline in `line` around a `fill` interior; at width or height 2 or less the
         * interior draws nothing and the box is all outline.
         */
        Pic box(int x, int y, int rw, int rh, int fill, int line) {
            rect(x, y, rw, rh, line);
            return rect(x + 1, y + 1, rw - 2, rh - 2, fill);
        }
        /**
         * Keeps each cell whose centre, scaled to -0.5..0.5 on both axes, falls inside the ellipse
         * inscribed in the rw by rh box (dx² + dy² ≤ 0.25).
         */
        Pic oval(int x, int y, int rw, int rh, int c) {
            for (int j = 0; j < rh; j++) for (int i = 0; i < rw; i++) {
                double dx = (i + 0.5) / rw - 0.5, dy = (j + 0.5) / rh - 0.5;
                if (dx * dx + dy * dy <= 0.25) set(x + i, y + j, c);
            }
            return this;
        }
        /**
         * Draws the string with AWT into a full-size ARGB buffer, centred on x with y as its
         * baseline. Every pixel with alpha above 128 becomes colour c, so the result depends on
         * the fonts installed where the tool runs.
         */
        Pic text(String s, int x, int y, int c, int size) {
            BufferedImage im = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
            Graphics2D g = im.createGraphics();
            g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, size));
            g.setColor(Color.WHITE);
            int tw = g.getFontMetrics().stringWidth(s);
            g.drawString(s, x - tw / 2, y);
            for (int j = 0; j < h; j++) for (int i = 0; i < w; i++) if ((im.getRGB(i, j) >>> 24) > 128) set(i, j, c);
            return this;
        }
        /**
         * Copies the non-zero pixels of src with its top-left at (x, y); index 0 stays
         * see-through, and set does the clipping.
         */
        Pic put(Pic src, int x, int y) {
            for (int j = 0; j < src.h; j++) for (int i = 0; i < src.w; i++) if (src.get(i, j) != 0) set(x + i, y + j, src.get(i, j));
            return this;
        }
    }

    // A plain PNG, for the images that Image.createImage reads directly.
    static byte[] png(Pic p, int[] pal) throws Exception {
        // Index 0 becomes ARGB 0 (fully transparent); every other index gets full alpha over its
        // palette colour.
        BufferedImage im = new BufferedImage(p.w, p.h, BufferedImage.TYPE_INT_ARGB);
        for (int j = 0; j < p.h; j++) for (int i = 0; i < p.w; i++) {
            int c = p.get(i, j);
            im.setRGB(i, j, c == 0 ? 0 : 0xff000000 | pal[c]);
        }
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        ImageIO.write(im, "png", o);
        return o.toByteArray();
    }

    // The packed image: header, first palette, filtered rows, checksums of the image and of
    // its mirror, then the other palettes (GameScreen.readPngHeader, decodePng, loadPngWithPalette).
    static byte[] pack(Pic p, int depth, int[]... palettes) {
        // n is the first palette's size, stored in the header as n - 1. A row takes rowBytes for
        // `depth` bits per pixel, plus one leading byte left 0 as its filter byte. A 192-wide
        // 1-bit sheet gives (192 + 7) / 8 = 24 bytes, so 25 per row.
        int n = palettes[0].length, rowBytes = (p.w * depth + 7) / 8;
        byte[] raw = new byte[(rowBytes + 1) * p.h];
        for (int y = 0; y < p.h; y++) for (int x = 0; x < p.w; x++) {
            int bit = x * depth;
            // Pixels fill each byte from the high bits: at depth 4, x 0 shifts by 8-4-0 = 4 into
            // the upper nibble and x 1 by 0 into the lower. Indices must fit in `depth` bits, or
            // the OR reaches the next pixel.
            raw[y * (rowBytes + 1) + 1 + (bit >> 3)] |= (p.get(x, y) & 255) << (8 - depth - (bit & 7));
        }
        // The header holds 1 in bit 30, then the depth from bit 26, the width from bit 17, the
        // height from bit 8 and the palette size minus one in the low byte. Nothing masks the
        // sizes, so the width and height must stay below 512 to keep out of the fields above them.
        Out o = new Out().i(1 << 30 | depth << 26 | p.w << 17 | p.h << 8 | (n - 1));
        // Read back in this order: header, first palette at 3 bytes per colour, rows, sums of the
        // rows, sums of the mirrored rows, then each further palette.
        o.raw(palette(palettes[0])).raw(raw).raw(sums(raw)).raw(sums(mirror(raw, p.w, p.h, depth)));
        for (int i = 1; i < palettes.length; i++) o.raw(palette(palettes[i]));
        return o.get();
    }

    /**
     * Three bytes per colour: red, green and blue; b drops the bits above each one.
     */
    static byte[] palette(int[] pal) {
        Out o = new Out();
        for (int c : pal) o.b(c >> 16).b(c >> 8).b(c);
        return o.get();
    }

    // Adler-32 of the rows and the CRC of the IDAT chunk that GameScreen writes around them.
    static byte[] sums(byte[] raw) {
        // The sums cover the exact bytes of a zlib stream with one stored block: header 0x78 0x9c,
        // the final stored-block byte 1, the length and its complement low byte first, the rows,
        // then the Adler-32. The CRC runs over the chunk type IDAT and that data, as PNG chunk
        // CRCs do. The rows must stay under 65536 bytes, since the block length has 16 bits.
        Adler32 adler = new Adler32();
        adler.update(raw);
        int n = raw.length;
        Out chunk = new Out().raw("IDAT".getBytes()).b(0x78).b(0x9c).b(1).b(n).b(n >> 8).b(~n).b(~n >> 8)
            .raw(raw).i((int) adler.getValue());
        CRC32 crc = new CRC32();
        crc.update(chunk.get());
        return new Out().i((int) adler.getValue()).i((int) crc.getValue()).get();
    }

    // The rows as GameScreen.decodeMirroredPng mirrors them.
    static byte[] mirror(byte[] data, int width, int height, int depth) {
        // Copies each row's filter byte, then moves each pixel from column col to width - 1 - col
        // at the same bit depth; dst starts zeroed.
        byte[] dst = new byte[data.length];
        // bitShift ends as the smallest power of two not below depth, so depths 1, 2, 4 and 8 give
        // 0, 1, 2 and 3, and col << bitShift is a pixel's bit offset.
        int rowBytes = (width * depth + 7) / 8, bitShift = 0;
        while (1 << bitShift < depth) bitShift++;
        // highMask covers the top `depth` bits of a byte and lowMask the low `depth` bits; at
        // depth 4 they are 0xf0 and 0x0f.
        byte pixelShift = (byte) (8 - depth), highMask = (byte) (255 << pixelShift), lowMask = (byte) ~(255 << depth);
        int rowPos = 0;
        for (int row = 0; row < height; row++) {
            dst[rowPos] = data[rowPos];
            rowPos++;
            for (int col = 0; col < width; col++) {
                int srcBit = col << bitShift;
                byte srcByte = data[rowPos + (srcBit >> 3)];
                int srcOff = srcBit & 7;
                // Masks from the pixel's bit offset and shifts it down by 8 - depth - offset.
                // highMask is a signed byte, so the shifted mask sign-extends and bits above the
                // pixel may remain; the store below keeps only the lowMask bits.
                byte pixel = (byte) ((srcByte & highMask >> srcOff) >> pixelShift - srcOff);
                // Bit offset of the mirrored column: at width 5 and depth 4, col 0 goes to bit
                // (5-0-1) << 2 = 16, which is byte 2 of the row, upper nibble.
                int dstBit = width - col - 1 << bitShift;
                int dstIndex = rowPos + (dstBit >> 3);
                int dstOff = dstBit & 7;
                // Keeps the bits of the destination byte before dstOff and after dstOff + depth,
                // and ORs the pixel into the gap. Each destination column is written exactly once,
                // so the order of columns does not matter.
                dst[dstIndex] = (byte) (dst[dstIndex] & (255 << 8 - dstOff | 255 >> dstOff + depth) | (pixel & lowMask) << pixelShift - dstOff);
            }
            // Together with the filter byte, this steps rowBytes + 1 per row, the same stride pack
            // uses.
            rowPos += rowBytes;
        }
        return dst;
    }

    // An image record of /ia, /ib and the tile sets: type 0, four unused bytes, length, packed image.
    static byte[] imageRecord(byte[] packed) {
        return new Out().b(0).i(0).i(packed.length).raw(packed).get();
    }

    // ---- animations (Animation.load)

    static class Anim {
        /**
         * The id is the first byte of bytes(); main puts ids below PART_START into /ia and /aa and
         * the rest into /ib and /ab.
         */
        int id;
        /**
         * Each frame is {sheet x, sheet y, width, height, draw x, draw y, box1 index, box2 index};
         * the sheet x and y stay 0 until sheet() lays the frames out.
         */
        List<int[]> frames = new ArrayList<>();
        List<Pic> pics = new ArrayList<>();
        /**
         * Box lists shared by all frames; the all-zero entry 0 of each stands for no box.
         */
        List<int[]> boxes1 = new ArrayList<>(), boxes2 = new ArrayList<>();
        /**
         * Sequences by index; unset indices stay null until bytes() fills them.
         */
        List<int[]> seqs = new ArrayList<>();
        List<int[]> speeds = new ArrayList<>();
        Pic sheet;

        /**
         * Seeds the zero entries, so index 0 of the box and speed lists means none.
         */
        Anim(int id) {
            this.id = id;
            boxes1.add(new int[4]);
            boxes2.add(new int[4]);
            speeds.add(new int[4]);
        }

        /**
         * Returns 0 for null; otherwise it reuses an equal box already listed or appends the new
         * one, so identical boxes share one index. An all-zero box also resolves to 0, since it
         * equals the seeded entry.
         */
        static int boxIndex(List<int[]> list, int[] box) {
            if (box == null) return 0;
            for (int i = 0; i < list.size(); i++) if (java.util.Arrays.equals(list.get(i), box)) return i;
            list.add(box);
            return list.size() - 1;
        }

        // A sprite frame: its picture drawn with the anchor at (ox, oy) inside it, and its two boxes.
        int frame(Pic pic, int ox, int oy, int[] box1, int[] box2) {
            // The anchor is stored negated, as the top-left relative to the anchor: a 16 by 24
            // picture anchored at (8, 24) records -8 and -24.
            frames.add(new int[] {0, 0, pic.w, pic.h, -ox, -oy, boxIndex(boxes1, box1), boxIndex(boxes2, box2)});
            pics.add(pic);
            return frames.size() - 1;
        }

        // A sequence: its speeds (x, y, x and y acceleration, 1/256 pixel) and pairs of frame, ticks.
        void seq(int index, int[] speed, int... frameTicks) {
            while (seqs.size() <= index) seqs.add(null);
            // Speed entry 0 is the all-zero one, used when the sequence has no speed.
            int part = 0;
            if (speed != null) {
                part = boxIndex(speeds, speed);
            }
            // s[0] holds the speed index, and each later value packs a frame index from bit 6 up
            // with a tick count in the low 6 bits. Frame 3 for 4 ticks gives 3 << 6 | 4 = 196, so
            // tick counts must stay at or below 63, the longest holds used here.
            int[] s = new int[frameTicks.length / 2 + 1];
            s[0] = part;
            for (int i = 0; i < frameTicks.length; i += 2) s[i / 2 + 1] = frameTicks[i] << 6 | frameTicks[i + 1];
            // Setting an index again replaces the earlier sequence.
            seqs.set(index, s);
        }

        // Lays the frames out in rows on one sheet.
        Pic sheet(int width) {
            // Places frames left to right and starts a new row when the next one would pass
            // `width`; each row is as tall as its tallest frame. A frame wider than width still
            // takes a row of its own, so the sheet can end up wider.
            int x = 0, y = 0, rowH = 0, w = 1;
            for (int i = 0; i < frames.size(); i++) {
                Pic p = pics.get(i);
                if (x + p.w > width) { x = 0; y += rowH; rowH = 0; }
                frames.get(i)[0] = x;
                frames.get(i)[1] = y;
                x += p.w;
                w = Math.max(w, x);
                rowH = Math.max(rowH, p.h);
            }
            sheet = new Pic(w, Math.max(1, y + rowH));
            for (int i = 0; i < frames.size(); i++) sheet.put(pics.get(i), frames.get(i)[0], frames.get(i)[1]);
            return sheet;
        }

        byte[] bytes() {
            // Frame sheet positions must be set before they are written below, so an animation
            // with no sheet yet is laid out at width 256.
            if (sheet == null) sheet(256);
            // Layout: the id byte, the frame count, six shorts per frame, then two box index bytes
            // per frame. Next come each box list (count, then four signed bytes per box), the
            // sequences, and the speeds at four shorts each. The box, sequence and speed counts
            // are single bytes, so each list must stay under 256.
            Out o = new Out().b(id).s(frames.size());
            for (int[] f : frames) for (int k = 0; k < 6; k++) o.s(f[k]);
            for (int[] f : frames) o.b(f[6]).b(f[7]);
            o.b(boxes1.size());
            for (int[] b : boxes1) for (int v : b) o.b(v);
            o.b(boxes2.size());
            for (int[] b : boxes2) for (int v : b) o.b(v);
            o.b(seqs.size());
            // Null indices are written as copies of the first defined sequence, so every index up
            // to the highest reads as valid; get() throws if no sequence was set at all.
            int[] first = seqs.stream().filter(s -> s != null).findFirst().get();
            for (int[] s : seqs) {
                if (s == null) s = first;
                // Per sequence: the number of frame entries, the speed index, then the packed
                // frame and tick shorts.
                o.b(s.length - 1).b(s[0]);
                for (int k = 1; k < s.length; k++) o.s(s[k]);
            }
            o.b(speeds.size());
            for (int[] s : speeds) for (int v : s) o.s(v);
            return o.get();
        }
    }

    /**
     * Used both for frame boxes relative to the anchor and for rectangles in level pixels.
     */
    static int[] box(int x0, int y0, int x1, int y1) {
        return new int[] {x0, y0, x1, y1};
    }

    static int[] speed(int x, int y, int ax, int ay) {
        return new int[] {x, y, ax, ay};
    }

    // ---- the game

    public static void main(String[] args) throws Exception {
        if (args.length > 0) dir = Paths.get(args[0]);
        Files.createDirectories(dir);
        font();
        texts();
        frontEnd();
        sounds();
        // animations() adds ids 0 to 20 in ascending order, so list position equals id.
        List<Anim> anims = animations();
        List<byte[]> ia = new ArrayList<>(), aa = new ArrayList<>(), ib = new ArrayList<>(), ab = new ArrayList<>();
        for (Anim a : anims) {
            // The bear and the deer (ids 0 and 1) also get the blink palette, id 8 (A_SPRING) gets
            // the night palette, and every other id gets DAY only.
            int[][] pals = a.id <= 1 ? new int[][] {DAY, blink()} : a.id == 8 ? new int[][] {DAY, night()} : new int[][] {DAY};
            // Sheets are packed at 4 bits per pixel, enough for DAY's 16 indices.
            byte[] image = imageRecord(pack(a.sheet(256), 4, pals));
            (a.id < PART_START ? ia : ib).add(image);
            (a.id < PART_START ? aa : ab).add(a.bytes());
        }
        // Images and animation bytes are added in the same order, so record k of ia is id k and
        // matches record k of aa, and record k of ib is id k + 6 and matches record k of ab.
        write("ia", records(ia));
        write("aa", records(aa));
        write("ib", records(ib));
        write("ab", records(ab));
        tiles();
        levels();
        // Must come after levels(), since it reads levelList for the level masks.
        constants();
    }

    // ---- texts (/t): record 0 the interface, record N the messages of a level

    static final String[] UI = {
        "New game", "Continue", "", "More games", "About", "Help", "Exit", "Sound", "", "Resume",
        "Main menu", "Restart level", "Restart the level?", "", "Easy", "Normal", "Hard", "", "", "Select",
        "", "Back", "Yes", "", "No", "Next", "", "Skip",
        "A storm swept|through the valley|and scattered|the forest friends.||Bruno the bear|and Dash the deer|set off to find|their way home.",
        "Acme Games|presents",
        "Do you want to play with sound?",
        "Loading...",
        "Quit the game?",
        "Back to the main menu?",
        "Ouch! Try again?",
        "Game over. Try the level again?",
        "The end",
        "Level",
        "HELP|Left, right: walk|Up, 1, 3: jump|Hold up: jump higher|Fire: take your friend|Fire again: throw it|Walk into a crate|to push it|Left soft key: pause||Land on switches and|buttons to use them.|Jump on a boar to|stop it. 30 berries|give an extra life.|A heart refills|your energy.",
        "",
        "The forest edge", "The river valley", "The night hills",
        "Bruno and Dash are home at last.",
        "The forest friends are together again.",
        "Woodland Run|A side-scrolling|adventure||verz||Made by|the Woodland team||Pictures, sounds|and texts are|placeholders||Thank you|for playing!||Acme Games|© 2026",
        "Woodland Run 2", "Forest Golf", "River Raft", "Action Pack", "Games portal",
        "The best of our action games",
        "Get it",
        "Download|now",
        "Visit your operator's games portal",
    };

    /**
     * One record per level in /t after the interface strings; each Level's `text` value (1, 2 or
     * 3) is the record number its object data names.
     */
    static final String[][] MESSAGES = {
        {"Left, right: walk. Up: jump. Hold Up to jump higher.",
         "Thirty berries give you an extra life.",
         "Jump on a boar to stop it. Thorns hurt!",
         "The heart up there refills your energy."},
        {"Fire: take the friend. Fire again: throw.",
         "Land on the lever: it moves the bridge.",
         "Crates slide when pushed.",
         "Land on the red button. It opens a gate."},
        {"Land on the spring and it throws you high.",
         "Look out! Rocks fall from above.",
         "Go into the cave to get through."},
    };

    /**
     * Checks every string before writing. Index lists paired with 0 are split only at '|', and the
     * others are wrapped at the given character count. The limit is 124 pixels except for UI[43]
     * (82), UI[44] (115) and the messages (125). fits throws, so a text that is too wide stops the
     * tool before /t is written.
     */
    static void texts() throws Exception {
        for (int i : new int[] {28, 29, 38, 45, 49, 50, 52, 53}) fits(UI[i], 0, 124);
        for (int i : new int[] {30, 36, 46, 47, 48, 51, 54}) fits(UI[i], 21, 124);
        for (int i : new int[] {34, 35}) fits(UI[i], 20, 124);
        for (int i : new int[] {40, 41, 42}) fits(UI[i], 22, 124);
        fits(UI[43], 13, 82);
        fits(UI[44], 17, 115);
        for (String[] m : MESSAGES) for (String t : m) fits(t, 30, 125);
        List<byte[]> recs = new ArrayList<>();
        // Record 0 holds the interface strings, followed by one record per level in MESSAGES
        // order.
        recs.add(strings(UI));
        for (String[] m : MESSAGES) recs.add(strings(m));
        write("t", records(recs));
    }

    /**
     * A count short, then each string through Out.utf.
     */
    static byte[] strings(String[] list) {
        Out o = new Out().s(list.length);
        for (String t : list) o.utf(t);
        return o.get();
    }

    // ---- font: every glyph of GameScreen.fontMapTextKeys, in four palettes

    static final String GLYPHS = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ!\"#$%&'()*+,-./:;<=>?@[\\]^_`{|}~\u00a9\u0152\u00a1\u00bf\u00c4\u00d6\u00dc\u00c7\u00c0\u00c1\u00c2\u00c3\u00d2\u00d3\u00d4\u00d5\u00d9\u00da\u00d1\u00c8\u00c9\u00ca\u00cc\u00cd\u2190\u2192";

    /**
     * font() fills this; main calls it before texts(), or width() would count every glyph as 1
     * pixel.
     */
    static int[] glyphWidths = new int[GLYPHS.length()];

    // Width of a line as GameScreen.drawTextLine sets it.
    static int width(String line) {
        // Upper-cases first, since GLYPHS has no lower case. A space adds 3, a character missing
        // from GLYPHS adds 4, and a glyph adds its width plus 1. With glyph widths 5 and 4, "a b"
        // measures 5+1 + 3 + 4+1 = 14.
        int w = 0;
        for (char ch : line.toUpperCase().toCharArray()) {
            int g = GLYPHS.indexOf(ch);
            w += ch == ' ' ? 3 : g < 0 ? 4 : glyphWidths[g] + 1;
        }
        return w;
    }

    // Fails when a text, wrapped at `chars` as drawTextBlock wraps it, or cut at '|', is wider than `max`.
    static void fits(String text, int chars, int max) {
        List<String> lines = new ArrayList<>();
        if (chars == 0) lines.addAll(java.util.Arrays.asList(text.split("\\|")));
        else for (int start = 0, pos; start < text.length(); start = pos) {
            // Starts at the character just after a full window and moves back to the last space,
            // which stays at the end of the earlier line, where trim() drops it for measuring.
            // With 30 chars, "Left, right: walk. Up: jump. Hold Up to jump higher." splits after
            // the space at index 28, leaving "Hold Up to jump higher." as the second line.
            pos = start + chars;
            if (pos < text.length()) {
                while (pos > start && text.charAt(pos) != ' ') pos--;
                if (pos > start) pos++;
            } else pos = text.length();
            lines.add(text.substring(start, pos));
        }
        // Measures each trimmed line; the exception gives the measured width and the line.
        for (String line : lines) if (width(line.trim()) > max) throw new IllegalStateException("too wide (" + width(line.trim()) + "): " + line);
    }

    /**
     * Draws each glyph into a 12-pixel cell with baseline 10 and finds its inked columns and top
     * row (alpha above 100). It then copies the trimmed glyph into the next cell of a 16-column,
     * 1-bit sheet.
     */
    static void font() throws Exception {
        // The sheet is 16 * 12 = 192 wide and holds one 12-pixel row of cells per 16 glyphs,
        // rounded up.
        int n = GLYPHS.length(), cols = 16, cell = 12, base = 10;
        Pic sheet = new Pic(cols * cell, (n + cols - 1) / cols * cell);
        // font.anim starts with the shorts 0 and n, then four bytes per glyph: sheet x, sheet y,
        // width and height.
        Out metrics = new Out().s(0).s(n);
        for (int g = 0; g < n; g++) {
            BufferedImage im = new BufferedImage(cell, cell, BufferedImage.TYPE_INT_ARGB);
            Graphics2D gr = im.createGraphics();
            // If this font is not installed, AWT substitutes a default font, which changes the
            // glyph shapes and widths.
            gr.setFont(new Font("DejaVu Sans Condensed", Font.BOLD, 8));
            gr.setColor(Color.WHITE);
            gr.drawString(GLYPHS.substring(g, g + 1), 1, base);
            int x0 = cell, x1 = -1, top = base;
            for (int y = 0; y < cell; y++) for (int x = 0; x < cell; x++) if ((im.getRGB(x, y) >>> 24) > 100) {
                x0 = Math.min(x0, x);
                x1 = Math.max(x1, x);
                top = Math.min(top, y);
            }
            // A glyph with no ink above the threshold gets width 1 at column 0 instead of a
            // negative width.
            if (x1 < 0) { x0 = 0; x1 = 0; }
            // The height runs from the glyph's top row down to the baseline row, so every glyph's
            // bottom lines up and ink below the baseline is not copied.
            int cx = g % cols * cell, cy = g / cols * cell, h = base + 1 - top;
            for (int y = top; y < base + 1; y++) for (int x = x0; x <= x1; x++)
                if ((im.getRGB(x, y) >>> 24) > 100) sheet.set(cx + x - x0, cy + y - top, 1);
            metrics.b(cx).b(cy).b(x1 - x0 + 1).b(h);
            // Kept for width() and fits(), so texts() measures with these widths.
            glyphWidths[g] = x1 - x0 + 1;
        }
        // font 0 is drawn on the black bars and around white menu items, font 3 on the white message box
        byte[] packed = pack(sheet, 1, new int[] {0, 0xf8d030}, new int[] {0, 0xffffff}, new int[] {0, 0xe04020}, new int[] {0, 0x102060});
        // The same leading int 0 and length that LoaderTest skips and reads; the four two-colour
        // palettes give a palette field of 1 in the header.
        write("font.bin", new Out().i(0).i(packed.length).raw(packed).get());
        write("font.anim", metrics.get());
    }

    // ---- logos, menu backgrounds (/splash.*) and the pages of More games (/ad)

    static Pic landscape(int sky, int hill, int ground) {
        // A 128 by 160 scene: sky, a hill whose top follows 100 + 12 sin(x / 14), and five trees
        // on that line at x 8, 35, 62, 89 and 116, with a 20-pixel ground strip at the bottom.
        Pic p = new Pic(128, 160).rect(0, 0, 128, 160, sky);
        for (int x = 0; x < 128; x++) {
            int top = 100 + (int) (12 * Math.sin(x / 14.0));
            p.rect(x, top, 1, 160 - top, hill);
        }
        for (int t = 0; t < 5; t++) {
            int x = 8 + t * 27, y = 96 + (int) (12 * Math.sin(x / 14.0));
            p.rect(x + 4, y - 6, 3, 10, DARKBROWN).oval(x, y - 22, 11, 18, DARKGREEN);
        }
        return p.rect(0, 140, 128, 20, ground);
    }

    static void frontEnd() throws Exception {
        Pic logo = new Pic(112, 48).box(0, 0, 112, 48, DARKGREEN, YELLOW).text("WOODLAND", 56, 20, YELLOW, 16).text("RUN", 56, 40, WHITE, 16);
        // logo.png and ubi.png are plain PNGs, with index 0 transparent.
        write("logo.png", png(logo, DAY));
        Pic acme = new Pic(80, 40).box(0, 0, 80, 40, BLUE, WHITE).text("ACME", 40, 19, WHITE, 14).text("GAMES", 40, 34, YELLOW, 12);
        write("ubi.png", png(acme, DAY));

        // splash.anim is its own animation with id 0, apart from the /ia and /aa records.
        Anim splash = new Anim(0);
        Pic menu = landscape(BLUE, DARKGREEN, BLACK).text("WOODLAND RUN", 64, 14, YELLOW, 12);
        Pic plain = landscape(BLUE, DARKGREEN, DARKBROWN);
        Pic loading = new Pic(128, 160).rect(0, 0, 128, 160, DARKBROWN).rect(14, 141, 114, 5, BLACK);
        Pic done = new Pic(112, 32).box(0, 0, 112, 32, DARKGREEN, YELLOW).text("LEVEL", 56, 14, WHITE, 11).text("COMPLETE", 56, 27, YELLOW, 11);
        Pic ending = landscape(BLUE, DARKGREEN, BLACK).oval(16, 52, 26, 26, WHITE);
        ending.put(critter(16, 24, BLACK, BLACK, 0, 0, false), 88, 110).put(critter(16, 28, BLACK, BLACK, 0, 0, true), 104, 106);
        Pic hint = new Pic(10, 8);
        for (int i = 0; i < 5; i++) hint.rect(i, i, 10 - 2 * i, 8 - 2 * i, i == 0 ? BLACK : YELLOW);
        int[] pics = {
            splash.frame(menu, 64, 80, null, null), splash.frame(plain, 64, 80, null, null),
            splash.frame(loading, 64, 80, null, null), splash.frame(done, 56, 16, null, null),
            splash.frame(ending, 64, 80, null, null), splash.frame(hint, 0, 0, null, null)};
        // Each sequence shows one frame for one tick; the frames were added in this order, so
        // pics[i] is i.
        for (int i = 0; i < 6; i++) splash.seq(i, null, pics[i], 1);
        // At width 640 all six frames fit in one row: 128 * 3 + 112 + 128 + 10 = 634 wide by 160
        // high. It is written as a plain PNG, which pack's nine-bit width field would not fit.
        write("splash.png", png(splash.sheet(640), DAY));
        write("splash.anim", splash.bytes());

        // Each record is a 0 byte followed by a plain PNG: the five pages first, then the two
        // arrows as records 5 and 6.
        List<byte[]> ad = new ArrayList<>();
        String[] names = {"WOODLAND 2", "GOLF", "RAFT", "PACK", "PORTAL"};
        int[] colors = {GREEN, BLUE, SKY, RED, ORANGE};
        for (int i = 0; i < 5; i++) {
            Pic page = new Pic(96, 52).box(0, 0, 96, 52, colors[i], WHITE).text(names[i], 48, 25, WHITE, 11);
            ad.add(new Out().b(0).raw(png(page, DAY)).get());
        }
        for (int side = 0; side < 2; side++) {
            Pic arrow = new Pic(8, 14);
            // Column i is 14 - 2 * (i / 2) tall, starting at row i / 2, so the shape narrows to a
            // point; side 0 has its point at the left and side 1 at the right.
            for (int i = 0; i < 8; i++) arrow.rect(side == 0 ? 7 - i : i, i / 2, 1, 14 - i / 2 * 2, YELLOW);
            ad.add(new Out().b(0).raw(png(arrow, DAY)).get());
        }
        write("ad", records(ad));
    }

    // ---- sounds (/sou): the phone plays tones; these are placeholder tone lists

    static void sounds() throws Exception {
        // Sixteen records; record k is a 1 byte followed by lengths[k] bytes, each between 40 and
        // 63.
        int[] lengths = {4, 40, 60, 10, 8, 8, 30, 8, 4, 6, 6, 4, 8, 250, 8, 8};
        List<byte[]> recs = new ArrayList<>();
        for (int i = 0; i < lengths.length; i++) {
            Out o = new Out().b(1);
            for (int k = 0; k < lengths[i]; k++) o.b(40 + (k * 7 + i * 5) % 24);
            recs.add(o.get());
        }
        write("sou", records(recs));
    }

    // ---- animations: ids below PART_START are global (/ia, /aa), the others belong to levels (/ib, /ab)

    static final int PART_START = 6, PART_COUNT = 21;
    /**
     * Ids in the order animations() adds them, so each id is also its index in that list.
     */
    static final int A_BEAR = 0, A_DEER = 1, A_HUD = 2, A_FX = 3, A_PICKUP = 4, A_FRIEND = 5, A_BOAR = 6, A_SIGN = 7,
        A_SPRING = 8, A_BUTTON = 9, A_NEST = 10, A_SWITCH = 11, A_CRATE = 12, A_THORNS = 13, A_BRIDGE = 14,
        A_GATE = 15, A_PLANT = 16, A_SEED = 17, A_ROCK = 18, A_RAFT = 19, A_PATH = 20;

    // A creature facing right, feet at the bottom middle. Poses: 0 stand, 1 walk, 2 jump, 3 fall,
    // 4 hurt, 5 lying, 6 roar, 7 arms up, 8 push.
    static Pic critter(int w, int h, int body, int shade, int step, int pose, boolean antlers) {
        Pic p = new Pic(w, h);
        // Pose 5 is a low body box with two small marks, and it returns before any standing part
        // is drawn.
        if (pose == 5) {
            p.box(1, h - 8, w - 2, 7, body, shade).rect(3, h - 11, 2, 3, shade).rect(w - 6, h - 11, 2, 3, shade);
            return p.rect(w - 4, h - 6, 1, 1, BLACK).rect(w - 5, h - 5, 1, 1, BLACK);
        }
        // Antlers need 6 free rows above the head instead of 2, and a jump (pose 2) shortens the
        // legs to 2 rows. For the 24-high bear standing: top 2, bodyTop 9 and bodyBottom 24 - 5 =
        // 19.
        int top = antlers ? 6 : 2, legH = pose == 2 ? 2 : 5, bodyTop = top + 7, bodyBottom = h - legH;
        // The walk steps 0 to 3 swing the legs by 0, 2, 0 and -2 pixels in opposite directions,
        // and a fall (pose 3) spreads them by 2. Pose 1 needs a step from 0 to 3.
        int a = pose == 1 ? new int[] {0, 2, 0, -2}[step] : pose == 3 ? 2 : 0;
        p.rect(w / 2 - 5 + a, bodyBottom, 3, legH, shade).rect(w / 2 + 2 - a, bodyBottom, 3, legH, shade);
        int lean = pose == 8 ? 2 : 0;
        p.box(1 + lean, bodyTop, w - 4, bodyBottom - bodyTop + 1, body, shade);
        p.box(w - 10 + lean / 2, top, 9, 9, body, shade).rect(w - 2, top + 4, 2, 3, shade);
        // Pose 4 replaces the eye with a five-dot cross.
        if (pose == 4) p.rect(w - 5, top + 2, 1, 1, BLACK).rect(w - 3, top + 2, 1, 1, BLACK).rect(w - 4, top + 3, 1, 1, BLACK)
            .rect(w - 5, top + 4, 1, 1, BLACK).rect(w - 3, top + 4, 1, 1, BLACK);
        else p.rect(w - 5, top + 2, 2, 2, WHITE).rect(w - 4, top + 3, 1, 1, BLACK);
        if (pose == 6) p.rect(w - 4, top + 6, 4, 3, DARKRED);
        if (pose == 7) p.rect(3, top - 2, 2, bodyTop - top + 4, shade).rect(w - 12, top - 2, 2, 4, shade);
        if (pose == 8) p.rect(w - 3, bodyTop + 2, 3, 2, shade);
        if (antlers) p.rect(w - 8, 0, 1, top, shade).rect(w - 4, 0, 1, top, shade).rect(w - 10, 1, 3, 1, shade).rect(w - 3, 1, 3, 1, shade);
        else p.rect(w - 9, top - 2, 2, 2, shade);
        return p;
    }

    /**
     * An oval of `line` with a fill oval one pixel inside it.
     */
    static Pic ball(int size, int fill, int line) {
        return new Pic(size, size).oval(0, 0, size, size, line).oval(1, 1, size - 2, size - 2, fill);
    }

    static Anim player(int id, boolean deer) {
        Anim a = new Anim(id);
        int w = 16, h = deer ? 28 : 24, body = deer ? TAN : BROWN, shade = deer ? BROWN : DARKBROWN;
        // b1 runs from 5 pixels left to 5 right of the feet, up to 20 (bear) or 22 (deer) above
        // them; b2 is an 8-pixel band centred on the picture's top edge.
        int[] b1 = box(-5, deer ? -22 : -20, 5, 0), b2 = box(-6, -h - 4, 6, -h + 4);
        int[] f = new int[11];
        // f[0..3] are the four walk steps, and f[4..10] use poses 2 to 8 in order.
        for (int i = 0; i < 11; i++) f[i] = a.frame(critter(w, h, body, shade, i < 4 ? i : 0, i < 4 ? 1 : i - 2, deer), w / 2, h, b1, b2);
        int stand = a.frame(critter(w, h, body, shade, 0, 0, deer), w / 2, h, b1, b2);
        // Values in 1/256 pixel: the bear walks at 256 (1 pixel) and the deer at 512 (2 pixels).
        // Jumps start at -1536 and -1792, with a y acceleration of 128.
        int walk = deer ? 512 : 256, run = deer ? 768 : 512, up = deer ? -1792 : -1536, g = 128;
        a.seq(0, null, stand, 20);
        a.seq(1, speed(walk, 0, 0, 0), f[0], 3, f[1], 3, f[2], 3, f[3], 3);
        // 63 is the largest tick count the 6-bit field holds, so these airborne sequences stay on
        // one frame as long as a sequence can.
        a.seq(2, speed(run, up, 0, g), f[4], 63);
        a.seq(3, speed(0, 0, 0, g), f[5], 63);
        a.seq(4, null, f[4], 2);
        a.seq(5, null, stand, 2);
        a.seq(6, speed(-384, -1024, 0, g), f[6], 63);
        a.seq(7, null, f[6], 6, f[7], 30);
        a.seq(8, null, f[9], 4);
        a.seq(9, speed(0, -1536, 0, g), f[4], 63);
        a.seq(10, speed(256, -2816, 0, g), f[4], 63);
        a.seq(11, speed(256, 0, 0, 0), f[10], 6);
        a.seq(12, null, f[0], 3, f[1], 3, f[2], 3, f[3], 3);
        a.seq(13, null, stand, 20);
        a.seq(14, speed(run, 0, 0, 0), f[0], 2, f[1], 2, f[2], 2, f[3], 2);
        // Index 32 leaves 15 to 31 unset, and bytes() fills them with copies of sequence 0.
        a.seq(32, null, f[8], 8, stand, 3, f[8], 8);
        return a;
    }

    static Pic digit(String d) {
        return new Pic(6, 8).text(d, 3, 7, WHITE, 9);
    }

    static List<Anim> animations() {
        List<Anim> all = new ArrayList<>();
        all.add(player(A_BEAR, false));
        all.add(player(A_DEER, true));

        Anim hud = new Anim(A_HUD);
        // Frames by index: bear head, deer head, the 128-wide bar anchored at its top centre, the
        // heart and a blank. Frames 5 to 14 are the digits, so digit d is frame 5 + d.
        hud.frame(critter(16, 16, BROWN, DARKBROWN, 0, 0, false), 0, 0, null, null);
        hud.frame(critter(16, 16, TAN, BROWN, 0, 0, true), 0, 0, null, null);
        hud.frame(new Pic(128, 16).box(0, 0, 128, 16, DARKGREEN, BLACK).oval(96, 3, 10, 10, RED), 64, 0, null, null);
        Pic heart = new Pic(8, 7).oval(0, 0, 4, 4, RED).oval(4, 0, 4, 4, RED).rect(1, 2, 6, 2, RED).rect(2, 4, 4, 1, RED).rect(3, 5, 2, 1, RED);
        hud.frame(heart, 0, 0, null, null);
        hud.frame(new Pic(1, 1), 0, 0, null, null);
        for (int d = 0; d < 10; d++) hud.frame(digit("" + d), 0, 0, null, null);
        hud.frame(new Pic(10, 8).oval(0, 1, 6, 6, WHITE).oval(4, 1, 6, 6, WHITE).oval(2, 3, 2, 2, DARKGREEN).oval(6, 3, 2, 2, DARKGREEN), 0, 0, null, null);
        hud.frame(new Pic(1, 1), 0, 0, null, null);
        hud.frame(new Pic(1, 1), 0, 0, null, null);
        hud.frame(new Pic(10, 8).rect(2, 1, 2, 6, WHITE).rect(6, 1, 2, 6, WHITE), 0, 8, null, null);
        // Only sequence 0 is defined, showing frame 2, the bar.
        hud.seq(0, null, 2, 1);
        all.add(hud);

        Anim fx = new Anim(A_FX);
        int p0 = fx.frame(ball(6, GRAY, WHITE), 3, 3, null, null), p1 = fx.frame(ball(10, GRAY, WHITE), 5, 5, null, null),
            p2 = fx.frame(ball(14, WHITE, GRAY), 7, 7, null, null), aim = fx.frame(ball(6, YELLOW, BLACK), 3, 3, null, null);
        // The sequences are set out of order: seq(1) leaves index 0 null, and seq(25) and seq(26)
        // leave 2 to 24 null until seq(0) fills index 0. bytes() then copies sequence 0, the first
        // non-null, into indices 2 to 24.
        fx.seq(1, null, p0, 2, p1, 2, p2, 2);
        fx.seq(25, null, aim, 4);
        fx.seq(26, null, aim, 2, p0, 2);
        fx.seq(0, null, p0, 2);
        all.add(fx);

        Anim pick = new Anim(A_PICKUP);
        int[] small = box(-4, -8, 4, 0);
        Pic berry = new Pic(8, 8).oval(0, 2, 6, 6, RED).oval(3, 3, 5, 5, DARKRED).rect(4, 0, 3, 2, GREEN);
        // The heart picture is the HUD's, anchored here at its bottom centre.
        int b = pick.frame(berry, 4, 8, small, null), h = pick.frame(heart, 4, 7, small, null);
        int s1 = pick.frame(ball(4, YELLOW, WHITE), 2, 6, null, null), s2 = pick.frame(ball(8, YELLOW, WHITE), 4, 8, null, null);
        pick.seq(0, null, b, 20);
        pick.seq(1, null, h, 20);
        pick.seq(2, null, s1, 2, s2, 2, s1, 2);
        all.add(pick);

        Anim friend = new Anim(A_FRIEND);
        int[] fb = box(-4, -8, 4, 0);
        int fs = friend.frame(critter(10, 12, GRAY, DARKGRAY, 0, 0, false), 5, 12, fb, null);
        int fw = friend.frame(critter(10, 12, GRAY, DARKGRAY, 1, 1, false), 5, 12, fb, null);
        int fj = friend.frame(critter(10, 12, GRAY, DARKGRAY, 0, 2, false), 5, 12, fb, null);
        int r1 = friend.frame(ball(9, GRAY, DARKGRAY).rect(2, 4, 5, 1, WHITE), 4, 9, fb, null);
        int r2 = friend.frame(ball(9, GRAY, DARKGRAY).rect(4, 2, 1, 5, WHITE), 4, 9, fb, null);
        friend.seq(0, null, fj, 10);
        friend.seq(5, null, r1, 3, fj, 3, fs, 4);
        // Sequence 6 moves at 1280, five pixels, with no acceleration; sequence 7 has only a
        // downward acceleration of 128.
        friend.seq(6, speed(1280, 0, 0, 0), r1, 2, r2, 2);
        friend.seq(7, speed(0, 0, 0, 128), r1, 3, r2, 3);
        friend.seq(8, null, r1, 10);
        friend.seq(10, null, fs, 10);
        friend.seq(13, null, fs, 3, fw, 3);
        friend.seq(14, null, fj, 10);
        all.add(friend);

        Anim boar = new Anim(A_BOAR);
        int[] bb = box(-10, -12, 10, 0);
        int[] bw = new int[4], br = new int[4];
        for (int i = 0; i < 4; i++) bw[i] = boar.frame(boarPic(i, 0), 12, 14, bb, null);
        // br repeats the walk pictures with a second box 4 to 14 pixels right of the anchor, on
        // the snout's side; the hit frame's box reaches from 6 to 16.
        for (int i = 0; i < 4; i++) br[i] = boar.frame(boarPic(i, 0), 12, 14, bb, box(4, -10, 14, 0));
        int alert = boar.frame(boarPic(0, 1), 12, 14, bb, null), charge = boar.frame(boarPic(0, 2), 12, 14, bb, null);
        // The flattened frame's first box is only 4 pixels high.
        int hit = boar.frame(boarPic(2, 2), 12, 14, bb, box(6, -10, 16, 0)), flat = boar.frame(boarPic(0, 3), 12, 14, box(-10, -4, 10, 0), null);
        boar.seq(0, null, bw[0], 10);
        boar.seq(1, speed(256, 0, 0, 0), bw[0], 4, bw[1], 4, bw[2], 4, bw[3], 4);
        boar.seq(2, null, alert, 8);
        boar.seq(3, speed(640, 0, 0, 0), br[0], 2, br[1], 2, br[2], 2, br[3], 2);
        boar.seq(4, null, charge, 3, hit, 4, charge, 3);
        boar.seq(5, null, flat, 12);
        all.add(boar);

        Anim sign = new Anim(A_SIGN);
        sign.seq(0, null, sign.frame(new Pic(16, 22).rect(7, 8, 3, 14, DARKBROWN).box(0, 0, 16, 10, TAN, DARKBROWN)
            .rect(3, 3, 10, 1, DARKBROWN).rect(3, 6, 7, 1, DARKBROWN), 8, 22, box(-16, -24, 16, 0), null), 20);
        all.add(sign);

        Anim spring = new Anim(A_SPRING);
        int[] top8 = box(-8, -8, 8, 0);
        // sp0 is the raised top and sp1 the pressed one; sequence 1 shows it pressed for 2 ticks
        // and raised for 4.
        int sp0 = spring.frame(springPic(8), 8, 10, top8, null), sp1 = spring.frame(springPic(3), 8, 10, top8, null);
        spring.seq(0, null, sp0, 20);
        spring.seq(1, null, sp1, 2, sp0, 4);
        all.add(spring);

        Anim button = new Anim(A_BUTTON);
        int bu = button.frame(new Pic(12, 6).rect(0, 4, 12, 2, GRAY).oval(2, 0, 8, 8, RED), 6, 6, box(-6, -5, 6, 0), null);
        // The pressed frame's box is 2 pixels high, against 5 for the raised one.
        int bd = button.frame(new Pic(12, 6).rect(0, 4, 12, 2, GRAY).rect(2, 3, 8, 1, DARKRED), 6, 6, box(-6, -2, 6, 0), null);
        button.seq(0, null, bu, 20);
        button.seq(1, null, bu, 2, bd, 2);
        button.seq(2, null, bd, 20);
        all.add(button);

        Anim nest = new Anim(A_NEST);
        // The oval is twice the picture's height, so set keeps only its upper half.
        nest.seq(0, null, nest.frame(new Pic(24, 12).oval(0, 0, 24, 24, DARKBROWN).oval(8, 4, 8, 10, BLACK), 12, 12, box(-12, -10, 12, 0), null), 20);
        all.add(nest);

        Anim lever = new Anim(A_SWITCH);
        int[] plate = box(-7, -4, 7, 0);
        int lu = lever.frame(new Pic(14, 12).rect(0, 8, 14, 4, GRAY).rect(2, 1, 2, 8, DARKBROWN).oval(1, 0, 4, 4, RED), 7, 12, plate, null);
        int lm = lever.frame(new Pic(14, 12).rect(0, 8, 14, 4, GRAY).rect(6, 1, 2, 8, DARKBROWN).oval(5, 0, 4, 4, RED), 7, 12, plate, null);
        int ld = lever.frame(new Pic(14, 12).rect(0, 8, 14, 4, GRAY).rect(10, 1, 2, 8, DARKBROWN).oval(9, 0, 4, 4, GREEN), 7, 12, plate, null);
        lever.seq(0, null, lu, 20);
        // Sequence 1 moves the handle through the middle frame to the down frame, 4 ticks each.
        lever.seq(1, null, lm, 4, ld, 4);
        lever.seq(2, null, ld, 20);
        all.add(lever);

        Anim crate = new Anim(A_CRATE);
        crate.seq(0, null, crate.frame(new Pic(16, 16).box(0, 0, 16, 16, ORANGE, DARKBROWN).rect(2, 2, 12, 1, DARKBROWN)
            .rect(2, 13, 12, 1, DARKBROWN).rect(7, 2, 2, 12, DARKBROWN), 8, 16, box(-8, -16, 8, 0), null), 20);
        all.add(crate);

        Anim thorns = new Anim(A_THORNS);
        int[] tb = box(-8, -6, 8, 0);
        // Thorn frames differ only by a one-pixel shift, and sequence 0 alternates them every 8
        // ticks.
        int t0 = thorns.frame(thornPic(0), 8, 8, tb, null), t1 = thorns.frame(thornPic(1), 8, 8, tb, null);
        thorns.seq(0, null, t0, 8, t1, 8);
        all.add(thorns);

        Anim bridge = new Anim(A_BRIDGE);
        int pl = bridge.frame(new Pic(64, 6).box(0, 0, 64, 6, TAN, DARKBROWN).rect(16, 1, 1, 4, DARKBROWN).rect(32, 1, 1, 4, DARKBROWN)
            .rect(48, 1, 1, 4, DARKBROWN), 0, 0, box(0, 0, 64, 6), null);
        bridge.seq(0, null, pl, 20);
        // Sequence 1 moves right at 256 for one frame held 48 ticks.
        bridge.seq(1, speed(256, 0, 0, 0), pl, 48);
        all.add(bridge);

        Anim gate = new Anim(A_GATE);
        int[] gf = new int[5];
        for (int i = 0; i < 5; i++) {
            int gh = 72 - i * 17;
            // Five frames shrink from 72 to 4 pixels high (72 - 17i), each anchored at its bottom;
            // only the full-height frame has a box.
            gf[i] = gate.frame(new Pic(8, gh).box(0, 0, 8, gh, BROWN, DARKBROWN).rect(0, gh / 6, 8, 2, GRAY), 4, gh, i == 0 ? box(-4, -72, 4, 0) : null, null);
        }
        gate.seq(0, null, gf[0], 20);
        gate.seq(1, null, gf[1], 8, gf[2], 8, gf[3], 8, gf[4], 8);
        gate.seq(2, null, gf[4], 20);
        all.add(gate);

        Anim plant = new Anim(A_PLANT);
        int[] pb = box(-6, -14, 6, 0);
        int w0 = plant.frame(plantPic(0), 7, 14, pb, null), w1 = plant.frame(plantPic(1), 7, 14, pb, null);
        // Only the spitting frame has a second box, just in front of the mouth.
        int spit = plant.frame(plantPic(2), 7, 14, pb, box(6, -10, 8, -8));
        plant.seq(0, null, w0, 10, w1, 10);
        plant.seq(1, null, w1, 8, spit, 1, w0, 14);
        all.add(plant);

        Anim seed = new Anim(A_SEED);
        int sd = seed.frame(new Pic(6, 4).oval(0, 0, 6, 4, DARKGREEN).rect(4, 1, 1, 1, YELLOW), 3, 4, null, box(-3, -4, 3, 0));
        // Only sequence 7 is set, so bytes() copies it into 0 to 6; it moves at 1024, four pixels,
        // for 48 ticks.
        seed.seq(7, speed(1024, 0, 0, 0), sd, 48);
        all.add(seed);

        Anim rock = new Anim(A_ROCK);
        int rk = rock.frame(ball(14, GRAY, DARKGRAY).rect(4, 4, 3, 2, WHITE), 7, 14, box(-7, -12, 7, 0), null);
        int d0 = rock.frame(new Pic(28, 10).oval(0, 2, 28, 16, GRAY), 14, 10, null, box(-14, -10, 14, 0));
        int d1 = rock.frame(new Pic(28, 10).oval(4, 5, 20, 10, GRAY), 14, 10, null, null);
        rock.seq(0, null, rk, 20);
        // Sequence 1 starts at no speed and only accelerates downward at 128.
        rock.seq(1, speed(0, 0, 0, 128), rk, 20);
        rock.seq(2, null, d0, 4, d1, 6);
        all.add(rock);

        Anim raft = new Anim(A_RAFT);
        raft.seq(0, null, raft.frame(new Pic(32, 8).box(0, 0, 32, 6, GREEN, DARKGREEN).rect(4, 6, 2, 2, DARKBROWN).rect(26, 6, 2, 2, DARKBROWN),
            16, 0, box(-16, 0, 16, 6), box(-16, -4, 16, 2)), 20);
        all.add(raft);

        Anim path = new Anim(A_PATH);
        // Each path frame is a 1-pixel picture whose box is a line: 32 to the right for sequence
        // 0, which moves right at 256, and 72 upward for sequence 1, which moves up at -256.
        path.seq(0, speed(256, 0, 0, 0), path.frame(new Pic(1, 1), 0, 0, box(0, 0, 32, 0), null), 20);
        path.seq(1, speed(0, -256, 0, 0), path.frame(new Pic(1, 1), 0, 0, box(0, -72, 0, 0), null), 20);
        all.add(path);
        return all;
    }

    static Pic boarPic(int step, int mood) {
        Pic p = new Pic(24, 14);
        // Mood 3 returns only a flat body; mood 1 reddens the eye and adds a yellow mark, and mood
        // 2 lowers the head box by 2 rows.
        if (mood == 3) return p.box(0, 8, 24, 6, DARKBROWN, BLACK).rect(18, 9, 2, 1, WHITE);
        int a = new int[] {0, 1, 0, -1}[step], lower = mood == 2 ? 2 : 0;
        p.rect(4 + a, 10, 3, 4, BLACK).rect(15 - a, 10, 3, 4, BLACK);
        p.oval(0, 2, 20, 10, BLACK).oval(1, 3, 18, 8, DARKBROWN);
        p.box(15, 2 + lower, 9, 8, DARKBROWN, BLACK).rect(22, 7 + lower, 2, 3, WHITE);
        p.rect(19, 4 + lower, 2, 2, mood == 1 ? RED : WHITE);
        if (mood == 1) p.rect(10, 0, 2, 1, YELLOW);
        return p;
    }

    static Pic springPic(int height) {
        Pic p = new Pic(16, 10).rect(2, 8, 12, 2, DARKGRAY);
        // height is how far the red top sits above the base: height 8 puts the top at row 0 with
        // coils at rows 2, 4 and 6, while height 3 puts it at row 5 with one coil at row 7.
        for (int y = 10 - height; y < 8; y += 2) p.rect(4, y, 8, 1, GRAY);
        return p.rect(0, 8 - height, 16, 2, RED);
    }

    static Pic thornPic(int phase) {
        Pic p = new Pic(16, 8).rect(0, 6, 16, 2, DARKGREEN);
        // Spikes stand every 4 columns starting at `phase`, so phases 0 and 1 shift them by one
        // pixel.
        for (int x = phase; x < 16; x += 4) p.rect(x, 2, 1, 4, GRAY).rect(x, 1, 1, 1, WHITE).rect(x + 1, 4, 1, 2, DARKGREEN);
        return p;
    }

    static Pic plantPic(int mouth) {
        Pic p = new Pic(14, 14).rect(5, 8, 3, 6, DARKGREEN).rect(1, 10, 4, 2, GREEN).rect(8, 11, 4, 2, GREEN);
        p.oval(2, 1, 10, 9, mouth == 1 ? DARKRED : RED).rect(9, 4, 5, mouth == 2 ? 3 : 1, BLACK);
        return p.rect(5, 3, 2, 2, YELLOW);
    }

    // ---- tile sets (/l0 the far background, /l1 the ground), each with a day and a night palette

    static void tiles() throws Exception {
        // Eight 8-pixel tiles side by side, tile i at x 8i; the backdrop layer of mapBytes uses
        // indices 0 to 7.
        Pic back = new Pic(64, 8).rect(0, 0, 8, 8, BLUE).rect(8, 0, 8, 8, SKY).rect(16, 0, 8, 8, SKY).rect(24, 0, 8, 8, DARKGREEN)
            .rect(32, 0, 8, 8, SKY).oval(30, 3, 12, 14, DARKGREEN).rect(40, 0, 8, 8, DARKGREEN).rect(43, 0, 2, 8, DARKBROWN)
            .rect(48, 0, 8, 8, SKY).oval(48, 0, 8, 8, DARKGREEN).rect(56, 0, 8, 8, DARKBROWN);
        back.rect(18, 3, 4, 2, WHITE).rect(17, 4, 6, 1, WHITE);
        Pic ground = new Pic(64, 8).rect(0, 0, 8, 8, BROWN).rect(2, 2, 1, 1, DARKBROWN).rect(5, 5, 1, 1, DARKBROWN)
            .rect(8, 0, 8, 8, BROWN).rect(8, 0, 8, 3, GREEN).rect(8, 3, 8, 1, DARKGREEN)
            .box(16, 0, 8, 4, TAN, DARKBROWN).box(48, 0, 8, 8, GRAY, DARKGRAY).rect(56, 0, 8, 8, DARKBROWN);
        // The three ramp tiles share one surface: column k*8 + x has earth from row 8 - (k*8 + x)
        // / 3 with a 2-row green cap above it. Across 24 columns the surface rises from row 8 to
        // row 1, one row every three columns.
        for (int k = 0; k < 3; k++) for (int x = 0; x < 8; x++) {
            int top = 8 - (k * 8 + x) / 3;
            ground.rect(24 + k * 8 + x, top, 1, 8 - top, BROWN).rect(24 + k * 8 + x, Math.max(0, top - 1), 1, 2, GREEN);
        }
        // Each tile set is an image record packed at 4 bits with the DAY palette and the night
        // palette.
        write("l0", imageRecord(pack(back, 4, DAY, night())));
        write("l1", imageRecord(pack(ground, 4, DAY, night())));
    }

    // ---- levels: maps (/m) and objects with their zone scripts (/s)

    static final int T = 0x1000000, A = 4, P = 1, E = 8, S = 0x40, TOP = 0x80, HIT = 0x100, PUSH = 0x1000,
        STOMP = 0x2000, TAKE = 0x4000;
    static final int LOOP = 1, NO_DIVE = 0x40, KEEP_X = 0x20000, SAFE = 0x4000, HURTS = 0x20;

    /**
     * A level is a character map in 8-pixel tiles: '.' empty, '#' ground, '=' ledge, and "abc" or
     * "ABC" ramps. It also holds object records in pixel coordinates and zones of waypoint
     * scripts.
     */
    static class Level {
        int w, h, text;
        char[][] map;
        List<int[]> objs = new ArrayList<>();
        List<List<int[]>> zones = new ArrayList<>();
        List<Integer> times = new ArrayList<>();

        Level(int w, int h, int text) {
            this.w = w;
            this.h = h;
            this.text = text;
            map = new char[h][w];
            for (char[] row : map) java.util.Arrays.fill(row, '.');
        }

        /**
         * Fills from row `top` to the bottom, for columns x0 up to but not including x1.
         */
        Level ground(int x0, int x1, int top) {
            for (int y = top; y < h; y++) for (int x = x0; x < x1; x++) map[y][x] = '#';
            return this;
        }

        Level ledge(int x0, int x1, int row) {
            for (int x = x0; x < x1; x++) map[row][x] = '=';
            return this;
        }

        // Adds empty rows at the top, moving everything down: room above what the player can reach,
        // as objects drawn above the view would draw over the HUD.
        Level shift(int rows) {
            // Only objects and waypoints already added move, so the levels call shift last.
            char[][] taller = new char[h + rows][];
            for (int y = 0; y < rows; y++) {
                taller[y] = new char[w];
                java.util.Arrays.fill(taller[y], '.');
            }
            System.arraycopy(map, 0, taller, rows, h);
            map = taller;
            h += rows;
            // Record fields 4, 6 and 8 are y, rect top and rect bottom, and each gains 8 pixels
            // per added row; valley's shift(7) moves its bear from y 192 to 248.
            for (int[] o : objs) for (int i : new int[] {4, 6, 8}) o[i] += rows * 8;
            // In each script, s[0] is the object, and each 5-value step after it has its y at
            // offset 4, 9, 14 and so on.
            for (List<int[]> zone : zones) for (int[] st : zone) for (int k = 4; k < st.length; k += 5) st[k] += rows * 8;
            return this;
        }

        // A ramp of three tiles in the given row, rising to the right (up) or falling (down).
        Level ramp(int x, int row, boolean up) {
            // ramp(20, 19, true) puts "abc" in columns 20 to 22 of row 19, over ground filled from
            // row 20 down.
            for (int i = 0; i < 3; i++) map[row][x + i] = (up ? "abc" : "ABC").charAt(i);
            return ground(x, x + 3, row + 1);
        }

        // An object record: kind, flags, sequence, position, activation rectangle, parameters.
        int obj(int kind, int flags, int seq, int x, int y, int[] rect, int... params) {
            // The record holds 9 header values plus KINDS[kind][0] parameters. Missing parameters
            // stay 0, and extra ones make arraycopy throw. Flag 8 is ORed into every record.
            int[] o = new int[9 + KINDS[kind][0]];
            int[] head = {kind, flags | 8, seq, x, y, rect[0], rect[1], rect[2], rect[3]};
            System.arraycopy(head, 0, o, 0, 9);
            System.arraycopy(params, 0, o, 9, params.length);
            objs.add(o);
            return objs.size() - 1;
        }

        int put(int kind, int flags, int seq, int x, int y, int... params) {
            // The default rectangle spans 24 pixels each side, 40 above and 8 below: (64, 160)
            // gives (40, 120, 88, 168).
            return obj(kind, flags, seq, x, y, box(x - 24, y - 40, x + 24, y + 8), params);
        }

        /**
         * Adds an empty script list with its time value and returns its index for script().
         */
        int zone(int time) {
            times.add(time);
            zones.add(new ArrayList<>());
            return zones.size() - 1;
        }

        // The waypoints of one object in a zone: phase, command or sequence, x, y, flags.
        void script(int zone, int obj, int... steps) {
            // Steps come in fives, as levelBytes reads them; a count that is not a multiple of
            // five makes it throw.
            int[] s = new int[1 + steps.length];
            s[0] = obj;
            System.arraycopy(steps, 0, s, 1, steps.length);
            zones.get(zone).add(s);
        }

        byte[] mapBytes() {
            // Three layers, each with a tile-set byte, width and height shorts, and one byte per
            // tile in row order. Layer 0 (set 0) comes from a formula, layer 1 (set 1) draws the
            // character map, and the last layer (set byte 0) holds codes from the map.
            Out o = new Out().b(3);
            o.b(0).s(w).s(h);
            for (int y = 0; y < h; y++) for (int x = 0; x < w; x++) {
                // The backdrop's horizon row waves around h - 9 with two sines. Rows 0 to 4 get
                // tile 0, rows above the horizon get 1 (2 at row 7 of every 11th column), and the
                // row above the horizon gets 4 or 6. The horizon row gets 3 or 5, the next three
                // rows 3, and the rows below them 7.
                int hill = h - 9 + (int) Math.round(1.5 * Math.sin(x / 5.0) + Math.sin(x / 2.3));
                o.b(y < 5 ? 0 : y < hill - 1 ? (x % 11 == 3 && y == 7 ? 2 : 1) : y == hill - 1 ? (x % 7 == 2 ? 6 : 4)
                    : y == hill ? (x % 7 == 2 ? 5 : 3) : y < hill + 4 ? 3 : 7);
            }
            o.b(1).s(w).s(h);
            for (int y = 0; y < h; y++) for (int x = 0; x < w; x++) {
                char c = map[y][x];
                int above = y > 0 ? map[y - 1][x] : '.';
                // Ground gets tile 1 only where the cell above is empty and 0 elsewhere; an empty
                // cell writes 127.
                o.b(c == '#' ? (above == '.' ? 1 : 0) : c == '=' ? 2 : c == 'a' ? 3 : c == 'b' ? 4 : c == 'c' ? 5
                    : c == 'A' ? 0x85 : c == 'B' ? 0x84 : c == 'C' ? 0x83 : 127);
            }
            // ground is solid (3) but for its top, a floor (7) that can be stepped onto
            o.b(0).s(w).s(h);
            for (int y = 0; y < h; y++) for (int x = 0; x < w; x++) {
                // The character's position in ".#=abcABC" picks its code from the array beside it,
                // so 'b' (position 4) gives 0x85. A character outside that string would give -1
                // and throw.
                int i = ".#=abcABC".indexOf(map[y][x]);
                o.b(i == 1 && (y == 0 || map[y - 1][x] == '.') ? 7 : new int[] {0, 3, 7, 0x86, 0x85, 0x84, 4, 5, 6}[i]);
            }
            return o.get();
        }

        byte[] levelBytes() {
            Out data = new Out();
            for (int[] ob : objs) for (int v : ob) data.s(v);
            byte[] d = data.get();
            // Layout: two zero shorts, the text record, the object count, the object data's byte
            // length and the data as shorts. Records carry no length of their own: each is 9
            // values plus its kind's parameter count. Next come the zone count and, per zone, its
            // time and script count. Each script then gives its object index and step count.
            Out o = new Out().s(0).s(0).b(text).s(objs.size()).i(d.length).raw(d).b(zones.size());
            for (int z = 0; z < zones.size(); z++) {
                o.s(times.get(z)).b(zones.get(z).size());
                for (int[] s : zones.get(z)) {
                    o.s(s[0]).b((s.length - 1) / 5);
                    // Each step is 8 bytes: phase, command, a zero byte, x and y shorts, then
                    // flags; ScriptTest builds the same shape by hand.
                    for (int k = 1; k < s.length; k += 5) o.b(s[k]).b(s[k + 1]).b(0).s(s[k + 2]).s(s[k + 3]).b(s[k + 4]);
                }
            }
            return o.get();
        }
    }

    /**
     * Filled by levels(), and constants() reads it afterwards.
     */
    static List<Level> levelList = new ArrayList<>();

    static void levels() throws Exception {
        List<byte[]> maps = new ArrayList<>(), objects = new ArrayList<>();
        // The order added here is the record order in /m and /s.
        levelList.add(forest());
        levelList.add(valley());
        levelList.add(hills());
        for (Level l : levelList) {
            maps.add(l.mapBytes());
            objects.add(l.levelBytes());
        }
        write("m", records(maps));
        write("s", records(objects));
    }

    /**
     * Places `count` berries (kind 5, sequence 0) in a row, `step` pixels apart.
     */
    static void berries(Level l, int x, int y, int count, int step) {
        for (int i = 0; i < count; i++) l.put(5, 0, 0, x + i * step, y);
    }

    // Level 1: walking, slopes, a pit of thorns, a boar, a heart on a branch, a camera zone.
    static Level forest() {
        // 110 by 24 tiles (880 by 192 pixels), using text record 1.
        Level l = new Level(110, 24, 1);
        l.ground(0, 20, 20).ramp(20, 19, true).ground(23, 35, 19).ramp(35, 19, false).ground(38, 50, 20).ground(50, 57, 23)
            .ledge(52, 55, 18).ground(57, 72, 20).ledge(61, 66, 15).ground(72, 88, 23).ramp(88, 22, true).ground(91, 110, 22);
        // The object indices kept here are what the zone scripts refer to.
        int bear = l.obj(0, 4, 0, 24, 160, box(0, 120, 48, 168));
        int intro = l.obj(7, 0, 0, 64, 130, box(0, 100, 64, 168), 0);
        l.put(9, 0, 0, 64, 160, 0, -1, -1);
        berries(l, 192, 152, 6, 16);
        l.put(9, 0, 0, 312, 160, 2, -1, -1);
        l.obj(2, 0, 1, 360, 160, box(300, 110, 400, 168), 0, -32, 32, 0);
        for (int i = 0; i < 3; i++) l.put(33, 0, 0, 412 + i * 16, 184);
        berries(l, 424, 144, 2, 12);
        berries(l, 470, 160, 4, 14);
        l.put(9, 0, 0, 480, 160, 3, -1, -1);
        l.put(5, 0, 1, 512, 120);
        l.obj(8, 0, 1, 600, 150, box(560, 100, 640, 192), 0, 0);
        berries(l, 600, 184, 6, 16);
        berries(l, 740, 176, 4, 16);
        int exit = l.obj(7, 0, 0, 840, 150, box(832, 120, 880, 180), 2);
        int z = l.zone(72);
        // The intro trigger gets waypoints at phases 0, 16, 40, 50 and 70, and the bear gets
        // waypoints at 0, 52 and 68, all inside the zone's time of 72.
        l.script(z, intro, 0, 0x0C, 64, 130, 0, 16, 9, 64, 130, 0, 40, 9, 400, 130, 0, 50, 0x14, 64, 130, 0, 70, 9, 64, 130, 0);
        l.script(z, bear, 0, 0, 24, 160, 0, 52, 0x20, 24, 160, 0, 68, 0, 24, 160, 0);
        z = l.zone(26);
        l.script(z, exit, 0, 0x0D, 840, 150, 0, 24, 0x12, 840, 150, 0);
        l.script(z, bear, 0, 12, 832, 176, 0, 24, 12, 870, 176, 0);
        return l;
    }

    // Level 2: the friend and its nest, a switch that moves a bridge and starts a raft, a crate,
    // the swap from Bruno to Dash, a button that opens a gate, the raft that lifts to the exit.
    static Level valley() {
        Level l = new Level(140, 28, 2);
        l.ground(0, 44, 24).ground(44, 51, 27).ground(51, 63, 24).ground(63, 83, 19).ground(83, 108, 12).ground(108, 140, 3);
        int bear = l.obj(0, 4, 0, 24, 192, box(0, 152, 48, 200));
        int deer = l.obj(1, 5, 0, 600, 152, box(576, 112, 624, 160));
        l.put(9, 0, 0, 56, 192, 0, -1, -1);
        // the nest's rectangle is also where the friend it sends may fly when thrown: narrower than the
        // friend's reach, and one thrown away outside it is sent again once the rectangle leaves the view
        l.obj(12, 0, 0, 88, 192, box(0, 100, 240, 224));
        // the camera bounds of cmd 1 are centred on its waypoint: the trigger lies inside them
        int ambush = l.obj(7, 0, 0, 240, 152, box(196, 132, 212, 200), 1);
        l.obj(2, 0, 1, 232, 192, box(176, 142, 300, 200), 0, -32, 24, 0);
        berries(l, 160, 192, 3, 16);
        l.put(9, 0, 0, 256, 192, 1, -1, -1);
        int bridge = l.obj(34, 4, 0, 304, 192, box(296, 172, 424, 208));
        int lever = l.obj(20, 4, 0, 290, 192, box(266, 152, 314, 200), bridge);
        int gate = l.obj(27, 4, 0, 0, 0, box(0, 0, 1, 1), lever, -1, 0);
        for (int i = 0; i < 3; i++) l.put(33, 0, 0, 368 + i * 16, 216);
        l.put(9, 0, 0, 424, 192, 2, -1, -1);
        l.obj(23, 4, 0, 448, 192, box(400, 152, 520, 200));
        berries(l, 520, 152, 3, 16);
        int swap = l.obj(7, 0, 0, 560, 132, box(536, 112, 552, 160), 0);
        l.put(9, 0, 0, 688, 96, 3, -1, -1);
        int door = l.obj(15, 4, 0, 776, 96, box(760, 0, 792, 104), -1);
        l.obj(10, 4, 0, 728, 96, box(704, 64, 752, 104), door);
        int raft = l.obj(28, 4, 0, 816, 96, box(790, 0, 880, 110), 0, -1);
        int pathA = l.obj(29, 4, 0, 816, 96, box(790, 0, 880, 110), -1, 0);
        int pathB = l.obj(29, 4, 1, 848, 96, box(790, 0, 880, 110), pathA, -1);
        // These links are set once every index exists. Parameters start at record index 9, so [9]
        // is the raft's first parameter, [10] pathA's second and [11] the gate trigger's third.
        l.objs.get(raft)[9] = pathA;
        l.objs.get(pathA)[10] = pathB;
        l.objs.get(gate)[11] = raft;
        berries(l, 900, 24, 4, 16);
        int exit = l.obj(7, 0, 0, 1040, 10, box(1000, 0, 1120, 28), 2);
        int z = l.zone(92);
        l.script(z, ambush, 1, 1, 240, 152, 0, 90, 2, 240, 152, 0);
        z = l.zone(40);
        l.script(z, swap, 0, 0x0C, 560, 132, 0, 30, 0, 560, 132, 0, 38, 9, 560, 132, 0);
        l.script(z, bear, 0, 12, 540, 152, 0, 16, 0, 568, 152, 0);
        l.script(z, deer, 0, 0, 600, 152, 1, 38, 0, 600, 152, 1);
        z = l.zone(22);
        l.script(z, exit, 0, 0x0D, 1040, 10, 0, 20, 0x12, 1040, 10, 0);
        // 7 rows add 56 pixels on top, moving every object and waypoint placed above.
        return l.shift(7);
    }

    // Level 3, at night: a spring, falling rocks, a seed-spitting plant, a cave that teleports, the end.
    static Level hills() {
        Level l = new Level(130, 24, 3);
        l.ground(0, 84, 20).ledge(26, 45, 7).ground(84, 92, 2).ground(92, 130, 20);
        l.obj(1, 4, 0, 24, 160, box(0, 120, 48, 168));
        l.put(9, 0, 0, 56, 160, 0, -1, -1);
        l.put(4, 0, 0, 160, 160);
        berries(l, 216, 56, 8, 16);
        l.put(9, 0, 0, 370, 160, 1, -1, -1);
        // Each rock's rectangle is a narrow band 20 pixels wide around its own x.
        for (int i = 0; i < 3; i++) l.obj(30, 0, 0, 400 + i * 48, 64, box(390 + i * 48, 40, 410 + i * 48, 168), 0, 6);
        l.put(9, 0, 0, 520, 160, 2, -1, -1);
        l.obj(26, 1, 0, 600, 160, box(480, 120, 620, 168), 90, 4);
        // bit 0: the camera stays with the player, as the teleport frees the trigger (no bars in this scene)
        int cave = l.obj(7, 0, 0, 648, 150, box(648, 120, 664, 168), 3);
        int light = l.obj(7, 0, 0, 0, 0, box(0, 0, 1, 1), 2);
        berries(l, 780, 160, 5, 16);
        int exit = l.obj(7, 0, 0, 960, 150, box(952, 120, 1040, 168), 2);
        int z = l.zone(26);
        l.script(z, cave, 0, 0x0D, 648, 120, 0, 12, 0x13, 760, 160, 0);
        l.script(z, light, 14, 0x0C, 760, 120, 0);
        z = l.zone(40);
        l.script(z, exit, 0, 0x0E, 960, 150, 0, 36, 0x12, 960, 150, 0);
        // 6 rows add 48 pixels on top.
        return l.shift(6);
    }

    // ---- kinds (/c) and their behaviour tables (/cons.bin)

    // Per kind: parameter count, animation, draw depth (-1 not drawn), behaviour family, table, traits.
    static final int[][] KINDS = new int[36][];

    /**
     * One row per kind: parameter count, animation, depth, family, table and traits.
     */
    static void kind(int k, int params, int anim, int depth, int family, int table, int traits) {
        KINDS[k] = new int[] {params, anim, depth, family, table, traits};
    }

    static {
        // Every kind first gets defaults (no parameters, no animation, not drawn, family 0, no
        // table); the calls below override the kinds in use. Static initialisation finishes before
        // main, so Level.obj can read the parameter counts.
        for (int k = 0; k < KINDS.length; k++) kind(k, 0, -1, -1, 0, -1, 0);
        kind(0, 0, A_BEAR, 20, 1, 0, 2 | 0x4000);
        kind(1, 0, A_DEER, 20, 1, 0, 2);
        kind(2, 4, A_BOAR, 15, 2, 2, 4 | 0x100);
        kind(4, 0, A_SPRING, 10, 4, 4, 0);
        kind(5, 0, A_PICKUP, 12, 4, 5, 8);
        kind(6, 0, A_HUD, -1, 0, -1, 0);
        kind(7, 1, -1, -1, 7, 7, 0);
        kind(8, 2, -1, -1, 7, 7, 0);
        kind(9, 3, A_SIGN, 5, 7, 9, 0);
        kind(10, 1, A_BUTTON, 10, 9, 10, 0);
        kind(11, 1, A_FRIEND, 18, 3, 11, 0x80 | 0x8000);
        kind(12, 0, A_NEST, 5, 3, 12, 0);
        kind(15, 1, A_GATE, 10, 15, 15, 0x10);
        kind(19, 1, A_FX, 25, 4, 19, 0);
        kind(20, 1, A_SWITCH, 10, 8, 20, 0);
        kind(23, 0, A_CRATE, 10, 5, 23, 0);
        kind(26, 2, A_PLANT, 10, 16, 26, 0);
        kind(27, 3, -1, -1, 7, 7, 0);
        kind(28, 2, A_RAFT, 10, 13, 28, 0x10);
        kind(29, 2, A_PATH, -1, 0, 29, 0);
        kind(30, 2, A_ROCK, 15, 16, 30, 0);
        kind(31, 0, A_SEED, 15, 16, 31, 0);
        kind(33, 0, A_THORNS, 10, 4, 33, 0);
        kind(34, 0, A_BRIDGE, 10, 4, 34, 0);
    }

    // A behaviour table: entries (state, sequence, next code, hold flags, move flags, substate),
    // targets (tryTarget n) and per-state groups of command -> code (tryEntry).
    static class Table {
        /**
         * Each entry is {state, sequence, next code, hold flags, move flags, substate}.
         */
        List<int[]> entries = new ArrayList<>();
        List<Integer> targets = new ArrayList<>();
        java.util.TreeMap<Integer, List<int[]>> groups = new java.util.TreeMap<>();

        /**
         * The next code starts at -1 until then() sets it; the return value is the entry's index.
         */
        int e(int state, int seq, int hold, int move, int sub) {
            entries.add(new int[] {state, seq, -1, hold, move, sub});
            return entries.size() - 1;
        }

        Table then(int entry, int code) {
            entries.get(entry)[2] = code;
            return this;
        }

        Table target(int n, int code) {
            while (targets.size() <= n) targets.add(-1);
            targets.set(n, code);
            return this;
        }

        Table on(int state, int cmd, int code) {
            // State 0 uses group 0, and any other state s uses group s - 7, so states 8 to 11 fall
            // in groups 1 to 4.
            groups.computeIfAbsent(state == 0 ? 0 : state - 7, g -> new ArrayList<>()).add(new int[] {cmd, code});
            return this;
        }

        /**
         * Layout: a count of shorts, then a start index and a pair count for every group from 0 to
         * the highest, including empty ones. Next come a count of ints, the target pairs followed
         * by each group's (command, code) pairs, a zero short, and six ints per entry. Table 0 has
         * groups 0 to 4 with 14, 5, 3, 1 and 1 pairs, starting at 0, 14, 19, 22 and 23, so its int
         * count is 24 * 2 = 48.
         */
        byte[] bytes() {
            int top = groups.isEmpty() ? 0 : groups.lastKey();
            Out shorts = new Out(), ints = new Out();
            // Each target takes one pair slot with -1000 as its command, so the group starts are
            // counted after the targets.
            for (int t : targets) ints.i(-1000).i(t);
            int start = targets.size();
            for (int g = 0; g <= top; g++) {
                List<int[]> pairs = groups.getOrDefault(g, new ArrayList<>());
                shorts.s(start).s(pairs.size());
                for (int[] pair : pairs) ints.i(pair[0]).i(pair[1]);
                start += pairs.size();
            }
            Out o = new Out().s((top + 1) * 2).raw(shorts.get()).s(start * 2).raw(ints.get()).s(0).s(entries.size() * 6);
            for (int[] e : entries) for (int v : e) o.i(v);
            return o.get();
        }
    }

    static Table[] behaviours() {
        // Indexed by table number; slots left null get an empty body in constants().
        Table[] all = new Table[37];
        Table t = all[0] = new Table();
        // entry 0 stands and lets go of what was carried: the start, and the resets -200, -86, -138
        int reset = t.e(8, 0, LOOP, T | A | P, 0);
        // walking and running push what they walk into
        int stand = t.e(8, 0, LOOP, T | A | P, -1), walk = t.e(9, 1, LOOP, T | A | P | PUSH, -1);
        int run = t.e(67, 14, LOOP, T | A | P | PUSH, -1);
        int jump = t.e(10, 2, NO_DIVE, T | A | HIT, -1), fall = t.e(11, 3, LOOP | NO_DIVE | KEEP_X, T | A | HIT, -1);
        int land = t.e(8, 4, 0, T | A | P, -1), turn = t.e(8, 5, 0, T | A | P, -1);
        int hurt = t.e(1 << 8 | 80, 6, SAFE, T | A, -1), die = t.e(71, 7, 0, T, -1);
        int take = t.e(8, 8, 0, T | A | P, 1), toss = t.e(8, 8, 0, T | A | P, 0);
        int bounce = t.e(11, 9, LOOP | NO_DIVE, T | A | HIT, -1), launch = t.e(11, 10, LOOP | NO_DIVE, T | A | HIT, -1);
        int push = t.e(60, 11, 0, T | A | P | PUSH, -1);
        // then() gives each entry the code that follows its animation; reset, stand, walk, fall,
        // die, bounce and launch keep -1.
        t.then(run, stand).then(jump, fall).then(land, stand).then(turn, stand).then(hurt, stand).then(take, stand).then(toss, stand).then(push, stand);
        t.on(0, -10, fall).on(0, -36, hurt).on(0, -12, die).on(0, -96, bounce).on(0, -200, reset).on(0, -86, reset)
            .on(0, -76, launch).on(0, -133, land).on(0, -87, toss).on(0, -138, reset).on(0, -99, push)
            .on(0, -65, run).on(0, -109, 0x2000 | turn).on(0, -67, jump);
        t.on(8, -25, turn).on(8, -65, walk).on(8, -67, jump).on(8, -88, take).on(8, -99, push);
        t.on(9, -66, stand).on(9, -67, jump).on(9, -121, run);
        t.on(10, -130, fall);
        t.on(11, -72, land);

        t = all[2] = new Table();
        int patrol = t.e(11, 1, LOOP, T | A | P | E | STOMP, 1), alert = t.e(9, 2, 0, T | A | P | E | STOMP, -1);
        int chase = t.e(10, 3, LOOP, T | A | P | E | STOMP, -1), attack = t.e(52, 4, 0, T | A | P | E | STOMP, -1);
        int flat = t.e(1, 5, 0, T, -1);
        t.then(patrol, 0x2000 | patrol).then(alert, patrol).then(chase, attack).then(attack, chase).then(flat, -4);
        t.target(0, flat).target(1, alert).target(3, chase).target(5, alert).target(6, patrol).target(9, flat);

        t = all[4] = new Table();
        int idle = t.e(1, 0, LOOP, A | TOP | HIT | S, -1), boing = t.e(1, 1, 0, A | TOP | HIT | S, -1);
        t.then(idle, boing).then(boing, idle);

        t = all[5] = new Table();
        t.e(1, 0, LOOP, A | TAKE | S, 0);
        t.e(1, 1, LOOP, A | TAKE | S, 1);
        // The new entry is index 2, after the two looping ones, so then(2, -4) sets its next code.
        t.target(0, t.e(1, 2, 0, S, -1)).then(2, -4);

        // objects without a state of their own still take their move flags from an entry
        t = all[7] = new Table();
        // Four looping entries in state 50, one for each sequence from 0 to 3.
        for (int seq = 0; seq < 4; seq++) t.e(50, seq, LOOP, S, -1);
        t = all[29] = new Table();
        t.e(1, 0, LOOP, S, -1);
        t.e(1, 1, LOOP, S, -1);

        t = all[9] = new Table();
        t.e(55, 0, LOOP, S, -1);

        t = all[10] = new Table();
        t.e(1, 0, LOOP, A | TOP | HIT | S, 0);
        // The pressed entry returns index 1, and then(1, ...) links it to the entry made in the
        // same call, index 2.
        t.target(7, t.e(73, 1, 0, A | TOP | S, -1)).then(1, t.e(1, 2, LOOP, A | TOP | S, -1));

        t = all[11] = new Table();
        int appear = t.e(14, 5, 0, S, -1), follow = t.e(1, 10, LOOP, S, -1);
        t.then(appear, follow);
        t.target(2, t.e(17, 7, LOOP, T, -1)).target(3, appear).target(4, appear).target(7, t.e(1, 8, LOOP, S, -1))
            .target(8, t.e(12, 6, LOOP, T | A, -1));

        t = all[12] = new Table();
        t.e(50, 0, LOOP, S, 0);

        t = all[15] = new Table();
        int shut = t.e(1, 0, LOOP, A | S, 0), open = t.e(1, 1, 0, A, -1);
        t.then(shut, open).then(open, t.e(1, 2, LOOP, S, -1));

        t = all[19] = new Table();
        // Entry 0 plays sequence 1 once and then takes code -4; entry 1 loops sequence 25.
        t.then(t.e(1, 1, 0, S, -1), -4);
        t.e(1, 25, LOOP, S, -1);

        t = all[20] = new Table();
        t.e(1, 0, LOOP, A | TOP | HIT | S, 0);
        // TableTest's lever goes through this link: target 7 enters state 52, and the end of its
        // sequence leads to the looping entry in state 1.
        t.target(7, t.e(52, 1, 0, A | TOP | S, -1)).then(1, 0x6400 | t.e(1, 2, LOOP, A | TOP | S, -1));

        t = all[23] = new Table();
        t.target(1, t.e(1, 0, LOOP, A | PUSH | S, -1));

        t = all[26] = new Table();
        int watch = t.e(55, 0, LOOP, S, -1), fire = t.e(58, 1, 0, S, -1);
        t.then(watch, fire).then(fire, watch);

        t = all[28] = new Table();
        t.e(12, 0, LOOP, A | S, -1);

        t = all[30] = new Table();
        int hang = t.e(57, 0, LOOP, S, -1), drop = t.e(50, 1, LOOP, T, -1), crash = t.e(60, 2, 0, S, -1);
        // Each stage's next code chains hang, drop and crash, and crash ends in -4.
        t.then(hang, drop).then(drop, crash).then(crash, -4);

        t = all[31] = new Table();
        t.then(t.e(60, 7, 0, 0, -1), -4);

        t = all[33] = new Table();
        t.then(t.e(53, 0, LOOP | HURTS, S, -1), 0);

        t = all[34] = new Table();
        int still = t.e(1, 0, LOOP, A | TOP | S, -1), slide = t.e(1, 1, 0, A | TOP, -1);
        // still (entry 0) is never linked to; slide returns to a third entry equal to it, and
        // targets 2, 3 and 4 all start the slide.
        t.then(slide, t.e(1, 0, LOOP, A | TOP | S, -1)).target(2, slide).target(3, slide).target(4, slide);
        return all;
    }

    static void constants() throws Exception {
        Table[] tables = behaviours();
        Out cons = new Out(), body = new Out();
        long used = 0;
        for (int i = 0; i < 37; i++) {
            // One short per table slot 0 to 36 gives where its body starts, counted from the end
            // of the offset list. A null slot repeats the next body's start, so its length is
            // zero.
            cons.s(body.bytes.size());
            if (tables[i] != null) {
                body.raw(tables[i].bytes());
                // 37 slots fit in the bits of a long.
                used |= 1L << i;
            }
        }
        write("cons.bin", cons.raw(body.get()).get());

        int n = KINDS.length;
        Out c = new Out().b(n);
        // KINDS is written column by column: all 36 parameter counts, then all animations, depths,
        // families and tables, one byte each (so -1 becomes 255), then the traits as ints.
        for (int col = 0; col < 5; col++) for (int[] k : KINDS) c.b(k[col]);
        for (int[] k : KINDS) c.i(k[5]);
        c.b(PART_COUNT).b(PART_START).b(PART_START).b(2).b(levelList.size());
        for (int i = 0; i < levelList.size(); i++) c.b(i);
        for (int i = 0; i < levelList.size(); i++) c.b(0);
        long[] masks = new long[levelList.size()];
        // Each level sets the bit of every level animation its objects use, by animation id.
        // Forest uses the boar, sign and thorns, giving 1<<6 | 1<<7 | 1<<13 = 0x20c0. A plant
        // (kind 26) also sets the seed bit, since no record names the seed.
        for (int i = 0; i < masks.length; i++) for (int[] o : levelList.get(i).objs) {
            int anim = KINDS[o[0]][1];
            if (anim >= PART_START) masks[i] |= 1L << anim;
            if (o[0] == 26) masks[i] |= 1L << A_SEED;
        }
        for (long m : masks) c.l(m);
        for (long m : masks) c.l(m);
        for (int i = 0; i < masks.length; i++) c.l(used);
        // Arctangent of slopes 0 to 1 in 33 steps, where 128 is half a turn: atan(1) gives 32.
        for (int i = 0; i <= 32; i++) c.s((int) Math.round(Math.atan(i / 32.0) * 128 / Math.PI));
        // 65 sine values over a quarter turn (256 steps to a full turn), scaled by 4096 and
        // negated, so index 64 gives -4096.
        for (int i = 0; i <= 64; i++) c.s((int) -Math.round(4096 * Math.sin(i * Math.PI / 128)));
        // The cosine values on the same steps, from 4096 at index 0 down to 0 at index 64.
        for (int i = 0; i <= 64; i++) c.s((int) Math.round(4096 * Math.cos(i * Math.PI / 128)));
        write("c", c.get());
    }
}
