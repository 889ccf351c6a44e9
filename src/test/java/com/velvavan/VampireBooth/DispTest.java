/*
 * Tests the display screen reached by opening a saved face from the gallery: loading and back, the
 * items strip, touches on the GL view, photo and video capture, and the gallery's edit mode. Most
 * tests start from openFace and then alternate taps with frames, because the renderer acts on a
 * request only when a frame is drawn. field reads the renderer's private state by reflection, and
 * touchGl places touches by fractions of the GL view.
 */
package com.velvavan.VampireBooth;

import static com.velvavan.VampireBooth.AppTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.media.MediaPlayer;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class DispTest {

	@Test
	public void galleryOpensFaceWhichLoadsAndBackReturns() throws Exception {
		AppMain app = launchWithTwoFaces();
		ViewGroup grid = openGallery(app);
		assertNotNull(grid.findViewWithTag(2));
		tap(grid.findViewWithTag(2));
		// Tapping face2 is expected to set currIntent to 3 and show dialog 2 until the renderer
		// has loaded the face.
		assertEquals(3, PartsSet.currIntent);
		assertNotNull(shadowOf(app).getDialogById(2));
		frames(app, 2);
		// Robolectric's removeDialog forgets the dialog without dismissing it.
		assertNull(shadowOf(app).getDialogById(2));
		tap(app.findViewById(R.id.disp_backbutton));
		// Back from the display screen is expected to set currIntent to 2.
		assertEquals(2, PartsSet.currIntent);
	}

	private static Object field(Object o, String name) throws Exception {
		// getDeclaredField looks only at the object's own class, so the field must be declared on
		// DemoRenderer itself, not on a superclass.
		java.lang.reflect.Field f = o.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return f.get(o);
	}

	private static void touchGl(AppMain app, int action, float fx, float fy) {
		View gl = PartsSet.glArea.getChildAt(0);
		// Coordinates are fractions of the GL view's width and height, so 0.5 is its middle
		// whatever the screen size.
		gl.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, fx * gl.getWidth(), fy * gl.getHeight(), 0));
	}

	@Test
	public void itemsFreeOnPricedToPurchaseSiblingToInstallPopup() throws Exception {
		AppMain app = openFace();
		tap(app.findViewById(R.id.disp_items_button));
		ViewGroup strip = (ViewGroup) app.findViewById(R.id.disp_items_scroll_content);
		// a free item: on for this face, handed to the renderer
		tap(strip.findViewWithTag(5));
		assertEquals(1, app.getSharedPreferences("VelvaVan.VampireBooth.face2_itemset.plist", Context.MODE_PRIVATE).getInt("sp00000", 0));
		assertTrue(renderer().loadAdditionalFacePartsRequest);
		assertEquals(5, renderer().loadAdditionalFacePartsIndex);
		// a tier1 item: the purchase is answered unpaid, the item stays locked
		tap(strip.findViewWithTag(3));
		assertNotNull(shadowOf(app).getDialogById(439));
		assertEquals(0, PartsSet.itemDictionaryArray.get(3).get("KeyItemDicOwn"));
		// an item of a sibling app: the install popup
		tap(strip.findViewWithTag(8));
		assertNotNull(findByText(app.findViewById(R.id.dispbase), app.getString(R.string.require_zb_msg)));
	}

	@Test
	public void touchNearMouthBitesFarTouchOnlyTurnsHeadAndBringsBarsBack() throws Exception {
		String voice = "android.resource://com.velvavan.VampireBooth/" + R.raw.a5_13413;
		// Robolectric's MediaPlayer plays only data sources it has info for, so the voice resource
		// is registered with a 1000 ms duration and no preparation delay.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(voice), new ShadowMediaPlayer.MediaInfo(1000, 0));
		AppMain app = openFace();
		DemoRenderer r = renderer();
		// The bars are hidden first so the next assertion shows that the touch brought them back.
		tap(app.findViewById(R.id.disp_upbutton));
		assertFalse(app.dispAct.displayingBars);
		// A touch near the top-left corner, far from face2's mouth.
		touchGl(app, MotionEvent.ACTION_DOWN, 0.1f, 0.05f);
		assertTrue(app.dispAct.displayingBars);
		frames(app, 1);
		// Even with 3000 more elapsed, the far touch is expected to leave biteState at 0 and add
		// no blood.
		r.BaseTime -= 3000;
		frames(app, 2);
		assertEquals(0, field(r, "biteState"));
		assertFalse((Boolean) field(r, "recBloodAdded"));
		// Lifting ends the first touch so that the next down starts a new one.
		touchGl(app, MotionEvent.ACTION_UP, 0.1f, 0.05f);
		// the mouth of face2 is at 0.5 across, 1 - 0.35 down
		touchGl(app, MotionEvent.ACTION_DOWN, 0.5f, 0.65f);
		frames(app, 1);
		assertEquals(1, field(r, "biteState"));
		r.BaseTime -= 3000;
		frames(app, 2);
		// After another 3000 the bite is expected to move on to state 2, add blood and play one of
		// the voices.
		assertEquals(2, field(r, "biteState"));
		assertTrue((Boolean) field(r, "recBloodAdded"));
		boolean playing = false;
		for (MediaPlayer mp : r.zomVoice) playing |= mp != null && mp.isPlaying();
		assertTrue(playing);
	}

	@Test
	public void shutterInPhotoModeWritesTheNextFrame() throws Exception {
		AppMain app = openFace();
		File tmp = new File(app.getFilesDir(), "tmp.jpg");
		// In photo mode the shutter shows dialog 12; the next frame writes tmp.jpg in the files
		// directory and closes the dialog.
		tap(app.findViewById(R.id.disp_camera_button));
		assertNotNull(shadowOf(app).getDialogById(12));
		frames(app, 1);
		assertTrue(tmp.length() > 0);
		assertNull(shadowOf(app).getDialogById(12));
	}

	@Test
	public void recordingInVideoModeMakesTheMp4() throws Exception {
		// Added before openFace so the encoder already exists when the recording starts.
		addAvcEncoder();
		AppMain app = openFace();
		startRecording(app, 5);
		final DemoRenderer r = renderer();
		assertEquals(r.VideoStateRecording, r.videoState);
		tap(app.findViewById(R.id.disp_camera_button));
		assertNotNull(shadowOf(app).getDialogById(304));
		// After stopping, the change to VideoStateSynth is waited for with idleUntil rather than
		// asserted at once.
		idleUntil(() -> r.videoState == r.VideoStateSynth);
		// Six more frames are expected to finish the synthesis, return to VideoStateNone, write
		// zbmov.mp4 and close dialog 304.
		frames(app, 6);
		assertEquals(r.VideoStateNone, r.videoState);
		File mp4 = new File(Const.sdcardAppWorkDir + "/zbmov.mp4");
		assertTrue(mp4.length() > 0);
		assertNull(shadowOf(app).getDialogById(304));
	}

	@Test
	public void mp4RecordingStopsByItselfAfterFifteenSeconds() throws Exception {
		AppMain app = openFace();
		startRecording(app, 3);
		// No encoder is added here; 16000 elapsed is past the fifteen-second limit, so one frame
		// is expected to stop the recording on its own and show dialog 304.
		renderer().BaseTime -= 16000;
		frames(app, 1);
		assertNotNull(shadowOf(app).getDialogById(304));
	}

	@Test
	public void galleryEditedOrLeftWhileThumbnailsLoad() throws Exception {
		AppMain app = launchWithTwoFaces();
		// Edit mode is switched on before the thumbnails have loaded, so their loading has to cope
		// with the screen changing under it.
		tap(app.findViewById(R.id.start_gallery_icon));
		tap(app.findViewById(R.id.gallery_editbutton));
		final ViewGroup grid = (ViewGroup) app.findViewById(R.id.gallery_gallery_content);
		idleUntil(() -> grid.getChildCount() >= 6);
		// two thumbnails, two padding frames and one X button for each face
		assertEquals(6, grid.getChildCount());
		// Leaving, reopening and then leaving at once is expected to end at currIntent 2.
		tap(app.findViewById(R.id.gallery_backbtn));
		tap(app.findViewById(R.id.start_gallery_icon));
		tap(app.findViewById(R.id.gallery_backbtn));
		assertEquals(2, PartsSet.currIntent);
	}

	@Test
	public void galleryDeleteInEditModeRemovesFaceAndFiles() throws Exception {
		AppMain app = launchWithTwoFaces();
		final ViewGroup grid = openGallery(app);
		tap(app.findViewById(R.id.gallery_editbutton));
		// More than four children means the X buttons have been added after the thumbnails and
		// padding frames.
		idleUntil(() -> grid.getChildCount() > 4);
		// the X buttons come last, for face 1 then face 2
		tap(grid.getChildAt(grid.getChildCount() - 2));
		AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
		// The positive button confirms the delete.
		confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals(2, PartsSet.FaceListNum);
		// Later faces move down one slot: face2 goes from zdata_2 to zdata_1.
		assertEquals("face2", PartsSet.FaceTable.get("zdata_1"));
		assertFalse(new File(Const.sdcardAppDataDir + "/face1.data").exists());
		assertFalse(new File(Const.sdcardAppDataDir + "/face1_bg.data").exists());
		assertTrue(new File(Const.sdcardAppDataDir + "/face2.data").exists());
	}
}
