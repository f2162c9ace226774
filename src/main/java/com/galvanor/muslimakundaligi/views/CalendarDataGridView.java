/*
 * Shows one Gregorian month as a grid of whole weeks. Each cell carries its Hijri date, user marks
 * read from SQLite and any Hijri holiday. The outer view inflates the header, the weekday row and
 * the GridView, then passes a date to updateCurrentMonth, which builds a CalendarAdapter. The
 * adapter fills its day list once in KunlarRoyxatiniYarat and writes the month title and the Hijri
 * month labels straight into the outer view's header fields, so those views must exist before any
 * adapter is built. The month buttons move the grid's own date copy and replace the adapter, and
 * cell taps pass the KalendarKuni at that position to the registered listener.
 */
package com.galvanor.muslimakundaligi.views;

import android.content.Context;
import android.content.res.Resources;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.galvanor.muslimakundaligi.R;
import com.galvanor.muslimakundaligi.controllers.UmumiyFunksiyalar;
import com.galvanor.muslimakundaligi.controllers.ext.Ext_HijriCalendar;
import com.galvanor.muslimakundaligi.dao.SQLiteYordamchi;
import com.galvanor.muslimakundaligi.models.CalendarMark;

import java.util.ArrayList;
import java.util.Calendar;

public class CalendarDataGridView extends LinearLayout {

    /**
     * Callback for cell taps. Both methods receive the day object at the tapped grid position, and
     * the long-press result goes back to the GridView, so returning true consumes the press.
     */
    public interface OnItemClickListener {
        void OnItemClick(KalendarKuni kun);
        boolean OnItemLongLick(KalendarKuni kun);
    }
    OnItemClickListener listener;
    /**
     * One grid cell. month and hMonth are 0-based, matching Calendar.MONTH and the index into the
     * Hijri month names. index is the cell's position in the grid and also serves as its item id.
     */
    public class KalendarKuni{
        public int weekDay;
        public int day;
        public int month;
        public int year;
        public int index;
        public int dayOfYear;
        public int hYear, hMonth, hDay;
        public long timeStamp;
        public String monthName, weekName, hMonthName;
        /**
         * Marks read for this date when the day list is built; an empty array hides the mark icon.
         */
        public CalendarMark[] marks;
    }

    public class CalendarAdapter extends BaseAdapter {
        Context mContext;
        private String[] monthNames;
        private String[] hMonthNames;
        private String[] hWeekNames;
        private Calendar month;
        private Calendar cal;
        /**
         * Weekday names keyed by the Calendar day-of-week constants, so the names array is read
         * from Monday through Sunday.
         */
        private SparseArray<String> weekNames=new SparseArray<>();
        /**
         * Maps a 0-based Hijri month to the color used for its day numbers and its header label,
         * filled in order of first appearance in the grid.
         */
        private SparseArray<Integer> hMonthColors=new SparseArray<>();
        private SparseArray<Integer> markTypeImages=new SparseArray<>();
        /**
         * Maps a grid index to holiday text for cells whose Hijri date has a holiday.
         */
        private SparseArray<String> holidays;
        private int holidayColor, normalDayColor;
        /**
         * All cells in display order; getView, the click listeners and the title methods index it
         * by grid position.
         */
        private ArrayList<KalendarKuni> kunlar;


        public SparseArray<String> getHolidays() {
            return holidays;
        }

        private class ViewHolder {
            private TextView textView1;
            private TextView textView2;
            private View border;
            private ImageView mark;
            private ImageView crescent;
        }

        /**
         * Builds a complete adapter for the month of cal: the day list, marks, holidays and header
         * labels.
         */
        public CalendarAdapter(Context c, Calendar cal) {
            init(c, cal);
            KunlarRoyxatiniYarat();
        }

        /**
         * Reuses the day list, holidays and Hijri colors from old, so the grid is not rebuilt and the marks
         * are not queried again. It is only used when the month is unchanged, so the reused cells
         * still match month.
         */
        public CalendarAdapter(Context c, Calendar cal, CalendarAdapter old){
            // init resets kunlar and holidays to empty lists, so they are replaced from old
            // afterwards; only cal differs from old, which changes nothing but the non-month
            // shading.
            init(c, cal);
            this.hMonthColors=old.hMonthColors;
            this.kunlar=old.kunlar;
            this.holidays=old.holidays;
        }

