/*
 * Presses select during the intro on the live clock and checks that the intro timer last seen
 * before the title stayed under 100.
 */
import org.junit.Test;

import static org.junit.Assert.assertTrue;

public class IntroSkipTest {

    @Test
    public void selectSkipsTheIntro() {
        Phone.start();
        Phone.waitState(20);
        // An array, since the lambda can only capture effectively final locals; each poll while
        // still in the intro overwrites it.
        int[] lastIntroFrame = {0};
        Phone.press(Phone.SELECT);
        Phone.waitUntil("the title", () -> {
            if (GameCanvas.state == 20) {
                lastIntroFrame[0] = GameCanvas.timer;
            }
            return GameCanvas.state == 2;
        });
        // Left unskipped, the intro runs 224 frames.
        assertTrue("intro left at frame " + lastIntroFrame[0], lastIntroFrame[0] < 100);
    }
}
