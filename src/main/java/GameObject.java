/*
 * Holds the base actor of the game's pool and the tile tests that all actors share. The pool binds
 * an instance with assign, either to a level event record, whose type, flags, animation and
 * position it copies, or to no record; activate then starts the animation and sets the draw order
 * and the per-kind steps. Each frame, tick runs the kind's rule against the player, tickLate
 * drives members of a running sequence instead, and finish runs afterwards; remove writes the gone
 * flag back into the record. The tile helpers leave their results in the static pushX, pushY and
 * tileHits, and touches and reaches share the static rectA and scratchRect, so callers read those
 * right after the call.
 */
import javax.microedition.lcdui.Graphics;

/**
 * An actor of GameScreen.actorPool. Positions and steps are 8.8 fixed point. An actor bound to an
 * event record (eventIndex >= 0) takes its type, flags, animation and position from it; record
 * layout: 0 type, 1 flags, 2 animation, 3 parameter, 4 x, 5 y, 6-9 bounds [left, top, right,
 * bottom] in pixels, 10 on the kind's extra shorts.
 */
public class GameObject {
    // record flags: 0x1 gone (not spawned again), 0x2 shown (a checkpoint clears it), 0x4 active
    // anywhere, 0x8 drawn, 0x20 fired once
    static final int GONE = 0x1;
    static final int SHOWN = 0x2;
    static final int DRAWN = 0x8;
    static final int FIRED = 0x20;
    // types with a rule in tick
    static final int ENEMY = 1;
    static final int LIFE = 2;
    static final int ITEM = 3;
    static final int CHECKPOINT = 4;
    static final int MESSAGE = 5;
    static final int TRIGGER = 6;
    static final int COIN = 7;
    static final int EXIT = 8;
    static final int OBSTACLE = 14;
    static final int SPARKLE = 15;
    static final int KEY = 36;
    // tile code of a pit in layer 2
    static final int PIT = 5;
    static int globalTimer;
    static int bonusStat1;
    static int bonusStat2;
    /**
     * Shared rectangles [left, top, right, bottom]; touches, reaches and Player2.finish overwrite
     * them, so a value only holds until the next such call.
     */
    static short[] scratchRect = new short[4];
    static short[] rectA = new short[4];
    /**
     * The result of collideTiles in 8.8: the shift that clears blocking tiles, 0 on an axis where
     * nothing blocks.
     */
    static int pushX;
    static int pushY;
    /**
     * Bit per tile code that the last applyTileEffects found under the rectangle, masked by the
     * actor's collisionFlags.
     */
    static int tileHits;
    /**
     * Ticks left of a message record's text.
     */
    static int messageLeft;
    /**
     * Frames of the shared HUD sprite (type 10) that the loading screen cycles.
     */
    static final int[] loadingFrames = {21, 22, 23, 24};

    /**
     * The pool slot, handed back to releaseActor by remove; recycle sets it to -1.
     */
    int id;
    /**
     * The bound event record, or -1 for a free actor; getAttr on a record field needs it to be 0
     * or more.
     */
    int eventIndex = -1;
    /**
     * The member index in a running sequence; assign sets -1, and scripted is false while it is
     * negative.
     */
    int slot = -1;
    int typeIndex;
    int posX;
    int posY;
    /**
     * The per-tick step in 8.8 that tick adds to the position; 256 is one pixel.
     */
    int offX;
    int offY;
    int speed;
    /**
     * Pixel y used for ordering, or -1 when the actor is not drawn in the world.
     */
    int drawOrder = -1;
    int flags;
    /**
     * setState stores the next mode and commit applies it, resetting phase.
     */
    int mode;
    /**
     * The keyframe index in a sequence; obstacles set it to 1 once they have hit or passed the
     * player.
     */
    int phase;
    /**
     * 1 is left: enemies step -1 px, the sprite is drawn mirrored and a strike reaches left; 0 is
     * right.
     */
    int facing;
    int nextState;
    int anim = -1;
    int animStep;
    int animTicks;
    int frame;
    /**
     * custom[23] is the right edge of the collision box, custom[28..31] the box [left, top, right,
     * bottom] relative to the position; both follow the frame.
     */
    short[] custom = new short[32];

