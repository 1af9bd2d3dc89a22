// Stand-in for the GraphView library's line graph (an outside library, obfuscated in this app), rewritten from its
// callers: a data series.
package com.jjoe64.graphview;

import android.view.View;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class d_2 {
    final String title;
    final a_2 style;
    // Replaced as a whole on every change, so a draw on another thread always reads a complete array.
    private volatile c_2[] values;
    final List<View> graphs = new CopyOnWriteArrayList<>();

    public static class a_2 {
        public int a = 0xff0077cc;
        public int b = 3;
    }

    public d_2(c_2[] data) {
        this("", new a_2(), data);
    }

    public d_2(String title, a_2 style, c_2[] data) {
        this.title = title;
        this.style = style;
        h(data);
    }

    /** Appends a point, keeping the last maxDataCount points. The graph always shows up to the last point. */
    public void b(c_2 point, boolean scrollToEnd, int maxDataCount) {
        c_2[] old = values;
        if (old.length > 0 && point.getX() < old[old.length - 1].getX()) {
            throw new IllegalArgumentException("x " + point.getX() + " is lower than the last x " + old[old.length - 1].getX());
        }
        int keep = Math.min(old.length, maxDataCount - 1);
        c_2[] next = Arrays.copyOfRange(old, old.length - keep, old.length + 1);
        next[keep] = point;
        values = next;
        redraw();
    }

    public void h(c_2[] data) {
        values = Arrays.copyOf(data, data.length, c_2[].class);
        redraw();
    }

    public c_2[] getValues() {
        return values;
    }

    private void redraw() {
        for (View graph : graphs) {
            graph.postInvalidate();
        }
    }
}
