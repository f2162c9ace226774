package com.galvanor.muslimakundaligi;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;

/**
 * Base of every page in ActivityMain's pager. mActivity is the hosting activity, set when the
 * fragment is attached.
 */
public class BaseFragment extends Fragment {

	protected FragmentActivity mActivity;

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		mActivity = (FragmentActivity) context;
	}
}
