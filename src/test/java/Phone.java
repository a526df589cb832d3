/*
 * Launches the built game jar in MicroEmulator's headless runner and gives the tests handles on
 * it: key events sent through the emulator's display, and reflective reads, writes and calls on
 * the game's statics and objects. Every lookup resolves class names through the MIDlet's class
 * loader. A name without a "Class." prefix means GameScreen. The factories build on each other:
 * start waits for the sound question, atMenu answers it and waits for the menu, and inLevel goes
 * on into level 1. Waits poll every 20 to 50 ms and fail the test by assertion once a fixed limit
 * has passed.
 */
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.function.BooleanSupplier;

import javax.microedition.midlet.MIDlet;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

import static org.junit.Assert.assertTrue;

/**
 * Starts the built jar in MicroEmulator's headless device, as the emulator does, and reads and
 * drives the game that it loaded. The game's classes come from the emulator's MIDlet class loader,
 * so they are reached by name.
 */
final class Phone {
    // key codes the emulator's phone sends
    static final int LEFT_SOFT = -1;
    /**
     * Soft keys are these negative codes; digit keys are passed as their character codes, so
     * key('5') sends 53.
     */
    static final int RIGHT_SOFT = -4;

    /**
     * The game's MIDlet found by start; its class loader resolves every game class and its access
     * object delivers key events.
     */
    final MIDlet midlet;

    private Phone(MIDlet midlet) {
        this.midlet = midlet;
    }

    /**
     * Starts the game with the given record store ("memory" or "file") and waits for the sound
     * question.
     */
    static Phone start(String rms) throws Exception {
        // The MIDlet already current before launch is remembered, so a game left by an earlier
        // test is not mistaken for the new one.
        MIDlet before = MIDletBridge.getCurrentMIDlet();
        Headless.main(new String[] {"--rms", rms, System.getProperty("game.jar")});
        long end = System.currentTimeMillis() + 30000;
        // Polls until a different MIDlet whose class is named CMidlet becomes current, failing
        // after 30 seconds.
        while (MIDletBridge.getCurrentMIDlet() == before || !MIDletBridge.getCurrentMIDlet().getClass().getName().equals("CMidlet")) {
            assertTrue("the game did not start", System.currentTimeMillis() < end);
            Thread.sleep(50);
        }
        Phone phone = new Phone(MIDletBridge.getCurrentMIDlet());
        // State 0 with frameCounter at 95 or more is where the tests treat the sound question as
        // ready for keys; an earlier key press might not be taken.
        phone.waitFor(() -> phone.state() == 0 && phone.i("frameCounter") >= 95);
        return phone;
    }

    /**
     * Answers the sound question with yes and goes on to the main menu.
     */
    static Phone atMenu(String rms) throws Exception {
        Phone phone = start(rms);
        // Yes to sound leads to state 26, and '5' there leads to the main menu, state 7.
        phone.key(RIGHT_SOFT);
        phone.waitFor(() -> phone.state() == 26);
        phone.key('5');
        phone.waitFor(() -> phone.state() == 7);
        return phone;
    }

    /**
     * From the main menu, New game in the given mode (0 normal, 1 hard) until level 1 plays.
     */
    static Phone inLevel(int mode) throws Exception {
        Phone phone = atMenu("memory");
        // '5' on cursor 0 opens the mode choice, '8' moves to mode 1, and the second '5' starts
        // level 1; state 10 is play.
        phone.key('5');
        if (mode == 1) {
            phone.key('8');
        }
        phone.key('5');
        phone.waitFor(() -> phone.state() == 10);
        return phone;
    }

    /**
     * Ends the game's run loop, as exitGame does.
     */
    void stop() throws Exception {
        set("quitRequested", true);
        // The pause lets the game's loop see the flag and end before the next test launches
        // another emulator.
        Thread.sleep(300);
    }

    Class<?> type(String name) throws ClassNotFoundException {
        // Going through the MIDlet's loader is required: the test's own loader would not resolve
        // the game's classes to the same classes, so their statics would not be the game's.
        return midlet.getClass().getClassLoader().loadClass(name);
    }

