/*
 * Checks the start screen and the blood it hands out: 3 on a first run, one more on a new day, and
 * three more when a sibling app is found installed. An app installed before launch is present at
 * startup. One installed afterwards is found only by processInstallationBonus or by a pause and
 * resume. It also checks the sibling icons' store and launch intents, and an ad cookie's round
 * trip through ADGSOStorage.
 */
package com.velvavan.VampireBooth;

import static com.velvavan.VampireBooth.AppTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.webkit.CookieManager;
import android.widget.TextView;

import com.socdm.d.adgeneration.ADGSOStorage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

	@Test
	public void firstRunShowsStartScreenWithThreeBlood() {
		AppMain app = launch();
		assertEquals(2, PartsSet.currIntent);
		View start = app.findViewById(R.id.start_start_btn);
		// A nonzero size shows that the start layout has been measured, not just inflated.
		assertTrue(start.getWidth() > 0 && start.getHeight() > 0);
		assertEquals("3", ((TextView) app.findViewById(R.id.start_blood_num_label)).getText().toString());
		assertNotNull(ShadowDialog.getLatestDialog());
		assertEquals(View.INVISIBLE, app.findViewById(R.id.start_present_main).getVisibility());
	}

	@Test
	public void dailyPresentOnNewDayAddsOneBlood() {
		AppMain app = launch();
		// An old day stored in key.date makes the relaunch treat today as new, which shows the
		// present.
		app.getSharedPreferences("VelvaVan.VampireBooth.date.plist", Context.MODE_PRIVATE)
				.edit().putString("key.date", "20000101").commit();
		app = relaunch();
		View present = app.findViewById(R.id.start_present_main);
		assertEquals(View.VISIBLE, present.getVisibility());
		tap(present);
		assertEquals(4, PartsSet.Blood);
		assertEquals(View.INVISIBLE, present.getVisibility());
	}

	@Test
	public void siblingAppFoundFirstTimeGivesThreeBlood() {
		installApp("com.velvavan.PhotoAvatarAU");
		AppMain app = launch();
		View present = app.findViewById(R.id.start_present_app01);
		assertEquals(View.VISIBLE, present.getVisibility());
		tap(present);
		assertEquals(6, PartsSet.Blood);
		// The total of 3 + 3 = 6 must also be written to the billed-items preferences. After a
		// relaunch the present stays hidden.
		assertEquals(6, app.getSharedPreferences("VelvaVan.VampireBooth.BilledItemsState.plist", Context.MODE_PRIVATE)
				.getInt("key.billed.item.blood", 0));
		assertEquals(View.INVISIBLE, relaunch().findViewById(R.id.start_present_app01).getVisibility());
	}

	@Test
	public void installationFoundLaterIsReportedOnce() {
		AppMain app = launch();
		installApp("com.velvavan.ZombieBooth");
		// For an app installed after launch, the first check reports it and sets
		// installBonusStateApp21. The second check reports nothing.
		assertTrue(PartsSet.processInstallationBonus(app));
		assertTrue(PartsSet.installBonusStateApp21);
		assertFalse(PartsSet.processInstallationBonus(app));
	}

	@Test
	public void backFromAStorePageTheNewInstallationIsCounted() {
		freshProcess();
		ActivityController<AppMain> c = Robolectric.buildActivity(AppMain.class).setup();
		installApp("com.velvavan.ZombieBooth");
		// Pausing and resuming must run the installation check, since the app was installed after
		// setup.
		c.pause().resume();
		assertTrue(PartsSet.installBonusStateApp21);
	}

	@Test
	public void missingSiblingOpensInstallPanelWhoseDownloadOpensStore() {
		AppMain app = launch();
		tap(app.findViewById(R.id.start_icon_zb));
		View download = findByText(app.findViewById(R.id.start), "Download");
		assertNotNull(download);
		tap(download);
		Intent store = shadowOf(app).getNextStartedActivity();
		assertEquals("market://details?id=com.velvavan.ZombieBooth", store.getDataString());
		// Tapping Download also removes the panel.
		assertNull(findByText(app.findViewById(R.id.start), "Download"));
	}

	@Test
	public void installedSiblingIsLaunched() {
		installApp("com.velvavan.PhotoAvatarAU");
		AppMain app = launch();
		tap(app.findViewById(R.id.start_icon_aa));
		Intent launched = shadowOf(app).getNextStartedActivity();
		assertEquals("com.velvavan.PhotoAvatarAU.AppMain", launched.getComponent().getClassName());
	}

	@Test
	public void adCookieIsSavedAndReadBack() {
		String url = "http://d.adserver.example/ad";
		CookieManager.getInstance().setCookie(url, "SOC=42");
		// A second ADGSOStorage instance reads what the first one saved, so the stored cookie
		// outlives the instance. It comes back as JSON.
		new ADGSOStorage(true).save(url);
		assertEquals("{\"SOC\":\"42\"}", new ADGSOStorage(true).read());
	}
}
