package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;

/**
 * Stand-in for a phone maker's UI extension, which no registry serves. The game asks it for the
 * extended graphics of each paint and does not use the answer, so the plain Graphics is handed
 * back.
 */
public class DirectUtils
{
    public static Object getDirectGraphics(Graphics g)
    {
        // This gives g back, not a DirectGraphics as the real class does.
        return g;
    }
}
