// Stand-in for the GraphView library's line graph (an outside library), written from its callers: the line graph view.
package com.jjoe64.graphview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;

/**
 * Draws every added series as a polyline scaled to bounds computed in each onDraw, where an empty
 * graph falls back to 0..1 on both axes, y takes the manual bounds or the headroom factor, and the
 * pinch zoom (when scalable) keeps the largest x and narrows the x range from the left. addSeries
 * registers this view in the series so that appended or reset data posts a redraw, and
 * removeAllSeries undoes that registration. The layout widens the left margin to fit the widest of
 * the five y labels, draws grid and labels, clips to the plot for series with two or more points
 * and an optional fill, then draws the legend over the plot.
 */
public class LineGraphView extends GraphView {
    private static final int LABELS = 5;

    private final List<GraphViewSeries> series = new ArrayList<>();
    private final GraphViewStyle style = new GraphViewStyle();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final ScaleGestureDetector scaleDetector;
    private String title;
    private CustomLabelFormatter labelFormatter;
    private boolean scalable;
    private boolean scrollable;
    private boolean showLegend;
    private boolean drawBackground;
    private boolean manualMaxY;
    private boolean manualMinY;
    private double manualMaxYValue;
    private double manualMinYValue;
    private float maxYOverflow = 1;
    private int seriesBackgroundAlpha = 255;
    private Integer fillColor; // null: the fill takes each series' colour
    private int maxLegendSize = Integer.MAX_VALUE;
    private LegendAlign legendAlign = LegendAlign.BOTTOM;
    private float zoom = 1; // x zoom, anchored at the last x

