/*
 * Follows the game's MMAPI music player through play, the pause menu's sound screen and the sound
 * setting on the live clock; a stopped Player reads PREFETCHED, a playing one STARTED.
 */
import javax.microedition.media.Player;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

/** Needs a sound line: the build gives the test JVM a null ALSA device (src/test/sound/.asoundrc). */
public class MusicTest {

    @Test
    public void musicPlaysInPlayStopsInTheMenuAndKeepsToTheSoundSetting() {
        Phone.startAtTitle();
        Player music = (Player) Phone.field("musicPlayer");
        assertNotNull("no music player: the JVM has no sound line", music);
        Phone.playFromTitle(0);
        Phone.waitUntil("music plays", () -> music.getState() == Player.STARTED);

        Phone.pauseMenu(3);
        Phone.waitState(27);
        assertEquals("stopped in the menu", Player.PREFETCHED, music.getState());
        Phone.press(Phone.SOFT_RIGHT);
        Phone.continuePlay();
        Phone.waitUntil("music plays on return", () -> music.getState() == Player.STARTED);

        Phone.setSound(false);
        // Lets several frames pass, so a restart of the music would already show.
        Phone.clockRuns();
        assertEquals("silent with sound off", Player.PREFETCHED, music.getState());

        Phone.setSound(true);
        Phone.waitUntil("music plays again", () -> music.getState() == Player.STARTED);
    }
}
