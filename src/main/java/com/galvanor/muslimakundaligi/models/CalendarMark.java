package com.galvanor.muslimakundaligi.models;

/**
 * One mark of a calendar day (a row of SQLiteYordamchi.TABLE_KALENDAR_BELGILARI). The types are
 * ordered: CalendarDataGridView draws the smallest one of a day.
 */
public class CalendarMark {

    public static final int BELGILASH_TURU_HAYZ = 1;
    public static final int BELGILASH_TURU_BEMOR = 2;
    public static final int BELGILASH_TURU_BOSHQA = 3;

    private int mark;
    private String description;

    public CalendarMark(int mark, String description) {
        this.mark = mark;
        this.description = description;
    }

    public int getMark() {
        return mark;
    }

    public String getDescription() {
        return description;
    }
}
