/*
 * Sets up the game in its constructor: it takes the Display, builds a GameCanvas and starts a
 * thread whose run loop repaints that canvas every 100 ms. The loop runs until destroyApp clears
 * the thread field. startApp runs a launch check behind a static flag, so a later startApp skips
 * it, and then calls startAppInternal.
 */
import com.fourthpass.billing.midp.TrialOnLaunches;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public class GameMidlet extends MIDlet implements Runnable {

    private static boolean isMasTrialStarted = false;

    protected void startApp() throws MIDletStateChangeException {
        if (!isMasTrialStarted) {
            // When this returns true, startApp ends before setting the flag, so the next startApp
            // runs the check again.
            if (TrialOnLaunches.expirationOnLaunches(this)) {
                return;
            }
            isMasTrialStarted = true;

            TrialOnLaunches.setIsCheckedExpiration();
        }
        startAppInternal();
    }

    // Runs once the trial check has passed.
    protected void startAppInternal() throws MIDletStateChangeException {

    }

    /**
     * Volatile so that the null written by destroyApp on another thread is seen by the loop in
     * run, which then exits.
     */
    volatile Thread thread = null;

    static Display display;

    private GameCanvas gameCanvas;

    // Repaints the canvas every 100 ms until destroyApp.
    public void run() {
        // Every exception is swallowed so the ticks continue.
        while (thread != null) {
            try {
                Thread.sleep(100);
                gameCanvas.repaint();
            } catch (Exception ex) {

            }
        }
    }

    protected void destroyApp(boolean unconditional) throws MIDletStateChangeException {
        thread = null;
        notifyDestroyed();
    }

    protected void pauseApp() {

    }

    public GameMidlet() {

        display = Display.getDisplay(this);

        try {
             gameCanvas = new GameCanvas(display, this);

        } catch (Exception ex) {

            ex.printStackTrace();
        }

        thread = new Thread(this);
        thread.start();
    }

}
