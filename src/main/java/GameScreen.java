/*
 * Runs a MIDP game on one Canvas: a worker thread started by startGame repaints about every 80 ms,
 * and paint samples input once, then dispatches on the static state number to draw and update the
 * active screen, with setScreen as the one place that switches screens and settles scores. Assets
 * are streamed from indexed resource files in small steps (loadStep, loadStepFor, loadStoryStep),
 * so a progress bar can be drawn between calls. During play stepWorld spawns and releases actors
 * from a fixed pool of 50 against the level's event records, ticks them and any cutscene group,
 * and moves the camera, while drawWorld paints a wrapping tile back buffer and then the actors in
 * draw order. Progress goes to a record store, sounds play as MIDI players, and packed images are
 * rebuilt into PNG bytes before Image.createImage.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.TiledLayer;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

public final class GameScreen extends Canvas implements Runnable {
    /**
     * Current screen id, changed only through setScreen; it starts at 1 so the first paint loads
     * the base assets and then moves on to the intro screen 0.
     */
    static int state = 1;
    static int levelIndex;
    static boolean showLetterbox;
    static int frameCounter;
    static boolean quitRequested;
    static boolean paused;
    static int gameMode;
    static int tryCount;
    /**
     * Start time of the run in milliseconds rather than a duration: elapsed play time is now minus
     * this value, and each pause adds its length here so paused time is not counted. For example,
     * a start at 10,000 and a pause from 20,000 to 25,000 make it 15,000, so at 30,000 the run
     * shows 15 s.
     */
    static long playedMillis;
    /**
     * Moment the canvas was hidden or the pause screen 11 was entered; showNotify and setScreen
     * add the time since then to playedMillis.
     */
    static long pauseStartMillis;
    /**
     * Result rows of a normal level: 0 tries, 1 health lost, 2 and 3 counters that checkpoints
     * save and restore, 4 lives, 5 seconds played, and 6 the weighted total built in setScreen.
     */
    static int[] currentScores = new int[7];
    /**
     * Points per unit for currentScores rows 0 to 5; the entry for row 5 is skipped because time
     * is scored by timeBonus instead.
     */
    static final int[] scoreWeights = {-100, -5, 50, 100, 10, -1};
    /**
     * Best total per level index, saved with the progress record; totalScore is kept equal to
     * their sum.
     */
    static int[] highScores;
    static int totalScore;
    /**
     * Bonus-run rows: 0 coins, 1 keys, 2 lives, 3 seconds played, and 4 the weighted total.
     */
    static int[] lastRunResults = new int[5];
    /**
     * Weights for lastRunResults rows 0 to 3. For example 12 coins, 3 keys, 2 lives and 95 s give
     * 120 + 60 + 20 + 95 = 295.
     */
    static final int[] resultWeights = {10, 20, 10, 1};
    /**
     * Best bonus total for runs on the last level index; bestScore holds the best for any other
     * index.
     */
    static int bestMultiScore;
    static int bestScore;
    static boolean returnRequested;
    /**
     * Requests a redraw of the 24 px HUD strip; drawHud clears it again once nothing is blinking
     * and slow mode is off.
     */
    static boolean repaintNeeded = false;
    static int blinkPhase = 0;
    static int animTimer = 0;
    static int flashStep = 0;
    static int messageTimer = 0;
    static GameObject hudPanel;

    /**
     * Each menu list holds indexes into strings, and the same numbers are the choice ids
     * handleMenuChoice switches on.
     */
    static final int[] pauseItems = {9, 10, 11, 7, 8, 5, 6};
    static final int[] fullMenuItems = {0, 1, 2, 3, 4, 5, 6};
    static final int[] shortMenuItems = {0, 2, 3, 4, 5, 6};
    static final int[] confirmItems = {16, 17};
    static final int[] optionItems = {7, 8};
    /**
     * Positions of '0', 'A' and 'a' in the glyph order, so drawFontText can map those ASCII ranges
     * by arithmetic instead of searching the string.
     */
    static final int digitBase = " !\"'&(),.0123456789:;?@ABCDEFGHIJKLMNOPQRSTUVWXYZ_`|%abcdefghijklmnopqrstuvwxyz/-\u00e0\u00e1\u00e2\u00e3\u00e4\u00e8\u00e9\u00ea\u00ec\u00ed\u00ee\u00f2\u00f3\u00f4\u00f5\u00f6\u00f9\u00fa\u00fb\u00fc\u00c4\u00d6\u00dc\u00df\u00a1\u00bf\u00e7\u00ce\u00c8\u00c0\u00c9\u00d3\u00c3\u00f1\u00c7\u00ef#~$"
            .indexOf('0');
    static final int upperBase = " !\"'&(),.0123456789:;?@ABCDEFGHIJKLMNOPQRSTUVWXYZ_`|%abcdefghijklmnopqrstuvwxyz/-\u00e0\u00e1\u00e2\u00e3\u00e4\u00e8\u00e9\u00ea\u00ec\u00ed\u00ee\u00f2\u00f3\u00f4\u00f5\u00f6\u00f9\u00fa\u00fb\u00fc\u00c4\u00d6\u00dc\u00df\u00a1\u00bf\u00e7\u00ce\u00c8\u00c0\u00c9\u00d3\u00c3\u00f1\u00c7\u00ef#~$"
            .indexOf('A');
    static final int lowerBase = " !\"'&(),.0123456789:;?@ABCDEFGHIJKLMNOPQRSTUVWXYZ_`|%abcdefghijklmnopqrstuvwxyz/-\u00e0\u00e1\u00e2\u00e3\u00e4\u00e8\u00e9\u00ea\u00ec\u00ed\u00ee\u00f2\u00f3\u00f4\u00f5\u00f6\u00f9\u00fa\u00fb\u00fc\u00c4\u00d6\u00dc\u00df\u00a1\u00bf\u00e7\u00ce\u00c8\u00c0\u00c9\u00d3\u00c3\u00f1\u00c7\u00ef#~$"
            .indexOf('a');
    /**
     * Glyphs per font variant; variant v uses glyph ids starting at v times this length.
     */
    static final int charSetLength = " !\"'&(),.0123456789:;?@ABCDEFGHIJKLMNOPQRSTUVWXYZ_`|%abcdefghijklmnopqrstuvwxyz/-\u00e0\u00e1\u00e2\u00e3\u00e4\u00e8\u00e9\u00ea\u00ec\u00ed\u00ee\u00f2\u00f3\u00f4\u00f5\u00f6\u00f9\u00fa\u00fb\u00fc\u00c4\u00d6\u00dc\u00df\u00a1\u00bf\u00e7\u00ce\u00c8\u00c0\u00c9\u00d3\u00c3\u00f1\u00c7\u00ef#~$"
            .length();

    /**
     * Character offset where the current story page or message starts drawing.
     */
    static int textOffset;
    /**
     * Set by drawText to the start of the first line it did not reach, or -1 when the whole text
     * was used.
     */
    static int textEnd;
    static int fontVariant;
    /**
     * Glyph ids of one line while drawFontText measures it; its 50 entries cap the length of a
     * drawn line.
     */
    static short[] glyphBuffer = new short[50];
    static int menuCursor;
    /**
     * Toggled between 0 and 2 each time drawSelectedItem runs.
     */
    static int blinkFlip;
    static String currentMessage;
    static int messageType;
    static Image bannerImage;
    /**
     * Gets "h" appended on each hideNotify and "s" on each showNotify.
     */
    public static String lifecycleLog = "n: ";
    // key sequence (7, 9, 7, 9) that toggles the full menu and level list
    final int[] cheatSequence = {256, 512, 256, 512};
    /**
     * How many keys of cheatSequence have been matched in order so far.
     */
    static int cheatStep;
    static Graphics backGraphics;
    /**
     * Set while paint runs so a nested call returns at once.
     */
    static boolean painting;
    static int storyPage;
    static boolean messageOverlay;
    static boolean overlayDrawn;
    static int lastScreen;
    static int helpPage;
    /**
     * Shared by screens 12 and 19: while true they show a confirmation prompt before acting.
     */
    static boolean confirmFlag;
    /**
     * Growth step of the letterbox bars; drawLetterbox adds 2 per frame while letterboxDir is -1,
     * subtracts 1 while it is 1, and resets to 0 otherwise.
     */
    static int letterboxStep;
    static int letterboxDir;
    static boolean showLetterboxIcon;
    /**
     * drawRainbowBar draws these colour runs with the widths in rainbowWidths, which add up to 88
     * px, once forwards and once mirrored, 176 px in all.
     */
    static final int[] rainbowColors = {0, 2893585, 4472090, 6708007, 8944180, 10325052, 11772228, 13349964, 14271059, 16638816};
    static final int[] rainbowWidths = {20, 9, 5, 12, 5, 5, 6, 5, 4, 17};
    static Random random;
    static DataInputStream input;
    /**
     * Percent counter of whichever loader runs; each loader treats ranges of it as stages, so it
     * is also the stage cursor and must be reset to 0 before a new load starts.
     */
    static int loadProgress;
    /**
     * Item counter within the current loading stage; readResourceIndex resets it to 0.
     */
    static int loadIndex;
    /**
     * Bytes of resource data already consumed after the index, so a skip to a later resource can
     * be made relative to the stream position.
     */
    static int loadOffset;
    static int resourceCount;
    /**
     * Start of each resource counted from the end of the index, plus one extra entry for the end
     * of the last, so resource i spans offsets[i] to offsets[i + 1].
     */
    static int[] resourceOffsets;
    static String[] strings;
    static SpriteFrame[] sprites;
    static Image[][] frameImages;
    static Image[] splashImages;
    static AnimCache[] spriteAnims;
    /**
     * For each level, the index of its map resource.
     */
    static byte[] levelMaps;
    /**
     * Maps a fixed role number to a sprite slot; for example role 10 is the sprite drawHud and
     * drawLevelButtons draw from.
     */
    static byte[] spriteIndexes;
    static byte[] spriteFlags;
    /**
     * Per-type flags; stepWorld checks bit 0x10 to pick the actor that gets terrain collision.
     */
    static byte[] tileFlags;
    static int levelCount;
    static int spriteCount;
    static int firstLevelSprite;
    /**
     * Per level, one bit for each sprite slot the level needs, tested as 1 << slot.
     */
    static int[] levelMask;
    static AnimCache fontRenderer;
    /**
     * Read from the resource at /c: 33 entries used by lookupAtan and 65 each for the quarter-turn
     * lookups of cosScaled and sinScaled, scaled by 4096.
     */
    static short[] tanTable = new short[33];
    static short[] cosTable = new short[65];
    static short[] sinTable = new short[65];
    /**
     * currentKeys is the mask held this frame, pressedKeys the bits that went down this frame, and
     * repeatKeys a quick second press of the same keys.
     */
    static int currentKeys;
    static int pressedKeys;
    static int repeatKeys;
    static int lastPressed;
    static int repeatTimer;
    /**
     * Live key mask, changed on the event thread by keyPressed and keyReleased.
     */
    static int keyState;
    /**
     * Ring buffer of key-state snapshots from the event callbacks to paint; one slot always stays
     * empty, so at most five snapshots wait.
     */
    private static int[] keyQueue = new int[6];
    private static int keyQueueTail;
    private static int keyQueueHead;
    /**
     * When false, drawBackground only clears the play area to black.
     */
    static boolean renderEnabled;
    /**
     * Forces the next refreshLayers call from stepWorld to redraw the whole back buffer.
     */
    static boolean viewportDirty;
    /**
     * Tile rectangle currently held in the back buffer, compared with the camera to find the
     * strips that still need drawing.
     */
    static int drawnTileLeft;
    static int drawnTileRight;
    static int drawnTileTop;
    static int drawnTileBottom;
    /**
     * The back buffer is 144 by 168 px, exactly 18 by 21 tiles, a little larger than the 132 by
     * 152 play view, and is used as a surface that wraps in both directions.
     */
    static int bufferWidth;
    static int bufferHeight;
    static Image backBuffer;
    static Graphics bufferGraphics;
    static int layerCount;
    static int[] layerTileWidths;
    static int[] layerTileHeights;
    static int[] layerPixelWidths;
    static int[] layerPixelHeights;
    static byte[][] layerData;
    /**
     * Tiles per row in each layer's tile image, used to find a tile's source rectangle.
     */
    static int[] tilesPerRow;
    /**
     * Tile image resource of each layer; layers with the same source share one image, as
     * findSharedLayer decides.
     */
    static int[] layerSource;
    static byte[][] rawLayerBytes;
    static Image[] tileImages;
    static Image[][] tileImageSets;
    static AnimCache[] tileSetObjects;
    static TiledLayer[] tiledLayers;
    static boolean useTileSets;
    /**
     * Top-left corner of the view in world pixels.
     */
    static int cameraX;
    static int cameraY;
    /**
     * The camera view as left, top, right, bottom, the rectangle layout every rect helper here
     * uses.
     */
    static short[] viewRect = new short[4];
    /**
     * Fixed actor objects, with slot 0 always the Player2 instance; poolNext and poolPrev link
     * every slot into either the active list from poolHead or the free list from poolFree.
     */
    static GameObject[] actorPool = new GameObject[50];
    static int[] poolNext = new int[50];
    static int[] poolPrev = new int[50];
    static int poolHead;
    static int poolFree;
    /**
     * Links of the draw-order list drawWorld builds each frame; sortCursor also holds the saved
     * next slot while stepWorld ticks actors.
     */
    static int[] sortNext = new int[50];
    static int sortCursor;
    static int startX;
    static int fastSeconds;
    static int slowSeconds;
    static int objectCount;
    /**
     * Level script records packed as shorts; record i starts at objOffsets[i], word 1 holds its
     * flags and words 6 to 9 the bounds read by readBounds.
     */
    static short[] eventData;
    static short[] objOffsets;
    /**
     * Pool slot of the actor spawned for each record, or -1 when it is not in play.
     */
    static short[] objSlots;
    /**
     * Coarse cell mask of each record's bounds from tileMask, used to skip most overlap tests.
     */
    static long[] objMasks;
    static String[] messageTable;
    static int storyId;
    static byte[] messageBytes;
    /**
     * Record index that is spawned as the player.
     */
    static int playerRecord;
    static Player2 player;
    static boolean cheatUnlocked;
    static int frameTicks;
    static int hudY;
    static boolean bonusMode;
    static int timeRemaining;
    static int bonusTicks;
    static int bonusCoins;
    static int bonusStars;
    static int bonusKeys;
    static int bonusTimeLimit;
    static int bonusExtra;
    /**
     * Records as of the last checkpoint; eventSnapshot holds them as loaded, for full restarts.
     * Both have 4000 entries, so eventData must not be longer.
     */
    static short[] eventBackup;
    static short[] eventSnapshot;
    /**
     * Checkpoint scalars: 0 to 10 hold compact-level scroll state and 20 to 23 the score counters
     * and lives.
     */
    static short[] checkpointValues;
    static int messageIndex;
    static int messageTicks;
    /**
     * Screen shake: drawWorld offsets the world by shakeAmplitude until shakeCounter runs out.
     */
    static boolean shaking;
    static int shakeCounter;
    static int shakeAmplitude;
    /**
     * World point the camera centres on; updateCamera places it 66 px from the left and 76 px from
     * the top of the view.
     */
    static int cameraTargetX;
    static int cameraTargetY;
    /**
     * Cutscene group index, or -1; sequenceTick stays -1 until startSequence runs and then counts
     * up to that group's groupLengths entry.
     */
    static int sequenceGroup;
    static int sequenceTick;
    static int objTicks;
    static int groupCount;
    /**
     * Cutscene groups from the level script: length in ticks, member record ids, and per member 8
     * bytes for each frame.
     */
    static short[] groupLengths;
    static byte[] groupSizes;
    static short[][] groupMembers;
    static byte[][][] groupFrames;
    /**
     * Record index whose actor endSequence unfocuses, or -1.
     */
    static int focusObject;
    static GameObject activeObject;
    static boolean frozen;
    static boolean slowMode;
    static int slowTicks;
    /**
     * Set from the first map byte; compact levels scroll sideways on TiledLayer strips with a
     * fixed camera, the others use the wrapping back buffer and a free camera.
     */
    static boolean compactLevel;
    static int cycleCount;
    /**
     * Six bytes per entry: the low 4 bits of byte 0 name the layer whose width is the segment
     * length and bit 0x80 marks a checkpoint, byte 4 is a coin lane and byte 5 an obstacle row,
     * each negative for none.
     */
    static byte[] scrollData;
    static int scrollHead;
    static int scrollTail;
    static int headX;
    static int tailX;
    static int obstacleIndex;
    static int obstacleX;
    static int itemIndex;
    static int itemX;
    static int finishLeft;
    static int finishRight;
    /**
     * Speed in 8.8 fixed-point pixels per step; -1024 moves everything 4 px left each step.
     */
    static int scrollSpeed;
    /**
     * Coin lane tables indexed by byte 4 of a scroll entry: the starting row and the vertical
     * slope.
     */
    static final int[] coinRows;
    static final int[] coinSlopes;
    static boolean[] layerVisible;
    static int[] layerOffsetX;
    static int[] layerOffsetY;
    static int[] layerSpeedX;
    /**
     * Per segment layer, the y that checkCollision compares an actor's top edge with.
     */
    static int[] layerHeights;
    static int[] layerSpeeds;
    static int actorCount;
    /**
     * Actor that resolveCollision pushes out of tiles, picked during stepWorld.
     */
    static GameObject collisionActor;
    /**
     * Particle state for drawParticles: remaining ticks and an 8.8 direction per particle;
     * particlesReady is 0 until they are first seeded.
     */
    static int[] particleTicks;
    static int[] particleX;
    static int[] particleY;
    static int particlesReady;
    /**
     * Number of levels unlocked in the level list; selectedLevel is the level to preselect.
     */
    static int maxLevel;
    static int selectedLevel;
    static boolean soundOn;
    static boolean musicOn;
    /**
     * One player per sound id; musicIndex and soundIndex hold the id playing on the music and
     * effect channels, or -1.
     */
    static Player[] musicPlayers;
    static int soundIndex;
    static int musicIndex;
    /**
     * Raw MIDI bytes per sound id, ten slots.
     */
    static byte[][] musicData;
    static InputStream musicStream;
    /**
     * Fields of the packed-image header and sizes derived from it, shared by the steps that
     * rebuild PNG bytes, with codecPos as the write position in pngBuffer; being static, only one
     * image can be rebuilt at a time.
     */
    static int codecWidth;
    static int codecHeight;
    static int codecBitDepth;
    static int codecPaletteLength;
    static int codecHasAlpha;
    static int codecDataLength;
    static int codecAlphaChunkLength;
    static int codecBufferLength;
    static int codecTrailerPos;
    static int codecPos;
    /**
     * CRC table, built on first use by buildCrcTable.
     */
    static int[] crcTable;
    static byte[] pngBuffer;

    static {
        // Slot 0 of the pool is permanently the Player2 object; every other slot gets its index as
        // id.
        actorPool[0] = player = new Player2();
        for (int i = 1; i < 50; i++) {
            actorPool[i] = new GameObject();
            actorPool[i].id = i;
        }
        renderEnabled = true;
        // The back buffer is created once at class load and kept for the whole run.
        createBackBuffer();
        eventBackup = new short[4000];
        eventSnapshot = new short[4000];
        checkpointValues = new short[32];
        shaking = false;
        shakeCounter = 0;
        shakeAmplitude = 4;
        cameraTargetX = 66;
        cameraTargetY = 76;
        coinRows = new int[]{0, 0, 1, 1, 2, 2, 1};
        coinSlopes = new int[]{0, 1, 0, 1, 0, -1, -1};
        particleTicks = new int[30];
        particleX = new int[30];
        particleY = new int[30];
        particlesReady = 0;
        musicData = new byte[10][];
        codecWidth = 0;
        codecHeight = 0;
        codecBitDepth = 0;
        codecPaletteLength = 0;
        codecHasAlpha = 0;
        codecDataLength = 0;
        codecAlphaChunkLength = 0;
        codecBufferLength = 0;
        codecTrailerPos = 0;
        codecPos = 0;
        pngBuffer = null;
    }

    /**
     * Starts the worker thread that runs the frame loop; loadProgress is reset so the first
     * loading screen begins at its first stage.
     */
    final void startGame() {
        setFullScreenMode(false);
        loadProgress = 0;
        new Thread(this).start();
    }

    /**
     * Exit in two phases: the first call only raises quitRequested, which ends the loop in run,
     * and run then calls this again, so notifyDestroyed happens on the worker thread after the
     * last frame.
     */
    final void exitGame() {
        if (!quitRequested) {
            quitRequested = true;
            return;
        }
        CMidlet.midlet.notifyDestroyed();
    }

    /**
     * Marks the canvas hidden so run stops repainting, and remembers when, so showNotify can leave
     * the hidden time out of the play clock.
     */
    protected final void hideNotify() {
        lifecycleLog = lifecycleLog + "h";
        paused = true;
        pauseStartMillis = System.currentTimeMillis();
    }

    /**
     * Gives the hidden time back to the play clock, clears keys held across the interruption, and
     * drops from play (screen 10) into the pause menu.
     */
    protected final void showNotify() {
        lifecycleLog = lifecycleLog + "s";
        paused = false;
        repaintNeeded = true;
        playedMillis += System.currentTimeMillis() - pauseStartMillis;
        resetInput();
        if (state == 10) {
            setScreen(11);
        }
    }

    /**
     * Frame loop: paints synchronously through serviceRepaints, then yields until 80 ms have
     * passed since the frame started.
     */
    public final void run() {
        long frameStart = System.currentTimeMillis();
        while (!quitRequested) {
            if (!paused) {
                repaint();
                serviceRepaints();
            }
            // On the level loading screen the frame start is moved 75 ms back, so only about 5 ms
            // pass between loading steps.
            if (state == 9) {
                frameStart = System.currentTimeMillis() + 5L - 80L;
            }
            // The second test ends the wait if the clock goes backwards, which would otherwise
            // stall the loop.
            while (System.currentTimeMillis() - frameStart < 80L
                    && System.currentTimeMillis() >= frameStart) {
                Thread.yield();
            }
            frameStart = System.currentTimeMillis();
        }
        // Second exitGame call, which now destroys the MIDlet.
        exitGame();
    }

    /**
     * Switches screens and handles what leaving and entering need: menu music stops when leaving
     * 7, pause time is counted around 11, and entering the results screen 19 computes and saves
     * the run's scores.
     */
    static final void setScreen(int screen) {
        if (state == 7) {
            stopSound(5);
        }
        frameCounter = 0;
        // The cursor survives trips to and from the quit prompt 3, so the menu position is kept.
        if (screen != 3 && state != 3) {
            menuCursor = 0;
        }
        // A request for the pause menu while on the game-over screen is ignored; frameCounter and
        // menuCursor have already been reset by then.
        if (state == 24 && screen == 11) {
            return;
        }
        if (state == 11) {
            playedMillis += System.currentTimeMillis() - pauseStartMillis;
        }
        if (screen == 11) {
            pauseStartMillis = System.currentTimeMillis();
        }
        // In bonus mode running out of time leads to the results instead of the game-over screen,
        // and returnRequested makes the play screen unload the level.
        if (bonusMode && screen == 24) {
            screen = 19;
            returnRequested = true;
        }
        if (screen == 19) {
            if (bonusMode) {
                lastRunResults[0] = bonusCoins;
                lastRunResults[1] = bonusKeys;
                lastRunResults[2] = Player2.lives;
                // playedMillis is the shifted start time, so this difference is play time without
                // pauses.
                lastRunResults[3] = (int) ((System.currentTimeMillis() - playedMillis) / 1000L);
                lastRunResults[4] = 0;
                for (int i = 0; i < 4; i++) {
                    lastRunResults[4] += lastRunResults[i] * resultWeights[i];
                }
                // Bonus totals are kept per kind of run: the last level index has its own best.
                if (levelIndex == levelCount - 1) {
                    if (bestMultiScore < lastRunResults[4]) {
                        bestMultiScore = lastRunResults[4];
                        saveRecords();
                    }
                } else if (bestScore < lastRunResults[4]) {
                    bestScore = lastRunResults[4];
                    saveRecords();
                }
            } else {
                // Row 5 (time) is scored by timeBonus instead of its weight, and row 6 holds the
                // total. For example, rows 0-4 of 1, 20, 3, 2, 5 with a time under fastSeconds give
                // -100 - 100 + 150 + 200 + 50 + 5000 = 5200.
                currentScores[0] = tryCount;
                currentScores[1] = Player2.maxHealth - player.health;
                currentScores[4] = Player2.lives;
                currentScores[5] = (int) ((System.currentTimeMillis() - playedMillis) / 1000L);
                currentScores[6] = 0;
                for (int i = 0; i < 6; i++) {
                    if (i != 5) {
                        currentScores[6] += currentScores[i] * scoreWeights[i];
                    }
                }
                currentScores[6] += timeBonus(currentScores[5]);
                // Only an improved level total is saved, and totalScore grows by the improvement
                // so it stays the sum of highScores.
                if (highScores[levelIndex] < currentScores[6]) {
                    totalScore += currentScores[6] - highScores[levelIndex];
                    highScores[levelIndex] = currentScores[6];
                    saveRecords();
                }
            }
        }
        state = screen;
        // Entering the loading screen for a normal level remembers it as the level to preselect
        // and saves progress.
        if (state == 9 && !bonusMode) {
            selectedLevel = levelIndex;
            saveRecords();
        }
    }

    /**
     * Under fastSeconds gives 5000, over slowSeconds gives 2000, and anything from fastSeconds to
     * slowSeconds inclusive gives 3000.
     */
    static final int timeBonus(int seconds) {
        if (seconds < fastSeconds) {
            return 5000;
        }
        if (seconds > slowSeconds) {
            return 2000;
        }
        return 3000;
    }

    /**
     * Rectangles are left, top, right, bottom. Edges that only touch do not count, and a rectangle
     * with zero width never overlaps anything.
     */
    static final boolean rectsOverlap(short[] a, short[] b) {
        if (a[0] != a[2] && b[0] != b[2] && a[0] < b[2] && a[2] > b[0] && a[1] < b[3] && a[3] > b[1]) {
            return true;
        }
        return false;
    }

    /**
     * Grows target to the bounding box of both rectangles.
     */
    static final void unionRect(short[] target, short[] other) {
        target[0] = target[0] < other[0] ? target[0] : other[0];
        target[1] = target[1] < other[1] ? target[1] : other[1];
        target[2] = target[2] > other[2] ? target[2] : other[2];
        target[3] = target[3] > other[3] ? target[3] : other[3];
    }

    static final void offsetRect(short[] rect, int dx, int dy) {
        rect[0] += dx;
        rect[2] += dx;
        rect[1] += dy;
        rect[3] += dy;
    }

    /**
     * Points on the edges count as inside.
     */
    static final boolean rectContains(short[] rect, int x, int y) {
        if (rect[0] <= x && rect[2] >= x && rect[1] <= y && rect[3] >= y) {
            return true;
        }
        return false;
    }

    /**
     * Octagonal distance estimate, max + 3/8 of min, written as ax + ay minus 5/8 of min. For (30,
     * 40) it gives 70 - 15 - 7 + 3 = 51 against a true 50; for (3, 4) the shifts round to 6.
     */
    static final int approxDistance(int dx, int dy) {
        int ax = dx >= 0 ? dx : -dx;
        int ay = dy >= 0 ? dy : -dy;
        int min = ax > ay ? ay : ax;
        return ax + ay - (min >> 1) - (min >> 2) + (min >> 3);
    }

    // walks the line in steps and fails on any blocking tile (10)
    static final boolean hasLineOfSight(int x1, int y1, int x2, int y2) {
        int dx = x2 - x1;
        int dy = y2 - y1;
        int steps;
        // Samples twice per 8 px tile along the longer axis, at least once, in 8.8 fixed point.
        // From (0, 0) to (32, 8) that is 8 samples 4 px apart in x and 1 px in y, the last exactly
        // on the target.
        int count = (steps = Math.max(Math.abs(dx / 8), Math.abs(dy / 8)) << 1) < 1 ? 1 : steps;
        int stepX = (dx << 8) / count;
        int stepY = (dy << 8) / count;
        int x = x1 << 8;
        int y = y1 << 8;
        for (int i = 0; i < count; i++) {
            x += stepX;
            y += stepY;
            // Tile coordinates are pixels divided by 8; the start point itself is never tested.
            if (10 == GameObject.tileAt((x >> 8) / 8, (y >> 8) / 8)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Draws the 24 px strip at the top. The bars and lives are only redrawn when repaintNeeded or
     * slow mode asks for it, while the animated sprite at the end is drawn on every call; compact
     * and bonus levels request a redraw each frame.
     */
    final void drawHud(Graphics graphics) {
        if (compactLevel) {
            repaintNeeded = true;
        }
        if (bonusMode) {
            repaintNeeded = true;
        }
        SpriteFrame hudSprite = sprites[spriteIndexes[10]];
        // A positive Player2.score is shown for messageTimer calls and then cleared, which forces
        // one more redraw.
        if (Player2.score > 0 && --messageTimer == 0) {
            Player2.score = 0;
            repaintNeeded = true;
        }
        if (repaintNeeded || slowMode) {
            graphics.setClip(0, 0, 132, 24);
            graphics.setColor(1143422);
            graphics.fillRect(6, 9, 96, 12);
            if (!slowMode) {
                if (bonusMode) {
                    int[] barColors;
                    // Picks one of three colours by thirds of the 300-step budget: 300 * 3 / 301
                    // is 2, so the index stays in 0..2. At 150 steps left it is 1 and the bar is
                    // 34 of 68 px.
                    int colorIndex = (barColors = new int[]{16711680, 16776960, 702413}).length * timeRemaining / 301;
                    graphics.setColor(0);
                    graphics.fillRect(21, 9, 68, 13);
                    graphics.setColor(barColors[colorIndex]);
                    graphics.fillRect(21, 9, 68 * timeRemaining / 300, 13);
                } else {
                    if (Player2.score > 0) {
                        graphics.setColor(702413);
                    } else {
                        graphics.setColor(1143422);
                    }
                    graphics.fillRect(6, 9, 96, 12);
                }
            } else {
                int flashColor;
                // In slow mode the bar flashes through four colours and falls back to the base
                // colour on the fifth call.
                switch (++flashStep) {
                    case 1:
                        flashColor = 702413;
                        break;
                    case 2:
                        flashColor = 3992063;
                        break;
                    case 3:
                        flashColor = 7274495;
                        break;
                    case 4:
                        flashColor = 16777215;
                        break;
                    default:
                        flashStep = 0;
                        flashColor = 1143422;
                        break;
                }
                graphics.setColor(flashColor);
                // The bar shrinks as slow mode runs out: 67 px at slowTicks 0, 33 px at 30.
                int barWidth = (60 - slowTicks) * 68 / 60 - 1;
                graphics.fillRect(21, 9, barWidth, 13);
            }
            graphics.setColor(5384232);
            graphics.fillRect(26, 0, 63, 10);
            // Health is scaled to 63 px; a negative health still shows 1 px.
            int healthWidth = (player.health < 0 ? 1 : player.health) * 63 / Player2.maxHealth;
            if (blinkPhase % 2 == 0) {
                graphics.setColor(16672872);
            } else {
                graphics.setColor(16777215);
            }
            graphics.drawLine(26, 1, 26 + healthWidth, 1);
            if (blinkPhase % 2 == 0) {
                graphics.setColor(16711680);
            } else {
                graphics.setColor(16777215);
            }
            graphics.fillRect(26, 0, healthWidth, 10);
            hudSprite.drawSpriteAbsolute(9, 88, -24, false, true);
            int lives = Player2.lives;
            // Lives are drawn as two digits using frames 10 to 19, e.g. 7 lives draw frames 10 and
            // 17.
            hudSprite.drawSpriteAbsolute(10 + lives / 10, 88, -24, false, true);
            hudSprite.drawSpriteAbsolute(10 + lives % 10, 96, -24, false, true);
            // While hudPanel has this flag the health bar alternates colours for five calls, then
            // the flag is cleared; without it the HUD stops redrawing unless slow mode is on.
            if (hudPanel.hasFlag(1073758208)) {
                if (blinkPhase == 4) {
                    hudPanel.clearFlags(1073758208);
                    blinkPhase = 0;
                } else {
                    blinkPhase++;
                }
            } else if (!slowMode) {
                repaintNeeded = false;
            }
        }
        // Frame 2 is drawn while animTimer goes from 40 to 43, then frame 1 once and the count
        // restarts, so the sprite changes briefly about every 44 calls.
        if (animTimer > 42) {
            animTimer = 0;
            hudSprite.drawSpriteAbsolute(1, 88, -24, false, true);
        } else if (++animTimer >= 40) {
            hudSprite.drawSpriteAbsolute(2, 88, -24, false, true);
        }
        if (bonusMode) {
            hudSprite.drawSpriteAbsolute(20, 88, -24, false, true);
        }
    }

    /**
     * Creates a fresh HUD object and forces a full HUD redraw.
     */
    final void resetHud() {
        hudPanel = GameObject.create(10, 1, 22528, 0, false);
        blinkPhase = 0;
        repaintNeeded = true;
    }

    // draws up to maxLines lines; textEnd receives the next start offset or -1 at the end
    static final boolean drawText(String text, int start, int x, int y, int align, int maxLines, int lineWidth,
            boolean explicitBreaks, int variant, int palette) {
        // lineWidth counts characters. Without explicit breaks a line ends after the last space
        // within lineWidth; with them each '|' ends a line and is skipped. For "HELLO WORLD FOO"
        // at width 8 the lines are "HELLO ", "WORLD " and "FOO".
        fontVariant = variant;
        backGraphics.setClip(0, 0, 132, 176);
        fontRenderer.selectPalette(palette);
        int end = start;
        int length = text.length();
        for (; maxLines > 0; maxLines--) {
            if (explicitBreaks) {
                while (end < length && text.charAt(end) != '|') {
                    end++;
                }
            } else if ((end += lineWidth) < length) {
                while (end > start && text.charAt(end) != ' ') {
                    end--;
                }
                if (end > start) {
                    end++;
                }
            } else {
                end = length;
            }
            // Lines below the screen stop the drawing; lines at or above the top are skipped but
            // still use up text.
            if (y > 176) {
                return false;
            }
            if (y > 0) {
                drawFontText(text, start, end, x, y, align);
            }
            if (end == length) {
                textEnd = -1;
                if (y < 0) {
                    return true;
                }
                return false;
            }
            // Line height is 15 px on screen 6, otherwise 12 px for variant 0 and 10 px for the
            // others.
            if (state == 6) {
                y += 15;
            } else {
                y += variant == 0 ? 12 : 10;
            }
            if (explicitBreaks) {
                end++;
            }
            start = end;
        }
        // Returns true only when the next line position is above the top edge, so a caller
        // scrolling text up can tell it has gone out of view.
        textEnd = start;
        if (y < 0) {
            return true;
        }
        return false;
    }

    /**
     * Same line breaking as drawText without drawing, so callers can centre a block: 3 lines of 12
     * px start at (176 - 36) / 2 = 70.
     */
    static final int countLines(String text, int start, int lineWidth, boolean explicitBreaks) {
        int end = start;
        int length = text.length();
        int lines = 0;
        while (true) {
            if (explicitBreaks) {
                while (end < length && text.charAt(end) != '|') {
                    end++;
                }
            } else if ((end += lineWidth) < length) {
                while (end > start && text.charAt(end) != ' ') {
                    end--;
                }
                if (end > start) {
                    end++;
                }
            } else {
                end = length;
            }
            lines++;
            if (end == length) {
                return lines;
            }
            if (explicitBreaks) {
                end++;
            }
            start = end;
        }
    }

    /**
     * First pass maps characters to glyph ids and, unless align is left (4), sums their widths;
     * second pass draws. The align values follow the Graphics anchors: 8 right, 1 horizontal
     * centre, 4 left.
     */
    static final void drawFontText(String text, int start, int end, int x, int y, int align) {
        int drawX = x;
        int width = 0;
        for (int i = start; i < end; i++) {
            int glyph;
            char ch;
            if ((ch = text.charAt(i)) >= 'a' && ch <= 'z')
                glyph = ch - 'a' + lowerBase;
            else if (ch >= 'A' && ch <= 'Z')
                glyph = ch - 'A' + upperBase;
            else if (ch >= '0' && ch <= '9')
                glyph = ch - '0' + digitBase;
            else
                glyph = " !\"'&(),.0123456789:;?@ABCDEFGHIJKLMNOPQRSTUVWXYZ_`|%abcdefghijklmnopqrstuvwxyz/-\u00e0\u00e1\u00e2\u00e3\u00e4\u00e8\u00e9\u00ea\u00ec\u00ed\u00ee\u00f2\u00f3\u00f4\u00f5\u00f6\u00f9\u00fa\u00fb\u00fc\u00c4\u00d6\u00dc\u00df\u00a1\u00bf\u00e7\u00ce\u00c8\u00c0\u00c9\u00d3\u00c3\u00f1\u00c7\u00ef#~$"
                        .indexOf(ch);
            // Characters missing from the glyph string fall back to glyph 0, which the second pass
            // does not draw but still advances by its width.
            if (glyph < 0)
                glyph = 0;
            glyphBuffer[i - start] = (short) (glyph + fontVariant * charSetLength);
            if (glyph >= 0 && align != 4) {
                // sizes holds two entries per glyph, the first being the advance width; variants
                // above 0 add 1 px of spacing.
                width += fontRenderer.sizes[(glyph + fontVariant * charSetLength) * 2];
                if (fontVariant > 0)
                    width++;
            }
        }
        if (align == 8)
            drawX = x - width;
        else if (align == 1)
            drawX = x - width / 2;
        for (int i = start; i < end; i++) {
            short glyph;
            if ((glyph = glyphBuffer[i - start]) % charSetLength != 0) {
                // Anchor 36 is BOTTOM | LEFT, so y is the bottom of the line.
                fontRenderer.drawFrame(backGraphics, glyph, drawX, y, 0, 36);
            }
            if (glyph >= 0) {
                drawX += fontRenderer.sizes[glyph << 1];
                if (fontVariant > 0)
                    drawX++;
            }
        }
    }

    /**
     * Centres the list vertically in 12 px rows, e.g. 7 items give rows from y 70 to 142. The
     * selected item is wrapped in the '~' and '$' glyphs, and the two option items show the text
     * chosen by soundOn or musicOn.
     */
    final void drawMenuItems(int[] items) {
        int count = items.length;
        for (int i = 0; i < count; i++) {
            int y = (176 - count * 12) / 2 + (i + 2) * 12;
            String label = strings[items[i]];
            if (items == optionItems) {
                if (i == 0)
                    label = label + " : " + strings[soundOn ? 23 : 24];
                else
                    label = label + " : " + strings[musicOn ? 23 : 24];
            }
            if (menuCursor == i)
                drawText("~ " + label + " $", 0, 66, y, 1, 1, 23, false, 0, 0);
            else
                drawText(label, 0, 66, y, 1, 1, 23, false, 0, 0);
        }
    }

    /**
     * Left and right labels along the bottom edge, in font variant 1.
     */
    final void drawFooter(String left, String right) {
        drawText(left, 0, 0, 176, 4, 1, 27, false, 1, 0);
        drawText(right, 0, 132, 176, 8, 1, 27, false, 1, 0);
    }

    /**
     * Pause-menu form: only the selected item is shown, on one line at the bottom over the
     * letterbox, with the markers reversed.
     */
    final void drawSelectedItem(int[] items) {
        drawLetterbox();
        blinkFlip = 2 - blinkFlip;
        String label = strings[items[menuCursor]];
        if (items[menuCursor] == 7)
            label = label + " : " + strings[soundOn ? 23 : 24];
        if (items[menuCursor] == 8)
            label = label + " : " + strings[musicOn ? 23 : 24];
        drawText("$ " + label + " ~", 0, 66, 165, 1, 1, 23, false, 1, 0);
    }

    /**
     * Masks follow keyToMask: 5 is 1 | 4 and moves up, 10 is 2 | 8 and moves down, both wrapping
     * around count. Returns whether the cursor moved.
     */
    final boolean moveCursor(int count) {
        if (isPressed(5)) {
            menuCursor--;
            if (menuCursor < 0)
                menuCursor = count - 1;
            return true;
        }
        if (isPressed(10)) {
            menuCursor++;
            if (menuCursor >= count)
                menuCursor = 0;
            return true;
        }
        return false;
    }

    /**
     * Acts on the chosen string id when a key in mask 24576 (16384 | 8192) goes down.
     */
    final void handleMenuChoice(int choice) {
        if (isPressed(24576)) {
            playSound(6);
            // Stays -1 for the two toggles, which do not call setScreen; on the main menu the
            // count then reaches 1 again and the menu's frame-1 music check runs anew. The other
            // choices reset it through setScreen.
            frameCounter = -1;
            switch (choice) {
                case 0:
                    levelIndex = 0;
                    menuCursor = 0;
                    setScreen(21);
                    lastScreen = 7;
                    return;
                case 1:
                    menuCursor = selectedLevel;
                    setScreen(8);
                    return;
                case 2:
                    levelIndex = levelCount - 1;
                    menuCursor = 0;
                    // Bonus runs always use the last level index.
                    bonusMode = true;
                    setScreen(9);
                    return;
                case 3:
                    setScreen(18);
                    return;
                case 4:
                    setScreen(6);
                    return;
                case 5:
                    setScreen(22);
                    return;
                case 6:
                    setScreen(3);
                    return;
                case 7:
                    soundOn = !soundOn;
                    return;
                case 8:
                    musicOn = !musicOn;
                    break;
                case 9:
                    repaintNeeded = true;
                    setScreen(10);
                    return;
                case 10:
                    setScreen(27);
                    return;
                case 11:
                    // Makes screen 12 ask before restarting.
                    confirmFlag = true;
                    setScreen(12);
                    return;
                default:
                    break;
            }
        }
    }

    /**
     * Story page layouts by messageType; blinkPhase reveals one more line every 4 frames, up to 4
     * lines for types 1 and 2 and 3 for type 0.
     */
    final void drawMessageBox(int mode) {
        if (mode == 1) {
            drawFooter(strings[19], strings[25]);
            if (currentMessage != null) {
                blinkPhase++;
                if (messageType == 1) {
                    if (blinkPhase >= 16)
                        blinkPhase = 15;
                    drawText(currentMessage, textOffset, 34, 36, 4, blinkPhase / 4 + 1, 20, false, 1, 0);
                    drawRainbowBar(18, 15);
                    drawRainbowBar(78, 15);
                    drawRainbowBar(97, -15);
                    drawRainbowBar(157, -15);
                    return;
                }
                if (messageType == 2) {
                    if (blinkPhase >= 16)
                        blinkPhase = 15;
                    drawText(currentMessage, textOffset, 12, 115, 4, blinkPhase / 4 + 1, 20, false, 1, 0);
                    drawRainbowBar(18, 15);
                    drawRainbowBar(78, 15);
                    drawRainbowBar(97, -15);
                    drawRainbowBar(157, -15);
                    return;
                }
                if (messageType == 0) {
                    backGraphics.setClip(0, 0, 132, 176);
                    drawRainbowBar(17, -23);
                    // Type 0 shows bannerImage, top-centred at y 18, between two mirrored bars
                    // above and below it.
                    drawRainbowBar(18 + bannerImage.getHeight(), -23);
                    backGraphics.drawImage(bannerImage, 66, 18, 17);
                    if (blinkPhase >= 12)
                        blinkPhase = 11;
                    drawText(currentMessage, textOffset, 66, 125, 1, blinkPhase / 4 + 1, 23, false, 1, 0);
                }
            }
        }
    }

    /**
     * Runs once per frame from run. Input is sampled first so every screen sees the same
     * pressedKeys; any exception in a frame is swallowed so the loop keeps going, and painting is
     * cleared afterwards.
     */
    protected final void paint(Graphics graphics) {
        if (painting) {
            return;
        }
        painting = true;
        backGraphics = graphics;
        frameCounter++;
        updateInput();
        try {
            switch (state) {
                case 0: {
                    // Intro: one base-loading step per frame while, by frame count, a logo shows
                    // (1 to 19, with a 1.5 s sleep at 19), then text 28 (20 to 39), a second image
                    // (40 to 74) and text 29 (75 to 94), and finally the sound prompt.
                    fillBand(graphics, 0, 0, 176);
                    if (loadProgress < 100) {
                        loadProgress = loadStep();
                    }
                    if (frameCounter < 20) {
                        if (frameCounter == 1) {
                            Image image = Image.createImage("/logo.png");
                            fillBand(bufferGraphics, 0, 0, 176);
                            // Anchor 3 centres the image on the point; it is kept in the back
                            // buffer so later frames only copy it.
                            bufferGraphics.drawImage(image, 66, 88, 3);
                        }
                        graphics.drawImage(backBuffer, 0, 0, 20);
                        if (frameCounter == 19) {
                            Thread.sleep(1500L);
                        }
                        break;
                    }
                    if (frameCounter < 40) {
                        int lines = countLines(strings[28], 0, 27, true);
                        drawText(strings[28], 0, 66, (176 - lines * 12) / 2 + 20, 1, 20, 27, true, 1, 0);
                        break;
                    }
                    if (frameCounter < 75) {
                        if (frameCounter == 40) {
                            Image image = Image.createImage("/ubi.png");
                            fillBand(bufferGraphics, 0, 0, 176);
                            bufferGraphics.drawImage(image, 66, 88, 3);
                        }
                        graphics.drawImage(backBuffer, 0, 0, 20);
                        break;
                    }
                    if (frameCounter < 95) {
                        int lines = countLines(strings[29], 0, 23, true);
                        drawText(strings[29], 0, 66, (176 - lines * 12) / 2, 1, 20, 23, true, 1, 0);
                        break;
                    }
                    loadProgress = 0;
                    drawText(strings[30], 0, 66, 88, 1, 20, 23, false, 1, 0);
                    drawFooter(strings[24], strings[23]);
                    // Mask 24576 turns sound and music on, mask 4096 turns them off; both go to
                    // the title screen 26.
                    if (isPressed(24576)) {
                        soundOn = true;
                        musicOn = true;
                        setScreen(26);
                        reloadSprites(200);
                        break;
                    }
                    if (isPressed(4096)) {
                        soundOn = false;
                        musicOn = false;
                        setScreen(26);
                        reloadSprites(200);
                    }
                    break;
                }
                case 1:
                    // Initial state: strings, font, splash images and sounds load in one go before
                    // the intro starts.
                    loadGameAssets();
                    loadSounds();
                    setScreen(0);
                    frameCounter = 0;
                    break;
                case 3:
                    // Quit prompt; its backdrop depends on whether it was opened from the main
                    // menu or from play. Mask 8192 quits, 4096 returns to lastScreen.
                    if (lastScreen == 7) {
                        graphics.setClip(0, 0, 132, 176);
                        graphics.drawImage(splashImages[1], 0, 0, 20);
                        drawText(strings[33], 0, 66, 88, 1, 1, 23, false, 1, 0);
                    } else {
                        drawWorld(graphics);
                        drawHud(graphics);
                        drawLetterbox();
                        drawText(strings[33], 0, 66, 164, 1, 1, 23, false, 1, 0);
                    }
                    drawFooter(strings[24], strings[23]);
                    if (isPressed(8192)) {
                        fillBand(graphics, 0, 0, 176);
                        exitGame();
                        break;
                    }
                    if (isPressed(4096)) {
                        menuCursor = 0;
                        setScreen(lastScreen);
                    }
                    break;
                case 6: {
                    fillBand(graphics, 0, 0, 176);
                    int lines = countLines(strings[31], 0, 23, true);
                    // Scrolls 2 px per frame from the bottom edge and starts over once the block
                    // has passed the top.
                    drawText(strings[31], 0, 66, 176 - frameCounter * 2, 1, 100, 23, true, 1, 0);
                    if (frameCounter * 2 - 176 >= lines * 12) {
                        frameCounter = 0;
                    }
                    // Blank bands at the top and bottom keep the scrolling text out of the footer
                    // rows.
                    fillBand(graphics, 0, 0, 12);
                    fillBand(graphics, 0, 164, 12);
                    drawFooter(strings[22], strings[19]);
                    if (isPressed(4096)) {
                        setScreen(7);
                    }
                    break;
                }
                case 7: {
                    // Starts the menu music on entry, except when coming from the title screen,
                    // which has started it already.
                    if (frameCounter == 1 && lastScreen != 26) {
                        playSound(5);
                    }
                    showLetterbox = false;
                    // Each matching key in order advances cheatStep and the fourth toggles
                    // cheatUnlocked; any other key restarts the sequence.
                    if (isPressed(cheatSequence[cheatStep])) {
                        if (cheatStep++ >= 3) {
                            cheatUnlocked = !cheatUnlocked;
                            cheatStep = 0;
                        }
                    } else if (anyPressed()) {
                        cheatStep = 0;
                    }
                    graphics.setClip(0, 0, 132, 176);
                    graphics.drawImage(splashImages[1], 0, 0, 20);
                    // The short list leaves out the level list item until a level beyond the first
                    // is unlocked.
                    int[] items = maxLevel > 1 ? fullMenuItems : shortMenuItems;
                    if (cheatUnlocked) {
                        items = fullMenuItems;
                    }
                    drawMenuItems(items);
                    moveCursor(items.length);
                    handleMenuChoice(items[menuCursor]);
                    drawFooter(strings[19], strings[20]);
                    lastScreen = 7;
                    break;
                }
                case 8: {
                    graphics.setClip(0, 0, 132, 176);
                    graphics.drawImage(splashImages[1], 0, 0, 20);
                    // Rows are 11 px apart; with the cheat every level except the last one, the
                    // bonus level, is listed.
                    int levels = maxLevel;
                    if (cheatUnlocked) {
                        levels = levelCount - 1;
                    }
                    for (int i = 0; i < levels; i++) {
                        int y = (176 - levels * 11) / 2 + (i + 2) * 11;
                        if (menuCursor == i) {
                            drawText("~ " + strings[73] + " " + (i + 1) + " $", 0, 66, y, 1, 1, 23, true, 0, 0);
                        } else {
                            drawText(strings[73] + " " + (i + 1), 0, 66, y, 1, 1, 23, true, 0, 0);
                        }
                    }
                    drawFooter(strings[22], strings[20]);
                    moveCursor(levels);
                    if (isPressed(24576)) {
                        levelIndex = menuCursor;
                        menuCursor = 0;
                        setScreen(21);
                        lastScreen = 8;
                        bonusMode = false;
                        playSound(6);
                        break;
                    }
                    if (isPressed(4096)) {
                        menuCursor = 0;
                        setScreen(7);
                    }
                    break;
                }
                case 9: {
                    // One loading step per frame; at 100 the level is reset fully, started and
                    // play begins. restoreLevel must come before startLevel, which relies on the
                    // emptied pool and restored records.
                    if (loadStepFor(levelIndex) >= 100) {
                        loadProgress = 0;
                        restoreLevel(1);
                        startLevel();
                        resetHud();
                        resetInput();
                        playSound(2);
                        setScreen(10);
                        break;
                    }
                    fillBand(graphics, 0, 0, 176);
                    // A spinner frame cycles every 4 frames while a progress line grows along y
                    // 159.
                    GameObject.drawCentered(graphics, GameObject.loadingFrames[frameCounter % 4], 66, 88);
                    drawText(strings[32], 0, 66, 94, 1, 1, 23, false, 0, 0);
                    graphics.setClip(0, 0, 132, 176);
                    graphics.setColor(5592405);
                    graphics.drawLine(0, 159, 132, 159);
                    graphics.setColor(16777215);
                    graphics.drawLine(0, 159, 132 * loadProgress / 100, 159);
                    break;
                }
                case 10: {
                    // Sampled before stepWorld because the step can end the cutscene.
                    boolean cutsceneActive = sequenceGroup >= 0;
                    stepWorld();
                    drawWorld(graphics);
                    if (bonusMode) {
                        int total = bonusCoins + bonusStars + bonusKeys;
                        drawText(strings[67] + " : " + total, 0, 129, 39, 8, 1, 23, false, 0, 0);
                    }
                    if (overlayDrawn && currentMessage == null) {
                        overlayDrawn = false;
                        repaintNeeded = true;
                    }
                    drawHud(graphics);
                    graphics.setClip(0, 0, 132, 176);
                    graphics.setColor(0);
                    // Banner reveal driven by the count from showBanner: at 20 a 44 px bar, at 19
                    // an 88 px bar, and for the last 18 ticks the full bar with its text.
                    if (messageTicks > 0) {
                        if (messageTicks >= 20) {
                            graphics.fillRect(0, hudY, 44, 12);
                        } else if (messageTicks >= 19) {
                            graphics.fillRect(0, hudY, 88, 12);
                        } else {
                            graphics.fillRect(0, hudY, 132, 16);
                            drawText(strings[messageIndex], 0, 66, 12 + hudY, 1, 1, 23, false, 1, 0);
                        }
                        messageTicks--;
                    }
                    drawText("#", 0, 3, 173, 4, 1, 23, false, 0, 0);
                    if (showLetterbox) {
                        drawLetterbox();
                    }
                    if (currentMessage != null) {
                        if (messageOverlay && gameMode != 2) {
                            fillBand(backGraphics, 0, 0, 35);
                            overlayDrawn = true;
                        }
                        if (!messageOverlay || gameMode != 2) {
                            int lines = countLines(currentMessage, textOffset, 27, false);
                            // Centres up to five 12 px lines in the top 60 px, e.g. 2 lines start
                            // at y 18.
                            drawText(currentMessage, textOffset, 66, 12 * (5 - lines) / 2, 1, lines, 27, false, 1, 0);
                            // Mask 4096 during a cutscene keeps stepping the world until the
                            // message is gone.
                            if (cutsceneActive && isPressed(4096)) {
                                while (currentMessage != null) {
                                    stepWorld();
                                }
                            }
                        }
                    }
                    // When the active object's attribute 16394 is 0 a footer appears, and mask
                    // 24576 runs the rest of the cutscene at once.
                    if (activeObject != null && activeObject.getAttr((short) 16394) == 0 && cutsceneActive) {
                        drawFooter(strings[currentMessage == null ? 19 : 25], strings[27]);
                        if (isPressed(24576)) {
                            runUntilDone();
                        }
                    }
                    // Pausing (mask 12288 = 8192 | 4096) is only possible outside cutscenes.
                    if (isPressed(12288) && !cutsceneActive) {
                        setScreen(11);
                        break;
                    }
                    // Set by setScreen when a bonus run timed out: the level is unloaded and the
                    // results follow.
                    if (returnRequested) {
                        unloadLevel();
                        returnRequested = false;
                        setScreen(19);
                    }
                    break;
                }
                case 11: {
                    drawWorld(graphics);
                    drawHud(graphics);
                    if (showLetterbox) {
                        drawLetterbox();
                    }
                    // Pause menu over the frozen world; choices go through handleMenuChoice like
                    // the main menu.
                    drawSelectedItem(pauseItems);
                    drawFooter(strings[19], strings[20]);
                    moveCursor(pauseItems.length);
                    handleMenuChoice(pauseItems[menuCursor]);
                    lastScreen = 11;
                    break;
                }
                case 12:
                    // With confirmFlag set this asks first: mask 8192 accepts by clearing the
                    // flag, so the next frame falls through to the restart below, and mask 4096
                    // returns to pause. The restart resets the level fully, like the loading
                    // screen.
                    if (confirmFlag) {
                        drawWorld(graphics);
                        drawHud(graphics);
                        drawLetterbox();
                        drawText(strings[12], 0, 66, 170, 1, 1, 27, false, 1, 0);
                        drawFooter(strings[24], strings[23]);
                        if (isPressed(8192)) {
                            confirmFlag = false;
                            GameObject.globalTimer = 0;
                            player.actionTimer = 0;
                            break;
                        }
                        if (isPressed(4096)) {
                            confirmFlag = false;
                            setScreen(11);
                        }
                        break;
                    }
                    restoreLevel(1);
                    startLevel();
                    // Compact levels keep their HUD object across the restart.
                    if (!compactLevel) {
                        resetHud();
                    }
                    resetInput();
                    setScreen(10);
                    break;
                case 15:
                    // The play area stays black for the first 5 frames, then particles gather
                    // around the player. A key resumes play with slow mode off and the player
                    // resumed; after frame 20 play resumes on its own.
                    if (frameCounter < 6) {
                        renderEnabled = false;
                    } else {
                        Player2.effect.orFlags(1073742080);
                        if (anyPressed()) {
                            renderEnabled = true;
                            setSlowMode(false);
                            setScreen(10);
                            player.resume();
                        } else if (frameCounter > 20) {
                            renderEnabled = true;
                            setScreen(10);
                            break;
                        }
                    }
                    drawWorld(backGraphics);
                    // Centred on the player's screen position, with y moved to the average of the
                    // two attribute values.
                    drawParticles(graphics, (player.posX >> 8) - cameraX,
                            (player.posY >> 8) - cameraY + (player.getAttr((short) 8221) + player.getAttr((short) 8223)) / 2);
                    drawHud(graphics);
                    break;
                case 16:
                    // Story pages: mask 24576 first shows the rest of a long page through textEnd,
                    // then moves to the next (type, text id) pair of messageBytes. A pair with a
                    // negative type changes nothing on screen for that press, and pressing past
                    // the last pair goes to the next level.
                    fillBand(graphics, 0, 0, 176);
                    if (messageType != 0) {
                        drawLevelButtons(2);
                    }
                    drawMessageBox(1);
                    if (isPressed(24576)) {
                        if (textEnd > 0) {
                            blinkPhase = 0;
                            textOffset = textEnd;
                            break;
                        }
                        storyPage++;
                        textOffset = 0;
                        int pageOffset = storyPage * 2;
                        if (storyPage < messageBytes.length / 2 && messageBytes[pageOffset] >= 0) {
                            blinkPhase = 0;
                            messageType = messageBytes[pageOffset];
                            byte textId = messageBytes[pageOffset + 1];
                            if (messageTable != null && textId < messageTable.length) {
                                currentMessage = messageTable[textId];
                            }
                            break;
                        }
                        if (storyPage >= messageBytes.length / 2) {
                            blinkPhase = 0;
                            nextLevel();
                        }
                    }
                    break;
                case 17: {
                    // Loads the story shown between levels; a negative storyId skips straight to
                    // the next level.
                    if (storyId < 0) {
                        nextLevel();
                        break;
                    }
                    if (loadStoryStep(storyId) >= 100) {
                        loadProgress = 0;
                        initStory();
                        setScreen(16);
                        break;
                    }
                    fillBand(graphics, 0, 0, 176);
                    graphics.setColor(5592405);
                    graphics.drawLine(0, 159, 132, 159);
                    graphics.setColor(16777215);
                    graphics.drawLine(0, 159, 132 * loadProgress / 100, 159);
                    break;
                }
                case 18: {
                    graphics.setClip(0, 0, 132, 176);
                    graphics.drawImage(splashImages[1], 0, 0, 20);
                    drawMenuItems(optionItems);
                    drawFooter(strings[22], strings[26]);
                    // Options: the two rows toggle sound and music; mask 4096 goes back to the
                    // menu.
                    moveCursor(2);
                    if (isPressed(24576)) {
                        if (menuCursor == 0) {
                            soundOn = !soundOn;
                        } else {
                            musicOn = !musicOn;
                        }
                        playSound(6);
                        break;
                    }
                    if (isPressed(4096)) {
                        setScreen(7);
                    }
                    break;
                }
                case 19: {
                    // After bonus results confirmFlag asks about another run: mask 4096 returns to
                    // the menu, 8192 starts a new bonus run.
                    if (confirmFlag && bonusMode) {
                        fillBand(graphics, 0, 0, 176);
                        drawText(strings[37], 0, 66, 88, 1, 1, 27, false, 1, 0);
                        drawFooter(strings[24], strings[23]);
                        if (isPressed(4096)) {
                            setScreen(7);
                            confirmFlag = false;
                            break;
                        }
                        if (isPressed(8192)) {
                            levelIndex = levelCount - 1;
                            bonusMode = true;
                            setScreen(9);
                            confirmFlag = false;
                        }
                        break;
                    }
                    graphics.setClip(0, 0, 132, 176);
                    graphics.drawImage(splashImages[1], 0, 0, 20);
                    int titleIndex;
                    int revealFrames;
                    int rowCount;
                    int timeRow;
                    int[] values;
                    int[] weights;
                    // Bonus and normal results differ in title, rows, reveal time and layout; rows
                    // appear one every 4 frames.
                    if (bonusMode) {
                        titleIndex = 51;
                        revealFrames = 20;
                        rowCount = 4;
                        timeRow = 3;
                        values = lastRunResults;
                        weights = resultWeights;
                    } else {
                        titleIndex = 43;
                        revealFrames = 28;
                        rowCount = 6;
                        timeRow = 5;
                        values = currentScores;
                        weights = scoreWeights;
                    }
                    drawText(strings[titleIndex], 0, 66, 28, 1, 1, 27, false, 1, 0);
                    if (!bonusMode) {
                        for (int row = 0; row < (frameCounter >= revealFrames ? rowCount : frameCounter / 4); row++) {
                            drawText(strings[titleIndex + 1 + row], 0, 6, 47 + row * 13 + 6, 4, 1, 27, false, 1, 0);
                            String valueText;
                            if (row == timeRow) {
                                int seconds;
                                // Formats seconds as h:mm:ss, e.g. 3725 gives 1:02:05.
                                int hours = (seconds = values[row]) / 3600;
                                int rest = seconds - hours * 3600;
                                String hoursText = hours + ":";
                                int minutes = rest / 60;
                                int secs = rest - minutes * 60;
                                if (minutes < 10) {
                                    hoursText = hoursText + "0";
                                }
                                String minutesText = hoursText + minutes + ":";
                                if (secs < 10) {
                                    minutesText = minutesText + "0";
                                }
                                valueText = minutesText + secs;
                            } else {
                                valueText = values[row] + "";
                            }
                            drawText(valueText, 0, 99, 47 + row * 13 + 6, 8, 1, 23, false, 1, 0);
                            String pointsText;
                            if (row == timeRow && !bonusMode) {
                                pointsText = timeBonus(values[row]) + "";
                            } else {
                                pointsText = values[row] * weights[row] + "";
                            }
                            drawText(pointsText, 0, 125, 47 + row * 13 + 6, 8, 1, 27, false, 1, 0);
                        }
                    } else {
                        // Bonus rows take two lines each: the label, then value and points below
                        // it.
                        for (int row = 0; row < (frameCounter >= revealFrames ? rowCount : frameCounter / 4); row++) {
                            drawText(strings[titleIndex + 1 + row], 0, 6, 47 + row * 13 * 2, 4, 1, 27, false, 1, 0);
                            String valueText;
                            if (row == timeRow) {
                                int seconds;
                                int hours = (seconds = values[row]) / 3600;
                                int rest = seconds - hours * 3600;
                                String hoursText = hours + ":";
                                int minutes = rest / 60;
                                int secs = rest - minutes * 60;
                                if (minutes < 10) {
                                    hoursText = hoursText + "0";
                                }
                                String minutesText = hoursText + minutes + ":";
                                if (secs < 10) {
                                    minutesText = minutesText + "0";
                                }
                                valueText = minutesText + secs;
                            } else {
                                valueText = values[row] + "";
                            }
                            drawText(valueText, 0, 16, 47 + (row * 2 + 1) * 13, 4, 1, 23, false, 1, 0);
                            String pointsText;
                            if (row == timeRow && !bonusMode) {
                                pointsText = timeBonus(values[row]) + "";
                            } else {
                                pointsText = values[row] * weights[row] + "";
                            }
                            drawText(pointsText, 0, 125, 47 + (row * 2 + 1) * 13, 8, 1, 27, false, 1, 0);
                        }
                    }
                    // After the reveal the total from index rowCount and a blinking prompt appear;
                    // any key continues to the story loader after a normal level, or to the replay
                    // question after a bonus run.
                    if (frameCounter > revealFrames) {
                        drawText(strings[50], 0, 6, 151, 4, 1, 27, false, 1, 0);
                        drawText(values[rowCount] + "", 0, 125, 151, 8, 1, 27, false, 1, 0);
                        graphics.fillRect(0, 156, 132, 20);
                        if (frameCounter % 8 >= 4) {
                            drawText(strings[41], 0, 66, 168, 1, 3, 28, false, 1, 0);
                        }
                        if (anyPressed()) {
                            if (bonusMode) {
                                confirmFlag = true;
                                break;
                            }
                            setScreen(17);
                        }
                    }
                    break;
                }
                case 21: {
                    graphics.setClip(0, 0, 132, 176);
                    graphics.drawImage(splashImages[1], 0, 0, 20);
                    drawMenuItems(confirmItems);
                    drawFooter(strings[22], strings[20]);
                    moveCursor(confirmItems.length);
                    if (isPressed(24576)) {
                        // The row picked becomes gameMode (0 or 1), which the game-over screen
                        // uses for tries. Back returns to the screen that opened it and restores
                        // its cursor.
                        gameMode = menuCursor;
                        menuCursor = 0;
                        setScreen(9);
                        bonusMode = false;
                        saveRecords();
                        playSound(6);
                        break;
                    }
                    if (isPressed(4096)) {
                        setScreen(lastScreen);
                        menuCursor = lastScreen == 7 ? 0 : levelIndex;
                    }
                    break;
                }
                case 22: {
                    fillBand(graphics, 0, 0, 176);
                    drawLevelButtons(1);
                    // Three help pages; mask 4 steps back and mask 8 forward, both wrapping.
                    switch (helpPage) {
                        case 0:
                            drawText(strings[56], 0, 66, 22, 1, 14, 23, true, 1, 0);
                            break;
                        case 1:
                            drawText(strings[57], 0, 66, 22, 1, 14, 23, true, 1, 0);
                            break;
                        case 2:
                            drawText(strings[59], 0, 66, 22, 1, 14, 23, true, 1, 0);
                            break;
                        default:
                            break;
                    }
                    drawText("$   " + (helpPage + 1) + " / 3" + "   ~", 0, 66, 175, 1, 1, 23, false, 1, 0);
                    drawFooter(strings[22], strings[19]);
                    if (isPressed(4096)) {
                        setScreen(lastScreen);
                        break;
                    }
                    if (isPressed(4)) {
                        // (helpPage + 2) % 3 is one page back without going negative.
                        helpPage = (helpPage + 2) % 3;
                        break;
                    }
                    if (isPressed(8)) {
                        helpPage = (helpPage + 1) % 3;
                    }
                    break;
                }
                case 24: {
                    // Game-over screen offering another try or a return to the menu.
                    fillBand(graphics, 0, 0, 176);
                    drawText(strings[35], 0, 66, 24, 1, 4, 24, false, 1, 0);
                    // Tries left is 3 minus tryCount; in gameMode 1 the last try shows text 40.
                    drawText(strings[gameMode == 1 && tryCount + 1 >= 4 ? 40 : 38], 0, 66, 88, 1, 20, 20, false, 1, 0);
                    if (gameMode != 0) {
                        drawText(strings[39] + " - " + (4 - tryCount - 1), 0, 66, 136, 1, 20, 20, false, 0, 0);
                    }
                    drawFooter(strings[24], strings[23]);
                    // In gameMode 1 the fourth try restarts the level from scratch; otherwise
                    // play resumes from the last checkpoint.
                    if (isPressed(8192)) {
                        tryCount++;
                        if (gameMode == 1 && tryCount >= 4) {
                            tryCount = 0;
                            restoreLevel(1);
                        } else {
                            restoreLevel(0);
                        }
                        startLevel();
                        resetHud();
                        resetInput();
                        setScreen(10);
                        break;
                    }
                    // Giving up unloads the level and rebuilds the shared sprites before the menu.
                    if (isPressed(4096)) {
                        unloadLevel();
                        reloadSprites(200);
                        setScreen(7);
                    }
                    break;
                }
                case 26:
                    // Title screen: starts the menu music on its first frame and sets lastScreen
                    // to 26 so the menu does not start it again.
                    if (frameCounter == 1) {
                        playSound(5);
                    }
                    graphics.setClip(0, 0, 132, 176);
                    graphics.drawImage(splashImages[0], 0, 0, 20);
                    if (frameCounter % 8 >= 4) {
                        drawText(strings[41], 0, 66, 152, 1, 3, 28, false, 1, 0);
                    }
                    if (anyPressed()) {
                        setScreen(7);
                        lastScreen = 26;
                    }
                    break;
                case 27: {
                    // Prompt to leave a level from the pause menu: mask 8192 unloads it and goes
                    // to the menu, 4096 returns to pause.
                    drawLetterbox();
                    drawText(strings[34], 0, 66, 164, 1, 1, 27, false, 1, 0);
                    drawFooter(strings[24], strings[23]);
                    if (isPressed(8192)) {
                        unloadLevel();
                        reloadSprites(200);
                        setScreen(7);
                        break;
                    }
                    if (isPressed(4096)) {
                        setScreen(11);
                    }
                    break;
                }
                default:
                    break;
            }
        } catch (Exception e) {
        }
        painting = false;
    }

    /**
     * Shows the first page of the story loaded by loadStoryStep; for a type 0 page it loads the
     * banner of level index 0, 2, 4 or 6, and for other indexes bannerImage keeps what it holds.
     */
    static final void initStory() {
        messageType = messageBytes[0];
        if (messageTable != null) {
            currentMessage = messageTable[messageBytes[1]];
        }
        blinkPhase = 0;
        storyPage = 0;
        textOffset = 0;
        if (messageType == 0) {
            try {
                if (levelIndex == 0) {
                    bannerImage = Image.createImage("/g1.png");
                } else if (levelIndex == 2) {
                    bannerImage = Image.createImage("/g2.png");
                } else if (levelIndex == 4) {
                    bannerImage = Image.createImage("/g1.png");
                } else if (levelIndex == 6) {
                    bannerImage = Image.createImage("/g3.png");
                }
                return;
            } catch (IOException e) {
                e.printStackTrace();
                return;
            }
        }
    }

    /**
     * Black bars that grow from top and bottom while letterboxDir is -1 and shrink while it is 1.
     * The step is capped at 8: the top bar goes from 35 to 89 px and the bottom one from 22 to 94
     * px, together covering all 176 px.
     */
    static final void drawLetterbox() {
        boolean iconReady = false;
        boolean showCaption = false;
        if (letterboxDir == 1) {
            letterboxStep--;
            if (letterboxStep < 0) {
                letterboxStep = 0;
                letterboxDir = 0;
            }
            showLetterboxIcon = false;
        } else if (letterboxDir == -1) {
            letterboxStep += 2;
            if (letterboxStep > 8) {
                // Past step 8 the bars are closed and the icon may appear if showLetterboxIcon is
                // set; on the second-to-last level a caption joins it once the step passes 32.
                iconReady = true;
            }
            if (letterboxStep > 32 && levelIndex == levelCount - 2) {
                showCaption = true;
            }
        } else {
            letterboxStep = 0;
            showLetterboxIcon = false;
        }
        int step = letterboxStep > 8 ? 8 : letterboxStep;
        int top = 35 + step * 54 / 8;
        int bottom = 17 + step * 72 / 8 + 5;
        backGraphics.setClip(0, 0, 132, 176);
        backGraphics.setColor(0);
        backGraphics.fillRect(0, 0, 132, top);
        backGraphics.fillRect(0, 176 - bottom, 132, bottom);
        // Two lighter edge lines are drawn while the bars are still moving.
        if (step != 8) {
            backGraphics.setColor(4276545);
            backGraphics.drawLine(0, top, 132, top);
            backGraphics.drawLine(0, 176 - bottom - 1, 132, 176 - bottom - 1);
            backGraphics.setColor(6974058);
            backGraphics.drawLine(0, top + 1, 132, top + 1);
            backGraphics.drawLine(0, 176 - bottom - 2, 132, 176 - bottom - 2);
        }
        if (showLetterboxIcon && iconReady) {
            sprites[spriteIndexes[44]].drawSprite(0, 66, 64, false);
            if (showCaption) {
                drawText(strings[42], 0, 66, 124, 1, 1, 23, false, 0, 0);
            }
        }
    }

    /**
     * Fills a full-width band and leaves the clip set to it.
     */
    public static final void fillBand(Graphics graphics, int color, int y, int height) {
        graphics.setClip(0, y, 132, height);
        graphics.setColor(color);
        graphics.fillRect(0, y, 132, height);
    }

    static final void drawLevelButtons(int mode) {
        SpriteFrame hudSprite = sprites[spriteIndexes[10]];
        if (mode == 1) {
            hudSprite.drawSpriteAbsolute(3, 92, -20, false, true);
            hudSprite.drawSprite(4, 92, 140, false);
            return;
        }
        hudSprite.drawSprite(6, 2, 2, false);
        hudSprite.drawSprite(7, 106, 86, false);
    }

    /**
     * startX may be negative, so part of the 176 px bar falls off the left edge.
     */
    static final void drawRainbowBar(int y, int startX) {
        int x = startX;
        backGraphics.setClip(0, 0, 132, 176);
        for (int i = 0; i < rainbowColors.length; i++) {
            backGraphics.setColor(rainbowColors[i]);
            backGraphics.drawLine(x, y, x + rainbowWidths[i] - 1, y);
            x += rainbowWidths[i];
        }
        for (int i = rainbowColors.length - 1; i >= 0; i--) {
            backGraphics.setColor(rainbowColors[i]);
            backGraphics.drawLine(x, y, x + rainbowWidths[i] - 1, y);
            x += rainbowWidths[i];
        }
    }

    /**
     * Inclusive range: randomRange(3, 5) returns 3, 4 or 5.
     */
    static final int randomRange(int lo, int hi) {
        return Math.abs(random.nextInt()) % (hi - lo + 1) + lo;
    }

    // angle in 256 steps per turn
    static final int angleOf(int x, int y) {
        // The octant angle comes from lookupAtan of the shorter-to-longer ratio scaled by 4096,
        // giving 0 to 32 when x is longer and 64 minus that when y is. Quadrants are then folded
        // in: with base angle a, (x, -y) gives 256 - a, (-x, y) gives 128 - a and (-x, -y) 128 +
        // a.
        if (x == 0 && y == 0) {
            return 0;
        }
        int ax = x >= 0 ? x : -x;
        int ay = y >= 0 ? y : -y;
        int angle;
        if (ax >= ay)
            angle = lookupAtan((ay << 12) / ax);
        else
            angle = 64 - lookupAtan((ax << 12) / ay);
        if (x >= 0)
            return y >= 0 ? angle : 256 - angle;
        return y >= 0 ? 128 - angle : 128 + angle;
    }

    /**
     * Binary search over the 33 entries of tanTable, which must be ascending. Returns the index
     * 0..32 whose value is nearest.
     */
    static final int lookupAtan(int value) {
        int lo = 0, hi = 32, mid = 16, step = 16;
        // Five probes from index 16 with offsets 8, 4, 2, 1 and 0 leave lo and hi as neighbours
        // around value; the nearer of the two is returned.
        do {
            step >>= 1;
            if (tanTable[mid] > value) {
                hi = mid;
                mid -= step;
            } else {
                lo = mid;
                mid += step;
            }
        }
        while (step > 0);
        return tanTable[hi] - value < value - tanTable[lo] ? hi : lo;
    }

    /**
     * Folds the angle into 0..64 and scales by sinTable over 4096. The result is negated for
     * angles strictly between 64 and 192. angle must be 0..256.
     */
    static final int sinScaled(int amp, int angle) {
        int a = angle;
        if (angle >= 128)
            a = 256 - a;
        if (a > 64)
            a = 128 - a;
        int value = amp * sinTable[a] >> 12;
        if (angle > 64 && angle < 192)
            return -value;
        return value;
    }

    /**
     * Same folding as sinScaled but with cosTable; the result is negated for angles above 128.
     * angle must be 0..256.
     */
    static final int cosScaled(int amp, int angle) {
        int a = angle;
        if (angle >= 128)
            a = 256 - a;
        if (a > 64)
            a = 128 - a;
        int value = amp * cosTable[a] >> 12;
        if (angle <= 128)
            return value;
        return -value;
    }

    /**
     * Closes the previous resource stream and drops its index before switching; passing null only
     * closes. Callers that still need the offsets afterwards must copy them first, as loadSounds
     * does.
     */
    static final void setStream(DataInputStream stream) throws Exception {
        if (input != null) {
            resourceOffsets = null;
            input.close();
        }
        input = stream;
    }

    /**
     * Index format: a short count, then count ints with each resource's end offset; entry 0 is set
     * to 0 and the position counters restart.
     */
    static final void readResourceIndex() throws Exception {
        loadOffset = 0;
        loadIndex = 0;
        resourceCount = readShort();
        resourceOffsets = new int[resourceCount + 1];
        resourceOffsets[0] = 0;
        for (int i = 1; i < resourceCount + 1; i++) {
            resourceOffsets[i] = readInt();
        }
    }

    static final void skipBytes(long count) throws Exception {
        input.skip(count);
    }

    static final byte readByte() throws Exception {
        return input.readByte();
    }

    static final void readBytes(byte[] buffer) throws Exception {
        input.read(buffer);
    }

    static final short readShort() throws Exception {
        return input.readShort();
    }

    /**
     * Joins two bytes big-endian, masking the low byte so its sign does not spread: (0x01, -1)
     * gives 0x01FF, 511.
     */
    static final short makeShort(byte high, byte low) {
        return (short) (high << 8 | low & 0xff);
    }

    static final int readInt() throws Exception {
        return input.readInt();
    }

    /**
     * Big-endian int from four bytes; putInt below writes the same layout.
     */
    static final int getInt(byte[] data, int pos) {
        return (data[pos++] & 0xff) << 24 | (data[pos++] & 0xff) << 16 | (data[pos++] & 0xff) << 8 | data[pos] & 0xff;
    }

    static final void putInt(byte[] data, int pos, int value) {
        data[pos++] = (byte) (0xff & value >> 24);
        data[pos++] = (byte) (0xff & value >> 16);
        data[pos++] = (byte) (0xff & value >> 8);
        data[pos] = (byte) (0xff & value);
    }

    /**
     * Opens the string resource, seeks to table index and reads a short count followed by that
     * many DataInputStream UTF strings, then closes the stream.
     */
    static final String[] loadStringTable(int index) throws Exception {
        setStream(new DataInputStream("".getClass().getResourceAsStream("/t")));
        readResourceIndex();
        skipBytes(resourceOffsets[index]);
        short count;
        String[] table = new String[count = readShort()];
        for (int i = 0; i < count; i++) {
            table[i] = input.readUTF();
        }
        setStream(null);
        return table;
    }

    static final void loadGameAssets() throws Exception {
        random = new Random();
        strings = loadStringTable(0);
        String version = CMidlet.midlet.getAppProperty("MIDlet-Version");
        String about;
        // Splices the MIDlet-Version property into text 31: the 9 characters from "|VERS" on are
        // kept, the version follows, and the text resumes at the next '|'.
        int versionStart = (about = strings[31]).indexOf("|VERS");
        int versionEnd = about.indexOf('|', versionStart + 1);
        strings[31] = about.substring(0, versionStart + 9) + version + about.substring(versionEnd);
        setStream(new DataInputStream("".getClass().getResourceAsStream("/font.gli")));
        fontRenderer = new AnimCache();
        fontRenderer.load();
        fontRenderer.cacheSlot = 2;
        fontRenderer.buildFrames(0, -1);
        AnimCache.resetCache(2, -1);
        setStream(null);
        splashImages = new Image[2];
        // Both splash images come from the same packed data; frame 1 is decoded with a swapped
        // palette.
        splashImages[0] = loadPackedImage("/splash.gli", 0);
        splashImages[1] = loadPackedImage("/splash.gli", 1);
    }

    /**
     * Base loader, one stage per call from the intro screen: a short idle, then the level table
     * and lookup tables from /c, saved progress, the shared image pack one image per call, the
     * animation pack one sprite per call, and a last pass over the sprites. Exceptions are
     * swallowed and leave progress where it was.
     */
    static final int loadStep() {
        try {
            if (loadProgress < 5) {
                loadProgress++;
            } else if (loadProgress < 7) {
                setStream(new DataInputStream("".getClass().getResourceAsStream("/c")));
                spriteCount = readByte();
                firstLevelSprite = readByte();
                levelCount = readByte();
                levelMaps = new byte[levelCount];
                levelMask = new int[levelCount];
                readBytes(levelMaps);
                for (int i = 0; i < levelCount; i++) {
                    levelMask[i] = readInt();
                }
                byte indexCount;
                spriteIndexes = new byte[indexCount = readByte()];
                spriteFlags = new byte[indexCount];
                tileFlags = new byte[indexCount];
                readBytes(spriteIndexes);
                readBytes(spriteFlags);
                readBytes(tileFlags);
                for (int i = 0; i < 33; i++) {
                    tanTable[i] = makeShort(readByte(), readByte());
                }
                for (int i = 0; i < 65; i++) {
                    cosTable[i] = makeShort(readByte(), readByte());
                }
                for (int i = 0; i < 65; i++) {
                    sinTable[i] = makeShort(readByte(), readByte());
                }
                setStream(null);
                loadProgress = 7;
            } else if (loadProgress < 8) {
                loadRecords();
                loadProgress = 8;
            } else if (loadProgress < 9) {
                // Sprite slots below firstLevelSprite are shared by every level and loaded here.
                // Slots from firstLevelSprite up are loaded per level by loadStepFor.
                frameImages = new Image[spriteCount][];
                spriteAnims = new AnimCache[spriteCount];
                setStream(new DataInputStream("".getClass().getResourceAsStream("/ia")));
                loadProgress = 9;
            } else if (loadProgress < 10) {
                readResourceIndex();
                loadProgress = 10;
            } else if (loadProgress < 60) {
                loadImageResource(loadIndex, loadIndex);
                // The step closes the remaining gap in equal parts: from 10 with 3 images it goes
                // 26, 43, 60. When the gap is smaller than the images left a step adds 0, but
                // loadIndex still advances, so each resource is read once and the last step lands
                // exactly on the stage end.
                loadProgress += (60 - loadProgress) / (resourceCount - loadIndex++);
            } else if (loadProgress < 61) {
                setStream(null);
                loadProgress = 61;
            } else if (loadProgress < 62) {
                sprites = new SpriteFrame[spriteCount];
                setStream(new DataInputStream("".getClass().getResourceAsStream("/aa")));
                loadProgress = 62;
            } else if (loadProgress < 63) {
                readResourceIndex();
                loadProgress = 63;
            } else if (loadProgress < 90) {
                sprites[loadIndex] = new SpriteFrame();
                sprites[loadIndex].loadFrames();
                loadProgress += (90 - loadProgress) / (resourceCount - loadIndex++);
            } else if (loadProgress < 91) {
                setStream(null);
                loadProgress = 91;
                loadIndex = 0;
            } else if (loadProgress < 100) {
                unloadSprite(loadIndex, true, false);
                loadProgress += (100 - loadProgress) / (resourceCount - loadIndex++);
            }
        } catch (Exception e) {
        }
        return loadProgress;
    }

    /**
     * Level loader, one stage per call from screen 9: unloads the previous level, loads the images
     * and sprites of the slots the level's mask asks for, the map layers and tile images, the
     * level script with its records and cutscene groups, and the message strings, then snapshots
     * the records for restarts. Only a return of 100 means the level is ready.
     */
    static final int loadStepFor(int level) {
        try {
            if (loadProgress < 1) {
                unloadLevel();
                // With no per-level sprite slots the image and sprite stages are skipped.
                if (firstLevelSprite == spriteCount) {
                    loadProgress = 33;
                } else {
                    loadProgress = 1;
                }
            } else if (loadProgress < 2) {
                setStream(new DataInputStream("".getClass().getResourceAsStream("/ib")));
                loadProgress = 2;
            } else if (loadProgress < 3) {
                readResourceIndex();
                loadProgress = 3;
            } else if (loadProgress < 20) {
                int slot = loadIndex + firstLevelSprite;
                // Only slots the level needs are read; the stream skips to the resource by its
                // offset minus what loadOffset says was already consumed.
                if ((levelMask[levelIndex] & 1 << slot) != 0) {
                    skipBytes(resourceOffsets[loadIndex] - loadOffset);
                    loadImageResource(slot, loadIndex);
                    loadOffset = resourceOffsets[loadIndex + 1];
                }
                loadProgress += (20 - loadProgress) / (resourceCount - loadIndex++);
            } else if (loadProgress < 21) {
                setStream(null);
                loadProgress = 21;
            } else if (loadProgress < 22) {
                setStream(new DataInputStream("".getClass().getResourceAsStream("/ab")));
                readResourceIndex();
                loadProgress = 22;
            } else if (loadProgress < 32) {
                int slot = loadIndex + firstLevelSprite;
                if ((levelMask[levelIndex] & 1 << slot) != 0) {
                    skipBytes(resourceOffsets[loadIndex] - loadOffset);
                    sprites[slot] = new SpriteFrame();
                    sprites[slot].loadFrames();
                    loadOffset = resourceOffsets[loadIndex + 1];
                }
                loadProgress += (32 - loadProgress) / (resourceCount - loadIndex++);
            } else if (loadProgress < 33) {
                setStream(null);
                loadProgress = 33;
            } else if (loadProgress < 34) {
                setStream(new DataInputStream("".getClass().getResourceAsStream("/m")));
                readResourceIndex();
                // levelMaps maps a level to its map resource, so several levels can share one
                // map.
                skipBytes(resourceOffsets[levelMaps[level]]);
                loadProgress = 34;
            } else if (loadProgress < 35) {
                // Map header: a compact flag and the layer count, then per layer its image source,
                // size in tiles, two bytes that are read and dropped, visibility, offsets, speed,
                // height, another speed and the tile cells.
                compactLevel = readByte() == 1;
                layerCount = readByte();
                layerTileWidths = new int[layerCount];
                layerTileHeights = new int[layerCount];
                layerPixelWidths = new int[layerCount];
                layerPixelHeights = new int[layerCount];
                layerVisible = new boolean[layerCount];
                layerOffsetX = new int[layerCount];
                layerOffsetY = new int[layerCount];
                layerSpeedX = new int[layerCount];
                layerHeights = new int[layerCount];
                layerSpeeds = new int[layerCount];
                layerData = new byte[layerCount][];
                tilesPerRow = new int[layerCount];
                layerSource = new int[layerCount];
                loadProgress = 35;
                loadIndex = 0;
            } else if (loadProgress < 40) {
                int layer = loadIndex;
                layerSource[layer] = readByte();
                layerTileWidths[layer] = readShort();
                layerTileHeights[layer] = readShort();
                readByte();
                readByte();
                layerVisible[layer] = readByte() != 0;
                layerOffsetX[layer] = readShort();
                layerOffsetY[layer] = readShort();
                layerSpeedX[layer] = readByte();
                layerHeights[layer] = readShort();
                layerSpeeds[layer] = readShort();
                // Tiles are 8 by 8 px.
                layerPixelWidths[layer] = layerTileWidths[layer] * 8;
                layerPixelHeights[layer] = layerTileHeights[layer] * 8;
                int cells = layerTileWidths[layer] * layerTileHeights[layer];
                layerData[layer] = new byte[cells];
                readBytes(layerData[layer]);
                loadProgress += (40 - loadProgress) / (layerCount - loadIndex++);
            } else if (loadProgress < 41) {
                setStream(null);
                loadProgress = 41;
            } else if (loadProgress < 42) {
                if (!compactLevel) {
                    // In non-compact levels layer 2 cells of -1 become 0 and cells of 3 become 10,
                    // the value hasLineOfSight stops at.
                    for (int i = 0; i < layerData[2].length; i++) {
                        if (layerData[2][i] == -1) {
                            layerData[2][i] = 0;
                        } else if (layerData[2][i] == 3) {
                            layerData[2][i] = 10;
                        }
                    }
                }
                useTileSets = true;
                useTileSets &= !compactLevel;
                useTileSets &= false;
                if (useTileSets) {
                    tileSetObjects = new AnimCache[layerCount];
                } else {
                    rawLayerBytes = new byte[layerCount][];
                    tileImages = new Image[layerCount];
                    tileImageSets = new Image[2][3];
                    if (compactLevel) {
                        tiledLayers = new TiledLayer[layerCount];
                    }
                }
                loadProgress = 42;
            } else if (loadProgress < 43) {
                setStream(new DataInputStream("".getClass().getResourceAsStream("/l")));
                readResourceIndex();
                loadProgress = 43;
            } else if (loadProgress < 61) {
                int layer = loadIndex;
                // Layer 2 of a non-compact level is used only as tile data and gets no image; a
                // layer sharing a source with an earlier one reuses that layer's image.
                if (compactLevel || layer != 2) {
                    if (useTileSets) {
                        int shared;
                        if ((shared = findSharedLayer(layer)) == layer) {
                            int source = layerSource[layer];
                            skipBytes(resourceOffsets[source] - loadOffset);
                            tileSetObjects[layer] = new AnimCache();
                            tileSetObjects[layer].cacheSlot = 1;
                            tileSetObjects[layer].load();
                            loadOffset = resourceOffsets[source + 1];
                        } else {
                            tileSetObjects[layer] = tileSetObjects[shared];
                        }
                    } else {
                        if (findSharedLayer(layer) == layer) {
                            int source = layerSource[layer];
                            skipBytes(resourceOffsets[source] - loadOffset);
                            // Image bytes are kept raw here and decoded in the next stage, after
                            // the stream is closed.
                            rawLayerBytes[layer] = new byte[resourceOffsets[source + 1] - resourceOffsets[source]];
                            readBytes(rawLayerBytes[layer]);
                            loadOffset = resourceOffsets[source + 1];
                        }
                    }
                }
                loadProgress += (61 - loadProgress) / (layerCount - loadIndex++);
            } else if (loadProgress < 62) {
                setStream(null);
                loadProgress = 62;
                loadIndex = 0;
            } else if (loadProgress < 65) {
                int layer = loadIndex;
                if (compactLevel || layer != 2) {
                    if (useTileSets) {
                        if (tileSetObjects[layer] != null) {
                            tileSetObjects[layer].buildFrames(0, -1);
                        }
                    } else {
                        if (rawLayerBytes[layer] != null) {
                            if (compactLevel) {
                                // Compact levels store plain image files; others store packed
                                // images whose first 8 bytes are dropped before decoding.
                                tileImages[layer] = Image.createImage(rawLayerBytes[layer], 0, rawLayerBytes[layer].length);
                            } else {
                                byte[] payload = new byte[rawLayerBytes[layer].length - 8];
                                System.arraycopy(rawLayerBytes[layer], 8, payload, 0, rawLayerBytes[layer].length - 8);
                                // Palette frame 1 is the slow-mode variant; frame 0, or frame 2 on
                                // levels 7 and 8, is the normal one, matching what setSlowMode
                                // selects.
                                tileImageSets[layer][1] = decodeImageFrame(payload, 0, 1);
                                if (levelIndex != 7 && levelIndex != 8) {
                                    tileImageSets[layer][0] = decodeImageFrame(payload, 0, 0);
                                    tileImageSets[layer][2] = null;
                                    tileImages[layer] = tileImageSets[layer][0];
                                } else {
                                    tileImageSets[layer][2] = decodeImageFrame(payload, 0, 2);
                                    tileImageSets[layer][0] = null;
                                    tileImages[layer] = tileImageSets[layer][2];
                                }
                            }
                            tilesPerRow[layer] = tileImages[layer].getWidth() / 8;
                            rawLayerBytes[layer] = null;
                        } else {
                            int shared = findSharedLayer(layer);
                            tileImages[layer] = tileImages[shared];
                            tilesPerRow[layer] = tilesPerRow[shared];
                        }
                        if (compactLevel) {
                            TiledLayer tiledLayer = new TiledLayer(layerTileWidths[layer], layerTileHeights[layer], tileImages[layer], 8, 8);
                            int cell = 0;
                            for (int row = 0; row < layerTileHeights[layer]; row++) {
                                for (int col = 0; col < layerTileWidths[layer]; col++) {
                                    int tile;
                                    // Bits 0 to 6 of a cell are the tile and 127 means empty;
                                    // TiledLayer numbers tiles from 1 with 0 as empty, hence the +
                                    // 1.
                                    if ((tile = layerData[layer][cell] & 0x7f) != 127) {
                                        tiledLayer.setCell(col, row, tile + 1);
                                    }
                                    cell++;
                                }
                            }
                            tiledLayers[layer] = tiledLayer;
                            // The cells now live in the TiledLayer, so the raw array is dropped.
                            layerData[layer] = null;
                        }
                    }
                }
                loadProgress += (65 - loadProgress) / (layerCount - loadIndex++);
            } else if (loadProgress < 66) {
                setStream(new DataInputStream("".getClass().getResourceAsStream("/s")));
                readResourceIndex();
                skipBytes(resourceOffsets[level]);
                loadProgress = 66;
            } else if (loadProgress < 70) {
                // Script header: startX, whose bit 0x40 picks the start lane in compact levels;
                // fastSeconds and slowSeconds, the timeBonus thresholds; the object count; and the
                // event data size in bytes.
                startX = readInt();
                fastSeconds = readShort();
                slowSeconds = readShort();
                objectCount = readShort();
                objOffsets = new short[objectCount];
                objSlots = new short[objectCount];
                objMasks = new long[objectCount];
                // The size is given in bytes and stored as shorts.
                eventData = new short[readShort() / 2];
                loadProgress = 70;
            } else if (loadProgress < 77) {
                // Each record is its first byte plus 10 shorts long; objOffsets stores where it
                // starts, counted in shorts.
                short byteOffset = 0;
                for (int obj = 0; obj < objectCount; obj++) {
                    int base = byteOffset / 2;
                    objOffsets[obj] = (short) base;
                    int length = readByte() + 10;
                    for (int i = 0; i < length; i++) {
                        eventData[base + i] = readShort();
                    }
                    byteOffset += length * 2;
                }
                playerRecord = readShort();
                loadProgress = 77;
            } else if (loadProgress < 80) {
                groupCount = readByte();
                groupLengths = new short[groupCount];
                groupSizes = new byte[groupCount];
                groupMembers = new short[groupCount][];
                groupFrames = new byte[groupCount][][];
                for (int group = 0; group < groupCount; group++) {
                    groupLengths[group] = readShort();
                    byte size = readByte();
                    groupSizes[group] = size;
                    groupMembers[group] = new short[size];
                    groupFrames[group] = new byte[size][];
                    for (int member = 0; member < size; member++) {
                        groupMembers[group][member] = readShort();
                        byte frames = readByte();
                        // Eight bytes per member frame.
                        groupFrames[group][member] = new byte[frames * 8];
                        readBytes(groupFrames[group][member]);
                    }
                }
                loadProgress = 80;
            } else if (loadProgress < 81) {
                if (compactLevel) {
                    cycleCount = readShort();
                    scrollData = new byte[cycleCount * 6];
                    readBytes(scrollData);
                }
                loadProgress = 81;
            } else if (loadProgress < 82) {
                // loadIndex is reused here as the message table id; a negative value means the
                // level has no messages.
                loadIndex = readByte();
                storyId = readByte();
                setStream(null);
                loadProgress = 82;
            } else if (loadProgress < 86) {
                if (loadIndex >= 0) {
                    messageTable = loadStringTable(loadIndex);
                }
                loadProgress = 86;
            } else if (loadProgress < 88) {
                // Copy of the records as loaded, which restoreLevel(1) copies back instead of
                // reloading.
                System.arraycopy(eventData, 0, eventSnapshot, 0, eventData.length);
                loadProgress = 88;
            } else if (loadProgress < 100) {
                reloadSprites(160);
                AnimCache.resetCache(1, 120);
                AnimCache.resetCache(2, -1);
                loadProgress = 100;
            }
        } catch (Exception e) {
        }
        return loadProgress;
    }

    /**
     * Rebuilds the frames of every loaded sprite that has a cache, between two
     * AnimCache.resetCache calls on cache slot 0.
     */
    static final void reloadSprites(int delay) {
        AnimCache.resetCache(0, 0);
        for (int i = 0; i < spriteCount; i++) {
            unloadSprite(i, false, false);
        }
        AnimCache.resetCache(0, delay);
    }

    /**
     * Drops all per-level data, releases sprite slots from firstLevelSprite up (highest first) and
     * rebuilds the shared ones.
     */
    static final void unloadLevel() {
        clearLayers();
        eventData = null;
        objOffsets = null;
        objSlots = null;
        objMasks = null;
        scrollData = null;
        groupLengths = null;
        groupSizes = null;
        groupMembers = null;
        groupFrames = null;
        sequenceGroup = -1;
        sequenceTick = -1;
        focusObject = -1;
        showLetterbox = false;
        messageTable = null;
        currentMessage = null;
        messageBytes = null;
        bannerImage = null;
        AnimCache.pixels = null;
        AnimCache.resetCache(0, 0);
        AnimCache.resetCache(1, 0);
        AnimCache.resetCache(2, -1);
        for (int i = spriteCount - 1; i >= 0; i--) {
            unloadSprite(i, false, true);
        }
        reloadSprites(200);
    }

    /**
     * release frees only per-level slots (index ≥ firstLevelSprite); shared slots stay. Without
     * release, frames are rebuilt unless skipBuild is set.
     */
    static final void unloadSprite(int index, boolean skipBuild, boolean release) {
        SpriteFrame sprite;
        if ((sprite = sprites[index]) == null) {
            return;
        }
        if (release) {
            if (index >= firstLevelSprite) {
                sprites[index] = null;
                spriteAnims[index] = null;
                frameImages[index] = null;
                return;
            }
        } else if (sprite.cache != null && !skipBuild) {
            spriteAnims[index].buildFrames(0, -1);
        }
    }

    /**
     * Story loader, one stage per call from screen 17: unloads the level, reads the story record
     * (string table id, page count and two bytes per page), then loads that string table.
     */
    static final int loadStoryStep(int story) {
        try {
            if (loadProgress < 1) {
                unloadLevel();
                loadProgress = 1;
            } else if (loadProgress < 50) {
                setStream(new DataInputStream("".getClass().getResourceAsStream("/st")));
                readResourceIndex();
                skipBytes(resourceOffsets[story]);
                loadIndex = readByte();
                // The count is in pages of two bytes, so the array is twice the count.
                messageBytes = new byte[readShort() << 1];
                readBytes(messageBytes);
                setStream(null);
                loadProgress = 50;
            } else if (loadProgress < 88) {
                messageTable = loadStringTable(loadIndex);
                loadProgress = 88;
            } else if (loadProgress < 100) {
                loadProgress = 100;
            }
        } catch (Exception e) {
        }
        return loadProgress;
    }

    /**
     * Reads one image resource at the current stream position; its first byte tells packed from
     * plain. Packed images drop 8 more bytes and are decoded once per palette frame the slot's
     * role needs: two for roles 40, 0, 11 and 19, four for role 24, one otherwise. Plain images go
     * into frame 0 of an array the slot must already have.
     */
    static final void loadImageResource(int slot, int index) throws Exception {
        boolean compressed = readByte() != 0;
        if (compressed) {
            byte[] raw;
            readBytes(raw = new byte[resourceOffsets[index + 1] - resourceOffsets[index] - 1]);
            byte[] payload = new byte[resourceOffsets[index + 1] - resourceOffsets[index] - 1 - 8];
            System.arraycopy(raw, 8, payload, 0, raw.length - 8);
            if (slot == spriteIndexes[40]) {
                frameImages[slot] = new Image[2];
                frameImages[slot][0] = decodeImageFrame(payload, 0, 0);
                frameImages[slot][1] = decodeImageFrame(payload, 0, 1);
                return;
            }
            if (slot == spriteIndexes[0]) {
                frameImages[slot] = new Image[2];
                frameImages[slot][0] = decodeImageFrame(payload, 0, 0);
                frameImages[slot][1] = decodeImageFrame(payload, 0, 1);
                return;
            }
            if (slot == spriteIndexes[24]) {
                frameImages[slot] = new Image[4];
                frameImages[slot][0] = decodeImageFrame(payload, 0, 0);
                frameImages[slot][1] = decodeImageFrame(payload, 0, 1);
                frameImages[slot][2] = decodeImageFrame(payload, 0, 2);
                frameImages[slot][3] = decodeImageFrame(payload, 0, 3);
                return;
            }
            if (slot == spriteIndexes[11]) {
                frameImages[slot] = new Image[2];
                frameImages[slot][0] = decodeImageFrame(payload, 0, 0);
                frameImages[slot][1] = decodeImageFrame(payload, 0, 1);
                return;
            }
            if (slot == spriteIndexes[19]) {
                frameImages[slot] = new Image[2];
                frameImages[slot][0] = decodeImageFrame(payload, 0, 0);
                frameImages[slot][1] = decodeImageFrame(payload, 0, 1);
                return;
            }
            frameImages[slot] = new Image[1];
            frameImages[slot][0] = decodeImageFrame(payload, 0, 0);
            return;
        }
        byte[] raw;
        readBytes(raw = new byte[resourceOffsets[index + 1] - resourceOffsets[index] - 1]);
        frameImages[slot][0] = Image.createImage(raw, 0, raw.length);
    }

    /**
     * Forgets all keys and queued snapshots, so a key held across a screen change does not count
     * as a new press.
     */
    static final void resetInput() {
        currentKeys = 0;
        pressedKeys = 0;
        repeatKeys = 0;
        lastPressed = 0;
        repeatTimer = 0;
        keyState = 0;
        for (int i = 0; i < 6; i++) {
            keyQueue[i] = 0;
        }
        keyQueueHead = 0;
        keyQueueTail = 0;
    }

    /**
     * Drops the snapshot when the ring is full; returns whether it was queued.
     */
    static final boolean queueKey(int key) {
        if ((keyQueueTail + 1) % 6 == keyQueueHead) {
            return false;
        }
        keyQueue[keyQueueTail] = key;
        keyQueueTail = (keyQueueTail + 1) % 6;
        return true;
    }

    /**
     * Oldest queued snapshot first, or the live state when none waits. Because whole snapshots are
     * queued, a press and release within one frame still give a frame with the key down.
     */
    static final int pollKey() {
        if (keyQueueTail == keyQueueHead) {
            return keyState;
        }
        int key = keyQueue[keyQueueHead];
        keyQueueHead = (keyQueueHead + 1) % 6;
        return key;
    }

    // a second press of the same keys within a few frames counts as a repeat
    static final void updateInput() {
        int keys = pollKey();
        pressedKeys = ~currentKeys & keys;
        currentKeys = keys;
        repeatTimer++;
        if (pressedKeys != 0) {
            // Example: a key pressed, released and pressed again within 3 frames sets repeatKeys
            // for that frame; lastPressed is cleared so a third press starts over.
            if (lastPressed != 0 && repeatTimer < 4 && lastPressed == pressedKeys) {
                repeatKeys = pressedKeys;
                lastPressed = 0;
                return;
            }
            repeatTimer = 0;
            repeatKeys = 0;
            lastPressed = pressedKeys;
            return;
        }
        if (repeatKeys != 0) {
            repeatKeys = 0;
        }
    }

    static final boolean isHeld(int mask) {
        if ((currentKeys & mask) != 0) {
            return true;
        }
        return false;
    }

    static final boolean anyPressed() {
        if (pressedKeys != 0) {
            return true;
        }
        return false;
    }

    static final boolean wasRepeated(int mask) {
        if ((repeatKeys & mask) != 0) {
            return true;
        }
        return false;
    }

    static final boolean isPressed(int mask) {
        if ((pressedKeys & mask) != 0) {
            return true;
        }
        return false;
    }

    /**
     * Runs on the event thread; paint sees the result only through the queue.
     */
    protected final void keyPressed(int keyCode) {
        keyState |= keyToMask(keyCode);
        queueKey(keyState);
    }

    protected final void keyReleased(int keyCode) {
        keyState &= ~keyToMask(keyCode);
        queueKey(keyState);
    }

    /**
     * Game-action codes and digit keys share masks: UP (1) and '2' give 1, DOWN (6) and '8' give
     * 2, LEFT (2) and '4' give 4, RIGHT (5) and '6' give 8, and '5' gives 16384. '*', '#' and the
     * other digits get bits of their own; unknown codes give 0.
     */
    static final int keyToMask(int keyCode) {
        switch (keyCode) {
            case -62:
            case 5:
            case 54:
                return 8;
            case -61:
            case 2:
            case 52:
                return 4;
            case -60:
            case 6:
            case 56:
                return 2;
            case -59:
            case 1:
            case 50:
                return 1;
            case -26:
            case 20:
            case 53:
                return 16384;
            case -4:
            case 22:
                return 8192;
            case -1:
            case 21:
                return 4096;
            case 35:
                return 2048;
            case 42:
                return 1024;
            case 48:
                return 16;
            case 49:
                return 32;
            case 51:
                return 64;
            case 55:
                return 256;
            case 57:
                return 512;
            default:
                return 0;
        }
    }

    /**
     * Empties the active list and links all 50 slots into the free list in order, so the next
     * spawn takes slot 0, the Player2 object.
     */
    private static void resetActors() {
        actorCount = 0;
        for (int i = 0; i < 50; i++) {
            poolNext[i] = i + 1;
            poolPrev[i] = i - 1;
            actorPool[i].id = -1;
        }
        poolPrev[0] = -1;
        poolNext[49] = -1;
        poolHead = -1;
        poolFree = 0;
    }

    /**
     * Expects restoreLevel to have run. Precomputes each object's cell mask from its bounds,
     * spawns playerRecord and settles with one world step.
     */
    static final void startLevel() {
        if (!compactLevel) {
            GameObject.resetPool();
        }
        hudY = 24;
        if (bonusMode) {
            bonusTicks = 0;
            timeRemaining = 300;
            bonusCoins = 0;
            bonusStars = 0;
            bonusKeys = 0;
            bonusTimeLimit = 10000;
            bonusExtra = 0;
            GameObject.bonusStat1 = 0;
            GameObject.bonusStat2 = 0;
        }
        messageTicks = 0;
        returnRequested = false;
        currentMessage = null;
        // slowMode is set first so setSlowMode(false) really runs, selecting the normal tile
        // images and marking the viewport for a full redraw.
        slowMode = true;
        setSlowMode(false);
        sequenceGroup = -1;
        sequenceTick = -1;
        focusObject = -1;
        activeObject = null;
        showLetterbox = false;
        letterboxDir = 0;
        for (int i = 0; i < objectCount; i++) {
            objSlots[i] = -1;
            readBounds(i, GameObject.scratchRect);
            objMasks[i] = tileMask(GameObject.scratchRect);
        }
        renderEnabled = true;
        spawnActor(playerRecord, true);
        player.activate();
        if (compactLevel) {
            // Compact levels start the player left of the screen by one attribute value, in one of
            // two lanes 17 px apart: y 131 when bit 0x40 of startX is set, else 148.
            player.posX = -player.getAttr((short) 8215) << 8;
            player.posY = 114 + ((startX & 0x40) != 0 ? 1 : 2) * 17 << 8;
        }
        updateCamera(false);
        // Draws the whole back buffer for the new camera.
        refreshLayers(cameraX, cameraY, true);
        frameTicks = 0;
        setSlowMode(false);
        if (!compactLevel) {
            repaintNeeded = true;
        }
        // One step spawns what is in view before the first frame is drawn.
        stepWorld();
    }

    /**
     * Checkpoint: scroll positions and run counters go to checkpointValues and the event records to
     * eventBackup, all for restoreLevel(0).
     */
    static final void saveLevelState() {
        if (compactLevel) {
            // Stored so that restoreLevel loads tailX from headX, obstacleX and itemX from tailX,
            // scrollTail from scrollHead, and obstacleIndex and itemIndex from scrollTail.
            checkpointValues[0] = (short) headX;
            checkpointValues[1] = (short) headX;
            checkpointValues[2] = (short) tailX;
            checkpointValues[3] = (short) scrollHead;
            checkpointValues[4] = (short) scrollHead;
            checkpointValues[5] = (short) scrollTail;
            checkpointValues[6] = (short) scrollTail;
            checkpointValues[7] = (short) tailX;
            checkpointValues[9] = (short) finishLeft;
            checkpointValues[10] = (short) finishRight;
        }
        checkpointValues[20] = (short) currentScores[3];
        checkpointValues[21] = (short) currentScores[2];
        checkpointValues[22] = (short) Player2.score;
        checkpointValues[23] = (short) Player2.lives;
        for (int i = poolHead; i >= 0; i = poolNext[i]) {
            // Every active actor clears some flags and records the kept bits through setAttr
            // before the records are copied.
            actorPool[i].clearFlags(-2147483646);
            actorPool[i].setAttr((short) 16385, actorPool[i].flags & 0x300000ff);
        }
        System.arraycopy(eventData, 0, eventBackup, 0, eventData.length);
    }

    /**
     * Mode 0 returns to the last checkpoint; any other mode restarts the level, with records from
     * the load snapshot, scroll cursors at their start values, counters and clock reset, and a
     * fresh checkpoint. Both empty the actor pool first.
     */
    static final void restoreLevel(int mode) {
        resetActors();
        if (mode == 0) {
            System.arraycopy(eventBackup, 0, eventData, 0, eventData.length);
            if (compactLevel) {
                headX = checkpointValues[0];
                tailX = checkpointValues[1];
                obstacleX = checkpointValues[2];
                scrollHead = checkpointValues[3];
                scrollTail = checkpointValues[4];
                obstacleIndex = checkpointValues[5];
                itemIndex = checkpointValues[6];
                itemX = checkpointValues[7];
                finishLeft = checkpointValues[9];
                finishRight = checkpointValues[10];
                // Scroll speed goes back to its start value on either path.
                scrollSpeed = -1024;
            }
            currentScores[3] = checkpointValues[20];
            currentScores[2] = checkpointValues[21];
            Player2.score = checkpointValues[22];
            Player2.lives = checkpointValues[23];
            return;
        }
        System.arraycopy(eventSnapshot, 0, eventData, 0, eventData.length);
        if (compactLevel) {
            headX = 0;
            tailX = 0;
            obstacleX = 0;
            scrollHead = -1;
            scrollTail = -1;
            obstacleIndex = -1;
            itemX = 0;
            itemIndex = -1;
            finishLeft = 0;
            finishRight = -1;
            scrollSpeed = -1024;
        }
        tryCount = 0;
        playedMillis = System.currentTimeMillis();
        currentScores[3] = 0;
        currentScores[2] = 0;
        Player2.score = 0;
        Player2.lives = 0;
        saveLevelState();
    }

    /**
     * One world step: timers, compact scrolling, spawning and releasing actors for records
     * entering or leaving view, ticking every active actor, advancing a cutscene and moving the
     * camera. Called once per frame in play, and in loops by runUntilDone and the skip key.
     */
    static final void stepWorld() {
        frameTicks++;
        // Bonus runs count down 300 steps outside cutscenes; at zero setScreen turns the game-over
        // request into the results screen.
        if (bonusMode && sequenceGroup < 0) {
            bonusTicks++;
            bonusTimeLimit++;
            timeRemaining--;
            if (timeRemaining <= 0) {
                setScreen(24);
                return;
            }
        }
        if (slowMode) {
            slowTicks++;
            // Slow mode lasts 60 steps.
            if (slowTicks >= 60) {
                setSlowMode(false);
            }
        }
        if (compactLevel && scrollObjects()) {
            return;
        }
        long viewMask = tileMask(viewRect);
        for (int i = objectCount - 1; i >= 0; i--) {
            short objFlags = eventData[1 + objOffsets[i]];
            boolean visible;
            boolean offscreen;
            if (compactLevel) {
                // In compact levels every record scrolls with the level: words 4, 6 and 8, which
                // include the left and right bounds, move by scrollSpeed >> 8 px.
                eventData[4 + objOffsets[i]] += scrollSpeed >> 8;
                eventData[6 + objOffsets[i]] += scrollSpeed >> 8;
                eventData[8 + objOffsets[i]] += scrollSpeed >> 8;
                visible = i == playerRecord || rectsOverlap(viewRect, readBounds(i, GameObject.scratchRect));
                offscreen = false;
            } else {
                // Records with flag 4 are always in play; others need a shared cell in the coarse
                // mask and then a real overlap with the view.
                visible = (objFlags & 4) == 4
                        || ((objMasks[i] & viewMask) != 0L && rectsOverlap(viewRect, readBounds(i, GameObject.scratchRect)));
                offscreen = !visible;
            }
            short slot = objSlots[i];
            GameObject spawned;
            if (visible && slot < 0 && (spawned = spawnActor(i, false)) != null) {
                spawned.activate();
            }
            if (offscreen) {
                GameObject released;
                if (slot >= 0 && (released = releaseActor(slot)) != null) {
                    released.recycle();
                }
                // Records with both 0x10 and 0x2 set lose 0x2 when they leave view.
                if ((objFlags & 0x12) == 18) {
                    writeField(i, (short) 16385, objFlags & ~2);
                }
            }
        }
        boolean cutsceneRunning = sequenceTick >= 0 && sequenceGroup >= 0;
        // The next slot is read before tick, so an actor that leaves the active list during its
        // own tick does not break the walk.
        for (int i = poolHead; i >= 0; i = sortCursor) {
            sortCursor = poolNext[i];
            GameObject actor;
            (actor = actorPool[i]).tick();
            // Cutscene members (slot >= 0) run their late tick; every other actor finishes
            // normally, and those whose type has tile flag 0x10 become the collision actor.
            if (cutsceneRunning && actor.slot >= 0) {
                actor.tickLate();
            } else {
                if ((tileFlags[actor.typeIndex] & 0x10) != 0) {
                    setCollisionActor(actor);
                }
                actor.finish();
            }
        }
        if (sequenceGroup >= 0) {
            if (sequenceTick < 0) {
                startSequence();
            } else {
                // Cutscenes advance at a third of the speed in slow mode; objTicks counts in
                // thirds either way.
                if (slowMode) {
                    objTicks++;
                    if (objTicks % 3 == 0) {
                        sequenceTick++;
                    }
                } else {
                    objTicks += 3;
                    sequenceTick++;
                }
                // The sequence ends when sequenceTick reaches the value stored in groupLengths for
                // that group.
                if (sequenceTick >= groupLengths[sequenceGroup]) {
                    endSequence();
                } else {
                    // The camera follows the active object unless its attribute 16394 is 2, easing
                    // while its phase is 0 and snapping otherwise.
                    if (activeObject.getAttr((short) 16394) == 2) {
                        updateCamera(true);
                    } else {
                        cameraTargetX = activeObject.posX >> 8;
                        cameraTargetY = activeObject.posY >> 8;
                        if (activeObject.phase == 0) {
                            updateCamera(true);
                        } else {
                            updateCamera(false);
                        }
                    }
                    // In mode 3 any key ends the object's current animation, and any key outside
                    // mask 2 also ends the cutscene.
                    if (activeObject.mode == 3 && anyPressed()) {
                        activeObject.setAnim(-1);
                        if (!isPressed(2)) {
                            endSequence();
                        }
                    }
                }
            }
        } else {
            updateCamera(true);
        }
        // viewportDirty is consumed here.
        refreshLayers(cameraX, cameraY, viewportDirty);
        viewportDirty = false;
    }

    /**
     * Advances after a story. Reaching the last level index unlocks the whole list and shows
     * screen 6; otherwise the next level is unlocked, preselected and loaded. Progress is saved
     * either way; bonus runs are left alone.
     */
    static final void nextLevel() {
        if (bonusMode) {
            return;
        }
        levelIndex++;
        if (levelIndex == levelCount - 1) {
            if (maxLevel < levelCount - 1) {
                maxLevel = levelCount - 1;
            }
            selectedLevel = 0;
            setScreen(6);
        } else {
            selectedLevel = levelIndex;
            if (maxLevel < levelIndex + 1) {
                maxLevel = levelIndex + 1;
            }
            setScreen(9);
        }
        saveRecords();
    }

    /**
     * Starts the 20-tick banner that screen 10 draws.
     */
    static final void showBanner(int index) {
        messageIndex = index;
        messageTicks = 20;
    }

    static final void drawWorld(Graphics g) {
        // Shake offsets y: non-compact levels flip the sign every frame and undo it with the
        // flipped value after drawing, compact levels shake only on odd counts.
        if (shaking) {
            if (compactLevel) {
                g.translate(0, (shakeCounter & 1) != 0 ? shakeAmplitude : 0);
            } else {
                g.translate(0, shakeAmplitude);
                shakeAmplitude = -shakeAmplitude;
            }
        }
        drawBackground(g, cameraX, cameraY);
        // insertion sort of the visible actors by draw order
        int firstVisible = -1;
        for (int i = poolHead; i >= 0; i = poolNext[i]) {
            int order;
            if ((order = actorPool[i].drawOrder) >= 0 && actorPool[i].hasFlag(-2147483640)) {
                int cursor = firstVisible;
                int prev = -1;
                // Insertion stops before the first entry with an equal or larger order, so among
                // equals the later one in the pool goes first: orders 5, 3, 5 from A, B, C draw B,
                // C, A.
                for (; cursor >= 0 && actorPool[cursor].drawOrder < order; cursor = sortNext[cursor]) {
                    prev = cursor;
                }
                if (prev < 0) {
                    firstVisible = i;
                } else {
                    sortNext[prev] = i;
                }
                sortNext[i] = cursor;
            }
        }
        sortCursor = firstVisible;
        while (sortCursor >= 0) {
            actorPool[sortCursor].draw(g);
            sortCursor = sortNext[sortCursor];
        }
        if (shaking) {
            if (compactLevel) {
                g.translate(0, (shakeCounter & 1) != 0 ? -shakeAmplitude : 0);
            } else {
                g.translate(0, shakeAmplitude);
            }
            // Post-decrement, so the shake lasts shakeCounter + 1 frames and keeps the HUD
            // redrawing.
            if (shakeCounter-- == 0) {
                shaking = false;
            }
            repaintNeeded = true;
        }
    }

    static final void setCameraTarget(int tx, int ty) {
        cameraTargetX = tx;
        cameraTargetY = ty;
    }

    /**
     * Compact levels keep the camera at 0, 0. Otherwise the target goes 66 px from the left and 76
     * px from the top of the 132 by 152 view and is clamped inside layer 1; smooth mode then moves
     * half the remaining distance, first cutting the longer axis to 30 px with the ratio kept.
     */
    static final void updateCamera(boolean smooth) {
        if (compactLevel) {
            cameraY = 0;
            cameraX = 0;
        } else {
            int targetX, targetY;
            targetX = cameraTargetX - 66;
            if (targetX < 0) {
                targetX = 0;
            }
            if (targetX >= layerPixelWidths[1] - 132) {
                targetX = layerPixelWidths[1] - 132 - 1;
            }
            targetY = cameraTargetY - 76;
            if (targetY < 0) {
                targetY = 0;
            }
            if (targetY >= layerPixelHeights[1] - 152) {
                targetY = layerPixelHeights[1] - 152 - 1;
            }
            if (smooth) {
                int deltaX, deltaY, absX, absY;
                deltaX = targetX - cameraX;
                deltaY = targetY - cameraY;
                absX = deltaX >= 0 ? deltaX : -deltaX;
                absY = deltaY >= 0 ? deltaY : -deltaY;
                if (absX > absY) {
                    if (absX > 30) {
                        // Example: delta (100, 20) gives ratio 51, a capped delta of (30, 5) and a
                        // move of (15, 2). When both axes are equal no cap applies.
                        int ratio = (deltaY << 8) / deltaX;
                        deltaX = deltaX > 0 ? 30 : -30;
                        deltaY = (deltaX * ratio) >> 8;
                    }
                } else if (absX < absY) {
                    if (absY > 30) {
                        int ratio = (deltaX << 8) / deltaY;
                        deltaY = deltaY > 0 ? 30 : -30;
                        deltaX = (deltaY * ratio) >> 8;
                    }
                }
                cameraX += deltaX / 2;
                cameraY += deltaY / 2;
            } else {
                // Snapping also re-centres the target on the view, so a clamped target does not
                // stay outside it.
                cameraX = targetX;
                cameraY = targetY;
                cameraTargetX = cameraX + 66;
                cameraTargetY = cameraY + 76;
            }
        }
        viewRect[0] = (short) cameraX;
        viewRect[1] = (short) cameraY;
        viewRect[2] = (short) (cameraX + 132);
        viewRect[3] = (short) (cameraY + 152);
    }

    /**
     * First group listing the record id among its members, or -1.
     */
    static final int findGroup(int id) {
        for (int group = 0; group < groupCount; group++) {
            for (int member = 0; member < groupSizes[group]; member++) {
                if (groupMembers[group][member] == id) {
                    return group;
                }
            }
        }
        return -1;
    }

    /**
     * Starts the sequence for group sequenceGroup. Each member is spawned if needed and gets its
     * position in the group as slot; every other actor loses its slot.
     */
    static final void startSequence() {
        setSlowMode(false);
        for (int i = poolHead; i >= 0; i = poolNext[i]) {
            actorPool[i].slot = -1;
        }
        sequenceTick = 0;
        objTicks = 0;
        for (int i = 0; i < groupSizes[sequenceGroup]; i++) {
            GameObject actor;
            (actor = getActor(groupMembers[sequenceGroup][i])).slot = i;
            actor.phase = 0;
            actor.tickLate();
        }
        // If the player is a member, Player2.linkedObject is cleared.
        if (player.slot >= 0) {
            Player2.linkedObject = null;
        }
        currentMessage = null;
        // Attribute 16394 values 0 and 3 also show the letterbox.
        if (activeObject.getAttr((short) 16394) == 0 || activeObject.getAttr((short) 16394) == 3) {
            showLetterbox = true;
        }
    }

    /**
     * Ends the cutscene: clears the sequence, focus and message, and puts the player back into a
     * state chosen from its current mode. Expects focusObject to be a valid record index.
     */
    static final void endSequence() {
        sequenceGroup = -1;
        sequenceTick = -1;
        short slot;
        if ((slot = objSlots[focusObject]) >= 0) {
            actorPool[slot].setFocused(false);
        }
        focusObject = -1;
        activeObject = null;
        showLetterbox = false;
        currentMessage = null;
        if (player.slot >= 0) {
            int mode;
            if ((mode = player.mode) == 1 || mode == 2 || mode == 3) {
                player.setState(mode == 2 ? 1 : 0);
                player.setAnim(player.facing);
                player.commit();
            }
            if (mode == 4 || mode == 5) {
                player.setState(2);
                player.commit();
            }
            if (mode == 121) {
                player.setState(36);
                player.commit();
            }
            // Keeps the low byte and bits 0x30000000 of the player's flags before setting new
            // ones.
            player.flags &= 0x300000ff;
            player.orFlags(1107296256);
        }
        repaintNeeded = true;
    }

    /**
     * Fast-forwards a running cutscene by stepping the world without drawing.
     */
    static final void runUntilDone() {
        while (sequenceGroup >= 0 && sequenceTick >= 0) {
            stepWorld();
        }
    }

    static final void setFrozen(boolean value) {
        frozen = value;
    }

    /**
     * Switches slow mode only on a real change. Turning it on spawns five effects; either way
     * layers 0 and 1 take the matching palette variant and the back buffer is marked for a full
     * redraw.
     */
    static final void setSlowMode(boolean enabled) {
        if (slowMode == enabled) {
            return;
        }
        slowMode = enabled;
        slowTicks = 0;
        if (enabled) {
            for (int i = 0; i < 5; i++) {
                GameObject.spawnEffect();
            }
            repaintNeeded = true;
        }
        for (int i = 0; i < 2; i++) {
            // Variant 1 in slow mode, else 2 on levels 7 and 8 and 0 elsewhere, matching the
            // images loadStepFor decoded.
            int variant = enabled ? 1 : levelIndex != 7 && levelIndex != 8 ? 0 : 2;
            tileImages[i] = tileImageSets[i][variant];
        }
        viewportDirty = true;
    }

    // advances the scrolling segments and spawns the objects they carry
    static final boolean scrollObjects() {
        // Four cursors walk the 6-byte scroll entries. headX is the right edge of segment
        // scrollHead, the first in view, and tailX/scrollTail the right edge where coins spawn.
        // obstacleX runs 150 px ahead for obstacles and itemX 100 px ahead for items. In bonus
        // mode obstacleIndex and itemIndex wrap to the first entry; otherwise they stop at the
        // last.
        while (headX <= cameraX) {
            scrollHead++;
            if (bonusMode && scrollHead == cycleCount) {
                scrollHead = 0;
            }
            int entry = scrollHead * 6;
            int segment = scrollData[entry + 0] & 0xf;
            headX += layerPixelWidths[segment];
            // Entries with bit 0x80 take a checkpoint as they become the head.
            if ((scrollData[entry + 0] & 0x80) != 0) {
                saveLevelState();
            }
        }
        while (tailX < cameraX + 132) {
            scrollTail++;
            if (bonusMode && scrollTail == cycleCount) {
                scrollTail = 0;
            }
            int entry = scrollTail * 6;
            int segment = scrollData[entry + 0] & 0xf;
            byte lane;
            if ((lane = scrollData[entry + 4]) >= 0) {
                // Four coins, spaced a fifth of layer 2's width apart, each 17 × coinSlopes / 4 px
                // lower than the one before.
                int y = 120 + coinRows[lane] * 17;
                int stepY = coinSlopes[lane] * 17 / 4;
                int spacing = layerPixelWidths[2] / 5;
                int x = tailX + spacing / 2;
                // With layer 2 at 240 px, spacing is 48 and the first coin sits 72 px right of
                // tailX.
                for (int i = 0; i < 4; i++) {
                    x += spacing;
                    y += stepY;
                    GameObject.create(GameObject.COIN, 26, x << 8, y << 8, false);
                }
            }
            tailX += layerPixelWidths[segment];
        }
        while (obstacleX < cameraX + 132 + 150) {
            // Outside bonus mode the cursor stops at the last entry; in bonus mode it restarts
            // from the first.
            if (obstacleIndex >= cycleCount - 1) {
                if (!bonusMode) {
                    break;
                }
                obstacleIndex = -1;
            }
            obstacleIndex++;
            int entry = obstacleIndex * 6;
            int segment = scrollData[entry + 0] & 0xf;
            obstacleX += layerPixelWidths[segment];
            byte row;
            if ((row = scrollData[entry + 5]) >= 0) {
                GameObject obstacle;
                (obstacle = GameObject.create(GameObject.OBSTACLE, 31, 0, 114 + row * 17 << 8, false)).drawOrder = obstacle.posY + 10;
                obstacle.posX = obstacleX - layerPixelWidths[segment] / 2 << 8;
                // speed becomes the number of steps the obstacle needs to reach the player's x at
                // scrollSpeed; it is then placed that many steps of offX and offY back from x 66
                // px (16896 in 8.8).
                obstacle.speed = (player.posX - obstacle.posX) / scrollSpeed;
                obstacle.posX = 16896 - obstacle.offX * obstacle.speed;
                obstacle.posY -= obstacle.offY * obstacle.speed;
            }
            // Segments 9, 10 and 11 set the finish zone edges checkCollision tests; 9 also sets a
            // player attribute.
            if (segment == 9) {
                finishLeft = obstacleX - 100;
                finishRight = obstacleX;
                player.setAttr((short) 8194, -1);
                continue;
            }
            if (segment == 10) {
                finishRight = obstacleX;
                continue;
            }
            if (segment == 11) {
                finishRight = obstacleX - layerPixelWidths[segment] + 100;
            }
        }
        while (itemX < cameraX + 132 + 100) {
            if (itemIndex >= cycleCount - 1) {
                if (!bonusMode) {
                    break;
                }
                itemIndex = -1;
            }
            itemIndex++;
            int entry = itemIndex * 6;
            int segment = scrollData[entry + 0] & 0xf;
            itemX += layerPixelWidths[segment];
            // Segment 8 carries a key item at y 131 px, placed at the segment's left edge and
            // moving at scrollSpeed.
            if (segment == 8) {
                GameObject item;
                (item = GameObject.create(GameObject.KEY, -1, 0, 33536, false)).posX = itemX - layerPixelWidths[segment] << 8;
                item.offX = scrollSpeed;
            }
        }
        // All cursors move with the level: at scrollSpeed -1024 that is 4 px left per step.
        headX += scrollSpeed >> 8;
        tailX += scrollSpeed >> 8;
        obstacleX += scrollSpeed >> 8;
        itemX += scrollSpeed >> 8;
        finishLeft += scrollSpeed >> 8;
        finishRight += scrollSpeed >> 8;
        return false;
    }

    /**
     * Starts one segment left of headX and draws through tail + 1, wrapping indexes past
     * cycleCount. Segments fully off screen are skipped.
     */
    static final void drawScrolling(Graphics g) {
        int x = headX;
        for (int idx = scrollHead; idx <= (scrollTail >= scrollHead ? scrollTail : scrollTail + cycleCount) + 1; idx++) {
            int entry = idx % cycleCount * 6;
            int segment = scrollData[entry + 0] & 0xf;
            if (idx == scrollHead) {
                x -= layerPixelWidths[segment];
            }
            if (x < 132 && x + layerPixelWidths[segment] >= 0) {
                drawTileLayer(g, segment, x);
            }
            x += layerPixelWidths[segment];
        }
    }

    /**
     * Draws each visible TiledLayer repeated across the screen, starting at or left of x 0 and 24
     * px down below the HUD strip.
     */
    static final void drawTileLayers(Graphics g) {
        for (int i = 0; i < layerCount; i++) {
            if (tiledLayers[i] != null && layerVisible[i]) {
                int x = layerOffsetX[i];
                int width = layerPixelWidths[i];
                if (x > 0) {
                    x -= width;
                }
                for (; x < 132; x += width) {
                    if (x + width >= 0) {
                        tiledLayers[i].setPosition(x, layerOffsetY[i] + 24);
                        tiledLayers[i].paint(g);
                    }
                }
            }
        }
    }

    /**
     * Draws one layer as a segment at x, below the HUD strip.
     */
    static final void drawTileLayer(Graphics g, int layer, int x) {
        tiledLayers[layer].setPosition(x, layerOffsetY[layer] + 24);
        tiledLayers[layer].paint(g);
    }

    // 0: free, 1: blocked, 2: fell through, 3: landed on the finish area
    static final int checkCollision(GameObject actor) {
        short[] bounds = GameObject.rectA;
        actor.fillBounds(1, bounds);
        // Bounds are tested where the actor will be after its pending offX and offY, which are in
        // 8.8.
        offsetRect(bounds, actor.offX >> 8, actor.offY >> 8);
        if (bounds[3] >= 152) {
            return 2;
        }
        int x = headX;
        for (int idx = scrollHead; idx <= scrollTail; idx++) {
            int segment = scrollData[idx * 6 + 0] & 0xf;
            if (idx == scrollHead) {
                x -= layerPixelWidths[segment];
            }
            int right = x + layerPixelWidths[segment];
            // A segment hits when the actor overlaps it horizontally with its top above the
            // segment's height: within 4 px of that height it counts as fallen through (2),
            // otherwise as blocked (1). With height 100 a top at 98 gives 2 and one at 80 gives 1.
            if (bounds[2] > x && bounds[0] < right && bounds[1] < layerHeights[segment]) {
                if (Math.abs(bounds[1] - layerHeights[segment]) > 4) {
                    return 1;
                }
                return 2;
            }
            x = right;
        }
        GameObject.scratchRect[0] = (short) finishLeft;
        GameObject.scratchRect[1] = 118;
        GameObject.scratchRect[2] = (short) finishRight;
        GameObject.scratchRect[3] = 135;
        if (finishRight > 0 && rectsOverlap(bounds, GameObject.scratchRect)) {
            // The finish zone spans y 118..135 between finishLeft and finishRight. Less than 8 px
            // inside it counts as blocked.
            if (bounds[2] - GameObject.scratchRect[0] < 8) {
                return 1;
            }
            return 3;
        }
        return 0;
    }

    /**
     * Takes the head of the free list if assign accepts it, links it at the front of the active
     * list and records the slot for the record, where objIndex < 0 means no record. Returns null
     * when the pool is full or assign refuses.
     */
    static final GameObject spawnActor(int objIndex, boolean force) {
        short slot;
        if ((slot = (short) poolFree) < 0) {
            return null;
        }
        if (actorPool[slot].assign(slot, objIndex, force)) {
            if (objIndex >= 0) {
                objSlots[objIndex] = slot;
            }
            poolFree = poolNext[slot];
            if (poolFree >= 0) {
                poolPrev[poolFree] = -1;
            }
            poolNext[slot] = poolHead;
            if (poolHead >= 0) {
                poolPrev[poolHead] = slot;
            }
            poolHead = slot;
            actorCount++;
            return actorPool[slot];
        }
        return null;
    }

    /**
     * Reverse of spawnActor: if release agrees, unlinks the slot from the active list, pushes it
     * on the free list and clears the record's slot.
     */
    static final GameObject releaseActor(int slot) {
        int objIndex = actorPool[slot].eventIndex;
        if (actorPool[slot].release()) {
            if (objIndex >= 0) {
                objSlots[objIndex] = -1;
            }
            if (poolPrev[slot] >= 0) {
                poolNext[poolPrev[slot]] = poolNext[slot];
            } else {
                poolHead = poolNext[slot];
            }
            if (poolNext[slot] >= 0) {
                poolPrev[poolNext[slot]] = poolPrev[slot];
            }
            poolPrev[slot] = -1;
            poolNext[slot] = poolFree;
            if (poolFree >= 0) {
                poolPrev[poolFree] = slot;
            }
            poolFree = slot;
            actorCount--;
            return actorPool[slot];
        }
        return null;
    }

    /**
     * Returns the record's actor, spawning and activating it when it is not in play, which needs a
     * free slot.
     */
    static final GameObject getActor(int objIndex) {
        if (objSlots[objIndex] < 0) {
            spawnActor(objIndex, true).activate();
        }
        return actorPool[objSlots[objIndex]];
    }

    /**
     * Copies words 6 to 9 of the record, the left, top, right and bottom of its bounds.
     */
    static final short[] readBounds(int index, short[] out) {
        System.arraycopy(eventData, objOffsets[index] + 6, out, 0, 4);
        return out;
    }

    /**
     * Field ids with bit 0x4000 write word (field & 0xff) of the record, so 16385 is the flags
     * word 1; other ids write a custom slot of the record's actor, which must be in play.
     */
    static final void writeField(int objIndex, short field, int value) {
        if ((field & 0x4000) == 16384) {
            eventData[(field & 0xff) + objOffsets[objIndex]] = (short) value;
            return;
        }
        actorPool[objSlots[objIndex]].custom[field & 0xff] = (short) value;
    }

    // one bit per 256-pixel cell of the level covered by the rectangle
    static final long tileMask(short[] rect) {
        if (compactLevel) {
            // Compact levels match every record against the view.
            return -1L;
        }
        long mask = 0L;
        // Example: layer 1 at 1024 by 512 px gives 4 columns and 2 rows; bounds from (300, 100) to
        // (600, 300) set bits 1, 2, 5 and 6. The mask is exact only for levels of at most 64
        // cells.
        int maxCol = layerPixelWidths[1] - 1 >> 8;
        int maxRow = layerPixelHeights[1] - 1 >> 8;
        int right;
        if ((right = rect[2] >> 8) > maxCol) {
            right = maxCol;
        }
        int bottom;
        if ((bottom = rect[3] >> 8) > maxRow) {
            bottom = maxRow;
        }
        int top;
        if ((top = rect[1] >> 8) < 0) {
            top = 0;
        }
        int left;
        if ((left = rect[0] >> 8) < 0) {
            left = 0;
        }
        int stride = maxCol + 1;
        long rowBit = 1L << top * stride;
        for (; top <= bottom; top++) {
            for (int col = left; col <= right; col++) {
                mask |= rowBit << col;
            }
            rowBit <<= stride;
        }
        return mask;
    }

    static final void createBackBuffer() {
        bufferWidth = 144;
        bufferHeight = 168;
        backBuffer = Image.createImage(bufferWidth, bufferHeight);
        bufferGraphics = backBuffer.getGraphics();
    }

    /**
     * Drops every per-level layer array so the images can be collected.
     */
    static final void clearLayers() {
        layerTileWidths = null;
        layerTileHeights = null;
        layerPixelWidths = null;
        layerPixelHeights = null;
        layerVisible = null;
        layerOffsetX = null;
        layerOffsetY = null;
        layerSpeedX = null;
        layerHeights = null;
        layerSpeeds = null;
        layerData = null;
        tilesPerRow = null;
        layerSource = null;
        rawLayerBytes = null;
        tileImages = null;
        tileImageSets = null;
        tileSetObjects = null;
        tiledLayers = null;
    }

    /**
     * Compact levels only advance parallax offsets, wrapping each layer by its width, until the
     * tail reaches the last scroll entry. Otherwise the back buffer is updated: a full redraw when
     * asked, then just the newly exposed columns and rows of the 18 by 21 tile window.
     */
    static final void refreshLayers(int x, int y, boolean full) {
        if (compactLevel) {
            for (int i = 0; i < layerCount; i++) {
                if (layerVisible[i]) {
                    if (scrollTail < cycleCount - 1) {
                        layerOffsetX[i] += layerSpeedX[i];
                    }
                    if (layerOffsetX[i] + layerPixelWidths[i] <= 0) {
                        layerOffsetX[i] += layerPixelWidths[i];
                    }
                }
            }
            return;
        }
        int left;
        int right = (left = x / 8) + 17;
        int top;
        int bottom = (top = y / 8) + 19 + 1;
        if (full) {
            drawTiles(left, top, right, bottom);
            drawnTileLeft = left;
            drawnTileTop = top;
            drawnTileRight = right;
            drawnTileBottom = bottom;
        }
        if (drawnTileLeft != left || drawnTileRight != right) {
            int from;
            int to;
            // Moving right draws the columns past the old right edge, moving left those before the
            // old left edge.
            if (drawnTileLeft < left) {
                from = drawnTileRight + 1;
                to = right;
            } else {
                from = left;
                to = drawnTileLeft - 1;
            }
            drawTiles(from, top, to, bottom);
            drawnTileLeft = left;
            drawnTileRight = right;
        }
        if (drawnTileTop != top || drawnTileBottom != bottom) {
            int from;
            int to;
            if (drawnTileTop < top) {
                from = drawnTileBottom + 1;
                to = bottom;
            } else {
                from = top;
                to = drawnTileTop - 1;
            }
            drawTiles(left, from, right, to);
            drawnTileTop = top;
            drawnTileBottom = bottom;
        }
    }

    // copies the wrapping back buffer to the screen in up to four pieces
    static final void drawBackground(Graphics g, int x, int y) {
        if (!renderEnabled) {
            g.setColor(0);
            g.setClip(0, 24, 132, 152);
            g.fillRect(0, 24, 132, 152);
            return;
        }
        if (compactLevel) {
            g.setClip(0, 0, 132, 176);
            drawTileLayers(g);
            drawScrolling(g);
            return;
        }
        // Example: x 100 gives srcX 100 and wrapX 88, so the first 44 px come from the buffer's
        // right end and the other 88 from its left.
        int srcX = x % bufferWidth;
        int srcY = y % bufferHeight;
        int wrapX = (x + 132) % bufferWidth;
        int wrapY = (y + 152) % bufferHeight;
        if (wrapX > srcX) {
            if (wrapY > srcY) {
                drawImageRegion(g, srcX, srcY, 132, 152, 0, 0);
                return;
            }
            drawImageRegion(g, srcX, srcY, 132, 152 - wrapY, 0, 0);
            drawImageRegion(g, srcX, 0, 132, wrapY, 0, 152 - wrapY);
            return;
        }
        if (wrapY > srcY) {
            drawImageRegion(g, srcX, srcY, 132 - wrapX, 152, 0, 0);
            drawImageRegion(g, 0, srcY, wrapX, 152, 132 - wrapX, 0);
            return;
        }
        drawImageRegion(g, srcX, srcY, 132 - wrapX, 152 - wrapY, 0, 0);
        drawImageRegion(g, srcX, 0, 132 - wrapX, wrapY, 0, 152 - wrapY);
        drawImageRegion(g, 0, srcY, wrapX, 152 - wrapY, 132 - wrapX, 0);
        drawImageRegion(g, 0, 0, wrapX, wrapY, 132 - wrapX, 152 - wrapY);
    }

    /**
     * Draws tiles into the wrapping buffer at tile * 8 modulo its size, clamped to layer 0. Each 8
     * by 8 cell is clipped and the layers are stacked in order, skipping layers 2 and 3.
     */
    static final void drawTiles(int left, int top, int right, int bottom) {
        if (left < 0) {
            left = 0;
        }
        if (top < 0) {
            top = 0;
        }
        if (right >= layerTileWidths[0]) {
            right = layerTileWidths[0] - 1;
        }
        if (bottom >= layerTileHeights[0]) {
            bottom = layerTileHeights[0] - 1;
        }
        int py = top * 8 % bufferHeight;
        for (int ty = top; ty <= bottom; ty++) {
            int px = left * 8 % bufferWidth;
            for (int tx = left; tx <= right; tx++) {
                bufferGraphics.setClip(px, py, 8, 8);
                for (int layer = 0; layer < layerCount; layer++) {
                    if (layer != 2 && layer != 3) {
                        int cell = layerTileWidths[layer] * ty + tx;
                        int raw = layerData[layer][cell] & 0xff;
                        int transform = 0;
                        // The top bit of a cell mirrors the tile with Sprite.TRANS_MIRROR (2); 127
                        // in the low bits means empty.
                        if ((raw & 0x80) != 0) {
                            transform = 2;
                        }
                        int tile;
                        if ((tile = raw & 0x7f) != 127) {
                            int srcY = tile / tilesPerRow[layer] * 8;
                            int srcX = tile % tilesPerRow[layer] * 8;
                            if (transform == 0) {
                                // Unmirrored tiles draw the whole tile image shifted so the clip
                                // leaves only the wanted tile.
                                bufferGraphics.drawImage(tileImages[layer], px - srcX, py - srcY, 20);
                            } else {
                                bufferGraphics.drawRegion(tileImages[layer], srcX, srcY, 8, 8, transform, px, py, 20);
                            }
                        }
                    }
                }
                px += 8;
                if (px >= bufferWidth) {
                    px -= bufferWidth;
                }
            }
            py += 8;
            if (py >= bufferHeight) {
                py -= bufferHeight;
            }
        }
    }

    /**
     * Copies a rectangle of the back buffer to the screen, below the 24 px HUD strip.
     */
    static final void drawImageRegion(Graphics g, int srcX, int srcY, int w, int h, int dstX, int dstY) {
        dstY += 24;
        g.setClip(dstX, dstY, w, h);
        g.drawImage(backBuffer, dstX - srcX, dstY - srcY, 20);
    }

    static final void setCollisionActor(GameObject actor) {
        collisionActor = actor;
    }

    /**
     * Pushes collisionActor out of solid tiles, rounds each pushed coordinate down to a whole
     * pixel in 8.8, then applies tile effects at the new bounds. Always returns 0.
     */
    static final int resolveCollision(int mode) {
        collisionActor.fillBounds(1, GameObject.rectA);
        GameObject.collideTiles(null, GameObject.rectA, true);
        if (GameObject.pushX != 0) {
            collisionActor.posX += GameObject.pushX;
            collisionActor.posX &= ~0xff;
        }
        if (GameObject.pushY != 0) {
            collisionActor.posY += GameObject.pushY;
            collisionActor.posY &= ~0xff;
        }
        collisionActor.fillBounds(1, GameObject.rectA);
        GameObject.applyTileEffects(GameObject.rectA, collisionActor.collisionFlags(), 0);
        return 0;
    }

    /**
     * Index of the first layer with the same image source, which is layer itself when no earlier
     * one shares it.
     */
    static final int findSharedLayer(int layer) {
        int i;
        for (i = 0; i < layer && layerSource[i] != layerSource[layer]; i++) {
        }
        return i;
    }

    /**
     * Seeds 30 particles on first use with random directions of length 768, 3 px per tick in 8.8,
     * and lifetimes under 15; each call counts them down and respawns spent ones at 15. Each is a
     * streak 3 px per remaining tick from the centre, so they move inward, drawn in four shades of
     * 7 or 8 particles.
     */
    private static void drawParticles(Graphics g, int x, int y) {
        if (particlesReady == 0) {
            particlesReady = 1;
            for (int i = 0; i < 30; i++) {
                int angle = Math.abs(random.nextInt()) % 256;
                particleX[i] = cosScaled(768, angle);
                particleY[i] = sinScaled(768, angle);
                particleTicks[i] = Math.abs(random.nextInt()) % 15;
            }
        }
        for (int i = 0; i < 30; i++) {
            particleTicks[i]--;
            if (particleTicks[i] <= 0) {
                int angle = Math.abs(random.nextInt()) % 256;
                particleX[i] = cosScaled(768, angle);
                particleY[i] = sinScaled(768, angle);
                particleTicks[i] = 15;
            }
        }
        g.setClip(0, 0, 132, 176);
        for (int band = 0; band < 4; band++) {
            g.setColor(16777215 - 1118481 * band);
            for (int i = band * 30 / 4; i < (band + 1) * 30 / 4; i++) {
                int tick = particleTicks[i];
                int dx = tick * particleX[i] >> 8;
                int dy = tick * particleY[i] >> 8;
                g.drawLine(x + dx, y + dy, x + dx + (dx >> 1), y + dy + (dy >> 1));
            }
        }
    }

    // writes the progress record when save is true, otherwise resets and reads it
    static final void syncRecords(boolean save) {
        RecordStore store = null;
        // Record layout: gameMode, maxLevel and selectedLevel as bytes, then bestMultiScore,
        // bestScore, totalScore and one high score per level as big-endian ints, 15 + 4 bytes per
        // level.
        int size = 15 + levelCount * 4;
        if (!save) {
            // Loading starts from defaults, which remain if the store is empty or fails.
            gameMode = 0;
            maxLevel = 1;
            selectedLevel = 0;
            highScores = new int[levelCount];
            bestMultiScore = 0;
            bestScore = 0;
            for (int i = 0; i < levelCount; i++) {
                highScores[i] = 0;
            }
            totalScore = 0;
        }
        try {
            RecordEnumeration records = (store = RecordStore.openRecordStore("r", true))
                    .enumerateRecords(null, null, false);
            if (save) {
                byte[] data = new byte[size];
                int pos = 0;
                data[pos++] = (byte) gameMode;
                data[pos++] = (byte) maxLevel;
                data[pos++] = (byte) selectedLevel;
                putInt(data, pos, bestMultiScore);
                pos += 4;
                putInt(data, pos, bestScore);
                pos += 4;
                putInt(data, pos, totalScore);
                pos += 4;
                for (int i = 0; i < levelCount; i++) {
                    putInt(data, pos, highScores[i]);
                    pos += 4;
                }
                // The store keeps one record, replaced in place once it exists.
                if (records.hasNextElement()) {
                    store.setRecord(records.nextRecordId(), data, 0, size);
                } else {
                    store.addRecord(data, 0, size);
                }
            } else if (records.hasNextElement()) {
                byte[] record = store.getRecord(records.nextRecordId());
                int pos = 0;
                gameMode = record[pos++];
                maxLevel = record[pos++];
                selectedLevel = record[pos++];
                bestMultiScore = getInt(record, pos);
                pos += 4;
                bestScore = getInt(record, pos);
                pos += 4;
                // The stored total is skipped and recomputed as the sum of the high scores.
                totalScore = 0;
                pos += 4;
                for (int i = 0; i < levelCount; i++) {
                    highScores[i] = getInt(record, pos);
                    pos += 4;
                    totalScore += highScores[i];
                }
            }
            records.destroy();
        } catch (Exception e) {
        }
        // The store is closed even when reading or writing threw.
        try {
            if (store != null) {
                store.closeRecordStore();
            }
            return;
        } catch (Exception e) {
            return;
        }
    }

    static final void saveRecords() {
        syncRecords(true);
    }

    static final void loadRecords() throws Exception {
        syncRecords(false);
    }

    /**
     * Reads all sounds as one block and cuts it into musicData by the index offsets, kept in a
     * local because setStream(null) clears resourceOffsets. Entries of length 0 stay null.
     */
    final void loadSounds() {
        try {
            setStream(new DataInputStream("".getClass().getResourceAsStream("/sou")));
            readResourceIndex();
            musicPlayers = new Player[resourceCount];
            byte[] all = new byte[resourceOffsets[resourceCount]];
            int[] offsets = resourceOffsets;
            readBytes(all);
            setStream(null);
            for (int i = 0; i < resourceCount; i++) {
                int length;
                if ((length = offsets[i + 1] - offsets[i]) > 0) {
                    musicData[i] = new byte[length];
                    System.arraycopy(all, offsets[i], musicData[i], 0, length);
                }
            }
            soundIndex = -1;
            musicIndex = -1;
            return;
        } catch (Exception e) {
            return;
        }
    }

    // ids up to 5 are music tracks, the rest are sound effects
    static final void playSound(int id) {
        if (id <= 5) {
            if (!musicOn) {
                return;
            }
        } else if (!soundOn) {
            return;
        }
        // Each channel plays one id at a time, so starting one stops the previous id on that
        // channel. A new Player is created from the stored bytes on every call.
        if (id <= 5) {
            if (musicIndex >= 0) {
                stopSound(musicIndex);
            }
            musicIndex = id;
            try {
                musicStream = new ByteArrayInputStream(musicData[id]);
                musicPlayers[id] = Manager.createPlayer(musicStream, "audio/midi");
                musicPlayers[id].realize();
                musicPlayers[id].start();
                return;
            } catch (Exception e) {
                e.printStackTrace();
                return;
            }
        }
        if (soundIndex >= 0) {
            stopSound(soundIndex);
        }
        soundIndex = id;
        try {
            musicStream = new ByteArrayInputStream(musicData[id]);
            musicPlayers[id] = Manager.createPlayer(musicStream, "audio/midi");
            musicPlayers[id].realize();
            musicPlayers[id].start();
            return;
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }
    }

    /**
     * Stops and closes the player of an id if one was created; errors are ignored.
     */
    static final void stopSound(int id) {
        try {
            if (musicPlayers[id] == null) {
                return;
            }
            musicPlayers[id].stop();
            musicPlayers[id].close();
            return;
        } catch (Exception e) {
            return;
        }
    }

    /**
     * Rebuilds a PNG file from packed data in pngBuffer and creates the image from it; returns
     * null on any error. Uses the shared codec fields, so calls must not overlap.
     */
    public static final Image decodeImage(byte[] data, int offset) {
        try {
            pngBuffer = null;
            writePngStream(data, offset);
            Image image = Image.createImage(pngBuffer, 0, pngBuffer.length);
            pngBuffer = null;
            return image;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Resource layout: an int that must be positive, an int byte count, then the packed image.
     * Frame 0 decodes with the base palette, higher frames with a swapped one; returns null on
     * failure.
     */
    public static final Image loadPackedImage(String path, int frame) {
        try {
            InputStream resource = path.getClass().getResourceAsStream(path);
            DataInputStream stream;
            if ((stream = new DataInputStream(resource)).readInt() <= 0) {
                return null;
            }
            byte[] data = new byte[stream.readInt()];
            stream.read(data);
            stream.close();
            Image image;
            if (frame <= 0) {
                image = decodeImage(data, 0);
            } else {
                image = decodeImageFrame(data, 0, frame);
            }
            return image;
        } catch (Exception e) {
            return null;
        }
    }

    // decodes with the palette of the given frame swapped in temporarily
    public static final Image decodeImageFrame(byte[] data, int offset, int frame) throws Exception {
        if (frame <= 0) {
            return decodeImage(data, offset);
        }
        readCodecHeader(data, offset);
        // Each row is one filter byte plus its packed pixels: 20 px at 4 bits in 8 rows give (10 +
        // 1) * 8 = 88 bytes.
        int dataLength = ((codecWidth * codecBitDepth + 7) / 8 + 1) * codecHeight;
        byte[] savedPalette = new byte[codecPaletteLength];
        System.arraycopy(data, offset + 4, savedPalette, 0, codecPaletteLength);
        // The palette of frame n is read from 4 + dataLength + 16 + n palette lengths after offset
        // and copied over the base palette; data stays changed until the restore below.
        System.arraycopy(data, offset + 4 + dataLength + 16 + codecPaletteLength * frame, data, offset + 4, codecPaletteLength);
        Image image = decodeImage(data, offset);
        System.arraycopy(savedPalette, 0, data, offset + 4, codecPaletteLength);
        return image;
    }

    // rebuilds a PNG file in pngBuffer from the packed image data
    private static void writePngStream(byte[] data, int offset) {
        int pos = offset;
        readCodecHeader(data, pos);
        int width = codecWidth;
        int height = codecHeight;
        computeCodecSizes(width, height, codecBitDepth, codecPaletteLength, codecHasAlpha);
        pos += 4;
        writePngHeader(data, width, height, codecBitDepth, codecPaletteLength, pos, codecHasAlpha, codecDataLength);
        int pixelStart = pos + codecPaletteLength;
        // Pixel rows are copied at codecPos without moving it; writePngTrailer steps over them.
        System.arraycopy(data, pixelStart, pngBuffer, codecPos, codecDataLength);
        writePngTrailer(codecTrailerPos, codecDataLength, data, pixelStart + codecDataLength);
    }

    /**
     * Writes everything before the pixel rows into a new buffer of codecBufferLength bytes:
     * signature, IHDR with the given size and bit depth, PLTE, an optional transparency chunk, and
     * the start of IDAT.
     */
    private static void writePngHeader(byte[] data, int width, int height, int bitDepth, int paletteLength,
            int paletteStart, int hasAlpha, int dataLength) {
        pngBuffer = new byte[codecBufferLength];
        codecPos = 0;
        // PNG signature
        writeBytes(-1991225785, 4);
        writeBytes(218765834, 4);
        // IHDR chunk
        writeBytes(13, 4);
        writeBytes(1229472850, 4);
        writeBytes(width, 4);
        writeBytes(height, 4);
        writeBytes(bitDepth, 1);
        // The four bytes after the bit depth are colour type 3 (indexed) followed by zero
        // compression, filter and interlace, per the PNG format.
        writeBytes(50331648, 4);
        // The CRC covers the chunk type and 13 data bytes, which start at byte 12, after the
        // 8-byte signature and the length field.
        writeBytes(crc32(-1, pngBuffer, 12, 17), 4);
        // PLTE chunk
        writeBytes(paletteLength, 4);
        writeBytes(1347179589, 4);
        System.arraycopy(data, paletteStart, pngBuffer, codecPos, paletteLength);
        codecPos += paletteLength;
        // IHDR ends at byte 33, so the PLTE type starts at byte 37.
        writeBytes(crc32(-1, pngBuffer, 37, paletteLength + 4), 4);
        if (hasAlpha != 0) {
            writeTransparencyChunk(1);
        }
        // IDAT chunk holding one stored deflate block
        writeBytes(11 + dataLength, 4);
        writeBytes(1229209940, 4);
        // The chunk length 11 + dataLength counts these three bytes, the two 2-byte length fields
        // and the 4-byte checksum the trailer adds.
        writeBytes(7904257, 3);
        int storedLength;
        // The stored-block length is little-endian as deflate requires, so its bytes are swapped
        // before the big-endian write: 0x0123 becomes 0x2301 and is written as 23 01. One block
        // holds at most 65535 bytes.
        writeBytes(storedLength = (dataLength << 8 | dataLength >> 8 & 0xff) & 0xffff, 2);
        // Ones' complement of the length, which the stored block header also needs.
        writeBytes(~storedLength, 2);
    }

    /**
     * Copies the two 4-byte values that follow the pixel rows in the packed data, the first
     * closing the zlib data and the second where the IDAT chunk's CRC belongs, then appends IEND.
     */
    private static void writePngTrailer(int trailerPos, int dataLength, byte[] data, int pos) {
        int checksum = readIntAt(data, pos, 4, true);
        codecPos += dataLength;
        writeBytes(checksum, 4);
        writeBytes(readIntAt(data, pos + 4, 4, true), 4);
        // IEND chunk
        writeBytes(0, 4);
        writeBytes(1229278788, 4);
        writeBytes(-1371381630, 4);
    }

    /**
     * Unpacks the big-endian header int: bit 30 alpha, bits 26 to 29 bit depth, bits 17 to 25
     * width, bits 8 to 16 height, low 8 bits the palette size minus one. A low byte of 15 means 16
     * entries, 48 palette bytes.
     */
    private static void readCodecHeader(byte[] data, int offset) {
        int header;
        codecHasAlpha = (header = readIntAt(data, offset, 4, true)) >> 30 & 1;
        codecBitDepth = header >> 26 & 0xf;
        codecPaletteLength = ((header & 0xff) + 1) * 3;
        codecHeight = header >> 8 & 0x1ff;
        codecWidth = header >> 17 & 0x1ff;
    }

    /**
     * The buffer length is the sum of the chunks: 33 for signature and IHDR, palette plus 12 for
     * PLTE, 13 for the transparency chunk if any, data plus 23 for IDAT, and 12 for IEND.
     */
    private static int computeCodecSizes(int width, int height, int bitDepth, int paletteLength, int hasAlpha) {
        int rowBytes = (width * bitDepth + 7) / 8;
        codecAlphaChunkLength = hasAlpha == 0 ? 0 : 13;
        codecDataLength = (rowBytes + 1) * height;
        codecBufferLength = 33 + (paletteLength + 12) + codecAlphaChunkLength + (codecDataLength + 11 + 12) + 12;
        codecTrailerPos = 33 + paletteLength + 12 + codecAlphaChunkLength + 4;
        return rowBytes;
    }

    // writes the given number of bytes of value, big-endian
    private static void writeBytes(int value, int bytes) {
        for (; bytes > 0; bytes--) {
            pngBuffer[codecPos++] = (byte) (value >> (bytes - 1) * 8);
        }
    }

    /**
     * Standard CRC-32 with the usual -1 start and final inversion; for a negative value the shift
     * clears and re-adds the sign bit, so it acts as an unsigned >>> 8.
     */
    private static int crc32(int crc, byte[] data, int offset, int length) {
        int value = crc;
        buildCrcTable();
        for (int i = 0; i < length; i++) {
            int shifted;
            if (value >= 0) {
                shifted = value >> 8;
            } else {
                shifted = (value ^ 0x80000000) >> 8 | 0x800000;
            }
            int index = (value ^ data[offset + i]) & 0xff;
            value = crcTable[index] ^ shifted;
        }
        return ~value;
    }

    // tRNS chunk making palette entry count - 1 transparent
    private static void writeTransparencyChunk(int count) {
        // Called with 1 this makes palette entry 0 transparent and takes 13 bytes, the size
        // computeCodecSizes reserves.
        writeBytes(count, 4);
        int chunkStart = codecPos;
        writeBytes(1951551059, 4);
        for (int i = 0; i < count - 1; i++) {
            writeBytes(255, 1);
        }
        writeBytes(0, 1);
        writeBytes(crc32(-1, pngBuffer, chunkStart, count + 4), 4);
    }

    /**
     * Reads length bytes as one big-endian number.
     */
    static final int readIntAt(byte[] data, int offset, int length, boolean bigEndian) {
        int value = 0;
        for (int i = 0; i < length; i++) {
            value = value << 8 | data[offset + i] & 0xff;
        }
        return value;
    }

    /**
     * Builds the reflected CRC-32 table for polynomial 0xedb88320 once; the xor with 0x80000000
     * after a signed shift clears the copied sign bit, which gives an unsigned shift.
     */
    private static void buildCrcTable() {
        if (crcTable != null) {
            return;
        }
        crcTable = new int[256];
        for (int i = 0; i < 256; i++) {
            int value = i;
            for (int bit = 0; bit < 8; bit++) {
                if ((value & 1) != 0) {
                    value = 0xedb88320 ^ (value >> 1 >= 0 ? value >> 1 : value >> 1 ^ 0x80000000);
                } else {
                    value = value >> 1 >= 0 ? value >> 1 : value >> 1 ^ 0x80000000;
                }
            }
            crcTable[i] = value;
        }
    }
}
