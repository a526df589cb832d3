/*
 * Loads a sprite's tile and part tables from the GameScreen stream and draws a frame by blitting
 * each of its parts from the sheet image onto GameScreen.backGraphics. loadFrames must run first:
 * it binds the sheet and animation cache by image id and turns per-frame part counts into start
 * indices. drawSprite and drawSpriteAbsolute share the same part loop and differ in clip.
 * drawSprite draws below the 24-row top band, optionally limited to a pending region held in
 * static fields, and drawSpriteAbsolute draws inside that band.
 */
import javax.microedition.lcdui.Image;

/**
 * Draws a frame built from rectangles cut out of one sheet image. partTable holds 4 bytes per
 * part: tile, transform, dx and dy. tileRects holds 4 bytes per tile: srcX, srcY, width and
 * height.
 */
public final class SpriteFrame {
    /**
     * Stays -1 until loadFrames reads the id that picks the sheet and cache.
     */
    public int imageId;
    public byte[] tileRects;
    public byte[] tileIndex;
    /**
     * Index of each frame's first part, counted in 4-byte partTable entries; loadFrames builds it
     * as a running sum of partCount.
     */
    public short[] partStart;
    public byte[] partCount;
    public byte[] partTable;
    public byte[] partFlags;
    public byte[] partExtra;
    public byte[] frameParts;
    public short[][] partCoords;
    public byte[] frameSizes;
    public short[] partOffsets;
    public AnimCache cache;
    public Image sheet;
    /**
     * Bounds of a pending clip region. After each use they are reset to MAX_VALUE and MIN_VALUE,
     * and drawSprite reads them only while dirty is true.
     */
    static int dirtyLeft;
    static int dirtyRight;
    static int dirtyTop;
    static int dirtyBottom;
    static boolean dirty;

    static {
        SpriteFrame.dirtyLeft = Integer.MAX_VALUE;
        SpriteFrame.dirtyRight = Integer.MIN_VALUE;
        SpriteFrame.dirtyTop = Integer.MAX_VALUE;
        SpriteFrame.dirtyBottom = Integer.MIN_VALUE;
    }

    public SpriteFrame() {
        this.imageId = -1;
    }

    public final void drawSprite(final int frame, final int x, int y, final boolean flipped) {
        // Moves drawing 24 rows down, below the band that drawSpriteAbsolute draws.
        y += 24;
        if (SpriteFrame.dirty) {
            // The clip comes from these bounds: left is dirtyRight and top is dirtyBottom, each
            // raised to at least 0; right is dirtyTop capped at 132, and bottom is dirtyLeft
            // capped at 152. Example: dirtyRight 10, dirtyBottom 20, dirtyTop 50 and dirtyLeft 60
            // give a clip at (10, 44) that is 40 by 64.
            int clipLeft;
            if (0 > SpriteFrame.dirtyRight) {
                clipLeft = 0;
            } else {
                clipLeft = SpriteFrame.dirtyRight;
            }
            int clipTop;
            if (0 > SpriteFrame.dirtyBottom) {
                clipTop = 0;
            } else {
                clipTop = SpriteFrame.dirtyBottom;
            }
            int clipRight;
            if (132 < SpriteFrame.dirtyTop) {
                clipRight = 132;
            } else {
                clipRight = SpriteFrame.dirtyTop;
            }
            int clipBottom;
            if (152 < SpriteFrame.dirtyLeft) {
                clipBottom = 152;
            } else {
                clipBottom = SpriteFrame.dirtyLeft;
            }
            SpriteFrame.dirtyRight = Integer.MIN_VALUE;
            SpriteFrame.dirtyBottom = Integer.MIN_VALUE;
            SpriteFrame.dirtyTop = Integer.MAX_VALUE;
            SpriteFrame.dirtyLeft = Integer.MAX_VALUE;
            // The rectangle is moved 24 rows down to match y, and its height adds 24 to bottom
            // minus top.
            GameScreen.backGraphics.setClip(clipLeft, clipTop + 24, clipRight - clipLeft, clipBottom - clipTop + 24);
            GameScreen.backGraphics.clipRect(clipLeft, clipTop + 24, clipRight - clipLeft, clipBottom - clipTop + 24);
            SpriteFrame.dirty = false;
        } else {
            // With no pending region, the clip is the whole area below the band: 132 by 200
            // starting at row 24.
            GameScreen.backGraphics.setClip(0, 24, 132, 200);
        }
        final byte[] partTable = this.partTable;
        final int start;
        // This frame's parts are entries partStart to partStart + partCount - 1, four bytes each.
        for (int end = (start = this.partStart[frame] << 2) + ((this.partCount[frame] & 0xFF) << 2), i = start; i < end; i += 4) {
            // The tile number times 4 indexes that tile's srcX, srcY, width and height in
            // tileRects.
            final int tileOffset = (partTable[i] & 0xFF) << 2;
            int transform = partTable[i + 1];
            final int srcX = this.tileRects[tileOffset] & 0xFF;
            final int srcY = this.tileRects[tileOffset + 1] & 0xFF;
            final int width = this.tileRects[tileOffset + 2] & 0xFF;
            final int height = this.tileRects[tileOffset + 3] & 0xFF;
            int drawX;
            // Flipping mirrors the part's x offset around x and toggles transform bit 2, so the
            // image is mirrored as well.
            if (flipped) {
                drawX = x - partTable[i + 2];
                transform ^= 0x2;
            } else {
                drawX = x + partTable[i + 2];
            }
            int drawY = y + partTable[i + 3];
            // With bit 2 set the part is placed by its right edge, and with bit 1 by its bottom
            // edge. Example: x 50, dx 5, width 10, flipped: drawX is 45, then 35, so the part
            // spans 35 to 45.
            if ((transform & 0x2) != 0x0) {
                drawX -= width;
            }
            if ((transform & 0x1) != 0x0) {
                drawY -= height;
            }
            // Parts wholly outside the 132 by 176 area, or drawn with no sheet, are skipped;
            // anchor 20 is TOP | LEFT.
            if (drawX + width > 0 && drawX < 132 && drawY + height > 0 && drawY < 176 && this.sheet != null) {
                GameScreen.backGraphics.drawRegion(this.sheet, srcX, srcY, width, height, transform, drawX, drawY, 20);
            }
        }
    }

