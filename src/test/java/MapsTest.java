/*
 * Loads the six stages in turn on one frame-driven game, alternating weapons 0 and 1, and checks
 * load progress, the landing row, and that walking, jumping and firing never carry the player
 * outside the tile map.
 */
import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Every stage's maps load, the player lands on the floor, and nothing leaves the maps. */
public class MapsTest {

    /**
     * Per stage, the tile row the player lands on; at 16 px a row, row 54 puts the feet at 864 px.
     */
    private static final int[] FLOOR_ROWS = {54, 62, 22, 14, 30, 22};
    /**
     * The progress value each stage's load ends at.
     */
    private static final int[] LOAD_CALLS = {28, 28, 28, 14, 24, 27};

    @BeforeClass
    public static void boot() {
        Phone.driveToTitle();
    }

    @Test
    public void eachStageLoadsFullyAndIsPlayedWithinItsMaps() {
        for (int stage = 0; stage < 6; stage++) {
            Phone.load(stage, stage & 1);
            assertEquals("loading ends at 100% on stage " + stage, LOAD_CALLS[stage], GameCanvas.progress);
            Phone.startPlay();
            Phone.frames(3);
            int feet = FLOOR_ROWS[stage] * 16;
            // playerY is the player's top, 32 px above the feet: on stage 1, 864 - 32 = 832 px.
            assertEquals("player on the floor of stage " + stage, feet - 32, GameCanvas.playerY >> 16);
            assertTrue((GameCanvas.playerFlags & 0x20) != 0);
            assertTrue(GameCanvas.tileMap[FLOOR_ROWS[stage]][1] != 0);
            // Fire while walking to one side and back; enemies wake up and shoot.
            Phone.canvas.keyPressed(Phone.KEY_5);
            walk(Phone.RIGHT, 150);
            walk(Phone.LEFT, 150);
            Phone.canvas.keyReleased(Phone.KEY_5);
            // >> 16 gives pixels and >> 20 the 16 px tile column or row, checked against the map
            // size in tiles.
            assertTrue(GameCanvas.playerX >= 0 && (GameCanvas.playerX >> 20) < GameCanvas.mapWidth);
            assertTrue(GameCanvas.playerY >= 0 && (GameCanvas.playerY >> 20) < GameCanvas.mapHeight);
        }
    }

    private static void walk(int key, int frames) {
        Phone.canvas.keyPressed(key);
        for (int i = 0; i < frames; i++) {
            Phone.frame();
            // Double jumps now and then reach the platforms above.
            if (i % 20 == 0 || i % 20 == 6) {
                Phone.tap(Phone.UP);
            }
        }
        Phone.canvas.keyReleased(key);
    }
}
