/*
 * Hosts the main screen: nine swipeable tab fragments, a day selector with Gregorian and Hijri
 * labels, a banner ad, and the background service calls made at startup. mCurrentDate and
 * mCurrentHicriCalendar are the shared day state; the previous and next buttons move the date,
 * calculateHijriDate rebuilds the Hijri value, and updateContent refreshes the labels and
 * broadcasts both values so live fragments follow. Fragments built later by the adapter get the
 * same values as arguments. Quote downloads report back through onReceiveResult, which shows and
 * dismisses a progress dialog, and incoming intent actions pick a tab by position.
 */
package com.galvanor.muslimakundaligi;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.galvanor.muslimakundaligi.controllers.Constants;
import com.galvanor.muslimakundaligi.controllers.MyResultReceiver;
import com.galvanor.muslimakundaligi.controllers.NamozVaqtlariniEslatish;
import com.galvanor.muslimakundaligi.controllers.UmumiyFunksiyalar;
import com.galvanor.muslimakundaligi.controllers.ext.Ext_HijriCalendar;
import com.galvanor.muslimakundaligi.dao.SQLiteYordamchi;
import com.galvanor.muslimakundaligi.services.ContentUpdater;
import com.galvanor.muslimakundaligi.services.MyIntentService;
import com.galvanor.muslimakundaligi.views.DateTextView;
import com.galvanor.muslimakundaligi.views.PagerSlidingTabStrip;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.util.Calendar;
import java.util.Random;

public class ActivityMain extends AppCompatActivity implements MyResultReceiver.MyReceiver {

	/**
	 * Tab order is defined here and nowhere else: the adapter, the tab strip and handleIntent all
	 * index into this array, so positions 0, 1 and 2 are the prayer, daily-routine and quotes
	 * tabs. Reordering entries changes which tab an intent action opens.
	 */
	private int[] mTabNames = {
			R.string.namoz_va_duo,
			R.string.kun_tartibi,
			R.string.xabar_va_saboqlar,
			R.string.farzand_tarbiyasi,
			R.string.kun_retsepti,
			R.string.harid_zarurati,
			R.string.gozallik,
			R.string.kalendar,
			R.string.qoshimcha_malumotlar};


	/**
	 * Parallel to mTabNames: the icon at index i belongs to the tab at index i, so both arrays
	 * must keep the same length and order.
	 */
	private Integer[] mTabIcons = {
			R.drawable.kun_duosi_2,
			R.drawable.kun_tartibi,
			R.drawable.hikmatlar,
			R.drawable.farzand_tarbiyasi,
			R.drawable.kun_retsepti,
			R.drawable.harid_zarurati,
			R.drawable.gozallik_2,
			R.drawable.calendar,
			R.drawable.boshqalar};

	/**
	 * Created when a quote download starts and dismissed when it ends; it stays null until the
	 * first start result arrives.
	 */
	private ProgressDialog progressDialog;

	private PagerSlidingTabStrip mTabs;

	private TextView mTextBugungiAmallar;
	AdRequest.Builder mAdBuilder;
	Resources mRes;
	/**
	 * Shared, mutable day state: the day buttons change it in place, and the same instance is
	 * passed to fragments and broadcasts.
	 */
	Calendar mCurrentDate;
	/**
	 * Rebuilt from mCurrentDate by calculateHijriDate; it is first set in onResume, after
	 * onCreate.
	 */
	Ext_HijriCalendar mCurrentHicriCalendar;
	private DateTextView mDateLabel;
	private TabPagerAdapter mTabPagerAdapter;
	private ViewPager mViewPager;
	private LinearLayout mMenuHolder;
	private AdView mAdView;


	IntentFilter settingsChangeFilter = new IntentFilter(MyApp.INTENT_FILTER_SETTINGS_CHANGED);
	/**
	 * Registered in onResume and unregistered in onPause, so settings changes only rebroadcast the
	 * current day while this screen is in the foreground.
	 */
	BroadcastReceiver updateUIOnSettingsChange = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			updateSubFragments();
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		MyApp.updateCurrentLanguage();
		setContentView(R.layout.activity_main);
		MyApp.hackerStyleFadingEdgeSetup(this);

		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

