// Stand-in for the phone's Nokia UI API: the plain Graphics serves as its own direct graphics.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;

public final class DirectUtils {

    /**
     * Returns the Graphics itself, where the Nokia method returns a DirectGraphics.
     */
    public static Graphics getDirectGraphics(Graphics graphics) {
        return graphics;
    }
}
