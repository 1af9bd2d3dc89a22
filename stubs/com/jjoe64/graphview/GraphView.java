// Stand-in for the GraphView library's line graph (an outside library), written from its callers:
// the graph base, which hosts the data point class and the legend alignment.
package com.jjoe64.graphview;

import android.content.Context;
import android.view.View;

public abstract class GraphView extends View {
    protected GraphView(Context context) {
        super(context);
    }

    public static class GraphViewData implements GraphViewDataInterface {
        private final double x;
        private final double y;

        public GraphViewData(double x, double y) {
            this.x = x;
            this.y = y;
        }

        @Override
        public double getX() {
            return x;
        }

        @Override
        public double getY() {
            return y;
        }
    }

    public enum LegendAlign {
        BOTTOM, TOP_BORDER
    }
}
