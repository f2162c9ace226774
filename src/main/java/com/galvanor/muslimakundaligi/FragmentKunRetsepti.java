/*
 * Shows a day's text from SQLiteYordamchi.kunMmalumotiniOl for the date passed under
 * MyApp.MELODIY_KUN. It replaces that text when a day-change broadcast arrives while the fragment
 * is resumed. The share button sends whatever text is currently shown.
 */
package com.galvanor.muslimakundaligi;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.method.ScrollingMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.galvanor.muslimakundaligi.controllers.UmumiyFunksiyalar;
import com.galvanor.muslimakundaligi.dao.SQLiteYordamchi;

import java.util.Calendar;

public class FragmentKunRetsepti extends BaseFragment {
    TextView mKunRetseptiView;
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
        mCurrentDate = (Calendar)getArguments().getSerializable(MyApp.MELODIY_KUN);
        mSql = new SQLiteYordamchi(getActivity());

        View rootView = inflater.inflate(R.layout.fragment_kun_retsepti, container, false);
        mKunRetseptiView = (TextView)rootView.findViewById(R.id.kun_retsepti);
        // ScrollingMovementMethod lets the TextView scroll long text inside its own bounds.
        mKunRetseptiView.setMovementMethod(new ScrollingMovementMethod());

        rootView.findViewById(R.id.kun_retsepti_share).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                UmumiyFunksiyalar.shareWithFriends(getActivity(), mKunRetseptiView.getText().toString(), true);
            }
        });

        updateContent();
        return rootView;
    }

    private void updateContent(){
        // Called from onCreateView and from the receiver; the query runs again on each call with
        // the current mCurrentDate.
        mKunRetseptiView.setText(mSql.kunMmalumotiniOl(mCurrentDate, 1));
    }

    @Override
    public void onResume() {
        super.onResume();

        // Paired with unregistration in onPause, so date updates arrive only while the fragment is
        // resumed, and changes in between are not applied on return.
        getActivity().registerReceiver(mEventCurrentDateChangeListener, new IntentFilter(MyApp.INTENT_FILTER_CURRENT_DAY_CHANGED));
    }

    @Override
    public void onPause() {
        super.onPause();

        getActivity().unregisterReceiver(mEventCurrentDateChangeListener);

    }
}
