/*
 * Keeps one editable note per date, stored through SQLiteYordamchi, and switches between a
 * read-only preview and an edit field. The edit button flips mPreviewMode: leaving edit mode saves
 * the field for the current date and hides the keyboard, and entering it opens the keyboard on the
 * field. updateContent reloads the stored text into both views and applies the mode. A day-change
 * broadcast received while resumed swaps the date and reloads, so text not yet saved in the field
 * is replaced by the stored note for the new date.
 */
package com.galvanor.muslimakundaligi;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import com.galvanor.muslimakundaligi.controllers.UmumiyFunksiyalar;
import com.galvanor.muslimakundaligi.dao.SQLiteYordamchi;

import java.util.Calendar;

public class FragmentHaridZarurati extends BaseFragment
{
    TextView mHaridZaruratiTextView;
    EditText mHaridZaruratiEditTextView;
    ImageButton mEditButton;
    /**
     * Starts in preview, so the stored text is shown read-only until the button is pressed.
     */
    boolean mPreviewMode = true;
    private Calendar mCurrentDate;
    SQLiteYordamchi mSql;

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
        mCurrentDate = (Calendar) getArguments().getSerializable(MyApp.MELODIY_KUN);
        mSql = new SQLiteYordamchi(getActivity());

        View rootView = inflater.inflate(R.layout.fragment_harid_zarurati, container, false);

        mHaridZaruratiTextView = (TextView) rootView.findViewById(R.id.harid_zarurati_preview);
        mHaridZaruratiEditTextView = (EditText) rootView.findViewById(R.id.harid_zarurati);

        rootView.findViewById(R.id.harid_zarurati_share).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Reads the edit field. updateContent puts the same text in both views, so in
                // preview this is the stored note.
                UmumiyFunksiyalar.shareWithFriends(getActivity(), mHaridZaruratiEditTextView.getText().toString(), false);
            }
        });

        mEditButton = (ImageButton) rootView.findViewById(R.id.edit_button);
        mEditButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // When this flip lands on preview, the user was editing, so the field's text is
                // saved.
                mPreviewMode = !mPreviewMode;

                InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                if (mPreviewMode) {
                    // Saving must happen before updateContent, which reloads from mSql. In the
                    // other order, the edits would be replaced by the old stored text before they
                    // were saved.
                    mSql.haridZaruratiniSaqla(mCurrentDate, mHaridZaruratiEditTextView.getText().toString());
                    imm.hideSoftInputFromWindow(mHaridZaruratiEditTextView.getApplicationWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                }

                updateContent();
                // The keyboard opens for the field once updateContent has shown and focused it.
                if (!mPreviewMode)
                    imm.showSoftInput(mHaridZaruratiEditTextView, InputMethodManager.SHOW_IMPLICIT);
            }
        });

        updateContent();

        return rootView;
    }

    private void updateContent() {
        // The same stored text goes into both views, so switching modes never shows two different
        // versions.
        String matn = mSql.haridZaruratiniOl(mCurrentDate);

        mHaridZaruratiEditTextView.setText(matn);
        mHaridZaruratiTextView.setText(matn);

        mHaridZaruratiEditTextView.setVisibility(mPreviewMode ? View.GONE : View.VISIBLE);
        mHaridZaruratiTextView.setVisibility(mPreviewMode ? View.VISIBLE : View.GONE);

        // The icon shows the action the button will take next: the edit icon in preview, the
        // checked icon while editing.
        mEditButton.setImageDrawable(getActivity().getResources().getDrawable(mPreviewMode ? R.drawable.edit_64 : R.drawable.checked_64));

        if (!mPreviewMode) {
            mHaridZaruratiEditTextView.requestFocus();
            // Focus and a cursor at the end let typing continue after the existing text.
            mHaridZaruratiEditTextView.setSelection(mHaridZaruratiEditTextView.length());
        }
        else {
            // Clearing focus in preview keeps the hidden field from holding input focus.
            mHaridZaruratiEditTextView.clearFocus();
        }
    }

    public void onResume() {
        super.onResume();

        // Paired with the unregister in onPause, so the receiver is registered exactly once while
        // the fragment is visible.
        getActivity().registerReceiver(mEventCurrentDateChangeListener, new IntentFilter(MyApp.INTENT_FILTER_CURRENT_DAY_CHANGED));
    }

    public void onPause() {
        super.onPause();

        getActivity().unregisterReceiver(mEventCurrentDateChangeListener);
    }
}
