// Stand-in for the bundled chart library's line series renderer class.
package org.achartengine.c;

/**
 * Renders a series as a line, optionally with a filled dot at each value.
 */
public class e extends c {
  private float lineWidth = 1;
  private boolean dots;

  /** The line width in pixels. */
  public void a(float width) { lineWidth = width; }
  public float b() { return lineWidth; }

  /** Whether a filled dot, of the chart's point size, marks each value. */
  public void a(boolean dots) { this.dots = dots; }
  public boolean d() { return dots; }
}
