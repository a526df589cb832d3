/*
 * Builds every resource file the game reads, byte for byte and always the same bytes, and writes
 * each one into the output folder. main calls the builders in turn; most results are wrapped by
 * index, a count followed by end offsets. Pictures are either plain PNG files or the packed form,
 * which holds a PNG's palette, raw filtered rows and checksums without the chunk framing. Sheet
 * collects tiles, frames and animations for a sprite; image and frames then turn one Sheet into a
 * matching picture entry and frame entry. The static out folder must be set by main before any
 * write.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.Adler32;
import java.util.zip.CRC32;

/**
 * Writes every data file of the game into src/main/resources (or the folder given). The same run
 * gives the same bytes. Run from the project folder: java tools/MakeData.java
 */
public class MakeData {
    /**
     * The order here is the font's glyph order: glyph n of each font variant draws
     * CHARS.charAt(n), so text codes in the game depend on this order. A character with no GLYPHS
     * entry is drawn as the fallback box.
     */
    static final String CHARS = " !\"'&(),.0123456789:;?@ABCDEFGHIJKLMNOPQRSTUVWXYZ_`|%abcdefghijklmnopqrstuvwxyz/-"
            + "\u00e0\u00e1\u00e2\u00e3\u00e4\u00e8\u00e9\u00ea\u00ec\u00ed\u00ee\u00f2\u00f3\u00f4\u00f5\u00f6\u00f9\u00fa"
            + "\u00fb\u00fc\u00c4\u00d6\u00dc\u00df\u00a1\u00bf\u00e7\u00ce\u00c8\u00c0\u00c9\u00d3\u00c3\u00f1\u00c7\u00ef#~$";

    /**
     * 3x5 glyphs, rows top to bottom; lower case uses the upper case shapes, anything missing a box.
     * '~' and '$' are the menu cursor arrows.
     */
    static final String[] GLYPHS = {
        "A010101111101101", "B110101110101110", "C011100100100011", "D110101101101110", "E111100110100111",
        "F111100110100100", "G011100101101011", "H101101111101101", "I111010010010111", "J001001001101010",
        "K101101110101101", "L100100100100111", "M101111111101101", "N110101101101101", "O010101101101010",
        "P110101110100100", "Q010101101110011", "R110101110101101", "S011100010001110", "T111010010010010",
        "U101101101101111", "V101101101101010", "W101101111111101", "X101101010101101", "Y101101010010010",
        "Z111001010100111", "0111101101101111", "1010110010010111", "2110001010100111", "3110001010001110",
        "4101101111001001", "5111100110001110", "6011100111101111", "7111001010010010", "8111101111101111",
        "9111101111001110", ".000000000000010", ",000000000010100", ":000010000010000", ";000010000010100",
        "!010010010000010", "?110001010000010", "'010010000000000", "\"101101000000000", "-000000111000000",
        "/001001010100100", "(001010010010001", ")100010010010100", "#101111101111101", "~100010001010100",
        "$001010100010001", "%101001010100101", "&010101010101011", "@111101111100011", "_000000000000111",
        "`100010000000000", "|010010010010010", " 000000000000000",
    };

    /**
     * Each entry is its key character followed by 15 bits, three per row over five rows.
     * Upper-casing lets lower case share the upper-case shapes.
     */
    static String glyph(char c) {
        char u = Character.toUpperCase(c);
        for (String g : GLYPHS) {
            if (g.charAt(0) == u) {
                return g.substring(1);
            }
        }
        return "000111101111000";
    }

    /**
     * Set by main before any write and used by every write.
     */
    static File out;

    public static void main(String[] args) throws IOException {
        out = new File(args.length > 0 ? args[0] : "src/main/resources");
        out.mkdirs();
        // "t" is an index of three string tables: the interface texts, level 1's messages and
        // level 1's story.
        write("t", index(strings(INTERFACE), strings(LEVEL1_MESSAGES), strings(STORY1)));
        write("font.gli", font());
        write("splash.gli", splash());
        write("c", counts());
        write("ia", index(image(hudSheet(), 1), image(playerSheet(), 2)));
        write("aa", index(frames(0, hudSheet()), frames(1, playerSheet())));
        // The sound index keeps fixed positions with empty entries in between. Entry 5 is the tune
        // the tests see as musicIndex 5 after answering yes; entries 2 and 6 are the other MIDI
        // files.
        write("sou", index(new byte[0], new byte[0], midi(60, 64, 67, 72), new byte[0], new byte[0],
                midi(67, 64, 60, 64, 67, 72, 67), midi(84)));
        write("ib", index(image(levelSheet(), 1), image(runSheet(), 1)));
        write("ab", index(frames(2, levelSheet()), frames(3, runSheet())));
        // Two maps (level 1, compact levels), three tile sheets with level 1's used twice, and
        // three scripts: level 1, the compact level 2 starting on the upper lane, and the bonus
        // run starting at 0.
        write("m", index(map1(), runMap()));
        write("l", index(tiles1(), tiles1(), runTiles()));
        write("s", index(script1(), runScript(0x40, 30, 60, RUN2), runScript(0, 30, 60, BONUS)));
        // a story: its string table, then (type, text id) pairs
        write("st", index(new byte[] {2, 0, 3, 0, 0, 1, 1, 2, 2}));
        // The pixel arrays are all zero, so each of these images shows only palette colour 0.
        write("g1.png", png(100, 60, 1, new int[] {0x203040, 0xffffff}, new byte[100 * 60], false));
        write("g2.png", png(100, 60, 1, new int[] {0x402030, 0xffffff}, new byte[100 * 60], false));
        write("g3.png", png(100, 60, 1, new int[] {0x304020, 0xffffff}, new byte[100 * 60], false));
        write("logo.png", png(96, 48, 1, new int[] {0x808080, 0xffffff}, new byte[96 * 48], false));
        write("ubi.png", png(96, 48, 1, new int[] {0x404040, 0xffffff}, new byte[96 * 48], false));
    }

