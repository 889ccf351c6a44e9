/*
 * Drives the screens that follow a capture through Robolectric and checks what they leave behind:
 * files in Const.sdcardAppSnapshotDir, managed dialogs by id, and the intents the activity starts,
 * read from its shadow. The static PartsSet.currIntent shows where the app stands: 10 after a
 * still capture, 11 after a movie, and 3 after leaving either share screen. The photo tests start
 * from capturedStill, while the movie test records first and waits on the renderer.
 */
package com.velvavan.VampireBooth;

import static com.velvavan.VampireBooth.AppTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.widget.ImageView;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ShareTest {

	/**
	 * Every photo test depends on this reaching currIntent 10 after a single frame. A capture that
	 * needs more frames fails here, not at a later button.
	 */
	private static AppMain capturedStill() throws Exception {
		AppMain app = openFace();
		tap(app.findViewById(R.id.disp_camera_button));
		frames(app, 1);
		assertEquals(10, PartsSet.currIntent);
		return app;
	}

	/**
	 * Exactly one file shows that the button wrote nothing extra. If the folder does not exist,
	 * listFiles gives null, so the length read throws instead of failing the assert.
	 */
	private static File onlyFile(String dir) {
		File[] files = new File(dir).listFiles();
		assertEquals(1, files.length);
		return files[0];
	}

	@Test
	public void photoIsSavedMailedAndBackReturnsToTheFace() throws Exception {
		AppMain app = capturedStill();
		tap(app.findViewById(R.id.share_photo_savebutton));
		File saved = onlyFile(Const.sdcardAppSnapshotDir);
		assertTrue(saved.getName().endsWith(".jpg") && saved.length() > 0);
		assertNotNull(shadowOf(app).getDialogById(415));
		tap(app.findViewById(R.id.share_photo_mailbutton));
		// The mail button starts its activity for a result, so it is read with
		// getNextStartedActivityForResult. The share test below reads a plain started activity
		// instead.
		Intent mail = shadowOf(app).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		assertEquals("VampireBooth", mail.getStringExtra(Intent.EXTRA_SUBJECT));
		assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).startsWith(app.getString(R.string.share_default_desc)));
		assertEquals(Uri.fromFile(saved), mail.getParcelableExtra(Intent.EXTRA_STREAM));
		tap(app.findViewById(R.id.share_photo_backbutton));
		assertEquals(3, PartsSet.currIntent);
		// The face table entry and MPFace.data are checked only after two frames, so they need not
		// exist at the moment back is tapped.
		frames(app, 2);
		assertEquals("face2", PartsSet.FaceTable.get("zdata_2"));
		assertTrue(new File(Const.sdcardAppDataDir + "/MPFace.data").exists());
	}

	@Test
	public void shareSendsTheJpeg() throws Exception {
		AppMain app = capturedStill();
		tap(app.findViewById(R.id.share_photo_sharebutton));
		Intent send = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("image/jpeg", send.getType());
		File shared = onlyFile(Const.sdcardAppSnapshotDir);
		assertEquals(Uri.fromFile(shared), send.getParcelableExtra(Intent.EXTRA_STREAM));
	}

	@Test
	public void movieShowsItsFirstFrameIsSavedMailedAndBackReturns() throws Exception {
		addAvcEncoder();
		AppMain app = openFace();
		startRecording(app, 4);
		tap(app.findViewById(R.id.disp_camera_button));
		final DemoRenderer r = renderer();
		// The movie path takes no fixed number of frames. The test polls until videoState reaches
		// VideoStateSynth, and only then must five frames reach currIntent 11.
		idleUntil(() -> r.videoState == r.VideoStateSynth);
		frames(app, 5);
		assertEquals(11, PartsSet.currIntent);
		assertNotNull(((ImageView) app.findViewById(R.id.share_movie_video_frame)).getDrawable());
		tap(app.findViewById(R.id.share_movie_savebutton));
		File saved = onlyFile(Const.sdcardAppSnapshotDir);
		assertTrue(saved.getName().endsWith(".mp4"));
		// An equal length with zbmov.mp4 in the work folder ties the saved movie to the recording.
		// The mail intent below attaches that work file, not the saved copy.
		assertEquals(new File(Const.sdcardAppWorkDir + "/zbmov.mp4").length(), saved.length());
		assertNotNull(shadowOf(app).getDialogById(416));
		tap(app.findViewById(R.id.share_movie_mailbutton));
		Intent mail = shadowOf(app).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		assertEquals("video/*", mail.getType());
		assertEquals(Uri.fromFile(new File(Const.sdcardAppWorkDir + "/zbmov.mp4")), mail.getParcelableExtra(Intent.EXTRA_STREAM));
		pressBack(app);
		assertEquals(3, PartsSet.currIntent);
	}
}
