/*
 * Shows an AlertDialog that edits one calendar Event: the name, the colour, the start and end
 * times, and the repeat settings. The constructor clones the event into a working copy, fills the
 * widgets from that copy, and then wires listeners that write each edit back into the copy.
 * Pressing OK copies the working values onto the original event and passes it to
 * OnEditEventListener.onEdit, while the delete button in the title hands the original to
 * SQLiteYordamchi and sends a broadcast. A ViewFlipper switches between the form page and a
 * colour-picker page, and a shared animation state blocks a flip while another is still running.
 * Callers construct the dialog, may chain setOnDismissListener, and then call show.
 */
package com.galvanor.muslimakundaligi.views;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.galvanor.muslimakundaligi.MyApp;
import com.galvanor.muslimakundaligi.R;
import com.galvanor.muslimakundaligi.dao.SQLiteYordamchi;
import com.galvanor.muslimakundaligi.models.Event;

import java.util.Calendar;

public class DialogEventEdit {
    final Context mContext;
    AlertDialog mDialog;

    ViewFlipper mFlipper;

    /**
     * Optional callback; both dialog buttons check it for null before calling it.
     */
    OnEditEventListener mEditEvetListener;

    /**
     * The caller's event, left untouched until OK is pressed; it is also the object handed to
     * vazifaniOchir on delete.
     */
    Event mOriginalEvent;
    /**
     * Working clone that every edit writes into, so Cancel can drop the changes by simply not
     * copying them back.
     */
    Event mEvent;

    SQLiteYordamchi sql;

    TextView mDateView;
    EditText mTitleView;
    CircleView mColorCircleView;
    TimePicker mStartTimePicker;
    TimePicker mEndTimePicker;

    ImageButton mColorPickButton;
    ColorPicker mColorPicker;
    /**
     * Gap between start and end kept so that moving the start time shifts the end by the same
     * amount; it is recomputed whenever the end picker changes.
     */
    int mDurationInMinutes;

    CheckBox mTakroriy;
    Spinner mTakrorlashTuru;
    LinearLayout mHaftaKunlari;

    CheckBox mDushanba;
    CheckBox mSeshanba;
    CheckBox mChorshanba;
    CheckBox mPayshanba;
    CheckBox mJuma;
    CheckBox mShanba;
    CheckBox mYakshanba;

    /**
     * Set by mAnimationListener and read by both flip buttons, so a tap during a slide is ignored.
     */
    FlipperAnimationStates mFlipperState = FlipperAnimationStates.IDLE;

    Animation.AnimationListener mAnimationListener;

