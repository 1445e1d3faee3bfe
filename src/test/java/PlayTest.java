/*
 * On the live clock from the title, works through stage 1's controls, reading playerFlags bits: 1
 * facing left, 4 rising, 0x20 standing, 0x80 double jump, 0x100 firing, 0x400 guard.
 */
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class PlayTest {

    private static boolean flag(int bit) {
        return (GameCanvas.playerFlags & bit) != 0;
    }

    @Test
    public void theControlsMoveJumpCrouchGuardAndFire() {
        GameCanvas canvas = Phone.startAtTitle();
        Phone.playFromTitle(0);
        // 832 px is the top of a player standing on row 54, whose top is at 864 px.
        Phone.waitUntil("standing on the floor", () -> flag(0x20) && GameCanvas.playerY >> 16 == 832);
        Phone.waitUntil("guarding while still", () -> flag(0x400));
        int x = GameCanvas.playerX;

        // The first press of 4 turns; holding it walks, and the camera follows.
        Phone.press(52);
        Phone.waitUntil("facing left", () -> flag(1));
        assertEquals(x, GameCanvas.playerX);
        Phone.keyDown(Phone.RIGHT);
        Phone.waitUntil("facing right", () -> !flag(1));
        int camera = GameCanvas.cameraX;
        Phone.waitUntil("walking right", () -> GameCanvas.playerX > x + (40 << 16));
        Phone.keyUp(Phone.RIGHT);
        assertTrue(GameCanvas.cameraX > camera);

        // Jump, then jump again in the air.
        Phone.press(50);
        Phone.waitUntil("rising", () -> flag(4) && GameCanvas.playerY >> 16 < 820);
        Phone.press(Phone.UP);
        Phone.waitUntil("double jump", () -> flag(0x80));
        Phone.waitUntil("landing", () -> flag(0x20));

        // Down crouches and holds the player still.
        Phone.keyDown(Phone.DOWN);
        Phone.waitUntil("crouching", () -> canvas.crouching);
        int crouchX = GameCanvas.playerX;
        Phone.keyDown(Phone.RIGHT);
        int clock = GameCanvas.timer;
        // The timer counts down, so this waits more than five ticks with RIGHT held.
        Phone.waitUntil("a few frames", () -> GameCanvas.timer < clock - 5);
        assertEquals(crouchX, GameCanvas.playerX);
        Phone.keyUp(Phone.RIGHT);
        Phone.keyUp(Phone.DOWN);
        Phone.waitUntil("standing up", () -> !canvas.crouching);

        // # switches the fire mode; holding 5 fires power shots that destroy the enemy ahead.
        Phone.press(Phone.POUND);
        Phone.waitUntil("power mode", () -> canvas.powerMode);
        Phone.keyDown(Phone.KEY_5);
        Phone.waitUntil("firing", () -> flag(0x100) && !flag(0x400));
        Phone.keyDown(Phone.RIGHT);
        // Index 1 is the second enemy; its 0x800 bit marks it destroyed.
        Phone.waitUntil("enemy 2 destroyed", () -> (GameCanvas.enemyFlags[1] & 0x800) != 0);
        Phone.keyUp(Phone.RIGHT);
        Phone.keyUp(Phone.KEY_5);
        assertEquals(8, GameCanvas.state);
        // Still in play, with the clock counted below 2800.
        assertTrue("the clock runs", GameCanvas.timer < 2800);
    }
}
