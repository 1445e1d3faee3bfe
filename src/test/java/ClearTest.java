/*
 * Clears all six stages in turn on the live clock by zeroing enemy health between frames, checking
 * the unlock count after each and, after the last, the ending's way back to the title.
 */
import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class ClearTest {

    @Test
    public void eachClearedStageLeadsToTheNextAndTheLastToTheEnding() {
        Phone.startAtTitle();
        Phone.playFromTitle(0);
        for (int stage = 0; stage < 6; stage++) {
            Phone.waitState(8);
            assertEquals(stage, GameCanvas.stage);
            // The stage target: enemies 0 up to targetEnemyIndex destroyed.
            Phone.between(() -> {
                for (int i = GameCanvas.targetEnemyIndex; i >= 0; i--) {
                    GameCanvas.enemyHealth[i] = 0;
                }
            });
            Phone.waitState(10);
            // Clearing index s unlocks s + 2 levels up to 6: index 0 gives 2, index 5 gives min(7,
            // 6) = 6.
            assertEquals(Math.min(stage + 2, 6), Phone.field("unlockedLevels"));
            Phone.press(Phone.SELECT);
            if (stage < 5) {
                Phone.waitState(6);
                Phone.press(Phone.SELECT);
            }
        }
        Phone.waitState(14);
        Phone.keyDown(Phone.SELECT);
        Phone.waitState(2);
        Phone.keyUp(Phone.SELECT);
    }
}
