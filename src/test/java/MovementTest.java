/*
 * Frame-driven checks of stage 1's collisions: jumping up through a one-way platform and landing
 * on it, dropping through it with 0, and the solid left wall and top border stopping the body and
 * the head. Tiles are 16 px, and y is the player's top, 32 px above the feet.
 */
import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The player's movement against the tile map, frame by frame. */
public class MovementTest {

    @BeforeClass
    public static void boot() {
        Phone.driveToTitle();
    }

    @Test
    public void oneWayPlatformIsPassedFromBelowLandedOnAndDroppedThroughWithZero() {
        Phone.play(0, 0);
        Phone.frames(2);
        // Feet on the floor, row 54; the next platform is row 51, 48 px higher.
        assertEquals(864 - 32, GameCanvas.playerY >> 16);
        Phone.tap(Phone.UP);
        Phone.frames(5);
        Phone.tap(Phone.UP);
        Phone.frame();
        assertTrue("double jump used", (GameCanvas.playerFlags & 0x80) != 0);
        Phone.framesUntil("landing", () -> (GameCanvas.playerFlags & 0x20) != 0);
        // Row 51 × 16 = 816 px for the feet, so 784 px for the top.
        assertEquals(816 - 32, GameCanvas.playerY >> 16);
        // 0 drops through the platform; the fall ends back on row 54.
        Phone.tap(Phone.KEY_0);
        Phone.frame();
        assertTrue("falling", (GameCanvas.playerFlags & 0x10) != 0);
        Phone.framesUntil("landing", () -> (GameCanvas.playerFlags & 0x20) != 0);
        assertEquals(864 - 32, GameCanvas.playerY >> 16);
    }

    @Test
    public void solidTilesStopTheHeadAndTheBody() {
        Phone.play(0, 0);
        Phone.frames(2);
        // Against the left wall (column 0), the body stops at its edge.
        Phone.canvas.keyPressed(Phone.LEFT);
        Phone.frames(30);
        Phone.canvas.keyReleased(Phone.LEFT);
        // Column 0 is solid and ends at 16 px; x stops 8 px short of that.
        assertEquals(16 - 8, GameCanvas.playerX >> 16);
        // Under the top border a jump ends with the head against it.
        GameCanvas.playerY = 20 << 16;
        GameCanvas.playerFlags = 0x20;
        Phone.framesUntil("standing on platform row 3", () -> (GameCanvas.playerFlags & 0x20) != 0
                && (GameCanvas.playerY >> 16) == 48 - 32);
        Phone.tap(Phone.UP);
        Phone.frame();
        // Row 0 ends at 16 px, so a top of 16 means the head stopped against the border.
        assertEquals(16, GameCanvas.playerY >> 16);
        assertTrue("falling after the bump", (GameCanvas.playerFlags & 0x10) != 0);
    }
}
