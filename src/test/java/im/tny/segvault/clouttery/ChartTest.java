/*
 * Draws a chart of two data series into a 400 by 300 pixel bitmap and checks which pixel rows each
 * line's exact colour reaches. One value lies far above the others, which tests that drawing stays
 * within the plot.
 */
package im.tny.segvault.clouttery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.View;

import java.util.Date;

import org.achartengine.a_2;
import org.achartengine.b_2;
import org.achartengine.b.c;
import org.achartengine.b.d;
import org.achartengine.c.e;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ChartTest {
    private static final int GREEN = Color.rgb(0, 200, 0), YELLOW = Color.rgb(230, 180, 0);

    /**
     * Returns the topmost and bottommost pixel rows that hold exactly this colour, or -1 for both
     * when no pixel does. Blended edge pixels of a different shade are not counted.
     */
    private static int[] rowsWith(Bitmap bitmap, int color) {
        int first = -1, last = -1;
        for (int y = 0; y < bitmap.getHeight(); y++) {
            for (int x = 0; x < bitmap.getWidth(); x++) {
                if (bitmap.getPixel(x, y) == color) {
                    if (first < 0) first = y;
                    last = y;
                }
            }
        }
        return new int[] {first, last};
    }

    @Test
    public void drawsEachSeriesOnItsScaleInsideThePlot() {
        long now = System.currentTimeMillis();
        c percentage = new c("Percentage");
        c tension = new c("Tension (V)", 1);
        // Seven hourly points run from six hours ago up to now, the same range as the now minus
        // six hours and now values passed further down.
        for (int hour = 6; hour >= 0; hour--) {
            // one level far above the scale: its lines must stay inside the plot
            percentage.a(new Date(now - hour * 3600000L), hour == 3 ? 400 : 50);
            tension.a(new Date(now - hour * 3600000L), 3.9);
        }
        d dataset = new d();
        dataset.a(percentage);
        dataset.a(tension);
        e green = new e();
        // Two distinct, fully opaque colours let the pixel scan tell the two lines apart from each
        // other and from everything else drawn.
        green.a(GREEN);
        green.a(4f);
        e yellow = new e();
        yellow.a(YELLOW);
        yellow.a(4f);
        org.achartengine.c.d renderer = new org.achartengine.c.d(2);
        renderer.a(green);
        renderer.a(yellow);
        renderer.c(0.0, 0);
        renderer.d(100.0, 0);
        renderer.c(0.0, 1);
        renderer.d(5.0, 1);
        renderer.a((double) now - 6 * 3600000L);
        renderer.b((double) now);
        renderer.q(Color.WHITE);
        renderer.a(new int[] {40, 40, 40, 40});

        b_2 chart = a_2.a(RuntimeEnvironment.getApplication(), dataset, renderer, null);
        // Measuring and laying out at exactly 400 by 300 gives the view the bitmap's size, so
        // bitmap rows match view coordinates.
        chart.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY));
        chart.layout(0, 0, 400, 300);
        Bitmap bitmap = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888);
        chart.draw(new Canvas(bitmap));

        int[] greenRows = rowsWith(bitmap, GREEN);
        int[] yellowRows = rowsWith(bitmap, YELLOW);
        // Being above 0 also rules out -1, so the yellow line is drawn somewhere.
        assertTrue(yellowRows[0] > 0);
        // the lines stop at the plot's top edge; the colours show again lower down in the legend
        assertEquals(40, greenRows[0]);
        assertTrue(greenRows[1] > 260);
    }
}
