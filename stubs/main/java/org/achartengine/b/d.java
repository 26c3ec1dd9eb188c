// Stand-in for the bundled chart library's multi-series dataset class.
package org.achartengine.b;

import java.util.ArrayList;
import java.util.List;

/**
 * The series of a chart, in drawing order.
 */
public class d {
  private final List<c> series = new ArrayList<c>();

  /** Adds a series. */
  public void a(c series) { this.series.add(series); }

  /** Returns the number of series, and the series at an index. */
  public int a() { return series.size(); }
  public c a(int index) { return series.get(index); }
}