    public final void drawSpriteAbsolute(final int frame, final int x, int y, final boolean flipped, final boolean unused) {
        // Same 24-row shift as drawSprite, but the clip is the top band, so only the parts of a
        // frame that land in rows 0 to 23 show.
        y += 24;
        GameScreen.backGraphics.setClip(0, 0, 132, 24);
        final byte[] partTable = this.partTable;
        final int start;
        for (int end = (start = this.partStart[frame] << 2) + ((this.partCount[frame] & 0xFF) << 2), i = start; i < end; i += 4) {
            final int tileOffset = (partTable[i] & 0xFF) << 2;
            int transform = partTable[i + 1];
            final int srcX = this.tileRects[tileOffset] & 0xFF;
            final int srcY = this.tileRects[tileOffset + 1] & 0xFF;
            final int width = this.tileRects[tileOffset + 2] & 0xFF;
            final int height = this.tileRects[tileOffset + 3] & 0xFF;
            int drawX;
            if (flipped) {
                drawX = x - partTable[i + 2];
                transform ^= 0x2;
            } else {
                drawX = x + partTable[i + 2];
            }
            int drawY = y + partTable[i + 3];
            if ((transform & 0x2) != 0x0) {
                drawX -= width;
            }
            if ((transform & 0x1) != 0x0) {
                drawY -= height;
            }
            if (drawX + width > 0 && drawX < 132 && drawY + height > 0 && drawY < 176 && this.sheet != null) {
                GameScreen.backGraphics.drawRegion(this.sheet, srcX, srcY, width, height, transform, drawX, drawY, 20);
            }
        }
    }

    public final void loadFrames() throws Exception {
        // Fields are read in strict stream order, so changing one read shifts every read that
        // follows.
        this.imageId = GameScreen.readShort();
        // The sheet is the first image of this id's set, and the animation cache uses the same id.
        this.sheet = GameScreen.frameImages[this.imageId][0];
        this.cache = GameScreen.spriteAnims[this.imageId];
        // The count is read as a number of records, and each record takes 4 bytes.
        this.tileRects = new byte[GameScreen.readShort() * 4];
        GameScreen.readBytes(this.tileRects);
        final short entryCount = GameScreen.readShort();
        // entryCount sizes tileIndex (2 bytes per entry) and the per-frame part tables.
        this.tileIndex = new byte[entryCount * 2];
        GameScreen.readBytes(this.tileIndex);
        // The part count is read unsigned, so it can reach 65535.
        this.partTable = new byte[(GameScreen.readShort() & 0xFFFF) << 2];
        this.partCount = new byte[entryCount];
        this.partStart = new short[entryCount];
        GameScreen.readBytes(this.partTable);
        GameScreen.readBytes(this.partCount);
        this.partStart[0] = 0;
        // Example: part counts 3, 0 and 2 give starts 0, 3 and 3.
        for (int i = 0; i < entryCount - 1; ++i) {
            this.partStart[i + 1] = this.partStart[i];
            this.partStart[i + 1] += this.partCount[i] & 0xFF;
        }
        this.partFlags = new byte[GameScreen.readShort() * 4];
        GameScreen.readBytes(this.partFlags);
        this.partExtra = new byte[GameScreen.readShort() * 4];
        GameScreen.readBytes(this.partExtra);
        final short coordSetCount = GameScreen.readShort();
        this.frameParts = new byte[coordSetCount];
        this.partCoords = new short[coordSetCount][];
        this.frameSizes = new byte[coordSetCount];
        // Each coordinate set is an unsigned count, that many shorts, then one size byte.
        for (int j = 0; j < coordSetCount; ++j) {
            final int coordCount = GameScreen.readByte() & 0xFF;
            this.frameParts[j] = (byte)coordCount;
            this.partCoords[j] = new short[coordCount];
            for (int k = 0; k < coordCount; ++k) {
                this.partCoords[j][k] = GameScreen.readShort();
            }
            this.frameSizes[j] = GameScreen.readByte();
        }
        // A signed byte count, where each group is four shorts.
        final byte offsetGroups = GameScreen.readByte();
        this.partOffsets = new short[offsetGroups * 4];
        for (int l = 0; l < offsetGroups * 4; ++l) {
            this.partOffsets[l] = GameScreen.readShort();
        }
        // Makes the next drawSprite use the full clip.
        SpriteFrame.dirty = false;
    }
}
