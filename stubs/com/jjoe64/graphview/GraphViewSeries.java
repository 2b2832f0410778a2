// Small working replacement for the GraphView 3.x graph library (not served): one series of points.
package com.jjoe64.graphview;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class GraphViewSeries {
    public static class GraphViewSeriesStyle {
        public int color;
    }

    final List<GraphView.GraphViewData> values;
    private final GraphViewSeriesStyle style = new GraphViewSeriesStyle();

    public GraphViewSeries(GraphView.GraphViewData[] values) {
        this.values = new ArrayList<GraphView.GraphViewData>(Arrays.asList(values));
    }

    public GraphViewSeriesStyle getStyle() {
        return style;
    }

    /** Adds the point at the end and drops the oldest ones past maxDataCount; the view always shows all points. */
    public void appendData(GraphView.GraphViewData value, boolean scrollToEnd, int maxDataCount) {
        values.add(value);
        while (values.size() > maxDataCount) {
            values.remove(0);
        }
    }
}
