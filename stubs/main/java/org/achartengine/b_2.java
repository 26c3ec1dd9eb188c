// Stand-in for the bundled chart library's chart view class.
package org.achartengine;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ScrollView;

/**
 * Draws a chart. A drag pans it and a two-finger pinch zooms it along x, as
 * the renderer's flags and limits allow.
 */
public class b_2 extends View {
  private final org.achartengine.a.a chart;
  private final org.achartengine.c.d renderer;
  private final Paint paint = new Paint();
  private ScrollView intercept;
  private float lastX = Float.NaN;
  private float lastDistance;

  public b_2(Context context, org.achartengine.a.a chart,
      org.achartengine.c.d renderer) {
    super(context);
    this.chart = chart;
    this.renderer = renderer;
  }

  /** Keeps the given scroll view from taking this view's drags. */
  public void setViewIntercept(ScrollView view) {
    intercept = view;
  }

  /** Repaints the chart. */
  public void d() {
    invalidate();
  }

  @Override
  protected void onDraw(Canvas canvas) {
    super.onDraw(canvas);
    chart.a(canvas, 0, 0, getWidth(), getHeight(), paint);
  }

  @Override
  public boolean onTouchEvent(MotionEvent event) {
    int action = event.getActionMasked();
    boolean down = action != MotionEvent.ACTION_UP
        && action != MotionEvent.ACTION_CANCEL;
    if (intercept != null) {
      intercept.requestDisallowInterceptTouchEvent(down);
    }
    if (event.getPointerCount() > 1) {
      float distance = Math.abs(event.getX(0) - event.getX(1));
      if (action == MotionEvent.ACTION_MOVE && renderer.X()
          && lastDistance > 10 && distance > 10) {
        zoom(lastDistance / distance);
      }
      lastDistance = distance;
      // The finger left after a pinch starts a new drag.
      lastX = Float.NaN;
    } else {
      if (action == MotionEvent.ACTION_MOVE && renderer.V()
          && !Float.isNaN(lastX)) {
        pan(lastX - event.getX());
      }
      lastX = down ? event.getX() : Float.NaN;
      lastDistance = 0;
    }
    return true;
  }

  /** Moves the x range by pixels, not further past the pan limits. */
  private void pan(float pixels) {
    double min = renderer.P(), max = renderer.Q();
    int[] m = renderer.O();
    int width = getWidth() - m[1] - m[3];
    double[] limits = renderer.T();
    if (!chart.a(min) && !chart.a(max) && width > 0) {
      double shift = pixels * (max - min) / width;
      if (limits != null) {
        shift = shift < 0 ? Math.max(shift, Math.min(0, limits[0] - min))
            : Math.min(shift, Math.max(0, limits[1] - max));
      }
      set(min + shift, max + shift);
    }
  }

  /** Scales the x range about its centre, not further past the zoom limits. */
  private void zoom(double ratio) {
    double min = renderer.P(), max = renderer.Q();
    double half = (max - min) / 2 * ratio;
    double newMin = (min + max) / 2 - half, newMax = (min + max) / 2 + half;
    double[] limits = renderer.U();
    if (limits != null && ratio > 1) {
      newMin = Math.max(newMin, Math.min(min, limits[0]));
      newMax = Math.min(newMax, Math.max(max, limits[1]));
    }
    if (!chart.a(min) && !chart.a(max) && newMax - newMin >= 1) {
      set(newMin, newMax);
    }
  }

  private void set(double min, double max) {
    renderer.a(min);
    renderer.b(max);
    invalidate();
  }
}