    public DialogEventEdit(final Context context, final Event event, OnEditEventListener editEvetListener) {
        View v = LayoutInflater.from(context).inflate(R.layout.dialog_event_edit, null);

        View windowTitle = LayoutInflater.from(context).inflate(R.layout.dialog_event_title, null);

        mContext = context;
        mEditEvetListener = editEvetListener;
        mOriginalEvent = event;
        mEvent = event.clone();

        sql = new SQLiteYordamchi(context);

        // Needs only mEvent, so it can run before any view is looked up.
        calculateDuationInMinutes();

        mDateView = (TextView) v.findViewById(R.id.date);

        mTitleView = (EditText) v.findViewById(R.id.title);

        mColorCircleView = (CircleView) v.findViewById(R.id.colorpicker);

        mStartTimePicker = (TimePicker) v.findViewById(R.id.startTime);
        mEndTimePicker = (TimePicker) v.findViewById(R.id.endTime);

        mFlipper = (ViewFlipper) v.findViewById(R.id.page_flipper);
        mColorPickButton = (ImageButton) v.findViewById(R.id.color_pick_ok);
        mColorPicker = (ColorPicker) v.findViewById(R.id.color_picker);

        mTakroriy = (CheckBox) v.findViewById(R.id.takroriy);
        mTakroriy.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                setVisibilityTakroriyEslatish();
            }
        });
        mTakrorlashTuru = (Spinner) v.findViewById(R.id.takrorlash_turi);
        mTakrorlashTuru.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
                setVisibilityTakroriyEslatish();
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });
        mHaftaKunlari = (LinearLayout) v.findViewById(R.id.week_days);

        mDushanba = (CheckBox) v.findViewById(R.id.dushanba);
        mSeshanba = (CheckBox) v.findViewById(R.id.seshanba);
        mChorshanba = (CheckBox) v.findViewById(R.id.chorshanba);
        mPayshanba = (CheckBox) v.findViewById(R.id.payshanba);
        mJuma = (CheckBox) v.findViewById(R.id.juma);
        mShanba = (CheckBox) v.findViewById(R.id.shanba);
        mYakshanba = (CheckBox) v.findViewById(R.id.yakshanba);

        // The array is read Monday first and must hold at least seven entries, one per day
        // checkbox.
        String[] haftaKunlariQisqa = mContext.getResources().getStringArray(R.array.HaftaKunlariQisqa_2);
        mDushanba.setText(haftaKunlariQisqa[0]);
        mSeshanba.setText(haftaKunlariQisqa[1]);
        mChorshanba.setText(haftaKunlariQisqa[2]);
        mPayshanba.setText(haftaKunlariQisqa[3]);
        mJuma.setText(haftaKunlariQisqa[4]);
        mShanba.setText(haftaKunlariQisqa[5]);
        mYakshanba.setText(haftaKunlariQisqa[6]);

        // The time pickers are filled here, before their listeners are attached further down, so
        // this first fill does not run the duration and minimum-end logic.
        updateCircleViewColor();
        updateStartTime();
        updateEndTime();
        updateRepaatViews();
        setVisibilityTakroriyEslatish();

        mAnimationListener = new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {
                mFlipperState = FlipperAnimationStates.RUNNING;
            }

            @Override
            public void onAnimationRepeat(Animation animation) {}

            @Override
            public void onAnimationEnd(Animation animation) {
                mFlipperState = FlipperAnimationStates.IDLE;
            }
        };

        mTitleView.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                mEvent.setName(s.toString());
            }
        });

        mColorCircleView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (mFlipperState != FlipperAnimationStates.RUNNING) {
                    mFlipper.setInAnimation(mContext, R.anim.in_from_right);
                    mFlipper.setOutAnimation(mContext, R.anim.out_to_left);
                    // setInAnimation(Context, int) loads a new Animation object on each call, so
                    // the listener has to be attached again every time or the state would stay
                    // IDLE.
                    mFlipper.getInAnimation().setAnimationListener(mAnimationListener);
                    mFlipper.showNext();
                }
            }
        });
        mColorPickButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (mFlipperState != FlipperAnimationStates.RUNNING) {
                    mFlipper.setInAnimation(mContext, R.anim.in_from_left);
                    mFlipper.setOutAnimation(mContext, R.anim.out_to_right);
                    mFlipper.getInAnimation().setAnimationListener(mAnimationListener);
                    mFlipper.showPrevious();
                }
            }
        });
        mColorPicker.setOnNewColorChangeListener(new ColorPicker.OnNewColorChangeListener() {

            @Override
            public void onChange(int newColor) {
                mEvent.setColor(newColor);
                updateCircleViewColor();
            }
        });
        mStartTimePicker.setOnTimeChangedListener(new android.widget.TimePicker.OnTimeChangedListener() {

            @Override
            public void onTimeChanged(android.widget.TimePicker view, int hourOfDay, int minute) {
                // The new hour and minute are written straight into the Calendar returned by
                // getStartTime, with no setter call, and the date part stays as it was.
                Calendar startTime = mEvent.getStartTime();
                startTime.set(Calendar.HOUR_OF_DAY, hourOfDay);
                startTime.set(Calendar.MINUTE, minute);

                Calendar endTime = mEvent.getEndTime();
                // The end is rebuilt from the start plus the stored duration, so the event keeps
                // its length; with a 90-minute duration, moving the start to 9:15 sets the end to
                // 10:45.
                endTime.setTimeInMillis(startTime.getTimeInMillis());
                endTime.add(Calendar.MINUTE, mDurationInMinutes);

                updateEndTime();
            }
        });
        mEndTimePicker.setOnTimeChangedListener(new android.widget.TimePicker.OnTimeChangedListener() {

            @Override
            public void onTimeChanged(android.widget.TimePicker view, int hourOfDay, int minute) {
                Calendar endTime = mEvent.getEndTime();
                // The choice is first tried on a separate Calendar that keeps the end's date, so
                // the clamp below can replace it before the event's end time is changed.
                Calendar calendar = Calendar.getInstance();
                calendar.setTimeInMillis(endTime.getTimeInMillis());
                calendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
                calendar.set(Calendar.MINUTE, minute);

                Calendar minEndTime = Calendar.getInstance();
                minEndTime.setTimeInMillis(mEvent.getStartTime().getTimeInMillis());
                minEndTime.add(Calendar.MINUTE, 30);

                // If the picked end falls before start plus 30 minutes, the minimum is used
                // instead; with a start of 10:00, picking 10:10 gives an end of 10:30.
                if (minEndTime.getTimeInMillis() > calendar.getTimeInMillis()) {
                    calendar = minEndTime;
                }

                endTime.setTimeInMillis(calendar.getTimeInMillis());
                int endHour = calendar.get(Calendar.HOUR_OF_DAY);
                int endMinute = calendar.get(Calendar.MINUTE);
                // The picker is reset to the value actually stored, so that after a clamp it shows
                // the corrected time.
                view.setCurrentHour(endHour);
                // The end time is kept at least 30 minutes after the start time
                view.setCurrentMinute(endMinute);

                // The new gap becomes the duration that later start-time changes will keep.
                calculateDuationInMinutes();
            }
        });

        // The header is built from the original event's start date and is not refreshed when the
        // start picker changes.
        Calendar date = event.getStartTime();
        Resources resource = context.getResources();
        // DAY_OF_WEEK starts at 1 (Sunday) and HaftaKunlari at Monday, so (DAY_OF_WEEK + 5) % 7
        // gives the HaftaKunlari index. MONTH already starts at 0.
        mDateView.setText(String.format(resource.getString(R.string.sana_formati_hafta_kuni),
                resource.getStringArray(R.array.HaftaKunlari)[(date.get(Calendar.DAY_OF_WEEK) + 5) % 7],
                String.valueOf(date.get(Calendar.DAY_OF_MONTH)),
                resource.getStringArray(R.array.MelodiyOylar)[date.get(Calendar.MONTH)],
                String.valueOf(date.get(Calendar.YEAR))));
        // This runs after the TextWatcher is attached, so it also writes the same name into
        // mEvent.
        mTitleView.setText(event.getName());
        mColorPicker.setColor(event.getColor());

        // The delete button is shown only when the event's id is non-null.
        windowTitle.findViewById(R.id.deleteEvent).setVisibility(mEvent.getId() != null ? View.VISIBLE : View.GONE);
        windowTitle.findViewById(R.id.deleteEvent).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The original event is deleted immediately, with no confirmation and without
                // going through OnEditEventListener; other screens find out through the broadcast.
                sql.vazifaniOchir(mOriginalEvent);
                mDialog.cancel();
                mContext.sendBroadcast(new Intent(MyApp.INTENT_FILTER_EVENT_DELETED));
            }
        });

        mDialog = new AlertDialog.Builder(context)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Name, colour and times come from the working copy, which the listeners
                        // keep current.
                        mOriginalEvent.setColor(mEvent.getColor());
                        mOriginalEvent.setName(mEvent.getName());
                        // These calls pass the copy's Calendar objects themselves, not fresh
                        // instances.
                        mOriginalEvent.setStartTime(mEvent.getStartTime());
                        mOriginalEvent.setEndTime(mEvent.getEndTime());
                        // The repeat settings never go through mEvent, so they are read straight
                        // from the widgets; the spinner position is stored as the repeat type.
                        mOriginalEvent.setRepeat(mTakroriy.isChecked());
                        mOriginalEvent.setRepeatType(mTakrorlashTuru.getSelectedItemPosition());
                        mOriginalEvent.setMonday(mDushanba.isChecked());
                        mOriginalEvent.setTuesday(mSeshanba.isChecked());
                        mOriginalEvent.setWednesday(mChorshanba.isChecked());
                        mOriginalEvent.setThursday(mPayshanba.isChecked());
                        mOriginalEvent.setFriday(mJuma.isChecked());
                        mOriginalEvent.setSaturday(mShanba.isChecked());
                        mOriginalEvent.setSunday(mYakshanba.isChecked());

                        if (mEditEvetListener != null) {
                            mEditEvetListener.onEdit(mOriginalEvent);
                        }
                    }
                }).setNegativeButton(R.string.bekorQil, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The original is passed unchanged; any edits in mEvent are thrown away.
                        if (mEditEvetListener != null) {
                            mEditEvetListener.onCancel(mOriginalEvent);
                        }
                    }
                }).setCustomTitle(windowTitle)
                .create();

        // The form is attached after create(), as the content view of the built dialog.
        mDialog.setView(v);
    }

    // *-*********
    // *--State--*
    // *-*********

    private enum FlipperAnimationStates {
        IDLE, // When animation aren't running
        RUNNING // When animation are running
    }

    // *-***********
    // *--Methods--*
    // *-***********

    private void updateCircleViewColor() {
        // Fill and stroke both use the event colour, and invalidate forces a redraw so a new
        // colour from the picker shows at once.
        mColorCircleView.setFillColor(mEvent.getColor());
        mColorCircleView.setStrokeColor(mEvent.getColor());
        mColorCircleView.invalidate();
    }

    private void updateStartTime() {
        mStartTimePicker.setCurrentHour(mEvent.getStartTime().get(Calendar.HOUR_OF_DAY));
        mStartTimePicker.setCurrentMinute(mEvent.getStartTime().get(Calendar.MINUTE));
    }

    private void updateEndTime() {
        mEndTimePicker.setCurrentHour(mEvent.getEndTime().get(Calendar.HOUR_OF_DAY));
        mEndTimePicker.setCurrentMinute(mEvent.getEndTime().get(Calendar.MINUTE));
    }

    /**
     * Mirrors mEvent's repeat fields onto the widgets; setting the checkbox and spinner selection
     * can fire their listeners, which only refresh visibility.
     */
    private void updateRepaatViews() {
        mTakroriy.setChecked(mEvent.isRepeat());
        // The repeat type is used directly as a spinner position, so the spinner entries must
        // follow the order of the repeat-type values.
        mTakrorlashTuru.setSelection(mEvent.getRepeatType());
        mDushanba.setChecked(mEvent.isMonday());
        mSeshanba.setChecked(mEvent.isTuesday());
        mChorshanba.setChecked(mEvent.isWednesday());
        mPayshanba.setChecked(mEvent.isThursday());
        mJuma.setChecked(mEvent.isFriday());
        mShanba.setChecked(mEvent.isSaturday());
        mYakshanba.setChecked(mEvent.isSunday());
    }

    private void calculateDuationInMinutes() {
        // The cast to int applies to the millisecond difference before the division by
        // MyApp.MINUTE.
        mDurationInMinutes = (int) (mEvent.getEndTime().getTimeInMillis() - mEvent.getStartTime().getTimeInMillis()) / MyApp.MINUTE;
    }

    /**
     * The repeat-type spinner stays INVISIBLE so it keeps its space, while the week-day row uses
     * GONE and collapses.
     */
    private void setVisibilityTakroriyEslatish() {
        mTakrorlashTuru.setVisibility(mTakroriy.isChecked() ? View.VISIBLE : View.INVISIBLE);
        // The week-day checkboxes appear only when repeat is checked and the spinner position
        // equals Event.REPEAT_WEEK_DAYS; this runs on every checkbox or spinner change.
        mHaftaKunlari.setVisibility(
        // If week days shouldn't be visible
                (!mTakroriy.isChecked() || (mTakrorlashTuru.getSelectedItemPosition() != Event.REPEAT_WEEK_DAYS)) ? View.GONE
                        : View.VISIBLE
                );
    }

    // *-*****************
    // *--OnEditListener--*
    // *-*****************

    public interface OnEditEventListener {

        /**
         * Receives the original event after OK has copied the edited values onto it; saving is
         * left to the implementer.
         */
        public void onEdit(Event event);

        /**
         * Receives the original event, unchanged, after the Cancel button is pressed.
         */
        public void onCancel(Event event);
    }

    // *-***********
    // *--Methods--*
    // *-***********

    public DialogEventEdit setOnDismissListener(DialogInterface.OnDismissListener onDismissListener) {
    	// Returns this so the call can be chained between the constructor and show().
    	mDialog.setOnDismissListener(onDismissListener);
    	return this;
    }

    public void show() {
    	// Everything was built in the constructor, so show only displays the existing dialog, and
    	// each call reuses the same widgets and working copy.
    	mDialog.show();
    }
}
