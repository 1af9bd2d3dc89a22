// Stand-in for the GraphView library's line graph (an outside library), written from its callers: a data series.
package com.jjoe64.graphview;

import android.view.View;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class GraphViewSeries {
    final String title;
    final GraphViewSeriesStyle style;
    // Replaced as a whole on every change, so a draw on another thread always reads a complete array.
    private volatile GraphViewDataInterface[] values;
    final List<View> graphs = new CopyOnWriteArrayList<>();

    public static class GraphViewSeriesStyle {
        public int color = 0xff0077cc;
        public int thickness = 3;
    }

    public GraphViewSeries(GraphViewDataInterface[] data) {
        this("", new GraphViewSeriesStyle(), data);
    }

    public GraphViewSeries(String title, GraphViewSeriesStyle style, GraphViewDataInterface[] data) {
        this.title = title;
        this.style = style;
        resetData(data);
    }

    /** Appends a point, keeping the last maxDataCount points. The graph always shows up to the last point. */
    public void appendData(GraphViewDataInterface point, boolean scrollToEnd, int maxDataCount) {
        GraphViewDataInterface[] old = values;
        if (old.length > 0 && point.getX() < old[old.length - 1].getX()) {
            throw new IllegalArgumentException("x " + point.getX() + " is lower than the last x " + old[old.length - 1].getX());
        }
        int keep = Math.min(old.length, maxDataCount - 1);
        GraphViewDataInterface[] next = Arrays.copyOfRange(old, old.length - keep, old.length + 1);
        next[keep] = point;
        values = next;
        redraw();
    }

    public void resetData(GraphViewDataInterface[] data) {
        values = Arrays.copyOf(data, data.length, GraphViewDataInterface[].class);
        redraw();
    }

    public GraphViewDataInterface[] getValues() {
        return values;
    }

    private void redraw() {
        for (View graph : graphs) {
            graph.postInvalidate();
        }
    }
}
