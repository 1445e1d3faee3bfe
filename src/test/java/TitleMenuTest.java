/*
 * Live-clock checks of the title's level select (21), sound (24) and help (22) screens, all
 * sharing one started game and each leaving through the right soft key.
 */
import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The title's level select, sound and help screens; each test starts and ends at the title. */
public class TitleMenuTest {

    private static GameCanvas canvas;

    @BeforeClass
    public static void boot() {
        canvas = Phone.startAtTitle();
    }

    /**
     * Moves to the title item, confirms it, and waits for that screen's state.
     */
    private static void open(int item, int state) {
        Phone.titleItem(item);
        Phone.press(Phone.SELECT);
        Phone.waitState(state);
    }

    @Test
    public void levelSelectOffersOnlyUnlockedStagesAndGoesBack() {
        open(1, 21);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.UP);
        Phone.press(Phone.DOWN);
        Phone.settle();
        // A fresh game offers one level, so the down presses cannot move the selection off 1.
        assertEquals(1, Phone.field("selectedLevel"));
        Phone.press(Phone.SOFT_RIGHT);
        Phone.waitState(2);
    }

    @Test
    public void soundTogglesAndGoesBack() {
        open(2, 24);
        assertTrue(canvas.soundOn);
        // UP turns the sound off and DOWN turns it on.
        Phone.press(Phone.UP);
        Phone.waitUntil("sound off", () -> !canvas.soundOn);
        Phone.press(Phone.DOWN);
        Phone.waitUntil("sound on", () -> canvas.soundOn);
        Phone.press(Phone.SOFT_RIGHT);
        Phone.waitState(2);
        assertTrue(canvas.soundOn);
    }

    @Test
    public void helpHasTwoPagesAndGoesBack() {
        open(3, 22);
        assertEquals(1, Phone.field("helpPage"));
        Phone.press(Phone.DOWN);
        Phone.press(Phone.DOWN);
        // Two downs still give page 2, the last page.
        Phone.waitUntil("page 2", () -> (Integer) Phone.field("helpPage") == 2);
        Phone.press(Phone.UP);
        Phone.waitUntil("page 1", () -> (Integer) Phone.field("helpPage") == 1);
        Phone.press(Phone.SOFT_RIGHT);
        Phone.waitState(2);
    }
}
