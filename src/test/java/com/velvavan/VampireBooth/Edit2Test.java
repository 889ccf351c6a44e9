/*
 * Tests the face-point editor reached from the display screen's edit button. editFace opens face2,
 * enters the editor and checks that the display screen released its sensor listener and GL view.
 * touch and drag send raw events to the Activity in screen pixels, and firstPoint reads the saved
 * right-eye x back from face2.data to see whether OK or Cancel wrote it.
 */
package com.velvavan.VampireBooth;

import static com.velvavan.VampireBooth.AppTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.hardware.SensorManager;
import android.view.MotionEvent;

import java.io.File;
import java.util.Scanner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class Edit2Test {

	private static float firstPoint(String face) throws Exception {
		try (Scanner s = new Scanner(new File(Const.sdcardAppDataDir + "/" + face + ".data"))) {
			// The first token is the right eye's x, because saveFace writes the points in order.
			return Float.parseFloat(s.next());
		}
	}

	private static AppMain editFace() throws Exception {
		AppMain app = openFace();
		tap(app.findViewById(R.id.disp_editbutton));
		assertEquals(18, PartsSet.currIntent);
		// the display screen let go of the accelerometer and its GL view
		assertTrue(shadowOf((SensorManager) app.getSystemService(Context.SENSOR_SERVICE)).getListeners().isEmpty());
		assertNull(PartsSet.glArea);
		return app;
	}

	private static void touch(AppMain app, int action, float x, float y) {
		app.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
	}

	private static void drag(AppMain app, float x0, float x1, float y) {
		// Down, a move to the midpoint and a move to the end; no up is sent, so a caller adds one
		// when it needs the drag finished.
		touch(app, MotionEvent.ACTION_DOWN, x0, y);
		touch(app, MotionEvent.ACTION_MOVE, (x0 + x1) / 2, y);
		touch(app, MotionEvent.ACTION_MOVE, x1, y);
	}

	@Test
	public void draggedMarkerAndOkChangeThePointsCancelKeepsThem() throws Exception {
		AppMain app = editFace();
		// face2's right eye (0.6, 0.65 of the screen-high square, y up) on the screen
		float h = app.screenHeight, x = 0.6f * h - (h - app.screenWidth) / 2, y = (1 - 0.65f) * h;
		drag(app, x, x + 10, y);
		touch(app, MotionEvent.ACTION_UP, x + 10, y);
		tap(app.findViewById(R.id.editview2_ok));
		assertEquals(3, PartsSet.currIntent);
		// A 10-pixel move in a square h pixels wide adds 10 / h, which is 0.0125 when h is 800.
		assertEquals(0.6f + 10 / h, firstPoint("face2"), 0.01f);

		tap(app.findViewById(R.id.disp_editbutton));
		drag(app, x + 10, x + 30, y);
		// Cancel after a further 20-pixel drag must leave the saved value where OK left it.
		tap(app.findViewById(R.id.editview2_cancel));
		assertEquals(3, PartsSet.currIntent);
		assertEquals(0.6f + 10 / h, firstPoint("face2"), 0.01f);
	}

	@Test
	public void trashWithYesDeletesTheFaceWithNoKeepsIt() throws Exception {
		AppMain app = editFace();
		tap(app.findViewById(R.id.editview2_trush));
		AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
		// No is the negative button: the editor stays at currIntent 18 and FaceListNum stays 3.
		confirm.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		idle();
		assertEquals(18, PartsSet.currIntent);
		assertEquals(3, PartsSet.FaceListNum);

		tap(app.findViewById(R.id.editview2_trush));
		confirm = (AlertDialog) ShadowDialog.getLatestDialog();
		confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		// Yes deletes face2 and its files, drops FaceListNum to 2 and leaves the editor for
		// currIntent 2.
		assertEquals(2, PartsSet.currIntent);
		assertEquals(2, PartsSet.FaceListNum);
		assertFalse(new File(Const.sdcardAppDataDir + "/face2.data").exists());
		assertFalse(new File(Const.sdcardAppDataDir + "/face2_bg.data").exists());
	}
}
