/*
 * Lays one day out vertically at 60 dp per hour, scrolled by its own mScrollY offset rather than
 * by a parent. It draws hour lines and labels, plus the day's tasks as blocks placed side by side
 * where they overlap. notifyDatasetChanged pulls the tasks for mCurrentDay from
 * DateChangeListener, sorts them by start and assigns their columns. eventRect turns a task's
 * index, column and the scroll into the on-screen rectangle that drawing and hit testing share.
 * Touches go through a GestureDetector: a task pressed at ACTION_DOWN is moved by scroll gestures
 * and reported on release, while any other scroll moves the day. setCurrentDay loads nothing
 * itself; the new day's tasks appear only after notifyDatasetChanged.
 */
package com.galvanor.muslimakundaligi.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import com.galvanor.muslimakundaligi.models.Event;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

/**
 * One day on an hour scale (00:00 to 24:00) with the day's tasks drawn as coloured blocks. The
 * tasks come from DateChangeListener.onDateChange for the current day. A tap on a task or on an
 * empty time, a long press and a drag of a task are reported to the listeners. The view scrolls
 * itself when it is shorter than the day (60 dp an hour).
 */
public class EventListView extends View {

    private static final int DAY_MINUTES = 24 * 60;

    /**
     * Start of the shown day. Every minute value is counted from it, so it must be midnight. The
     * constructor truncates today to midnight, and setCurrentDay takes the caller's value as
     * given.
     */
    private Calendar mCurrentDay;
    private List<Event> mEvents = new ArrayList<Event>();
    /**
     * Column of each task, parallel to mEvents. Both are rebuilt together in notifyDatasetChanged.
     */
    private int[] mColumns = new int[0];
    /**
     * Number of columns the widest overlap needs. It is at least 1, so eventRect never divides by
     * zero.
     */
    private int mColumnCount = 1;
    /**
     * Set at construction and by setCurrentDay. The next notifyDatasetChanged then moves the
     * scroll to the day's first task and clears the flag.
     */
    private boolean mScrollToFirst = true;
    /**
     * Pixels of the day scrolled above the top edge. clampScroll keeps it between 0 and the day
     * height minus the view height.
     */
    private float mScrollY;

    private final float mHourHeight;
    private final float mLabelWidth;
    private final float mDp;
    private final Paint mLinePaint = new Paint();
    private final Paint mLabelPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mEventPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final GestureDetector mGestureDetector;

    /**
     * Drag state: the task pressed at ACTION_DOWN, its start time before the drag, the finger's
     * total downward travel, and whether any scroll has moved the task yet.
     */
    private Event mTouchedEvent;
    private long mDragStartMillis;
    private float mDragDistance;
    private boolean mDragging;

    private DateChangeListener mDateChangeListener;
    private EventClickListener mEventClickListener;
    private EventLongPressListener mEventLongPressListener;
    private EventTouchkListener mEventTouchListener;

    public EventListView(Context context) {
        this(context, null);
    }

    public EventListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mDp = getResources().getDisplayMetrics().density;
        mHourHeight = 60 * mDp;
        mLabelWidth = 48 * mDp;
        mLinePaint.setColor(Color.LTGRAY);
        mLabelPaint.setColor(Color.GRAY);
        mLabelPaint.setTextSize(12 * getResources().getDisplayMetrics().scaledDensity);
        mTextPaint.setColor(Color.WHITE);
        mTextPaint.setTextSize(14 * getResources().getDisplayMetrics().scaledDensity);

        mCurrentDay = Calendar.getInstance();
        mCurrentDay.set(Calendar.HOUR_OF_DAY, 0);
        mCurrentDay.set(Calendar.MINUTE, 0);
        mCurrentDay.set(Calendar.SECOND, 0);
        mCurrentDay.set(Calendar.MILLISECOND, 0);

        mGestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {

            @Override
            public boolean onDown(MotionEvent e) {
                // Claiming ACTION_DOWN is what lets the detector go on to deliver taps, long
                // presses and scrolls for this gesture.
                return true;
            }

            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                if (mEventClickListener != null) {
                    int i = eventAt(e.getX(), e.getY());
                    if (i >= 0) {
                        mEventClickListener.onEventClick(mEvents.get(i), eventRect(i));
                    } else {
                        // The tap gives the start of its half hour, e.g. 14:40 gives 14:30.
                        int minutes = (int) ((e.getY() + mScrollY) / mHourHeight * 60) / 30 * 30;
                        Calendar time = (Calendar) mCurrentDay.clone();
                        // Capping at 23:30 keeps a tap at the very bottom of the day, which rounds
                        // to 24:00, inside the current day.
                        time.set(Calendar.HOUR_OF_DAY, Math.min(minutes, DAY_MINUTES - 30) / 60);
                        time.set(Calendar.MINUTE, Math.min(minutes, DAY_MINUTES - 30) % 60);
                        time.set(Calendar.SECOND, 0);
                        time.set(Calendar.MILLISECOND, 0);
                        mEventClickListener.onEventNotClick(time);
                    }
                }
                return true;
            }

            @Override
            public void onLongPress(MotionEvent e) {
                int i = eventAt(e.getX(), e.getY());
                if (i >= 0 && mEventLongPressListener != null) {
                    mEventLongPressListener.onEventLongPress(mEvents.get(i), eventRect(i));
                }
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                if (mTouchedEvent == null) {
                    // The detector gives distanceY as the old position minus the new one, so a
                    // finger moving up gives a positive value and scrolls further into the day.
                    mScrollY += distanceY;
                    clampScroll();
                } else {
                    // The task keeps its length and moves in 15-minute steps.
                    mDragging = true;
                    // Subtracting turns the distance into downward finger travel, so dragging down
                    // makes the task later.
                    mDragDistance -= distanceY;
                    int length = minutesOf(mTouchedEvent.getEndTime()) - minutesOf(mTouchedEvent.getStartTime());
                    // Travel is converted to quarter hours and rounded. At 120 px an hour (density
                    // 2), a 70 px drag is 2.33 quarters, which rounds to 2, so the task starts 30
                    // minutes after mDragStartMillis.
                    long start = mDragStartMillis + Math.round(mDragDistance / mHourHeight * 4) * 15 * 60000L;
                    // Keeps the whole task inside the day: its start is no earlier than midnight
                    // and no later than 24:00 minus its length. A task a day long or longer is
                    // pinned at midnight.
                    start = Math.max(mCurrentDay.getTimeInMillis(),
                            Math.min(start, mCurrentDay.getTimeInMillis() + (DAY_MINUTES - Math.min(length, DAY_MINUTES)) * 60000L));
                    // Writes the new times through the Calendars the Event returns. The end is
                    // recomputed from the new start, so the length measured above is kept.
                    mTouchedEvent.getStartTime().setTimeInMillis(start);
                    mTouchedEvent.getEndTime().setTimeInMillis(start + length * 60000L);
                }
                invalidate();
                return true;
            }
        });
    }

    // *-*************
    // *--Listeners--*
    // *-*************

    public interface DateChangeListener {
        /** @return the tasks of the given day */
        public List<Event> onDateChange(Calendar day);
    }

    public interface EventClickListener {
        public void onEventClick(Event event, RectF eventRect);

        /** @param time the tapped time of the current day */
        public void onEventNotClick(Calendar time);
    }

    public interface EventLongPressListener {
        public void onEventLongPress(Event event, RectF eventRect);
    }

    public interface EventTouchkListener {
        /** Called once a dragged task is released, with its new start and end. */
        public void onEventMoved(Event event, RectF eventRect);
    }

    public void setOnDateChangeListener(DateChangeListener listener) {
        mDateChangeListener = listener;
    }

    public void setOnEventClickListener(EventClickListener listener) {
        mEventClickListener = listener;
    }

    public void setOnEventLongPressListener(EventLongPressListener listener) {
        mEventLongPressListener = listener;
    }

    public void setOnEventTouchListener(EventTouchkListener listener) {
        mEventTouchListener = listener;
    }

    // *-***********
    // *--Methods--*
    // *-***********

    /** @param day the first moment of the day to show */
    public void setCurrentDay(Calendar day) {
        mCurrentDay = (Calendar) day.clone();
        mScrollToFirst = true;
    }

    /** Asks DateChangeListener for the current day's tasks again and redraws. */
    public void notifyDatasetChanged() {
        // The listener's list is copied before sorting, so its own order is not changed. Without a
        // listener the day is empty.
        mEvents = mDateChangeListener != null
                ? new ArrayList<Event>(mDateChangeListener.onDateChange(mCurrentDay)) : new ArrayList<Event>();
        Collections.sort(mEvents, new Comparator<Event>() {
            @Override
            public int compare(Event e1, Event e2) {
                return Long.compare(e1.getStartTime().getTimeInMillis(), e2.getStartTime().getTimeInMillis());
            }
        });
        // Overlapping tasks are put side by side: each takes the first column free at its start.
        mColumns = new int[mEvents.size()];
        List<Integer> columnEnds = new ArrayList<Integer>();
        for (int i = 0; i < mEvents.size(); i++) {
            int column = 0;
            // columnEnds holds the end minute of the last task placed in each column, and a column
            // is free once that end is at or before this task's start. For example, 09:00–10:00,
            // 09:30–11:00 and 10:00–10:30 go to columns 0, 1 and 0, giving a count of 2.
            while (column < columnEnds.size() && columnEnds.get(column) > startMinute(i)) {
                column++;
            }
            if (column == columnEnds.size()) {
                columnEnds.add(0);
            }
            columnEnds.set(column, endMinute(i));
            mColumns[i] = column;
        }
        mColumnCount = Math.max(1, columnEnds.size());
        if (mScrollToFirst) {
            // A new day opens at its first task, or at 07:00 when it has none.
            mScrollToFirst = false;
            // Opens half an hour before the first task. clampScroll raises a negative result, such
            // as a task starting at 00:10, to 0.
            mScrollY = (mEvents.isEmpty() ? 7 * 60 : startMinute(0) - 30) * mHourHeight / 60;
            clampScroll();
        }
        invalidate();
    }

    private int minutesOf(Calendar time) {
        // Whole minutes from mCurrentDay. A time before that day gives a negative value and a time
        // on a later day gives more than 1440; startMinute and endMinute clip both.
        return (int) ((time.getTimeInMillis() - mCurrentDay.getTimeInMillis()) / 60000L);
    }

    /**
     * Clipping to 0–1440 means a task that crosses midnight is drawn and hit-tested only up to the
     * edge of this day.
     */
    private int startMinute(int i) {
        return Math.max(0, minutesOf(mEvents.get(i).getStartTime()));
    }

    private int endMinute(int i) {
        return Math.min(DAY_MINUTES, minutesOf(mEvents.get(i).getEndTime()));
    }

    private RectF eventRect(int i) {
        // The width left after the hour labels and a 4 dp right margin is shared equally by the
        // columns. Each block then leaves a 2 dp gap on its right.
        float columnWidth = (getWidth() - mLabelWidth - 4 * mDp) / mColumnCount;
        float left = mLabelWidth + mColumns[i] * columnWidth;
        // Vertical position is minutes × hour height / 60 minus the scroll. This puts the
        // rectangle in view coordinates, matching both the canvas and the touch points.
        return new RectF(left, startMinute(i) * mHourHeight / 60 - mScrollY,
                left + columnWidth - 2 * mDp, endMinute(i) * mHourHeight / 60 - mScrollY);
    }

    /** @return index of the topmost task at the point, or -1 */
    private int eventAt(float x, float y) {
        // Searching from the end finds the task drawn last, which is the one on top where blocks
        // overlap.
        for (int i = mEvents.size() - 1; i >= 0; i--) {
            if (eventRect(i).contains(x, y)) {
                return i;
            }
        }
        return -1;
    }

    private void clampScroll() {
        // The largest scroll puts 24:00 at the bottom edge. When the view is taller than the day,
        // that bound is negative and max pins the scroll to 0.
        mScrollY = Math.max(0, Math.min(mScrollY, 24 * mHourHeight - getHeight()));
    }

    // *-********
    // *--View--*
    // *-********

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Loads the tasks as soon as the view is attached, so a DateChangeListener set before
        // attaching gets its first call here.
        notifyDatasetChanged();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Inside a ScrollView the whole day is asked for, elsewhere the view fits its parent.
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
                resolveSize((int) (24 * mHourHeight), heightMeasureSpec));
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // A new height changes the largest allowed scroll, so the scroll is clamped again.
        clampScroll();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            int i = eventAt(event.getX(), event.getY());
            // The pressed task is chosen before the detector sees this event, so onScroll already
            // knows whether to drag a task or scroll the day.
            mTouchedEvent = i >= 0 ? mEvents.get(i) : null;
            mDragging = false;
            mDragDistance = 0;
            if (mTouchedEvent != null) {
                mDragStartMillis = mTouchedEvent.getStartTime().getTimeInMillis();
                // Dragging a task must not scroll or page the parents.
                getParent().requestDisallowInterceptTouchEvent(true);
            }
        }
        // The detector sees every event first, so on release its last onScroll has already placed
        // the task before the check below.
        boolean handled = mGestureDetector.onTouchEvent(event);
        int action = event.getActionMasked();
        if ((action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) && mDragging) {
            mDragging = false;
            int i = mEvents.indexOf(mTouchedEvent);
            // Only a drag whose start differs from the start at press is reported. A drag that
            // rounds back to its original quarter hour sends nothing.
            if (mEventTouchListener != null
                    && mTouchedEvent.getStartTime().getTimeInMillis() != mDragStartMillis) {
                mEventTouchListener.onEventMoved(mTouchedEvent, eventRect(i));
            }
        }
        return handled;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        Paint.FontMetrics labelMetrics = mLabelPaint.getFontMetrics();
        for (int hour = 0; hour <= 24; hour++) {
            // Hour lines use the same hour height and scroll as eventRect, so the blocks line up
            // with them. Twenty-five lines close the day at 24:00, but only 24 labels are drawn.
            float y = hour * mHourHeight - mScrollY;
            canvas.drawLine(mLabelWidth, y, getWidth(), y, mLinePaint);
            if (hour < 24) {
                // The ascent is negative, so subtracting it places the top of the label, not its
                // baseline, at the line.
                canvas.drawText(String.format(Locale.US, "%02d:00", hour), 4 * mDp, y - labelMetrics.ascent, mLabelPaint);
            }
        }
        Paint.FontMetrics textMetrics = mTextPaint.getFontMetrics();
        float lineHeight = textMetrics.descent - textMetrics.ascent;
        for (int i = 0; i < mEvents.size(); i++) {
            Event event = mEvents.get(i);
            RectF rect = eventRect(i);
            mEventPaint.setColor(event.getColor());
            canvas.drawRoundRect(rect, 4 * mDp, 4 * mDp, mEventPaint);
            canvas.save();
            // Clipping to the block keeps a long name or the time line from spilling past a short
            // task. The save and restore pair limits the clip to this block.
            canvas.clipRect(rect);
            float x = rect.left + 4 * mDp;
            float y = rect.top + 2 * mDp - textMetrics.ascent;
            // The text paint is shared, so bold is set for the name and reset for the times on
            // every block.
            mTextPaint.setTypeface(Typeface.DEFAULT_BOLD);
            canvas.drawText(event.getName(), x, y, mTextPaint);
            mTextPaint.setTypeface(Typeface.DEFAULT);
            int start = startMinute(i);
            int end = endMinute(i);
            // The times printed are the clipped minutes, so a task crossing midnight reads, for
            // example, 22:00 - 24:00.
            canvas.drawText(String.format(Locale.US, "%02d:%02d - %02d:%02d", start / 60, start % 60, end / 60, end % 60),
                    x, y + lineHeight, mTextPaint);
            canvas.restore();
        }
    }
}
