// Small working replacement for the GraphView 3.x graph library (not served): draws the horizontal
// grid with its labels between the manual Y bounds, and each series over the range of its X values.
package com.jjoe64.graphview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

public abstract class GraphView extends View {
    public static class GraphViewData {
        final double valueX;
        final double valueY;

        public GraphViewData(double valueX, double valueY) {
            this.valueX = valueX;
            this.valueY = valueY;
        }
    }

    private final List<GraphViewSeries> series = new ArrayList<GraphViewSeries>();
    private final GraphViewStyle style = new GraphViewStyle();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * The Y scale comes only from the manual bounds, and both stay 0 until they are set. GraphView
     * 3.x fits the Y axis to the data when no manual bounds are given; this stub never does.
     */
    private double minY;
    private double maxY;

    public GraphView(Context context) {
        super(context);
        paint.setTextSize(context.getResources().getDisplayMetrics().density * 12);
    }

    public void addSeries(GraphViewSeries series) {
        this.series.add(series);
        invalidate();
    }

    public GraphViewStyle getGraphViewStyle() {
        return style;
    }

    /** This replacement draws no labels under the X axis. */
    public void setShowHorizontalLabels(boolean showHorizontalLabels) {
    }

    public void setManualYMaxBound(double max) {
        maxY = max;
    }

    public void setManualYMinBound(double min) {
        minY = min;
    }

    public void redrawAll() {
        invalidate();
    }

    /** Screen y of a value, from the top (maxY) to the bottom (minY). */
    float y(double value) {
        return (float) (getHeight() * (maxY - value) / (maxY - minY));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (style.gridStyle == GraphViewStyle.GridStyle.HORIZONTAL) {
            for (int k = 0; k < style.numVerticalLabels; k++) {
                double value = maxY - k * (maxY - minY) / (style.numVerticalLabels - 1);
                float y = y(value);
                paint.setColor(Color.LTGRAY);
                canvas.drawLine(0, y, getWidth(), y, paint);
                paint.setColor(Color.DKGRAY);
                canvas.drawText(String.valueOf(Math.round(value)), 0, Math.max(y, paint.getTextSize()), paint);
            }
        }
        for (GraphViewSeries s : series) {
            if (s.values.size() > 1) {
                double minX = s.values.get(0).valueX;
                double rangeX = s.values.get(s.values.size() - 1).valueX - minX;
                paint.setColor(s.getStyle().color);
                drawSeries(canvas, s.values, minX, getWidth() / rangeX, paint);
            }
        }
    }

    /** Draws the points of one series, x mapped to (valueX - minX) * scaleX. */
    abstract void drawSeries(Canvas canvas, List<GraphViewData> values, double minX, double scaleX, Paint paint);
}