        public void setCurrentDate(Calendar cal){
            this.cal= cal;
        }

        /**
         * cal and month are clones of the value kunniBoshiniOl returns: cal is the selected date,
         * and month is set to day 1 as the month the grid shows.
         */
        public void init(Context c, Calendar cal) {
            this.mContext = c;
            this.kunlar=new ArrayList<>();
            this.cal=(Calendar)UmumiyFunksiyalar.kunniBoshiniOl(cal).clone();
            this.month = (Calendar)this.cal.clone();
            this.month.set(Calendar.DATE, 1);
            this.monthNames = c.getResources().getStringArray(R.array.MelodiyOylar);
            String[] names=c.getResources().getStringArray(R.array.HaftaKunlari);
            weekNames.put(Calendar.MONDAY, names[0]);
            weekNames.put(Calendar.TUESDAY, names[1]);
            weekNames.put(Calendar.WEDNESDAY, names[2]);
            weekNames.put(Calendar.THURSDAY, names[3]);
            weekNames.put(Calendar.FRIDAY, names[4]);
            weekNames.put(Calendar.SATURDAY, names[5]);
            weekNames.put(Calendar.SUNDAY, names[6]);
            this.hMonthNames = c.getResources().getStringArray(R.array.HijriyOylar);
            holidays = new SparseArray<>();
            holidayColor=c.getResources().getColor(R.color.warning);
            normalDayColor=c.getResources().getColor(R.color.black);
            // Links each of the three mark types to its colored drawable, used by getView.
            markTypeImages.put(CalendarMark.BELGILASH_TURU_HAYZ,R.drawable.rect_r);
            markTypeImages.put(CalendarMark.BELGILASH_TURU_BEMOR,R.drawable.rect_b);
            markTypeImages.put(CalendarMark.BELGILASH_TURU_BOSHQA,R.drawable.rect_g);
        }
        /**
         * Fills kunlar with whole weeks, starting at the first grid column of the week that holds
         * day 1. The code treats getWeekDay as the 1-based column of that day, so firstDay-1 cells
         * come from the previous month.
         */
        private void KunlarRoyxatiniYarat(){
            this.kunlar.clear();
            int firstDay = UmumiyFunksiyalar.getWeekDay(this.month);
            int daysInMonth = this.month.getActualMaximum(Calendar.DATE);
            // Rows are the leading cells plus the month's days, rounded up to whole weeks. For
            // example, a 31-day month starting in column 3 needs ceil(33/7) = 5 rows, which gives
            // 35 cells.
            int n=(int)Math.ceil((double)(daysInMonth+firstDay-1)/7);
            int days=n*7;
            Calendar C=(Calendar)this.month.clone();
            // Moves C back to the first leading cell. With firstDay 3 and a 30-day previous month,
            // C lands on the 29th, giving cells 29 and 30 before day 1.
            if(firstDay>1){
                C.add(Calendar.DATE, -1);
                int last=C.getActualMaximum(Calendar.DATE);
                C.set(Calendar.DATE, last-(firstDay-2));
            }
            // getResources and getContext here are the outer view's methods, since BaseAdapter has
            // neither.
            Resources r=getResources();
            int[] colors=new int[]{r.getColor(R.color.dark_green), r.getColor(R.color.saddle_brown), r.getColor(R.color.teal)};
            // The Hijri adjustment is read once and passed to every day's converter.
            int Adjustment=UmumiyFunksiyalar.getHicriAdjustment(CalendarDataGridView.this.getContext());
            SQLiteYordamchi sql=new SQLiteYordamchi(getContext());
            // Hijri months in order of appearance: hMonthColors keeps its keys sorted, so Muharram
            // would come before Zulhijja where the grid crosses the Hijri year.
            int[] hMonthOrder=new int[colors.length];

            for(int i=0;i<days;i++){
                KalendarKuni kun=new KalendarKuni();
                kun.weekDay=C.get(Calendar.DAY_OF_WEEK);
                kun.day=C.get(Calendar.DATE);
                kun.month=C.get(Calendar.MONTH);
                kun.year=C.get(Calendar.YEAR);
                kun.dayOfYear=C.get(Calendar.DAY_OF_YEAR);
                kun.timeStamp=C.getTimeInMillis();
                Ext_HijriCalendar hc=new Ext_HijriCalendar(mContext, C, Adjustment);
                kun.hDay=hc.getHijriDay();
                kun.hMonth=hc.getHijriMonth()-1;
                kun.hYear=hc.getHijriYear();
                kun.index=i;
                kun.weekName=this.weekNames.get(kun.weekDay);
                kun.monthName= this.monthNames[kun.month];
                kun.hMonthName= this.hMonthNames[kun.hMonth];
                // One database query per cell. The marks stay fixed for this adapter's lifetime.
                kun.marks=sql.kalendarBelgilariniOl(C);
                this.kunlar.add(kun);
                // C advances only after its fields are read, so cell i holds the date i days after
                // the first leading cell.
                C.add(Calendar.DATE, 1);
                // On the first cell of a new Hijri month, the order slot and colors[size()] are
                // both taken before put grows the map. So the first month met gets slot 0 and
                // colors[0], the second gets slot 1 and colors[1].
                if(hMonthColors.get(kun.hMonth, -1)==-1){
                    hMonthOrder[hMonthColors.size()]=kun.hMonth;
                    hMonthColors.put(kun.hMonth,colors[hMonthColors.size()]);
                }
                // The value is used as a string resource id; -1 means the day has no holiday.
                int holiday = hc.getHoliday();
                if(holiday !=-1){
                    holidays.put(i, mContext.getString(holiday));
                }
            }
            // Writes into the outer view's header; header labels are set only here, so the copy
            // constructor leaves the previous ones in place.
            mMonthName.setText(getMonthTitle());
            // With two Hijri months, the left and right labels are filled and the central one is
            // hidden. Otherwise the labels run left, central, right in order of appearance.
            if(hMonthColors.size()==2){

                mLeftHicriMonth.setText(hMonthNames[hMonthOrder[0]]);
                mLeftHicriMonth.setBackgroundColor(hMonthColors.get(hMonthOrder[0]));
                mRightHicriMonth.setText(hMonthNames[hMonthOrder[1]]);
                mRightHicriMonth.setBackgroundColor(hMonthColors.get(hMonthOrder[1]));
                mCentralHicriMonth.setVisibility(View.INVISIBLE);
            }
            else{

                mLeftHicriMonth.setText(hMonthNames[hMonthOrder[0]]);
                mLeftHicriMonth.setBackgroundColor(hMonthColors.get(hMonthOrder[0]));
                mCentralHicriMonth.setText(hMonthNames[hMonthOrder[1]]);
                mCentralHicriMonth.setBackgroundColor(hMonthColors.get(hMonthOrder[1]));
                mRightHicriMonth.setText(hMonthNames[hMonthOrder[2]]);
                mRightHicriMonth.setBackgroundColor(hMonthColors.get(hMonthOrder[2]));
                mCentralHicriMonth.setVisibility(View.VISIBLE);

            }
        }

