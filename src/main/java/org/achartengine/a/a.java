package org.achartengine.a;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;

import java.io.Serializable;
import java.text.NumberFormat;
import java.util.List;

/**
 * Base class for charts, with shared legend, path, label and background
 * drawing helpers.
 */
public abstract class a implements Serializable {
  /**
   * Returns the horizontal space taken by the legend shape of a series.
   * 
   * @param seriesIndex the series index
   * @return the legend shape width
   */
  public abstract int a(int seriesIndex);

  /**
   * Draws the chart.
   * 
   * @param canvas the canvas to paint to
   * @param x the left position
   * @param y the top position
   * @param width the width
   * @param height the height
   * @param paint the paint to be used for drawing
   */
  public abstract void a(Canvas canvas, int x, int y, int width, int height,
      Paint paint);

  /**
   * Draws the legend shape of a series.
   * 
   * @param canvas the canvas to paint to
   * @param seriesRenderer the series renderer to use
   * @param xValue the x position of the shape
   * @param yValue the y position of the shape
   * @param seriesIndex the index of the series currently being drawn
   * @param paint the paint to be used for drawing
   */
  public abstract void a(Canvas canvas, org.achartengine.c.c seriesRenderer,
      float xValue, float yValue, int seriesIndex, Paint paint);

  /**
   * Returns the selection at the given location; none by default.
   */
  public org.achartengine.b.b a(org.achartengine.b.a location) {
    return null;
  }

  /**
   * Draws a polyline from x,y pairs, with ends clipped to the top and bottom edges. Fewer than
   * four values draw nothing, and the length must be even.
   */
  protected void a(Canvas canvas, float[] points, Paint paint,
      boolean circular) {
    Path path = new Path();
    int height = canvas.getHeight();
    int width = canvas.getWidth();
    if (points.length < 4) {
      return;
    }
    float[] firstPoints = a(points[0], points[1], points[2], points[3],
        height, width);
    path.moveTo(firstPoints[0], firstPoints[1]);
    path.lineTo(firstPoints[2], firstPoints[3]);
    int length = points.length;
    // Each step draws the segment from pair i-2 to pair i. The first segment is drawn above
    // without the skip test.
    for (int i = 4; i < length; i += 2) {
      // Segments with both ends above the top, or both past the bottom, are left out.
      if ((points[i - 1] < 0) && (points[i + 1] < 0)
          || (points[i - 1] > height && points[i + 1] > height)) {
        continue;
      }
      float[] points2 = a(points[i - 2], points[i - 1],
          points[i], points[i + 1], height, width);
      // Open paths start each segment afresh, so skipped segments leave gaps. Circular paths
      // bridge them with a straight line.
      if (!circular) {
        path.moveTo(points2[0], points2[1]);
      }
      path.lineTo(points2[2], points2[3]);
    }
    if (circular) {
      // Closes back to the unclipped first point.
      path.lineTo(points[0], points[1]);
    }
    canvas.drawPath(path, paint);
  }

  protected void a(Canvas canvas, List<Float> points, Paint paint,
      boolean circular) {
    Path path = new Path();
    int height = canvas.getHeight();
    int width = canvas.getWidth();
    if (points.size() < 4) {
      return;
    }
    float[] firstPoints = a(points.get(0), points.get(1), points
        .get(2), points.get(3), height, width);
    path.moveTo(firstPoints[0], firstPoints[1]);
    path.lineTo(firstPoints[2], firstPoints[3]);
    int length = points.size();
    for (int i = 4; i < length; i += 2) {
      if ((points.get(i - 1) < 0) && (points.get(i + 1) < 0)
          || (points.get(i - 1) > height && points.get(i + 1) > height)) {
        continue;
      }
      float[] points2 = a(points.get(i - 2), points.get(i - 1),
          points.get(i), points.get(i + 1), height, width);
      if (!circular) {
        path.moveTo(points2[0], points2[1]);
      }
      path.lineTo(points2[2], points2[3]);
    }
    if (circular) {
      path.lineTo(points.get(0), points.get(1));
    }
    canvas.drawPath(path, paint);
  }

