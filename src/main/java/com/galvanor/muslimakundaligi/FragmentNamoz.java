/*
 * Shows one day's list of timed rows taken from a schedule built for the current date. Each row
 * has a checkbox stored in SQLite, a reminder icon and, on one row, a blinking countdown; there
 * are also a location and time-zone picker and share buttons. onCreateView reads the date
 * arguments and wires the views. onResume fills the city label, the text and the list, then
 * registers three receivers that onPause removes. The date-change receiver replaces the date and
 * rebuilds everything, the minute tick moves the countdown, and the other receiver only redraws
 * rows so checkbox states are re-read.
 */
package com.galvanor.muslimakundaligi;

import android.animation.ArgbEvaluator;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.location.Address;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.galvanor.muslimakundaligi.controllers.NamozJadvali;
import com.galvanor.muslimakundaligi.controllers.UmumiyFunksiyalar;
import com.galvanor.muslimakundaligi.controllers.ext.Ext_HijriCalendar;
import com.galvanor.muslimakundaligi.dao.SQLiteYordamchi;
import com.galvanor.muslimakundaligi.views.DialogLocationFinder;
import com.galvanor.muslimakundaligi.views.PagerSlidingTabStrip;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.TimeZone;

public class FragmentNamoz extends BaseFragment implements PagerSlidingTabStrip.SlidingFragment {
	TextView mShaharText;
	TextView mKunDuosi;
	SharedPreferences mPrefs;
	NamozJadvali mJadval;
	NamozVaqtlariAdapter mAdapter;
	SQLiteYordamchi mSql;
	ListView mList;
	Calendar mCurrentDate;
	Ext_HijriCalendar mCurrentHicriCalendar;
	ValueAnimator mColorBlinkAnim;
	/**
	 * ACTION_TIME_TICK is sent by the system once a minute and only reaches receivers registered
	 * in code, which is why it is registered in onResume rather than in the manifest.
	 */
	IntentFilter timeChangeIntentFilter = new IntentFilter(Intent.ACTION_TIME_TICK);
	IntentFilter prayerCheckerFilter = new IntentFilter(MyApp.NAMOZ_OQILDI);
	
	/**
	 * Takes the new Gregorian and hijri dates from the broadcast extras, then rebuilds the text
	 * and replaces the adapter with a fresh one for that date.
	 */
	BroadcastReceiver mEventCurrentDateChangeListener = new BroadcastReceiver() {
		
		@Override
		public void onReceive(Context context, Intent intent) {
			mCurrentDate = (Calendar) intent.getSerializableExtra(MyApp.MELODIY_KUN);
			mCurrentHicriCalendar = (Ext_HijriCalendar) intent.getSerializableExtra(MyApp.HIJRIY_KUN);
			updateContent();
			updateAdapter();
		}
	};
	
