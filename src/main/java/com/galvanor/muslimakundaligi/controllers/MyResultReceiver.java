/*
 * Passes results delivered to this ResultReceiver on to a MyReceiver callback, together with a
 * request code stored beforehand. Results are posted through the given Handler when one is set,
 * and dropped while no receiver is attached.
 */
package com.galvanor.muslimakundaligi.controllers;

import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;

public class MyResultReceiver extends ResultReceiver {
	private MyReceiver mReceiver;
	/**
	 * Returned unchanged with every result; it is 0 until setRequestCode is called.
	 */
	private int mRequestCode;

	public MyResultReceiver(Handler handler) {
		super(handler);	
	}
	
	public void setReceiver(MyReceiver receiver) {
		mReceiver = receiver;
	}
	public void setRequestCode(int requestCode) {
		mRequestCode = requestCode;
	}

	@Override
	protected void onReceiveResult(int resultCode, Bundle resultData) {
		if (mReceiver != null) {
			mReceiver.onReceiveResult(mRequestCode, resultCode, resultData);
		}
	}

	public interface MyReceiver {
		public void onReceiveResult(int requestCode, int resultCode,
				Bundle resultData);
	}

}
