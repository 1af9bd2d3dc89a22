// Stand-in for the GraphView library's line graph (an outside library), written from its callers: the custom label formatter.
package com.jjoe64.graphview;

public interface CustomLabelFormatter {
    /** Returns the label for an axis value, or null for the default numeric label. */
    String formatLabel(double value, boolean isValueX);
}
