/*
 * Frame-driven checks of stage clearing: the target enemy index decides when the result screen
 * comes, clearing raises unlockedLevels to at most 6 and never lowers it, and level select offers
 * the unlocked stages.
 */
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import static org.junit.Assert.assertEquals;

/** How a stage is cleared, and what level select offers after. The tests share one game, in name order. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StageRulesTest {

    @BeforeClass
    public static void boot() {
        Phone.driveToTitle();
        // Stage 1 loads the images that the later stages share.
        Phone.play(0, 0);
    }

    /**
     * Inclusive at both ends.
     */
    private static void destroy(int from, int to) {
        for (int i = from; i <= to; i++) {
            GameCanvas.enemyHealth[i] = 0;
        }
    }

    @Test
    public void theTargetNeedsEveryEnemyUpToItsIndexThenUnlocksTheNextStage() {
        Phone.play(1, 0);
        destroy(0, 20);
        Phone.frames(10);
        // Ten frames with enemies 0 to 20 gone still leave play running, so stage 2's target index
        // is 21.
        assertEquals("enemy 21 still stands", 8, GameCanvas.state);
        destroy(21, 21);
        Phone.framesUntil("the result screen", () -> GameCanvas.state == 10);
        // By the result screen, stage has already moved on to the next index.
        assertEquals(2, GameCanvas.stage);
        assertEquals(3, Phone.field("unlockedLevels"));
        Phone.frames(14);
        Phone.tap(Phone.SELECT);
        Phone.framesUntilState(6);
        // Index 2's map is 64 tiles wide, so the next stage was loaded.
        assertEquals(64, GameCanvas.mapWidth);
    }

    @Test
    public void unlockedLevelsStaySixAfterTheSixthStageAndAfterAnEarlierOne() {
        Phone.play(5, 0);
        // Only enemy 0 is destroyed, so this stage's target is expected to be enemy 0; the same
        // holds for stage 1 below.
        destroy(0, 0);
        Phone.framesUntil("the result screen", () -> GameCanvas.state == 10);
        assertEquals(6, Phone.field("unlockedLevels"));
        Phone.tap(Phone.SELECT);
        Phone.framesUntilState(14);
        // Select is held until the title appears, then released.
        Phone.canvas.keyPressed(Phone.SELECT);
        Phone.framesUntilState(2);
        Phone.canvas.keyReleased(Phone.SELECT);
        for (int i = 0; i < 4; i++) {
            Phone.tap(Phone.LEFT);
        }
        Phone.tap(Phone.RIGHT);
        Phone.tap(Phone.SELECT);
        Phone.framesUntilState(21);
        // More downs than levels, each read by its own frame; the selection stops at the unlocked
        // count, 6, which is stage index 5.
        for (int i = 0; i < 7; i++) {
            Phone.tap(Phone.DOWN);
            Phone.frame();
        }
        assertEquals(6, Phone.field("selectedLevel"));
        Phone.tap(Phone.SELECT);
        Phone.framesUntilState(4);
        Phone.tap(Phone.SELECT);
        Phone.framesUntilState(6);
        assertEquals(5, GameCanvas.stage);

        Phone.play(0, 0);
        destroy(0, 0);
        Phone.framesUntil("the result screen", () -> GameCanvas.state == 10);
        // Clearing stage 1 alone would unlock 2, but the count stays at 6.
        assertEquals(6, Phone.field("unlockedLevels"));
    }
}