    /**
     * A free actor, not bound to a record. Returns null when the pool is full.
     */
    static GameObject create(int type, int anim, int x, int y, boolean force) {
        // A record index of -1 leaves the actor unbound, as it does in assign.
        GameObject actor = GameScreen.spawnActor(-1, force);
        if (actor != null) {
            actor.typeIndex = type;
            actor.anim = anim;
            actor.posX = x;
            actor.posY = y;
            actor.flags = DRAWN;
            actor.activate();
        }
        return actor;
    }

    static void resetPool() {
        globalTimer = 0;
        Player2.linkedObject = null;
    }

    /**
     * A short-lived sparkle (type 15) near the player.
     */
    static void spawnEffect() {
        // Up to 24 px to either side of the player and up to 32 px above, shifted into 8.8.
        GameObject effect = create(SPARKLE, 0, GameScreen.player.posX + (GameScreen.randomRange(-24, 24) << 8),
                GameScreen.player.posY - (GameScreen.randomRange(0, 32) << 8), false);
        // speed counts down its ticks left
        if (effect != null) {
            // tick decrements this first and removes the sparkle once it drops below 0, so it
            // lasts 13 ticks: 11, 10, ... 0, then -1.
            effect.speed = 12;
        }
    }

    /**
     * Code of layer 2 at an 8-px cell. Columns outside the map block; rows outside are empty.
     */
    static int tileAt(int col, int row) {
        // 10 is the code collideTiles treats as blocking, so the side edges act as walls; rows
        // above or below read as empty, so dropping below the map is caught by Player2.finish's
        // height check instead.
        if (col < 0 || col >= GameScreen.layerTileWidths[2]) {
            return 10;
        }
        if (row < 0 || row >= GameScreen.layerTileHeights[2]) {
            return 0;
        }
        // Row-major: in a map 40 cells wide, cell (3, 2) is at index 83.
        return GameScreen.layerData[2][row * GameScreen.layerTileWidths[2] + col];
    }

    /**
     * Leaves in pushX and pushY (8.8) the move that takes the rectangle out of blocking tiles:
     * first vertically against tiles under its middle, then sideways against the rest.
     */
    static void collideTiles(GameObject actor, short[] rect, boolean push) {
        // In the vertical pass the columns are inset 2 px on the left and 3 px on the right, so a
        // wall beside the box is not taken for floor or ceiling.
        int dy = 0;
        // centerY is twice the box middle and row * 16 + 8 is twice the cell middle, so the two
        // compare without halving: a cell below the middle pushes up (dy <= 0), one above pushes
        // down (dy >= 0).
        int centerY = rect[1] + rect[3];
        for (int col = (rect[0] + 2) >> 3; col <= (rect[2] - 3) >> 3; col++) {
            for (int row = rect[1] >> 3; row <= (rect[3] - 1) >> 3; row++) {
                if (tileAt(col, row) == 10) {
                    if (row * 16 + 8 > centerY) {
                        // For the box {20, 130, 30, 140}: columns 2-3, rows 16-17, centerY 270; a
                        // solid row 17 gives 280 > 270 and dy = 136 - 140 = -4, which sets the
                        // feet on the cell top.
                        dy = Math.min(dy, (row << 3) - rect[3]);
                    } else {
                        dy = Math.max(dy, (row << 3) + 8 - rect[1]);
                    }
                }
            }
        }
        int dx = 0;
        int centerX = rect[0] + rect[2];
        // The sideways pass tests rows already shifted by dy and inset 2 and 3 px, so floor that
        // was just corrected for does not count as a wall.
        for (int row = (rect[1] + dy + 2) >> 3; row <= (rect[3] + dy - 3) >> 3; row++) {
            for (int col = rect[0] >> 3; col <= (rect[2] - 1) >> 3; col++) {
                if (tileAt(col, row) == 10) {
                    if (col * 16 + 8 > centerX) {
                        // For {232, 122, 242, 132} with a solid column 30: centerX 474 < 30 * 16 +
                        // 8 = 488, so dx = 240 - 242 = -2.
                        dx = Math.min(dx, (col << 3) - rect[2]);
                    } else {
                        dx = Math.max(dx, (col << 3) + 8 - rect[0]);
                    }
                }
            }
        }
        // Pixels are shifted into 8.8 so they add straight onto posX and posY.
        pushX = dx << 8;
        pushY = dy << 8;
    }

