// Stand-in for the GraphView library's line graph (an outside library, obfuscated in this app), rewritten from its
// callers: the graph base, which hosts the data point class and the legend alignment.
package com.jjoe64.graphview;

import android.content.Context;
import android.view.View;

public abstract class b_2 extends View {
    protected b_2(Context context) {
        super(context);
    }

    public static class d_2 implements c_2 {
        private final double x;
        private final double y;

        public d_2(double x, double y) {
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

    public enum e_2 {
        BOTTOM, TOP_BORDER
    }
}
