/*
 * Connects the display screen to its renderer. It passes settings and requests into renderer
 * fields and methods, and turns touches into coordinates scaled to the view's size plus touch
 * flags. It sets up an OpenGL ES 1.x context and keeps the renderer drawing every frame.
 */
package com.velvavan.VampireBooth;

import android.media.MediaPlayer;
import android.opengl.GLSurfaceView;
import android.view.MotionEvent;

/**
 * The display screen's GL view. It owns the DemoRenderer and hands DispAct's requests on to it;
 * the renderer serves them on the GL thread, which draws continuously (face loading and movie
 * making run in onDrawFrame while drawing is off). Touches steer the face and bring hidden bars
 * back.
 */
public class DemoGLSurfaceView extends GLSurfaceView {

	public DemoRenderer mRenderer;
	private final AppMain appMain;

	public DemoGLSurfaceView(AppMain app) {
		super(app);
		appMain = app;
		mRenderer = new DemoRenderer();
		mRenderer.ctxt = app;
		mRenderer.rsc = app.getResources();
		setEGLContextClientVersion(1);
		setRenderer(mRenderer);
		setRenderMode(RENDERMODE_CONTINUOUSLY);
	}

	public void setParentActivity(AppMain app) {
		mRenderer.parent = app;
	}

	public void setWorkDir(String wrkdir, String innerdir) {
		mRenderer.setWorkDir(wrkdir, innerdir);
	}

	public void setPathMode(int mode) {
		mRenderer.pathMode = mode;
	}

	public void init(int mode) {
		mRenderer.setInitRequest(mode);
	}

	public void setDraw(boolean b) {
		mRenderer.setDraw(b);
	}

	public void setNeedsThumb() {
		mRenderer.ThumbNeedsToBeMade = true;
	}

	public void setThumbPath(String path) {
		mRenderer.ThumbPathToMade = path;
	}

	public void setBgPath(String path) {
		mRenderer.setBgPath(path);
	}

	public void setReloadFaceParts() {
		mRenderer.setReloadFaceParts();
	}

	/** Stops and releases the voice players. */
	public void closeMP() {
		// Each slot is set to null after release, so a second call skips it.
		for (int i = 0; i < mRenderer.zomVoice.length; i++) {
			MediaPlayer mp = mRenderer.zomVoice[i];
			if (mp != null) {
				if (mp.isPlaying()) mp.stop();
				mp.release();
				mRenderer.zomVoice[i] = null;
			}
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Coordinates are a share of the view's size: a touch at x=240 on a 480-wide view gives
		// 0.5.
		mRenderer.TouchX = event.getX() / getWidth();
		mRenderer.TouchY = event.getY() / getHeight();
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			mRenderer.Touching = true;
			// TouchOn and TouchOff are only ever set to true here.
			mRenderer.TouchOn = true;
			if (null != appMain.dispAct) appMain.dispAct.touchToShowBars();
			break;
		case MotionEvent.ACTION_MOVE:
			mRenderer.Touching = true;
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			mRenderer.Touching = false;
			mRenderer.TouchOff = true;
			break;
		}
		// Returning true keeps the whole gesture, so MOVE and UP events follow the DOWN.
		return true;
	}
}
