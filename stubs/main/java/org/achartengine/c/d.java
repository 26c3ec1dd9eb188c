// Stand-in for the bundled chart library's multi-scale XY renderer class.
package org.achartengine.c;

import android.graphics.Color;
import android.graphics.Paint.Align;

/**
 * Renders an XY chart whose series each use one of several y scales, with
 * their own range, y axis side, labels and grid colour. Each setter is
 * followed by its getter. Unset ranges are Double.MAX_VALUE: the chart then
 * uses the data's.
 */
public class d extends b {
  /** Chart orientation. */
  public enum a {
    HORIZONTAL, VERTICAL
  }

  private final double[] yMin, yMax;
  private final Align[] yAxisAlign, yLabelsAlign;
  private final int[] yLabelsColor, gridColor;
  private double xMin = Double.MAX_VALUE, xMax = Double.MAX_VALUE;
  private int xLabels = 5, yLabels = 5;
  private Align xLabelsAlign = Align.CENTER;
  private int xLabelsColor = Color.LTGRAY, axesColor = Color.LTGRAY;
  private int marginsColor = Color.TRANSPARENT;
  private boolean showAxes = true, showGrid, panX = true, zoomX = true;
  private double[] panLimits, zoomLimits;
  private float yLabelsTextSize = 10, pointSize = 3;
  private int[] margins = { 20, 30, 10, 20 };

  /** Creates a renderer for the given number of scales. */
  public d(int scales) {
    yMin = new double[scales];
    yMax = new double[scales];
    yAxisAlign = new Align[scales];
    yLabelsAlign = new Align[scales];
    yLabelsColor = new int[scales];
    gridColor = new int[scales];
    for (int s = 0; s < scales; s++) {
      yMin[s] = yMax[s] = Double.MAX_VALUE;
      yAxisAlign[s] = Align.LEFT;
      yLabelsAlign[s] = Align.RIGHT;
      yLabelsColor[s] = Color.LTGRAY;
      gridColor[s] = Color.DKGRAY;
    }
  }

  /** Returns the orientation; always HORIZONTAL here. */
  public a M() { return a.HORIZONTAL; }

  /** Returns the number of scales. */
  public int f() { return yMin.length; }

  /** The smallest x shown. */
  public void a(double value) { xMin = value; }
  public double P() { return xMin; }

  /** The largest x shown. */
  public void b(double value) { xMax = value; }
  public double Q() { return xMax; }

  /** The smallest y shown on a scale. */
  public void c(double value, int scale) { yMin[scale] = value; }
  public double R(int scale) { return yMin[scale]; }

  /** The largest y shown on a scale. */
  public void d(double value, int scale) { yMax[scale] = value; }
  public double S(int scale) { return yMax[scale]; }

  /** The approximate number of x labels. */
  public void n(int count) { xLabels = count; }
  public int A() { return xLabels; }

  /** The text alignment of the x labels on their grid line. */
  public void a(Align align) { xLabelsAlign = align; }
  public Align B() { return xLabelsAlign; }

  /** The x labels colour. */
  public void v(int color) { xLabelsColor = color; }
  public int C() { return xLabelsColor; }

  /** The approximate number of y labels on each scale. */
  public void p(int count) { yLabels = count; }
  public int D() { return yLabels; }

  /** The text alignment of a scale's y labels on its axis (scale 0 if none). */
  public void b(Align align) { b(align, 0); }
  public void b(Align align, int scale) { yLabelsAlign[scale] = align; }
  public Align E(int scale) { return yLabelsAlign[scale]; }

  /** The y labels colour of a scale. */
  public void b(int scale, int color) { yLabelsColor[scale] = color; }
  public int F(int scale) { return yLabelsColor[scale]; }

  /** The side, LEFT or RIGHT, of a scale's y axis. */
  public void a(Align align, int scale) { yAxisAlign[scale] = align; }
  public Align G(int scale) { return yAxisAlign[scale]; }

  /** Whether the axes are drawn. */
  public void d(boolean show) { showAxes = show; }
  public boolean H() { return showAxes; }

  /** Whether the grid is drawn. */
  public void e(boolean show) { showGrid = show; }
  public boolean I() { return showGrid; }

  /** The axes colour. */
  public void b(int color) { axesColor = color; }
  public int K() { return axesColor; }

  /** The grid colour of a scale; scale 0's also colours the x grid. */
  public void a(int color, int scale) { gridColor[scale] = color; }
  public int L(int scale) { return gridColor[scale]; }

  /** The colour painted over the margins. */
  public void q(int color) { marginsColor = color; }
  public int N() { return marginsColor; }

  /** The margins in pixels: {top, left, bottom, right}. */
  public void a(int[] margins) { this.margins = margins; }
  public int[] O() { return margins; }

  /** The pan limits {minX, maxX, minY, maxY}, or null; only x is used. */
  public void a(double[] limits) { panLimits = limits; }
  public double[] T() { return panLimits; }

  /** The zoom limits {minX, maxX, minY, maxY}, or null; only x is used. */
  public void b(double[] limits) { zoomLimits = limits; }
  public double[] U() { return zoomLimits; }

  /** Whether panning is enabled; only x can pan, y is ignored. */
  public void b(boolean x, boolean y) { panX = x; }
  public boolean V() { return panX; }

  /** Whether zooming is enabled; only x can zoom, y is ignored. */
  public void c(boolean x, boolean y) { zoomX = x; }
  public boolean X() { return zoomX; }

  /** The y labels text size. */
  public void d(float size) { yLabelsTextSize = size; }
  public float Z() { return yLabelsTextSize; }

  /** The diameter of the dots that mark values. */
  public void e(float size) { pointSize = size; }
  public float W() { return pointSize; }
}
