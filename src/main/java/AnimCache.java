/*
 * Decodes palette-indexed animation frames from the GameScreen stream and turns them into RGB
 * images, either all at once or on demand through one of three shared image caches. load reads the
 * header, palettes, pixel data and per-frame offsets. setFrameSize and then decodeFrame fill the
 * static curW, curH and pixels, which Image.createRGBImage consumes. For cached use, buildFrames
 * reserves a key range and ring capacity in a cache slot, resetCache then allocates that slot, and
 * drawFrame decodes misses into it, evicting in ring order. The static buffers are shared by every
 * instance, so a size lookup must be followed directly by the decode that uses it.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class AnimCache {
    /**
     * Reused pixel buffer for frames of up to 3600 pixels; decodeFrame gives larger frames their
     * own array.
     */
    private static int[] defaultBuffer;

    static {
        AnimCache.defaultBuffer = new int[3600];
    }

    /**
     * Start of each frame's bytes in data, built in load as a running sum of frame lengths.
     */
    int[] offsets;
    int[][] palettes;
    /**
     * -1 means no palette is chosen yet, so the first selectPalette call with an index in range
     * takes effect.
     */
    int paletteIndex;
    /**
     * frameCount times paletteIndex, so each palette owns its own run of cache keys.
     */
    int base;
    /**
     * Bits read in load: 0x400 fixed-size uncompressed frames, 0x80000 a per-frame size table,
     * 0x200000 frame lengths as shorts instead of bytes, 0x400000 palette entries as full ints
     * instead of 16-bit 4444 colours.
     */
    int flags;
    int frameW;
    int frameH;
    int dataLength;
    /**
     * Run-length split: the high 8 - shift bits of a byte hold the run length minus one, and the
     * low shift bits hold the colour index, which mask keeps.
     */
    int shift;
    int mask;
    int frameCount;
    byte[] data;
    byte[] sizes;
    /**
     * Output of decodeFrame; its width and height are curW and curH as last set by setFrameSize.
     */
    static int[] pixels;
    static int curW;
    static int curH;
    /**
     * Per slot, images indexed by cache key; resetCache sizes each array to the slot's accumulated
     * slotBase.
     */
    static Image[][] cachedImages;
    /**
     * Per slot, a ring of the keys that currently hold an image, with -1 for an empty entry; its
     * length is the ring capacity.
     */
    static short[][] slotIndex;
    /**
     * Next free key in each slot; buildFrames hands it out as an animation's slotBaseOffset and
     * advances it.
     */
    static int[] slotBase;
    static int[] slotCursor;
    /**
     * Ring capacity, summed from each registration's share in buildFrames or forced by resetCache.
     */
    static int[] slotCount;
    /**
     * First key of this animation's range in its cache slot.
     */
    int slotBaseOffset;
    /**
     * Index into the three static cache arrays.
     */
    int cacheSlot;

    static {
        AnimCache.cachedImages = new Image[3][];
        AnimCache.slotIndex = new short[3][];
        AnimCache.slotBase = new int[3];
        AnimCache.slotCursor = new int[3];
        AnimCache.slotCount = new int[3];
    }

    public AnimCache() {
        this.paletteIndex = -1;
    }

    public final void drawFrame(final Graphics graphics, final int frame, final int x, final int y, final int transform, final int anchor) {
        this.setFrameSize(frame);
        // Zero-sized frames have no image, as in buildFrames.
        if (AnimCache.curW == 0 || AnimCache.curH == 0) {
            return;
        }
        // Key is the frame, inside the palette's block, inside this animation's range. Example:
        // slotBaseOffset 20, frameCount 10, palette 1 and frame 3 give 20 + 10 + 3 = 33.
        final int key = frame + this.base + this.slotBaseOffset;
        if (AnimCache.cachedImages[this.cacheSlot][key] == null) {
            // evict the image occupying the next slot in the ring
            final int cursor = AnimCache.slotCursor[this.cacheSlot];
            final short evicted;
            // A -1 entry means this ring position is still empty, so nothing is evicted.
            if ((evicted = AnimCache.slotIndex[this.cacheSlot][cursor]) >= 0) {
                AnimCache.cachedImages[this.cacheSlot][evicted] = null;
            }
            AnimCache.slotIndex[this.cacheSlot][cursor] = (short) key;
            // The cursor wraps modulo slotCount, so the oldest decoded frame is the next one to be
            // dropped.
            AnimCache.slotCursor[this.cacheSlot] = (AnimCache.slotCursor[this.cacheSlot] + 1) % AnimCache.slotCount[this.cacheSlot];
            this.decodeFrame(frame, AnimCache.curW * AnimCache.curH);
            AnimCache.cachedImages[this.cacheSlot][key] = Image.createRGBImage(AnimCache.pixels, AnimCache.curW, AnimCache.curH, true);
        }
        graphics.drawRegion(AnimCache.cachedImages[this.cacheSlot][key], 0, 0, AnimCache.curW, AnimCache.curH, transform, x, y, anchor);
        // Drops the reference so an array allocated for a large frame can be freed; defaultBuffer
        // stays held by its own field.
        AnimCache.pixels = null;
    }

    /**
     * cachePercent 0 decodes every frame of the given palette into images at once. Any other value
     * only registers this animation with its cache slot and returns null, leaving decoding to
     * drawFrame.
     */
    public final Image[] buildFrames(final int palette, final int cachePercent) {
        if (cachePercent == 0) {
            // Sized for every palette, but only indices 0 to frameCount - 1 are filled, with the
            // chosen palette.
            final Image[] frames = new Image[this.palettes.length * this.frameCount];
            // Clearing the index makes selectPalette apply even if this palette is already
            // selected.
            this.paletteIndex = -1;
            this.selectPalette(palette);
            for (int i = 0; i < this.frameCount; ++i) {
                this.setFrameSize(i);
                if (AnimCache.curW > 0 && AnimCache.curH > 0) {
                    this.decodeFrame(i, AnimCache.curW * AnimCache.curH);
                    frames[i] = Image.createRGBImage(AnimCache.pixels, AnimCache.curW, AnimCache.curH, true);
                }
            }
            return frames;
        }
        int percent;
        // A negative value means every frame of every palette fits in the ring.
        if ((percent = cachePercent) < 0) {
            percent = 100 * this.palettes.length;
        }
        this.slotBaseOffset = AnimCache.slotBase[this.cacheSlot];
        // Example: 3 palettes of 10 frames reserve 30 keys, and 50 percent adds 10 * 50 / 100 = 5
        // ring entries.
        AnimCache.slotBase[this.cacheSlot] += this.palettes.length * this.frameCount;
        AnimCache.slotCount[this.cacheSlot] += percent * this.frameCount / 100;
        return null;
    }

    public final void setFrameSize(final int frame) {
        // Fixed-size animations ignore the sizes table.
        if ((this.flags & 0x400) != 0x0) {
            AnimCache.curW = this.frameW;
            AnimCache.curH = this.frameH;
            return;
        }
        // Two unsigned bytes per frame: width, then height.
        final int sizeIndex = frame << 1;
        AnimCache.curW = (this.sizes[sizeIndex] & 0xFF);
        AnimCache.curH = (this.sizes[sizeIndex + 1] & 0xFF);
    }

    public final void load() {
        // Any read failure stops loading and keeps only the fields read so far.
        try {
            this.flags = GameScreen.readInt();
            this.readPalette();
            if ((this.flags & 0x80000) != 0x0) {
                this.frameCount = GameScreen.readShort();
                this.sizes = new byte[this.frameCount * 2];
                GameScreen.readBytes(this.sizes);
            }
            // Example: frame lengths 12, 7 and 30 give offsets 0, 12 and 19.
            this.offsets = new int[this.frameCount];
            int offset = 0;
            for (int frame = 0; frame < this.frameCount; ++frame) {
                this.offsets[frame] = offset;
                if ((this.flags & 0x400) != 0x0) {
                    offset += this.frameW * this.frameH;
                } else if (0x0 == (this.flags & 0x200000)) {
                    offset += (GameScreen.readByte() & 0xFF);
                } else {
                    offset += GameScreen.readShort();
                }
            }
            // Sets paletteIndex and base for the first palette.
            this.selectPalette(0);
        } catch (Exception ex) {
            return;
        }
    }

    private void decodeFrame(final int frame, final int pixelCount) {
        int pos = 0;
        if (pixelCount > 3600) {
            AnimCache.pixels = new int[pixelCount];
        } else {
            AnimCache.pixels = AnimCache.defaultBuffer;
        }
        final int[] palette = this.palettes[this.paletteIndex];
        int offset = this.offsets[frame];
        // Uncompressed frames read one palette index per pixel, starting at offsets[frame]. Both
        // counters start one lower because the loop pre-increments them.
        if ((this.flags & 0x400) != 0x0) {
            --pos;
            --offset;
            while (++pos < pixelCount) {
                AnimCache.pixels[pos] = palette[this.data[++offset] & 0xFF];
            }
            return;
        }
        // run-length encoded: high bits hold the run length, low bits the colour index
        while (pos < pixelCount) {
            // Example with shift 4 and mask 15: byte 0x53 gives a run of 5 + 1 = 6 pixels of
            // colour index 3.
            int run = ((this.data[offset] & 0xFF) >> this.shift) + 1;
            final int color = palette[this.data[offset++] & this.mask];
            while (--run >= 0) {
                AnimCache.pixels[pos++] = color;
            }
        }
    }

    private void readPalette() {
        try {
            if ((this.flags & 0x400) != 0x0) {
                this.frameW = (GameScreen.readByte() & 0xFF);
                this.frameH = (GameScreen.readByte() & 0xFF);
                this.frameCount = GameScreen.readShort();
            } else {
                this.shift = (GameScreen.readByte() & 0xFF);
                // Example: shift 4 gives mask 255 >> 4 = 15.
                this.mask = (255 >> 8 - this.shift);
            }
            this.dataLength = GameScreen.readInt();
            // The palette count is a signed byte and the colour count an unsigned one; every
            // palette has the same colour count.
            final byte paletteCount = GameScreen.readByte();
            this.palettes = new int[paletteCount][];
            for (int colorCount = GameScreen.readByte() & 0xFF, i = 0; i < paletteCount; ++i) {
                this.palettes[i] = new int[colorCount];
                for (int j = 0; j < colorCount; ++j) {
                    if (0x0 != (this.flags & 0x400000)) {
                        this.palettes[i][j] = GameScreen.readInt();
                    } else {
                        // expand a 4444 ARGB colour to 8888
                        final int packed = GameScreen.readShort() & 0xFFFF;
                        // Each 4-bit channel is multiplied by 17 (0x11) and moved into place, so
                        // 0xF becomes 0xFF. Example: 0xF80C becomes 0xFF8800CC.
                        this.palettes[i][j] = ((packed & 0xF000) >>> 12) * 285212672 + (((packed & 0xF00) >>> 8) * 1114112 & 0xFF0000) + (((packed & 0xF0) >>> 4) * 4352 & 0xFF00) + (packed & 0xF) * 17;
                    }
                }
            }
            // Pixel data follows the palettes and fills exactly dataLength bytes.
            GameScreen.readBytes(this.data = new byte[this.dataLength]);
        } catch (Exception ex) {
        }
    }

    public final boolean selectPalette(final int palette) {
        // Returns false and leaves base unchanged for an index past the last palette or for the
        // palette already in use.
        if (palette >= this.palettes.length || this.paletteIndex == palette) {
            return false;
        }
        this.paletteIndex = palette;
        this.base = this.frameCount * this.paletteIndex;
        return true;
    }

    /**
     * Size 0 frees the slot and zeroes its counters, so registrations start again from key 0. A
     * positive size sets the ring capacity and reallocates when it differs. -1 keeps the capacity
     * summed by buildFrames and allocates only if the arrays are missing. The image array is sized
     * from slotBase, so animations register through buildFrames before this call. Otherwise every
     * image is cleared and every ring entry is marked empty.
     */
    public static final void resetCache(final int slot, final int size) {
        if (size == 0) {
            AnimCache.cachedImages[slot] = null;
            AnimCache.slotIndex[slot] = null;
            AnimCache.slotBase[slot] = 0;
            AnimCache.slotCursor[slot] = 0;
            AnimCache.slotCount[slot] = 0;
            return;
        }
        if (AnimCache.cachedImages[slot] == null || AnimCache.slotIndex[slot] == null || (AnimCache.slotCount[slot] != size && size != -1)) {
            if (size > 0) {
                AnimCache.slotCount[slot] = size;
            }
            AnimCache.slotIndex[slot] = new short[AnimCache.slotCount[slot]];
            AnimCache.slotCursor[slot] = 0;
            AnimCache.cachedImages[slot] = new Image[AnimCache.slotBase[slot]];
        }
        for (int i = 0; i < AnimCache.cachedImages[slot].length; ++i) {
            AnimCache.cachedImages[slot][i] = null;
        }
        for (int j = 0; j < AnimCache.slotIndex[slot].length; ++j) {
            AnimCache.slotIndex[slot][j] = -1;
        }
    }
}
