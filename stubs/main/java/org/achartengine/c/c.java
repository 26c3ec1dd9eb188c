// Stand-in for the bundled chart library's series renderer base class.
package org.achartengine.c;

import android.graphics.Color;

/**
 * Renders one series: its colour, and whether the legend lists it.
 */
public class c {
  private int color = Color.BLUE;

  /** The colour. */
  public void a(int color) { this.color = color; }
  public int a() { return color; }

  /** Returns whether the series shows in the legend; always here. */
  public boolean c() { return true; }
}
