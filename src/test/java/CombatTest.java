/*
 * Frame-driven checks of hits: each starts a stage with the enemies held still, places shots,
 * enemies or bullets by hand in 16.16 fixed point, and runs frames until flag bits show the
 * result; shots, enemies and bullets all read bit 0x800 as ended.
 */
import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Shots against enemies and enemy bullets against the player, frame by frame. */
public class CombatTest {

    @BeforeClass
    public static void boot() {
        Phone.driveToTitle();
    }

    /** Starts the stage with every enemy kept from moving and shooting. */
    private static void quietStage(int stage, int weapon) {
        Phone.play(stage, weapon);
        for (int i = 0; i < GameCanvas.enemyCount; i++) {
            GameCanvas.enemyMove[i] = 0;
            GameCanvas.enemyAttack[i] = 0;
        }
        Phone.frames(2);
    }

    private static int shotsInFlight() {
        int count = 0;
        // Eight shot slots; a clear 0x800 bit means the slot is in flight.
        for (int i = 0; i < 8; i++) {
            if ((GameCanvas.shotFlags[i] & 0x800) == 0) {
                count++;
            }
        }
        return count;
    }

    @Test
    public void eachWeaponFiresItsShotsAndAPowerShotHurtsTwice() {
        quietStage(0, 1);
        Phone.tap(Phone.KEY_5);
        Phone.frame();
        assertEquals("three ways", 3, shotsInFlight());

        quietStage(0, 0);
        Phone.tap(Phone.KEY_5);
        Phone.frame();
        assertEquals("one strong shot", 1, shotsInFlight());
        Phone.frames(12);
        // Enemy 1 stands 40 px ahead of the player, at its height.
        GameCanvas.enemyX[1] = GameCanvas.playerX + (40 << 16);
        GameCanvas.enemyY[1] = GameCanvas.playerY + (4 << 16);
        GameCanvas.enemyHealth[1] = 100;
        Phone.tap(Phone.KEY_5);
        Phone.frames(6);
        // A normal strong shot takes 16: 100 - 16 = 84.
        assertEquals(84, GameCanvas.enemyHealth[1]);
        // # turns power mode on; the second # below turns it off again.
        Phone.tap(Phone.POUND);
        Phone.tap(Phone.KEY_5);
        Phone.frames(6);
        // The power shot takes 32, twice 16: 84 - 32 = 52.
        assertEquals(52, GameCanvas.enemyHealth[1]);
        Phone.tap(Phone.POUND);

        // 10 is under one 16-point shot, so one hit destroys it.
        GameCanvas.enemyHealth[1] = 10;
        Phone.tap(Phone.KEY_5);
        Phone.frames(3);
        assertTrue("destroyed", (GameCanvas.enemyFlags[1] & 0x800) != 0);
    }

    /** Puts a bullet 60 px ahead of the player, flying at it at 4 px a frame. */
    private static int shootAtPlayer(int size, int hitSize, int sprite, int damage) {
        int slot = GameCanvas.bulletCount - 1;
        GameCanvas.bulletX[slot] = GameCanvas.playerX + (60 << 16);
        // Shift binds looser than minus, so this is (16 - size / 2) << 16, centring the bullet 16
        // px below the player's top: offset 0 for size 32, 14 for size 4.
        GameCanvas.bulletY[slot] = GameCanvas.playerY + (16 - size / 2 << 16);
        // 60 px at 4 px a frame closes in about 15 frames, well within the bulletLife of 40.
        GameCanvas.bulletVelX[slot] = -4 << 16;
        GameCanvas.bulletVelY[slot] = 0;
        GameCanvas.bulletWidth[slot] = (byte) size;
        GameCanvas.bulletHeight[slot] = (byte) size;
        GameCanvas.bulletHitWidth[slot] = (byte) hitSize;
        GameCanvas.bulletHitHeight[slot] = (byte) hitSize;
        GameCanvas.bulletDamage[slot] = (byte) damage;
        GameCanvas.bulletSprite[slot] = sprite;
        GameCanvas.bulletLife[slot] = 40;
        GameCanvas.bulletFlags[slot] = 0;
        // 0x800 on the bullet means it has ended, hit or not; the health read after it shows any
        // damage.
        Phone.framesUntil("the bullet ends", () -> (GameCanvas.bulletFlags[slot] & 0x800) != 0);
        return GameCanvas.playerHealth;
    }

    @Test
    public void bulletsTakeHealthAndTheGuardStopsOnlyLargeShots() {
        // Stage 4, whose boss fires the large shots.
        quietStage(3, 0);
        assertTrue("standing still guards", (GameCanvas.playerFlags & 0x400) != 0);
        // From 128: the guarded shot leaves 128, the small shot gives 128 - 4 = 124, and the
        // unguarded large one 124 - 30 = 94.
        assertEquals("large shot guarded", 128, shootAtPlayer(32, 12, 4, 30));
        assertEquals("small shot hits", 124, shootAtPlayer(4, 2, 1, 4));
        // Firing drops the guard, so the large shot hits too.
        Phone.canvas.keyPressed(Phone.KEY_5);
        Phone.frame();
        assertEquals(94, shootAtPlayer(32, 12, 4, 30));
        Phone.canvas.keyReleased(Phone.KEY_5);
    }

    @Test
    public void deathEndsInGameOver() {
        quietStage(0, 0);
        // Exactly one 4-point bullet then takes health to 0.
        GameCanvas.playerHealth = 4;
        shootAtPlayer(4, 2, 1, 4);
        Phone.framesUntil("game over", () -> GameCanvas.state == 12);
        assertEquals(0, GameCanvas.playerHealth);
    }
}
