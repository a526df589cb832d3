/*
 * Plays level 1 through the Phone emulator helper, which reads and writes game fields by name,
 * presses keys and waits on conditions. Each test starts from Phone.inLevel, checks the player and
 * the records through actorOf and recordFlags, and stops the emulator afterwards. The numbers
 * compared with phone.state() are the codes GameScreen.setScreen receives, e.g. 15 after a fall,
 * 24 when the try is lost and 19 at the exit.
 */
import java.lang.reflect.Array;

import org.junit.After;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * Level 1, a normal level, played with keys in the emulator. The player is put next to a record
 * where walking there would only take time.
 */
public class LevelTest {
    Phone phone;

    @After
    public void stop() throws Exception {
        if (phone != null) {
            phone.stop();
        }
    }

    /**
     * Pixels from the 8.8 position.
     */
    int playerX() throws Exception {
        return Phone.of(phone.player(), "posX") >> 8;
    }

    int playerY() throws Exception {
        return Phone.of(phone.player(), "posY") >> 8;
    }

    /**
     * objSlots maps a record to its pool slot, and actorPool gives the actor in that slot.
     */
    Object actorOf(int record) {
        return Array.get(phone.get("actorPool"), phone.at("objSlots", record));
    }

    /**
     * The flags sit at index 1 of a record, after the offset taken from objOffsets.
     */
    int recordFlags(int record) {
        return phone.at("eventData", phone.at("objOffsets", record) + 1);
    }

    @Test
    public void newGameLoadsLevelOneWithThePlayerAtItsRecord() throws Exception {
        phone = Phone.inLevel(0);
        assertEquals(0, phone.i("levelIndex"));
        // 24, 136 is the player's record position; 60 is maxHealth.
        assertEquals(24, playerX());
        assertEquals(136, playerY());
        assertEquals(2, phone.i("musicIndex"));
        assertNotNull(Array.get(phone.get("tileImages"), 1));
        assertEquals(Phone.of(phone.player(), "health"), 60);
    }

    @Test
    public void walkStopsAtTheWallJumpLandsAndTheViewScrolls() throws Exception {
        phone = Phone.inLevel(0);
        // Holding left for 1.5 s at 2 px per tick stops at x 5 against the wall, with facing 1
        // (left).
        phone.hold('4', 1500);
        assertEquals(5, playerX());
        assertEquals(1, Phone.of(phone.player(), "facing"));
        phone.key('2');
        // A jump rises up to 33 px from 136, so y soon drops below 130.
        assertTrue(playerY() < 130);
        phone.waitFor(() -> phone.i("cameraX") == 0 && Phone.of(phone.player(), "mode") == 0);
        assertEquals(136, playerY());
        phone.moveTo(140, 136);
        // Walking right makes the camera follow past 40 px.
        phone.waitFor(() -> phone.i("cameraX") > 40);
    }

    @Test
    public void enemyHurtsAndAStrikeDefeatsIt() throws Exception {
        phone = Phone.inLevel(0);
        // Record 1 is the enemy; standing 8 px to its left lets it touch the player.
        int enemyX = Phone.of(actorOf(1), "posX") >> 8;
        phone.moveTo(enemyX - 8, 136);
        assertTrue(Phone.of(phone.player(), "health") < 60);
        phone.key('5');
        phone.waitFor(() -> phone.at("currentScores", 2) == 1);
        // remove set GONE (bit 1) in the record, and the record lost its pool slot.
        assertEquals(1, recordFlags(1) & 1);
        assertEquals(-1, phone.at("objSlots", 1));
    }

    @Test
    public void pickupsCheckpointMessageAndSlowModeShowTheirResults() throws Exception {
        phone = Phone.inLevel(0);
        phone.moveTo(100, 104);
        assertEquals(1, phone.i("Player2.lives"));
        assertTrue(phone.i("Player2.score") > 0);
        // Record 2, the life just taken, is gone, so spawning it without force gives null.
        assertNull(phone.call("spawnActor", 2, false));
        phone.moveTo(226, 136);
        phone.waitFor(() -> phone.at("currentScores", 3) == 1);
        phone.moveTo(200, 136);
        // The checkpoint at x 200 saves the level, and index 4 of the saved copy holds 200, the x
        // it wrote.
        phone.waitFor(() -> phone.i("messageIndex") == 13);
        assertEquals(200, phone.at("eventBackup", 4));
        phone.moveTo(52, 136);
        phone.waitFor(() -> phone.get("currentMessage") != null);
        assertEquals(((String[]) phone.get("messageTable"))[0], phone.get("currentMessage"));
        // The 0 key trades the one life for slow mode; after that both the message (40 ticks) and
        // slow mode run out.
        phone.key('0');
        assertTrue((Boolean) phone.get("slowMode"));
        assertEquals(0, phone.i("Player2.lives"));
        phone.waitFor(() -> phone.get("currentMessage") == null);
        phone.waitFor(() -> !(Boolean) phone.get("slowMode"));
    }

