// Stand-in for the GraphView library's line graph (an outside library, obfuscated in this app), rewritten from its
// callers: the custom label formatter.
package com.jjoe64.graphview;

public interface a_2 {
    /** Returns the label for an axis value, or null for the default numeric label. */
    String a(double value, boolean isValueX);
}
