/*
 * Exercises the album picker opened from the start screen against folders under the public
 * Pictures directory. addPhoto writes solid-colour JPEGs into a named folder, albums launches the
 * app, taps start and calls showAlbumFacebook, and findGrid digs the photo grid out of the album
 * view once a folder is opened. Album rows and the grid appear asynchronously, so each step waits
 * with idleUntil before it taps or asserts.
 */
package com.velvavan.VampireBooth;

import static com.velvavan.VampireBooth.AppTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.LinearLayout;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AlbumFacebookTest {

	/**
	 * Creates the album folder if needed and writes a 200x300 bitmap filled with one ARGB colour
	 * as a JPEG at quality 90; an existing file of the same name is overwritten.
	 */
	private static void addPhoto(String album, String name, int color) throws Exception {
		File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), album);
		dir.mkdirs();
		Bitmap b = Bitmap.createBitmap(200, 300, Bitmap.Config.ARGB_8888);
		b.eraseColor(color);
		try (FileOutputStream out = new FileOutputStream(new File(dir, name))) {
			b.compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
	}

	private static AppMain albums() {
		AppMain app = launch();
		tap(app.findViewById(R.id.start_start_btn));
		app.showAlbumFacebook();
		return app;
	}

	/**
	 * Depth-first search that returns the first GridView at or below v, or null when none is there
	 * yet, which is what the idleUntil checks wait on.
	 */
	private static GridView findGrid(View v) {
		if (v instanceof GridView) return (GridView) v;
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				GridView g = findGrid(((ViewGroup) v).getChildAt(i));
				if (null != g) return g;
			}
		}
		return null;
	}

	@Test
	public void picturesFoldersAreAlbumsAndAPickedPhotoGoesToConfirm() throws Exception {
		addPhoto("Holiday", "a.jpg", 0xff0000ff);
		addPhoto("Holiday", "b.jpg", 0xff00ff00);
		addPhoto("Party", "c.jpg", 0xffff0000);
		// An empty folder: the wait for exactly two rows expects it not to be listed as an album.
		new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "Zoo").mkdirs();
		final AppMain app = albums();
		final LinearLayout list = (LinearLayout) app.findViewById(R.id.album_facebook_scroll_ll);
		idleUntil(() -> list.getChildCount() == 2);
		// Tag 0 is the first row; the two-photo assertion below means that row must be Holiday.
		tap(list.findViewWithTag(0));
		idleUntil(() -> null != findGrid(app.findViewById(R.id.album_facebook)));
		GridView grid = findGrid(app.findViewById(R.id.album_facebook));
		assertEquals(2, grid.getAdapter().getCount());
		// Clicks position 1, the second photo, passing no view.
		grid.performItemClick(null, 1, 0);
		idleUntil(() -> null != shadowOf(app).peekNextStartedActivity());
		Intent confirm = shadowOf(app).getNextStartedActivity();
		assertEquals(ConfirmAct.class.getName(), confirm.getComponent().getClassName());
		// The picked photo is expected to be written to tmp.jpg under Const.workDir and that path
		// handed to ConfirmAct.
		File tmp = new File(Const.workDir + "tmp.jpg");
		assertEquals(tmp.getPath(), confirm.getStringExtra("key.jpeg.name"));
		assertTrue(tmp.length() > 0);
	}

	@Test
	public void aLongAlbumShowsThePhotosOfItsFirstPage() throws Exception {
		// Names 10.jpg to 35.jpg make 26 photos, one more than the 25 the grid is expected to
		// show.
		for (int i = 10; i < 36; i++) addPhoto("Long", i + ".jpg", 0xff808080);
		final AppMain app = albums();
		final LinearLayout list = (LinearLayout) app.findViewById(R.id.album_facebook_scroll_ll);
		idleUntil(() -> list.getChildCount() == 1);
		tap(list.findViewWithTag(0));
		idleUntil(() -> null != findGrid(app.findViewById(R.id.album_facebook)));
		assertEquals(25, findGrid(app.findViewById(R.id.album_facebook)).getAdapter().getCount());
	}

	@Test
	public void noPicturesFoldersShowsNoAlbumsAndBackReturns() throws Exception {
		final AppMain app = albums();
		// With no Pictures folders, dialog 412 is expected to appear and dialog 15 is not.
		idleUntil(() -> null != shadowOf(app).getDialogById(412));
		assertNull(shadowOf(app).getDialogById(15));
		tap(app.findViewById(R.id.album_facebook_cancel));
		// Cancel is expected to return to currIntent 14, the value the start button leads to.
		assertEquals(14, PartsSet.currIntent);
	}
}
