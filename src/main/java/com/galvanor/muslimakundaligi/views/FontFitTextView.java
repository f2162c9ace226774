/*
 * A TextView that, after it is first measured, sets its text size in pixels to seven tenths of its
 * measured height and appends one full-width space to its text.
 */
package com.galvanor.muslimakundaligi.views;

import android.content.Context;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.TextView;

public class FontFitTextView extends TextView {
	private float		mDefaultTextSize;
	private Paint		mTestPaint;
	/**
	 * Makes refitText act only once, so later measures and size changes keep the first size it
	 * computed.
	 */
	private boolean		mMeasured				= false;
	final String		DOUBLE_BYTE_SPACE		= "\u3000";

	public FontFitTextView(Context context) {
		super(context);
		this.initialize();
	}

	public FontFitTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.initialize();
	}

	private void initialize() {
		mTestPaint = new Paint();
		mTestPaint.set(this.getPaint());
		mDefaultTextSize = getTextSize();
	}

	private void refitText() {
		if (!mMeasured) {
			// Integer math truncates: a measured height of 45 gives 45 * 7 / 10 = 31 px.
			int textSize = getMeasuredHeight() * 7 / 10;
			this.append(DOUBLE_BYTE_SPACE);
			this.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
			mMeasured = true;
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		refitText();
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		if (w != oldw || h != oldh)
			refitText();
	}

}
