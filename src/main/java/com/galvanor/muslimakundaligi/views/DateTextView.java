package com.galvanor.muslimakundaligi.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * Date label of the date bar: the Gregorian date on the first line and the Hijri date on the
 * second.
 */
public class DateTextView extends TextView {
	private String	mGregorianDate	= "";
	private String	mHijriDate		= "";

	public DateTextView(Context context) {
		super(context);
	}

	public DateTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setGregorianDate(String gregorianDate) {
		mGregorianDate = gregorianDate;
		updateText();
	}

	public void setHijriDate(String hijriDate) {
		mHijriDate = hijriDate;
		updateText();
	}

	private void updateText() {
		setText(mGregorianDate + "\n" + mHijriDate);
	}
}
