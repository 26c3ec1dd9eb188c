// Stand-in for the bundled chart library's dated series class.
package org.achartengine.b;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * A titled series of dated values on one y scale; x values are epoch
 * milliseconds. Empty, the minima are Double.MAX_VALUE and the maxima
 * -Double.MAX_VALUE.
 */
public class c {
  private final String title;
  private final int scale;
  private final List<Double> xs = new ArrayList<Double>();
  private final List<Double> ys = new ArrayList<Double>();
  private double minX = Double.MAX_VALUE, minY = Double.MAX_VALUE;
  private double maxX = -Double.MAX_VALUE, maxY = -Double.MAX_VALUE;

  /** Creates a series on scale 0. */
  public c(String title) { this(title, 0); }

  /** Creates a series on the given scale. */
  public c(String title, int scaleNumber) {
    this.title = title;
    this.scale = scaleNumber;
  }

  /** Adds a value at the given date. */
  public void a(Date date, double value) {
    double x = date.getTime();
    xs.add(x);
    ys.add(value);
    minX = Math.min(minX, x);
    maxX = Math.max(maxX, x);
    minY = Math.min(minY, value);
    maxY = Math.max(maxY, value);
  }

  /** Returns the title, scale number, and number of values. */
  public String a() { return title; }
  public int b() { return scale; }
  public int c() { return xs.size(); }

  /** Returns the x and y values at an index. */
  public double a(int index) { return xs.get(index); }
  public double b(int index) { return ys.get(index); }

  /** Returns the smallest x, smallest y, largest x, largest y. */
  public double e() { return minX; }
  public double f() { return minY; }
  public double g() { return maxX; }
  public double h() { return maxY; }
}