    Field field(String cls, String name) throws Exception {
        // getDeclaredField finds only fields declared by that very class, private ones included;
        // setAccessible lets them be read and written.
        Field f = type(cls).getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    /** A static of GameScreen, or of another class as "Class.field". */
    Object get(String name) {
        try {
            int dot = name.indexOf('.');
            // A name such as "Player2.lives" splits at the first dot into class and field. The
            // target is null because only statics are read. Any reflection failure becomes an
            // AssertionError, so callers need no throws clause.
            return dot < 0 ? field("GameScreen", name).get(null) : field(name.substring(0, dot), name.substring(dot + 1)).get(null);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    int i(String name) {
        // Works for any boxed number width (byte, short or int fields), narrowing or widening it
        // to int.
        return ((Number) get(name)).intValue();
    }

    int at(String name, int index) {
        // Reads one element of a static array field, for example at("currentScores", 3), whatever
        // the array's element type.
        return ((Number) Array.get(get(name), index)).intValue();
    }

    void set(String name, Object value) throws Exception {
        int dot = name.indexOf('.');
        Field f = dot < 0 ? field("GameScreen", name) : field(name.substring(0, dot), name.substring(dot + 1));
        f.set(null, value);
    }

    /** A field of an object of the game, such as an actor. */
    static int of(Object target, String name) {
        // Walks up from the object's own class until some class declares the field, so fields
        // inherited from a game base class are found as well.
        for (Class<?> c = target.getClass(); ; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return ((Number) f.get(target)).intValue();
            } catch (NoSuchFieldException e) {
                continue;
            } catch (IllegalAccessException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Sets a field of an object of the game. */
    static void put(Object target, String name, int value) throws Exception {
        // Uses the same upward search but writes with setInt, so the field found must be an int.
        Class<?> c = target.getClass();
        while (true) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                f.setInt(target, value);
                return;
            } catch (NoSuchFieldException e) {
                c = c.getSuperclass();
            }
        }
    }

    Object player() {
        return get("player");
    }

    /** Puts the player at a point of the level, feet at y. */
    void moveTo(int x, int y) throws Exception {
        // The game keeps positions in 1/256 pixel, as the tests' >> 8 reads show, so x 100 is
        // stored as 25600. Four world steps give the game time to react to the new place.
        put(player(), "posX", x << 8);
        put(player(), "posY", y << 8);
        ticks(4);
    }

    /** Waits for n world steps, or until play stops. */
    void ticks(int n) throws InterruptedException {
        // frameTicks counts world steps. The wait also ends early when play (state 10) stops, or
        // after 2 seconds, and in either case it returns without failing.
        int start = i("frameTicks");
        long end = System.currentTimeMillis() + 2000;
        while (i("frameTicks") < start + n && state() == 10 && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
    }

    /** Calls a static method of GameScreen, or "Class.method", with int or no arguments. */
    Object call(String name, Object... args) throws Exception {
        int dot = name.indexOf('.');
        Class<?> c = type(dot < 0 ? "GameScreen" : name.substring(0, dot));
        for (Method m : c.getDeclaredMethods()) {
            // Methods are matched by name and argument count only, and the first match in
            // declaration order is invoked. Boxed Integer arguments are unboxed by reflection for
            // int parameters.
            if (m.getName().equals(name.substring(dot + 1)) && m.getParameterCount() == args.length) {
                m.setAccessible(true);
                return m.invoke(null, args);
            }
        }
        // Reached when no method of that name takes that many arguments.
        throw new NoSuchMethodException(name);
    }

    int state() {
        return i("state");
    }

    /**
     * Presses and releases a key through the emulator's display, then gives the game a few frames
     * to take it.
     */
    void key(int code) throws Exception {
        // The press and the release are sent back to back; the 400 ms sleep lets the game's loop
        // poll the key before the test acts again.
        DisplayAccess display = MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
        display.keyPressed(code);
        display.keyReleased(code);
        Thread.sleep(400);
    }

    /** Holds a key down for some time. */
    void hold(int code, long millis) throws Exception {
        DisplayAccess display = MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
        // Unlike key(), the key stays down for the given time, so code that checks a held key sees
        // it over many frames.
        display.keyPressed(code);
        Thread.sleep(millis);
        display.keyReleased(code);
        Thread.sleep(200);
    }

    void waitFor(BooleanSupplier condition) throws InterruptedException {
        // The condition runs on the test thread while the game runs on its own, so it only reads
        // values. The test fails with "timed out" after 30 seconds.
        long end = System.currentTimeMillis() + 30000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
    }
}
