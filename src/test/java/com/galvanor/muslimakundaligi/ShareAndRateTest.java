/*
 * Checks the share dialog and the rate prompt on the main activity under a Tashkent phone rule.
 * launch starts the activity and idles, and ratePrompt finds a showing dialog by its localized
 * title. The share test installs a messenger package into the shadow PackageManager so its button
 * appears, then checks the chooser's SEND intent with and without a target package. The rate test
 * sets the stored last-prompt time to 41 days ago before a launch, checks what each of the three
 * buttons records, and checks that the English locale changes the prompt's text.
 */
package com.galvanor.muslimakundaligi;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.preference.PreferenceManager;
import android.widget.Button;
import android.widget.TextView;
import android.view.View;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Share dialog and rate prompt. */
@RunWith(RobolectricTestRunner.class)
public class ShareAndRateTest {
	private final Application app = RuntimeEnvironment.getApplication();
	@Rule public final AppHost.Phone phone = new AppHost.Phone("Asia/Tashkent");

	private ActivityMain launch() throws Exception {
		ActivityMain main = AppHost.launch().get();
		AppHost.idle();
		return main;
	}

	/** The rate prompt if it is on screen, else null. */
	private AlertDialog ratePrompt() {
		// getTitle can be null, so String.valueOf turns it into "null", which never equals the
		// title string.
		for (Dialog dialog : ShadowDialog.getShownDialogs())
			if (dialog.isShowing() && app.getString(R.string.mamnun_bolsangiz_baho_bering).equals(String.valueOf(shadowOf(dialog).getTitle())))
				return (AlertDialog) dialog;
		return null;
	}

	@Test
	public void shareListsTheInstalledMessengerAndOthersOpensTheChooser() throws Exception {
		// A fake installed messenger with a fixed label; the other messenger isn't installed, so
		// its button must be GONE.
		PackageInfo telegram = new PackageInfo();
		telegram.packageName = "org.telegram.messenger";
		telegram.applicationInfo = new ApplicationInfo();
		telegram.applicationInfo.packageName = telegram.packageName;
		telegram.applicationInfo.nonLocalizedLabel = "Telegram";
		shadowOf(app.getPackageManager()).installPackage(telegram);
		ActivityMain main = launch();
		String city = ((TextView) main.findViewById(R.id.shahar)).getText().toString();

		main.findViewById(R.id.namoz_vaqtlari_share).performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		Button button = (Button) dialog.findViewById(R.id.telegram);
		assertEquals(View.VISIBLE, button.getVisibility());
		assertEquals("Telegram", button.getText().toString());
		assertEquals(View.GONE, dialog.findViewById(R.id.whatsapp).getVisibility());
		dialog.findViewById(R.id.others).performClick();
		assertFalse(dialog.isShowing());
		Intent chooser = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		// No target package, so any app that handles the chooser's SEND may receive it.
		assertNull(send.getPackage());
		String text = send.getStringExtra(Intent.EXTRA_TEXT);
		// The shared text must start with the city and a newline, and end with the store page for
		// this package.
		assertTrue(text, text.startsWith(city + "\n"));
		assertTrue(text, text.endsWith("https://play.google.com/store/apps/details?id=" + app.getPackageName()));

		// the messenger's own button narrows the share to it
		main.findViewById(R.id.kun_duosi_share).performClick();
		ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.telegram).performClick();
		send = shadowOf(app).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("org.telegram.messenger", send.getPackage());
	}

	@Test
	public void ratePromptComesWhenDueAndEachButtonDoesItsPart() throws Exception {
		launch(); // first launch: the last prompt is dated 36 days back, not yet due
		assertNull(ratePrompt());
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
		String lastShown = app.getString(R.string.BAHO_BERISH_SANASI);
		String never = app.getString(R.string.BOSHQA_BAHO_BERISHNI_KORSATMA);
		// 41 days back is past the point the first launch's 36 days did not reach, so a launch
		// with this value shows the prompt.
		long due = System.currentTimeMillis() - 41L * MyApp.DAY;

		prefs.edit().putLong(lastShown, due).commit();
		launch();
		// The rate button opens a market VIEW for this package and stores the current time,
		// checked within 60 s.
		ratePrompt().findViewById(R.id.baho_berish).performClick();
		AppHost.idle();
		Intent market = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, market.getAction());
		assertEquals("market://details?id=" + app.getPackageName(), market.getDataString());
		assertTrue(System.currentTimeMillis() - prefs.getLong(lastShown, 0) < 60000);
		launch(); // just recorded: not due
		assertNull(ratePrompt());

		prefs.edit().putLong(lastShown, due).commit();
		launch();
		// The later button closes the prompt, records the time again and leaves the never flag
		// false.
		ratePrompt().findViewById(R.id.keyintoq_eslat).performClick();
		AppHost.idle();
		assertNull(ratePrompt());
		assertTrue(System.currentTimeMillis() - prefs.getLong(lastShown, 0) < 60000);
		assertFalse(prefs.getBoolean(never, false));

		// in English the prompt is English
		prefs.edit().putLong(lastShown, due).putString(app.getString(R.string.PREF_LOKATSIYA_TIL), "en").commit();
		launch();
		assertEquals("Don't show again", ((Button) ratePrompt().findViewById(R.id.dont_show_again)).getText().toString());
		ratePrompt().findViewById(R.id.dont_show_again).performClick();
		AppHost.idle();
		// Once the never flag is set, even a due date brings no prompt.
		assertTrue(prefs.getBoolean(never, false));
		prefs.edit().putLong(lastShown, due).commit();
		launch();
		assertNull(ratePrompt());
	}
}
