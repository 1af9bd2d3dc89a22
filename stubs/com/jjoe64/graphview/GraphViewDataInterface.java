// Stand-in for the GraphView library's line graph (an outside library), written from its callers: a data point.
package com.jjoe64.graphview;

public interface GraphViewDataInterface {
    double getX();

    double getY();
}
