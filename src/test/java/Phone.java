/*
 * Drives the game two ways. Live helpers post keys through the emulator's display and poll static
 * GameCanvas fields every 5 ms while the game draws its own frames; between runs code on the event
 * thread. Frame helpers need takeOver first: it hides the canvas so only frame() paints it, each
 * paint advancing one frame, and tap hands keys straight to the canvas on the test thread. canvas
 * holds the instance from the last start.
 */
import java.lang.reflect.Field;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/**
 * Starts GameMidlet the way MicroEmulator's headless host does (memory record store, classes from
 * the class path) and presses keys on the canvas it shows. Key codes are the emulator's defaults.
 * Live tests let the game run on its own clock and wait on its state; rule tests call takeOver and
 * then draw each frame themselves.
 */
class Phone {
    /**
     * Negative codes are the emulator's arrows, select and soft keys; digits and # use their
     * character codes, as MIDP fixes them (KEY_NUM0 is 48).
     */
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, SELECT = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;
    static final int KEY_0 = 48, KEY_5 = 53, POUND = 35;

    /** Long enough for a slow, busy machine; a job here takes a few seconds. */
    static final long TIMEOUT_MS = 120000;

    static GameCanvas canvas;

    static GameCanvas start() {
        System.setProperty("java.awt.headless", "true");
        Headless.main(new String[] {"--appclassloader", "system", "GameMidlet"});
        // Polls until the MIDlet has set display and made the game canvas current.
        waitUntil("the game canvas is shown", () -> GameMidlet.display != null
                && GameMidlet.display.getCurrent() instanceof GameCanvas);
        canvas = (GameCanvas) GameMidlet.display.getCurrent();
        return canvas;
    }

    /** Starts the game and skips the intro with select, as a player would. */
    static GameCanvas startAtTitle() {
        start();
        waitState(20);
        press(SELECT);
        waitState(2);
        return canvas;
    }

    static void keyDown(int key) {
        // The path a real key takes, unlike tap, which calls the canvas directly.
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(key);
    }

    static void keyUp(int key) {
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(key);
    }

    static void press(int key) {
        keyDown(key);
        keyUp(key);
    }

    /** Moves the title selection to item (0 start, 1 level select, 2 sound, 3 help, 4 exit). */
    static void titleItem(int item) {
        for (int i = 0; i < 4; i++) {
            press(LEFT);
        }
        for (int i = 0; i < item; i++) {
            press(RIGHT);
        }
        // Number accepts whichever boxed type the field reads as.
        waitUntil("title item " + item, () -> ((Number) field("titleSelection")).intValue() == item);
    }

    /** From the title: start, the weapon given, and the mission screen of stage 1, into play. */
    static void playFromTitle(int weapon) {
        titleItem(0);
        press(SELECT);
        waitState(4);
        // UP picks weapon 0 and DOWN weapon 1; settle lets a frame read the choice before SELECT
        // confirms it.
        press(weapon == 0 ? UP : DOWN);
        settle();
        press(SELECT);
        waitState(6);
        press(SELECT);
        waitState(8);
    }

    /** In play: opens the menu with the left soft key and confirms item (1 continue, 2 help, 3 sound, 4 title). */
    static void pauseMenu(int item) {
        press(SOFT_LEFT);
        waitState(25);
        for (int i = 1; i < item; i++) {
            press(DOWN);
            settle();
        }
        // item is cast to byte so that it boxes as Byte; assertEquals compares by equals, and an
        // Integer never equals a Byte.
        assertEquals((byte) item, field("pauseSelection"));
        press(SELECT);
    }

    /** Back in the menu: up to continue, and confirm. */
    static void continuePlay() {
        waitState(25);
        // Three ups reach item 1 from item 4.
        for (int i = 0; i < 3; i++) {
            press(UP);
            settle();
        }
        press(SELECT);
        waitState(8);
    }

    /** In play: the menu's sound screen, either direction to set sound on or off, back to play. */
    static void setSound(boolean on) {
        pauseMenu(3);
        waitState(27);
        press(DOWN);
        // The wait ends only if the press leaves soundOn equal to on.
        waitUntil("sound " + (on ? "on" : "off"), () -> canvas.soundOn == on);
        press(SOFT_RIGHT);
        continuePlay();
    }

    static void clockRuns() {
        int clock = GameCanvas.timer;
        // The timer counts down; a drop of more than 2 means at least three ticks have run.
        waitUntil("the clock runs", () -> GameCanvas.timer < clock - 2);
    }