    /**
     * Collects into tileHits the codes under the rectangle that flags (one bit per code) asks
     * for.
     */
    static void applyTileEffects(short[] rect, int flags, int mode) {
        tileHits = 0;
        // Every covered cell counts, with no inset; bottom and right edges are exclusive, hence
        // the -1.
        for (int row = rect[1] >> 3; row <= (rect[3] - 1) >> 3; row++) {
            for (int col = rect[0] >> 3; col <= (rect[2] - 1) >> 3; col++) {
                // Each code sets bit 1 << code, so the pit (code 5) is bit 32; {165, 150, 175,
                // 156} covers columns 20-21 and rows 18-19.
                tileHits |= 1 << tileAt(col, row);
            }
        }
        // Masking keeps only the codes the caller asked for; Player2 asks only for 1 << PIT.
        tileHits &= flags;
    }

    /**
     * Draws a frame of the shared HUD sprite around a screen point.
     */
    static void drawCentered(Graphics g, int frame, int x, int y) {
        GameScreen.sprites[GameScreen.spriteIndexes[10]].drawSprite(frame, x, y - 24, false);
    }

    /**
     * Binds the actor to a pool slot and a record, or to none with objIndex -1. A record marked
     * gone is refused unless forced.
     */
    boolean assign(int slot, int objIndex, boolean force) {
        // Base 0 is only a placeholder for free actors; the record is read only when objIndex >=
        // 0.
        int base = objIndex < 0 ? 0 : GameScreen.objOffsets[objIndex];
        // A gone record is refused before any field is reset, so a failed assign leaves the actor
        // as it was.
        if (objIndex >= 0 && !force && (GameScreen.eventData[base + 1] & GONE) != 0) {
            return false;
        }
        id = slot;
        eventIndex = objIndex;
        this.slot = -1;
        flags = 0;
        mode = 0;
        phase = 0;
        facing = 0;
        offX = 0;
        offY = 0;
        speed = 0;
        anim = -1;
        // A fresh array, so boxes and values from the slot's last occupant do not carry over.
        custom = new short[32];
        if (objIndex >= 0) {
            typeIndex = GameScreen.eventData[base];
            flags = GameScreen.eventData[base + 1];
            anim = GameScreen.eventData[base + 2];
            // Record positions are whole pixels, shifted here into 8.8; a free actor keeps its old
            // type and position until create sets them.
            posX = GameScreen.eventData[base + 4] << 8;
            posY = GameScreen.eventData[base + 5] << 8;
        }
        return true;
    }

    boolean release() {
        return true;
    }

    void recycle() {
        id = -1;
        eventIndex = -1;
    }

    /**
     * Starts the animation and gives coins and obstacles their step; types with spriteFlags bit 1
     * and actors without an animation are not drawn in the world.
     */
    void activate() {
        // With -1, setAnim only clears the counters and sets no frame.
        setAnim(anim);
        // a free actor without an animation still takes its sprite's box
        if (anim < 0 && eventIndex < 0 && GameScreen.spriteIndexes[typeIndex] >= 0) {
            setFrame(0);
        }
        // The depth key is the pixel y, so actors lower on screen get a larger key.
        drawOrder = anim < 0 || (GameScreen.spriteFlags[typeIndex] & 1) != 0 ? -1 : posY >> 8;
        if (typeIndex == COIN) {
            offX = GameScreen.scrollSpeed;
        }
        // an obstacle rolls towards the player faster than the ground scrolls
        if (typeIndex == OBSTACLE) {
            // Integer maths: a scrollSpeed of 2 gives 3, and 3 gives 4.
            offX = GameScreen.scrollSpeed * 3 / 2;
        }
    }

    SpriteFrame sprite() {
        return GameScreen.sprites[GameScreen.spriteIndexes[typeIndex]];
    }

