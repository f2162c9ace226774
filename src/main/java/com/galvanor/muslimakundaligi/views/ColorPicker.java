/*
 * Shows a fixed grid of twelve colour dots in four columns and keeps one selected colour. A
 * finished tap maps its point to a cell, stores that cell's colour through setColor and then
 * reports it to the listener. onDraw rings whichever dot equals the stored colour. onMeasure ties
 * the height to the width so the cells stay square, and cellSize drives both touch mapping and
 * drawing, so the hit areas match the dots shown.
 */
package com.galvanor.muslimakundaligi.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * A grid of colour swatches. Tapping one makes it the current colour and reports it through
 * OnNewColorChangeListener; the current colour is ringed.
 */
public class ColorPicker extends View {
    private static final int[] COLORS = {
            0xFFF44336, 0xFFE91E63, 0xFF9C27B0, 0xFF673AB7,
            0xFF3F51B5, 0xFF2196F3, 0xFF03A9F4, 0xFF009688,
            0xFF4CAF50, 0xFFFFC107, 0xFFFF9800, 0xFF795548
    };
    private static final int COLUMNS = 4;
    /**
     * Integer division: twelve colours in four columns give three rows.
     */
    private static final int ROWS = COLORS.length / COLUMNS;

    private int mColor;
    private OnNewColorChangeListener mListener;
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mRingPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public ColorPicker(Context context) {
        this(context, null);
    }

    public ColorPicker(Context context, AttributeSet attrs) {
        super(context, attrs);
        mRingPaint.setStyle(Paint.Style.STROKE);
        mRingPaint.setStrokeWidth(3 * getResources().getDisplayMetrics().density);
        mRingPaint.setColor(Color.DKGRAY);
    }

    public interface OnNewColorChangeListener {
        public void onChange(int newColor);
    }

    public void setOnNewColorChangeListener(OnNewColorChangeListener listener) {
        mListener = listener;
    }

    /** Marks the given colour as the current one. */
    public void setColor(int color) {
        // A colour that is not in COLORS is still stored, but no dot is ringed.
        mColor = color;
        invalidate();
    }

    private float cellSize() {
        // Cells are square and sized by the tighter dimension. For example, 400×240 px gives
        // min(100, 80) = 80 px.
        return Math.min(getWidth() / (float) COLUMNS, getHeight() / (float) ROWS);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec);
        // Asks for a height of width × 3 / 4, so a 400 px width asks for 300 px. resolveSize lets
        // the parent's spec cap or override that height.
        setMeasuredDimension(width, resolveSize(width * ROWS / COLUMNS, heightMeasureSpec));
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Only ACTION_UP picks a colour. A point right of or below the grid falls outside COLUMNS
        // or ROWS and is ignored.
        if (event.getActionMasked() == MotionEvent.ACTION_UP) {
            int column = (int) (event.getX() / cellSize());
            int row = (int) (event.getY() / cellSize());
            if (column < COLUMNS && row < ROWS) {
                setColor(COLORS[row * COLUMNS + column]);
                if (mListener != null) {
                    mListener.onChange(mColor);
                }
            }
        }
        // Returning true for every event, including ACTION_DOWN, keeps the gesture routed here so
        // its ACTION_UP arrives.
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float cell = cellSize();
        float radius = cell * 0.4f;
        for (int i = 0; i < COLORS.length; i++) {
            float cx = (i % COLUMNS + 0.5f) * cell;
            float cy = (i / COLUMNS + 0.5f) * cell;
            mPaint.setColor(COLORS[i]);
            canvas.drawCircle(cx, cy, radius, mPaint);
            if (COLORS[i] == mColor) {
                // The ring's radius of 0.46 cell lies outside the dot's 0.4 cell, so it circles
                // the dot without covering it.
                canvas.drawCircle(cx, cy, cell * 0.46f, mRingPaint);
            }
        }
    }
}
