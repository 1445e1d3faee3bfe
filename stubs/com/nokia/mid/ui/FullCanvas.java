/*
 * Stand-in for the Nokia UI API's FullCanvas, which no registry here serves. It is a plain
 * Canvas that asks for full-screen mode when constructed, so the game gets the whole screen.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

/**
 * Unlike Nokia's FullCanvas, which throws IllegalStateException from addCommand and
 * setCommandListener, this stub inherits Canvas's command handling unchanged.
 */
public abstract class FullCanvas extends Canvas {

    protected FullCanvas() {
        setFullScreenMode(true);
    }
}
