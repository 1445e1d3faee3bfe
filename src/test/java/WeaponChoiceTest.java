/*
 * From the title, moves the weapon choice (state 4) between 0 and 1, confirms three ways, then
 * checks stage loading (16) and the loaded stage 1 on its mission screen.
 */
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

public class WeaponChoiceTest {

    @Test
    public void titleStartChoosesAWeaponAndLoadsTheFirstStage() {
        GameCanvas canvas = Phone.startAtTitle();
        Phone.titleItem(0);
        Phone.press(Phone.SELECT);
        Phone.waitState(4);
        Phone.press(Phone.DOWN);
        Phone.waitUntil("three ways picked", () -> canvas.weaponSelection == 1);
        Phone.press(Phone.UP);
        Phone.waitUntil("strong shot picked", () -> canvas.weaponSelection == 0);
        Phone.press(Phone.DOWN);
        Phone.waitUntil("three ways picked", () -> canvas.weaponSelection == 1);
        Phone.press(Phone.SELECT);
        Phone.waitUntil("stage loading", () -> GameCanvas.state == 16);
        Phone.waitState(6);
        assertEquals(1, GameCanvas.weaponType);
        assertEquals(0, GameCanvas.stage);
        // Stage 1's map is 62 tiles wide, and its enemy images are loaded by the time the mission
        // screen shows.
        assertEquals(62, GameCanvas.mapWidth);
        assertNotNull(GameCanvas.enemyImages[0][1]);
    }
}
