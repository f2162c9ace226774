/*
 * Tests push handling, the quote download and push registration on a phone built for UTC. push
 * builds the RECEIVE intent aimed at MyGcmListenerService with a topic "from" and paired extras,
 * then runs it through AppHost.runService. count queries the quote provider, quoteAlarm finds the
 * NOTIFY_QUOTE alarm, and startedService drains the queue of started services. The tests cover a
 * quote package stored once despite a repeated push, its alarm notification opening the quote
 * page, and the download filling the quotes from files in AppHost.webFiles(). They also check that
 * malformed packages store nothing, that registration runs once, and that a GAD push stores ad
 * locations.
 */
package com.galvanor.muslimakundaligi;

import android.app.AlarmManager;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.location.Location;
import android.os.Bundle;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.view.ViewPager;
import android.widget.TextView;

import com.galvanor.muslimakundaligi.dao.DbProvider;
import com.galvanor.muslimakundaligi.gcm.MyGcmListenerService;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Push messages (MyGcmListenerService), the quote download (MyIntentService) and push registration. */
@RunWith(RobolectricTestRunner.class)
public class PushTest {
	private static final String NOTIFY_QUOTE = "com.galvanor.muslimakundaligi.NOTIFY_QUOTE";
	private static final String GCM_REG = "com.galvanor.muslimakundaligi.ACTION_GCM_REG";
	private final Context app = RuntimeEnvironment.getApplication();
	@Rule public final AppHost.Phone phone = new AppHost.Phone("UTC");

	/** Delivers a push as the system does: the RECEIVE intent with "from" and the data extras. */
	private void push(String... keyValues) throws Exception {
		Intent intent = new Intent("com.google.android.c2dm.intent.RECEIVE").setClass(app, MyGcmListenerService.class);
		intent.putExtra("from", "/topics/mk_quote_of_day");
		// Arguments are read as key, value pairs, so an odd count runs past the array on the last
		// key.
		for (int i = 0; i < keyValues.length; i += 2) intent.putExtra(keyValues[i], keyValues[i + 1]);
		AppHost.runService(intent);
	}

	private int count(String selection) {
		// The cursor is closed by try-with-resources; a null selection counts every quote row.
		try (Cursor c = app.getContentResolver().query(DbProvider.CONTENT_URI_QUOTE, null, selection, null, null)) {
			return c.getCount();
		}
	}

