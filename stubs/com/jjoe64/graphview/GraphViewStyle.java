// Stand-in for the GraphView library's line graph (an outside library), written from its callers:
// the graph style returned by LineGraphView.getGraphViewStyle().
package com.jjoe64.graphview;

import android.graphics.Color;

public class GraphViewStyle {
    int gridColor = Color.LTGRAY;
    int horizontalLabelsColor = Color.DKGRAY;
    int verticalLabelsColor = Color.DKGRAY;
    float textSize = 15; // in sp
    int verticalLabelsWidth; // minimum width of the y labels column, in pixels

    public void setGridColor(int color) {
        gridColor = color;
    }

    public void setHorizontalLabelsColor(int color) {
        horizontalLabelsColor = color;
    }

    public void setVerticalLabelsColor(int color) {
        verticalLabelsColor = color;
    }

    public void setTextSize(float size) {
        textSize = size;
    }

    public void setTextSize(int size) {
        textSize = size;
    }

    public void setVerticalLabelsWidth(int width) {
        verticalLabelsWidth = width;
    }
}
