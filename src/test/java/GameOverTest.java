/*
 * Reaches game over twice, by zero health and by the clock running out; 5 retries from the mission
 * screen with health back at 128, and 0 returns to the title.
 */
import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class GameOverTest {

    @Test
    public void deathAndTimeOutEndInGameOverWhichRetriesOrGoesToTheTitle() {
        Phone.startAtTitle();
        Phone.playFromTitle(0);
        Phone.between(() -> GameCanvas.playerHealth = 0);
        Phone.waitState(12);
        Phone.press(Phone.KEY_5);
        Phone.waitState(6);
        Phone.press(Phone.SELECT);
        Phone.waitState(8);
        assertEquals(128, GameCanvas.playerHealth);
        assertEquals(0, GameCanvas.stage);

        Phone.between(() -> GameCanvas.timer = 1);
        Phone.waitState(12);
        Phone.press(Phone.KEY_0);
        Phone.waitState(2);
        assertEquals(0, GameCanvas.stage);
    }
}
