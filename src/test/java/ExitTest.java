/*
 * Turns the sound off from the title's sound screen, exits through the title's last item, and
 * checks that the sound setting was written to record store "f" as the single byte 0 in record 1.
 */
import javax.microedition.rms.RecordStore;

import org.junit.Test;
import org.microemu.MIDletBridge;

import static org.junit.Assert.assertArrayEquals;

public class ExitTest {

    @Test
    public void exitStoresTheSoundSettingAndEndsTheMidlet() throws Exception {
        GameCanvas canvas = Phone.startAtTitle();
        Phone.titleItem(2);
        Phone.press(Phone.SELECT);
        Phone.waitState(24);
        Phone.press(Phone.UP);
        Phone.waitUntil("sound off", () -> !canvas.soundOn);
        Phone.press(Phone.SOFT_RIGHT);
        Phone.waitState(2);
        Phone.titleItem(4);
        Phone.press(Phone.SELECT);
        Phone.waitUntil("the MIDlet has ended", () -> !(MIDletBridge.getCurrentMIDlet() instanceof GameMidlet));
        // false means the store must already exist, so opening throws if the exit wrote nothing.
        RecordStore store = RecordStore.openRecordStore("f", false);
        assertArrayEquals(new byte[] {0}, store.getRecord(1));
    }
}