    public LineGraphView(Context context, String title) {
        super(context);
        this.title = title;
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                getParent().requestDisallowInterceptTouchEvent(true);
                zoom = Math.max(1, zoom * detector.getScaleFactor());
                invalidate();
                return true;
            }
        });
    }

    public void addSeries(GraphViewSeries s) {
        series.add(s);
        s.graphs.add(this);
        postInvalidate();
    }

    public void removeAllSeries() {
        for (GraphViewSeries s : series) {
            s.graphs.remove(this);
        }
        series.clear();
        postInvalidate();
    }

    public void redrawAll() {
        postInvalidate();
    }

    public List<GraphViewSeries> getSeries() {
        return series;
    }

    public GraphViewStyle getGraphViewStyle() {
        return style;
    }

    public void setCustomLabelFormatter(CustomLabelFormatter formatter) {
        labelFormatter = formatter;
    }

    public void setScalable(boolean scalable) {
        this.scalable = scalable;
    }

    // Stored only: the graph always shows up to the last x.
    public void setScrollable(boolean scrollable) {
        this.scrollable = scrollable;
    }

    public void setShowLegend(boolean showLegend) {
        this.showLegend = showLegend;
    }

    public void setLegendAlign(LegendAlign align) {
        legendAlign = align;
    }

    public void setMaxLegendSize(int size) {
        maxLegendSize = size;
    }

    /** Headroom factor on the automatic y max, over the y range: 1.1 adds 10 %. */
    public void setMaxYOverFlowPerCent(float factor) {
        maxYOverflow = factor;
    }

    public void setDrawBackground(boolean drawBackground) {
        this.drawBackground = drawBackground;
    }

    public void setSeriesBackgroundAlpha(int alpha) {
        seriesBackgroundAlpha = alpha;
    }

    /** Sets the colour of the fill under the lines, not the view's background. */
    @Override
    public void setBackgroundColor(int color) {
        fillColor = color;
    }

    public void setManualYMaxBound(int max) {
        setManualYMaxBound((double) max);
    }

    public void setManualYMaxBound(double max) {
        manualMaxY = true;
        manualMaxYValue = max;
    }

    public void setManualYMinBound(double min) {
        manualMinY = true;
        manualMinYValue = min;
    }

    public void setManualMaxY(boolean manual) {
        manualMaxY = manual;
    }

    public void setTitle(String title) {
        this.title = title;
        postInvalidate();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return scalable ? scaleDetector.onTouchEvent(event) : super.onTouchEvent(event);
    }

    private String label(double value, boolean isValueX, double range) {
        String text = labelFormatter == null ? null : labelFormatter.formatLabel(value, isValueX);
        if (text != null) {
            return text;
        }
        NumberFormat format = NumberFormat.getNumberInstance();
        format.setMaximumFractionDigits(range < 1 ? 3 : range < 20 ? 1 : 0);
        return format.format(value);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        double minX = Double.MAX_VALUE, maxX = -Double.MAX_VALUE, minY = Double.MAX_VALUE, maxY = -Double.MAX_VALUE;
        for (GraphViewSeries s : series) {
            for (GraphViewDataInterface p : s.getValues()) {
                minX = Math.min(minX, p.getX());
                maxX = Math.max(maxX, p.getX());
                minY = Math.min(minY, p.getY());
                maxY = Math.max(maxY, p.getY());
            }
        }
        if (minX > maxX) {
            minX = minY = 0;
            maxX = maxY = 1;
        }
        if (manualMinY) {
            minY = manualMinYValue;
        }
        maxY = manualMaxY ? manualMaxYValue : minY + (maxY - minY) * maxYOverflow;
        if (maxY <= minY) {
            maxY = minY + 1;
        }
        if (maxX <= minX) {
            maxX = minX + 1;
        }
        minX = maxX - (maxX - minX) / zoom;

        float textSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, style.textSize, getResources().getDisplayMetrics());
        float pad = textSize / 2, width = getWidth(), height = getHeight(), top = textSize;
        paint.setTextSize(textSize);
        paint.setStyle(Paint.Style.FILL);
        paint.setStrokeWidth(1);
        if (title != null && !title.isEmpty()) {
            paint.setColor(style.horizontalLabelsColor);
            paint.setTextAlign(Paint.Align.CENTER);
            canvas.drawText(title, width / 2, top, paint);
            top += textSize;
        }
        String[] yLabels = new String[LABELS];
        float left = style.verticalLabelsWidth;
        for (int i = 0; i < LABELS; i++) {
            yLabels[i] = label(maxY - (maxY - minY) * i / (LABELS - 1), false, maxY - minY);
            left = Math.max(left, paint.measureText(yLabels[i]) + 2 * pad);
        }
        float right = width - pad, bottom = height - textSize - 2 * pad;
        if (right <= left || bottom <= top) {
            return;
        }
        for (int i = 0; i < LABELS; i++) {
            float y = top + (bottom - top) * i / (LABELS - 1), x = left + (right - left) * i / (LABELS - 1);
            paint.setColor(style.gridColor);
            canvas.drawLine(left, y, right, y, paint);
            canvas.drawLine(x, top, x, bottom, paint);
            paint.setColor(style.verticalLabelsColor);
            paint.setTextAlign(Paint.Align.RIGHT);
            canvas.drawText(yLabels[i], left - pad, y + textSize / 3, paint);
            paint.setColor(style.horizontalLabelsColor);
            paint.setTextAlign(i == 0 ? Paint.Align.LEFT : i == LABELS - 1 ? Paint.Align.RIGHT : Paint.Align.CENTER);
            canvas.drawText(label(minX + (maxX - minX) * i / (LABELS - 1), true, maxX - minX), x, height - pad, paint);
        }

        canvas.save();
        canvas.clipRect(left, top, right, bottom);
        for (GraphViewSeries s : series) {
            GraphViewDataInterface[] values = s.getValues();
            if (values.length < 2) {
                continue;
            }
            Path line = new Path();
            float x = 0;
            for (int i = 0; i < values.length; i++) {
                x = (float) (left + (values[i].getX() - minX) / (maxX - minX) * (right - left));
                float y = (float) (bottom - (values[i].getY() - minY) / (maxY - minY) * (bottom - top));
                if (i == 0) {
                    line.moveTo(x, y);
                } else {
                    line.lineTo(x, y);
                }
            }
            if (drawBackground) {
                Path fill = new Path(line);
                fill.lineTo(x, bottom);
                fill.lineTo((float) (left + (values[0].getX() - minX) / (maxX - minX) * (right - left)), bottom);
                fill.close();
                paint.setStyle(Paint.Style.FILL);
                paint.setColor(fillColor != null ? fillColor : s.style.color);
                paint.setAlpha(seriesBackgroundAlpha);
                canvas.drawPath(fill, paint);
            }
            paint.setStyle(Paint.Style.STROKE);
            paint.setColor(s.style.color);
            paint.setStrokeWidth(s.style.thickness);
            canvas.drawPath(line, paint);
        }
        canvas.restore();

        int entries = Math.min(series.size(), maxLegendSize);
        if (!showLegend || entries == 0) {
            return;
        }
        float lineHeight = textSize + pad, legendWidth = 0;
        for (int i = 0; i < entries; i++) {
            legendWidth = Math.max(legendWidth, paint.measureText(series.get(i).title));
        }
        legendWidth += textSize + 3 * pad;
        float legendHeight = entries * lineHeight + pad, legendLeft = right - legendWidth - pad;
        float legendTop = legendAlign == LegendAlign.TOP_BORDER ? top : bottom - legendHeight - pad;
        paint.setStyle(Paint.Style.FILL);
        paint.setTextAlign(Paint.Align.LEFT);
        paint.setColor(Color.argb(180, 100, 100, 100));
        canvas.drawRect(legendLeft, legendTop, legendLeft + legendWidth, legendTop + legendHeight, paint);
        for (int i = 0; i < entries; i++) {
            float y = legendTop + pad + i * lineHeight;
            paint.setColor(series.get(i).style.color);
            canvas.drawRect(legendLeft + pad, y, legendLeft + pad + textSize, y + textSize, paint);
            paint.setColor(Color.WHITE);
            canvas.drawText(series.get(i).title, legendLeft + textSize + 2 * pad, y + textSize * 0.85f, paint);
        }
    }
}
