// Stand-in for the bundled chart library's time chart class.
package org.achartengine.a;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Paint.Align;
import android.graphics.Paint.Style;

import java.text.DateFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

/**
 * Time chart: dated series drawn as lines over the renderer's x range, each
 * against the y range and y axis of its scale, with time labels along x.
 */
public class b extends a {
  private static final long MINUTE = 60000L;
  /** Candidate x label steps, in minutes. */
  private static final long[] STEPS = { 1, 2, 5, 10, 15, 30, 60, 120, 180,
      360, 720, 1440, 2880, 10080, 43200 };
  private final org.achartengine.b.d dataset;
  private final org.achartengine.c.d renderer;
  private final String format;

  /** @param format the x label date pattern, or null for a short time or date */
  public b(org.achartengine.b.d dataset, org.achartengine.c.d renderer,
      String format) {
    this.dataset = dataset;
    this.renderer = renderer;
    this.format = format;
  }

  @Override
  public int a(int seriesIndex) {
    return 30;
  }

  @Override
  public void a(Canvas canvas, org.achartengine.c.c seriesRenderer,
      float xValue, float yValue, int seriesIndex, Paint paint) {
    if (seriesRenderer instanceof org.achartengine.c.e) {
      org.achartengine.c.e line = (org.achartengine.c.e) seriesRenderer;
      paint.setStrokeWidth(line.b());
      if (line.d()) {
        canvas.drawCircle(xValue + 15, yValue, renderer.W() / 2, paint);
      }
    }
    paint.setStyle(Style.STROKE);
    canvas.drawLine(xValue, yValue, xValue + 30, yValue, paint);
    paint.setStyle(Style.FILL); // for the legend text drawn next
  }

  @Override
  public void a(Canvas canvas, int x, int y, int width, int height,
      Paint paint) {
    paint.setAntiAlias(true);
    a(renderer, canvas, x, y, width, height, paint, false, 0);
    int count = Math.min(dataset.a(), renderer.c());
    String[] titles = new String[count];
    for (int i = 0; i < count; i++) {
      titles[i] = dataset.a(i).a();
    }
    int[] m = renderer.O();
    int left = x + m[1];
    int top = y + m[0];
    int right = x + width - m[3];
    int legendSize = a(renderer, a(canvas, renderer, titles, left, right, y,
        width, height, 0, paint, true), 0);
    int bottom = y + height - m[2] - legendSize;
    int mc = renderer.N();
    a(renderer, canvas, x, y, width, m[0], paint, true, mc);
    a(renderer, canvas, x, bottom, width, y + height - bottom, paint, true, mc);
    a(renderer, canvas, x, top, m[1], bottom - top, paint, true, mc);
    a(renderer, canvas, right, top, x + width - right, bottom - top, paint,
        true, mc);
    if (right > left && bottom > top) {
      plot(canvas, count, left, top, right, bottom, paint);
    }
    paint.setStyle(Style.FILL);
    a(canvas, renderer, titles, left, right, y, width, height, legendSize,
        paint, false);
  }

