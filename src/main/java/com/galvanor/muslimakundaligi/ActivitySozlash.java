/*
 * Builds the settings screen: the activity hosts a PreferenceFragment that reads and writes the
 * app's default SharedPreferences. The fragment fills three list preferences from enum constants,
 * storing each constant's name() and showing its getName label. It fills a fourth list from fixed
 * offset arrays. Tapping the location preference opens DialogLocationFinder, whose callbacks write
 * the zone and address back into the store. Every summary is drawn by setSummary: showSummaries
 * calls it once at creation, and a change listener calls it afterwards, from registration in
 * onCreate until removal in onDestroy.
 */
package com.galvanor.muslimakundaligi;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.location.Address;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;

import com.galvanor.muslimakundaligi.controllers.HisoblashUsullari;
import com.galvanor.muslimakundaligi.controllers.NamozJadvali;
import com.galvanor.muslimakundaligi.controllers.UmumiyFunksiyalar;
import com.galvanor.muslimakundaligi.controllers.YuqoriKengliklardagiMoslashishlar;
import com.galvanor.muslimakundaligi.controllers.YuridikUslublar;
import com.galvanor.muslimakundaligi.views.DialogLocationFinder;

import java.util.Arrays;
import java.util.TimeZone;

public class ActivitySozlash extends AppCompatActivity
{
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // Runs before the layout and title are loaded, so they are read only after the language
        // update.
        MyApp.updateCurrentLanguage();
        
        setContentView(R.layout.activity_sozlash);
        getSupportActionBar().setTitle(R.string.Sozlash);

