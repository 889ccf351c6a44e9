/*
 * Tests making a new face from the select screen, reached by the start button, through the camera
 * or the photo library, then the confirm screen and the editor. The child Activities are played by
 * hand: the intent AppMain started is taken from its shadow, run builds the target Activity with
 * it, and handBack delivers that Activity's result to AppMain, which then starts the next step.
 * previewSurfaceCreated stands in for the surface the camera preview would get, and it must run
 * after CameraAct is set up because it reads PartsSet.cameraBase.
 */
package com.velvavan.VampireBooth;

import static com.velvavan.VampireBooth.AppTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorManager;
import android.hardware.Camera;
import android.net.Uri;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NewFaceTest {

	private static AppMain selectScreen() {
		// A back-facing camera at id 0, so that opening camera 0 below succeeds.
		Camera.CameraInfo back = new Camera.CameraInfo();
		back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
		ShadowCamera.addCameraInfo(0, back);
		// the device's camera reports its view angles
		Camera camera = Camera.open(0);
		camera.getParameters().set("vertical-view-angle", "45");
		camera.getParameters().set("horizontal-view-angle", "60");
		camera.release();
		addAccelerometer();
		// The accelerometer is added before launch, so it is already present when the app starts.
		AppMain app = launch();
		tap(app.findViewById(R.id.start_start_btn));
		assertEquals(14, PartsSet.currIntent);
		return app;
	}

	private static void writeJpeg(String path, int w, int h) throws Exception {
		try (FileOutputStream out = new FileOutputStream(path)) {
			Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
	}

	/** Plays the started activity as the system would and hands its result back to AppMain. */
	private static <T extends Activity> T run(AppMain app, Class<T> cls, Intent started) {
		// Fails early if AppMain started a different Activity from the one this step expects.
		assertEquals(cls.getName(), started.getComponent().getClassName());
		return Robolectric.buildActivity(cls, started).setup().get();
	}

	private static void handBack(AppMain app, Intent started, Activity done) {
		// Delivers the finished Activity's result code and data to AppMain for the intent it
		// started, then idles so the follow-up work runs.
		shadowOf(app).receiveResult(started, shadowOf(done).getResultCode(), shadowOf(done).getResultIntent());
		idle();
	}

	/** The camera screen's preview gets its surface, which opens the camera. */
	private static void previewSurfaceCreated() {
		// The preview is the first child of cameraBase; every callback registered on its holder is
		// told that the surface exists.
		SurfaceView preview = (SurfaceView) PartsSet.cameraBase.getChildAt(0);
		for (SurfaceHolder.Callback cb : shadowOf(preview).getFakeSurfaceHolder().getCallbacks()) cb.surfaceCreated(preview.getHolder());
	}

	/** Camera shot, then OK (or Cancel) on the confirm screen. */
	private static AppMain shootAndConfirm() throws Exception {
		return shootAndConfirm(R.id.confirm_ok);
	}

	private static AppMain shootAndConfirm(int confirmButton) throws Exception {
		AppMain app = selectScreen();
		tap(app.findViewById(R.id.image_input_select_camera));
		// getNextStartedActivityForResult removes the entry, so each started intent is read only
		// once.
		Intent cameraIntent = shadowOf(app).getNextStartedActivityForResult().intent;
		CameraAct camera = run(app, CameraAct.class, cameraIntent);
		previewSurfaceCreated();
		tap(camera.findViewById(R.id.camera_shot_btn));
		String shot = shadowOf(camera).getResultIntent().getStringExtra("key.jpeg.name");
		// The shot path must exist once the shutter returns; the test then overwrites it with a
		// 300x400 JPEG for the later screens to decode.
		assertTrue(new File(shot).exists());
		writeJpeg(shot, 300, 400); // the picture the camera took
		handBack(app, cameraIntent, camera);
		Intent confirmIntent = shadowOf(app).getNextStartedActivityForResult().intent;
		ConfirmAct confirm = run(app, ConfirmAct.class, confirmIntent);
		tap(confirm.findViewById(confirmButton));
		handBack(app, confirmIntent, confirm);
		return app;
	}

	@Test
	public void cameraShotMakesAFaceThatIsShownAndListed() throws Exception {
		AppMain app = shootAndConfirm();
		// Confirm OK is expected to lead to currIntent 16, and the editview OK to 3.
		assertEquals(16, PartsSet.currIntent);
		tap(app.findViewById(R.id.editview_ok));
		assertEquals(3, PartsSet.currIntent);
		// The new face takes the last index, FaceListNum - 1; with no face saved before, that is
		// index 1, so FaceListNum is 2.
		String name = PartsSet.FaceTable.get("zdata_" + (PartsSet.FaceListNum - 1));
		for (String suffix : new String[] { ".data", "_bg.data", "_params.data" }) {
			assertTrue(new File(Const.sdcardAppDataDir + "/" + name + suffix).length() > 0);
		}
		assertEquals(2, PartsSet.FaceListNum);
	}

	@Test
	public void libraryPictureGoesOnAsACopyAndNonJpegIsRefused() throws Exception {
		AppMain app = selectScreen();
		File picked = new File(app.getCacheDir(), "picked.jpg");
		writeJpeg(picked.getPath(), 200, 300);
		long before = picked.length();
		tap(app.findViewById(R.id.image_input_select_library));
		Intent pick = shadowOf(app).getNextStartedActivityForResult().intent;
		// The result is fed straight in, with no picker Activity, carrying the file's URI as data.
		shadowOf(app).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
		Intent confirmIntent = shadowOf(app).getNextStartedActivityForResult().intent;
		String copy = confirmIntent.getStringExtra("key.jpeg.name");
		// The confirm screen gets a copy at another path, and running it leaves the picked file's
		// length unchanged.
		assertNotEquals(picked.getPath(), copy);
		run(app, ConfirmAct.class, confirmIntent);
		assertEquals(before, picked.length());
		// Cleared so that the null check below sees only activities started because of the PNG.
		shadowOf(app).clearNextStartedActivities();

		File png = new File(app.getCacheDir(), "picked.png");
		try (FileOutputStream out = new FileOutputStream(png)) {
			Bitmap.createBitmap(20, 20, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		// The same pick intent is answered again, this time with a PNG.
		shadowOf(app).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(png)));
		assertEquals(app.getString(R.string.not_a_jpeg), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		assertNull(shadowOf(app).getNextStartedActivity());
		assertEquals(14, PartsSet.currIntent);
	}

	@Test
	public void cameraAndConfirmKeepTiltAndTurnAfterAPause() throws Exception {
		AppMain app = selectScreen();
		tap(app.findViewById(R.id.image_input_select_camera));
		Intent cameraIntent = shadowOf(app).getNextStartedActivityForResult().intent;
		// Pausing and resuming before any sensor event checks that the screen still receives
		// accelerometer readings afterwards.
		ActivityController<CameraAct> cc = Robolectric.buildActivity(CameraAct.class, cameraIntent).setup().pause().resume();
		SensorManager sm = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
		// Gravity along y alone, 9.8 on the y axis, is the phone held upright; the reading is sent
		// 30 times.
		SensorEvent upright = SensorEventBuilder.newBuilder(sm.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), new float[] { 0, 9.8f, 0 }).build();
		for (int i = 0; i < 30; i++) shadowOf(sm).sendSensorEventToListeners(upright);
		previewSurfaceCreated();
		tap(cc.get().findViewById(R.id.camera_shot_btn));
		// Held upright, the shot is expected to report orientation 0.
		assertEquals(0, shadowOf(cc.get()).getResultIntent().getIntExtra("key.orientation", -1));
		String shot = shadowOf(cc.get()).getResultIntent().getStringExtra("key.jpeg.name");
		writeJpeg(shot, 400, 300); // held upright, the camera's pixels lie sideways
		handBack(app, cameraIntent, cc.get());
		Intent confirmIntent = shadowOf(app).getNextStartedActivityForResult().intent;
		ActivityController<ConfirmAct> confirm = Robolectric.buildActivity(ConfirmAct.class, confirmIntent).setup();
		confirm.pause().resume();
		BitmapFactory.Options o = new BitmapFactory.Options();
		o.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(confirmIntent.getStringExtra("key.jpeg.name"), o);
		// Decoding bounds only reads the size; portrait means the 400x300 shot was turned once,
		// since a second turn would make it landscape again.
		assertTrue(o.outWidth < o.outHeight); // turned upright once
	}

	@Test
	public void cancelAtCameraConfirmAndEditBringsSelectBack() throws Exception {
		AppMain app = selectScreen();
		tap(app.findViewById(R.id.image_input_select_camera));
		Intent cameraIntent = shadowOf(app).getNextStartedActivityForResult().intent;
		// Cancel from the camera returns no data; the select screen must stay at 14 with its
		// camera button image still set.
		shadowOf(app).receiveResult(cameraIntent, Activity.RESULT_CANCELED, null);
		assertEquals(14, PartsSet.currIntent);
		assertNotNull(((android.widget.ImageButton) app.findViewById(R.id.image_input_select_camera)).getDrawable());

		// shootAndConfirm launches a fresh app each time; Cancel on the confirm screen is expected
		// to return to the select screen.
		shootAndConfirm(R.id.confirm_cancel);
		assertEquals(14, PartsSet.currIntent);

		app = shootAndConfirm();
		tap(app.findViewById(R.id.editview_cancel));
		assertEquals(14, PartsSet.currIntent);
	}
}
