/*
 * Builds AppMain with Robolectric, draws its laid-out decor view into a bitmap of the same size
 * and saves that as a PNG under target/screens, relative to the working directory.
 */
package com.velvavan.VampireBooth;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Starts the app under Robolectric and writes its window to target/screens/start.png. */
@RunWith(RobolectricTestRunner.class)
public class Launcher {
	@Test
	public void start() throws Exception {
		// Unlike launch, this does not reset PartsSet's static state first.
		AppMain app = Robolectric.buildActivity(AppMain.class).setup().get();
		View root = app.getWindow().getDecorView();
		Bitmap b = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(b));
		new File("target/screens").mkdirs();
		try (FileOutputStream out = new FileOutputStream("target/screens/start.png")) {
			b.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}
}
