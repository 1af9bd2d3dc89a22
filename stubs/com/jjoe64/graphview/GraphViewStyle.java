// Stand-in for the GraphView library's line graph (an outside library, obfuscated in this app), rewritten from its
// callers: the graph style returned by f_2.getGraphViewStyle().
package com.jjoe64.graphview;

import android.graphics.Color;

public class g_2 {
    int gridColor = Color.LTGRAY;
    int horizontalLabelsColor = Color.DKGRAY;
    int verticalLabelsColor = Color.DKGRAY;
    float textSize = 15; // in sp
    int verticalLabelsWidth; // minimum width of the y labels column, in pixels

    public void o(int color) {
        gridColor = color;
    }

    public void p(int color) {
        horizontalLabelsColor = color;
    }

    public void s(int color) {
        verticalLabelsColor = color;
    }

    public void r(float size) {
        textSize = size;
    }

    public void r(int size) {
        textSize = size;
    }

    public void q(int width) {
        verticalLabelsWidth = width;
    }
}
