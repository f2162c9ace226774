/*
 * Shows one prayer's reminder settings as a row in a preference screen, and edits them in a dialog
 * when the row is tapped. init maps the row's own key to the five companion keys for the same
 * prayer. onBindView fills the row from SharedPreferences, and onPreferenceClick builds the dialog
 * from the same keys and defaults. Pressing OK writes all six values, notifyChanged rebinds the
 * row, and then MyApp.reScheduleAlarms is called. The dialog's play button previews the chosen
 * sound through a single MediaPlayer field, which is released when the dialog closes.
 */
package com.galvanor.muslimakundaligi.views;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.media.MediaPlayer;
import android.preference.Preference;
import android.text.method.DigitsKeyListener;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.galvanor.muslimakundaligi.MyApp;
import com.galvanor.muslimakundaligi.R;

public class PreferenceNamozEslatish extends Preference implements Preference.OnPreferenceClickListener {
    /**
     * Accepts digits only, with no sign and no decimal point, so both minute fields hold
     * non-negative whole numbers and the before/after spinner supplies the sign. One instance is
     * shared by both fields.
     */
    DigitsKeyListener mRaqamlar = new DigitsKeyListener(false, false);
    /**
     * Dialog title and row label, read from the namozNomi attribute; it stays null when no
     * attributes are given.
     */
    String mTitle;
    Context mContext;
    SharedPreferences mPrefs;
    /**
     * The sound preview player; it is null when nothing has been started or after stopIfPlaying
     * has released it.
     */
    MediaPlayer mPlayer;
    /**
     * Views of the row as last bound; onBindView reassigns them on every bind.
     */
    TextView mNamoz;
    CheckBox mEslat;
    TextView mDaqiqa;
    TextView mEslatmaOvozi;
    CheckBox mVibratsiya;
    CheckBox mTakroriyEslat;
    /**
     * keyEslat is this row's own preference key; init fills in the other keys for the same prayer.
     */
    String keyEslat;
    String keyDaqiqa;
    String keyEslatmaOvozi;
    String keyVibratsiya;
    String keyTakroriyEslat;
    String keyTakroriyEslatDaqiqa;

    public PreferenceNamozEslatish(Context context) {
        super(context);
        init(context, null);
    }

    public PreferenceNamozEslatish(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public PreferenceNamozEslatish(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs);
    }