        // The fragment is added only on first creation; after a recreation the fragment manager
        // restores the existing one, and adding again would stack a second copy in content_frame.
        if (savedInstanceState == null) {
            getFragmentManager().beginTransaction()
                    .add(R.id.content_frame, new SettingsFragment())
                    .commit();
        }
    }

    
    /**
     * Static so the framework can re-create it through its no-argument constructor after a
     * configuration change.
     */
    public static class SettingsFragment extends PreferenceFragment
    {
    
        /**
         * onAttach runs before onCreate, so mContext is set by the time onCreate and every later
         * method read it; newer platforms call this overload.
         */
        @Override
        public void onAttach(Context context) {
            super.onAttach(context);
            this.mContext = context;
        }
    
        // deprecated in API 23
        @Override
        public void onAttach(Activity activity) {
            // Older platforms call only this overload, so it stores the context as well.
            super.onAttach(activity);
            this.mContext = activity;
        }
    
        private Context mContext;
        private SharedPreferences mPrefs;
    
    
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.preferences_sozlash);
    
            // Parallel arrays: index i of the stored values matches index i of the labels, and
            // setSummary relies on this to map a stored value to its label.
            hijriyKunSurilishlari = new String[] {"avto", "-1", "0", "+1"};
            hijriyKunSurilishlariNames = new String[] {getString(R.string.avtomat), "-1", "0", "+1"};
            
            mPrefs = PreferenceManager.getDefaultSharedPreferences(mContext);
    
            // The dialog opens seeded with the current address and zone; its two callbacks write
            // back only the part the user accepts.
            findPreference(mContext.getString(R.string.PREF_LOKATSIYA_SHAHAR)).setOnPreferenceClickListener(new Preference.OnPreferenceClickListener()
            {
                @Override
                public boolean onPreferenceClick(final Preference preference) {
                    Address address = MyApp.getCurrentLocationAddress();
                    TimeZone timeZone = MyApp.getCurrentTimeZone();
        
                    DialogLocationFinder dialog = new DialogLocationFinder(mContext, address, timeZone, new DialogLocationFinder.OnLocationAcceptListener()
                    {
                        @Override
                        public void OnAcceptTimeZone(TimeZone timeZone) {
                            // Stores both the zone ID and its raw offset, then reschedules alarms
                            // so they follow the new zone.
                            mPrefs.edit()
                                .putString(getString(R.string.PREF_LOKATSIYA_VAQT_MINTAQASI), timeZone.getID())
                                .putInt(getString(R.string.PREF_LOKATSIYA_VAQT_MINTAQASI_OFFSET), timeZone.getRawOffset())
                                .apply();
                
                            MyApp.reScheduleAlarms();
                        }
            
                        @Override
                        public void OnAcceptAdress(Address address) {
                            // After the address is stored, redraws the location summary and the
                            // PREF_USLUB summary from the stored values.
                            MyApp.updateLocationPreferences(address, mPrefs);
                
                            setSummary(preference.getKey());
                            setSummary(mContext.getString(R.string.PREF_USLUB));
                        }
                    });
        
                    dialog.show();
        
                    // Returning true marks the click as handled.
                    return true;
                }
            });
            
            /**
             *  Hisoblash usullari
             */
            String[] uslublar = new String[HisoblashUsullari.values().length];
            // The stored value is the enum name() and the label is getName. setSummary turns the
            // stored string back with valueOf, so stored values must stay exact constant names. A
            // renamed constant would make valueOf throw for old stored values.
            String[] uslublarNames = new String[uslublar.length];
            for (int i=0; i<HisoblashUsullari.values().length; i++) {
                uslublar[i] = HisoblashUsullari.values()[i].name();
                uslublarNames[i] = HisoblashUsullari.values()[i].getName(mContext);
            }
            ((ListPreference)findPreference(mContext.getString(R.string.PREF_USLUB))).setEntries(uslublarNames);
            ((ListPreference)findPreference(mContext.getString(R.string.PREF_USLUB))).setEntryValues(uslublar);

            
            /**
             *  Asr vaqti hisob-kitobi
             */
            String[] asrUslublar = new String[YuridikUslublar.values().length];
            // Built the same way as the method list: constant names are stored and localized names
            // are shown.
            String[] asrUslublarNames = new String[asrUslublar.length];
            for (int i=0; i<YuridikUslublar.values().length; i++) {
                asrUslublar[i] = YuridikUslublar.values()[i].name();
                asrUslublarNames[i] = YuridikUslublar.values()[i].getName(mContext);
            }
            ((ListPreference)findPreference(mContext.getString(R.string.PREF_MAZHAB))).setEntries(asrUslublarNames);
            ((ListPreference)findPreference(mContext.getString(R.string.PREF_MAZHAB))).setEntryValues(asrUslublar);
    
            /**
             * Yuqori kenglik
             */
            String[] yuqoriKenglikUslublar = new String[YuqoriKengliklardagiMoslashishlar.values().length];
            // Same pattern for the third enum list.
            String[] yuqoriKenglikUslublarNames = new String[yuqoriKenglikUslublar.length];
            for (int i=0; i<YuqoriKengliklardagiMoslashishlar.values().length; i++) {
                yuqoriKenglikUslublar[i] = YuqoriKengliklardagiMoslashishlar.values()[i].name();
                yuqoriKenglikUslublarNames[i] = YuqoriKengliklardagiMoslashishlar.values()[i].getName(mContext);
            }
            ((ListPreference)findPreference(mContext.getString(R.string.PREF_MOSLASHISH_YUQORI_KENGLIK))).setEntries(yuqoriKenglikUslublarNames);
            ((ListPreference)findPreference(mContext.getString(R.string.PREF_MOSLASHISH_YUQORI_KENGLIK))).setEntryValues(yuqoriKenglikUslublar);
    
            /**
             *  hijriy kun surilishi
             */
            ((ListPreference)findPreference(mContext.getString(R.string.PREFS_HIJRIY_KUN_SURILISHI))).setEntries(hijriyKunSurilishlariNames);
            ((ListPreference)findPreference(mContext.getString(R.string.PREFS_HIJRIY_KUN_SURILISHI))).setEntryValues(hijriyKunSurilishlari);
    
    
            // A click hands off to UmumiyFunksiyalar.openSendToDeveloperIntent and reports the
            // click as handled.
            Preference pref = findPreference(mContext.getString(R.string.PREF_DASTURCHIGA_MUROJAT));
            pref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener()
            {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    UmumiyFunksiyalar.openSendToDeveloperIntent(mContext);
                    return true;
                }
            });
    
            // Initial summaries are drawn from the stored values before the listener exists; later
            // changes reach setSummary through the listener.
            showSummaries();
    
            // Any stored key change comes through here. Keys with no branch in setSummary are
            // ignored. Kept in a field: SharedPreferences holds its listeners only weakly.
            mPrefs.registerOnSharedPreferenceChangeListener(mPrefsListener = new SharedPreferences.OnSharedPreferenceChangeListener()
            {
                @Override
                public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
                    setSummary(key);
                    // A changed list (method, Asr rule, high latitudes, ...) moves the times.
                    if (findPreference(key) instanceof ListPreference)
                        MyApp.reScheduleAlarms();
                }
            });
        }

        /**
         * The same instance must be passed to unregister in onDestroy, or the store keeps calling
         * into a destroyed fragment.
         */
        private SharedPreferences.OnSharedPreferenceChangeListener mPrefsListener;

        @Override
        public void onDestroy() {
            // Unregistering stops change callbacks from reaching a fragment whose views are gone.
            mPrefs.unregisterOnSharedPreferenceChangeListener(mPrefsListener);
            super.onDestroy();
        }
    
        /**
         * Filled in onCreate; the labels need getString, so they cannot be built at field
         * initialisation.
         */
        String[] hijriyKunSurilishlari;
        String[] hijriyKunSurilishlariNames;
        
        /**
         * Draws the starting summary for each listed key. PREF_LOKATSIYA_TIL is not among them, so
         * its summary and icon change only after the value is written. It also calls
         * NamozJadvali.setDirty each time it runs.
         */
        private void showSummaries() {
            setSummary(mContext.getString(R.string.PREF_LOKATSIYA_SHAHAR));
            setSummary(mContext.getString(R.string.PREF_USLUB));
            setSummary(mContext.getString(R.string.PREF_MAZHAB));
            setSummary(mContext.getString(R.string.PREFS_HIJRIY_KUN_SURILISHI));
            setSummary(mContext.getString(R.string.PREF_MOSLASHISH_YUQORI_KENGLIK));
            
            setSummary(mContext.getString(R.string.PREF_VERSIYA));
    
            NamozJadvali.setDirty();
        }
    
        /**
         * Dispatches on the key and ignores keys with no branch. All three location keys rebuild
         * the single summary of the city preference, so a change to either zone key refreshes the
         * same text.
         */
        private void setSummary(String key) {
            if (key.equals(mContext.getString(R.string.PREF_LOKATSIYA_SHAHAR))
                || key.equals(mContext.getString(R.string.PREF_LOKATSIYA_VAQT_MINTAQASI_OFFSET))
                || key.equals(mContext.getString(R.string.PREF_LOKATSIYA_VAQT_MINTAQASI))) {
                
                // The text has the form "city, country", then "(latitude; longitude)", then the
                // zone name with its GMT offset. The coordinates are stored as long bit patterns
                // and read back with longBitsToDouble; a missing value reads 0L, which gives 0.0.
                // getRawOffset leaves out daylight saving, and the integer division by MyApp.HOUR
                // drops any fractional part.
                TimeZone timeZone = MyApp.getCurrentTimeZone();
                
                findPreference(mContext.getString(R.string.PREF_LOKATSIYA_SHAHAR))
                        .setSummary(mPrefs.getString(mContext.getString(R.string.PREF_LOKATSIYA_SHAHAR), "")
                                .concat(", ").concat(mPrefs.getString(mContext.getString(R.string.PREF_LOKATSIYA_MAMLAKAT), ""))
                                .concat("\n(").concat(mContext.getString(R.string.kenglik)).concat(": ")
                                    .concat(String.valueOf(java.lang.Double.longBitsToDouble(mPrefs.getLong(mContext.getString(R.string.PREF_LOKATSIYA_KENGLIK),
                                                                                                            0L)))).concat("; ")
                                        .concat(mContext.getString(R.string.uzunlik)).concat(": ")
                                    .concat(String.valueOf(java.lang.Double.longBitsToDouble(mPrefs.getLong(mContext.getString(R.string.PREF_LOKATSIYA_UZUNLIK),
                                                                                                            0L)))).concat(")")
                                .concat("\n")
                                .concat(timeZone.getDisplayName())
                                .concat(" (GMT " + String.valueOf(timeZone.getRawOffset() / MyApp.HOUR) + ")")
                        );
    
            }
            else if (key.equals(mContext.getString(R.string.PREF_LOKATSIYA_TIL))) {
                // The stored short code is looked up in TillarQisqa. Its index then picks the
                // label in Tillar and the icon in MyApp.FLAGS, so the three arrays must stay in
                // the same order. The stored code must appear in TillarQisqa, or the index is -1
                // and the array access throws.
                Resources res = mContext.getResources();
                int i = Arrays.asList(res.getStringArray(R.array.TillarQisqa)).indexOf(mPrefs.getString(key, ""));
                findPreference(key).setSummary(res.getStringArray(R.array.Tillar)[i]);
                findPreference(key).setIcon(MyApp.FLAGS[i]);
                
            }
            else if (key.equals(mContext.getString(R.string.PREF_USLUB))) {
                // The stored string must be a HisoblashUsullari constant name; valueOf throws
                // IllegalArgumentException for anything else.
                findPreference(key).setSummary(HisoblashUsullari.valueOf(mPrefs.getString(key, "")).getName(mContext));
            }
            else if (key.equals(mContext.getString(R.string.PREF_MAZHAB))) {
                findPreference(key).setSummary(YuridikUslublar.valueOf(mPrefs.getString(key, "")).getName(mContext));
            }
            else if (key.equals(mContext.getString(R.string.PREF_VERSIYA))) {
                try {
                    // The summary is the installed versionName. If the package lookup fails, the
                    // stack trace is printed and the summary is left as it was.
                    findPreference(key).setSummary(mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0).versionName);
                } catch (PackageManager.NameNotFoundException e) {
                    e.printStackTrace();
                }
            }
            else if (key.equals(mContext.getString(R.string.PREF_MOSLASHISH_YUQORI_KENGLIK))) {
                // The stored value must be a YuqoriKengliklardagiMoslashishlar constant name, as
                // valueOf requires.
                findPreference(key).setSummary(YuqoriKengliklardagiMoslashishlar.valueOf(mPrefs.getString(key, "")).getName(mContext));
            }
            else if (key.equals(mContext.getString(R.string.PREFS_HIJRIY_KUN_SURILISHI))) {
                // A missing value defaults to "avto", which is index 0 and shows the
                // R.string.avtomat label. A stored "+1" is index 3 and shows "+1".
                findPreference(key).setSummary(hijriyKunSurilishlariNames[Arrays.asList(hijriyKunSurilishlari).indexOf(mPrefs.getString(key, "avto"))]);                
            }
        }
    }
    
    /**
     * Each time the activity closes, it plays the top-in and bottom-out animation pair instead of
     * the default transition.
     */
    public void finish() {
        super.finish();
        
        overridePendingTransition(R.anim.activity_in_from_top, R.anim.activity_out_to_bottom);
    }
}
