// Stand-in for the GraphView library's line graph (an outside library, obfuscated in this app), rewritten from its
// callers: a data point.
package com.jjoe64.graphview;

public interface c_2 {
    double getX();

    double getY();
}
