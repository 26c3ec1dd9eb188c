// Stand-in for the bundled chart library's chart renderer base class.
package org.achartengine.c;

import android.graphics.Color;

import java.util.ArrayList;
import java.util.List;

/**
 * Renders a chart: series renderers, legend, labels and background.
 */
public class b {
  private final List<c> renderers = new ArrayList<c>();
  private float labelsTextSize = 10, legendTextSize = 12;

  /** Adds a series renderer; they match the dataset's series by index. */
  public void a(c renderer) { renderers.add(renderer); }

  /** Returns the series renderer at an index, and their number. */
  public c a(int index) { return renderers.get(index); }
  public int c() { return renderers.size(); }

  /** The text size of the x labels. */
  public void a(float size) { labelsTextSize = size; }
  public float i() { return labelsTextSize; }

  /** The legend text size. */
  public void b(float size) { legendTextSize = size; }
  public float y() { return legendTextSize; }

  /** Returns the legend height; 0 fits it to the legend. */
  public int J() { return 0; }

  /** Returns whether the legend is shown; always here. */
  public boolean t() { return true; }

  /** Returns whether the axis labels are shown; always here. */
  public boolean l() { return true; }

  /** Returns whether the background colour d() is painted; never here. */
  public boolean e() { return false; }
  public int d() { return Color.BLACK; }
}
