/*
 * Tests the start screen's info page and blood shop against the in-memory store of the IabHelper
 * stub. That store answers unpaid unless payNextPurchase was called, and it records paid
 * purchases. Blood starts at 3, a paid item 0 adds 10, and a paid item 2 sets BloodInfinite.
 * currIntent is 2 on the start screen, 17 in the shop and 19 on the info page. A relaunch compares
 * the store's record with the purchase history.
 */
package com.velvavan.VampireBooth;

import static com.velvavan.VampireBooth.AppTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.view.View;
import android.widget.TextView;

import com.velvavan.iap3.util.IabHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class ShopTest {

	private static String bloodLabel(AppMain app) {
		return ((TextView) app.findViewById(R.id.start_blood_num_label)).getText().toString();
	}

	@Test
	public void infoOpensFromStartAndBackReturns() {
		AppMain app = launch();
		tap(app.findViewById(R.id.start_info_btn));
		assertEquals(19, PartsSet.currIntent);
		assertNotNull(app.findViewById(R.id.infoview_credit_base));
		tap(app.findViewById(R.id.infoview_back));
		assertEquals(2, PartsSet.currIntent);
		assertNotNull(app.findViewById(R.id.start_start_btn));
		tap(app.findViewById(R.id.start_info_btn));
		// Back also leaves the info page, though only the start button is checked here, not
		// currIntent.
		pressBack(app);
		assertNotNull(app.findViewById(R.id.start_start_btn));
	}

	@Test
	public void unpaidPurchaseChangesNothingAndShowsFailure() {
		AppMain app = launch();
		tap(app.findViewById(R.id.start_virus_base_base));
		assertEquals(17, PartsSet.currIntent);
		// Without payNextPurchase the stub answers unpaid. Blood stays 3, onPurchaseProcess must
		// be cleared, and the failure alert must show.
		tap(PartsSet.GPIAPlistItemBtn[0]);
		assertEquals(3, PartsSet.Blood);
		assertFalse(app.onPurchaseProcess);
		Dialog shown = ShadowDialog.getLatestDialog();
		assertTrue(shown.isShowing());
		assertEquals(app.getString(R.string.purchase_failed_msg),
				shadowOf((android.app.AlertDialog) shown).getMessage().toString());
		pressBack(app);
		assertEquals(2, PartsSet.currIntent);
		assertNull(app.findViewById(R.id.coins_));
	}

	@Test
	public void freeBloodOpensAnOfferWallThatEarnsNothing() {
		AppMain app = launch();
		tap(app.findViewById(R.id.start_virus_base_base));
		tap(PartsSet.GPIAPGetFreeBtn);
		View wall = findByText(app.getWindow().getDecorView(), "No offers are available.");
		assertNotNull(wall);
		tap(wall);
		assertNull(findByText(app.getWindow().getDecorView(), "No offers are available."));
		assertEquals(3, PartsSet.Blood);
		assertEquals(17, PartsSet.currIntent);
		assertNotNull(app.findViewById(R.id.coins_));
	}

	@Test
	public void paidPurchasesAddTenOrMakeBloodInfinite() {
		AppMain app = launch();
		tap(app.findViewById(R.id.start_virus_base_base));
		IabHelper.payNextPurchase();
		tap(PartsSet.GPIAPlistItemBtn[0]);
		assertEquals(13, PartsSet.Blood);
		assertEquals("13", ((TextView) app.findViewById(R.id.coins_sum_text)).getText().toString());
		// One purchase uses up payNext, so it is set again before the second purchase.
		IabHelper.payNextPurchase();
		tap(PartsSet.GPIAPlistItemBtn[2]);
		assertTrue(PartsSet.BloodInfinite);
		tap(app.findViewById(R.id.coins_backbtn));
		assertEquals("Infinity", bloodLabel(app));
		// The purchase of 10 is on the store's record and in the history: a restart adds nothing.
		assertEquals(13, relaunchBlood());
	}

	private static int relaunchBlood() {
		relaunch();
		return PartsSet.Blood;
	}

	@Test
	public void storeRecordsMissingFromHistoryAreAdded() {
		AppMain app = launch();
		// History holds 1 of blood_30pm and the store holds 2. The expected 33 is the first-run 3
		// plus 30 for the one purchase that history lacks.
		PartsSet.addVolatilePurchaseHistory("blood_30pm", 1, app);
		IabHelper.recordPurchases("blood_30pm", 2);
		app = relaunch();
		assertEquals(33, PartsSet.Blood);
		assertEquals("33", bloodLabel(app));
	}
}
