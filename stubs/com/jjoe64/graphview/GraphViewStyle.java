// Small working replacement for the GraphView 3.x graph library (not served): how the grid is drawn.
package com.jjoe64.graphview;

public class GraphViewStyle {
    public enum GridStyle { HORIZONTAL }

    GridStyle gridStyle;
    int numVerticalLabels;

    public void setGridStyle(GridStyle gridStyle) {
        this.gridStyle = gridStyle;
    }

    public void setNumVerticalLabels(int numVerticalLabels) {
        this.numVerticalLabels = numVerticalLabels;
    }
}