        @Override
        public int getCount() {
            return this.kunlar.size();
        }

        @Override
        public Object getItem(int i) {
            return this.kunlar.get(i);
        }

        @Override
        public long getItemId(int i) {
            // index equals the cell's position, so item ids are 0 to getCount()-1.
            return this.kunlar.get(i).index;
        }

        @Override
        public View getView(int index, View convertView, ViewGroup parent) {

            ViewHolder holder;
            // A view without a holder tag is inflated afresh and its child views are looked up
            // again.
            if (convertView == null || null==convertView.getTag()) {
                LayoutInflater vi = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = vi.inflate(R.layout.item_calendar_day, null);
                holder=new ViewHolder();
                holder.textView1=(TextView)convertView.findViewById(R.id.date);
                holder.textView2=(TextView)convertView.findViewById(R.id.hicri_date);
                holder.border=(View) convertView.findViewById(R.id.today);
                holder.mark=(ImageView)convertView.findViewById(R.id.mark);
                holder.crescent=(ImageView)convertView.findViewById(R.id.crescent);
            }
            else
                holder=(ViewHolder)convertView.getTag();

            KalendarKuni kun=this.kunlar.get(index);
            // Cells outside the selected date's month get the gray background.
            boolean isMonthi=kun.month==cal.get(Calendar.MONTH);
            holder.textView1.setText(String.valueOf(kun.day));
            holder.textView2.setText(String.valueOf(kun.hDay));
            holder.textView2.setTextColor(hMonthColors.get(kun.hMonth));
            // The today frame compares year and day-of-year with mToday, which is taken once when
            // the view is built.
            holder.border.setVisibility((kun.year==mToday.get(Calendar.YEAR) && kun.dayOfYear==mToday.get(Calendar.DAY_OF_YEAR))?View.VISIBLE:View.INVISIBLE);

            if (!isMonthi) {
                convertView.setBackgroundResource(R.drawable.background_grayed);
            }
            else{
                convertView.setBackgroundResource(R.drawable.background_white);
            }

            //bu yerda dam keluvtopdi
            if(kun.weekDay==Calendar.SATURDAY || kun.weekDay==Calendar.SUNDAY){
                // Saturday and Sunday day numbers use the warning color; all other days use black.
                holder.textView1.setTextColor(holidayColor);
            }
            else{
                holder.textView1.setTextColor(normalDayColor);
            }
            if(kun.marks.length==0){
                holder.mark.setVisibility(View.GONE);
            }
            else{
                // When a day has several marks, the smallest type value decides the image.
                // Starting at BOSHQA means no chosen value is ever above BOSHQA.
                int minMark=CalendarMark.BELGILASH_TURU_BOSHQA;
                for(CalendarMark m:kun.marks){
                    minMark=Math.min(minMark, m.getMark());
                }
                holder.mark.setImageResource(markTypeImages.get(minMark));//todo may result null
                holder.mark.setVisibility(View.VISIBLE);
            }
            // The crescent appears only on the first day of a Hijri month.
            holder.crescent.setVisibility(kun.hDay==1?View.VISIBLE:View.GONE);
            return convertView;
        }