    void setAnim(int anim) {
        this.anim = anim;
        animStep = 0;
        animTicks = 0;
        if (anim >= 0) {
            // partCoords[anim] lists the frame numbers of the animation, and the animation starts
            // on the first of them.
            setFrame(sprite().partCoords[anim][0]);
        }
    }

    void setFrame(int frame) {
        this.frame = frame;
        SpriteFrame sprite = sprite();
        // tileIndex holds two entries per frame; the first selects a group of four box values in
        // partOffsets.
        int group = sprite.tileIndex[frame * 2] * 4;
        for (int i = 0; i < 4; i++) {
            custom[28 + i] = sprite.partOffsets[group + i];
        }
        custom[23] = custom[30];
    }

    /**
     * Steps the animation; frameSizes holds ticks per frame.
     */
    void animate() {
        if (anim >= 0) {
            SpriteFrame sprite = sprite();
            // Example: with frameSizes[anim] 3 and four frames, the frame changes every third tick
            // and the fourth change wraps back to the first frame.
            if (++animTicks >= sprite.frameSizes[anim]) {
                animTicks = 0;
                animStep = (animStep + 1) % sprite.partCoords[anim].length;
                setFrame(sprite.partCoords[anim][animStep]);
            }
        }
    }

    /**
     * True while a running sequence moves the actor through tickLate.
     */
    boolean scripted() {
        // All three must hold: the actor is a member, a sequence tick is running and a group is
        // chosen.
        return slot >= 0 && GameScreen.sequenceTick >= 0 && GameScreen.sequenceGroup >= 0;
    }

