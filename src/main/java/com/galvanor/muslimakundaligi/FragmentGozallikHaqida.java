/*
 * Shows, scrolls and shares the text that SQLiteYordamchi.kunMmalumotiniOl returns for a date with
 * selector 3. The date first comes from the fragment arguments. Later, while the fragment is
 * resumed, it comes from a day-change broadcast that replaces the date and reloads the text.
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

public class FragmentGozallikHaqida extends BaseFragment
{
    TextView mGozallikHaqidaView;
    private Calendar mCurrentDate;
    SQLiteYordamchi mSql;


    /**
     * It is registered only between onResume and onPause, so a day change broadcast while paused
     * is missed until another one arrives.
     */
    BroadcastReceiver mEventCurrentDateChangeListener = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent) {
            mCurrentDate = (Calendar) intent.getSerializableExtra(MyApp.MELODIY_KUN);

            updateContent();
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // The arguments must carry a Calendar under MyApp.MELODIY_KUN.
        mCurrentDate = (Calendar) getArguments().getSerializable(MyApp.MELODIY_KUN);
        mSql = new SQLiteYordamchi(getActivity());

        View rootView = inflater.inflate(R.layout.fragment_gozallik, container, false);

        mGozallikHaqidaView = (TextView) rootView.findViewById(R.id.gozallik_haqida);
        // Lets long text scroll inside the TextView.
        mGozallikHaqidaView.setMovementMethod(new ScrollingMovementMethod());

        /**
         * Send by all other apps
         */
        rootView.findViewById(R.id.gozallik_haqida_share).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                // Shares the text currently displayed, which is the text for the date last loaded.
                UmumiyFunksiyalar.shareWithFriends(getActivity(), mGozallikHaqidaView.getText().toString(), true);
            }
        });

        updateContent();

        return rootView;
    }

    private void updateContent() {
        // Selector 3 picks this screen's text for the day; FragmentFarzandTarbiyasi uses 2.
        mGozallikHaqidaView.setText(mSql.kunMmalumotiniOl(mCurrentDate, 3));
    }

    public void onResume() {
        super.onResume();

        // Registered here and unregistered in onPause, so the pair stays balanced across pauses.
        getActivity().registerReceiver(mEventCurrentDateChangeListener, new IntentFilter(MyApp.INTENT_FILTER_CURRENT_DAY_CHANGED));
    }

    public void onPause() {
        super.onPause();

        getActivity().unregisterReceiver(mEventCurrentDateChangeListener);
    }
}