        public String getMonthTitle() {
            // Uses the middle cell, which always falls inside the shown month: there are at most
            // six leading cells and at least 28 cells. For example, 35 cells with 2 leading gives
            // index 17, which is day 16.
            return this.kunlar.get(this.kunlar.size()/2).monthName+", "+this.kunlar.get(this.kunlar.size()/2).year+" / "+this.kunlar.get(this.kunlar.size()/2).hYear;
        }
        public String getStartHijriTitle() {
            // Cell firstDay-1 is day 1 of the month, so this names the Hijri month and year at the
            // month's start.
            return this.kunlar.get(UmumiyFunksiyalar.getWeekDay(this.month)-1).hMonthName+", "+this.kunlar.get(UmumiyFunksiyalar.getWeekDay(this.month)-1).hYear;
        }
        public String getEndHijriTitle() {
            // Index (firstDay-1)+(daysInMonth-1) is the month's last day. For example, firstDay 3
            // and 31 days gives index 32.
            return this.kunlar.get(UmumiyFunksiyalar.getWeekDay(this.month)+this.month.getActualMaximum(Calendar.DATE)-2).hMonthName+", "+this.kunlar.get(UmumiyFunksiyalar.getWeekDay(this.month)+this.month.getActualMaximum(Calendar.DATE)-2).hYear;
        }
    }

