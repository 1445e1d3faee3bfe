/*
 * From launch on the live clock, the game passes through boot loading (17) and the intro (20) to
 * the title (2), on stage 0.
 */
import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class StartTest {

    @Test
    public void startShowsLogosLoadingAndIntroThenTheTitle() {
        Phone.start();
        Phone.waitUntil("boot loading", () -> GameCanvas.state == 17);
        Phone.waitUntil("the intro", () -> GameCanvas.state == 20);
        Phone.waitUntil("the title", () -> GameCanvas.state == 2);
        assertEquals(0, GameCanvas.stage);
    }
}