    /**
     * The rules of each kind of actor. Free actors move by their step; the player ticks last, so
     * the others see where it stood after the previous tick.
     */
    void tick() {
        animate();
        // A sequence member only animates here; tickLate moves it.
        if (scripted()) {
            return;
        }
        Player2 player = GameScreen.player;
        // 16387 is 0x4003, the record's parameter at index 3; free actors use 0, since getAttr
        // needs a record.
        int param = eventIndex >= 0 ? getAttr((short) 16387) : 0;
        switch (typeIndex) {
            case ENEMY:
                // The strike is checked before touch, so an enemy in reach of a strike is defeated
                // before it can hurt the player on this tick.
                if (player.strike > 0 && player.reaches(this)) {
                    GameScreen.currentScores[2]++;
                    remove();
                    return;
                }
                // walks between the record's left and right bounds, slower in slow mode
                if (!GameScreen.slowMode || GameScreen.frameTicks % 3 == 0) {
                    // One pixel per tick, or one pixel every third frameTicks in slow mode.
                    posX += facing == 1 ? -256 : 256;
                }
                // 16392 (0x4008) is the record's right bound and 16390 (0x4006) its left, both in
                // pixels; at or past either one the enemy turns back.
                if (posX >> 8 >= getAttr((short) 16392)) {
                    facing = 1;
                } else if (posX >> 8 <= getAttr((short) 16390)) {
                    facing = 0;
                }
                if (touches()) {
                    player.hurt(10);
                }
                return;
            case LIFE:
                if (touches()) {
                    // param is the number of lives given, capped at 99.
                    Player2.lives = Math.min(99, Player2.lives + param);
                    // Setting score to 1 lights the HUD bar, and messageTimer 20 is how long until
                    // the HUD clears it.
                    Player2.score = 1;
                    GameScreen.messageTimer = 20;
                    GameScreen.repaintNeeded = true;
                    remove();
                }
                return;
            case ITEM:
                if (touches()) {
                    GameScreen.currentScores[3]++;
                    remove();
                }
                return;
            case CHECKPOINT:
                if (!hasFlag(FIRED) && touches()) {
                    orFlags(FIRED);
                    // 16388 and 16389 (0x4004, 0x4005) are x and y in the player's own record, so
                    // the saved state holds a restart point at the checkpoint.
                    player.setAttr((short) 16388, player.posX >> 8);
                    player.setAttr((short) 16389, player.posY >> 8);
                    GameScreen.saveLevelState();
                    GameScreen.showBanner(param);
                }
                return;
            case MESSAGE:
                if (!hasFlag(SHOWN) && touches()) {
                    orFlags(SHOWN);
                    // 16385 (0x4001) writes the flags into the record, so SHOWN outlives this
                    // actor until a checkpoint clears it.
                    setAttr((short) 16385, flags);
                    GameScreen.currentMessage = GameScreen.messageTable[param];
                    GameScreen.messageOverlay = true;
                    GameScreen.textOffset = 0;
                    messageLeft = 40;
                }
                return;
            case TRIGGER:
                if (!hasFlag(FIRED) && touches()) {
                    orFlags(FIRED);
                    // Writing FIRED into the record stops the trigger from starting its sequence
                    // again after a respawn.
                    setAttr((short) 16385, flags);
                    GameScreen.sequenceGroup = GameScreen.findGroup(eventIndex);
                    GameScreen.focusObject = eventIndex;
                    GameScreen.activeObject = this;
                    setFocused(true);
                }
                return;
            case EXIT:
                if (touches()) {
                    GameScreen.setScreen(19);
                }
                return;
            case SPARKLE:
                if (--speed < 0) {
                    remove();
                }
                return;
            case COIN:
                if (touches()) {
                    if (GameScreen.bonusMode) {
                        GameScreen.bonusCoins++;
                    } else {
                        Player2.lives = Math.min(99, Player2.lives + 1);
                    }
                    remove();
                    return;
                }
                // Coins and keys that are not touched fall through to the common step below.
                break;
            case KEY:
                if (touches()) {
                    if (GameScreen.bonusMode) {
                        GameScreen.bonusKeys++;
                    } else {
                        GameScreen.currentScores[3]++;
                    }
                    remove();
                    return;
                }
                break;
            case OBSTACLE:
                // phase 1 once it hit the player or went past; jumped over in the bonus run counts
                if (phase == 0 && touches()) {
                    phase = 1;
                    player.hurt(10);
                } else if (phase == 0 && posX < player.posX) {
                    phase = 1;
                    if (GameScreen.bonusMode && player.mode == 1) {
                        GameScreen.bonusStars++;
                    }
                }
                break;
            default:
                break;
        }
        // Only coins, keys, obstacles and types without a rule get here; the other kinds return
        // above and never take this step.
        posX += offX;
        posY += offY;
        // free actors of a compact level leave at the left edge
        if (GameScreen.compactLevel && eventIndex < 0 && posX < -32 << 8) {
            // The limit is (-32) << 8 = -8192, i.e. 32 px left of the map edge.
            remove();
        }
    }

    /**
     * Whether the collision boxes of this actor and the player overlap.
     */
    boolean touches() {
        // Fills both shared rectangles, overwriting whatever an earlier touches or reaches left in
        // them.
        fillBounds(1, rectA);
        GameScreen.player.fillBounds(1, scratchRect);
        return GameScreen.rectsOverlap(rectA, scratchRect);
    }

    /**
     * Takes the actor out of play; a record actor's record is marked gone so it stays down.
     */
    void remove() {
        if (eventIndex >= 0) {
            // flags | GONE goes to 0x4001, the record's flags, so flags set earlier such as FIRED
            // stay set as well.
            setAttr((short) 16385, flags | GONE);
        }
        // Releases the pool slot and clears the ids of the actor that releaseActor returns.
        GameScreen.releaseActor(id).recycle();
    }