    /** Waits until the keys pressed so far have reached the canvas and a frame has read them. */
    static void settle() {
        // An empty serial call first lets the key events already queued be delivered.
        between(() -> { });
        waitUntil("the keys are read", () -> (Integer) field("keysPressed") == 0);
    }

    /** Runs the change on the game's event thread, between two frames, and waits for it. */
    static void between(Runnable change) {
        boolean[] done = {false};
        // MIDP serializes callSerially with paint and key events, so the change runs between
        // frames, never during one.
        GameMidlet.display.callSerially(() -> {
            change.run();
            done[0] = true;
        });
        waitUntil("the change is made", () -> done[0]);
    }

    interface Condition {
        boolean holds();
    }

    static void waitUntil(String what, Condition condition) {
        long end = System.currentTimeMillis() + TIMEOUT_MS;
        while (!condition.holds()) {
            // Checked before each sleep, so a stuck wait fails naming the state it stopped in.
            assertTrue("timed out waiting until " + what + " (state " + GameCanvas.state + ")",
                    System.currentTimeMillis() < end);
            try {
                Thread.sleep(5);
            } catch (InterruptedException ex) {
                throw new RuntimeException(ex);
            }
        }
    }

    /** Waits for the state and for any transition into it to finish, so keys act on it. */
    static void waitState(int state) {
        waitUntil("state " + state,
                () -> GameCanvas.state == state && (GameCanvas.stateFlags & 3) == 0);
    }

    /** Reads one of the canvas's private fields. */
    static Object field(String name) {
        try {
            Field field = GameCanvas.class.getDeclaredField(name);
            field.setAccessible(true);
            return field.get(canvas);
        } catch (ReflectiveOperationException ex) {
            // A wrong name fails the test rather than returning null.
            throw new AssertionError(ex);
        }
    }

    // The frame driver: after takeOver the canvas is no longer shown, so only the test paints it.

    private static Graphics graphics;

    static GameCanvas takeOver() {
        start();
        Canvas blank = new Canvas() {
            protected void paint(Graphics g) {
            }
        };
        // With another displayable current, the emulator no longer paints the game canvas.
        GameMidlet.display.setCurrent(blank);
        waitUntil("the game canvas is hidden", () -> GameMidlet.display.getCurrent() == blank);
        // Waits out any paint already under way.
        between(() -> { });
        graphics = Image.createImage(176, 220).getGraphics();
        // Hiding the canvas sets paused; clearing it lets the painted frames play.
        GameCanvas.paused = false;
        return canvas;
    }

    static void frame() {
        canvas.paint(graphics);
    }

    static void frames(int n) {
        for (int i = 0; i < n; i++) {
            frame();
        }
    }

    static void framesUntil(String what, Condition condition) {
        // Checked before each frame, so a condition already true costs none; 3000 frames is the
        // cap.
        for (int i = 0; i < 3000; i++) {
            if (condition.holds()) {
                return;
            }
            frame();
        }
        fail("no frame reached " + what + " (state " + GameCanvas.state + ")");
    }

    static void framesUntilState(int state) {
        framesUntil("state " + state, () -> GameCanvas.state == state && (GameCanvas.stateFlags & 3) == 0);
    }

    static void tap(int key) {
        canvas.keyPressed(key);
        canvas.keyReleased(key);
    }

    /** Boots through logos, loading and the intro to the title, frame by frame. */
    static GameCanvas driveToTitle() {
        takeOver();
        framesUntilState(20);
        tap(SELECT);
        framesUntilState(2);
        return canvas;
    }

    /** Loads the stage with the weapon, as confirming weapon choice does, up to its last load step. */
    static void load(int stage, int weapon) {
        // Clears any transition flags before the state is forced to 18.
        GameCanvas.stateFlags = 0;
        GameCanvas.weaponType = (byte) weapon;
        GameCanvas.stage = stage;
        GameCanvas.state = 18;
        // State 5 follows the load; the mission screen, state 6, comes after it.
        framesUntil("the stage loaded", () -> GameCanvas.state == 5);
    }

    /** Loads the stage with the weapon and starts play from its mission screen. */
    static void play(int stage, int weapon) {
        load(stage, weapon);
        startPlay();
    }

    /** From the loaded stage, confirms its mission screen into play. */
    static void startPlay() {
        framesUntilState(6);
        tap(SELECT);
        framesUntilState(8);
    }
}