	/**
	 * invalidateViews makes getView run again for every visible row, so each checkbox reloads its
	 * state from SQLite.
	 */
	BroadcastReceiver mPrayerChecker = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			mList.invalidateViews();
		}
	};
	
	/**
	 * Relies on updateAdapter having run in onResume; before that mAdapter and mJadval are null
	 * and this would throw.
	 */
	BroadcastReceiver mTimeChangeListener = new BroadcastReceiver() {
		
		@Override
		public void onReceive(Context context, Intent intent) {
			mAdapter.updateNextTimeView(mJadval.keyingiFarzEslatmaIndeksi());
		}
	};
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The fragment must be created with an arguments bundle holding both dates; with no bundle
		// getArguments returns null and this line throws.
		mCurrentDate = (Calendar) getArguments().getSerializable(MyApp.MELODIY_KUN);
		mCurrentHicriCalendar = (Ext_HijriCalendar) getArguments().getSerializable(MyApp.HIJRIY_KUN);
		mSql = new SQLiteYordamchi(getActivity());
		mPrefs = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());
		View rootView = inflater.inflate(R.layout.fragment_namoz, container, false);
		mShaharText = (TextView) rootView.findViewById(R.id.shahar);
		rootView.findViewById(R.id.find_location).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Address address = MyApp.getCurrentLocationAddress();
				TimeZone timeZone = MyApp.getCurrentTimeZone();
				DialogLocationFinder dialog = new DialogLocationFinder(getActivity(), address, timeZone, new DialogLocationFinder.OnLocationAcceptListener() {
					
					@Override
					public void OnAcceptAdress(Address newAddress) {
						// Saves only the address (null for the second argument), then refreshes
						// the city label and rebuilds the schedule for the new location.
						MyApp.updateLocationPreferences(newAddress, null);
						updateCity();
						updateAdapter();
					}

					@Override
					public void OnAcceptTimeZone(TimeZone newTimeZone) {
						// Stores the zone ID and its raw offset in milliseconds, which excludes
						// daylight saving. Then it reschedules alarms before rebuilding the list.
						mPrefs.edit()
							.putString(getString(R.string.PREF_LOKATSIYA_VAQT_MINTAQASI), newTimeZone.getID())
							.putInt(getString(R.string.PREF_LOKATSIYA_VAQT_MINTAQASI_OFFSET), newTimeZone.getRawOffset())
							.apply();
						MyApp.reScheduleAlarms();
						updateAdapter();
					}
				});
				dialog.show();
			}
		});
		
		rootView.findViewById(R.id.namoz_vaqtlari_share).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The shared text is the city label, a platform line break, then the schedule text
				// from mJadval.
				String shahar = mShaharText.getText().toString();
				String vaqtlar = mJadval.bahamKorishUchunVaqtlarniOl();
				UmumiyFunksiyalar.shareWithFriends(getActivity(), shahar.concat(System.getProperty("line.separator")).concat(vaqtlar), true);
			}
		});
		
		rootView.findViewById(R.id.kun_duosi_share).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				UmumiyFunksiyalar.shareWithFriends(getActivity(), mKunDuosi.getText().toString(), true);
			}
		});
		
		mList = (ListView) rootView.findViewById(R.id.list);
		mList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Every row opens ActivitySozlash; the tapped position is not used.
				startActivity(new Intent(getContext(), ActivitySozlash.class));
				getActivity().overridePendingTransition(R.anim.activity_in_from_bottom, R.anim.activity_out_to_top);
			}
		});
		mKunDuosi = (TextView) rootView.findViewById(R.id.kun_duosi);
		
		// The text colour fades from the start value to transparent over 500 ms and back again,
		// forever. The target and values are replaced in getView so the countdown row blinks.
		mColorBlinkAnim = ObjectAnimator.ofInt(mKunDuosi, "textColor", getResources().getColor(R.color.black), getResources().getColor(android.R.color.transparent));
		mColorBlinkAnim.setDuration(500);
		mColorBlinkAnim.setEvaluator(new ArgbEvaluator());
		mColorBlinkAnim.setRepeatCount(ValueAnimator.INFINITE);
		mColorBlinkAnim.setRepeatMode(ValueAnimator.REVERSE);
		
		return rootView;
	}
	
	private void updateCity() {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getContext());
		// Builds "city, country"; when nothing is saved yet it shows just ", ".
		mShaharText.setText(prefs.getString(getString(R.string.PREF_LOKATSIYA_SHAHAR), "")
				.concat(", ").concat(prefs.getString(getString(R.string.PREF_LOKATSIYA_MAMLAKAT), "")));
	}
	
	private void updateContent() {
		mKunDuosi.setText(MyApp.kunDuosiniOl(getContext(), mCurrentDate, mCurrentHicriCalendar));
	}
	
	private void updateAdapter() {
		// Each call builds a new schedule and adapter, so old row state such as mNextTimeIndex is
		// discarded.
		mJadval = NamozJadvali.sanaUchuun(getContext(), mCurrentDate);
		ArrayList<SparseArray<Object>> namozVaqtlari = mJadval.jadvalniOl();
		mAdapter = new NamozVaqtlariAdapter(getActivity(), namozVaqtlari, mJadval.keyingiFarzEslatmaIndeksi());
		mList.setAdapter(mAdapter);
	}

	public class NamozVaqtlariAdapter extends BaseAdapter {
		Context mContext;
		ArrayList<SparseArray<Object>> mNamozVatqlari;
		int mHeightSpec;
		int mNextTimeIndex;
		
		public NamozVaqtlariAdapter(Context context, ArrayList<SparseArray<Object>> namozVaqtlari, int nextTimeIndex) {
			mContext = context;
			mNamozVatqlari = namozVaqtlari;
			mHeightSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.AT_MOST);
			mNextTimeIndex = nextTimeIndex;
		}
		
		/**
		 * Redrawing all rows is needed because the old and the new countdown rows both change.
		 */
		public void updateNextTimeView(int nextTimeIndex) {
			mNextTimeIndex = nextTimeIndex;
			mList.invalidateViews();
		}
		
		@Override
		public int getCount() {
			return mNamozVatqlari.size();
		}

		@Override
		public Object getItem(int position) {
			return mNamozVatqlari.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@SuppressWarnings("unchecked")
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			SparseArray<Object> item = (SparseArray<Object>) getItem(position);
			ListView listView = (ListView) parent;
			// Splits the list height, minus the dividers between rows, evenly. For example, 600 px
			// with 6 rows and a 2 px divider gives (600 - 10) / 6 = 98.
			int itemHeiht = (int) ((((double) listView.getMeasuredHeight()) - listView.getDividerHeight() * (getCount() - 1)) / getCount());
			ViewHolder holder;
			if (convertView != null && convertView.getTag() != null) {
				holder = (ViewHolder) convertView.getTag();
			} else {
				LayoutInflater vi = (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				holder = new ViewHolder();
				convertView = vi.inflate(R.layout.item_namoz_vaqti, null);
				holder.mark = (CheckBox) convertView.findViewById(R.id.mark);
				holder.nomi = (TextView) convertView.findViewById(R.id.namoz_nomi);
				holder.vaqti = (TextView) convertView.findViewById(R.id.namoz_vaqti);
				holder.qolganVaqt = (TextView) convertView.findViewById(R.id.qolgan_vaqt);
				holder.eslatmaBelgisi = (ImageView) convertView.findViewById(R.id.eslatma_belgisi);
			}
			Calendar time = (Calendar) item.get(MyApp.NAMOZ_VAQTI) ;
			
			holder.nomi.setText(item.get(MyApp.NAMOZ_NOMI).toString());
			holder.vaqti.setText(MyApp.TIME_FORMAT.format(time.getTime()));
			// Row 1 never shows a checkbox, and its stored state is not read.
			if (position == 1) {
				holder.mark.setVisibility(View.INVISIBLE);
			} else {
				// The checked state is keyed by the shown date and the row position.
				holder.mark.setChecked(mSql.namozOqilganmi(mCurrentDate, position));
			}
			holder.mark.setTag(position);
			
			// Writes the new checked state for this date and position straight to SQLite when
			// tapped.
			holder.mark.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					mSql.namozOqilganiniBelgila(mCurrentDate, position, ((CheckBox)v).isChecked());
				}
			});
			
			// Only rows whose time is already past can be ticked; future rows stay disabled.
			holder.mark.setEnabled(time.getTimeInMillis() < Calendar.getInstance().getTimeInMillis());
			
			// When the reminder flag is false the icon is hidden. Otherwise the stored index picks
			// a sound resource, and that resource picks the icon. The two short sounds give a beep
			// icon, the two azan sounds an adhan icon, and -1 a silence icon. Any other value
			// leaves whatever icon the row already has.
			if (!(boolean) item.get(MyApp.NAMOZ_VAQTI_ESLAT)) {
				holder.eslatmaBelgisi.setVisibility(View.INVISIBLE);
			} else {
				int eslatmaIndex = (int) item.get(MyApp.NAMOZ_ESLATMA_MUSIQA);
				int eslatmaMusiqasi = MyApp.ESLATMA_MUSIQALARI[eslatmaIndex];
				switch (eslatmaMusiqasi) {
					case R.raw.qisqa_tovush_1:
						holder.eslatmaBelgisi.setImageResource(R.drawable.alarm_beep);
						break;
					case R.raw.qisqa_tovush_2:
						holder.eslatmaBelgisi.setImageResource(R.drawable.alarm_beep);
						break;
					case R.raw.azan_1:
						holder.eslatmaBelgisi.setImageResource(R.drawable.alarm_adhan);
						break;
					case R.raw.azan_2:
						holder.eslatmaBelgisi.setImageResource(R.drawable.alarm_adhan);
						break;
					case -1:
						holder.eslatmaBelgisi.setImageResource(R.drawable.alarm_silence);
						break;
					default:
						break;
				}
			}
			
			// Only the row at mNextTimeIndex shows the remaining time, prefixed with a minus sign.
			// Its colour switches to the warning colour below 15 minutes; for example, 14 minutes
			// left is shown in warning colour. The shared animator is then retargeted to this text
			// and restarted, so at most one row blinks at a time.
			if (position == mNextTimeIndex) {
				Calendar diff = UmumiyFunksiyalar.getCalendarDifference(time, Calendar.getInstance());
				holder.qolganVaqt.setText("-" + MyApp.TIME_FORMAT.format(diff.getTime()));
				if (diff.getTimeInMillis() < 15 * MyApp.MINUTE) {
					holder.qolganVaqt.setTextColor(getResources().getColor(R.color.warning));
					mColorBlinkAnim.setIntValues(getResources().getColor(R.color.warning), getResources().getColor(android.R.color.transparent));
				} else {
					holder.qolganVaqt.setTextColor(getResources().getColor(R.color.black));
					mColorBlinkAnim.setIntValues(getResources().getColor(R.color.black), getResources().getColor(android.R.color.transparent));
				}
				mColorBlinkAnim.setTarget(holder.qolganVaqt);
				mColorBlinkAnim.start();
			} else {
				holder.qolganVaqt.setText(null);
			}
			
			// Shrink the padding so that all rows fit into the list height
			convertView.measure(0, 0);
			int childHeght = convertView.getMeasuredHeight();
			// If the row is taller than its share, half the excess is taken off the top padding
			// and the result is applied to all four sides, but never below zero. For example, a
			// 120 px row with a 98 px share gives diff 11, so padding 16 becomes 5.
			if (childHeght > itemHeiht) {
				int diff = (childHeght - itemHeiht) / 2;
				int padding = Math.max(0, convertView.getPaddingTop() - diff);
				convertView.setPadding(padding, padding, padding, padding);
			}
			
			// The bold style follows the schedule's current next index, read fresh here rather
			// than from mNextTimeIndex.
			int nextTimeIndex = mJadval.keyingiFarzEslatmaIndeksi();
			if (nextTimeIndex == position) {
				holder.nomi.setTextAppearance(mContext, R.style.farzItemBoldStyle);
				holder.vaqti.setTextAppearance(mContext, R.style.farzItemBoldStyle);
			} else {
				holder.nomi.setTextAppearance(mContext, R.style.farzItemNormalStyle);
				holder.vaqti.setTextAppearance(mContext, R.style.farzItemNormalStyle);
			}
			
			return convertView;
		}
		
		/**
		 * Caches the row's child views so they are looked up once per inflated row.
		 */
		private class ViewHolder {
			CheckBox mark;
			TextView nomi;
			TextView vaqti;
			TextView qolganVaqt;
			ImageView eslatmaBelgisi;
		}
	}
	
	@Override
	public void onResume() {
		// Content is refreshed before the receivers are registered, so mAdapter and mJadval exist
		// by the first tick. Each receiver registered here is unregistered in onPause, keeping the
		// pairs balanced.
		super.onResume();
		updateCity();
		updateContent();
		updateAdapter();
		getActivity().registerReceiver(mEventCurrentDateChangeListener, new IntentFilter(MyApp.INTENT_FILTER_CURRENT_DAY_CHANGED));
		getActivity().registerReceiver(mTimeChangeListener, timeChangeIntentFilter);
		getActivity().registerReceiver(mPrayerChecker, prayerCheckerFilter);
	}
	
	@Override
	public void onPause() {
		super.onPause();
		getActivity().unregisterReceiver(mEventCurrentDateChangeListener);
		getActivity().unregisterReceiver(mTimeChangeListener);
		getActivity().unregisterReceiver(mPrayerChecker);
	}

	@Override
	public void invalidateActionMenus(Context context, LinearLayout menuHolder) {}
}
