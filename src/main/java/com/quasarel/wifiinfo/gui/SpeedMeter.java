/*
 * Draws a speedometer-style gauge for a link speed. The rim, face, dial arc, tick marks and speed
 * labels are drawn once into an offscreen bitmap, on a size change or on the next draw after
 * markRedraw. Each onDraw copies that bitmap to the screen and then draws the logo, title, unit
 * text and needle over it. Drawing uses unit coordinates: the canvas is scaled by the view width
 * so x runs from 0 to 1, and the dial centre is (0.5, 0.41). The needle angle comes from
 * currentSpeed on a 0 to 160 dial scale. The labels show that scale multiplied by routerMaxSpeed /
 * 160. Paint colours are read from the colour strings only when initAllPaints runs.
 */
package com.quasarel.wifiinfo.gui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RadialGradient;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

import com.quasarel.wifiinfo.R;

// Draws the speed meter (speedometer) gauge

public final class SpeedMeter
        extends View
{
    // constants

    private static final String TAG = "SpeedMeter";

    // private member variables

    private Bitmap logoBitmap;
    /**
     * Cached pixel-sized image of the static parts; replaced by each rebuildBackground call.
     */
    private Bitmap backgroundBitmap;

    /**
     * Appended to every major label, so it only shows after the background is rebuilt.
     */
    private String measureUnitPostfix = "M";
    private String measureUnitType = "Link speed";

    private float latencyInt = -1;
    /**
     * In dial units (0 to 160); drawNeedle converts it to an angle on every draw.
     */
    public float currentSpeed = 0.0f;

    // support for animation

    private boolean handInitialized = false;
    /**
     * Animation values in dial units; 80 is the middle of the dial, where the needle angle is 0.
     */
    private float handPosition = 80.0f;
    private float handTarget = 80.0f;
    private float handVelocity = 0.0f;
    private float handAcceleration = 0.0f;
    /**
     * -1 means no timestamp has been recorded yet for the current motion.
     */
    private long lastHandMoveTime = -1L;
    private String title = "";
    /**
     * Top label value; a value of 0 makes every label read 0.
     */
    private int routerMaxSpeed = 0;
    private String subtitle = "";

    // definitions for styling the meter
    // RectF class is transformed and scaled based on the canvas size

    private Path needlePath;
    /**
     * Spans x 0.1 to 0.9 and y 0.01 to 0.81, a circle of radius 0.4 around the dial centre.
     */
    private RectF outerRect;
    private RectF innerRect;
    private RectF dialRect;

    private Paint outerFillPaint;
    private Paint outerStrokePaint;
    private Paint innerFillPaint;
    private Paint innerShadePaint;
    private Paint majorTickPaint;
    private Paint minorTickPaint;
    private Paint majorLabelPaint;
    private Paint arcPaint;
    private Paint titlePaint;
    private Paint unitPaint;
    private Paint bitmapPaint;
    private Paint bitmapLayerPaint;
    private Paint needlePaint;
    private Paint hubPaint;

    private Matrix bitmapMatrix;

    // member variables with initial values, related to styling

    private float bitmapScale;

    private boolean needsRedraw = false; // background is rebuilt on the next draw when set

    private String latency = "0";
    /**
     * Read only when initInnerRect builds the face paint.
     */
    private String faceColor = "#ffffff";
    /**
     * Read only when the paints are built, so a later change needs initAllPaints again.
     */
    private String textColor = "#ff000000";
    private int elapsedTime = 0;
    private float avgSpeed = 0.0f;
    private long sentDataSize = 0L;

    // constructor

    public SpeedMeter(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        // Only paints and shapes are built here; the background bitmap waits for onSizeChanged,
        // which provides a real width and height.
        initialize();
    }

    // overridden methods

    @Override
    protected void onAttachedToWindow()
    {
        super.onAttachedToWindow();
    }

    @Override
    protected void onDetachedFromWindow()
    {
        super.onDetachedFromWindow();
    }

    @Override
    protected void onDraw(Canvas canvas)
    {
        // Rebuilt before it is drawn, so new labels after setMaxSpeed show on this same draw.
        if (this.needsRedraw) {
            rebuildBackground(); // general drawing for canvas, background image
            this.needsRedraw = false;
        }

        drawBackground(canvas);

        // Example: on a 1000 px wide view, the unit point 0.5 lands at 500 px.
        float scale = getWidth(); // scale so that the rest is based on [0...1] range

        canvas.save();
        canvas.scale(scale, scale);

        // Later calls paint over earlier ones, so the needle is drawn last and sits on top of the
        // logo and text.
        drawLogo(canvas);
        drawTitle(canvas);
        drawUnit(canvas);
        drawNeedle(canvas);

        canvas.restore();

        // updateHandMotion ends with invalidate(), which schedules another onDraw; this loop runs
        // until the hand is within 0.01 of its target.
        if (isHandMoving()) {
            updateHandMotion(); // if animation is in progress, call again
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);

        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);

        // sizes onscreen in pixels

        int width = chooseDimension(widthMode, widthSize);
        int height = chooseDimension(heightMode, heightSize);

        // keep a standard ratio within the available space

        int size = Math.min(width, height);
        // The height is 0.65 of the width because the rim arc ends near y = 0.41 + 0.4 × sin 35° ≈
        // 0.64. Example: an AT_MOST spec of 1080 × 2000 gives 1080 × 702.
        int measHeight = (int) (size * 0.65);

        setMeasuredDimension(size, measHeight);
    }

    /*
        Restores the animation state of the hand saved in onSaveInstanceState(),
        so the animation continues from these values.
     */
    @Override
    protected void onRestoreInstanceState(Parcelable state)
    {
        // The cast holds only for the Bundle built by onSaveInstanceState below.
        Bundle bundle = (Bundle) state;

        Parcelable superState = bundle.getParcelable("superState");
        super.onRestoreInstanceState(superState);

        this.handInitialized = bundle.getBoolean("handInitialized");
        this.handPosition = bundle.getFloat("handPosition");
        this.handTarget = bundle.getFloat("handTarget");
        this.handVelocity = bundle.getFloat("handVelocity");
        this.handAcceleration = bundle.getFloat("handAcceleration");
        this.lastHandMoveTime = bundle.getLong("lastHandMoveTime");
    }

    /*
        Saves the animation state of the hand in a Bundle together
        with the state of the superclass.
     */
    @Override
    protected Parcelable onSaveInstanceState()
    {
        Parcelable superState = super.onSaveInstanceState();

        Bundle bundle = new Bundle();
        bundle.putParcelable("superState", superState);
        bundle.putBoolean("handInitialized", this.handInitialized);
        bundle.putFloat("handPosition", this.handPosition);
        bundle.putFloat("handTarget", this.handTarget);
        bundle.putFloat("handVelocity", this.handVelocity);
        bundle.putFloat("handAcceleration", this.handAcceleration);
        bundle.putLong("lastHandMoveTime", this.lastHandMoveTime);

        return bundle;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh)
    {
        Log.d(TAG, "Size changed to " + w + "x" + h);
        // The bitmap is sized in pixels, so it must be rebuilt whenever the view changes size.
        this.rebuildBackground(); // background is supposed to be scaled for the new dimensions
    }

    // helper functions

    private void initOuterPaints()
    {
        this.outerRect = new RectF(0.1f, 0.01f, 0.9f, 0.81f);
        this.outerFillPaint = new Paint();
        this.outerFillPaint.setFlags(Paint.ANTI_ALIAS_FLAG);

        int outerColor1 = Color.rgb(240, 245, 240);
        int outerColor2 = Color.rgb(48, 49, 48);

        // The gradient runs in unit space from near the top to the bottom, fading from light to
        // dark.
        this.outerFillPaint.setShader(new LinearGradient(0.40f, 0, 0.60f, 1, outerColor1, outerColor2, Shader.TileMode.CLAMP));

        // stroke
        this.outerStrokePaint = new Paint();
        this.outerStrokePaint.setAntiAlias(true);
        this.outerStrokePaint.setStyle(Paint.Style.STROKE);
        this.outerStrokePaint.setColor(Color.argb(79, 51, 54, 51));
        this.outerStrokePaint.setStrokeWidth(strokeWidthFor(0.005f));
    }

    private void initInnerGradient()
    {
        this.innerShadePaint = new Paint();
        // The radius is half of innerRect's width (0.76 / 2 = 0.38), and the stops sit at 96 to 99
        // percent of it, so only a thin band near the face edge is shaded.
        this.innerShadePaint.setShader(new RadialGradient(0.5f, 0.41f, this.innerRect.width() / 2.0f,
                new int[] {0x00000000, 0x00000500, 0x50000500},
                new float[] {0.96f, 0.96f, 0.99f},
                Shader.TileMode.MIRROR));

        this.innerShadePaint.setStyle(Paint.Style.FILL);
    }

    private void initTextPaints()
    {
        // major ticks

        this.majorTickPaint = new Paint();
        this.majorTickPaint.setStyle(Paint.Style.FILL);
        this.majorTickPaint.setColor(Color.parseColor(this.textColor));
        this.majorTickPaint.setStrokeWidth(strokeWidthFor(0.006f));
        this.majorTickPaint.setAntiAlias(true);
        // Text sizes here are in unit space; drawScaledText multiplies them by 1000 when drawing.
        this.majorTickPaint.setTextSize(0.06f);
        this.majorTickPaint.setTypeface(Typeface.DEFAULT);
        this.majorTickPaint.setTextScaleX(0.8f);
        this.majorTickPaint.setTextAlign(Paint.Align.CENTER);

        // minor ticks

        this.minorTickPaint = new Paint();
        this.minorTickPaint.setStyle(Paint.Style.FILL);
        this.minorTickPaint.setColor(Color.parseColor(this.textColor));
        this.minorTickPaint.setStrokeWidth(strokeWidthFor(0.0045f));
        this.minorTickPaint.setAntiAlias(true);
        this.minorTickPaint.setTextSize(0.045f);
        this.minorTickPaint.setTypeface(Typeface.DEFAULT);
        this.minorTickPaint.setTextScaleX(0.8f);
        this.minorTickPaint.setTextAlign(Paint.Align.CENTER);

        // major label

        this.majorLabelPaint = new Paint();
        this.majorLabelPaint.setStyle(Paint.Style.FILL);
        this.majorLabelPaint.setColor(Color.parseColor(this.textColor));
        this.majorLabelPaint.setStrokeWidth(strokeWidthFor(0.0045f));
        this.majorLabelPaint.setAntiAlias(true);
        this.majorLabelPaint.setTextSize(0.045f);
        this.majorLabelPaint.setTypeface(Typeface.DEFAULT);
        this.majorLabelPaint.setTextScaleX(0.8f);
        this.majorLabelPaint.setTextAlign(Paint.Align.CENTER);

        // arc

        this.arcPaint = new Paint();
        this.arcPaint.setStyle(Paint.Style.STROKE);
        this.arcPaint.setColor(Color.parseColor(this.textColor));
        this.arcPaint.setStrokeWidth(strokeWidthFor(0.005f));
        this.arcPaint.setAntiAlias(true);
        this.arcPaint.setTextSize(0.045f);
        this.arcPaint.setTypeface(Typeface.SANS_SERIF);
        this.arcPaint.setTextScaleX(0.8f);
        this.arcPaint.setTextAlign(Paint.Align.CENTER);

        // dial arc, inset from the inner face

        float margin = 0.13f;

        // innerRect inset by 0.13 on each side, so the dial arc has radius 0.38 − 0.13 = 0.25.
        this.dialRect = new RectF();
        this.dialRect.set(this.innerRect.left + margin, this.innerRect.top + margin, this.innerRect.right - margin, this.innerRect.bottom - margin);
    }

    private void initTitlePaint()
    {
        this.titlePaint = new Paint();
        this.titlePaint.setColor(Color.parseColor(this.textColor));
        this.titlePaint.setStyle(Paint.Style.FILL);
        this.titlePaint.setAntiAlias(true);
        this.titlePaint.setTypeface(Typeface.DEFAULT);
        this.titlePaint.setTextAlign(Paint.Align.CENTER);
        this.titlePaint.setTextSize(0.08f);
        this.titlePaint.setTextScaleX(0.8f);
    }

    /**
     * Moves the hand toward handTarget using the wall-clock time since the previous call. Velocity
     * and acceleration are in dial units per second and per second squared.
     */
    private void updateHandMotion()
    {
        if (!isHandMoving()) {
            return;
        }

        if (this.lastHandMoveTime != -1L) {
            long currTime = System.currentTimeMillis();

            // seconds elapsed since the last hand move

            float timeElapsed = (float) (currTime - this.lastHandMoveTime) / 1000.0f;
            float direction = Math.signum(this.handVelocity);

            // Works as a spring: acceleration is five times the remaining distance until the speed
            // reaches 90 units per second, after which the hand coasts.
            if (Math.abs(this.handVelocity) < 90.0f) {
                this.handAcceleration = 5.0f * (this.handTarget - this.handPosition);
            }
            else {
                this.handAcceleration = 0.0f;
            }

            // move the hand by its velocity and acceleration

            this.handPosition += this.handVelocity * timeElapsed;
            this.handVelocity += this.handAcceleration * timeElapsed;

            // Snaps to the target once the remaining distance, signed by the direction of travel,
            // drops under 0.01. At the start, velocity is 0, so direction is 0 and this test is
            // false.
            if ((this.handTarget - this.handPosition) * direction < (0.01f * direction)) {
                this.handPosition = this.handTarget;
                this.handVelocity = 0.0f;
                this.handAcceleration = 0.0f;
                this.lastHandMoveTime = -1L;
            }
            else {
                this.lastHandMoveTime = System.currentTimeMillis();
            }

            invalidate();

        }
        else {
            // The first call only records a timestamp. The recursive call then runs the branch
            // above with about zero elapsed time, which sets the acceleration and requests a
            // redraw.
            this.lastHandMoveTime = System.currentTimeMillis();
            updateHandMotion(); // start sequence by setting current time
        }
    }

    private float angleFromSpeed(float speed)
    {
        // 1.5 degrees per dial unit around 80: speed 80 gives 0°, 0 gives −120°, and 160 gives
        // +120°.
        return (speed - 80.0f) / 2 * 3.0f;
    }

    private int tickToDialValue(int tick)
    {
        // Tick t sits 3t degrees clockwise from the top. Ticks from 60 up wrap to negative values:
        // tick 40 gives 160, tick 80 gives 0, tick 60 gives −160 and tick 119 gives 78.
        if (tick >= 60) {
            tick = tick - 120;
        }

        return 80 + 2 * tick;
    }

    private void rebuildBackground()
    {
        // make a bitmap where you can draw on the background

        if (this.backgroundBitmap != null) {
            // The old bitmap's pixel memory is released before a new one takes its place.
            this.backgroundBitmap.recycle();
        }

        this.backgroundBitmap = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);

        // draw on the drawing board

        Canvas backgroundCanvas = new Canvas(this.backgroundBitmap);
        float scale = getWidth();

        // The same width scale as onDraw, so the background lines up with the layers drawn on top
        // of it.
        backgroundCanvas.scale(scale, scale);

        drawOuter(backgroundCanvas);
        drawFace(backgroundCanvas);
        drawScale(backgroundCanvas);
    }

    private void saveCanvas(Canvas canvas)
    {
        canvas.save();
    }

    // some conditionals

    private boolean isMajorTick(int tick)
    {
        // Every tenth tick, which is every 30°.
        return (tick % 10 == 0);
    }

    private boolean isMinorTick(int tick)
    {
        // Every second tick, which is every 6°.
        return (tick % 2 == 0);
    }

    // uses the given size for AT_MOST and EXACTLY, else the preferred size

    private int chooseDimension(int mode, int size)
    {
        // UNSPECIFIED falls back to 600 px, which onMeasure turns into 600 × 390.
        return ((mode == MeasureSpec.AT_MOST) || mode == MeasureSpec.EXACTLY) ? size : getPreferredSize();
    }

    // private paint functions

    private void drawBackground(Canvas canvas)
    {
        // Stays null until the first onSizeChanged, so a draw before that shows no dial
        // background.
        if (this.backgroundBitmap != null) {
            canvas.drawBitmap(this.backgroundBitmap, 0, 0, this.bitmapLayerPaint);
        }
        else {
            Log.w(TAG, "Background not created");
        }
    }

    private void drawFace(Canvas canvas)
    {
        // Fill, then stroke, then the edge shade, each along the same arc of innerRect.
        drawInnerFill(canvas);
        drawInnerStroke(canvas);
        drawInnerShade(canvas);
    }

    private void drawInnerFill(Canvas canvas)
    {
        canvas.drawPath(buildArc(this.innerRect), this.innerFillPaint);
    }

    private void drawInnerStroke(Canvas canvas)
    {
        canvas.drawPath(buildArc(this.innerRect), this.outerStrokePaint);
    }

    private void drawInnerShade(Canvas canvas)
    {
        canvas.drawPath(buildArc(this.innerRect), this.innerShadePaint);
    }

    // private getters

    private int getPreferredSize()
    {
        return 600;
    }

    private void drawNeedle(Canvas canvas)
    {
        // Only stored and restored with the instance state; drawing does not read it.
        this.handInitialized = true;

        float handAngle = angleFromSpeed(this.currentSpeed);

        saveCanvas(canvas);

        // Rotates about the dial centre; at angle 0 the needle path points straight up.
        canvas.rotate(handAngle, 0.5f, 0.41f);
        // The needle path uses 1000-unit coordinates, so this scale brings it back into unit
        // space.
        canvas.scale(0.001f, 0.001f);

        canvas.drawPath(this.needlePath, this.needlePaint);
        canvas.restore();

        // Drawn after restore, so the hub is not rotated with the needle.
        canvas.drawCircle(0.5f, 0.41f, 0.01f, this.hubPaint);
    }

    private void drawUnit(Canvas canvas)
    {
        // The unit text sits above the dial centre (y 0.26 against 0.41).
        float x = 0.49999997f;
        float y = 0.26f;

        drawScaledText(canvas, String.format("%s", this.measureUnitType), x, y, this.unitPaint);
    }

    private void drawLogo(Canvas canvas)
    {
        saveCanvas(canvas);

        // The logo is 0.2 units wide and centred on the dial centre, so it spans x 0.4 to 0.6.
        float x = 0.5f - this.logoBitmap.getWidth() * this.bitmapScale / 2.0f;
        float y = 0.41f - this.logoBitmap.getHeight() * this.bitmapScale / 2.0f;

        canvas.translate(x, y);
        canvas.drawBitmap(this.logoBitmap, this.bitmapMatrix, this.bitmapPaint);
        canvas.restore();
    }

    private void drawOuter(Canvas canvas)
    {
        drawOuterFill(canvas);
        drawOuterStroke(canvas);
    }

    private void drawOuterFill(Canvas canvas)
    {
        canvas.drawPath(buildArc(this.outerRect), this.outerFillPaint);
    }

    private void drawOuterStroke(Canvas canvas)
    {
        canvas.drawPath(buildArc(this.outerRect), this.outerStrokePaint);
    }

    private void drawScale(Canvas canvas)
    {
        // arc with the dial center and radius

        canvas.drawPath(buildArc(this.dialRect), this.arcPaint);
        canvas.save();

        String num;
        int majorTickValue;

        // 120 steps of 3° make a full turn. Each mark is drawn at the top (x = 0.5) and then the
        // canvas turns about the dial centre.
        for (int tick = 0; tick < 120; tick++) { // one tick every 3 degrees
            float y1 = this.innerRect.top;
            float y2 = y1 + 0.05f;
            int v = tickToDialValue(tick);

            // single tick segment

            if ((v >= 0) && (v <= 160) && (isMinorTick(tick))) {
                canvas.drawLine(0.5f, y1, 0.5f, y1 + 0.02f, this.minorTickPaint);
            }

            // number on top of the tick

            if ((isMajorTick(tick)) && (v >= 0) && (v <= 160)) {
                canvas.drawLine(0.5f, y1, 0.5f, y2, this.majorTickPaint);

                // label value relative to the router's maximum speed

                majorTickValue = Math.round(this.routerMaxSpeed / 160.0f * v);
                num = String.format("%s", majorTickValue);

                // The label sits 0.07 below the end of the tick, toward the centre.
                drawScaledText(canvas, String.format("%s %s", num, this.measureUnitPostfix), 0.5f, y2 + 0.07f, this.majorLabelPaint);
            }

            // rotate canvas to the next tick

            canvas.rotate(3.0f, 0.5f, 0.41f);
        }

        canvas.restore();
    }

    private void drawTitle(Canvas canvas)
    {
        // The title is drawn below the needle hub on every frame, not baked into the background.
        drawScaledText(canvas, getTitle(), 0.49999997f, 0.61F, this.titlePaint);
    }

    // helper functions

    public static void drawScaledText(Canvas canvas, String text, float x, float y, Paint paint)
    {
        // Draws text on a 1/1000-scaled canvas with the paint's size multiplied by 1000, so the
        // paint works at an ordinary text size instead of a fraction of a unit. Example: size 0.06
        // is drawn at 60 on the scaled canvas.
        float paintTextSize = paint.getTextSize();
        float scaledTextSize = paintTextSize * 1000.0F;
        float hScale = 0.001F;
        float vScale = 0.001F;

        canvas.save();
        canvas.scale(hScale, vScale);
        paint.setTextSize(scaledTextSize);
        // The position is multiplied by 1000 to match the scaled canvas.
        canvas.drawText(text, x * 1000.0F, y * 1000.0F, paint);
        canvas.restore();
        // Puts back the original size, because the same paint objects are used on every draw.
        paint.setTextSize(paintTextSize);
    }

    private Path buildArc(RectF rect)
    {
        // Android measures angles clockwise from 3 o'clock, so the arc runs from 145° through the
        // top to 35°, symmetric about vertical, with a 110° gap at the bottom.
        float startAngle = 145f;
        float arcAngle = 250f;

        Path path = new Path();

        path.addArc(rect, startAngle, arcAngle);
        return path;
    }

    private float strokeWidthFor(float normal)
    {
        return 0.0F;
    }

    private boolean isHandMoving()
    {
        // The same 0.01 tolerance as the snap test in updateHandMotion.
        return Math.abs(this.handPosition - this.handTarget) > 0.01f;
    }

    private void initialize()
    {
        initAllPaints();
    }

    private void initBitmapPaint()
    {
        this.bitmapLayerPaint = new Paint();
        this.bitmapLayerPaint.setFilterBitmap(true);
    }

    private void initNeedle()
    {
        this.needlePaint = new Paint();
        this.needlePaint.setAntiAlias(true);
        this.needlePaint.setColor(0xff392f2c);
        this.needlePaint.setShadowLayer(0.01f, -0.005f, -0.005f, 0x7f000000);
        this.needlePaint.setStyle(Paint.Style.FILL);

        // the needle path is defined in 1000x units and scaled down by 0.001 when drawn

        this.needlePath = new Path();
        // In 1000-unit space the pivot is (500, 410), which is (0.5, 0.41) after scaling. The tip
        // is at y = 90 and the tail at y = 530.
        this.needlePath.moveTo(500.0f, 530.0f);
        this.needlePath.lineTo(490.0f, 522.99994f);
        this.needlePath.lineTo(498.0f, 90.0f);
        this.needlePath.lineTo(501.99997f, 90.0f);
        this.needlePath.lineTo(510.0f, 522.99994f);
        this.needlePath.lineTo(500.0f, 530.0f);
        // A ring of radius 25, which is 0.025 in unit space, around the pivot.
        this.needlePath.addCircle(500.0f, 410.0f, 25.0f, Path.Direction.CW);

        this.hubPaint = new Paint();
        this.hubPaint.setAntiAlias(true);
        this.hubPaint.setColor(0xff493f3c);
        this.hubPaint.setStyle(Paint.Style.FILL);
    }

    private void initValuePaint()
    {
        this.unitPaint = new Paint();
        this.unitPaint.setColor(Color.parseColor(this.textColor));
        this.unitPaint.setStyle(Paint.Style.FILL);
        this.unitPaint.setAntiAlias(true);
        this.unitPaint.setTypeface(Typeface.DEFAULT);
        this.unitPaint.setTextAlign(Paint.Align.CENTER);
        this.unitPaint.setTextSize(0.06f);
    }

    private void initLogo()
    {
        this.bitmapPaint = new Paint();
        this.bitmapPaint.setFilterBitmap(true);
        this.logoBitmap = BitmapFactory.decodeResource(getContext().getResources(), R.drawable.bolt);
        this.bitmapMatrix = new Matrix();
        // Scales the logo to 0.2 units wide whatever its pixel size; for example, a 100 px logo
        // gives a scale of 0.002.
        this.bitmapScale = (1.0f / this.logoBitmap.getWidth()) * 0.2f;
        this.bitmapMatrix.setScale(this.bitmapScale, this.bitmapScale);
    }

    // public getters - setters

    public float getAvgSpeed()
    {
        return this.avgSpeed;
    }

    public void setAvgSpeed(float value)
    {
        this.avgSpeed = value;
    }

    public int getElapsedTime()
    {
        return this.elapsedTime;
    }

    public void setElapsedTime(int elapsedTime)
    {
        this.elapsedTime = elapsedTime;
    }

    public String getFaceColor()
    {
        return this.faceColor;
    }

    public void setFaceColor(String facecolor)
    {
        this.faceColor = facecolor;
    }

    public String getLatency()
    {
        return this.latency;
    }

    public void setCurrentSpeed(float speed)
    {
        // Requests no redraw itself; the new angle appears on the next draw.
        this.currentSpeed = speed;
    }

    // speedometer scale

    public int getMaxDegree()
    {
        // Matches the top dial value that drawScale labels and that angleFromSpeed maps to +120°.
        return 160;
    }

    public int getRouterMaxSpeed()
    {
        return this.routerMaxSpeed;
    }

    // public setters

    public void setLatency(String latency)
    {
        this.latency = latency;
    }

    public void setLatencyColor(int color)
    {
        // Changes the title paint directly; initAllPaints would replace it and reset the colour to
        // textColor.
        this.titlePaint.setColor(color);
    }

    public float getLatencyInt()
    {
        return this.latencyInt;
    }

    public void setLatencyInt(float latencyInt)
    {
        this.latencyInt = latencyInt;
    }

    // sets the highest value of the scale

    public void setMaxSpeed(int maxSpeed)
    {
        this.routerMaxSpeed = maxSpeed;
        // The new labels show once onDraw runs and rebuilds the background; this method requests
        // no redraw itself.
        markRedraw();
    }

    public void setMeasureUnitPostfix(String unit)
    {
        // The postfix is part of the background labels, so it needs markRedraw to appear.
        this.measureUnitPostfix = unit;
    }

    public void setMeasureUnitType(String unit)
    {
        // Drawn on every frame, so the new text shows on the next draw.
        this.measureUnitType = unit;
    }

    public long getSentDataSize()
    {
        return this.sentDataSize;
    }

    public void setSentDataSize(long bytes)
    {
        this.sentDataSize = bytes;
    }

    public String getTextColor()
    {
        return this.textColor;
    }

    public void setTextColor(String textColor)
    {
        // Only stores the string; initAllPaints must run to apply it, and markRedraw to repaint
        // the background.
        this.textColor = textColor;
    }

    public String getTitle()
    {
        return this.title;
    }

    public void setTitle(String title)
    {
        this.title = title;
    }

    // public interface functions

    public void initAllPaints()
    {
        // The order matters: initInnerRect needs outerRect, and the inner gradient and dial
        // rectangle need innerRect.
        initOuterPaints();
        initInnerRect();
        initInnerGradient();
        initTextPaints();
        initTitlePaint();
        initValuePaint();

        initLogo();
        initNeedle();
        initBitmapPaint();
    }

    public void initInnerRect()
    {
        float margin = 0.02f;

        this.innerRect = new RectF();

        this.innerRect.set(this.outerRect.left + margin,
                this.outerRect.top + margin,
                this.outerRect.right - margin,
                this.outerRect.bottom - margin);

        this.innerFillPaint = new Paint();
        this.innerFillPaint.setFilterBitmap(true);
        this.innerFillPaint.setStyle(Paint.Style.FILL);
        this.innerFillPaint.setColor(Color.argb(0xff, 0xff, 0xff, 0xff));
        // Applied only when this method runs, and the face is baked into the background, so it
        // needs markRedraw to show.
        this.innerFillPaint.setColor(Color.parseColor(this.faceColor));
    }

    public void markRedraw()
    {
        // Only sets the flag; the rebuild happens in the next onDraw, which this call does not
        // schedule.
        this.needsRedraw = true;
    }
}