    @Test
    public void sequenceRunsInTheLetterboxAndPlayResumes() throws Exception {
        phone = Phone.inLevel(0);
        // Record 7 is the member that walks; its 8.8 x is kept for comparison.
        int talkerX = Phone.of(actorOf(7), "posX");
        phone.moveTo(259, 120);
        // Touching the trigger starts group 0 and closes the letterbox (letterboxDir -1).
        phone.waitFor(() -> phone.i("sequenceGroup") == 0);
        assertEquals(-1, phone.i("letterboxDir"));
        assertTrue((Boolean) phone.get("showLetterbox"));
        phone.waitFor(() -> phone.get("currentMessage") != null);
        phone.key(Phone.LEFT_SOFT);
        assertNull(phone.get("currentMessage"));
        assertTrue(phone.i("sequenceTick") >= 32);
        assertTrue(Phone.of(actorOf(7), "posX") < talkerX);
        // The right soft key ends the sequence, and play resumes with the player on the ground.
        phone.key(Phone.RIGHT_SOFT);
        assertEquals(-1, phone.i("sequenceGroup"));
        assertEquals(10, phone.state());
        assertEquals(0, Phone.of(phone.player(), "mode"));
        // The trigger keeps FIRED in its record, so touching it again starts nothing.
        phone.moveTo(259, 120);
        assertEquals(-1, phone.i("sequenceGroup"));
    }

    @Test
    public void pitCostsALifeThenEndsTheTryAndNoGoesToTheMenu() throws Exception {
        phone = Phone.inLevel(0);
        // With one life, the first fall spends it and the second ends the try.
        phone.set("Player2.lives", 1);
        // steps of 2 px from 141 pass x 163, where only the left foot's edge is over ground
        phone.moveTo(141, 136);
        phone.hold('6', 1500);
        phone.waitFor(() -> phone.state() == 15 && phone.i("frameCounter") > 6);
        phone.key('5');
        Thread.sleep(2000);
        assertEquals(10, phone.state());
        assertEquals(0, phone.i("Player2.lives"));
        // Back at the safe point on the ground, y 136.
        assertEquals(136, playerY());
        phone.moveTo(172, 150);
        phone.waitFor(() -> phone.state() == 24);
        phone.key(Phone.RIGHT_SOFT);
        assertEquals(10, phone.state());
        // A retry starts again and counts the try.
        assertEquals(1, phone.i("tryCount"));
        phone.moveTo(172, 150);
        phone.waitFor(() -> phone.state() == 24);
        // On screen 24 the left soft key quits to screen 7.
        phone.key(Phone.LEFT_SOFT);
        assertEquals(7, phone.state());
    }

    @Test
    public void retryResumesAtTheCheckpointAndTheFourthHardTryStartsOver() throws Exception {
        phone = Phone.inLevel(1);
        phone.moveTo(100, 104);
        phone.moveTo(200, 136);
        phone.waitFor(() -> phone.at("eventBackup", 4) == 200);
        put("health", 0);
        phone.waitFor(() -> phone.state() == 24);
        phone.key(Phone.RIGHT_SOFT);
        // It resumes at the checkpoint's x 200 with full health and the lives kept.
        assertEquals(200, playerX());
        assertEquals(1, phone.i("Player2.lives"));
        assertEquals(60, Phone.of(phone.player(), "health"));
        // tryCount 3 makes this the fourth try: the level starts over at x 24, lives drop to 0 and
        // record 2 is no longer gone.
        phone.set("tryCount", 3);
        put("health", 0);
        phone.waitFor(() -> phone.state() == 24);
        phone.key(Phone.RIGHT_SOFT);
        assertEquals(0, phone.i("tryCount"));
        assertEquals(24, playerX());
        assertEquals(0, phone.i("Player2.lives"));
        assertEquals(0, recordFlags(2) & 1);
    }

    void put(String field, int value) throws Exception {
        Phone.put(phone.player(), field, value);
    }

