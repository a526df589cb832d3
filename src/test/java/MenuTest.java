/*
 * Drives the game's start, its sound question and its main menu with emulated key presses, then
 * checks the game's static fields, which Phone reads by reflection. Each test builds its own game
 * with Phone.start or Phone.atMenu, sends keys, and either asserts at once or polls with waitFor
 * while the game's own thread catches up. The After hook stops whatever game the field still
 * holds, so the next test launches a fresh emulator. A test that ends the MIDlet itself sets the
 * field to null so that the hook does nothing.
 */
import org.junit.After;
import org.junit.Test;
import org.microemu.MIDletBridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

/**
 * The start, the intro and the menus, each driven by keys in the emulator.
 */
public class MenuTest {
    /**
     * Set by every test and stopped by stop() after it; left null by a test that has already ended
     * the MIDlet.
     */
    Phone phone;

    @After
    public void stop() throws Exception {
        if (phone != null) {
            phone.stop();
        }
    }

    @Test
    public void introLoadsTheSharedDataAndAsksForSound() throws Exception {
        phone = Phone.start("memory");
        // Index 30 of the interface string table holds the sound question, so reading it proves
        // the string resource was loaded. The counts 4 and 3 are the values MakeData.counts writes
        // first.
        assertEquals("Sound on?", ((String[]) phone.get("strings"))[30]);
        assertEquals(4, phone.i("spriteCount"));
        assertNotNull(java.lang.reflect.Array.get(phone.get("sprites"), 0));
        assertNotNull(phone.get("splashImages"));
        assertEquals(3, phone.i("levelCount"));
    }

    @Test
    public void yesTurnsSoundOnAndPlaysTheMenuTune() throws Exception {
        phone = Phone.start("memory");
        // RIGHT_SOFT answers yes, and the game then moves on to state 26. The menu tune shows up
        // as musicIndex 5 only some frames later, which is why that check polls instead of
        // asserting once.
        phone.key(Phone.RIGHT_SOFT);
        phone.waitFor(() -> phone.state() == 26);
        assertTrue((Boolean) phone.get("soundOn"));
        assertTrue((Boolean) phone.get("musicOn"));
        phone.waitFor(() -> phone.i("musicIndex") == 5);
    }

    @Test
    public void noLeavesSoundOff() throws Exception {
        phone = Phone.start("memory");
        phone.key(Phone.LEFT_SOFT);
        phone.waitFor(() -> phone.state() == 26);
        assertFalse((Boolean) phone.get("soundOn"));
        assertFalse((Boolean) phone.get("musicOn"));
        // With sound declined no tune is ever started, so musicIndex keeps its value of -1.
        assertEquals(-1, phone.i("musicIndex"));
    }

    @Test
    public void menuCursorWrapsAndTheKeySequenceShowsTheFullList() throws Exception {
        phone = Phone.atMenu("memory");
        // From cursor 0, '2' moves up and wraps to the last of the six normal entries (5); '8'
        // from there wraps back down to 0.
        phone.key('2');
        assertEquals(5, phone.i("menuCursor"));
        phone.key('8');
        assertEquals(0, phone.i("menuCursor"));
        // Keying 7979 on the menu sets cheatUnlocked, which adds a seventh entry, so wrapping up
        // from 0 now lands on 6 instead of 5.
        for (char c : "7979".toCharArray()) {
            phone.key(c);
        }
        assertTrue((Boolean) phone.get("cheatUnlocked"));
        phone.key('2');
        assertEquals(6, phone.i("menuCursor"));
    }

    @Test
    public void optionsToggleAndPlaySoundObeysThem() throws Exception {
        phone = Phone.atMenu("memory");
        // Two steps down reach entry 2 and '5' opens it; the options screen is state 18.
        phone.key('8');
        phone.key('8');
        phone.key('5');
        assertEquals(18, phone.state());
        // soundIndex is cleared first so that the following asserts see only what the toggles set:
        // turning sound off leaves -1 and turning it back on plays index 6.
        phone.set("soundIndex", -1);
        phone.key('5');
        assertFalse((Boolean) phone.get("soundOn"));
        assertEquals(-1, phone.i("soundIndex"));
        phone.key('5');
        assertTrue((Boolean) phone.get("soundOn"));
        assertEquals(6, phone.i("soundIndex"));
        // Down one row to the music toggle, which turns music off. After that playSound(5) still
        // sets musicIndex 5, but a later playSound(2) leaves it at 5.
        phone.key('8');
        phone.key('5');
        assertFalse((Boolean) phone.get("musicOn"));
        phone.call("playSound", 5);
        assertEquals(5, phone.i("musicIndex"));
        phone.call("playSound", 2);
        assertEquals(5, phone.i("musicIndex"));
        // LEFT_SOFT leaves every sub-screen in these tests for the main menu, state 7.
        phone.key(Phone.LEFT_SOFT);
        assertEquals(7, phone.state());
    }

