package com.galvanor.muslimakundaligi;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.view.ViewPager;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

/**
 * The start: launches the app as the Android launcher would (MyApp from the manifest, then
 * ActivityMain with the MAIN/LAUNCHER intent), runs the services the screen started, shows the
 * page asked for, saves a PNG of the window under target/ and prints the texts on screen.
 * Run with: mvn -B test -Dtest=Start -Dpage=N (N = 0..8, or "settings" or "about").
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

	// The phone is in Tashkent, the default place; the rule also starts the web stand-in.
	@Rule public final AppHost.Phone phone = new AppHost.Phone("Asia/Tashkent");

	@Test
	public void start() throws Exception {
		String page = System.getProperty("page", "0");
		Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
		ActivityController<ActivityMain> main = Robolectric.buildActivity(ActivityMain.class, launch).setup();
		AppHost.runStartedServices();
		Activity shown = main.get();
		if (page.equals("settings")) {
			shown = Robolectric.buildActivity(ActivitySozlash.class).setup().get();
		} else if (page.equals("about")) {
			shown = Robolectric.buildActivity(ActivityHaqida.class).setup().get();
		} else {
			((ViewPager) shown.findViewById(R.id.pager)).setCurrentItem(Integer.parseInt(page), false);
		}
		AppHost.idle();
		File png = new File("target/screen-" + page + ".png");
		AppHost.screenshot(shown, png);
		System.out.println("Screen saved to " + png.getAbsolutePath());
		for (String text : AppHost.texts(shown.getWindow().getDecorView())) {
			System.out.println(text);
		}
	}
}