	private ShadowAlarmManager.ScheduledAlarm quoteAlarm() {
		for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms())
			if (alarm.operation != null && NOTIFY_QUOTE.equals(shadowOf(alarm.operation).getSavedIntent().getAction())) return alarm;
		return null;
	}

	/** Takes every service started so far and returns the last one with the action. */
	static Intent startedService(String action) {
		Intent intent, found = null;
		// The queue is consumed, so a later call sees only services started after this one; the
		// last match wins.
		while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null)
			if (action.equals(intent.getAction())) found = intent;
		return found;
	}

	@Test
	public void quotePackageStoredNotifiedDownloadedAndShown() throws Exception {
		// The main screen is open when the push arrives; its start-up download finds nothing yet.
		ActivityController<ActivityMain> main = AppHost.launch();
		// Drains the start-up download so that the one found at the runService call below must
		// come from the notification's intent.
		startedService("download_quote_contents");
		// Files named after the fileId values, served as the quote texts the download fetches.
		Files.write(new File(AppHost.webFiles(), "hq1").toPath(), "Birinchi hikmat matni".getBytes(StandardCharsets.UTF_8));
		Files.write(new File(AppHost.webFiles(), "hq2").toPath(), "Ikkinchi hikmat matni".getBytes(StandardCharsets.UTF_8));
		String json = "[{\"date\":\"20240101\",\"subject\":\"Birinchi\",\"fileId\":\"hq1\"},"
				+ "{\"date\":\"20240102\",\"subject\":\"Ikkinchi\",\"fileId\":\"hq2\"}]";
		push("messageType", "QUOTE_PACKAGE", "quotes", json);
		// The same package pushed twice still leaves two rows, so duplicates are not stored again.
		push("messageType", "QUOTE_PACKAGE", "quotes", json);
		assertEquals(2, count("TABLE_HIKMAT_YUKLANGAN = 0"));

		ShadowAlarmManager.ScheduledAlarm alarm = quoteAlarm();
		assertNotNull(alarm);
		// The alarm is sent by hand and the main looper idled so the receiver posts notification
		// 387.
		alarm.operation.send();
		shadowOf(Looper.getMainLooper()).idle();
		Notification notification = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(387);
		Intent open = shadowOf(notification.contentIntent).getSavedIntent();
		assertEquals("browse_quote", open.getAction());
		assertEquals(ActivityMain.class.getName(), open.getComponent().getClassName());

		ActivityMain a = main.newIntent(open).get();
		// The browse_quote intent switches the pager to item 2.
		assertEquals(2, ((ViewPager) a.findViewById(R.id.pager)).getCurrentItem());
		AppHost.runService(startedService("download_quote_contents"));
		AppHost.idle();
		assertEquals(2, count("TABLE_HIKMAT_YUKLANGAN = 1"));
		assertEquals(0, count("TABLE_HIKMAT_YUKLANGAN = 0"));
		// The page shows the later-dated entry as subject, newline, then the downloaded text.
		assertEquals("Ikkinchi\nIkkinchi hikmat matni", ((TextView) a.findViewById(R.id.hikmat)).getText().toString());
		Dialog progress = null;
		// The last ProgressDialog shown must be dismissed once the download finishes.
		for (Dialog d : ShadowDialog.getShownDialogs()) if (d instanceof ProgressDialog) progress = d;
		assertNotNull("progress dialog shown", progress);
		assertFalse(progress.isShowing());
	}

	@Test
	public void malformedQuotePackageStoresNothing() throws Exception {
		// Covers an entry without fileId, an object instead of an array, and a missing quotes
		// extra; none may store rows or set an alarm.
		push("messageType", "QUOTE_PACKAGE", "quotes", "[{\"date\":\"20240101\",\"subject\":\"Mavzusiz fayl\"}]");
		push("messageType", "QUOTE_PACKAGE", "quotes", "{\"date\":\"20240101\"}");
		push("messageType", "QUOTE_PACKAGE");
		assertEquals(0, count(null));
		assertNull(quoteAlarm());
	}

	@Test
	public void registrationOnceAndAdLocations() throws Exception {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
		AppHost.launch();
		Intent reg = startedService(GCM_REG);
		AppHost.runService(reg);
		// The token key is read exactly as the app writes it, "gcm_tokent".
		String token = prefs.getString("gcm_tokent", null);
		assertNotNull(token);
		assertTrue(prefs.getBoolean("token_sent_to_server", false));
		assertTrue(prefs.getBoolean("mk_quote_of_day", false));

		// Once done, neither the service nor the next launch registers again.
		prefs.edit().putBoolean("mk_quote_of_day", false).apply();
		AppHost.runService(reg);
		assertFalse(prefs.getBoolean("mk_quote_of_day", true));
		AppHost.launch();
		assertNull(startedService(GCM_REG));

		// The loc value is a comma-separated list of latitude:longitude pairs, stored unchanged
		// under "adl".
		push("messageType", "GAD", "loc", "41.31:69.28,39.65:66.96");
		assertEquals("41.31:69.28,39.65:66.96", prefs.getString("adl", null));
		// The ad request built on the next launch carries one of the two stored locations.
		Location loc = AppHost.launch().get().mAdBuilder.build().getLocation();
		String picked = loc.getLatitude() + ":" + loc.getLongitude();
		assertTrue(picked, picked.equals("41.31:69.28") || picked.equals("39.65:66.96"));
	}
}
