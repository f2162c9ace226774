/*
 * Shows a month grid of days through CalendarDataGridView and lets the user edit each day's marks
 * in a dialog. The month comes from the MyApp.MELODIY_KUN argument, and the same extra on a
 * day-change broadcast replaces it while the fragment is resumed. Tapping or long-pressing a day
 * fills the dialog's checkboxes from that day's marks. Confirming rebuilds the mark list from the
 * checked boxes, saves it through SQLiteYordamchi under the day's timestamp, reloads the stored
 * marks into the day object and refreshes the grid.
 */
package com.galvanor.muslimakundaligi;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.galvanor.muslimakundaligi.controllers.UmumiyFunksiyalar;
import com.galvanor.muslimakundaligi.dao.SQLiteYordamchi;
import com.galvanor.muslimakundaligi.models.CalendarMark;
import com.galvanor.muslimakundaligi.views.CalendarDataGridView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class FragmentKalendar extends BaseFragment {
    CalendarDataGridView calendarView;
    SQLiteYordamchi mSql;

    private Calendar mCurrentDate;

    BroadcastReceiver mEventCurrentDateChangeListener = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, final Intent intent) {
            mCurrentDate = (Calendar)intent.getSerializableExtra(MyApp.MELODIY_KUN);
            updateContent();
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, final Bundle savedInstanceState) {
        // Requires an arguments bundle holding a Calendar under MyApp.MELODIY_KUN; the receiver
        // reads the same key from its intent.
        mCurrentDate = (Calendar)getArguments().getSerializable(MyApp.MELODIY_KUN);
        mSql = new SQLiteYordamchi(getActivity());

        View rootView = inflater.inflate(R.layout.fragment_calendar, container, false);
        calendarView = (CalendarDataGridView)rootView.findViewById(R.id.calendar);
        calendarView.setListener(new CalendarDataGridView.OnItemClickListener() {
            @Override
            public void OnItemClick(CalendarDataGridView.KalendarKuni kun) {
                editCalendarDayMarks(kun);
            }

            @Override
            public boolean OnItemLongLick(CalendarDataGridView.KalendarKuni kun) {
                editCalendarDayMarks(kun);
                return true;
            }
        });
        updateContent();
        return rootView;
    }

    private void updateContent(){
        calendarView.updateCurrentMonth(mCurrentDate);
    }

    private void editCalendarDayMarks(final CalendarDataGridView.KalendarKuni kun){
        final Context context = getActivity();
        final View view = LayoutInflater.from(context).inflate(R.layout.dialog_calendar_mark_edit, null);

        final CheckBox hayz = (CheckBox)view.findViewById(R.id.hayz);
        final CheckBox bemor = (CheckBox)view.findViewById(R.id.bemor);
        final CheckBox boshqaUzurliHolat = (CheckBox)view.findViewById(R.id.boshqa_belgi);
        final EditText uzurliHolatIzohi = (EditText)view.findViewById(R.id.izoh);

        final LinearLayout izohLayout = (LinearLayout)view.findViewById(R.id.izoh_layout);
        // Registered before the marks loop below, so checking boshqaUzurliHolat from a stored mark
        // also reveals the description layout.
        boshqaUzurliHolat.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                izohLayout.setVisibility(isChecked? View.VISIBLE:View.GONE);
            }
        });

        // Each stored mark checks the box for its type, and a BELGILASH_TURU_BOSHQA mark also
        // fills the description field. Marks of any other type are ignored, and a repeated type
        // just checks the same box again.
        for(CalendarMark mark:kun.marks){
            if (mark.getMark() == CalendarMark.BELGILASH_TURU_HAYZ){
                hayz.setChecked(true);
            } else if (mark.getMark() == CalendarMark.BELGILASH_TURU_BEMOR){
                bemor.setChecked(true);
            } else if (mark.getMark() == CalendarMark.BELGILASH_TURU_BOSHQA){
                boshqaUzurliHolat.setChecked(true);
                uzurliHolatIzohi.setText(mark.getDescription());
            }
        }

        String melodiySana = UmumiyFunksiyalar.getDayPresentation(context,
                kun.weekDay, kun.day, kun.month, kun.year);
        final AlertDialog dialog = new AlertDialog.Builder(context)
                .setTitle(melodiySana)
                .setNegativeButton(R.string.bekorQil, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The list holds only the checked types, so unchecking a box drops that
                        // mark on save. The hayz and bemor marks carry an empty description.
                        List<CalendarMark> markList = new ArrayList<CalendarMark>();

                        if (hayz.isChecked()){
                            markList.add(new CalendarMark(CalendarMark.BELGILASH_TURU_HAYZ, ""));
                        }

                        if (bemor.isChecked()){
                            markList.add(new CalendarMark(CalendarMark.BELGILASH_TURU_BEMOR, ""));
                        }

                        if (boshqaUzurliHolat.isChecked()){
                            CalendarMark mark = new CalendarMark(CalendarMark.BELGILASH_TURU_BOSHQA,
                                    uzurliHolatIzohi.getText().toString());
                            markList.add(mark);
                        }

                        SQLiteYordamchi sql = new SQLiteYordamchi(context);
                        Calendar date = Calendar.getInstance();
                        // The saved day is taken from the grid cell's timestamp, not from
                        // mCurrentDate.
                        date.setTimeInMillis(kun.timeStamp);
                        sql.kalendarBelgilariniSaqla(date,
                                markList.toArray(new CalendarMark[markList.size()]));

                        // Reading the marks back from the database keeps the cell's data matched
                        // to what was stored, so the next dialog for this day opens with the saved
                        // state.
                        kun.marks = sql.kalendarBelgilariniOl(date);
                        dialog.dismiss();
                        calendarView.refresh();
                    }
                })
                .create();

        // Set after create, with zero spacing on every side of the custom view.
        dialog.setView(view, 0,0,0,0);

        dialog.show();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Registered only between onResume and onPause. A date change broadcast while paused is
        // not received, and the last known month stays shown.
        getActivity().registerReceiver(mEventCurrentDateChangeListener, new IntentFilter(MyApp.INTENT_FILTER_CURRENT_DAY_CHANGED));
    }

    @Override
    public void onPause() {
        super.onPause();

        getActivity().unregisterReceiver(mEventCurrentDateChangeListener);
    }
}
