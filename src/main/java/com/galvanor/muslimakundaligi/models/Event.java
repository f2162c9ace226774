package com.galvanor.muslimakundaligi.models;

import java.util.Calendar;

/**
 * One task of the day planner (a row of SQLiteYordamchi.TABLE_VAZIFA). The id is the rowid and
 * stays null until the task is stored.
 */
public class Event implements Cloneable {

    /**
     * Repeat types. They are the positions of the repeat-type spinner in DialogEventEdit, which
     * stores the selected position as the type.
     */
    public static final int REPEAT_EVERY_DAY = 0;
    public static final int REPEAT_WEEK_DAYS = 1;
    public static final int REPEAT_EVERY_WEEK = 2;
    public static final int REPEAT_EVERY_MONTH = 3;
    public static final int REPEAT_EVERY_YEAR = 4;

    private Long id;
    private String name;
    private Calendar startTime;
    private Calendar endTime;
    private int color;
    private boolean repeat;
    private int repeatType = REPEAT_EVERY_DAY;
    private boolean monday;
    private boolean tuesday;
    private boolean wednesday;
    private boolean thursday;
    private boolean friday;
    private boolean saturday;
    private boolean sunday;

    public Event() {
    }

    public Event(Long id, String name, Calendar startTime, Calendar endTime) {
        this.id = id;
        this.name = name;
        this.startTime = startTime;
        this.endTime = endTime;
    }

    /**
     * The copy gets its own start and end Calendars, so changing the copy's times in place leaves
     * this event as it was.
     */
    @Override
    public Event clone() {
        try {
            Event event = (Event) super.clone();
            event.startTime = (Calendar) startTime.clone();
            event.endTime = (Calendar) endTime.clone();
            return event;
        } catch (CloneNotSupportedException e) {
            throw new AssertionError(e);
        }
    }

    public Long getId() { return id; }

    public String getName() { return name; }

    public void setName(String name) { this.name = name; }

    public Calendar getStartTime() { return startTime; }

    public void setStartTime(Calendar startTime) { this.startTime = startTime; }

    public Calendar getEndTime() { return endTime; }

    public void setEndTime(Calendar endTime) { this.endTime = endTime; }

    public int getColor() { return color; }

    public void setColor(int color) { this.color = color; }

    public boolean isRepeat() { return repeat; }

    public void setRepeat(boolean repeat) { this.repeat = repeat; }

    public int getRepeatType() { return repeatType; }

    public void setRepeatType(int repeatType) { this.repeatType = repeatType; }

    public boolean isMonday() { return monday; }

    public void setMonday(boolean monday) { this.monday = monday; }

    public boolean isTuesday() { return tuesday; }

    public void setTuesday(boolean tuesday) { this.tuesday = tuesday; }

    public boolean isWednesday() { return wednesday; }

    public void setWednesday(boolean wednesday) { this.wednesday = wednesday; }

    public boolean isThursday() { return thursday; }

    public void setThursday(boolean thursday) { this.thursday = thursday; }

    public boolean isFriday() { return friday; }

    public void setFriday(boolean friday) { this.friday = friday; }

    public boolean isSaturday() { return saturday; }

    public void setSaturday(boolean saturday) { this.saturday = saturday; }

    public boolean isSunday() { return sunday; }

    public void setSunday(boolean sunday) { this.sunday = sunday; }
}