    static void write(String name, byte[] data) throws IOException {
        try (FileOutputStream f = new FileOutputStream(new File(out, name))) {
            f.write(data);
        }
    }

    // --- containers ---

    /**
     * An indexed resource: a count, the end offset of each entry, then the entries.
     */
    static byte[] index(byte[]... entries) throws IOException {
        // For entries of 3 and 5 bytes this writes short 2, ints 3 and 8, then the 8 bytes, so
        // entry k starts where entry k-1 ends (0 for the first).
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(bytes);
        d.writeShort(entries.length);
        int end = 0;
        for (byte[] e : entries) {
            d.writeInt(end += e.length);
        }
        for (byte[] e : entries) {
            d.write(e);
        }
        return bytes.toByteArray();
    }

    static byte[] strings(String... table) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(bytes);
        // writeUTF writes a two-byte length and modified UTF-8; a string longer than 65535 encoded
        // bytes makes it throw.
        d.writeShort(table.length);
        for (String s : table) {
            d.writeUTF(s);
        }
        return bytes.toByteArray();
    }

    /**
     * Interface texts by index; 31 holds the version marker that the game fills in.
     */
    static final String[] INTERFACE = {
        "New game", "Levels", "Bonus run", "Options", "About", "Help", "Exit", "Sound", "Music", "Resume",
        "Quit", "Restart", "Restart the level?", "Checkpoint", "", "", "Normal", "Hard", "", "",
        "Select", "", "Back", "Yes", "No", "Next", "Change", "Skip", "A small phone game|made by|its developers",
        "Run, jump and|find the way out", "Sound on?",
        "Phone game||Run, jump and|find the way out.||Made by|the developers||VERSION 0|",
        "Loading", "Exit the game?", "Quit the level?", "You are out of health", "", "Play again?",
        "Try again from the last checkpoint", "Tries", "Last try: the level starts over", "Press any key",
        "The last run", "Results", "Tries", "Damage", "Enemies", "Items", "Lives", "Time", "Total",
        "Bonus results", "Coins", "Keys", "Lives", "Time",
        "Keys|4 6 walk|2 jump|5 hit|0 slow time||Soft keys pause",
        "Level|Find the exit.|Pick up lives|and items.|Enemies hurt.", "",
        "Bonus run|2 8 change lane|5 jump|Take coins and keys|before time runs out",
        "", "", "", "", "", "", "", "Bonus", "", "", "", "", "", "Level",
    };

    static final String[] LEVEL1_MESSAGES = {
        "Walk with 4 and 6, jump with 2. Hearts give lives; 0 spends one to slow time.",
        "Hello! The way out is just to the right.",
    };

    static final String[] STORY1 = {
        "The first land is behind you.",
        "We saw you come. The road goes on to the east.",
        "Then I will run there. Thank you!",
    };

    // --- pictures ---

    static void putInt(ByteArrayOutputStream b, int v) {
        // Big-endian; ByteArrayOutputStream.write keeps only the low 8 bits of each shifted value.
        b.write(v >>> 24);
        b.write(v >>> 16);
        b.write(v >>> 8);
        b.write(v);
    }

    static void putRgb(ByteArrayOutputStream b, int[] palette) {
        for (int c : palette) {
            // Three bytes per colour, red first, with no alpha.
            b.write(c >> 16);
            b.write(c >> 8);
            b.write(c);
        }
    }

    /**
     * Filtered rows (filter byte 0) of palette indexes packed at the bit depth.
     */
    static byte[] rows(int w, int h, int depth, byte[] pixels) {
        // A row holds one filter byte plus the pixels rounded up to whole bytes: 100 px at depth 1
        // gives 13 + 1 bytes. Pixel x goes at bit x·depth from the left, so at depth 4 pixel 0
        // uses the high nibble (shift 4) and pixel 1 the low nibble (shift 0). Indexes must fit
        // the depth.
        int rowBytes = (w * depth + 7) / 8;
        byte[] data = new byte[(rowBytes + 1) * h];
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                int bit = x * depth;
                data[y * (rowBytes + 1) + 1 + bit / 8] |= (pixels[y * w + x] & 0xff) << (8 - depth - bit % 8);
            }
        }
        return data;
    }

    /**
     * The IDAT payload as one stored deflate block: zlib header, LEN and NLEN, the rows, Adler-32.
     */
    static byte[] idat(byte[] data) {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        // 0x78 0x9c is the zlib header. The next byte 1 marks one final stored block, whose LEN is
        // little-endian and followed by its one's complement NLEN. One such block holds at most
        // 65535 bytes; the splash, at 18 × 176 = 3168 bytes, fits easily.
        b.write(0x78);
        b.write(0x9c);
        b.write(1);
        b.write(data.length);
        b.write(data.length >> 8);
        b.write(~data.length);
        b.write(~data.length >> 8);
        b.write(data, 0, data.length);
        Adler32 adler = new Adler32();
        adler.update(data);
        // The zlib trailer is the Adler-32 of the uncompressed rows, big-endian.
        putInt(b, (int) adler.getValue());
        return b.toByteArray();
    }

    static int crc(byte[]... parts) {
        CRC32 crc = new CRC32();
        for (byte[] p : parts) {
            // The PNG CRC covers the chunk type and data but not the length.
            crc.update(p);
        }
        return (int) crc.getValue();
    }

    static void chunk(ByteArrayOutputStream b, String type, byte[] data) {
        putInt(b, data.length);
        byte[] t = type.getBytes();
        // Only the first four bytes of the type are written.
        b.write(t, 0, 4);
        b.write(data, 0, data.length);
        putInt(b, crc(t, data));
    }

    /**
     * A plain PNG file; with alpha, palette entry 0 is transparent.
     */
    static byte[] png(int w, int h, int depth, int[] palette, byte[] pixels, boolean alpha) {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        b.write(0x89);
        // 0x89 followed by these seven bytes makes the 8-byte PNG signature.
        b.write("PNG\r\n\u001a\n".getBytes(), 0, 7);
        ByteArrayOutputStream ihdr = new ByteArrayOutputStream();
        putInt(ihdr, w);
        putInt(ihdr, h);
        ihdr.write(depth);
        // One int writes four header bytes: colour type 3 (palette) and zero for compression,
        // filter and interlace.
        putInt(ihdr, 0x03000000);
        chunk(b, "IHDR", ihdr.toByteArray());
        ByteArrayOutputStream plte = new ByteArrayOutputStream();
        putRgb(plte, palette);
        chunk(b, "PLTE", plte.toByteArray());
        if (alpha) {
            // A one-byte tRNS gives palette entry 0 alpha 0; the entries it does not cover stay
            // opaque.
            chunk(b, "tRNS", new byte[1]);
        }
        chunk(b, "IDAT", idat(rows(w, h, depth, pixels)));
        chunk(b, "IEND", new byte[0]);
        return b.toByteArray();
    }

    /**
     * The packed form that GameScreen.decodeImageFrame reads: header word, palette, rows, the
     * stored Adler-32 and IDAT CRC, 8 spare bytes, then one palette per extra palette frame.
     */
    static byte[] packed(int w, int h, int depth, boolean alpha, int[][] palettes, byte[] pixels) {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        // The header word has alpha at bit 30, depth at 26, width from bit 17, height from bit 8
        // and palette size minus one in the low byte. The splash gives 1<<26 | 132<<17 | 176<<8 |
        // 1; widths and heights must stay under 512 and palettes at 256 entries or fewer.
        putInt(b, (alpha ? 1 << 30 : 0) | depth << 26 | w << 17 | h << 8 | palettes[0].length - 1);
        putRgb(b, palettes[0]);
        byte[] data = rows(w, h, depth, pixels);
        byte[] payload = idat(data);
        // Only the raw rows are kept. The last four payload bytes are its Adler-32, and the CRC is
        // the one a real IDAT chunk with this payload would carry.
        b.write(data, 0, data.length);
        b.write(payload, payload.length - 4, 4);
        putInt(b, crc("IDAT".getBytes(), payload));
        b.write(new byte[8], 0, 8);
        // Each extra palette is plain RGB with as many entries as the first.
        for (int i = 1; i < palettes.length; i++) {
            putRgb(b, palettes[i]);
        }
        return b.toByteArray();
    }

    static byte[] splash() throws IOException {
        // Rows 0 to 11 and 164 to 175 take colour 1 and the rest colour 0; the two palettes
        // recolour the same bands.
        byte[] pixels = new byte[132 * 176];
        for (int i = 0; i < pixels.length; i++) {
            int y = i / 132;
            pixels[i] = (byte) (y < 12 || y >= 164 ? 1 : 0);
        }
        byte[] image = packed(132, 176, 1, false, new int[][] {{0x102848, 0x305c90}, {0x183820, 0x3c7848}}, pixels);
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        // The file holds a count of 1, the image's length, then the image.
        putInt(b, 1);
        putInt(b, image.length);
        b.write(image);
        return b.toByteArray();
    }

    // --- font ---

    /**
     * Two variants of every glyph, run-length coded with one bit of colour: variant 0 twice the
     * size with 2 px spacing, variant 1 plain (the game adds 1 px).
     */
    static byte[] font() throws IOException {
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        ByteArrayOutputStream sizes = new ByteArrayOutputStream();
        List<Integer> lengths = new ArrayList<>();
        for (int variant = 0; variant < 2; variant++) {
            // Variant 0 draws each glyph bit as 2×2 with two blank columns after it (8×10);
            // variant 1 draws it 1:1 (3×5). The columns past 3·scale stay 0 and form the spacing.
            int scale = 2 - variant;
            int w = 3 * scale + (variant == 0 ? 2 : 0);
            int h = 5 * scale;
            for (int c = 0; c < CHARS.length(); c++) {
                String g = glyph(CHARS.charAt(c));
                byte[] px = new byte[w * h];
                for (int y = 0; y < h; y++) {
                    for (int x = 0; x < 3 * scale; x++) {
                        px[y * w + x] = (byte) (g.charAt(y / scale * 3 + x / scale) - '0');
                    }
                }
                int start = data.size();
                // Each byte is (run − 1) << 1 | colour, with runs of up to 128 pixels; five blank
                // pixels then three lit ones give 0x08 and 0x05.
                for (int i = 0; i < px.length; ) {
                    int run = 1;
                    while (i + run < px.length && px[i + run] == px[i] && run < 128) {
                        run++;
                    }
                    data.write((run - 1) << 1 | px[i]);
                    i += run;
                }
                // Each glyph's coded length is later written as one byte, so it must stay below
                // 256; an 8×10 glyph needs at most 80 bytes.
                lengths.add(data.size() - start);
                sizes.write(w);
                sizes.write(h);
            }
        }
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(b);
        // The header constants are written as fixed values. They are followed by the size of the
        // run data, the runs, the glyph count (twice CHARS.length), every glyph's width and
        // height, and then every coded length, all in the same glyph order.
        d.writeInt(0x80000);
        d.writeByte(1);
        d.writeInt(data.size());
        d.writeByte(1);
        d.writeByte(2);
        d.writeShort(0x0000);
        d.writeShort(0xffff);
        d.write(data.toByteArray());
        d.writeShort(lengths.size());
        d.write(sizes.toByteArray());
        for (int len : lengths) {
            d.writeByte(len);
        }
        return b.toByteArray();
    }

    // --- sprites ---

    /**
     * A sprite: tiles side by side on one sheet, frames of parts {tile, dx, dy}, animations of
     * frame lists with ticks per frame, and collision boxes [left, top, right, bottom] (box 0 for
     * every frame).
     */
    static class Sheet {
        /**
         * palettes are used by image(). tiles holds {width, height, colour index}, with a matching
         * tileGlyphs entry that is null for a solid box. frames hold {tile, dx, dy} parts, anims
         * hold {ticks, frame numbers…}, and box is the one collision box.
         */
        int[][] palettes;
        List<int[]> tiles = new ArrayList<>();
        List<String> tileGlyphs = new ArrayList<>();
        List<int[][]> frames = new ArrayList<>();
        List<int[]> anims = new ArrayList<>();
        int[] box;

        /** A flat box of one colour; returns its tile number. */
        int tile(int w, int h, int color) {
            return glyphTile(w, h, color, null);
        }

        /** A 3x5 glyph drawn twice the size. */
        int glyphTile(int w, int h, int color, String glyph) {
            // Tile numbers are the order of addition, and frames refer to tiles by these numbers.
            tiles.add(new int[] {w, h, color});
            tileGlyphs.add(glyph);
            return tiles.size() - 1;
        }

        void frame(int... parts) {
            int[][] f = new int[parts.length / 3][];
            for (int i = 0; i < f.length; i++) {
                // The flat argument list is cut into triples; a frame with no arguments has no
                // parts.
                f[i] = new int[] {parts[i * 3], parts[i * 3 + 1], parts[i * 3 + 2]};
            }
            frames.add(f);
        }

        void anim(int ticks, int... frameList) {
            // Stored as ticks followed by the frame numbers, the order in which frames() writes
            // them apart from moving ticks to the end.
            int[] a = new int[frameList.length + 1];
            a[0] = ticks;
            System.arraycopy(frameList, 0, a, 1, frameList.length);
            anims.add(a);
        }

        /**
         * Tiles sit side by side on one row of the sheet, so the width is their sum and the height
         * the tallest tile, at least 1.
         */
        int width() {
            int w = 0;
            for (int[] t : tiles) {
                w += t[0];
            }
            return w;
        }

        int height() {
            int h = 1;
            for (int[] t : tiles) {
                h = Math.max(h, t[1]);
            }
            return h;
        }
    }

    /**
     * An /ia or /ib entry: the packed flag, 8 spare bytes, the packed sheet.
     */
    static byte[] image(Sheet s, int paletteFrames) {
        int w = s.width();
        int h = s.height();
        byte[] px = new byte[w * h];
        int x0 = 0;
        for (int t = 0; t < s.tiles.size(); t++) {
            int[] tile = s.tiles.get(t);
            String g = s.tileGlyphs.get(t);
            for (int y = 0; y < tile[1]; y++) {
                for (int x = 0; x < tile[0]; x++) {
                    // A glyph tile reads the 3×5 bits at half resolution (x/2, y/2), so 6×10
                    // covers the glyph exactly. Cells a tile does not cover stay 0, which is
                    // transparent because sheets are packed with alpha.
                    boolean on = g == null || g.charAt(y / 2 * 3 + x / 2) == '1';
                    px[y * w + x0 + x] = (byte) (on ? tile[2] : 0);
                }
            }
            x0 += tile[0];
        }
        int[][] palettes = new int[paletteFrames][];
        for (int i = 0; i < paletteFrames; i++) {
            // If more palette frames are asked for than the sheet defines, the last palette is
            // repeated.
            palettes[i] = s.palettes[Math.min(i, s.palettes.length - 1)];
        }
        // Depth 4 allows colour indexes 0 to 15, enough for the ten COLORS.
        byte[] p = packed(w, h, 4, true, palettes, px);
        byte[] entry = new byte[9 + p.length];
        // The leading 1 is the packed flag, followed by 8 zero bytes before the packed data.
        entry[0] = 1;
        System.arraycopy(p, 0, entry, 9, p.length);
        return entry;
    }

    /**
     * An /aa or /ab entry in the order SpriteFrame.loadFrames reads it.
     */
    static byte[] frames(int imageId, Sheet s) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(b);
        d.writeShort(imageId);
        d.writeShort(s.tiles.size());
        int x0 = 0;
        for (int[] t : s.tiles) {
            // Each tile's rectangle is written as bytes (x, 0, w, h), so the sheet must be
            // narrower than 256 px; the HUD sheet is 200.
            d.writeByte(x0);
            d.writeByte(0);
            d.writeByte(t[0]);
            d.writeByte(t[1]);
            x0 += t[0];
        }
        d.writeShort(s.frames.size());
        // Two zero bytes per frame follow the frame count.
        d.write(new byte[s.frames.size() * 2]);
        int parts = 0;
        for (int[][] f : s.frames) {
            parts += f.length;
        }
        // The total part count is written first and each part follows as tile, 0, dx, dy. The
        // per-frame counts after them let a reader split the flat list back into frames.
        d.writeShort(parts);
        for (int[][] f : s.frames) {
            for (int[] p : f) {
                d.writeByte(p[0]);
                d.writeByte(0);
                d.writeByte(p[1]);
                d.writeByte(p[2]);
            }
        }
        for (int[][] f : s.frames) {
            d.writeByte(f.length);
        }
        d.writeShort(0);
        d.writeShort(0);
        d.writeShort(s.anims.size());
        for (int[] a : s.anims) {
            // Each animation is written as its frame count, its frames as shorts, then its tick
            // count.
            d.writeByte(a.length - 1);
            for (int i = 1; i < a.length; i++) {
                d.writeShort(a[i]);
            }
            d.writeByte(a[0]);
        }
        // One collision box follows, used for every frame.
        d.writeByte(1);
        for (int v : s.box) {
            d.writeShort(v);
        }
        return b.toByteArray();
    }

    /**
     * Index 0 is palette entry 0, which is transparent in every sheet packed with alpha.
     */
    static final int[] COLORS = {0, 0xffffff, 0xe02020, 0xf0d020, 0x3050e0, 0x30b040, 0x909090, 0x40e0e0, 0xe0a070, 0x000000};

    /**
     * Slot 0, shared: HUD (type 10), letterbox icon (44), loading frames and the slow-mode sparkle
     * (15). Frame 0 icon, 1-2 HUD blink, 3-4 help, 6-7 story portraits, 9 lives panel, 10-19 digits,
     * 20 bonus mark, 21-24 loading, 25 sparkle.
     */
    static Sheet hudSheet() {
        Sheet s = new Sheet();
        s.palettes = new int[][] {COLORS};
        int icon = s.tile(16, 16, 3);
        int life = s.tile(7, 7, 2);
        int lifeLit = s.tile(7, 7, 1);
        int[] digits = new int[10];
        for (int i = 0; i < 10; i++) {
            digits[i] = s.glyphTile(6, 10, 1, glyph((char) ('0' + i)));
        }
        int helpTop = s.tile(8, 8, 7);
        int helpBottom = s.tile(8, 8, 7);
        int face1 = s.tile(24, 24, 8);
        int face2 = s.tile(24, 24, 5);
        int star = s.tile(7, 7, 3);
        int dot = s.tile(6, 6, 1);
        int sparkle = s.tile(3, 3, 7);
        int panel = s.tile(30, 24, 9);
        // Frame numbers follow call order; the empty frames 5 and 8 hold their places so later
        // frames keep the numbers the game expects.
        s.frame(icon, -8, -8);
        s.frame(life, 16, 8);
        s.frame(lifeLit, 16, 8);
        s.frame(helpTop, 0, 0);
        s.frame(helpBottom, 0, 0);
        s.frame();
        s.frame(face1, 0, 0);
        s.frame(face2, 0, 0);
        s.frame();
        // the lives panel blacks out the band (clipped to 132 x 24) around the two bars, which
        // clears old text and the digits' place before they are drawn
        s.frame(panel, -92, -15, panel, -112, 0, panel, 1, -15, panel, -82, 21, panel, -52, 21,
                panel, -22, 21, panel, -16, 21, panel, 14, 0, life, 16, 8);
        for (int i = 0; i < 10; i++) {
            s.frame(digits[i], 24, 7);
        }
        s.frame(star, 16, 8);
        // the loading dots circle above the loading text
        s.frame(dot, -9, -24);
        s.frame(dot, 3, -24);
        s.frame(dot, 3, -16);
        s.frame(dot, -9, -16);
        s.frame(sparkle, -1, -1);
        // Animation 0 shows the sparkle frame 25; animation 1 alternates frames 1 and 2 every 4
        // ticks.
        s.anim(1, 25);
        s.anim(4, 1, 2);
        s.box = new int[] {-2, -2, 2, 2};
        return s;
    }

    /**
     * Slot 1, shared: the player (types 0 and 12), feet at the position. Frames: stand, step,
     * jump, hurt, hit. Animations: 0 and 1 stand, 2 walk, 3 jump, 4 hurt, 5 hit.
     */
    static Sheet playerSheet() {
        Sheet s = new Sheet();
        int[] slow = COLORS.clone();
        // The slow palette changes only index 4, the body colour, and image(playerSheet(), 2)
        // packs it as the second palette frame.
        slow[4] = 0x80a0ff;
        s.palettes = new int[][] {COLORS, slow};
        int head = s.tile(6, 6, 8);
        int body = s.tile(10, 12, 4);
        int hurt = s.tile(10, 12, 2);
        int arm = s.tile(6, 3, 8);
        s.frame(head, -3, -18, body, -5, -12);
        s.frame(head, -3, -19, body, -5, -13);
        s.frame(head, -3, -18, body, -5, -12, arm, -3, -21);
        s.frame(head, -3, -18, hurt, -5, -12);
        s.frame(head, -3, -18, body, -5, -12, arm, 5, -10);
        // Animations 0 and 1 are the same still standing frame.
        s.anim(8, 0);
        s.anim(8, 0);
        s.anim(3, 0, 1);
        s.anim(8, 2);
        s.anim(8, 3);
        s.anim(8, 4);
        s.box = new int[] {-5, -18, 5, 0};
        return s;
    }

    /**
     * Slot 2, level 1: enemy (type 1), life (2), item (3) and the one who talks in the sequence
     * (9). Animations: 0 enemy, 1 life, 2 item, 3 talker.
     */
    static Sheet levelSheet() {
        Sheet s = new Sheet();
        s.palettes = new int[][] {COLORS};
        int enemy = s.tile(12, 10, 2);
        int eye = s.tile(2, 2, 1);
        int life = s.tile(7, 7, 2);
        int item = s.tile(6, 6, 3);
        int body = s.tile(10, 12, 5);
        int head = s.tile(6, 6, 8);
        // The two enemy frames differ by one pixel in height; animation 0 switches between them
        // every 4 ticks.
        s.frame(enemy, -6, -10, eye, 2, -8);
        s.frame(enemy, -6, -9, eye, 2, -7);
        s.frame(life, -3, -10);
        s.frame(item, -3, -9);
        s.frame(head, -3, -18, body, -5, -12);
        s.anim(4, 0, 1);
        s.anim(8, 2);
        s.anim(8, 3);
        s.anim(8, 4);
        s.box = new int[] {-6, -12, 6, 0};
        return s;
    }

    /**
     * Level 1's tile sheet (8 spare bytes, then packed): sky, ground, grass, pit; palette 1 is the
     * slow-mode look.
     */
    static byte[] tiles1() {
        int[] normal = {0x5080d0, 0x806040, 0x40a040, 0x202020};
        int[] slow = {0x6040a0, 0x604080, 0x8060c0, 0x200040};
        byte[] px = new byte[32 * 8];
        for (int i = 0; i < px.length; i++) {
            // The colour is (i % 32) / 8, so the sheet is four 8-px tiles filled with colours 0 to
            // 3.
            px[i] = (byte) (i % 32 / 8);
        }
        byte[] p = packed(32, 8, 2, false, new int[][] {normal, slow}, px);
        // Unlike image(), this entry has no flag byte: 8 zero bytes, then the packed data.
        byte[] entry = new byte[8 + p.length];
        System.arraycopy(p, 0, entry, 8, p.length);
        return entry;
    }

    /**
     * Level 1's width in cells (40 × 8 = 320 px).
     */
    static final int W1 = 40;
    /**
     * Level 1's height in cells; rows 0 to 19.
     */
    static final int H1 = 20;

    /**
     * Level 1's map: 40 x 20 cells of 8 px. Layer 0 sky, layer 1 the ground tiles, layer 2 the codes
     * (3 solid, 5 pit). Ground from row 17, a pit at columns 20-22, a platform at row 13 and a
     * step at column 30.
     */
    static byte[] map1() throws IOException {
        byte[] sky = new byte[W1 * H1];
        byte[] ground = new byte[W1 * H1];
        byte[] codes = new byte[W1 * H1];
        for (int row = 0; row < H1; row++) {
            for (int col = 0; col < W1; col++) {
                int i = row * W1 + col;
                boolean pit = col >= 20 && col <= 22;
                boolean solid = (row >= 17 && !pit) || (row == 13 && col >= 10 && col <= 14) || (col == 30 && row >= 15);
                // Solid cells use tile 2 on rows 17, 13 and 15 and tile 1 below. Only the pit's
                // bottom row 19 gets tile 3, and every other cell gets 127.
                ground[i] = (byte) (solid ? (row == 17 || row == 13 || row == 15 ? 2 : 1) : pit && row == 19 ? 3 : 127);
                codes[i] = (byte) (solid ? 3 : pit && row == 19 ? 5 : 0);
            }
        }
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(b);
        d.writeByte(0);
        // Level 1 has three layers, the count written after the leading 0 byte.
        d.writeByte(3);
        // layers 0 and 1 each need a sheet of their own: setSlowMode swaps both
        layer(d, 0, W1, H1, true, 0, 0, 0, 0, 0);
        d.write(sky);
        layer(d, 1, W1, H1, true, 0, 0, 0, 0, 0);
        d.write(ground);
        layer(d, 1, W1, H1, true, 0, 0, 0, 0, 0);
        d.write(codes);
        return b.toByteArray();
    }

    static void layer(DataOutputStream d, int source, int w, int h, boolean visible, int x, int y, int speedX, int height,
            int speed) throws IOException {
        // Each layer header is: sheet source, width and height in cells, two zero bytes, the
        // visible flag, x and y, a byte speed, then height and speed as shorts.
        d.writeByte(source);
        d.writeShort(w);
        d.writeShort(h);
        d.writeByte(0);
        d.writeByte(0);
        d.writeByte(visible ? 1 : 0);
        d.writeShort(x);
        d.writeShort(y);
        d.writeByte(speedX);
        d.writeShort(height);
        d.writeShort(speed);
    }

    /**
     * An event record: type, flags, animation, parameter, x, y, bounds [left, top, right, bottom],
     * then extra shorts.
     */
    static short[] record(int type, int flags, int anim, int param, int x, int y, int left, int top, int right, int bottom,
            int... extra) {
        // Fields are cut to 16 bits; the number of extra shorts is written by records().
        short[] r = new short[10 + extra.length];
        int[] v = {type, flags, anim, param, x, y, left, top, right, bottom};
        for (int i = 0; i < 10; i++) {
            r[i] = (short) v[i];
        }
        for (int i = 0; i < extra.length; i++) {
            r[10 + i] = (short) extra[i];
        }
        return r;
    }

    static void records(DataOutputStream d, short[]... records) throws IOException {
        // The byte total counts every short, the ten fixed ones included.
        int bytes = 0;
        for (short[] r : records) {
            bytes += r.length * 2;
        }
        d.writeShort(records.length);
        d.writeShort(bytes);
        for (short[] r : records) {
            d.writeByte(r.length - 10);
            for (short v : r) {
                d.writeShort(v);
            }
        }
    }

    /**
     * Level 1's script: startX, the time bonus limits in seconds, the records, the player's record,
     * one sequence group (its length in ticks, then each member's record and keyframes), the
     * message table and the story.
     */
    static byte[] script1() throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(b);
        // Level 1 starts at x 0, with time limits of 60 and 120 seconds.
        d.writeInt(0);
        d.writeShort(60);
        d.writeShort(120);
        records(d,
                record(0, 0x0c, 0, 0, 24, 136, 14, 118, 34, 136),
                record(1, 0x08, 0, 0, 120, 136, 92, 112, 148, 136),
                record(2, 0x08, 1, 1, 100, 104, 94, 94, 106, 104),
                record(3, 0x08, 2, 0, 226, 136, 220, 126, 232, 136),
                record(4, 0x00, -1, 13, 200, 136, 196, 100, 204, 136),
                record(5, 0x10, -1, 0, 52, 136, 48, 100, 56, 136),
                record(6, 0x00, -1, 0, 258, 136, 256, 100, 262, 136, 0),
                record(9, 0x0c, 3, 0, 292, 136, 280, 118, 300, 136),
                record(8, 0x00, -1, 0, 306, 136, 304, 100, 316, 136));
        // A zero short, then one sequence group lasting 40 ticks with three members.
        d.writeShort(0);
        d.writeByte(1);
        d.writeShort(40);
        d.writeByte(3);
        // Members are picked by their index in the record list above: 6 is the type-6 record, 0
        // the type-0 record and 7 the type-9 talker. The talker shows message 1 at tick 0 and
        // moves one step left at tick 4.
        keyframes(d, 6, 0, 2, 0, -1, -1, -1, 10, 0, 0, -1, -1, -1);
        keyframes(d, 0, 0, 1, 0, 2, 0, -1, 10, 0, 0, 0, 0, -1);
        keyframes(d, 7, 0, 0, 0, 3, 1, 1, 4, -1, 0, 3, 1, -1, 14, 0, 0, 3, 1, -1, 32, 0, 0, 3, 1, -2);
        d.writeByte(1);
        d.writeByte(0);
        return b.toByteArray();
    }

    /**
     * A sequence member: its record, then keyframes of six values each (tick, dx, dy, animation,
     * facing, message), written as 8 bytes.
     */
    static void keyframes(DataOutputStream d, int record, int... v) throws IOException {
        d.writeShort(record);
        d.writeByte(v.length / 6);
        for (int i = 0; i < v.length; i += 6) {
            // Each value is cut to a byte and two zero bytes pad the keyframe to 8 bytes.
            d.write(new byte[] {(byte) v[i], (byte) v[i + 1], (byte) v[i + 2], (byte) v[i + 3], (byte) v[i + 4], (byte) v[i + 5], 0, 0});
        }
    }

    /**
     * Slot 3, the compact levels: coin (type 7, animation 26), obstacle (14, animation 31) and the
     * item (36, drawn by segment 8; frame 0 gives its box). The other animations are unused.
     */
    static Sheet runSheet() {
        Sheet s = new Sheet();
        s.palettes = new int[][] {COLORS};
        int coin = s.tile(6, 6, 3);
        int rock = s.tile(10, 8, 6);
        s.frame(coin, -3, -7);
        s.frame(rock, -5, -8);
        for (int i = 0; i < 32; i++) {
            // 32 animations exist so that ids 26 and 31 are valid. Only 31 shows the obstacle
            // frame; every other one shows the coin.
            s.anim(8, i == 31 ? 1 : 0);
        }
        s.box = new int[] {-5, -8, 5, -1};
        return s;
    }

    /**
     * The compact levels' tile sheet, a plain PNG of 8-px tiles: sky, hill, road, lane line, key,
     * finish light, finish dark, near green.
     */
    static byte[] runTiles() {
        int[] palette = {0x5080d0, 0x408040, 0x606060, 0xe0e0e0, 0xf0d020, 0xffffff, 0x202020, 0x306030};
        byte[] px = new byte[64 * 8];
        for (int i = 0; i < px.length; i++) {
            int tile = i % 64 / 8;
            int x = i % 8;
            int y = i / 64;
            // The tile number is the column divided by 8. Tile 3 is road with a line of colour 3
            // on rows 3 and 4; tile 4 is a key square on road; tile 5 is a 4-px checker of colours
            // 5 and 6; every other tile is filled with its own number as colour.
            px[i] = (byte) (tile == 3 ? (y == 3 || y == 4 ? 3 : 2) : tile == 4 ? (x > 1 && x < 6 && y > 1 ? 4 : 2)
                    : tile == 5 ? ((x / 4 + y / 4) % 2 == 0 ? 5 : 6) : tile);
        }
        return png(64, 8, 4, palette, px, false);
    }

    static byte[] cells(int w, int h, int... rowTiles) {
        byte[] c = new byte[w * h];
        for (int i = 0; i < c.length; i++) {
            // Row r takes rowTiles[r], and the last value repeats for the remaining rows. cells(8,
            // 5, 2, 2, 3, 2, 2) gives road with the lane line in the middle row.
            c[i] = (byte) rowTiles[Math.min(i / w, rowTiles.length - 1)];
        }
        return c;
    }

    /**
     * The compact levels' map: layer 0 sky, 1 far hills and 3 near hills are backgrounds that
     * scroll at their own speed; layer 2 is the plain road segment, 8 the road with the item, 9 to
     * 11 the finish; 4 to 7 are unused. All heights 0: no segment blocks.
     */
    static byte[] runMap() throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(b);
        d.writeByte(1);
        d.writeByte(12);
        byte[] road = cells(8, 5, 2, 2, 3, 2, 2);
        byte[] item = road.clone();
        // Cell 8 is row 1, column 0, where the key tile 4 marks the item.
        item[8] = 4;
        byte[] finish = cells(8, 5, 5);
        // All twelve layers take sheet source 2 and are written in order. Layer 1 (y 64, speed -1)
        // and layer 3 (y 96, speed -2) scroll at different rates, which RunTest checks.
        for (int layer = 0; layer < 12; layer++) {
            if (layer == 0) {
                layer(d, 2, 17, 15, true, 0, 0, 0, 0, 0);
                d.write(cells(17, 15, 0));
            } else if (layer == 1) {
                layer(d, 2, 17, 4, true, 0, 64, -1, 0, 0);
                d.write(cells(17, 4, 1));
            } else if (layer == 3) {
                layer(d, 2, 17, 3, true, 0, 96, -2, 0, 0);
                d.write(cells(17, 3, 7));
            } else if (layer >= 4 && layer <= 7) {
                layer(d, 2, 1, 1, false, 0, 0, 0, 0, 0);
                d.write(cells(1, 1, 127));
            } else {
                // Segments 2 and 8 to 11 are 8×5 cells at y 115 and start hidden.
                layer(d, 2, 8, 5, false, 0, 115, 0, 0, 0);
                d.write(layer == 8 ? item : layer >= 9 ? finish : road);
            }
        }
        return b.toByteArray();
    }

    // scroll entries of six bytes: segment (bit 7 a checkpoint), 3 unused, coin lane, obstacle row
    static final int[][] RUN2 = {
        {2, -1, -1}, {2, 0, -1}, {2, -1, 2}, {8, -1, -1}, {0x82, 2, -1}, {2, -1, 1}, {2, 1, -1},
        {2, -1, 2}, {2, -1, -1}, {9, -1, -1}, {10, -1, -1}, {11, -1, -1}, {2, -1, -1}, {2, -1, -1},
    };
    /**
     * Six segments for the bonus run, in the same entry form as RUN2.
     */
    static final int[][] BONUS = {
        {2, 0, -1}, {2, -1, 2}, {8, 2, -1}, {2, -1, 1}, {2, 1, -1}, {2, 3, 2},
    };

    /**
     * A compact level's script: startX (0x40 starts on the upper lane), the time bonus limits, the
     * player's record (type 12), no sequence, the scroll entries, no messages and no story.
     */
    static byte[] runScript(int startX, int fastSeconds, int slowSeconds, int[][] entries) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(b);
        d.writeInt(startX);
        d.writeShort(fastSeconds);
        d.writeShort(slowSeconds);
        records(d, record(12, 0x0c, 2, 0, 0, 148, -10, 120, 10, 148));
        d.writeShort(0);
        d.writeByte(0);
        d.writeShort(entries.length);
        for (int[] e : entries) {
            // Three zero bytes sit between segment and coin lane; -1 for no coin or obstacle is
            // written as 0xff.
            d.write(new byte[] {(byte) e[0], 0, 0, 0, (byte) e[1], (byte) e[2]});
        }
        // The two 0xff bytes mark no message table and no story.
        d.writeByte(-1);
        d.writeByte(-1);
        return b.toByteArray();
    }

    // --- counts and tables ---

    static byte[] counts() throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(b);
        // 4 and 3 are the values the tests read back as spriteCount and levelCount.
        d.writeByte(4);
        d.writeByte(2);
        d.writeByte(3);
        d.write(new byte[] {0, 1, 1});
        d.writeInt(1 << 2);
        d.writeInt(1 << 3);
        d.writeInt(1 << 3);
        byte[] slots = new byte[45];
        byte[] spriteFlags = new byte[45];
        byte[] tileFlags = new byte[45];
        java.util.Arrays.fill(slots, (byte) -1);
        // slots maps an object type to its sprite sheet slot, -1 for none, matching the sheet
        // docs: HUD types in slot 0, player types 0 and 12 in 1, level-1 types in 2, compact-level
        // types in 3.
        slots[10] = 0;
        slots[44] = 0;
        slots[15] = 0;
        spriteFlags[10] = 1;
        slots[0] = 1;
        slots[12] = 1;
        tileFlags[0] = 0x10;
        slots[1] = 2;
        slots[2] = 2;
        slots[3] = 2;
        slots[9] = 2;
        slots[7] = 3;
        slots[14] = 3;
        slots[36] = 3;
        d.writeByte(45);
        d.write(slots);
        d.write(spriteFlags);
        d.write(tileFlags);
        // Fixed-point tables in units of 4096, stepping π/128: tan over 0 to 45° (33 values), cos
        // and sin over 0 to 90° (65 values each). Step 32 of tan and step 0 of cos both give 4096.
        for (int i = 0; i <= 32; i++) {
            d.writeShort((int) Math.round(Math.tan(i * Math.PI / 128) * 4096));
        }
        for (int i = 0; i <= 64; i++) {
            d.writeShort((int) Math.round(Math.cos(i * Math.PI / 128) * 4096));
        }
        for (int i = 0; i <= 64; i++) {
            d.writeShort((int) Math.round(Math.sin(i * Math.PI / 128) * 4096));
        }
        return b.toByteArray();
    }

    // --- sound ---

    /**
     * A one-track MIDI file playing the notes one after the other.
     */
    static byte[] midi(int... notes) throws IOException {
        ByteArrayOutputStream track = new ByteArrayOutputStream();
        // At delta 0 the track selects program 80. Each note is a note-on at velocity 100 followed
        // 48 ticks later by its note-off, half of the 96-tick division; an end-of-track meta event
        // closes the track.
        track.write(new byte[] {0, (byte) 0xc0, 80}, 0, 3);
        for (int n : notes) {
            track.write(new byte[] {0, (byte) 0x90, (byte) n, 100, 48, (byte) 0x80, (byte) n, 0}, 0, 8);
        }
        track.write(new byte[] {0, (byte) 0xff, 0x2f, 0}, 0, 4);
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(b);
        d.writeBytes("MThd");
        d.writeInt(6);
        // Format 0, one track, 96 ticks per quarter note.
        d.writeShort(0);
        d.writeShort(1);
        d.writeShort(96);
        d.writeBytes("MTrk");
        d.writeInt(track.size());
        d.write(track.toByteArray());
        return b.toByteArray();
    }
}
