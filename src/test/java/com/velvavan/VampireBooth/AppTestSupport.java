/*
 * Drives the app under Robolectric the way the system and a user would. launch resets PartsSet's
 * static fields and the billing store through freshProcess, then builds AppMain through relaunch.
 * tap, pressBack and frames feed input and GL frames and then idle the main looper so posted work
 * runs. The face helpers write face files where the app reads them and register them in PartsSet,
 * and openFace builds on launchWithTwoFaces, openGallery and frames. renderer and frames need the
 * display screen to be showing, since they reach the renderer through PartsSet.glArea.
 */
package com.velvavan.VampireBooth;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.MediaFormat;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.velvavan.iap3.util.IabHelper;

import java.io.FileOutputStream;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Arrays;

import javax.microedition.khronos.opengles.GL10;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowSensor;

/** Starts AppMain as the system would and acts on its views as a user would. */
public class AppTestSupport {

	/** Static state lives as long as the process; each test starts a fresh one. */
	public static void freshProcess() {
		// These statics outlive any Activity, so without the resets a test would see the item
		// dictionary, bonus flags and dateUpdated left by the test before.
		PartsSet.itemsStatusListInitialized = false;
		PartsSet.itemDictionaryArray.clear();
		Arrays.fill(PartsSet.timeBonusStateMain, false);
		Arrays.fill(PartsSet.timeBonusStateApp00, false);
		Arrays.fill(PartsSet.timeBonusStateApp10, false);
		Arrays.fill(PartsSet.timeBonusStateApp20, false);
		PartsSet.installBonusStateApp01 = PartsSet.installBonusStateApp11 = PartsSet.installBonusStateApp21 = false;
		PartsSet.dateUpdated = false;
		IabHelper.clearStore();
		// Storage is marked mounted so code that checks the external storage state finds it
		// usable.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
	}

	public static AppMain launch() {
		freshProcess();
		return relaunch();
	}

	/** A new AppMain on the same device data, as after the app was closed. */
	public static AppMain relaunch() {
		// setup takes the Activity through create, start, resume and visible; idle then runs what
		// those steps posted to the main looper.
		ActivityController<AppMain> c = Robolectric.buildActivity(AppMain.class).setup();
		idle();
		return c.get();
	}

	public static void pressBack(AppMain app) {
		app.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		idle();
	}

	/** The GL thread's part: the renderer is called as it would call it, with a GL10 that draws nothing. */
	public static final GL10 GL = (GL10) Proxy.newProxyInstance(GL10.class.getClassLoader(), new Class<?>[] { GL10.class },
			new InvocationHandler() {
				// Every GL call is answered by its return type: 0 for int, false for boolean and
				// null for everything else, which covers the void calls.
				public Object invoke(Object proxy, Method m, Object[] args) {
					Class<?> t = m.getReturnType();
					if (t == int.class) return 0;
					if (t == boolean.class) return false;
					return null;
				}
			});

	public static DemoRenderer renderer() {
		// Valid only while the display screen holds its GL view in glArea; the edit screen sets
		// glArea to null, so calling this there fails.
		return ((DemoGLSurfaceView) PartsSet.glArea.getChildAt(0)).mRenderer;
	}

	public static void frames(AppMain app, int n) {
		DemoRenderer r = renderer();
		// The surface is created and sized to the screen on every call, before the n frames;
		// idling after each frame lets the main-thread work that frame posted run before the next
		// one.
		r.onSurfaceCreated(GL, null);
		r.onSurfaceChanged(GL, (int) app.screenWidth, (int) app.screenHeight);
		for (int i = 0; i < n; i++) {
			r.onDrawFrame(GL);
			idle();
		}
	}

	/** A device with an accelerometer, which the display screen needs. */
	public static void addAccelerometer() {
		SensorManager sm = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
		shadowOf(sm).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
	}

	/** Saves a face as the new-face screen does: six points (right eye, left eye, mouth; 0..1, y up) and a photo. */
	public static void saveFace(AppMain app, String name, float... points) throws Exception {
		// The files sit in Const.sdcardAppDataDir under the face's name: name.data and
		// name_params.data get the same points, and name_bg.data gets the photo.
		String dir = Const.sdcardAppDataDir + "/" + name;
		StringBuilder sb = new StringBuilder();
		// Each point is followed by a space, so 0.65f, 0.6f becomes "0.65 0.6 "; Edit2Test reads
		// the first token back.
		for (float p : points) sb.append(p).append(' ');
		writeText(dir + ".data", sb.toString());
		writeText(dir + "_params.data", sb.toString());
		Bitmap photo = Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888);
		try (FileOutputStream out = new FileOutputStream(dir + "_bg.data")) {
			photo.compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
		// Registering last means the face is listed only once its files are already in place.
		PartsSet.addFaceToListTable(app, name);
	}