    @Test
    public void pauseResumesRestartsQuitsAndComesBackAfterHiding() throws Exception {
        phone = Phone.inLevel(0);
        // The left soft key pauses (11) and 5 resumes (10).
        phone.key(Phone.LEFT_SOFT);
        assertEquals(11, phone.state());
        phone.key('5');
        assertEquals(10, phone.state());
        phone.moveTo(226, 136);
        phone.waitFor(() -> phone.at("currentScores", 3) == 1);
        // From the pause menu, two steps down and 5 open screen 12, whose right soft key restarts
        // the level with the item count back to 0.
        phone.key(Phone.RIGHT_SOFT);
        phone.key('8');
        phone.key('8');
        phone.key('5');
        assertEquals(12, phone.state());
        phone.key(Phone.RIGHT_SOFT);
        phone.waitFor(() -> phone.state() == 10);
        assertEquals(0, phone.at("currentScores", 3));
        assertEquals(24, playerX());
        java.lang.reflect.Field field = phone.type("CMidlet").getDeclaredField("screen");
        field.setAccessible(true);
        Object screen = field.get(phone.midlet);
        // Hiding and then showing the screen leaves the game paused.
        for (String name : new String[] {"hideNotify", "showNotify"}) {
            java.lang.reflect.Method m = screen.getClass().getDeclaredMethod(name);
            m.setAccessible(true);
            m.invoke(screen);
        }
        assertEquals(11, phone.state());
        phone.key('8');
        phone.key('5');
        // One step down and 5 give screen 27, whose right soft key quits to 7.
        assertEquals(27, phone.state());
        phone.key(Phone.RIGHT_SOFT);
        assertEquals(7, phone.state());
    }

    @Test
    public void exitShowsTheResultsThenTheStoryThenLoadsTheNextLevel() throws Exception {
        phone = Phone.inLevel(0);
        phone.moveTo(226, 136);
        phone.waitFor(() -> phone.at("currentScores", 3) == 1);
        phone.moveTo(310, 136);
        phone.waitFor(() -> phone.state() == 19);
        int[] weights = {-100, -5, 50, 100, 10};
        // The base is 5000 when currentScores[5] is under 60 and 3000 otherwise, then rows 0-4 are
        // added with their weights; with only the one item counted, that is 5000 + 100 = 5100.
        int total = phone.at("currentScores", 5) < 60 ? 5000 : 3000;
        for (int row = 0; row < 5; row++) {
            total += phone.at("currentScores", row) * weights[row];
        }
        assertEquals(1, phone.at("currentScores", 3));
        assertEquals(total, phone.at("currentScores", 6));
        // The total also becomes the top high score.
        assertEquals(total, phone.at("highScores", 0));
        phone.waitFor(() -> phone.i("frameCounter") > 30);
        phone.key('5');
        phone.waitFor(() -> phone.state() == 16);
        assertNotNull(phone.get("bannerImage"));
        assertEquals(0, phone.i("messageType"));
        for (int page = 1; page <= 3; page++) {
            // Each story page waits for blinkPhase 11 before the right soft key turns it;
            // messageType goes 1, then 2, then the story ends.
            phone.waitFor(() -> phone.i("blinkPhase") >= 11);
            phone.key(Phone.RIGHT_SOFT);
            assertEquals(page % 3, phone.state() == 16 ? phone.i("messageType") : 0);
        }
        assertNotEquals(16, phone.state());
        // The next level is loaded, and maxLevel rises to 2.
        assertEquals(1, phone.i("levelIndex"));
        assertEquals(2, phone.i("maxLevel"));
    }

    @Test
    public void collisionPushesOutOfSolidTilesAndFindsThePit() throws Exception {
        phone = Phone.inLevel(0);
        // The game is paused first (state 11, as in the pause test) before the static helpers are
        // called.
        phone.key(Phone.LEFT_SOFT);
        short[] floor = {20, 130, 30, 140};
        phone.call("GameObject.collideTiles", null, floor, true);
        // Columns 2-3 and rows 16-17 are covered; the solid row 17 lies below the middle and lifts
        // the box by 136 - 140 = -4 px.
        assertEquals(-4 << 8, phone.i("GameObject.pushY"));
        assertEquals(0, phone.i("GameObject.pushX"));
        short[] wall = {232, 122, 242, 132};
        phone.call("GameObject.collideTiles", null, wall, true);
        // The solid column 30, right of the middle, pushes the box 240 - 242 = -2 px to the left,
        // with no vertical push.
        assertEquals(-2 << 8, phone.i("GameObject.pushX"));
        assertEquals(0, phone.i("GameObject.pushY"));
        short[] pit = {165, 150, 175, 156};
        phone.call("GameObject.applyTileEffects", pit, 1 << 5, 0);
        // Columns 20-21 and rows 18-19 cover a pit cell of code 5, so bit 32 is set.
        assertEquals(1 << 5, phone.i("GameObject.tileHits"));
    }
}