    GridView mGridView;
    TextView mMonthName, mLeftHicriMonth,mCentralHicriMonth, mRightHicriMonth;
    ImageButton mOtganOy, mKeyingiOy;
    CalendarAdapter mAdapter;
    /**
     * mCurrentDate is the grid's own copy of the shown date, moved by the month buttons; mToday
     * marks the today cell.
     */
    Calendar mCurrentDate, mToday;
    String[] mShortDayNames;
    public CalendarDataGridView(Context context) {
        super(context);
        init(context);

    }
    public CalendarDataGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);

    }
    public CalendarDataGridView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }
    /**
     * Views are looked up before anything else, because building an adapter writes into mMonthName
     * and the Hijri labels.
     */
    private void init(Context context){
        LayoutInflater.from(context).inflate(R.layout.calendar_data_grid, this, true);
        mGridView=(GridView)findViewById(R.id.calendar_gridview);
        mLeftHicriMonth =(TextView)findViewById(R.id.left_hicri_month);
        mCentralHicriMonth =(TextView)findViewById(R.id.central_hicri_month);
        mRightHicriMonth =(TextView)findViewById(R.id.right_hicri_month);
        mMonthName =(TextView)findViewById(R.id.month_name);
        mOtganOy=(ImageButton)findViewById(R.id.otgan_oy);
        mKeyingiOy=(ImageButton)findViewById(R.id.keyingi_oy);
        mOtganOy.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // Shifts the grid's own copy of the date (see updateCurrentMonth).
                mCurrentDate.add(Calendar.MONTH, -1);
                // A fresh adapter rebuilds the day list, so marks are read from the database again
                // for the new month.
                mAdapter = new CalendarAdapter(getContext(), mCurrentDate);
                mGridView.setAdapter(mAdapter);
                mAdapter.notifyDataSetChanged();
            }
        });
        mKeyingiOy.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                mCurrentDate.add(Calendar.MONTH, 1);
                // Adding a month through Calendar.add keeps the day where it can and otherwise
                // uses the new month's last day, so the selected date always stays in the shown
                // month.
                mAdapter = new CalendarAdapter(getContext(), mCurrentDate);
                mGridView.setAdapter(mAdapter);
                mAdapter.notifyDataSetChanged();
            }
        });
        mGridView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                // With no listener the long press still returns true, so it counts as handled.
                if(listener!=null)
                    return listener.OnItemLongLick(mAdapter.kunlar.get(position));
                return true;
            }
        });
        mGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if(listener!=null)
                    listener.OnItemClick(mAdapter.kunlar.get(position));
            }
        });
        mToday=Calendar.getInstance();
        // In the layout editor, the names and the adapter are skipped and the grid stays empty.
        if(!isInEditMode()){
            this.mShortDayNames = context.getResources().getStringArray(R.array.HaftaKunlariQisqa);
            LinearLayout daysContainer = (LinearLayout)findViewById(R.id.day_names);
            // Each child of day_names takes the short name at its own position, so the array needs
            // at least as many entries as there are children.
            for(int j=0;j<daysContainer.getChildCount();j++){
                ((TextView)daysContainer.getChildAt(j)).setText(this.mShortDayNames[j]);
            }
            updateCurrentMonth(Calendar.getInstance());
        }
    }

    public void updateCurrentMonth(Calendar selCal){
        // The first call always builds a fresh adapter. A different month or year rebuilds the day
        // list. The same month only changes the selected date and reuses the previous adapter's cells.
        // The grid keeps a copy, so its month buttons move only the grid, not the caller's date.
        selCal=(Calendar)selCal.clone();
        if(this.mCurrentDate==null){
            this.mCurrentDate=selCal;
            mAdapter = new CalendarAdapter(getContext(), selCal);
            mGridView.setAdapter(mAdapter);
        }
        else if(selCal.get(Calendar.MONTH)!=this.mCurrentDate.get(Calendar.MONTH)
                || selCal.get(Calendar.YEAR)!=this.mCurrentDate.get(Calendar.YEAR)){
            this.mCurrentDate=selCal;
            mAdapter = new CalendarAdapter(getContext(), this.mCurrentDate);
            mGridView.setAdapter(mAdapter);
            mAdapter.notifyDataSetChanged();
        }
        else{
            this.mCurrentDate=selCal;
            // The copy adapter keeps old's cells, colors and holidays; only the selected date
            // changes.
            mAdapter = new CalendarAdapter(getContext(), this.mCurrentDate, this.mAdapter);
            mGridView.setAdapter(mAdapter);
            mAdapter.notifyDataSetChanged();
        }
    }

    /** Redraws the month on screen, which stays the one the month buttons browsed to. */
    public void refresh(){
        // This runs getView again over the same day list, so marks saved after the adapter was
        // built appear only once a new adapter is built.
        mAdapter.notifyDataSetChanged();
    }

    /**
     * Only one listener is kept; a later call replaces it, and null stops forwarding taps.
     */
    public void setListener(OnItemClickListener listener) {
        this.listener = listener;
    }
}
