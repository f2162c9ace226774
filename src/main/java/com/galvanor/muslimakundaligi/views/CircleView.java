/*
 * Draws one anti-aliased circle centred in the padded area. One paint fills it and a second paint,
 * a 2 dp stroke, outlines it. Each setter changes one paint's colour and calls invalidate, so the
 * next onDraw repaints with that colour.
 */
package com.galvanor.muslimakundaligi.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * A filled circle with an outline, centred in the view.
 */
public class CircleView extends View {
    private final Paint mFillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mStrokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public CircleView(Context context) {
        this(context, null);
    }

    public CircleView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mStrokePaint.setStyle(Paint.Style.STROKE);
        mStrokePaint.setStrokeWidth(2 * getResources().getDisplayMetrics().density);
    }

    public void setFillColor(int color) {
        mFillPaint.setColor(color);
        invalidate();
    }

    public void setStrokeColor(int color) {
        mStrokePaint.setColor(color);
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float cx = getPaddingLeft() + (getWidth() - getPaddingLeft() - getPaddingRight()) / 2f;
        float cy = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom()) / 2f;
        // The radius is half the smaller padded side less the whole stroke width, so the outline,
        // which is centred on the radius, stays inside the padding. For example, a 100×60 px view
        // with no padding at density 2 gives min(50, 30) − 4 = 26 px.
        float radius = Math.min(cx - getPaddingLeft(), cy - getPaddingTop()) - mStrokePaint.getStrokeWidth();
        canvas.drawCircle(cx, cy, radius, mFillPaint);
        canvas.drawCircle(cx, cy, radius, mStrokePaint);
    }
}
