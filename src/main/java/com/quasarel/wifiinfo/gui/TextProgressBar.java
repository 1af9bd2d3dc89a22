/*
 * Draws a text string on top of a standard progress bar. setText and setTextColor update the text
 * or the paint, then request a redraw. onDraw paints the bar first and then the text, centred
 * horizontally, with the text size recomputed from the current height on each draw.
 */
package com.quasarel.wifiinfo.gui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.ProgressBar;

public class TextProgressBar extends ProgressBar {
    private String text = "";
    private Paint textPaint = createPaint();
    private Rect textBounds = new Rect();

    public TextProgressBar(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
    }

    /**
     * Assigns textPaint as a side effect and returns the same object, so the field initializer
     * ends up holding it. Colour -1 is opaque white in ARGB.
     */
    private Paint createPaint() {
        Paint paint = new Paint();
        this.textPaint = paint;
        paint.setColor(-1);
        this.textPaint.setAntiAlias(true);
        this.textPaint.setTextAlign(Paint.Align.CENTER);
        return this.textPaint;
    }

    public String getText() {
        return this.text;
    }

    @Override
    protected synchronized void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        this.textPaint.getTextBounds(this.text, 0, this.text.length(), this.textBounds);
        // The size is set from the height on every draw, so a resized bar rescales its text. For
        // example, a height of 40 gives size 36 and a baseline at y = 36.
        this.textPaint.setTextSize((float) (getHeight() * 0.9));
        canvas.drawText(this.text, (float) (getWidth() / 2), (float) (getHeight() * 0.9), this.textPaint);
    }

    /**
     * text must not be null; onDraw calls text.length() on it.
     */
    public synchronized void setText(String text) {
        this.text = text;
        drawableStateChanged();
        invalidate();
    }

    public void setTextColor(int color) {
        this.textPaint.setColor(color);
        drawableStateChanged();
        invalidate();
    }
}
