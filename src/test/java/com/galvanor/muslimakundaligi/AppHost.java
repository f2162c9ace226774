package com.galvanor.muslimakundaligi;

import android.app.Activity;
import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.galvanor.muslimakundaligi.controllers.NamozJadvali;
import com.galvanor.muslimakundaligi.controllers.VazifaJadvali;
import com.galvanor.muslimakundaligi.dao.SQLiteYordamchi;

import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import webstandin.WebStandIn;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * Does for the tests and the start what the Android system does on a phone: runs the services the
 * app started, lets background loaders finish, and reads the screen. It also starts the web
 * stand-in (stubs/web) and points the app's outside requests at it.
 */
public final class AppHost {

	private static int webPort;

	private AppHost() {
	}

	/** Starts the web stand-in once per JVM and sets the app's redirect setting to it. */
	public static synchronized void startWeb() throws Exception {
		if (webPort == 0) {
			File files = new File("target/web-files");
			files.mkdirs();
			webPort = WebStandIn.start(0, files).getAddress().getPort();
		}
		System.setProperty("muslimakundaligi.web", "http://127.0.0.1:" + webPort);
	}

	public static File webFiles() {
		return new File("target/web-files");
	}

	/**
	 * Each test is a new app process: drop what the app's statics kept from the previous one (the
	 * database helper, the cached timetables and the language), as a phone's new process starts
	 * without them.
	 */
	public static void newProcess() throws Exception {
		MyApp.setLanguage("uz-CR");
		Field helper = SQLiteYordamchi.class.getDeclaredField("helper");
		helper.setAccessible(true);
		helper.set(null, null);
		NamozJadvali.setDirty();
		VazifaJadvali.setDirty();
	}

	/**
	 * Each test runs as a new app process on a phone in the zone, with the web stand-in. A phone's
	 * process starts in its zone, but this JVM loaded MyApp (and its clock format) in UTC, so the
	 * format moves too. Both zones are put back after the test.
	 */
	public static final class Phone extends ExternalResource {
		private final TimeZone zone;
		private TimeZone oldZone, oldFormatZone;

		public Phone(String zoneId) {
			zone = TimeZone.getTimeZone(zoneId);
		}

		@Override
		protected void before() throws Exception {
			oldZone = TimeZone.getDefault();
			oldFormatZone = MyApp.TIME_FORMAT.getTimeZone();
			TimeZone.setDefault(zone);
			MyApp.TIME_FORMAT.setTimeZone(zone);
			newProcess();
			startWeb();
		}

		@Override
		protected void after() {
			TimeZone.setDefault(oldZone);
			MyApp.TIME_FORMAT.setTimeZone(oldFormatZone);
		}
	}

	/** Opens the main screen as the launcher does. */
	public static ActivityController<ActivityMain> launch() {
		return Robolectric.buildActivity(ActivityMain.class,
				new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup();
	}

	/** Turns the main screen's pager to the page and lets it load. */
	public static void showPage(Activity a, int page) throws Exception {
		((ViewPager) a.findViewById(R.id.pager)).setCurrentItem(page, false);
		idle();
	}

	/** Runs every service started so far (and those they start), as the system would. */
	public static List<Intent> runStartedServices() throws Exception {
		List<Intent> ran = new ArrayList<>();
		Intent intent;
		while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
			// Only the app's own services: the libraries' (analytics) have no place in this host.
			if (intent.getComponent() == null) continue;
			runService(intent);
			ran.add(intent);
		}
		return ran;
	}

	public static void runService(Intent intent) throws Exception {
		Class<?> cls = Class.forName(intent.getComponent().getClassName());
		@SuppressWarnings("unchecked")
		Service service = Robolectric.buildService((Class<? extends Service>) cls, intent).create().get();
		if (service instanceof IntentService) {
			Method handle = cls.getDeclaredMethod("onHandleIntent", Intent.class);
			handle.setAccessible(true);
			handle.invoke(service, intent);
		} else {
			service.onStartCommand(intent, 0, 1);
		}
		idle();
	}

	/** Lets work on background threads (loaders, async tasks) finish, then runs the main looper. */
	public static void idle() throws InterruptedException {
		for (int i = 0; i < 5; i++) {
			Thread.sleep(100);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	/** The text the app last handed to the share chooser (the next started activity must be it). */
	public static String chooserText() {
		Intent chooser = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		return ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT);
	}

	/** The text of the text view with the id under the view. */
	public static String text(View parent, int id) {
		return ((TextView) parent.findViewById(id)).getText().toString();
	}

	/** The texts of the visible text views under the view, in screen order. */
	public static List<String> texts(View view) {
		List<String> out = new ArrayList<>();
		collect(view, out);
		return out;
	}

	private static void collect(View view, List<String> out) {
		if (view.getVisibility() != View.VISIBLE) return;
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			out.add(((TextView) view).getText().toString());
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) collect(group.getChildAt(i), out);
		}
	}

	/** Draws the activity's window into a PNG file. */
	public static void screenshot(Activity activity, File file) throws Exception {
		View root = activity.getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1),
				Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		file.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}
}
