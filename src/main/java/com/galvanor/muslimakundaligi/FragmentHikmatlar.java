/*
 * Shows one quote at a time from a cursor that a LoaderManager loader delivers. Backward and
 * forward buttons step an index through the rows, and a share button sends the visible text.
 * onLoadFinished stores the cursor and resets the index to 0, and every load or button step calls
 * updateContent, which renders the row at the index as HTML with clickable web links. A broadcast
 * announcing downloaded quote content restarts the loader, so fresh rows arrive through
 * onLoadFinished and display starts again at the first quote.
 */
package com.galvanor.muslimakundaligi;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.galvanor.muslimakundaligi.controllers.UmumiyFunksiyalar;
import com.galvanor.muslimakundaligi.dao.DbQueries;
import com.galvanor.muslimakundaligi.dao.ObjectCursorWrapper;
import com.galvanor.muslimakundaligi.dao.models.Quote;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class FragmentHikmatlar  extends BaseFragment implements LoaderManager.LoaderCallbacks<ObjectCursorWrapper<Quote>> {
    private TextView mHikmatTextView;
    /**
     * Set only by onLoadFinished and null until the first load completes; until then the buttons
     * change the index but nothing is drawn.
     */
    private ObjectCursorWrapper<Quote> mCursor;

    /**
     * Zero-based row position in mCursor, clamped by the buttons at 0 below and at the last row
     * above.
     */
    private int mCurrentIndex;

    BroadcastReceiver mEventDownloadContentListener = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, final Intent intent) {
            mActivity.getSupportLoaderManager().restartLoader(LOADER_ID, null, FragmentHikmatlar.this);
        }
    };

    /**
     * Key of this loader in the activity's LoaderManager, shared by the init, restart and receiver
     * calls.
     */
    private int LOADER_ID = 456;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, final Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.fragment_hikmatlar, container, false);

        mHikmatTextView = (TextView) rootView.findViewById(R.id.hikmat);
        mHikmatTextView.setMovementMethod(new LinkMovementMethod());

        mActivity.registerReceiver(mEventDownloadContentListener, new IntentFilter(MyApp.INTENT_FILTER_QUOTE_CONTENT_DOWNLOADED));

        rootView.findViewById(R.id.backward).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mCurrentIndex = Math.max(0, mCurrentIndex - 1);
                updateContent();
            }
        });

        rootView.findViewById(R.id.forward).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With 5 rows the bound is 4, so forward at 4 stays at 4. On an empty cursor the
                // bound is -1, so moveToPosition fails and the text is left unchanged.
                mCurrentIndex = Math.min((mCursor != null?mCursor.getCount() - 1:0), mCurrentIndex + 1);
                updateContent();
            }
        });

        rootView.findViewById(R.id.hikmatlar_share).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                UmumiyFunksiyalar.shareWithFriends(getActivity(), mHikmatTextView.getText().toString(), false);
            }
        });

        // The loader belongs to the activity's manager and can outlive this view. A running one is
        // restarted so its results reach this fragment's callbacks; otherwise initLoader creates
        // the loader or reuses the existing one.
        Loader<Object> loader = mActivity.getSupportLoaderManager().getLoader(LOADER_ID);
        if (loader != null && loader.isStarted())
            mActivity.getSupportLoaderManager().restartLoader(LOADER_ID, null, this);
        else
            mActivity.getSupportLoaderManager().initLoader(LOADER_ID, null, this);

        return rootView;
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Paired with the registration in onCreateView.
        mActivity.unregisterReceiver(mEventDownloadContentListener);
    }

    @Override
    public Loader<ObjectCursorWrapper<Quote>> onCreateLoader(int id, Bundle args) {
        return DbQueries.getQuotesCursorLoader(mActivity);
    }

    @Override
    public void onLoadFinished(Loader<ObjectCursorWrapper<Quote>> loader, ObjectCursorWrapper<Quote> data) {
        mCursor = data;
        mCurrentIndex = 0;
        updateContent();
    }

    @Override
    public void onLoaderReset(Loader<ObjectCursorWrapper<Quote>> loader) {
    }

    private void updateContent(){
        if (mCursor != null && mCursor.moveToPosition(mCurrentIndex)){
            // Line separators are turned into <br> tags below because Html.fromHtml treats raw
            // newlines as plain whitespace.
            String ls = System.getProperty("line.separator");

            Quote quote = mCursor.getModel();
            String text = "<b>" + quote.getSubject() + "</b>";
            text += ls;
            text += quote.getText();

            // The cast relies on Html.fromHtml returning a SpannableStringBuilder, so link spans
            // can be added to the rendered text in place.
            SpannableStringBuilder spanBuilder = (SpannableStringBuilder)Html.fromHtml(text.replace(ls, "<br>"));

            // Extract hyperlinks
            Pattern pattern = Pattern.compile("\\b(https?)://[-a-zA-Z0-9+&@#/%?=~_|!:,.;]*[-a-zA-Z0-9+&@#/%=~_|]");
            // Matching runs on the rendered text, not the HTML, so match offsets line up with span
            // positions. The final character class leaves a trailing period or comma out of a
            // link.
            Matcher matcher = pattern.matcher(spanBuilder.toString());

            while (matcher.find()) {
                int start = matcher.start();
                int end = matcher.end();
                String url = matcher.group();

                spanBuilder.setSpan(new URLSpan(url), start, end, 0);
            }

            mHikmatTextView.setText(spanBuilder);
        }
    }

}