    @Test
    public void aboutShowsTheJarVersion() throws Exception {
        phone = Phone.atMenu("memory");
        // Three steps up from 0 wrap round to entry 4, which opens state 6.
        phone.key('2');
        phone.key('2');
        phone.key('2');
        phone.key('5');
        assertEquals(6, phone.state());
        // The game has replaced the version marker in string 31 with the version read from the jar
        // by this point.
        assertTrue(((String[]) phone.get("strings"))[31].contains("|VERSION 1.0.0|"));
        phone.key(Phone.LEFT_SOFT);
        assertEquals(7, phone.state());
    }

    @Test
    public void helpPagesGoRoundAndBackReturns() throws Exception {
        phone = Phone.atMenu("memory");
        // Two steps up reach entry 5, the help pages in state 22. The page numbers seen after '4'
        // and then two presses of '6' (2, then 1) show that paging goes round instead of stopping
        // at an end.
        phone.key('2');
        phone.key('2');
        phone.key('5');
        assertEquals(22, phone.state());
        phone.key('4');
        assertEquals(2, phone.i("helpPage"));
        phone.key('6');
        phone.key('6');
        assertEquals(1, phone.i("helpPage"));
        phone.key(Phone.LEFT_SOFT);
        assertEquals(7, phone.state());
    }

    @Test
    public void exitAsksAndYesEndsTheMidlet() throws Exception {
        phone = Phone.atMenu("memory");
        // One step up from 0 is entry 6, whose question is state 3. LEFT_SOFT answers no and
        // returns to the menu; RIGHT_SOFT answers yes and sets quitRequested.
        phone.key('2');
        phone.key('5');
        assertEquals(3, phone.state());
        phone.key(Phone.LEFT_SOFT);
        assertEquals(7, phone.state());
        phone.key('2');
        phone.key('5');
        phone.key(Phone.RIGHT_SOFT);
        assertTrue((Boolean) phone.get("quitRequested"));
        // The MIDlet counts as ended once the emulator's current MIDlet is no longer this one. The
        // field is cleared so the After hook does not stop it a second time.
        phone.waitFor(() -> MIDletBridge.getCurrentMIDlet() != phone.midlet);
        phone = null;
    }

    @Test
    public void levelListShowsUnlockedLevelsAndOpensTheModeChoice() throws Exception {
        phone = Phone.atMenu("memory");
        // maxLevel 2 unlocks more than the first level. The first pass opens the list (state 8)
        // and backs out. The second pass moves down one row and selects it, which opens the mode
        // choice (state 21) with levelIndex 1.
        phone.set("maxLevel", 2);
        phone.key('8');
        phone.key('5');
        assertEquals(8, phone.state());
        phone.key(Phone.LEFT_SOFT);
        assertEquals(7, phone.state());
        phone.key('8');
        phone.key('5');
        phone.key('8');
        phone.key('5');
        assertEquals(21, phone.state());
        assertEquals(1, phone.i("levelIndex"));
    }

    @Test
    public void progressRecordKeepsTheModeAcrossARestart() throws Exception {
        // The "file" store keeps records between emulator starts. Choosing the opposite of the
        // mode already stored (1 - gameMode) makes the final check fail unless the new choice was
        // written.
        phone = Phone.atMenu("file");
        int mode = 1 - phone.i("gameMode");
        // '5' on cursor 0 starts a new game and opens the mode choice; '8' moves to the second
        // row, mode 1, only when that is the mode wanted.
        phone.key('5');
        assertEquals(21, phone.state());
        if (mode == 1) {
            phone.key('8');
        }
        phone.key('5');
        assertEquals(mode, phone.i("gameMode"));
        phone.stop();
        Phone again = Phone.start("file");
        // A different MIDlet instance proves the second start really reloaded the game before
        // gameMode is compared with the saved one.
        assertNotSame(phone.midlet, again.midlet);
        phone = again;
        assertEquals(mode, phone.i("gameMode"));
    }
}
