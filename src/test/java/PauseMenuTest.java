/*
 * On the live clock, checks that the right soft key pauses and resumes, that making another
 * displayable current pauses the game, and that the menu's help, sound and title items lead where
 * they say.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

import org.junit.Test;

import static org.junit.Assert.assertFalse;

public class PauseMenuTest {

    @Test
    public void rightSoftKeyAndHidingPauseAndTheMenuDoesWhatItSays() {
        GameCanvas canvas = Phone.startAtTitle();
        Phone.playFromTitle(0);

        Phone.press(Phone.SOFT_RIGHT);
        Phone.waitUntil("paused", () -> GameCanvas.paused);
        Phone.press(Phone.SOFT_RIGHT);
        Phone.waitUntil("resumed", () -> !GameCanvas.paused);
        Phone.clockRuns();

        // Any other current displayable hides the game canvas.
        Canvas other = new Canvas() {
            protected void paint(Graphics g) {
            }
        };
        GameMidlet.display.setCurrent(other);
        Phone.waitUntil("paused when hidden", () -> GameCanvas.paused);
        GameMidlet.display.setCurrent(canvas);
        // Key events go to the shown displayable, so the canvas must be shown again before the
        // soft key is pressed.
        Phone.waitUntil("shown again", () -> canvas.isShown());
        Phone.press(Phone.SOFT_RIGHT);
        Phone.waitUntil("resumed", () -> !GameCanvas.paused);

        Phone.pauseMenu(2);
        Phone.waitState(26);
        Phone.press(Phone.SOFT_RIGHT);
        Phone.continuePlay();
        Phone.clockRuns();

        Phone.setSound(false);
        assertFalse(canvas.soundOn);

        // Item 4 ends at the title, state 2.
        Phone.pauseMenu(4);
        Phone.waitState(2);
    }
}
