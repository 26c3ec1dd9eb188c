// Stand-in for the bundled chart library's chart factory class.
package org.achartengine;

import android.content.Context;

/**
 * Builds chart views.
 */
public class a_2 {
  /**
   * Returns a view drawing a time chart of the dataset.
   * 
   * @param format the x label date pattern, or null to pick one
   */
  public static b_2 a(Context context, org.achartengine.b.d dataset,
      org.achartengine.c.d renderer, String format) {
    return new b_2(context, new org.achartengine.a.b(dataset, renderer, format),
        renderer);
  }
}
