/*
 * A Chronometer whose text is rewritten by its own tick listener. At most once per MyApp.SECOND of
 * wall-clock time, the listener formats the time since the base with MyApp.TIME_FORMAT. Every
 * constructor installs this listener, so a later call to setOnChronometerTickListener replaces
 * this formatting.
 */
package com.galvanor.muslimakundaligi.views;

import android.content.Context;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.widget.Chronometer;

import com.galvanor.muslimakundaligi.MyApp;

import java.util.Calendar;

public class FormattedChronometer extends Chronometer {
	/*
	 * this calendar instance needed to re-use it inside listener
	 */
	private Calendar	now	= Calendar.getInstance();
	/**
	 * Replaced with a new instance on each tick, then reused to hold the elapsed time for
	 * formatting.
	 */
	private Calendar	tempTime;

	private OnChronometerTickListener	mOnChronometerTickListener	= new OnChronometerTickListener() {

																		@Override
																		public void onChronometerTick(
																				Chronometer chronometer) {
																			tempTime = Calendar
																					.getInstance();
																			// Throttle: the text is only rewritten once at least
																			// MyApp.SECOND has passed since the last rewrite
																			// recorded in now.
																			if (tempTime
																					.getTimeInMillis()
																					- now.getTimeInMillis() >= MyApp.SECOND) {
																				now.setTimeInMillis(tempTime
																						.getTimeInMillis());
																				// clear() drops the fields of the current time
																				// before the elapsed value is stored.
																				tempTime.clear();
																				// The base is on the elapsedRealtime clock. The
																				// zone offset is taken off so that the time of
																				// day formatted is the time elapsed.
																				long elapsed = SystemClock.elapsedRealtime() - getBase();
																				// Example: with 65 s elapsed and a zone offset of +5
																				// h, the stored value is 65000 - 18000000 ms. The
																				// formatter adds the same offset back, so an
																				// hour-minute-second pattern shows 00:01:05.
																				tempTime.setTimeInMillis(elapsed
																						- MyApp.TIME_FORMAT.getTimeZone().getOffset(elapsed));
																				chronometer
																						.setText(MyApp.TIME_FORMAT.format(tempTime
																								.getTime()));
																			}
																		}
																	};

	public FormattedChronometer(Context context) {
		super(context);
		setOnChronometerTickListener(mOnChronometerTickListener);
	}

	public FormattedChronometer(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOnChronometerTickListener(mOnChronometerTickListener);
	}

	public FormattedChronometer(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
		setOnChronometerTickListener(mOnChronometerTickListener);
	}

}
