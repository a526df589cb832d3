/*
 * Plays the compact scrolling level and the bonus run through key presses, and checks the game's
 * statics and the player's fields as they change. startLevelTwo unlocks the full level list with
 * the 7979 sequence and picks level 2 in mode 0; the bonus test enters straight from the menu.
 * Play runs in real time on the game's thread, so most checks first wait for a condition with
 * waitFor and then read values.
 */
import java.lang.reflect.Array;

import org.junit.After;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/**
 * The compact level 2 and the bonus run on the last level, played with keys in the emulator.
 */
public class RunTest {
    /**
     * The game of the current test, stopped by the After hook.
     */
    Phone phone;

    @After
    public void stop() throws Exception {
        if (phone != null) {
            phone.stop();
        }
    }

    /** Level 2 from the full level list. */
    void startLevelTwo() throws Exception {
        phone = Phone.atMenu("memory");
        // 7979 unlocks every level. Then 8,5 opens the level list, 8,5 selects its second row
        // (levelIndex 1) and the last '5' keeps mode 0.
        for (char c : "7979".toCharArray()) {
            phone.key(c);
        }
        phone.key('8');
        phone.key('5');
        phone.key('8');
        phone.key('5');
        phone.key('5');
        phone.waitFor(() -> phone.state() == 10);
    }

    int player(String field) {
        // Reads an int field of the player object through Phone.of, which also finds fields
        // declared in its superclasses.
        return Phone.of(phone.player(), field);
    }

    @Test
    public void levelTwoScrollsAndThePlayerRunsInChangesLaneAndJumps() throws Exception {
        startLevelTwo();
        assertTrue((Boolean) phone.get("compactLevel"));
        assertNotNull(Array.get(phone.get("tiledLayers"), 2));
        // The run starts on the upper lane at y 131, because the level-2 script passes startX
        // 0x40. The player then runs right by itself.
        assertEquals(131, player("posY") >> 8);
        phone.waitFor(() -> player("posX") >> 8 >= 66);
        // Once 66 px have passed, layers 1 and 3 have scrolled by different amounts; runMap gives
        // them the scroll speeds -1 and -2.
        assertTrue(phone.at("layerOffsetX", 1) != 0 && phone.at("layerOffsetX", 3) != phone.at("layerOffsetX", 1));
        assertTrue(phone.i("scrollHead") >= 0);
        // '8' moves to the lower lane at y 148. '5' jumps, so y is above 140 right after it, and
        // back to 148 once mode returns to 0. '2' then moves back up to 131.
        phone.key('8');
        phone.waitFor(() -> player("posY") >> 8 == 148);
        phone.key('5');
        assertTrue(player("posY") >> 8 < 140);
        phone.waitFor(() -> player("mode") == 0);
        assertEquals(148, player("posY") >> 8);
        phone.key('2');
        phone.waitFor(() -> player("posY") >> 8 == 131);
    }

    @Test
    public void coinsAndTheItemCountAnObstacleHurtsAndRetryResumesAtTheCheckpoint() throws Exception {
        startLevelTwo();
        // The test expects slot 3 of currentScores to reach 1 once the run passes the segment that
        // carries the item.
        phone.waitFor(() -> phone.at("currentScores", 3) == 1);
        assertTrue(phone.i("Player2.lives") >= 4);
        // Waits until an obstacle has hurt the player and slot 3 of checkpointValues has reached
        // at least 4. The RUN2 entry with index 4 is the one marked as a checkpoint (0x82).
        phone.waitFor(() -> player("health") < 60 && phone.at("checkpointValues", 3) >= 4);
        int head = phone.at("checkpointValues", 3);
        // Health 0 brings up the out-of-health question (state 24). RIGHT_SOFT resumes play at or
        // past the saved scroll head, and the item count is kept.
        Phone.put(phone.player(), "health", 0);
        phone.waitFor(() -> phone.state() == 24);
        phone.key(Phone.RIGHT_SOFT);
        assertEquals(10, phone.state());
        assertTrue(phone.i("scrollHead") >= head);
        assertEquals(1, phone.at("currentScores", 3));
    }

    @Test
    public void theFinishEndsLevelTwoAndUnlocksEveryLevel() throws Exception {
        startLevelTwo();
        // finishRight turns positive as the finish segments (9 to 11) come in; the results screen
        // is state 19 and takes keys only after frame 30.
        phone.waitFor(() -> phone.i("finishRight") > 0);
        phone.waitFor(() -> phone.state() == 19);
        assertTrue(phone.at("currentScores", 6) > 0);
        phone.waitFor(() -> phone.i("frameCounter") > 30);
        phone.key('5');
        phone.waitFor(() -> phone.state() == 6);
        // Finishing level 2 raises maxLevel to 2 and moves levelIndex on to the next level.
        assertEquals(2, phone.i("maxLevel"));
        assertEquals(2, phone.i("levelIndex"));
    }

    @Test
    public void bonusRunWrapsCountsDownScoresAndAsksToPlayAgain() throws Exception {
        phone = Phone.atMenu("memory");
        // With maxLevel left as loaded, the menu's second entry starts the bonus run straight
        // away, on the last level (levelIndex 2).
        phone.key('8');
        phone.key('5');
        phone.waitFor(() -> phone.state() == 10);
        assertTrue((Boolean) phone.get("bonusMode"));
        assertEquals(2, phone.i("levelIndex"));
        phone.waitFor(() -> phone.i("frameTicks") > 130 && phone.i("bonusCoins") > 0);
        assertEquals(10, phone.state());
        // The countdown has clearly started, since after 130 world steps timeRemaining is below
        // 300 - 130. Setting it to 2 then ends the run within a few steps.
        assertTrue(phone.i("timeRemaining") < 300 - 130);
        phone.set("timeRemaining", 2);
        phone.waitFor(() -> phone.state() == 19);
        // total = row0×10 + row1×20 + row2×10 + row3×1; for example 3, 1, 2 and 40 give 30 + 20 +
        // 20 + 40 = 110, which must also be row 4.
        int[] weights = {10, 20, 10, 1};
        int total = 0;
        for (int row = 0; row < 4; row++) {
            total += phone.at("lastRunResults", row) * weights[row];
        }
        assertEquals(phone.i("bonusCoins"), phone.at("lastRunResults", 0));
        assertEquals(total, phone.at("lastRunResults", 4));
        // This is the first bonus run of a fresh game, so the best score equals this run's total.
        assertEquals(total, phone.i("bestMultiScore"));
        phone.waitFor(() -> phone.i("frameCounter") > 25);
        // '5' on the results screen raises the play-again question (confirmFlag). RIGHT_SOFT
        // replays; on the second round LEFT_SOFT returns to the menu.
        phone.key('5');
        assertTrue((Boolean) phone.get("confirmFlag"));
        phone.key(Phone.RIGHT_SOFT);
        phone.waitFor(() -> phone.state() == 10);
        phone.set("timeRemaining", 2);
        phone.waitFor(() -> phone.state() == 19);
        phone.waitFor(() -> phone.i("frameCounter") > 25);
        phone.key('5');
        phone.key(Phone.LEFT_SOFT);
        assertEquals(7, phone.state());
    }
}