  /**
   * Moves the ends of a segment that lie above or below the canvas onto its
   * edges, returning the start and end points to draw.
   */
  private static float[] a(float x1, float y1, float x2, float y2,
      int height, int width) {
    float drawX1;
    float drawY1;
    float drawX2;
    float drawY2;
    // Moves the start onto y = height along the segment, at x = x1 + (height - y1) / m. For
    // (0,120) to (10,20) with height 100, m = -10 and x = 2.
    if (y1 > height) {
      float m = (y2 - y1) / (x2 - x1);
      drawX1 = (height - y1 + x1 * m) / m;
      drawY1 = height;
      // If that crossing lies left or right of the canvas, the point goes to x = 0 or x = width on
      // the same line instead. Its y may then still be off the canvas.
      if (drawX1 < 0) {
        drawX1 = 0;
        drawY1 = y1 - m * x1;
      } else if (drawX1 > width) {
        drawX1 = width;
        drawY1 = width * m + y1 - m * x1;
      }
    } else if (y1 < 0) {
      float m = (y2 - y1) / (x2 - x1);
      drawX1 = (0 - y1 + x1 * m) / m;
      drawY1 = 0;
      if (drawX1 < 0) {
        drawX1 = 0;
        drawY1 = y1 - m * x1;
      } else if (drawX1 > width) {
        drawX1 = width;
        drawY1 = width * m + y1 - m * x1;
      }
    } else {
      drawX1 = x1;
      drawY1 = y1;
    }
    // The end point is clipped the same way, using the line through the start point.
    if (y2 > height) {
      float m = (y2 - y1) / (x2 - x1);
      drawX2 = (height - y1 + x1 * m) / m;
      drawY2 = height;
      if (drawX2 < 0) {
        drawX2 = 0;
        drawY2 = y1 - m * x1;
      } else if (drawX2 > width) {
        drawX2 = width;
        drawY2 = width * m + y1 - m * x1;
      }
    } else if (y2 < 0) {
      float m = (y2 - y1) / (x2 - x1);
      drawX2 = (0 - y1 + x1 * m) / m;
      drawY2 = 0;
      if (drawX2 < 0) {
        drawX2 = 0;
        drawY2 = y1 - m * x1;
      } else if (drawX2 > width) {
        drawX2 = width;
        drawY2 = width * m + y1 - m * x1;
      }
    } else {
      drawX2 = x2;
      drawY2 = y2;
    }
    return new float[] { drawX1, drawY1, drawX2, drawY2 };
  }

  /**
   * Checks if a double value is infinity, NaN or the maximum double value.
   * 
   * @param value the double value
   * @return true if the value is infinity, NaN or the maximum double value
   */
  public boolean a(double value) {
    return Double.isNaN(value) || Double.isInfinite(value)
        || value == Double.MAX_VALUE;
  }

  /**
   * Formats a value with the given format, or as a plain number when there is
   * no format.
   * 
   * @param format the number format, may be null
   * @param label the value
   * @return the formatted value
   */
  protected String a(NumberFormat format, double label) {
    // Without a format, whole values drop the decimal: 3.0 gives "3", and 2.5 stays "2.5".
    return format != null ? format.format(label)
        : label == Math.round(label) ? "" + Math.round(label) : "" + label;
  }

  /**
   * Returns the renderer's size, falling back to the default size when it is
   * zero and the legend is shown.
   * 
   * @param renderer the renderer
   * @param defaultSize the default size
   * @param scale the value added when the size is derived from the renderer
   * @return the size
   */
  protected int a(org.achartengine.c.b renderer, int defaultSize, float scale) {
    int labelsTextSize = renderer.J();
    if (renderer.t() && labelsTextSize == 0) {
      labelsTextSize = defaultSize;
    }
    // This rule runs after the fallback and overrides it, e.g. i() = 12 and scale 2 give (int) (12
    // * 4 / 3f + 2) = 18.
    if (!renderer.t() && renderer.l()) {
      labelsTextSize = (int) (renderer.i() * 4 / 3f + scale);
    }
    return labelsTextSize;
  }

