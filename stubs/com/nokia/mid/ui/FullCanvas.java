/*
 * A Canvas that switches itself to full-screen mode when constructed.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

/**
 * Stand-in for the Nokia UI API's FullCanvas, which is part of the phone and served by no
 * registry: a Canvas that covers the whole screen.
 */
public abstract class FullCanvas extends Canvas {

  protected FullCanvas() {
    setFullScreenMode(true);
  }

}
