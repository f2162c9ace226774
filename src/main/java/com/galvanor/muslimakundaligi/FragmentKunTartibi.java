/*
 * Shows one day's events in an EventListView and acts as its listener for day changes, taps,
 * touches and moves. The view asks onDateChange for a day's events, which come from
 * SQLiteYordamchi.vazifalarRoyhatiniOl. Tapping an event opens DialogEventEdit on it, and tapping
 * empty time opens the same dialog on a new one-hour event. A successful save or move, and each
 * event-deleted broadcast, refresh the list, mark VazifaJadvali dirty and reschedule reminders
 * through VazifalarniEslatish. Both receivers are registered in onResume and unregistered in
 * onPause.
 */
package com.galvanor.muslimakundaligi;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.RectF;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.galvanor.muslimakundaligi.controllers.UmumiyFunksiyalar;
import com.galvanor.muslimakundaligi.controllers.VazifaJadvali;
import com.galvanor.muslimakundaligi.controllers.VazifalarniEslatish;
import com.galvanor.muslimakundaligi.dao.SQLiteYordamchi;
import com.galvanor.muslimakundaligi.models.Event;
import com.galvanor.muslimakundaligi.views.DialogEventEdit;
import com.galvanor.muslimakundaligi.views.EventListView;
import com.galvanor.muslimakundaligi.views.PagerSlidingTabStrip;

import java.util.Calendar;
import java.util.List;

public class FragmentKunTartibi extends BaseFragment implements EventListView.DateChangeListener, EventListView.EventClickListener, EventListView.EventLongPressListener, EventListView.EventTouchkListener, PagerSlidingTabStrip.SlidingFragment {
    EventListView mEventListView;
    SQLiteYordamchi mSql;

    /**
     * Guards against repeated taps so at most one edit dialog is open. It is set when a dialog is
     * shown and cleared only by that dialog's dismiss listener.
     */
    boolean eventDialogIsShowing;

    BroadcastReceiver mEventDeleteActionReciever = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, final Intent intent) {
            mEventListView.notifyDatasetChanged();
            // Same sequence as after a save: the list redraws first, then the schedule is marked
            // dirty before reminders are rescheduled.
            VazifaJadvali.setDirty();
            new VazifalarniEslatish().scheduleNotification(context);
        }
    };

    BroadcastReceiver mEventCurrentDateChangeListener = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, final Intent intent) {
            Calendar currentDate = (Calendar)intent.getSerializableExtra(MyApp.MELODIY_KUN);
            // The broadcast date passes through UmumiyFunksiyalar.kunniBoshiniOl before the view
            // gets it, and the list then reloads for that day.
            mEventListView.setCurrentDay(UmumiyFunksiyalar.kunniBoshiniOl(currentDate));
            mEventListView.notifyDatasetChanged();
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, final Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.fragment_kun_tartibi, container, false);

        mEventListView = (EventListView)rootView.findViewById(R.id.toDoList);
        mEventListView.setOnEventClickListener(this);
        mEventListView.setOnEventLongPressListener(this);
        mEventListView.setOnEventTouchListener(this);
        mEventListView.setOnDateChangeListener(this);
        mSql = new SQLiteYordamchi(getActivity());

        return rootView;
    }

    private void showEventEditDialog(Event event){
        if (!eventDialogIsShowing) {
            eventDialogIsShowing = true;
            DialogEventEdit dialog = new DialogEventEdit(getActivity(), event,
                    new DialogEventEdit.OnEditEventListener() {
                        @Override
                        public void onEdit(Event event) {
                            if (mSql.vazifaniSaqla(event)) {
                                mEventListView.notifyDatasetChanged();
                                VazifaJadvali.setDirty();
                                new VazifalarniEslatish().scheduleNotification(getContext());
                            }
                        }

                        @Override
                        public void onCancel(Event event) {
                            // Only a null event refreshes the list; cancelling an edit of an
                            // existing event leaves the list as drawn.
                            if (event == null)
                                mEventListView.notifyDatasetChanged();
                        }
                    });

            dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    eventDialogIsShowing = false;
                }
            });

            dialog.show();
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        getActivity().registerReceiver(mEventDeleteActionReciever, new IntentFilter(MyApp.INTENT_FILTER_EVENT_DELETED));
        getActivity().registerReceiver(mEventCurrentDateChangeListener, new IntentFilter(MyApp.INTENT_FILTER_CURRENT_DAY_CHANGED));
    }

    @Override
    public void onPause() {
        super.onPause();

        getActivity().unregisterReceiver(mEventDeleteActionReciever);
        getActivity().unregisterReceiver(mEventCurrentDateChangeListener);
    }

    @Override
    public void onEventClick(Event event, RectF eventRect) {
        showEventEditDialog(event);
    }

    @Override
    public void onEventNotClick(Calendar time) {
        // Cloned so the tapped time itself is not changed; a tap at 14:00 gives an event from
        // 14:00 to 15:00.
        Calendar endTime = (Calendar) time.clone();
        endTime.add(Calendar.HOUR, 1);

        // Built with a null first argument and an empty title. Its colour comes from
        // ohirgiVazifaRanginiOl, which is given a theme colour as its argument.
        Event event = new Event(null, "", time, endTime);
        event.setColor(mSql.ohirgiVazifaRanginiOl(getResources().getColor(R.color.themecolor_light_1)));
        showEventEditDialog(event);
    }

    @Override
    public void onEventLongPress(Event event, RectF eventRect) {

    }

    @Override
    public void onEventMoved(Event event, RectF eventRect) {
        // A moved event is saved immediately; the list and the task reminder are refreshed only if the save succeeds.
        if (mSql.vazifaniSaqla(event)){
            mEventListView.notifyDatasetChanged();
            VazifaJadvali.setDirty();
            new VazifalarniEslatish().scheduleNotification(getContext());
        }
    }

    @Override
    public void invalidateActionMenus(Context context, LinearLayout menuHolder) {
        // Clearing the holder leaves this tab with no action views of its own.
        menuHolder.removeAllViews();
    }

    @Override
    public List<Event> onDateChange(Calendar day) {
        // Queried each time the view needs a day's events, so the list shows the database state at
        // that moment.
        return mSql.vazifalarRoyhatiniOl(day);
    }
}