  /**
   * Draws the legend, wrapping entries to a new row and shortening titles that
   * do not fit.
   * 
   * @param titles the series titles
   * @param calculateOnly only measure, without drawing
   * @return the legend size
   */
  protected int a(Canvas canvas,
          org.achartengine.c.b renderer, String[] titles, int left,
          int right, int y, int width, int height, int legendSize,
          Paint paint, boolean calculateOnly) {
      // The legend height starts at 32 and grows by one text size per wrapped row. The returned
      // value adds one more text size.
      float size = 32f;
      if (renderer.t()) {
          float currentX = left;
          float currentY = y + height - legendSize + 32f;
          paint.setTextAlign(Paint.Align.LEFT);
          paint.setTextSize(renderer.y());
          // Only as many entries as the smaller of the title count and renderer.c() are drawn.
          int labelsNumber = Math.min(titles.length, renderer.c());
          for (int i = 0; i < labelsNumber; i++) {
              org.achartengine.c.c seriesRenderer = renderer
                      .a(i);
              float shapeWidth = a(i);
              // Entries whose series renderer returns false from c() take no space.
              if (seriesRenderer.c()) {
                  String label = titles[i];
                  // Series colors are used only when the two counts match exactly; otherwise every
                  // entry is light gray.
                  if (titles.length == renderer.c()) {
                      paint.setColor(seriesRenderer.a());
                  } else {
                      paint.setColor(Color.LTGRAY);
                  }
                  float[] widths = new float[label.length()];
                  paint.getTextWidths(label, widths);
                  float sum = 0;
                  for (float value : widths) {
                      sum += value;
                  }
                  // An entry's width is its shape, its label text and 10 px of spacing. The label
                  // starts 5 px after the shape.
                  float extraSize = 10f + shapeWidth + sum;
                  float currentWidth = currentX + extraSize;
                  // The first entry never wraps; if even it overflows, its label is shortened
                  // below.
                  if (i > 0 && a(currentWidth, renderer, right, width)) {
                      currentX = left;
                      currentY += renderer.y();
                      size += renderer.y();
                      currentWidth = currentX + extraSize;
                  }
                  if (a(currentWidth, renderer, right, width)) {
                      float maxWidth = right - currentX - shapeWidth - 10f;
                      if (a(renderer)) {
                          maxWidth = width - currentX - shapeWidth - 10f;
                      }
                      // breakText reuses widths as its output buffer. The appended "..." may run
                      // slightly past maxWidth.
                      int length = paint.breakText(label, true, maxWidth,
                              widths);
                      label = label.substring(0, length) + "...";
                  }
                  // When only measuring, positions and size still advance, so the result matches a
                  // drawn legend.
                  if (!calculateOnly) {
                      a(canvas, seriesRenderer, currentX, currentY, i, paint);
                      a(canvas, label, currentX + shapeWidth + 5f,
                              currentY + 5f, paint);
                  }
                  currentX += extraSize;
              }
          }
      }
      return Math.round(renderer.y() + size);
  }

  /**
   * Checks if a legend entry ending at the given position goes past the
   * available space.
   * 
   * @param currentWidth the position where the entry ends
   * @param renderer the chart renderer
   * @param right the right limit, used for non-vertical charts
   * @param width the width limit, used for vertical charts
   * @return true if the entry goes past the limit
   */
  protected boolean a(float currentWidth,
      org.achartengine.c.b renderer, int right, int width) {
    if (a(renderer)) {
      return currentWidth > width;
    }
    return currentWidth > right;
  }

  /**
   * Checks if the chart is vertical.
   * 
   * @param renderer the chart renderer
   * @return if the chart rendering is vertical
   */
  public boolean a(org.achartengine.c.b renderer) {
    // Only renderers of type c.d can be vertical.
    return renderer instanceof org.achartengine.c.d
        && ((org.achartengine.c.d) renderer).M() == org.achartengine.c.d.a.VERTICAL;
  }

  /**
   * Draws a text to the canvas, one line below the other.
   * 
   * @param canvas the canvas to paint to
   * @param labelText the text to be painted
   * @param x the x axis position of the text
   * @param y the y axis position of the text
   * @param paint the paint to be used for drawing
   */
  protected void a(Canvas canvas, String labelText, float x,
      float y, Paint paint) {
    if (labelText != null) {
      String[] lines = labelText.split("\n");
      Rect bound = new Rect();
      int yAdd = 0;
      // Lines are spaced by each line's measured height plus 5 px, and the first line sits at y.
      for (int i = 0; i < lines.length; i++) {
        canvas.drawText(lines[i], x, yAdd + y, paint);
        paint.getTextBounds(lines[i], 0, lines[i].length(), bound);
        yAdd += bound.height() + 5;
      }
    }
  }

  /**
   * Fills the given area with the renderer's background color, or with the
   * given color when requested.
   */
  protected void a(org.achartengine.c.b renderer, Canvas canvas,
          int left, int top, int width, int height, Paint paint, boolean calculatedRange,
          int backgroundColor) {
      // The explicit color takes precedence. Nothing is filled when neither flag is set.
      if (renderer.e() || calculatedRange) {
          if (calculatedRange) {
              paint.setColor(backgroundColor);
          } else {
              paint.setColor(renderer.d());
          }
          paint.setStyle(Paint.Style.FILL);
          canvas.drawRect(left, top, left + width,
                  top + height, paint);
      }
  }
}