		// The default values are written only while this registration flag is still false in the
		// default preferences.
		if (!prefs.getBoolean(getString(R.string.ROYHATDAN_OTILDI), false)) {
			MyApp.setDefaultValues(this);
		}

		mMenuHolder = (LinearLayout) findViewById(R.id.menuHolder);

		mViewPager = (ViewPager) findViewById(R.id.pager);
		mTabPagerAdapter = new TabPagerAdapter(getSupportFragmentManager());
		mViewPager.setAdapter(mTabPagerAdapter);

		mTabs = (PagerSlidingTabStrip) findViewById(R.id.tabs);

		// Converts 4 dp to pixels for the gap between pages; on a screen with density 2.0 this
		// gives 8 px.
		int MARGIN = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4, getResources()
				.getDisplayMetrics());
		mViewPager.setPageMargin(MARGIN);
		mTabs.setViewPager(mViewPager);

		mTabs.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				// The reference is null when the adapter has destroyed that page; instanceof is
				// false for null, so the menu update is skipped.
				Fragment fragment = mTabPagerAdapter.getFragmentReference(position);
				if (fragment instanceof PagerSlidingTabStrip.SlidingFragment)
					((PagerSlidingTabStrip.SlidingFragment) fragment).invalidateActionMenus(ActivityMain.this, mMenuHolder);
			}
		});

		mRes = getResources();

		mTextBugungiAmallar = (TextView) findViewById(R.id.bugungi_amallar);

		mDateLabel = (DateTextView) findViewById(R.id.date_label);

		mAdView = (AdView) findViewById(R.id.adView);

		mAdBuilder = new AdRequest.Builder()
								  .setGender(AdRequest.GENDER_FEMALE)
								  .addKeyword("Muslims")
								  .addKeyword("Islam")
								  .addKeyword("Prayer")
								  .addKeyword("Notes")
								  .addKeyword("Calendar")
								  .addKeyword("Foods")
								  .addKeyword("Children")
								  .addKeyword("Parents")
								  .addKeyword("Kitchen")
								  .addKeyword("Shopping")
								  .addKeyword("Beauty");

		// comma-separated "lat:lng" pairs; one is picked at random for ad targeting
		final String adl = prefs.getString(MyApp.ADL, null);
		// With no stored value, the ad request carries no location. With three pairs, nextInt(3)
		// picks index 0, 1 or 2, and that pair is split at the colon into latitude and longitude.
		if (adl != null) {
			String[] coords = adl.split(",");
			int index = new Random().nextInt(coords.length);
			String[] latlng = coords[index].split(":");


			Location myLoc = new Location("My location");
			myLoc.setLatitude(Double.valueOf(latlng[0]));
			myLoc.setLongitude(Double.valueOf(latlng[1]));


			mAdBuilder.setLocation(myLoc);
		}

		// Hidden until onAdLoaded fires, so no empty ad space is shown while loading or after a
		// failure.
		mAdView.setVisibility(View.GONE);

		// Set an AdListener to listen for ad events
		AdListener adListener = new AdListener() {
			@Override
			public void onAdClosed() {
				super.onAdClosed();
				// Requests a fresh ad with the same targeting each time the current one is closed.
				mAdView.loadAd(mAdBuilder.build());
			}

			@Override
			public void onAdLoaded() {
				super.onAdLoaded();
				mAdView.setVisibility(View.VISIBLE);
			}

			@Override
			public void onAdFailedToLoad(int i) {
				super.onAdFailedToLoad(i);
				mAdView.setVisibility(View.GONE);
			}
		};
		mAdView.setAdListener(adListener);

		// Start loading the ad in the background.
		mAdView.loadAd(mAdBuilder.build());


		//Bugun sanasi
		mCurrentDate = UmumiyFunksiyalar.kunniOrtasiniOl(Calendar.getInstance());

		findViewById(R.id.kechagi_kun).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Calendar.add rolls over month and year boundaries. The Hijri date is recomputed
				// before updateContent because that method reads mCurrentHicriCalendar.
				mCurrentDate.add(Calendar.DATE, -1);
				calculateHijriDate();
				updateContent();
			}
		});
		findViewById(R.id.ertangi_kun).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mCurrentDate.add(Calendar.DATE, 1);
				calculateHijriDate();
				updateContent();
			}
		});

		//		call for updates
		downloadQuoteContents();

		SQLiteYordamchi sql = new SQLiteYordamchi(this);

		//check if content db is empty
		//expand the base
		if (sql.kunMmalumotiniOl(mCurrentDate, 1).isEmpty()) {
			//unzip the resources
			Intent intnet = new Intent(MyApp.UNZIP_BASE);
			intnet.setClass(this, ContentUpdater.class);
			startService(intnet);
		}

		//to check if app is new version then unzip the resources
		try {
			int currentVersion = this.getPackageManager()
									 .getPackageInfo(this.getPackageName(), 0).versionCode;

			// Triggers the same unpack when versionCode is exactly 3 and the VERSION_3_UPDATE flag
			// is not yet true.
			if (!prefs.getBoolean(MyApp.VERSION_3_UPDATE, false)
				&& currentVersion == 3) {

				//unzip the resources
				Intent intent = new Intent(MyApp.UNZIP_BASE);
				intent.setClass(this, ContentUpdater.class);
				startService(intent);
			}
		}
		catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}

		// call for updates
		Intent updateContent = new Intent(MyApp.CHECK_FOR_UPDATE);
		updateContent.setClass(this, ContentUpdater.class);
		startService(updateContent);


		//get the app version from file offline
		Intent checkForAppUpdate = new Intent(MyApp.CHECK_APP_VERSION_OFFLINE);
		checkForAppUpdate.setClass(this, ContentUpdater.class);
		startService(checkForAppUpdate);

		UmumiyFunksiyalar.showRateDialogIfNeeded(this);


		//Register GCM
		checkGcmRegistration();


		//Handle the Intent
		handleIntent(getIntent());
	}

	private void checkGcmRegistration() {
		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
		boolean sentToken = sharedPreferences
									.getBoolean(MyApp.SENT_TOKEN_TO_SERVER, false);
		// Registration is requested only while the sent-token flag is false.
		if (!sentToken) {
			Intent intent = new Intent(this, MyIntentService.class);
			intent.setAction(Constants.ACTION_GCM_REG);
			startService(intent);
		}
	}

	private void downloadQuoteContents() {
		// The Handler is created on the main thread, so onReceiveResult runs there and can touch
		// the dialog. The request code lets onReceiveResult tell this download apart.
		MyResultReceiver resultReceiver = new MyResultReceiver(new Handler());
		resultReceiver.setReceiver(this);
		resultReceiver.setRequestCode(MyApp.REQUEST_CODE_DOWNLOAD_QUOTES);
		Intent updateIntnet = new Intent(MyApp.DOWNLOAD_QUOTE_CONTENTS);
		updateIntnet.setClass(this, MyIntentService.class);
		updateIntnet.putExtra(MyApp.RECEIVER, resultReceiver);
		startService(updateIntnet);
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);

		// New quotes tapped while this screen is open: their texts are fetched as at creation.
		if (MyApp.ACTION_BROWSE_QUOTE.equalsIgnoreCase(intent.getAction())) {
			downloadQuoteContents();
		}
		handleIntent(intent);
	}

	private void handleIntent(Intent intent) {
		// Actions are compared case-insensitively; a null or unknown action leaves the current tab
		// unchanged.
		String action = intent.getAction();
		if (action != null) {
			if (action.equalsIgnoreCase(MyApp.FRAGMENT_KUNDALIK)) {
				// Position 1 is the daily-routine tab in mTabNames.
				mViewPager.setCurrentItem(1, true);
			}
			else if (action.equalsIgnoreCase(MyApp.FRAGMENT_NAMOZ)) {
				mViewPager.setCurrentItem(0, true);
			}
			else if (action.equalsIgnoreCase(MyApp.ACTION_BROWSE_QUOTE)) {
				mViewPager.setCurrentItem(2, true);
			}
		}
	}


	@Override
	public void finish() {
		super.finish();
		overridePendingTransition(R.anim.activity_in_from_right, R.anim.activity_out_to_left);
	}

	public class TabPagerAdapter extends FragmentStatePagerAdapter implements PagerSlidingTabStrip.IconTabProvider {

		/**
		 * Holds the fragment currently built for each position, or null after destroyItem, so the
		 * page listener can reach the live fragment.
		 */
		Fragment[] mFragmentReferences;

		public TabPagerAdapter(FragmentManager fm) {
			super(fm);

			// Sized from mTabNames so every position that getCount reports has a slot.
			mFragmentReferences = new Fragment[mTabNames.length];
		}

		@Override
		public Fragment getItem(int position) {
			Fragment fragment;

			Bundle args = new Bundle();
			// Arguments capture the day at the moment the page is built; later day changes reach
			// the fragment only through the day-changed broadcast.
			args.putSerializable(MyApp.MELODIY_KUN, mCurrentDate);
			args.putSerializable(MyApp.HIJRIY_KUN, mCurrentHicriCalendar);

			switch (mTabNames[position]) {
				case R.string.namoz_va_duo:
					fragment = new FragmentNamoz();
					fragment.setArguments(args);
					break;

				case R.string.kun_tartibi:
					fragment = new FragmentKunTartibi();
					fragment.setArguments(args);
					break;

				case R.string.xabar_va_saboqlar:
					fragment = new FragmentHikmatlar();
					fragment.setArguments(args);
					break;

				case R.string.farzand_tarbiyasi:
					fragment = new FragmentFarzandTarbiyasi();
					fragment.setArguments(args);
					break;

				case R.string.kun_retsepti:
					fragment = new FragmentKunRetsepti();
					fragment.setArguments(args);
					break;

				case R.string.harid_zarurati:
					fragment = new FragmentHaridZarurati();
					fragment.setArguments(args);
					break;

				case R.string.gozallik:
					fragment = new FragmentGozallikHaqida();
					fragment.setArguments(args);
					break;

				case R.string.kalendar:
					fragment = new FragmentKalendar();
					fragment.setArguments(args);
					break;

				case R.string.qoshimcha_malumotlar:
					fragment = new FragmentQoshimchaMalumotlar();
					fragment.setArguments(args);
					break;

				default:
					// Reached only if mTabNames holds an id with no case above; the page is then
					// an empty plain Fragment.
					fragment = new Fragment();
			}

			// Overwrites any earlier reference for this position, since a destroyed page can be
			// rebuilt.
			mFragmentReferences[position] = fragment;

			return fragment;
		}

		public Fragment getFragmentReference(int i) {
			return mFragmentReferences[i];
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			super.destroyItem(container, position, object);
			// The fragment manager destroys the fragment itself; only the reference is dropped.
			mFragmentReferences[position] = null;
		}

		@Override
		public CharSequence getPageTitle(int position) {

			return getString(mTabNames[position]);
		}

		@Override
		public int getCount() {

			return mTabNames.length;
		}

		@Override
		public int getPageIconResId(int position) {
			// Unboxes the Integer from mTabIcons.
			return mTabIcons[position];
		}

		@Override
		public int getPageTitleResId(int position) {
			return mTabNames[position];
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.main, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle action bar item clicks here.
		boolean result = true;
		switch (item.getItemId()) {
			// respond to menu item selection
			case R.id.about:
				// The about and settings screens slide in from the bottom; ActivityHaqida's finish
				// plays the reverse transition.
				startActivity(new Intent(this, ActivityHaqida.class));
				overridePendingTransition(R.anim.activity_in_from_bottom, R.anim.activity_out_to_top);
				break;
			case R.id.settings:
				startActivity(new Intent(this, ActivitySozlash.class));
				overridePendingTransition(R.anim.activity_in_from_bottom, R.anim.activity_out_to_top);
				break;
			default:
				// Unhandled items fall through to the default handling, and its return value is
				// passed on.
				result = super.onOptionsItemSelected(item);
				break;
		}
		return result;
	}


	private void calculateHijriDate() {

		// The Hijri value depends on both the Gregorian date and the stored adjustment, so it is
		// rebuilt whenever either may have changed.
		mCurrentHicriCalendar = new Ext_HijriCalendar(this, mCurrentDate,
				UmumiyFunksiyalar.getHicriAdjustment(this));
	}


	/**
	 * Expects mCurrentHicriCalendar to match mCurrentDate, so callers run calculateHijriDate
	 * first.
	 */
	private void updateContent() {
		//Bugungi amallar
		mTextBugungiAmallar.setText(MyApp.bugungiAmallarniOl(this, mCurrentDate, mCurrentHicriCalendar));

		// Passes the Calendar fields as read, so the month is zero-based (January is 0).
		String melodiySana = UmumiyFunksiyalar
									 .getDayPresentation(
											 this,
											 mCurrentDate.get(Calendar.DAY_OF_WEEK),
											 mCurrentDate.get(Calendar.DAY_OF_MONTH),
											 mCurrentDate.get(Calendar.MONTH),
											 mCurrentDate.get(Calendar.YEAR)
									 );

		mDateLabel.setGregorianDate(melodiySana);
		mDateLabel.setHijriDate(UmumiyFunksiyalar.getHijriDayPresentation(this, mCurrentHicriCalendar));

		updateSubFragments();
	}

	/**
	 * Fragments listening for the day-changed action read both dates from this intent's extras.
	 */
	private void updateSubFragments() {
		// send the broadcast
		Intent intent = new Intent(MyApp.INTENT_FILTER_CURRENT_DAY_CHANGED);
		intent.putExtra(MyApp.MELODIY_KUN, mCurrentDate);
		intent.putExtra(MyApp.HIJRIY_KUN, mCurrentHicriCalendar);
		sendBroadcast(intent);
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Recomputing on every resume picks up a date or Hijri adjustment changed while another
		// screen was open.
		calculateHijriDate();
		updateContent();

		registerReceiver(updateUIOnSettingsChange, settingsChangeFilter);
	}

	@Override
	protected void onPause() {
		super.onPause();
		unregisterReceiver(updateUIOnSettingsChange);
	}

	@Override
	public void onReceiveResult(int requestCode, int resultCode, Bundle resultData) {
		switch (requestCode) {
			case MyApp.REQUEST_CODE_DOWNLOAD_QUOTES:
				// A start result opens a dialog the user cannot cancel; only the end result closes
				// it.
				if (resultCode == MyApp.RESULT_CODE_DOWNLOAD_STARTED) {
					progressDialog = new ProgressDialog(this, R.style.AppTheme_Dialog);
					progressDialog.setCancelable(false);
					progressDialog.setTitle(getString(R.string.iltimosKuting));
					progressDialog
							.setMessage(getString(R.string.yangi_hikmat_va_saboqlar_yuklanmoqda));
					progressDialog.show();
				}
				else
				if (resultCode == MyApp.RESULT_CODE_DOWNLOAD_ENDED) {

					// Posts the new-quotes notification first, then closes the dialog only if one
					// is still showing.
					NamozVaqtlariniEslatish.notifyNewQuotes(this, true);

					if (progressDialog != null && progressDialog.isShowing()) {
						progressDialog.dismiss();
					}

				}
				break;
		}
	}

}
