// Stand-in for the phone's Nokia UI API, which no registry serves: only the member that
// GameCanvas.paint calls, so the game builds and runs in MicroEmulator.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;

public class DirectUtils {
    /**
     * Hands back the graphics it is given: the stand-in offers no drawing of its own.
     */
    public static Graphics getDirectGraphics(Graphics g) {
        return g;
    }
}
