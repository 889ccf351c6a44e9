package com.velvavan.VampireBooth;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.velvavan.iap3.util.IabHelper;

import java.util.Arrays;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** Starts AppMain as the system would and acts on its views as a user would. */
public class AppTestSupport {

	/** Static state lives as long as the process; each test starts a fresh one. */
	public static void freshProcess() {
		PartsSet.itemsStatusListInitialized = false;
		PartsSet.itemDictionaryArray.clear();
		Arrays.fill(PartsSet.timeBonusStateMain, false);
		Arrays.fill(PartsSet.timeBonusStateApp00, false);
		Arrays.fill(PartsSet.timeBonusStateApp10, false);
		Arrays.fill(PartsSet.timeBonusStateApp20, false);
		PartsSet.installBonusStateApp01 = PartsSet.installBonusStateApp11 = PartsSet.installBonusStateApp21 = false;
		PartsSet.dateUpdated = false;
		IabHelper.clearStore();
	}

	public static AppMain launch() {
		freshProcess();
		return relaunch();
	}

	/** A new AppMain on the same device data, as after the app was closed. */
	public static AppMain relaunch() {
		ActivityController<AppMain> c = Robolectric.buildActivity(AppMain.class).setup();
		idle();
		return c.get();
	}

	public static void pressBack(AppMain app) {
		app.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		idle();
	}

	public static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	public static void tap(View v) {
		long t = SystemClock.uptimeMillis();
		float x = v.getWidth() / 2f, y = v.getHeight() / 2f;
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
		idle();
	}

	public static View findByText(View v, String text) {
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