    private void init(Context context, AttributeSet attrs) {
        mContext = context;

        // The row's key decides which prayer it stands for: it is compared with seven resource
        // strings, and the matching branch picks the five companion keys.
        keyEslat = getKey();
        if(keyEslat.equals(mContext.getString(R.string.PREF_ESLATISH_BOMDOD))) {
            keyDaqiqa = mContext.getString(R.string.PREF_SURILISH_BOMDOD);
            keyEslatmaOvozi = mContext.getString(R.string.PREF_MUSIQA_BOMDOD);
            keyTakroriyEslat = mContext.getString(R.string.PREF_TAKRORIY_ESLATMA_BOMDOD);
            keyTakroriyEslatDaqiqa = mContext.getString(R.string.PREF_TAKRORIY_ESLATMA_DAQIQA_BOMDOD);
            keyVibratsiya = mContext.getString(R.string.PREF_ESLATISH_VIBRATSIYA_BOMDOD);
        }
        else if(keyEslat.equals(mContext.getString(R.string.PREF_ESLATISH_ZUHO))) {
            keyDaqiqa = mContext.getString(R.string.PREF_SURILISH_ZUHO);
            keyEslatmaOvozi = mContext.getString(R.string.PREF_MUSIQA_ZUHO);
            keyTakroriyEslat = mContext.getString(R.string.PREF_TAKRORIY_ESLATMA_ZUHO);
            keyTakroriyEslatDaqiqa = mContext.getString(R.string.PREF_TAKRORIY_ESLATMA_DAQIQA_ZUHO);
            keyVibratsiya = mContext.getString(R.string.PREF_ESLATISH_VIBRATSIYA_ZUHO);
        }
        else if(keyEslat.equals(mContext.getString(R.string.PREF_ESLATISH_PESHIN))) {
            keyDaqiqa = mContext.getString(R.string.PREF_SURILISH_PESHIN);
            keyEslatmaOvozi = mContext.getString(R.string.PREF_MUSIQA_PESHIN);
            keyTakroriyEslat = mContext.getString(R.string.PREF_TAKRORIY_ESLATMA_PESHIN);
            keyTakroriyEslatDaqiqa = mContext.getString(R.string.PREF_TAKRORIY_ESLATMA_DAQIQA_PESHIN);
            keyVibratsiya = mContext.getString(R.string.PREF_ESLATISH_VIBRATSIYA_PESHIN);
        }
        else if(keyEslat.equals(mContext.getString(R.string.PREF_ESLATISH_ASR))) {
            keyDaqiqa = mContext.getString(R.string.PREF_SURILISH_ASR);
            keyEslatmaOvozi = mContext.getString(R.string.PREF_MUSIQA_ASR);
            keyTakroriyEslat = mContext.getString(R.string.PREF_TAKRORIY_ESLATMA_ASR);
            keyTakroriyEslatDaqiqa = mContext.getString(R.string.PREF_TAKRORIY_ESLATMA_DAQIQA_ASR);
            keyVibratsiya = mContext.getString(R.string.PREF_ESLATISH_VIBRATSIYA_ASR);
        }
        else if(keyEslat.equals(mContext.getString(R.string.PREF_ESLATISH_SHOM))) {
            keyDaqiqa = mContext.getString(R.string.PREF_SURILISH_SHOM);
            keyEslatmaOvozi = mContext.getString(R.string.PREF_MUSIQA_SHOM);
            keyTakroriyEslat = mContext.getString(R.string.PREF_TAKRORIY_ESLATMA_SHOM);
            keyTakroriyEslatDaqiqa = mContext.getString(R.string.PREF_TAKRORIY_ESLATMA_DAQIQA_SHOM);
            keyVibratsiya = mContext.getString(R.string.PREF_ESLATISH_VIBRATSIYA_SHOM);
        }
        else if(keyEslat.equals(mContext.getString(R.string.PREF_ESLATISH_XUFTON))) {
            keyDaqiqa = mContext.getString(R.string.PREF_SURILISH_XUFTON);
            keyEslatmaOvozi = mContext.getString(R.string.PREF_MUSIQA_XUFTON);
            keyTakroriyEslat = mContext.getString(R.string.PREF_TAKRORIY_ESLATMA_XUFTON);
            keyTakroriyEslatDaqiqa = mContext.getString(R.string.PREF_TAKRORIY_ESLATMA_DAQIQA_XUFTON);
            keyVibratsiya = mContext.getString(R.string.PREF_ESLATISH_VIBRATSIYA_XUFTON);
        }
        else if(keyEslat.equals(mContext.getString(R.string.PREF_ESLATISH_TAHAJJUD))) {
            keyDaqiqa = mContext.getString(R.string.PREF_SURILISH_TAHAJJUD);
            keyEslatmaOvozi = mContext.getString(R.string.PREF_MUSIQA_TAHAJJUD);
            keyTakroriyEslat = mContext.getString(R.string.PREF_TAKRORIY_ESLATMA_TAHAJJUD);
            keyTakroriyEslatDaqiqa = mContext.getString(R.string.PREF_TAKRORIY_ESLATMA_DAQIQA_TAHAJJUD);
            keyVibratsiya = mContext.getString(R.string.PREF_ESLATISH_VIBRATSIYA_TAHAJJUD);
        }

        if(attrs != null) {
            // Only the prayer name is read from the custom attributes; recycle returns the
            // TypedArray and must follow the last read.
            TypedArray a = mContext.obtainStyledAttributes(attrs, R.styleable.PreferenceNamozEslatma);
            mTitle = a.getString(R.styleable.PreferenceNamozEslatma_namozNomi);
            a.recycle();
        }

        // The row handles its own taps, which open the edit dialog in onPreferenceClick.
        setOnPreferenceClickListener(this);
    }

