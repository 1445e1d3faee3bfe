import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

public class PauseMenuTest {

    private static void pick(int item) {
        Phone.press(Phone.SOFT_LEFT);
        Phone.waitState(25);
        for (int i = 1; i < item; i++) {
            Phone.press(Phone.DOWN);
            Phone.settle();
        }
        assertEquals((byte) item, Phone.field("pauseSelection"));
        Phone.press(Phone.SELECT);
    }

    /** Back in the menu: up to continue, and confirm. */
    private static void continuePlay() {
        Phone.waitState(25);
        for (int i = 0; i < 3; i++) {
            Phone.press(Phone.UP);
            Phone.settle();
        }
        Phone.press(Phone.SELECT);
        Phone.waitState(8);
    }

    private static void clockRuns() {
        int clock = GameCanvas.timer;
        Phone.waitUntil("the clock runs", () -> GameCanvas.timer < clock - 2);
    }

    @Test
    public void rightSoftKeyAndHidingPauseAndTheMenuDoesWhatItSays() {
        GameCanvas canvas = Phone.startAtTitle();
        Phone.playFromTitle(0);

        Phone.press(Phone.SOFT_RIGHT);
        Phone.waitUntil("paused", () -> GameCanvas.paused);
        Phone.press(Phone.SOFT_RIGHT);
        Phone.waitUntil("resumed", () -> !GameCanvas.paused);
        clockRuns();

        Canvas other = new Canvas() {
            protected void paint(Graphics g) {
            }
        };
        GameMidlet.display.setCurrent(other);
        Phone.waitUntil("paused when hidden", () -> GameCanvas.paused);
        GameMidlet.display.setCurrent(canvas);
        Phone.waitUntil("shown again", () -> canvas.isShown());
        Phone.press(Phone.SOFT_RIGHT);
        Phone.waitUntil("resumed", () -> !GameCanvas.paused);

        pick(2);
        Phone.waitState(26);
        Phone.press(Phone.SOFT_RIGHT);
        continuePlay();
        clockRuns();

        pick(3);
        Phone.waitState(27);
        Phone.press(Phone.DOWN);
        Phone.waitUntil("sound off", () -> !canvas.soundOn);
        Phone.press(Phone.SOFT_RIGHT);
        continuePlay();
        assertFalse(canvas.soundOn);

        pick(4);
        Phone.waitState(2);
    }
}