    /**
     * A step of a running sequence; phase is the member's current keyframe. groupFrames holds
     * 8-byte keyframes: 0 the sequence tick it starts at, 1 and 2 the move per tick in pixels (x,
     * y), 3 an animation (-1 keeps), 4 facing (-1 keeps), 5 a message table index to show (-1
     * none, -2 clears the message), 6-7 unused.
     */
    void tickLate() {
        // groupFrames is indexed by group first, then by member slot.
        byte[] keys = GameScreen.groupFrames[GameScreen.sequenceGroup][slot];
        int tick = GameScreen.sequenceTick;
        // The phase moves at most one keyframe per tick, once the next keyframe's start tick has
        // come, so skipped keyframes catch up one tick at a time.
        if ((phase + 1) * 8 < keys.length && keys[(phase + 1) * 8] <= tick) {
            phase++;
        }
        int k = phase * 8;
        // An empty list, or a keyframe that has not started yet, leaves the member where it is.
        if (k >= keys.length || keys[k] > tick) {
            return;
        }
        // Animation, facing and message change only on the keyframe's first tick; the move below
        // repeats on every tick until the next keyframe starts.
        if (keys[k] == tick) {
            if (keys[k + 3] >= 0) {
                setAnim(keys[k + 3]);
            }
            if (keys[k + 4] >= 0) {
                facing = keys[k + 4];
            }
            if (keys[k + 5] >= 0) {
                GameScreen.currentMessage = GameScreen.messageTable[keys[k + 5]];
                // Sequence text is shown without the overlay that a message record uses.
                GameScreen.messageOverlay = false;
                GameScreen.textOffset = 0;
            } else if (keys[k + 5] == -2) {
                GameScreen.currentMessage = null;
            }
        }
        // Example: a keyframe starting at tick 10 with an x step of -1 moves the member 1 px left
        // on each tick from 10 until the next keyframe.
        posX += keys[k + 1] << 8;
        posY += keys[k + 2] << 8;
    }

    void finish() {
        if (this == GameScreen.collisionActor) {
            GameScreen.resolveCollision(0);
        }
    }

    void draw(Graphics g) {
        if (anim >= 0) {
            // World pixels minus the camera give screen pixels; facing 1 draws the sprite
            // mirrored.
            sprite().drawSprite(frame, (posX >> 8) - GameScreen.cameraX, (posY >> 8) - GameScreen.cameraY, facing == 1);
        }
    }

    /**
     * The collision box in world pixels: the frame's box at the position, or the record's bounds
     * for an actor without an animation.
     */
    void fillBounds(int mode, short[] rect) {
        // A record actor without an animation has no frame box, so the record's bounds at indexes
        // 6-9 are used instead.
        if (anim < 0 && eventIndex >= 0) {
            GameScreen.readBounds(eventIndex, rect);
            return;
        }
        for (int i = 0; i < 4; i++) {
            // Even indexes (left, right) take x and odd ones (top, bottom) take y; posX 24 px with
            // custom[28] -5 gives a left edge of 19.
            rect[i] = (short) (((i & 1) == 0 ? posX : posY) >> 8);
            rect[i] += custom[28 + i];
        }
    }

    /**
     * One bit per tile code that applyTileEffects reports for this actor.
     */
    int collisionFlags() {
        // A plain actor asks for no tile codes.
        return 0;
    }

    void setState(int state) {
        nextState = state;
    }

    void commit() {
        mode = nextState;
        phase = 0;
    }

    /**
     * The letterbox closes while the actor leads a sequence and opens after.
     */
    void setFocused(boolean focused) {
        // -1 closes the bars and 1 opens them.
        GameScreen.letterboxDir = focused ? -1 : 1;
        GameScreen.showLetterboxIcon = focused;
    }

    /**
     * Ids with 0x4000 address the event record (low byte the slot), others custom.
     */
    int getAttr(short field) {
        // Record fields need eventIndex >= 0, since it indexes objOffsets; 0x4005 on a record at
        // offset 40 reads eventData[45].
        if ((field & 0x4000) != 0) {
            return GameScreen.eventData[(field & 0xff) + GameScreen.objOffsets[eventIndex]];
        }
        // Other ids pick custom[id & 0xff], so 23 reads custom[23].
        return custom[field & 0xff];
    }

    void setAttr(short field, int value) {
        if ((field & 0x4000) == 0) {
            // The value is cast to short, so anything outside that range wraps.
            custom[field & 0xff] = (short) value;
        } else if (eventIndex >= 0) {
            GameScreen.writeField(eventIndex, field, value);
        }
    }

    boolean hasFlag(int mask) {
        return (flags & mask) != 0;
    }

    void orFlags(int mask) {
        flags |= mask;
    }

    void clearFlags(int mask) {
        flags &= ~mask;
    }
}