    @Override
    protected View onCreateView(ViewGroup parent) {
        // The row uses its own layout instead of the default preference layout; attaching is left
        // to the list, hence false.
        LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        return inflater.inflate(R.layout.preference_namoz_eslatma, parent, false);
    }

    @Override
    protected void onBindView(View view) {
        super.onBindView(view);
        // The list may hand this row a view that another reminder row created, so the views are
        // looked up in the view given. mPrefs is kept for onPreferenceClick: a row is bound
        // before it can be tapped.
        mNamoz = view.findViewById(R.id.title);
        mEslat = view.findViewById(R.id.eslat);
        mDaqiqa = view.findViewById(R.id.qoshimcha_daqiqa);
        mEslatmaOvozi = view.findViewById(R.id.eslatma_musiqasi);
        mTakroriyEslat = view.findViewById(R.id.takroriy_eslat);
        mPrefs = getSharedPreferences();
        mNamoz.setText(mTitle);
        // These defaults match those in onPreferenceClick (reminder and repeat on, offset 0, first
        // sound), so the row and the dialog agree before anything is saved.
        mEslat.setChecked(mPrefs.getBoolean(keyEslat, true));
        // Shows the signed offset as stored, e.g. -10 for ten minutes before, through the
        // QoshimchaDaqiqa format string.
        mDaqiqa.setText(String.format(mContext.getString(R.string.QoshimchaDaqiqa), mPrefs.getInt(keyDaqiqa, 0)));
        // The stored value is a position in the EslatmaMusiqalari array; the same position selects
        // the dialog spinner and the sound in MyApp.ESLATMA_MUSIQALARI.
        mEslatmaOvozi.setText(mContext.getResources().getStringArray(R.array.EslatmaMusiqalari)[mPrefs.getInt(keyEslatmaOvozi, 0)]);
        mTakroriyEslat.setChecked(mPrefs.getBoolean(keyTakroriyEslat, true));
    }

