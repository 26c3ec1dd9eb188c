// Stand-in for the bundled chart library's point location class.
package org.achartengine.b;

/**
 * A location on the chart, in pixels.
 */
public class a {
  private final float x, y;

  public a(float x, float y) {
    this.x = x;
    this.y = y;
  }

  /** Returns the x and y position. */
  public float a() { return x; }
  public float b() { return y; }
}