	public static void writeText(String path, String text) throws Exception {
		try (FileOutputStream out = new FileOutputStream(path)) {
			out.write(text.getBytes("UTF-8"));
		}
	}

	/** Idles the main looper until the work of other threads has come back, or fails. */
	public static void idleUntil(java.util.function.BooleanSupplier done) throws InterruptedException {
		// The condition is checked before each round, so one that is already true costs nothing;
		// otherwise up to 500 rounds of a 10 ms sleep plus one idle, about five seconds, give
		// other threads time to post back.
		for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
			Thread.sleep(10);
			idle();
		}
		if (!done.getAsBoolean()) throw new AssertionError("timed out");
	}

	/** Opens the gallery from the start screen and waits for its thumbnails. */
	public static ViewGroup openGallery(AppMain app) throws InterruptedException {
		tap(app.findViewById(R.id.start_gallery_icon));
		final ViewGroup grid = (ViewGroup) app.findViewById(R.id.gallery_gallery_content);
		// Face indices start at 1, so FaceListNum is one more than the number of faces and the
		// last thumbnail carries tag FaceListNum - 1; waiting for that tag waits for all of them.
		idleUntil(() -> grid.findViewWithTag(PartsSet.FaceListNum - 1) != null);
		return grid;
	}

	public static AppMain launchWithTwoFaces() throws Exception {
		addAccelerometer();
		AppMain app = launch();
		// Points are in saveFace's order; face1 then face2 take indices 1 and 2, which gives
		// FaceListNum 3.
		saveFace(app, "face1", 0.65f, 0.6f, 0.35f, 0.6f, 0.5f, 0.3f);
		saveFace(app, "face2", 0.6f, 0.65f, 0.4f, 0.65f, 0.5f, 0.35f);
		return app;
	}

	/** Opens face index 2 from the gallery and lets the renderer load it. */
	public static AppMain openFace() throws Exception {
		AppMain app = launchWithTwoFaces();
		// Tag 2 is face2; two frames let the renderer load it and close the loading dialog.
		tap(openGallery(app).findViewWithTag(2));
		frames(app, 2);
		return app;
	}

	/** Frames a twelfth of a second apart, as a recording samples them. */
	public static void recordFrames(AppMain app, int n) {
		for (int i = 0; i < n; i++) {
			// Pulling BaseTime back by 100 before each frame makes every frame see 100 more
			// elapsed time than the one before it.
			renderer().BaseTime -= 100;
			frames(app, 1);
		}
	}

	/** A device whose H.264 encoder hands its input on as its output. */
	public static void addAvcEncoder() {
		// Both buffers hold 1 << 20 = 1,048,576 bytes, and the codec copies each input buffer into
		// its output unchanged.
		ShadowMediaCodec.addEncoder(MediaFormat.MIMETYPE_VIDEO_AVC, new ShadowMediaCodec.CodecConfig(1 << 20, 1 << 20,
				(in, out) -> out.put(in)));
	}

	/** Video mode, the shutter, then n recorded frames. */
	public static void startRecording(AppMain app, int n) {
		// The switch button is tapped first to leave photo mode, so the camera button starts a
		// recording instead of taking a shot.
		tap(app.findViewById(R.id.disp_switch_button));
		tap(app.findViewById(R.id.disp_camera_button));
		recordFrames(app, n);
	}

	public static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	public static void tap(View v) {
		long t = SystemClock.uptimeMillis();
		// Touches the middle of the view; a view that has not been laid out has size 0 and is
		// touched at its corner.
		float x = v.getWidth() / 2f, y = v.getHeight() / 2f;
		// Events go to the view itself, not through its parents; down and up share one down time
		// and are 50 ms apart, well short of a long press.
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
		idle();
	}

	public static View findByText(View v, String text) {
		// contentEquals compares characters, so a styled CharSequence matches its plain text; the
		// search is depth-first and returns the first match.
		if (v instanceof TextView && text.contentEquals(((TextView) v).getText())) return v;
		if (v instanceof ViewGroup) {
			ViewGroup g = (ViewGroup) v;
			for (int i = 0; i < g.getChildCount(); i++) {
				View f = findByText(g.getChildAt(i), text);
				if (f != null) return f;
			}
		}
		return null;
	}

	/** Installs a sibling app with a launcher activity on the device. */
	public static void installApp(String pkg) {
		// The package is installed and a resolve entry naming pkg + ".AppMain" is added for
		// ACTION_MAIN, so queries for main activities find the sibling app.
		PackageInfo pi = new PackageInfo();
		pi.packageName = pkg;
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(pi);
		ResolveInfo ri = new ResolveInfo();
		ri.activityInfo = new ActivityInfo();
		ri.activityInfo.packageName = pkg;
		ri.activityInfo.name = pkg + ".AppMain";
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
				.addResolveInfoForIntent(new Intent(Intent.ACTION_MAIN, null), ri);
	}
}
