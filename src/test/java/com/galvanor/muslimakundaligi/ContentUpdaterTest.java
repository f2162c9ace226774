/*
 * Tests two jobs of ContentUpdater: the first-run import of the content base, and the update check
 * that reads update.txt, posts a notice and imports the zip files it lists. The check and the
 * import are both driven through AppHost.runService, as the system would run them. The files the
 * check fetches are written into AppHost.webFiles(), which the local web server AppHost starts
 * serves to the app. Those files outlive a test, so each test deletes them afterwards.
 */
package com.galvanor.muslimakundaligi;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.galvanor.muslimakundaligi.dao.SQLiteYordamchi;
import com.galvanor.muslimakundaligi.services.ContentUpdater;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import jxl.Workbook;
import jxl.write.Label;
import jxl.write.WritableSheet;
import jxl.write.WritableWorkbook;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The content base import (UNZIP_BASE) and the update check (CHECK_FOR_UPDATE) of ContentUpdater. */
@RunWith(RobolectricTestRunner.class)
public class ContentUpdaterTest {
	/**
	 * The update entry in update.txt names cu_retsept.zip, the same name as updateZip, so the
	 * check finds the zip this test writes.
	 */
	private final File updateTxt = new File(AppHost.webFiles(), "update.txt");
	private final File updateZip = new File(AppHost.webFiles(), "cu_retsept.zip");
	private final Context app = RuntimeEnvironment.getApplication();
	/**
	 * With the zone at UTC, the day number from milliseconds divided by MyApp.DAY counts the same
	 * days as the local calendar.
	 */
	@Rule public final AppHost.Phone phone = new AppHost.Phone("UTC");

	/**
	 * The web files sit under target/ and stay there between tests, so a leftover update.txt would
	 * make another test's check see an update.
	 */
	@After
	public void tearDown() {
		updateTxt.delete();
		updateZip.delete();
	}

	@Test
	public void firstRunImportsBaseOnce() throws Exception {
		AppHost.launch();
		// The launch started UNZIP_BASE; running it imports the base and sets VERSION_3_UPDATE,
		// and a second launch must then start no import.
		AppHost.runService(PushTest.startedService("UNZIP_BASE"));
		assertTrue(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("VERSION_3_UPDATE", false));
		Calendar today = Calendar.getInstance();
		assertEquals(DailyTextPagesTest.text("Кун рецепти", today), new SQLiteYordamchi(app).kunMmalumotiniOl(today, 1));
		AppHost.launch();
		assertNull(PushTest.startedService("UNZIP_BASE"));
	}

	/** A zip holding one .xls with one recipe for 15 March, as the update files are made. */
	private void serveZip(String recipe) throws Exception {
		File xls = new File(AppHost.webFiles(), "cu_retsept.xls");
		WritableWorkbook book = Workbook.createWorkbook(xls);
		WritableSheet sheet = book.createSheet("Yangilanish", 0);
		// The header row and one data row for month 3, day 15. The test reads it back for 15 March
		// 2025 although the row says 2016.
		String[][] rows = {{"Тур", "Кун рецепти", "Ой", "Кун", "Йил"}, {"9001", recipe, "3", "15", "2016"}};
		for (int r = 0; r < rows.length; r++)
			for (int c = 0; c < rows[r].length; c++) sheet.addCell(new Label(c, r, rows[r][c]));
		// The workbook must be written and closed before its bytes are read into the zip entry.
		book.write();
		book.close();
		try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(updateZip))) {
			zip.putNextEntry(new ZipEntry("cu_retsept.xls"));
			zip.write(Files.readAllBytes(xls.toPath()));
		}
		xls.delete();
	}

	private void checkForUpdate(int daysSinceLastCheck) throws Exception {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
		int today = (int) (System.currentTimeMillis() / MyApp.DAY);
		// Backdates the last-check day so the next run sees that many days since the last check.
		// Each call sets the value again, so a later call is not held back by the check before it.
		prefs.edit().putInt(app.getString(R.string.OHIRGI_DASTUR_VERSIYASINI_TEKSHIRISH_SANASI), today - daysSinceLastCheck).apply();
		AppHost.runService(new Intent("CHECK_FOR_UPDATE").setClass(app, ContentUpdater.class));
	}

	@Test
	public void updateCheckEveryTwoDaysNotifiesAndImportsZipOnce() throws Exception {
		Files.write(updateTxt.toPath(), ("{\"last_version\": 4, \"last_version_name\": \"4.0\", \"update_files\": ["
				+ "{\"name\": \"cu_retsept.zip\", \"download\": true, \"path\": \"https://docs.google.com/uc?id=cu_retsept.zip\"}]}")
				.getBytes(StandardCharsets.UTF_8));
		serveZip("Yangi retsept");
		ShadowNotificationManager notifications = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
		Calendar march15 = new GregorianCalendar(2025, Calendar.MARCH, 15, 12, 0);

		// One day after the last check, nothing happens: no notice and no recipe for 15 March.
		checkForUpdate(1);
		assertNull(notifications.getNotification(474));
		assertEquals("", new SQLiteYordamchi(app).kunMmalumotiniOl(march15, 1));

		// Three days after the last check, the notice comes with the version name "4.0" from
		// update.txt, and the zip's recipe is in the base.
		checkForUpdate(3);
		Notification update = notifications.getNotification(474);
		assertNotNull(update);
		assertTrue(shadowOf(update).getContentText().toString().contains("4.0"));
		assertEquals("Yangi retsept", new SQLiteYordamchi(app).kunMmalumotiniOl(march15, 1));

		// Tapping the notice opens the store page and removes the notice.
		update.contentIntent.send();
		// The pending intent's work is posted to the main looper, so it has to run before the
		// started activity and the removed notice can be seen.
		shadowOf(Looper.getMainLooper()).idle();
		Intent page = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, page.getAction());
		assertEquals("market://details?id=" + app.getPackageName(), page.getDataString());
		assertNull(notifications.getNotification(474));

		// A zip already imported is not imported again.
		serveZip("Boshqa retsept");
		checkForUpdate(3);
		assertEquals("Yangi retsept", new SQLiteYordamchi(app).kunMmalumotiniOl(march15, 1));
	}
}
