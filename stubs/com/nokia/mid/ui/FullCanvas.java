package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

/**
 * Stand-in for Nokia's device API, which no registry serves: a plain abstract full-screen
 * javax.microedition.lcdui.Canvas, nothing more.
 */
public abstract class FullCanvas extends Canvas {
}