    @SuppressLint("InflateParams")
    @Override
    public boolean onPreferenceClick(Preference preference) {
        // Inflated with no parent because the dialog supplies the container, which is why the lint
        // warning is suppressed.
        View customView = LayoutInflater.from(mContext).inflate(R.layout.preference_namoz_eslatma_edit, null);
        final CheckBox eslat = customView.findViewById(R.id.eslat);
        // Each control starts from the stored value, read through mPrefs as set by the last bind.
        eslat.setChecked(mPrefs.getBoolean(keyEslat, true));
        final EditText qoshimchaDaqiqa = customView.findViewById(R.id.qoshimcha_daqiqa);
        // The field holds the size; the spinner below holds the sign.
        qoshimchaDaqiqa.setText(String.valueOf(Math.abs(mPrefs.getInt(keyDaqiqa, 0))));
        qoshimchaDaqiqa.setKeyListener(mRaqamlar);
        final Spinner oldinKeyin = customView.findViewById(R.id.oldin_keyin);
        // Position 0 means before and 1 means after. A stored -10 gives the field 10 with position
        // 0, while 0 or any positive value selects position 1.
        oldinKeyin.setSelection((mPrefs.getInt(keyDaqiqa, 0) < 0) ? 0 : 1);
        final CheckBox vibratsiya = customView.findViewById(R.id.vibratsiya);
        vibratsiya.setChecked(mPrefs.getBoolean(keyVibratsiya, false));
        final Spinner eslatmaMusiqasi = customView.findViewById(R.id.eslatma_musiqasi);
        eslatmaMusiqasi.setSelection(mPrefs.getInt(keyEslatmaOvozi, 0));
        final CheckBox takroriyEslat = customView.findViewById(R.id.takroriy_eslat);
        takroriyEslat.setChecked(mPrefs.getBoolean(keyTakroriyEslat, true));
        final EditText takroriyEslatishDaqiqa = customView.findViewById(R.id.takroriy_eslatish_daqiqa);
        takroriyEslatishDaqiqa.setText(String.valueOf(mPrefs.getInt(keyTakroriyEslatDaqiqa, 0)));
        takroriyEslatishDaqiqa.setKeyListener(mRaqamlar);

        // Play button click listener
        View.OnClickListener playButtonListener = new View.OnClickListener() {
            public void onClick(View v) {
                // The spinner position indexes the sound table directly; an entry of -1 has
                // nothing to play, so the button does nothing for it.
                int musiqa = MyApp.ESLATMA_MUSIQALARI[eslatmaMusiqasi.getSelectedItemPosition()];
                if(musiqa != -1)
                    startPlaying(musiqa);
            }
        };

        // Play button
        customView.findViewById(R.id.play).setOnClickListener(playButtonListener);

        // Enable or disable views according to eslatish checkbox
        eslat.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Turning the reminder off greys out the settings that depend on it; their values
                // are still saved on OK.
                qoshimchaDaqiqa.setEnabled(isChecked);
                oldinKeyin.setEnabled(isChecked);
                eslatmaMusiqasi.setEnabled(isChecked);
                takroriyEslat.setEnabled(isChecked);
                takroriyEslatishDaqiqa.setEnabled(isChecked);
            }
        });

        // Show alert dialog
        AlertDialog dialog = new AlertDialog.Builder(mContext)
                .setTitle(mTitle)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        try {
                            // All six values go into one editor. A failure before apply, such as
                            // an empty minutes field that makes Integer.valueOf throw, saves none
                            // of them and skips the reschedule, and the exception is only logged.
                            SharedPreferences.Editor editor = mPrefs.edit();
                            editor.putBoolean(keyEslat, eslat.isChecked());
                            // The digits are made negative when the spinner shows position 0: 15
                            // with position 0 is saved as -15, and with position 1 as 15.
                            editor.putInt(keyDaqiqa, Integer.valueOf(qoshimchaDaqiqa.getText().toString())
                                    * ((oldinKeyin.getSelectedItemPosition() == 0) ? -1 : 1));
                            editor.putBoolean(keyVibratsiya, vibratsiya.isChecked());
                            editor.putInt(keyEslatmaOvozi, eslatmaMusiqasi.getSelectedItemPosition());
                            editor.putBoolean(keyTakroriyEslat, takroriyEslat.isChecked());
                            editor.putInt(keyTakroriyEslatDaqiqa, Integer.valueOf(takroriyEslatishDaqiqa.getText().toString()));
                            // apply updates the in-memory preferences at once and writes to disk
                            // later, so reads made by the calls below already see the new values.
                            editor.apply();
                            // notifyChanged makes the list rebind this row, so onBindView shows
                            // the new values.
                            notifyChanged();
                            MyApp.reScheduleAlarms();
                        } catch (Exception e) {
                            Log.d("", e.toString());
                        }
                    }
                })
                .setNegativeButton(R.string.bekorQil, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // Do nothing
                    }
                }).create();
        // Zero spacing on every side around the custom layout.
        dialog.setView(customView, 0, 0, 0, 0);
        // Stops and releases the preview however the dialog closes, whether by OK, cancel or back.
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                stopIfPlaying();
            }
        });
        dialog.show();
        // Returning true marks the click as handled.
        return true;
    }

    private void startPlaying(int res) {
        // Stopping first keeps at most one player alive, so repeated presses restart the preview
        // instead of overlapping.
        stopIfPlaying();
        // create returns a player that is already prepared, so start can follow directly.
        mPlayer = MediaPlayer.create(getContext(), res);
        mPlayer.start();
    }

    private void stopIfPlaying() {
        // Stops playback and releases the player.
        if(mPlayer != null && mPlayer.isPlaying())
            mPlayer.stop();
        // Release also runs when playback has already ended, so a finished preview still frees its
        // player; null then marks that nothing is held.
        if(mPlayer != null) {
            mPlayer.release();
            mPlayer = null;
        }
    }
}