  /** Draws the grid, axes, labels and series of the plot area. */
  private void plot(Canvas canvas, int count, int left, int top, int right,
      int bottom, Paint paint) {
    float w = right - left;
    float h = bottom - top;
    int scales = renderer.f();
    double[] xr = range(renderer.P(), renderer.Q(), -1);
    double[][] yr = new double[scales][];
    for (int s = 0; s < scales; s++) {
      yr[s] = range(renderer.R(s), renderer.S(s), s);
    }
    paint.setStrokeWidth(1);
    long step = timeStep(xr[1] - xr[0], renderer.A());
    DateFormat df = format != null ? new SimpleDateFormat(format)
        : step >= 1440 * MINUTE ? DateFormat.getDateInstance(DateFormat.SHORT)
            : DateFormat.getTimeInstance(DateFormat.SHORT);
    // Steps are aligned to local time, so labels fall on whole hours or days.
    long offset = TimeZone.getDefault().getOffset((long) xr[0]);
    for (double t = Math.ceil((xr[0] + offset) / step) * step - offset;
        t <= xr[1]; t += step) {
      float px = left + (float) ((t - xr[0]) * w / (xr[1] - xr[0]));
      if (renderer.I()) {
        paint.setColor(renderer.L(0));
        canvas.drawLine(px, top, px, bottom, paint);
      }
      if (renderer.l()) {
        paint.setColor(renderer.C());
        paint.setTextSize(renderer.i());
        paint.setTextAlign(renderer.B());
        a(canvas, df.format(new Date((long) t)), px,
            bottom + renderer.i() * 4 / 3f, paint);
      }
    }
    for (int s = 0; s < scales; s++) {
      double lo = yr[s][0];
      double hi = yr[s][1];
      double st = valueStep(hi - lo, renderer.D());
      NumberFormat nf = NumberFormat.getNumberInstance();
      nf.setMaximumFractionDigits(Math.max(0, (int) -Math.floor(Math.log10(st))));
      float ax = renderer.G(s) == Align.RIGHT ? right : left;
      Align la = renderer.E(s);
      float lx = ax + (la == Align.LEFT ? 4 : la == Align.RIGHT ? -4 : 0);
      for (long k = (long) Math.ceil(lo / st - 1e-9); k * st <= hi + st * 1e-9; k++) {
        float py = bottom - (float) ((k * st - lo) * h / (hi - lo));
        if (renderer.I()) {
          paint.setColor(renderer.L(s));
          canvas.drawLine(left, py, right, py, paint);
        }
        if (renderer.l()) {
          paint.setColor(renderer.F(s));
          paint.setTextSize(renderer.Z());
          paint.setTextAlign(la);
          a(canvas, a(nf, k * st), lx, py + renderer.Z() / 3, paint);
        }
      }
      if (renderer.H()) {
        paint.setColor(renderer.K());
        canvas.drawLine(ax, top, ax, bottom, paint);
        canvas.drawLine(left, bottom, right, bottom, paint);
      }
    }
    canvas.save();
    canvas.clipRect(left, top, right, bottom);
    for (int i = 0; i < count; i++) {
      org.achartengine.b.c series = dataset.a(i);
      org.achartengine.c.c r = renderer.a(i);
      double[] ry = yr[Math.min(series.b(), scales - 1)];
      float[] points = new float[series.c() * 2];
      for (int j = 0; j < series.c(); j++) {
        points[2 * j] = left + (float) ((series.a(j) - xr[0]) * w / (xr[1] - xr[0]));
        points[2 * j + 1] = bottom - (float) ((series.b(j) - ry[0]) * h / (ry[1] - ry[0]));
      }
      org.achartengine.c.e line = r instanceof org.achartengine.c.e
          ? (org.achartengine.c.e) r : new org.achartengine.c.e();
      paint.setColor(r.a());
      paint.setStrokeWidth(line.b());
      paint.setStyle(Style.STROKE);
      a(canvas, points, paint, false);
      paint.setStyle(Style.FILL);
      for (int j = 0; line.d() && j < points.length; j += 2) {
        canvas.drawCircle(points[j], points[j + 1], renderer.W() / 2, paint);
      }
    }
    canvas.restore();
  }

  /** Returns {min, max}, unset ones from the scale's data (x if scale < 0). */
  private double[] range(double min, double max, int scale) {
    double lo = Double.MAX_VALUE;
    double hi = -Double.MAX_VALUE;
    for (int i = 0; i < dataset.a(); i++) {
      org.achartengine.b.c s = dataset.a(i);
      if (scale < 0) {
        lo = Math.min(lo, s.e());
        hi = Math.max(hi, s.g());
      } else if (Math.min(s.b(), renderer.f() - 1) == scale) {
        lo = Math.min(lo, s.f());
        hi = Math.max(hi, s.h());
      }
    }
    min = a(min) ? lo : min;
    max = a(max) ? hi : max;
    min = a(min) || a(-min) ? 0 : min;
    max = a(max) || a(-max) || max <= min ? min + 1 : max;
    return new double[] { min, max };
  }

  /** Returns a 1, 2 or 5 times a power of ten step for about count labels. */
  private static double valueStep(double span, int count) {
    double raw = span / Math.max(1, count);
    double magnitude = Math.pow(10, Math.floor(Math.log10(raw)));
    double n = raw / magnitude;
    return (n <= 1 ? 1 : n <= 2 ? 2 : n <= 5 ? 5 : 10) * magnitude;
  }

  /** Returns a time step in milliseconds for at most about count labels. */
  private static long timeStep(double span, int count) {
    double raw = span / Math.max(1, count);
    for (long s : STEPS) {
      if (s * MINUTE >= raw) {
        return s * MINUTE;
      }
    }
    long month = STEPS[STEPS.length - 1] * MINUTE;
    return (long) Math.ceil(raw / month) * month;
  }
}
