// Small working replacement for the GraphView 3.x graph library (not served): a graph that joins
// the points of each series with lines. The title is not drawn.
package com.jjoe64.graphview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;

import java.util.List;

public class LineGraphView extends GraphView {
    public LineGraphView(Context context, String title) {
        super(context);
    }

    @Override
    void drawSeries(Canvas canvas, List<GraphViewData> values, double minX, double scaleX, Paint paint) {
        for (int k = 1; k < values.size(); k++) {
            GraphViewData from = values.get(k - 1);
            GraphViewData to = values.get(k);
            canvas.drawLine((float) ((from.valueX - minX) * scaleX), y(from.valueY),
                    (float) ((to.valueX - minX) * scaleX), y(to.valueY), paint);
        }
    }
}
