/*
 * Runs the face display screen inside AppMain's window without being an Android activity itself.
 * The constructor calls onCreate, which sets the content view, reads the screen size, registers an
 * accelerometer listener and then calls onResume; onResume lays out the toolbar views, attaches
 * their touch listeners and builds a DemoGLSurfaceView that loads the chosen face. Views are
 * shared through static PartsSet fields, and all sizes are scaled from a 320-unit-wide design by
 * screenWidth / 320. The screen can take a still capture, record a video, or turn face items on
 * and off in a sliding strip. Every path that leaves the screen calls onPause first, so the GL
 * view is released before AppMain switches screens.
 */
package com.velvavan.VampireBooth;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.res.AssetFileDescriptor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup.LayoutParams;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

/**
 * Lifecycle is driven by this class's own private onCreate, onResume and onPause, not by the
 * Android framework. Recording completion arrives through renderer progress listeners rather than
 * the VideoGenCallbackListener callback.
 */
public class DispAct implements VideoController.VideoGenCallbackListener {
	
	private int dialogTag;
	/**
	 * Set in onCreate from PartsSet.FaceTable under the key "zdata_" plus faceIndex. It is the
	 * base name for the face's data, thumbnail and background files in Const.sdcardAppDataDir, and
	 * the name passed to PartsSet when item choices are checked or saved.
	 */
	private String faceName;

	/**
	 * Created only on API 18 (JELLY_BEAN_MR2) or later. That is the same test that sets the
	 * renderer's videoRecordingForMP4 flag, so every MP4 branch can use it without a null check.
	 */
	private VideoController mVideoController = null;

	/**
	 * Holds this object so that the camera-button touch listener can pass the outer instance to
	 * VideoController.startRecording; inside the anonymous listener, "this" is the listener.
	 */
	private DispAct thisAsInstance = null;

	/**
	 * True while the items strip is meant to be open. hideBars dismisses the strip with mode 1,
	 * which leaves this true so that showBars can reopen it.
	 */
	public boolean itemsDisplaying = false;

	private AppMain appMain = null;
		
	/**
	 * Height reserved for the ad view, in 320-wide design units. The bottom bar is raised by this
	 * amount times the screen ratio while PartsSet.GPIAP_PAYED is false.
	 */
	private float admobViewHeight = 50.0f;
	
	/**
	 * When false, reloadFacePartsFinished asks the GL view for a new thumbnail. Every assignment
	 * here sets it to false.
	 */
	private boolean reloadInItemsView = false;
	
	/**
	 * Layout params most recently applied to the GL container. makeFaceForItemsFinished later
	 * writes leftMargin on this same object, so it has to be set first by alignGlAreaToFull.
	 */
	private RelativeLayout.LayoutParams glAreaLayout = null;
	
	/**
	 * Accelerometer sample after the low-pass step; this is the value handed to the renderer as
	 * acclX, acclY and acclZ.
	 */
	private float pAxelX = 0.0f, pAxelY = 0.0f, pAxelZ = 0.0f;
	/**
	 * Current raw sample scaled by 0.1. The shake test compares it with the previous scaled
	 * sample.
	 */
	private float spAxelX = 0.0f, spAxelY = 0.0f, spAxelZ = 0.0f;
	/**
	 * Scaled sample from the previous sensor event. It is updated at the very end of each event,
	 * so during the shake test it still holds the older value.
	 */
	private float sppAxelX = 0.0f, sppAxelY = 0.0f, sppAxelZ = 0.0f;
	
	private SensorManager sensorManager = null;
	private AcclListener listenerAccl = null;

	private DemoGLSurfaceView mGLView = null;
	/**
	 * Set by reloadFace and cleared only by reloadFaceFinished. While set, a second reloadFace
	 * does nothing and the back button is ignored.
	 */
	private boolean isReloading = false;

    private int currentMouthIndex = - 1;
    private int currentEyesIndex = 0;
    private int currentScarIndex = - 1;
    private int currentSpIndex = - 1;
    private int currentSkinIndex = 0;
    
    /**
     * This one params object is attached to dispItemsScroll. Show, dismiss and bottom-position
     * updates change its bottomMargin in place instead of replacing it; a negative margin equal to
     * the strip height parks the strip below the screen.
     */
    private RelativeLayout.LayoutParams itemsBaseLP = null;
    
    private final static int CameraModeCamera = 0;
    private final static int CameraModeVideo = 1;
    /**
     * Switch geometry in pixels, computed once in alignParts from the switch base width and read
     * by alignSwitchButton on every mode change.
     */
    private int cameraSwitchBaseSize;
    private int cameraSwitchWidth;
    private int cameraSwitchHeight;
    private int cameraSwitchBottom;
    private int cameraSwitchLeft0;
    private int cameraSwitchLeft1;
    
    /**
     * Kept across onResume calls, so alignParts restores the matching icon and switch position
     * after the screen is rebuilt.
     */
    private int cameraMode = CameraModeCamera;
    
    private ProgressDialog progDialog = null;
    
    /**
     * Pixel size of the default display, read once in onCreate. Layout code scales design units by
     * screenWidth / 320; for example, on a 720-pixel-wide screen the ratio is 2.25, so 50 units
     * become 112 pixels.
     */
    public float screenWidth, screenHeight;

    /**
     * True while the top and bottom bars are on screen. The up button acts only when it is true,
     * and touchToShowBars acts only when it is false.
     */
    public boolean displayingBars = true;
    
    private float showBarsItemBaseBtm = 0.0f;
    
    /**
     * Bound to the looper of the thread that constructs this object. Work posted here from sensor
     * and renderer callbacks (dialogs, stopping the recording, finishing synthesis) runs on that
     * thread.
     */
    Handler mHandler = new Handler();
        
    /**
     * Two horizontal bars: the first tracks recorded frames up to 512, the second tracks synthesis
     * percent up to 100. Only one is in the layout at a time.
     */
    private ProgressBar videoProgbar = null, videoSynthProgbar = null;
	private String savedVideoName = null;
	private String savedVideoTmpName = null;

	/**
	 * Because this is true, onResume frees the start and gallery screens' bitmaps and rebuilds the
	 * GL view and face each time.
	 */
	private final boolean releaseGlOnPause = true;

	/**
	 * Views of the "requires installation" popup. reqViewBase is non-null exactly while the popup
	 * is attached, and riseRequireInstallationView uses that to avoid stacking a second popup.
	 */
	private RelativeLayout reqViewBase = null;
	private ImageView reqViewPopup = null;
	private Button reqYesBtn = null;
	private Button reqNoBtn = null;
	
	/**
	 * Design-unit heights. In this class only itemGridHeight is read, in the popup's bottom-margin
	 * formula.
	 */
	float itemGridHeight = 229.0f, itemGridStickHeight = 20.0f, topBarHeight = 50.0f, btmBarHeight = 58.0f;
	
	private TextView reqTxt = null;
	
	/**
	 * Price code of the item that opened the popup. The YES handler reads it to choose which
	 * website to open.
	 */
	public int currentPrice = 0;

    
    //////////
    
    public DispAct(AppMain app, int findex){
    	// faceIndex must be stored before onCreate runs, because onCreate builds faceName from it.
    	appMain = app;
    	faceIndex = findex;
    	this.onCreate();
    }
    
    /**
     * Every path that leaves this screen calls this first. The sensor listener is unregistered
     * before the GL view is torn down, so no later sensor event writes into a released renderer.
     */
    private void onPause() {    	
    	
    	if(sensorManager != null) {
    		sensorManager.unregisterListener(listenerAccl);
    	}

    	releaseGLView();
    	
    }
    
    @SuppressLint("NewApi")
	private void onResume() {
    	
    	// Also checked here because onResume can run again after onPause; the controller is
    	// created only if it does not already exist.
    	if((Build.VERSION_CODES.JELLY_BEAN_MR2 <= Build.VERSION.SDK_INT)
    			&& mVideoController == null) {

    		mVideoController = new VideoController();
    		
    	}

    	thisAsInstance = this;
    	
    	// Frees bitmaps and image views held by the other screens and by the items strip before
    	// the GL view and face textures are loaded again.
    	if(releaseGlOnPause){
    		PartsSet.releaseStartActBmps();
    		PartsSet.releaseGalleryListView();
    	}
    	PartsSet.releaseItemsViewImages();
    	
    	if(PartsSet.splashBG != null) {
    		PartsSet.splashBG.setImageBitmap(null);
    	}
    	// Order matters: alignParts looks up the views and stores them in PartsSet, initButtons
    	// attaches listeners to those stored views, and reloadGLandFace needs the disp_gl
    	// container from the inflated layout.
    	alignParts();    	
    	initButtons(); 
    	
    	if(releaseGlOnPause) {
    		reloadGLandFace();
    	}
    	
    	float basescale = 320.0f, ratio = screenWidth / basescale;
    	
    	/// set admob view if not GP IAPed
    	if(false == PartsSet.GPIAP_PAYED) {
    		Tools.replaceViewParent(appMain, PartsSet.admobAdviewBase, R.id.dispbase);    		
    	}
    	
    }
    
    /**
     * The GL view is created first because reloadFace calls methods on mGLView without a null
     * check.
     */
    private void reloadGLandFace(){
		reloadGLView();
    	reloadFace();
    }

    private void onCreate() {
        
    	PartsSet.currIntent = 3;
    	
    	if((Build.VERSION_CODES.JELLY_BEAN_MR2 <= Build.VERSION.SDK_INT)
    			&& (mVideoController == null)) {

    		mVideoController = new VideoController();
    		
    	}

    	thisAsInstance = this;
        
        /// Face name
    	faceName = PartsSet.FaceTable.get("zdata_" + faceIndex);
        
        // Must run before alignParts, reloadGLView or any other findViewById call, because those
        // calls read views from this layout.
        appMain.setContentView(R.layout.disp);
        // ピクセル密度の取得
        DisplayMetrics dm = new DisplayMetrics();
        appMain.getWindowManager().getDefaultDisplay().getMetrics( dm );

        // スクリーンサイズの取得
        Display display =  appMain.getWindowManager().getDefaultDisplay();
        // These deprecated Display getters return pixels. The values are not refreshed later, so
        // the layout does not follow rotation or window size changes.
        screenWidth = display.getWidth();
        screenHeight = display.getHeight();
        
    	// The listener is registered before onResume builds the GL view; until then, events update
    	// only the stored samples because of the null check on mGLView.
    	initAccSensor();
    	
    	onResume();
    	
    }
    
    /**
     * Used to reapply item choices to the loaded face without copying the face data file or
     * showing the loading dialog. It refits the GL area, clears the renderer's make-face-for-items
     * flag, re-reads the face's checked items and asks the view to reload its parts.
     */
    public void reloadLight() {
    	alignGlAreaToFull();
    	if(mGLView != null) {
    		mGLView.mRenderer.unsetMakeFaceForItemFlag();
    		reloadInItemsView = false;
    		PartsSet.checkFaceItems(faceName, appMain);
        	mGLView.setReloadFaceParts();
    	}
    }
    
    /**
     * Builds a fresh params object each call, so rules from the previous layout are not carried
     * over. The later leftMargin write is on the object already attached and evaluates to zero.
     */
    private void alignGlAreaToFull() {
    	glAreaLayout = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
    	glAreaLayout.width = (int)screenWidth; /// GLSurfaceViewのサイズ
    	glAreaLayout.height = (int)screenHeight;      /// GLSurfaceViewのサイズ
    	glAreaLayout.addRule(RelativeLayout.ALIGN_PARENT_TOP); /// 上に整列
    	glAreaLayout.addRule(RelativeLayout.ALIGN_PARENT_LEFT); /// 左に整列
    	PartsSet.glArea.setLayoutParams(glAreaLayout);

    	glAreaLayout.leftMargin = -(int)(screenWidth * 0.0f);

    }
    
    /**
     * Runs its body only while sensorManager is null, so the listener is registered once per
     * instance. The first accelerometer in the list is used, and events arrive at
     * SENSOR_DELAY_GAME rate.
     */
    private void initAccSensor(){
        // 加速度センサの生成
        if (sensorManager == null) {
            sensorManager = (SensorManager) appMain.getSystemService(android.content.Context.SENSOR_SERVICE);
            
        	// 加速度センサリスナーオブジェクトの生成
            listenerAccl = new AcclListener();

            // 加速度センサをリスナーに登録
        	List<Sensor> sensors = sensorManager.getSensorList(Sensor.TYPE_ACCELEROMETER);
        	
            sensorManager.registerListener(listenerAccl ,
                    sensors.get(0) ,
                    SensorManager.SENSOR_DELAY_GAME);        	
        }
    }
    
    /**
     * Returns true on every path. The GL view is created only when the field is null, which is the
     * case after releaseGLView, and is then configured and added to the freshly looked-up disp_gl
     * container with drawing switched off.
     */
    private boolean reloadGLView() {
    	boolean rtn = true;
    	
    	
    	Tools.decodeFaceParts();
    	Tools.deleteFacePartsAtExit();

    	/// Work Dir: use internal strage
    	Const.workDir = appMain.getFilesDir().getPath() + "/";

    	/// GLのViewの取得・登録
    	PartsSet.glArea = (RelativeLayout)appMain.findViewById(R.id.disp_gl);
    	
    	if(mGLView == null){
    		mGLView = new DemoGLSurfaceView(appMain);
    		// Chooses the MP4 recording path on API 18 or later, matching the condition used to
    		// create mVideoController.
    		mGLView.mRenderer.videoRecordingForMP4 = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2);
    	}
    	mGLView.setParentActivity(appMain);
    	mGLView.setWorkDir(Const.sdcardAppDataDir+"/", Const.workDir);
    	mGLView.setPathMode(1);

    	mGLView.init(1);
    	mGLView.setDraw(false);
    	
    	PartsSet.glArea.addView(mGLView);
    	
    	/// set LP of GL View to full size screen
    	alignGlAreaToFull();
    	
    	return rtn;
    }
    
    /**
     * Teardown order: stop drawing, detach the view from glArea, drop the static glArea reference,
     * then clear the renderer's textures, call closeMP and drop the view. reloadGLView looks up
     * glArea again, so clearing it here is expected.
     */
    private void releaseGLView() {

		if(mGLView != null) {
	        /// release all glarea
	        mGLView.setDraw(false); // stop 3D drawing
	        
	        int cnum = PartsSet.glArea.getChildCount();
	        if(0 < cnum){
	        	PartsSet.glArea.removeAllViews();
	        }
	        PartsSet.glArea = null;
	        
	        mGLView.mRenderer.clearTextures();
	        mGLView.closeMP();
	        mGLView = null;
	        
	        System.gc();
		}
        
    }
    
    /**
     * isReloading blocks overlapping loads and the back button until reloadFaceFinished clears it.
     * A failed copy ends the load, so no other face's data at MPFace.data is shown.
     */
    private void reloadFace() {
    	if(!isReloading){
	    	
	    	isReloading = true;
	    	appMain.showDialog(2); /// Loadingダイアログの表示
	    	
	    	// The face's own data file is copied over the fixed MPFace.data path before the
	    	// renderer is told to load. If the copy fails, the load is ended immediately so that
	    	// older contents at that path are not displayed.
	    	String dataPath = Const.sdcardAppDataDir + "/" + faceName + ".data";
	    	String usedDataPath = Const.sdcardAppDataDir + "/" + "MPFace.data";

	    	try {
				Tools.copyFile(new File(dataPath), new File(usedDataPath));
			} catch (Exception e) {
				e.printStackTrace();
				// Clears isReloading and removes loading dialog 2, so the back button works again
				// after a failed copy.
				reloadFaceFinished();
				return;
			}
	    		    	
	    	String thumbPath = Const.sdcardAppDataDir + "/" + faceName + "_thumb.png";
	    	// The GL view is asked to produce a thumbnail at faceName + "_thumb.png" for this
	    	// face.
	    	mGLView.setNeedsThumb();
	    	mGLView.setThumbPath(thumbPath);
	    	
	    	/// SET THE BACKGROUND
	    	mGLView.setBgPath(Const.sdcardAppDataDir + "/" + faceName + "_bg.data");
	    	
	    	/// チェックされているパーツの登録
	    	PartsSet.checkFaceItems(faceName, appMain);
	    	
	    	reloadInItemsView = false;
	    	
			// Starts the load. isReloading stays true until reloadFaceFinished is called.
			setReloadFlag(true);
    	}
    }
    
    /**
     * Always sets the renderer's DataLoading flag, whatever the argument is. While that flag is
     * set, AcclListener keeps counting a shake instead of ending it.
     */
    public void setReloadFlag(boolean reload) {
    	if(mGLView != null) {
	        mGLView.mRenderer.DataLoading = true;
	        mGLView.mRenderer.reloadFlag = reload;
    	}
    }
        
    /**
     * Assumes mGLView is present; it requests a thumbnail only when reloadInItemsView is false.
     */
    public void reloadFacePartsFinished() {
    	if(!reloadInItemsView) {
    		mGLView.setNeedsThumb();
    	}
    }
    
    /**
     * Clears the reload guard and removes dialog 2 even when the GL view is gone, so the screen
     * cannot stay locked if the view was released mid-load.
     */
    public void reloadFaceFinished() {
        isReloading = false; 
        appMain.removeDialog(2); /// Loadingダイアログの消去
        
    	if(mGLView != null && mGLView.mRenderer != null) {
    		mGLView.mRenderer.unsetMakeFaceForItemFlag();
    	}
    }
        
    /**
     * Requires mGLView and glAreaLayout to be set. It resets the GL area's left margin and
     * requests a new thumbnail at the same path that reloadFace uses.
     */
    public void makeFaceForItemsFinished() {
    	mGLView.mRenderer.unsetMakeFaceForItemFlag();
    	
    	glAreaLayout.leftMargin = 0;
    	
    	String thumbpath = Const.sdcardAppDataDir + "/" + faceName + "_thumb.png";
    	mGLView.setNeedsThumb();
    	mGLView.setThumbPath(thumbpath);
    }

    /**
     * Face index 0 is handled specially: the edit button shows dialog 434 instead of opening the
     * editor, and the trash button shows dialog 111 instead of 414.
     */
    private int faceIndex;
    
    ////////////
    
    private void paddingCameraVideoButton() {
    	float left = 0.0f, right = 0.0f, top, bottom;
    	
    	float baserat = screenWidth / 320.0f;
    	
        if(cameraMode == 0) {
        	top = 12.0f;
        	bottom = 12.0f;
        } else {
        	top = 10.0f;
        	bottom = 10.0f;
        }
        
        PartsSet.dispCameraVideoBtn.setPadding((int)(left * baserat), (int)(top * baserat), (int)(right * baserat), (int)(bottom * baserat));
    }
    
    /**
     * Sizes and places every toolbar view for the current screen width and stores the views in
     * PartsSet. It must run after setContentView and before initButtons.
     */
    private void alignParts() {
    	
        float basescale = 320.0f, baserat = screenWidth / basescale;
                        
    	/// RELATIVE LAYOUT
		((RelativeLayout)appMain.findViewById(R.id.dispbase)).setBackgroundColor(Color.BLACK);
		/// TOPBAR BASE
		Tools.setBackgroundToRelativeLayoutVertLong(PartsSet.commonTopbarBmp, R.drawable.header_bg, appMain, 50.0f*baserat, R.id.disp_topbar_base);
		/// BOTTOMBAR
		Tools.setBackgroundToRelativeLayoutVertLong(PartsSet.commonBtmbarBmp, R.drawable.bar_bottom, appMain, 58.0f*baserat, R.id.disp_bottombar_base);

		/// BACK BUTTON
		PartsSet.dispBackBtn = (ImageButton)appMain.findViewById(R.id.disp_backbutton);
		PartsSet.dispBackBtn.setImageResource(R.drawable.icon_home);
        /// TRUSH BUTTON
		PartsSet.dispTrushBtn = (ImageButton)appMain.findViewById(R.id.disp_trushbutton);
		PartsSet.dispTrushBtn.setImageResource(R.drawable.icon_trush);
		PartsSet.dispBackBtn.setBackgroundResource(R.drawable.bt_normal);
		PartsSet.dispTrushBtn.setBackgroundResource(R.drawable.bt_normal);

		/// EDIT BUTTON
		PartsSet.dispEditBtn = (Button)appMain.findViewById(R.id.disp_editbutton);
		PartsSet.dispEditBtn.setBackgroundResource(R.drawable.bt_normal);
		PartsSet.dispEditBtn.setPadding(0, 0, 0, 0);
		
		/// Items SCROLL
		PartsSet.dispItemsScroll = (HorizontalScrollView)appMain.findViewById(R.id.disp_items_scroll);
		// The strip is 78 units tall, and a bottom margin of minus its height parks it just below
		// the screen. At 320 pixels wide this is a height of 78 and a margin of -78, until
		// showItemsView raises it.
		itemsBaseLP = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		itemsBaseLP.width = (int)screenWidth;
		itemsBaseLP.height = (int)(78.0f * baserat);
		itemsBaseLP.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM); /// 下に整列
		itemsBaseLP.addRule(RelativeLayout.ALIGN_PARENT_LEFT); /// 左に整列
		itemsBaseLP.bottomMargin = - (int)(78.0f * baserat);
		PartsSet.dispItemsScroll.setLayoutParams(itemsBaseLP);
		
		/// ITEM BUTTON
		PartsSet.dispItemsBtn = (ImageButton)appMain.findViewById(R.id.disp_items_button);
		PartsSet.dispItemsBtn.setBackgroundResource(R.drawable.bt_round);
		PartsSet.dispItemsBtnRed = (ImageView)appMain.findViewById(R.id.disp_items_button_red); /// for red frame
		PartsSet.dispItemsBtnRed.setImageResource(R.drawable.bt_round_red);
		
		PartsSet.dispCameraVideoBtn = (ImageButton)appMain.findViewById(R.id.disp_camera_button);
		PartsSet.dispCameraVideoBtn.setBackgroundResource(R.drawable.bt);
		/// padding
		paddingCameraVideoButton();        
		
		// The icon follows the stored cameraMode, so a screen rebuilt while in video mode shows
		// the record icon.
		if(cameraMode == CameraModeCamera) {
		    PartsSet.dispCameraVideoBtn.setImageResource(R.drawable.icon_camera);
		} else { /// CameraModeVideo
		    PartsSet.dispCameraVideoBtn.setImageResource(R.drawable.icon_record);
		}

		/// SWITCH image
		PartsSet.dispSwitchBase = (ImageView)appMain.findViewById(R.id.disp_switch_base);
		PartsSet.dispSwitchBase.setImageResource(R.drawable.switch_bg);
		/// SWITCH image BUTTON
		PartsSet.dispSwitchBtn = (ImageButton)appMain.findViewById(R.id.disp_switch_button);
		PartsSet.dispSwitchBtn.setImageResource(R.drawable.switch_bt);
		
		/// Up BUTTON
		PartsSet.dispUpBtn = (ImageButton)appMain.findViewById(R.id.disp_upbutton);
		PartsSet.dispUpBtn.setImageResource(R.drawable.bt_up);
		
		/// TOPBAR
		RelativeLayout.LayoutParams lp0 = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		lp0.width = lp0.height = LayoutParams.MATCH_PARENT;
		lp0.addRule(RelativeLayout.ALIGN_PARENT_LEFT); /// 左に整列
		lp0.addRule(RelativeLayout.ALIGN_PARENT_TOP); /// 上に整列
		lp0.width = (int)screenWidth;
		// Top bar height is 50/320 of the screen width; for example, 56 pixels on a 360-pixel-wide
		// screen.
		lp0.height = (int)(screenWidth * 50.0 / 320.0f);
		lp0.leftMargin = lp0.topMargin = 0;
        PartsSet.dispTopbar = (RelativeLayout)appMain.findViewById(R.id.disp_topbar_base);
        PartsSet.dispTopbar.setLayoutParams(lp0);

		RelativeLayout.LayoutParams lp1 = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		lp1.width = lp1.height = LayoutParams.MATCH_PARENT;
		lp1.addRule(RelativeLayout.ALIGN_PARENT_LEFT); /// 左に整列
		lp1.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM); /// 下に整列
		lp1.width = (int)screenWidth;
		lp1.height = (int)(screenWidth * 58.0 / 320.0f);
		lp1.leftMargin = 0;
		// Without the purchase flag, the bottom bar sits 50 units above the screen edge to leave
		// room for the ad view; with it, the bar sits on the edge.
		lp1.bottomMargin = (!PartsSet.GPIAP_PAYED) ? (int)(admobViewHeight*baserat) : 0;
        PartsSet.dispBtmbar = (RelativeLayout)appMain.findViewById(R.id.disp_bottombar_base);
        PartsSet.dispBtmbar.setLayoutParams(lp1);

        RelativeLayout.LayoutParams lp2 = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		lp2.width = lp2.height = 50;
		lp2.addRule(RelativeLayout.CENTER_VERTICAL); /// 縦に整列
		lp2.addRule(RelativeLayout.CENTER_VERTICAL); /// 縦に整列
		lp2.addRule(RelativeLayout.ALIGN_PARENT_LEFT); /// 左に整列
		// Back button is 52 by 36 units with an 8-unit left margin; the fixed value 50 set earlier
		// is overwritten here.
		lp2.width = (int)((screenWidth * 52.0) / basescale);
		lp2.height = (int)((screenWidth * 36.0) / basescale);
		lp2.leftMargin = (int)(8.0/basescale * screenWidth);
		PartsSet.dispBackBtn.setLayoutParams(lp2);
		
		PartsSet.dispBackBtn.setScaleType(ScaleType.MATRIX);
		Matrix m10 = new Matrix();
		float[] mval10 = new float[9];
		
		Bitmap bmp = BitmapFactory.decodeResource(appMain.getResources(), R.drawable.icon_home);

		int bw = bmp.getWidth(), bh = bmp.getHeight();
				
		// The icon is scaled to 67 percent of the button height, centred horizontally, and lifted
		// by 5 percent of the height. For a 48-by-48 bitmap in a 52-by-36 button: the scale is 36
		// * 0.67 / 48 = 0.5025, x = (52 - 24.1) / 2 ≈ 13.9, and y = (36 - 24.1) / 2 - 1.8 ≈ 4.1.
		float rat10 = lp2.height*0.67f / (float)(bh);
		
		mval10[0] = rat10; mval10[1] = 0.0f; mval10[2] = 0.5f * (lp2.width - (float)bw * rat10);
		mval10[3] = 0.0f; mval10[4] = rat10; mval10[5] = 0.5f * (lp2.height - (float)bh * rat10) - (float)lp2.height * 0.05f;
		mval10[6] = 0.0f; mval10[7] = 0.0f; mval10[8] = 1.0f;
		m10.setValues(mval10);
		PartsSet.dispBackBtn.setImageMatrix(m10);
		
		RelativeLayout.LayoutParams lp11 = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		lp11.width = lp11.height = 50;
		lp11.addRule(RelativeLayout.CENTER_VERTICAL); /// 縦に整列
		lp11.addRule(RelativeLayout.CENTER_VERTICAL); /// 縦に整列
		lp11.addRule(RelativeLayout.ALIGN_PARENT_RIGHT); /// 右に整列
		lp11.width = lp2.width;
		lp11.height = lp2.height;
		lp11.rightMargin = (int)(8.0/basescale * screenWidth);
		PartsSet.dispTrushBtn.setLayoutParams(lp11);
		PartsSet.dispTrushBtn.setScaleType(ScaleType.MATRIX);
		// The trash button starts hidden, although initButtons still attaches its listener.
		PartsSet.dispTrushBtn.setVisibility(View.INVISIBLE);
		
		
		RelativeLayout.LayoutParams lp110 = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		lp110.addRule(RelativeLayout.CENTER_VERTICAL); /// 縦に整列
		lp110.addRule(RelativeLayout.ALIGN_PARENT_RIGHT); /// 右に整列
		lp110.width = (int)(50.0f * baserat);
		lp110.height = (int)(30.0f * baserat);
		lp110.rightMargin = (int)(4.0f * baserat);
		PartsSet.dispEditBtn.setLayoutParams(lp110);
		PartsSet.dispEditBtn.setGravity(Gravity.CENTER);
		// Text goes grey on press and white on release or cancel. On release, face 0 shows dialog
		// 434; any other face is paused first (releasing the GL view) and then handed to the
		// editor. Returning false leaves the event to the button's default handling.
		PartsSet.dispEditBtn.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {

				int action = event.getAction();
				if(action == MotionEvent.ACTION_DOWN) {
					PartsSet.dispEditBtn.setTextColor(0x80808080);
				} else if(MotionEvent.ACTION_CANCEL == action) {
					PartsSet.dispEditBtn.setTextColor(Color.WHITE);
				} else if(MotionEvent.ACTION_UP == action) {
					PartsSet.dispEditBtn.setTextColor(Color.WHITE);
		        	/// goto next act
					if(faceIndex == 0) {
	        			appMain.showDialog(434);						
					} else {
						onPause();
						appMain.gotoEdit2Process();
					}
				}
				return false;
			}
		});
		
		bmp = BitmapFactory.decodeResource(appMain.getResources(), R.drawable.icon_trush);
		
		bw = bmp.getWidth(); bh = bmp.getHeight();
		
		// Same scaling as the back icon, but the trash icon is lifted by 4 percent of the button
		// height instead of 5.
		float rat11 = lp11.height*0.67f / (float)(bh);
		
		Log.e("DISP ACT", "rat11 = " + rat11);
		
		float[] mval11 = new float[9];
		Matrix m11 = new Matrix();
		
		mval11[0] = rat11; mval11[1] = 0.0f; mval11[2] = 0.5f * ((float)(lp11.width) - (float)bw * rat11);
		mval11[3] = 0.0f; mval11[4] = rat11; mval11[5] = 0.5f * ((float)(lp11.height) - (float)bh * rat11) - ((float)(lp11.height) * 0.04f);
		mval11[6] = 0.0f; mval11[7] = 0.0f; mval11[8] = 1.0f;
		m11.setValues(mval11);
		PartsSet.dispTrushBtn.setImageMatrix(m11);

		// Sized for camera mode here; the call after the switch geometry sizes it again for the
		// stored cameraMode.
		alignCameraVideoImage(CameraModeCamera);
		
		RelativeLayout.LayoutParams lp4 = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		// The same params object is given to the items button and to its red frame, so the two
		// overlap exactly. Rules added after setLayoutParams still apply because the attached
		// object is the one being changed.
		PartsSet.dispItemsBtn.setLayoutParams(lp4);
		lp4.addRule(RelativeLayout.ALIGN_PARENT_LEFT); /// 左に整列
		lp4.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM); /// 下に整列
		lp4.width = (int)((screenWidth * 49.0) / basescale);
		lp4.height = (int)((screenWidth * 47.0) / basescale);
		lp4.leftMargin = (int)(5.5f/basescale * screenWidth);
		lp4.bottomMargin = (int)(4.5f/basescale * screenWidth);
		PartsSet.dispItemsBtn.setScaleType(ImageView.ScaleType.FIT_CENTER);
		PartsSet.dispItemsBtn.setImageResource(R.drawable.icon_customize);
		PartsSet.dispItemsBtnRed.setLayoutParams(lp4);
		PartsSet.dispItemsBtnRed.setClickable(false);
		PartsSet.dispItemsBtnRed.setVisibility(View.INVISIBLE);
		setItemsBtnPadding();
		        
		// Resolve Bitmap size to transform it
		bmp = BitmapFactory.decodeResource(appMain.getResources(), R.drawable.icon_skull);
		bw = bmp.getWidth(); bh = bmp.getHeight();
		// Transform
		Matrix m1 = new Matrix();
		float[] mval1 = new float[9];
		float rat1 = lp4.height*0.55f / (float)(bh);
		/// m1
		mval1[0] = rat1; mval1[1] = 0.0f; mval1[2] = (float)(lp4.width)*0.5f - (float)(bw)*rat1*0.5f;
		mval1[3] = 0.0f; mval1[4] = rat1; mval1[5] = (float)(lp4.height)*0.5f - (float)(bh)*rat1*0.5f;
		mval1[6] = 0.0f; mval1[7] = 0.0f; mval1[8] = 1.0f;
		m1.setValues(mval1);
		
		// The switch base is 39.5 units tall, and its width is that height times the aspect
		// factor. At 320 pixels wide: height (int)39.5 = 39, width (int)(39 * 1.6582278) = 64.
		float cbheight = 39.5f;
		float cbaspecti = 1.6582278f;
		RelativeLayout.LayoutParams lp8 = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		lp8.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		lp8.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		lp8.height = (int)(cbheight * baserat);
		cameraSwitchBaseSize = lp8.width = (int)((float)(lp8.height) * cbaspecti);
		lp8.rightMargin = (int)(12.3f * baserat);
		lp8.topMargin = (int)(9.5f * baserat);
		PartsSet.dispSwitchBaseLayout = (RelativeLayout)appMain.findViewById(R.id.disp_switch_base_layout);
		PartsSet.dispSwitchBaseLayout.setLayoutParams(lp8);
		
		RelativeLayout.LayoutParams lp5 = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		lp5.width = lp5.height = LayoutParams.MATCH_PARENT;
		PartsSet.dispSwitchBase.setLayoutParams(lp5);
		PartsSet.dispSwitchBase.setScaleType(ScaleType.FIT_CENTER);

		float csaspect = 0.6551724f;
		// The thumb is 40 percent of the base width, and its other values derive from the thumb
		// height. With a 64-pixel base: width 25, height (int)(25 * 0.655) = 16, bottom 1,
		// camera-mode left 1 and video-mode left 38, so the thumb moves 37 pixels between modes.
		cameraSwitchWidth = (int)((float)(cameraSwitchBaseSize) * 0.4);
		cameraSwitchHeight = (int)((float)(cameraSwitchWidth) * csaspect);
		cameraSwitchBottom = (int)((float)(cameraSwitchHeight) * 0.07);
		cameraSwitchLeft0 = (int)((float)(cameraSwitchHeight) * 0.1);
		cameraSwitchLeft1 = (int)((float)(cameraSwitchHeight) * 2.4);
		
		alignCameraVideoImage(cameraMode);
		alignSwitchButton(cameraMode);
		
		RelativeLayout.LayoutParams lp7 = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		lp7.addRule(RelativeLayout.CENTER_HORIZONTAL); /// 横方向の中心に整列
		lp7.addRule(RelativeLayout.CENTER_VERTICAL);
		// The up button is a 40-unit square. Its icon is scaled to 40 percent of the button height
		// and centred.
		lp7.width = (int)(40.0f/basescale * screenWidth);
		lp7.height = lp7.width;
		PartsSet.dispUpBtn.setLayoutParams(lp7);
		PartsSet.dispUpBtn.setScaleType(ScaleType.MATRIX);
		
		Matrix m12 = new Matrix();
		float[] mval12 = new float[9];
		
		bmp = BitmapFactory.decodeResource(appMain.getResources(), R.drawable.bt_up);		
		bw = bmp.getWidth(); bh = bmp.getHeight();
		float rat12 = lp7.height*0.4f / (float)(bh);
		mval12[0] = rat12; mval12[1] = 0.0f; mval12[2] = (float)(lp7.width)*0.5f - (float)(bw)*0.5f*rat12;
		mval12[3] = 0.0f; mval12[4] = rat12; mval12[5] = (float)(lp7.height)*0.5f - (float)(bh)*0.5f*rat12;
		mval12[6] = 0.0f; mval12[7] = 0.0f; mval12[8] = 1.0f;
		m12.setValues(mval12);
		PartsSet.dispUpBtn.setImageMatrix(m12);
		
		/// GL area
        PartsSet.glArea = (RelativeLayout)appMain.findViewById(R.id.disp_gl);
        // The GL container fills the screen behind the bars with a black background; the bars are
        // later brought in front of it.
        RelativeLayout.LayoutParams lpgl = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
                
        lpgl.addRule(RelativeLayout.CENTER_HORIZONTAL); /// 横方向の中心に整列
        lpgl.width = (int)screenWidth;
        lpgl.height = (int)screenHeight;
        lpgl.topMargin = 0;
        PartsSet.glArea.setLayoutParams(lpgl);
        PartsSet.glArea.setBackgroundColor(Color.BLACK);

    	
    }
    
    
    /**
     * Fixed padding of 12 units left and right and 4 units on top. It is reapplied after each
     * background swap on the items button.
     */
    private void setItemsBtnPadding() {
    	float left = 12.0f, right = 12.0f, top, bottom;
    	
    	float baserat = screenWidth / 320.0f;
    	
        top = 4.0f;
        bottom = 0.0f;
        
        PartsSet.dispItemsBtn.setPadding((int)(left * baserat), (int)(top * baserat), (int)(right * baserat), (int)(bottom * baserat));
    }
    
    /**
     * Attaches all toolbar touch handlers. Each returns false so the views still run their default
     * handling, and press feedback is reset on both ACTION_UP and ACTION_CANCEL.
     */
    private void initButtons() {    	
    	
    	/// Trush Button and Trush Function
    	PartsSet.dispTrushBtn.setOnTouchListener(new OnTouchListener() {
    		@Override
    		public boolean onTouch(View v, MotionEvent event) {
    			int action = event.getAction();
    			if(action == MotionEvent.ACTION_DOWN) {
    				// ImageView alpha here is on a 0–255 scale, so 64 dims the icon to about a
    				// quarter while pressed.
    				PartsSet.dispTrushBtn.setAlpha(64);
    			} else if(MotionEvent.ACTION_CANCEL == action) {
    				PartsSet.dispTrushBtn.setAlpha(255);
    			} else if(MotionEvent.ACTION_UP == action) {
    				PartsSet.dispTrushBtn.setAlpha(255);
    				// Face 0 uses dialog 111, and any other face uses dialog 414.
    				if(faceIndex == 0) {
    					appMain.showDialog(111);
    				} else {
    					appMain.showDialog(414);
    				}    				
    			}
    			return false;
    		}
		});
    	/// Up(hide bar) Button
    	PartsSet.dispUpBtn = (ImageButton)appMain.findViewById(R.id.disp_upbutton);
    	PartsSet.dispUpBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if(displayingBars) {
					hideBars();
				}
			}
		});
    	
    	/// Back Button and Back Function
    	PartsSet.dispBackBtn = (ImageButton)appMain.findViewById(R.id.disp_backbutton);
    	PartsSet.dispBackBtn.setOnTouchListener(new OnTouchListener() {
    		@Override
    		public boolean onTouch(View v, MotionEvent event) {
    			int action = event.getAction();
    			if(action == MotionEvent.ACTION_DOWN) {
    				PartsSet.dispBackBtn.setAlpha(64);
    			} else if(MotionEvent.ACTION_CANCEL == action) {
    				PartsSet.dispBackBtn.setAlpha(255);
    			} else if(MotionEvent.ACTION_UP == action) {
    				PartsSet.dispBackBtn.setAlpha(255);    
		    		// Leaving is refused while a face load is in progress; otherwise the GL view
		    		// is released before switching to the start screen.
		    		if(!isReloading) {
		    			onPause();
		    			appMain.swtDispToStart();
		    		}
    			}
    			return false;
    		}
		});
    	
    	/// Item SCROLL Button and Items SCROLL Function
    	PartsSet.dispItemsBtn = (ImageButton)appMain.findViewById(R.id.disp_items_button);
    	PartsSet.dispItemsBtn.setOnTouchListener(new OnTouchListener() {
    		@Override
    		public boolean onTouch(View v, MotionEvent event) {
    			int action = event.getAction();
    			if(action == MotionEvent.ACTION_DOWN) {
    				// The red frame shows as soon as the finger is down. Release toggles the
    				// strip, and cancel sets the frame's visibility back to match itemsDisplaying.
    				PartsSet.dispItemsBtn.setBackgroundResource(R.drawable.bt_round_on); /// BUTTON/BACKGROUND
    				PartsSet.dispItemsBtnRed.setVisibility(View.VISIBLE); /// RED
    				setItemsBtnPadding();
    			} else if(action == MotionEvent.ACTION_UP) {
    				PartsSet.dispItemsBtn.setBackgroundResource(R.drawable.bt_round);
    				if(false == itemsDisplaying) { /// false: not displaying
    					PartsSet.dispItemsBtnRed.setVisibility(View.VISIBLE); /// RED
    					showItemsView();
    				} else {
    					PartsSet.dispItemsBtnRed.setVisibility(View.INVISIBLE); /// RED
    					dismissItemsView(0);
    				}
    				setItemsBtnPadding();
    			} else if(action == MotionEvent.ACTION_CANCEL) {
    				PartsSet.dispItemsBtn.setBackgroundResource(R.drawable.bt_round);
    				if(itemsDisplaying) { /// true: displaying
    					PartsSet.dispItemsBtnRed.setVisibility(View.VISIBLE); /// RED
    				} else {
    					PartsSet.dispItemsBtnRed.setVisibility(View.INVISIBLE); /// RED
    				}
    				setItemsBtnPadding();
    			}
    			return false;
    		}
		});    	
    	
    	/// Camera Button and Camera Function
    	PartsSet.dispCameraVideoBtn = (ImageButton)appMain.findViewById(R.id.disp_camera_button);
    	PartsSet.dispCameraVideoBtn.setOnTouchListener(new OnTouchListener() {
    		@Override
    		public boolean onTouch(View v, MotionEvent event) {
    			int action = event.getAction();
    			if(action == MotionEvent.ACTION_DOWN) {
    				PartsSet.dispCameraVideoBtn.setBackgroundResource(R.drawable.bt_red_on);
    				paddingCameraVideoButton();
    			} else if(action == MotionEvent.ACTION_UP) {
    				// Camera mode: the capture dialog is posted so it shows after this touch
    				// returns, and the renderer is asked to build the capture image, which is then
    				// delivered to captureImageCreated.
    				if(cameraMode == CameraModeCamera) {
    					PartsSet.dispCameraVideoBtn.setBackgroundResource(R.drawable.bt);
    					paddingCameraVideoButton();
    					if(mGLView != null) {
    						mHandler.post(new Runnable() {
    			    			@Override
    			    			public void run() {
    			    				appMain.showDialog(12);
    			    			}
    			    		});
    						
    						mGLView.mRenderer.makeCaptureImage();
    					}
    				} else { /// CameraModeVideo
    					PartsSet.dispCameraVideoBtn.setBackgroundResource(R.drawable.bt_red);
    					paddingCameraVideoButton();
    					if(mGLView != null) {
       						// Only an idle renderer starts a recording and only a recording one stops.
       						// Other states leave this touch without effect.
       						if(mGLView.mRenderer.videoState == mGLView.mRenderer.VideoStateNone) {
    							/// Call VIDEO Recording method
    							if(!mGLView.mRenderer.videoRecordingForMP4) {
    								mGLView.mRenderer.startVideoRecording();
    							} else {
    								AssetFileDescriptor afd = null; 
 
    								// The MP4 path needs the bundled AAC asset. If it cannot be
    								// opened, the handler returns before the progress bar or
    								// listener is added, so nothing is left half-started.
    								try {
										afd = appMain.getAssets().openFd("sounds/fmtsmpl.aac");
									} catch (IOException e) {
										e.printStackTrace();
										return false;
									}
    								
    								mVideoController.startRecording(mGLView, afd, thisAsInstance);
    								
    							}
    		    				// The progress bar is added and the frame listener installed only
    		    				// after recording starts; the listener stops the recording when a
    		    				// limit is reached.
    		    				addVideoProgressbar();
    		    				setupVideoRecordingProgressListener();
    						} else
       						if(mGLView.mRenderer.videoState == mGLView.mRenderer.VideoStateRecording) {
    							// Stopping is posted to the handler rather than run inside the
    							// touch callback, matching how the progress listener triggers the
    							// same stop.
    							mHandler.post(new Runnable(){
	    			    			@Override
	    			    			public void run() {
	    			    				videoRecordingStopProcess();
	    			    			}
	    			    		});
    							
    						}
    					}
    				}
    			} else if(action == MotionEvent.ACTION_CANCEL) {            				
    				PartsSet.dispCameraVideoBtn.setBackgroundResource(R.drawable.bt);
    				paddingCameraVideoButton();
    			}
    			return false;
    		}
		});
    	
        /// SWITCH INTERFACE
    	PartsSet.dispSwitchBtn = (ImageButton)appMain.findViewById(R.id.disp_switch_button);
    	// Pressing either the thumb or its base flips the mode on ACTION_DOWN; other actions are
    	// ignored.
    	PartsSet.dispSwitchBtn.setOnTouchListener(new OnTouchListener() {
    		@Override
    		public boolean onTouch(View v, MotionEvent event) {
    			int action = event.getAction();
    			if(action == MotionEvent.ACTION_DOWN) {
    				changeCameraVideoMode();
    			}
    			return false;
    		}
		});
    	PartsSet.dispSwitchBase = (ImageView)appMain.findViewById(R.id.disp_switch_base);
    	PartsSet.dispSwitchBase.setOnTouchListener(new OnTouchListener() {
    		@Override
    		public boolean onTouch(View v, MotionEvent event) {
    			int action = event.getAction();
    			if(action == MotionEvent.ACTION_DOWN) {
    				changeCameraVideoMode();
    			}
    			return false;
    		}
		});
    	
    }
    
    /**
     * The file name is the local date and time as a four-digit year followed by two-digit month,
     * day, hour, minute and second, with a dash between date and time. The deprecated Date getters
     * give the year minus 1900 and a zero-based month, hence the corrections. The JPEG is written
     * at quality 90 to workDir/tmp.jpg. If writing fails, only capture dialog 12 is removed and
     * the screen stays. On success, the GL view is released and AppMain gets the temporary path
     * and the destination in the snapshot directory.
     */
    public void captureImageCreated(Bitmap bmp){
    	PartsSet.capturedBitmap = bmp;

    	Log.e("CAPTURE IMAGE", "Created. next, compress");

		Date d = new Date();
		int hour = d.getHours(), minute = d.getMinutes(), second = d.getSeconds();
		int year = d.getYear()+1900, month = d.getMonth() + 1, date = d.getDate();

		PartsSet.capturedBitmapName = String.format("%4d%02d%02d-%02d%02d%02d",
				year, month, date, hour, minute, second)+".jpg";
	    
		String tmppath = Const.workDir + "tmp.jpg";

		try {
			FileOutputStream fos = new FileOutputStream(tmppath);
			try {
				/// fill in data to the OutputStream
		    	bmp.compress(Bitmap.CompressFormat.JPEG, 90, fos); // save caputured picture.
				fos.flush();
			} finally {
				fos.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
			appMain.removeDialog(12);
			return;
		}

		appMain.removeDialog(12);
    	
    	mHandler.post(new Runnable(){
			@Override
			public void run() {

				onPause();

				appMain.displaySharePhoto(Const.workDir + "tmp.jpg", Const.sdcardAppSnapshotDir+"/"+PartsSet.capturedBitmapName);
				
			}
		});
    }
        
    /**
     * Both modes use the same frame: 90 units wide and 0.528 of that tall, so 90 by 47 pixels at
     * 320 wide. The icon image is set by the caller, not here.
     */
    private void alignCameraVideoImage(int cameramode) {
    	
    	float wdefsize = 90.0f; /// defined by screen width 320
    	float hw_rat = 0.52820516f;
    	
    	PartsSet.dispCameraVideoBtn = (ImageButton)appMain.findViewById(R.id.disp_camera_button);
        
    	if(cameramode == CameraModeCamera) {
    		RelativeLayout.LayoutParams lp3 = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
    		PartsSet.dispCameraVideoBtn.setLayoutParams(lp3);
    		lp3.addRule(RelativeLayout.CENTER_HORIZONTAL); /// 横方向の中心に整列
    		lp3.addRule(RelativeLayout.CENTER_VERTICAL);
        	
    		lp3.width = (int)(screenWidth * wdefsize/320.0);
        	lp3.height = (int)((float)(lp3.width) * hw_rat);
        	Bitmap abmp = BitmapFactory.decodeResource(appMain.getResources(), R.drawable.icon_camera);
        	int bmpw = abmp.getWidth(), bmph = abmp.getHeight();
        	
        	Log.e("DISP ACT", "icon_camera w h : " + bmpw + " " + bmph);
        	
        	PartsSet.dispCameraVideoBtn.setScaleType(ImageView.ScaleType.FIT_CENTER);
        	
        	paddingCameraVideoButton();
    		
    	} else { /// CameraModeVideo
    		RelativeLayout.LayoutParams lp3 = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
    		PartsSet.dispCameraVideoBtn.setLayoutParams(lp3);
    		lp3.addRule(RelativeLayout.CENTER_HORIZONTAL); /// 横方向の中心に整列
    		lp3.addRule(RelativeLayout.CENTER_VERTICAL);
    		
        	lp3.width = (int)(screenWidth * wdefsize/320.0);
        	lp3.height = (int)((float)(lp3.width) * hw_rat);
        	Bitmap abmp = BitmapFactory.decodeResource(appMain.getResources(), R.drawable.icon_record);
        	int bmpw = abmp.getWidth(), bmph = abmp.getHeight();
        	
        	PartsSet.dispCameraVideoBtn.setScaleType(ImageView.ScaleType.FIT_CENTER);
        	
        	paddingCameraVideoButton();
        	
    	}
    	
    }
    
    /**
     * The thumb is anchored bottom-left inside the switch base; only the left margin changes with
     * the mode, so the thumb sits left for camera and right for video.
     */
    private void alignSwitchButton(int cameramode) {
    	
    	PartsSet.dispSwitchBtn = (ImageButton)appMain.findViewById(R.id.disp_switch_button);
		RelativeLayout.LayoutParams lp6 = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		lp6.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		lp6.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		lp6.width = cameraSwitchWidth;
		lp6.height = cameraSwitchHeight;
		lp6.bottomMargin = cameraSwitchBottom;
		if(cameramode == CameraModeCamera) {
			lp6.leftMargin = cameraSwitchLeft0;
		} else {
			lp6.leftMargin = cameraSwitchLeft1;
		}
		PartsSet.dispSwitchBtn.setLayoutParams(lp6);
        	
    }
    
    /**
     * Flips cameraMode, swaps the icon, then resizes the button and moves the thumb to match.
     */
    private void changeCameraVideoMode() {
    	Log.e("SWITCH", "changed");
		if(cameraMode == CameraModeCamera) {
			cameraMode = CameraModeVideo;
	    	PartsSet.dispCameraVideoBtn = (ImageButton)appMain.findViewById(R.id.disp_camera_button);
	        PartsSet.dispCameraVideoBtn.setImageResource(R.drawable.icon_record);
	        alignCameraVideoImage(CameraModeVideo);
	        alignSwitchButton(CameraModeVideo);
		} else {
			cameraMode = CameraModeCamera;
	    	PartsSet.dispCameraVideoBtn = (ImageButton)appMain.findViewById(R.id.disp_camera_button);
	        PartsSet.dispCameraVideoBtn.setImageResource(R.drawable.icon_camera);
	        alignCameraVideoImage(CameraModeCamera);
	        alignSwitchButton(CameraModeCamera);
		}
        paddingCameraVideoButton();
    }
    
    /**
     * Public entry for a touch on the display; it does nothing if the bars are already visible.
     */
    public void touchToShowBars() {
    	if(!displayingBars) {
    		showBars();
    	}
    }
    
    /**
     * Both bars slide in over 300 ms: the top bar from one own-height above, the bottom bar from
     * one own-height below. The margins are reset to on-screen values first, because hideBars
     * leaves them negative, and fillAfter is false, so the view ends where its layout params put
     * it. The buttons are re-enabled only when the top bar's animation ends. The bars are then
     * raised above the GL view, and the items strip is reopened if it was open before hiding.
     */
    public void showBars() {
    	displayingBars = true;

		/// TOPBAR アニメーション
        float basescale = 320.0f, baserat = screenWidth / basescale;
		TranslateAnimation ta0 = new TranslateAnimation(
				Animation.RELATIVE_TO_SELF, 0.0f,
				Animation.RELATIVE_TO_SELF, 0.0f,
				Animation.RELATIVE_TO_SELF, -1.0f,
				Animation.RELATIVE_TO_SELF, 0.0f);
		ta0.setAnimationListener(new AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
			}
			@Override
			public void onAnimationRepeat(Animation animation) {
			}
			@Override
			public void onAnimationEnd(Animation animation) {
				/// ボタンを押せるようにする
				PartsSet.dispUpBtn.setEnabled(true);
				PartsSet.dispBackBtn.setEnabled(true);
				PartsSet.dispItemsBtn.setEnabled(true);
				PartsSet.dispCameraVideoBtn.setEnabled(true);
				PartsSet.dispSwitchBase.setEnabled(true);
				PartsSet.dispSwitchBtn.setEnabled(true);
			}
		});

		RelativeLayout.LayoutParams lp0 = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		lp0.width = lp0.height = LayoutParams.MATCH_PARENT;
		lp0.addRule(RelativeLayout.ALIGN_PARENT_LEFT); /// 左に整列
		lp0.addRule(RelativeLayout.ALIGN_PARENT_TOP); /// 上に整列
		lp0.width = (int)screenWidth;
		lp0.height = (int)(screenWidth * 50.0 / 320.0f);
		lp0.leftMargin = lp0.topMargin = 0;
        PartsSet.dispTopbar.setLayoutParams(lp0);

        ta0.setDuration(300L);
        ta0.setFillAfter(false);
        PartsSet.dispTopbar.startAnimation(ta0);

		/// BOTTOMBAR アニメーション
        TranslateAnimation ta1 = new TranslateAnimation(
				Animation.RELATIVE_TO_SELF, 0.0f,
				Animation.RELATIVE_TO_SELF, 0.0f,
				Animation.RELATIVE_TO_SELF, 1.0f,
				Animation.RELATIVE_TO_SELF, 0.0f);
		ta1.setAnimationListener(new TranslateAnimation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
			}
			@Override
			public void onAnimationRepeat(Animation animation) {
			}
			@Override
			public void onAnimationEnd(Animation animation) {
			}
		});
		
        RelativeLayout.LayoutParams lp1 = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		lp1.width = lp1.height = LayoutParams.MATCH_PARENT;
		lp1.addRule(RelativeLayout.ALIGN_PARENT_LEFT); /// 左に整列
		lp1.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM); /// 下に整列
		lp1.width = (int)screenWidth;
		lp1.height = (int)(screenWidth * 58.0 / 320.0f);
		lp1.leftMargin = lp1.topMargin = 0;
		lp1.bottomMargin = (!PartsSet.GPIAP_PAYED) ? (int)(admobViewHeight*baserat) : 0;
        PartsSet.dispBtmbar = (RelativeLayout)appMain.findViewById(R.id.disp_bottombar_base);
        PartsSet.dispBtmbar.setLayoutParams(lp1);

        ta1.setDuration(300L);
        ta1.setFillAfter(false);
        PartsSet.dispBtmbar.startAnimation(ta1);
        
        bringBarsToFront();
        
        if(itemsDisplaying) {
	        showItemsView();
        }
                
    }
    
    /**
     * Reapplies the bottom bar margin for the current purchase flag. An open items strip is lifted
     * 107 units with the ad view and 57 without; for example, at 480 pixels wide, 107 * 1.5 gives
     * 160 pixels.
     */
    private void updateBottomPosition() {
        float baserat = screenWidth / 320.0f;
    	
		RelativeLayout.LayoutParams lp1 = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		lp1.width = lp1.height = LayoutParams.MATCH_PARENT;
		lp1.addRule(RelativeLayout.ALIGN_PARENT_LEFT); /// 左に整列
		lp1.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM); /// 下に整列
		lp1.width = (int)screenWidth;
		lp1.height = (int)(screenWidth * 58.0 / 320.0f);
		lp1.leftMargin = 0;
		lp1.bottomMargin = (!PartsSet.GPIAP_PAYED) ? (int)(admobViewHeight*baserat) : 0;
        PartsSet.dispBtmbar = (RelativeLayout)appMain.findViewById(R.id.disp_bottombar_base);
        PartsSet.dispBtmbar.setLayoutParams(lp1);

        /// update position according to zero or admob view height
        if(itemsDisplaying) {
        	float btm = (!PartsSet.GPIAP_PAYED) ? 107.0f : 57.0f;
        	itemsBaseLP.bottomMargin = (int)(btm * baserat);
    		
        }
        
    }
    
    /**
     * The ad view is raised last so it stays above both bars.
     */
    private void bringBarsToFront() {
        RelativeLayout layout = (RelativeLayout)appMain.findViewById(R.id.dispbase);
        layout.bringChildToFront(PartsSet.dispTopbar);
        layout.bringChildToFront(PartsSet.dispBtmbar);
        if(!PartsSet.GPIAP_PAYED && !PartsSet.GPIAP_PAYED){
            layout.bringChildToFront(PartsSet.admobAdviewBase);
        }
    }
    
    private void bringGLtoFront() { /// NOT USED
        RelativeLayout layout = (RelativeLayout)appMain.findViewById(R.id.dispbase);
        layout.bringChildToFront(PartsSet.glArea);
    }
    
    /**
     * The reverse of showBars. When each animation ends, the bar's margin is set to minus its own
     * height, so the bar stays off screen after the animation stops applying. The buttons are
     * disabled at that moment so their hidden positions cannot be tapped. The items strip is
     * dismissed with mode 1, which keeps itemsDisplaying set.
     */
    private void hideBars() {
    	displayingBars = false;
    	
    	float ratio = screenWidth / 320.0f;
    	
		/// TOPBAR アニメーション
		TranslateAnimation ta0 = new TranslateAnimation(
				Animation.RELATIVE_TO_SELF, 0.0f,
				Animation.RELATIVE_TO_SELF, 0.0f,
				Animation.RELATIVE_TO_SELF, 0.0f,
				Animation.RELATIVE_TO_SELF, -1.0f);
		ta0.setAnimationListener(new AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
			}
			@Override
			public void onAnimationRepeat(Animation animation) {
			}
			@Override
			public void onAnimationEnd(Animation animation) {
				/// ボタンを押せないようにする
				PartsSet.dispUpBtn.setEnabled(false);
				PartsSet.dispBackBtn.setEnabled(false);
				PartsSet.dispItemsBtn.setEnabled(false);
				PartsSet.dispCameraVideoBtn.setEnabled(false);
				PartsSet.dispSwitchBase.setEnabled(false);
				PartsSet.dispSwitchBtn.setEnabled(false);
				
		        RelativeLayout.LayoutParams lp0 = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
				lp0.width = lp0.height = LayoutParams.MATCH_PARENT;
				lp0.addRule(RelativeLayout.ALIGN_PARENT_LEFT); /// 左に整列
				lp0.addRule(RelativeLayout.ALIGN_PARENT_TOP); /// 上に整列
				lp0.width = (int)screenWidth;
				lp0.height = (int)(screenWidth * 50.0 / 320.0f);
				lp0.leftMargin = lp0.topMargin = 0;
				lp0.topMargin = -(int)(screenWidth * 50.0 / 320.0f);
		        PartsSet.dispTopbar.setLayoutParams(lp0);
			}
		});
        ta0.setDuration(300L);
        ta0.setFillAfter(false);
        PartsSet.dispTopbar.startAnimation(ta0);

		/// BOTTOMBAR アニメーション
		TranslateAnimation ta1 = new TranslateAnimation(
				Animation.RELATIVE_TO_SELF, 0.0f,
				Animation.RELATIVE_TO_SELF, 0.0f,
				Animation.RELATIVE_TO_SELF, 0.0f,
				Animation.RELATIVE_TO_SELF, 1.0f);
		ta1.setAnimationListener(new TranslateAnimation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
			}
			@Override
			public void onAnimationRepeat(Animation animation) {
			}
			@Override
			public void onAnimationEnd(Animation animation) {
				/// 画面下端に瞬時移動
		        RelativeLayout.LayoutParams lp1 = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
				lp1.width = lp1.height = LayoutParams.MATCH_PARENT;
				lp1.addRule(RelativeLayout.ALIGN_PARENT_LEFT); /// 左に整列
				lp1.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM); /// 下に整列
				lp1.width = (int)screenWidth;
				lp1.height = (int)(screenWidth * 58.0 / 320.0f);
				lp1.leftMargin = 0;
				lp1.bottomMargin = -(int)(screenWidth * 58.0 / 320.0f);
		        PartsSet.dispBtmbar = (RelativeLayout)appMain.findViewById(R.id.disp_bottombar_base);
		        PartsSet.dispBtmbar.setLayoutParams(lp1);
		        
			}
		});
        
		ta1.setDuration(300L);
        ta1.setFillAfter(false);
        PartsSet.dispBtmbar.startAnimation(ta1);

        /// dismiss items view
        if(itemsDisplaying && PartsSet.dispItemsScroll != null) {
        	dismissItemsView(1);
    	}
        
    }
    
    
    ///////////////////
    /// ITEMS VIEW ////
    //////////////////
    public void updateItemsView() {
    	updateBottomPosition();
        clearItemsView();
        reloadItemsView();
    }
    
    /**
     * Detaches the ad view and rebuilds the strip contents without moving the bottom bar.
     */
    public void purchasedUpdateItemsView() {
    	if(PartsSet.admobAdviewBase != null) {
    		Tools.releaseViewFromParent(PartsSet.admobAdviewBase);
    	}
        clearItemsView();
        reloadItemsView();
    }
    
    /**
     * The strip is raised to 107 units (57 with the purchase flag) and slides up from two
     * own-heights below over 300 ms. The renderer's make-face-for-items flag is set, and the strip
     * is filled fresh each time because dismissal clears it.
     */
    private void showItemsView() {
        // Items Menu
    	itemsDisplaying = true;
    	
    	float baserat = screenWidth / 320.0f;
    	
    	if(mGLView != null) {
    		mGLView.mRenderer.setMakeFaceForItemFlag();
    	}
    	
    	float btm = (!PartsSet.GPIAP_PAYED) ? 107.0f : 57.0f;
    	itemsBaseLP.bottomMargin = (int)(btm * baserat);
    	    	
    	TranslateAnimation tran0 = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f,
														Animation.RELATIVE_TO_SELF, 0.0f,
														Animation.RELATIVE_TO_SELF, 2.0f,
														Animation.RELATIVE_TO_SELF, 0.0f);
    	tran0.setDuration(300L);
    	tran0.setFillAfter(false);
    	PartsSet.dispItemsScroll.startAnimation(tran0);
    	
    	reloadItemsView();
    	
    }
    
    /**
     * Fills the strip in a fixed row: the free items, a 1-unit divider, then the priced items,
     * each in a 72-unit cell with 4-unit gaps. Free cell i starts at (i * 76 + 4) units; with 3
     * free items the divider is at 4 + 3 * 76 = 232 and the priced items start at 237, 313 and so
     * on.
     */
    private void reloadItemsView() {
    	float baserat = screenWidth / 320.0f;
    	float
    		iconsize = 61.0f,
    		iconbasesize = 72.0f,
    		iconredsize = 61.0f,
    		spc = 4.0f;
    	
		// Retrieve
		PartsSet.dispItemsScroll = (HorizontalScrollView) appMain.findViewById(R.id.disp_items_scroll);
		PartsSet.dispItemsScrollContent = (RelativeLayout) appMain.findViewById(R.id.disp_items_scroll_content);
		
		int itemindex, itemiconid, price, rscid;
		String s;
		
		/// FREE AND CURRENTLY FREE ITEMS
		PartsSet.getFreeAndPricedItemsArray(appMain);
		// The counts and index arrays are filled by getFreeAndPricedItemsArray just above, so the
		// loops read the current free and priced split.
		for(int i=0; i<PartsSet.freeItemIndexNum; i++){
			
			itemindex = PartsSet.freeItemIndexArray[i];
			itemiconid = PartsSet.itemIcons[itemindex];
			s = PartsSet.itemNames[itemindex];

			RelativeLayout rl = new RelativeLayout(appMain);
			rl.setBackgroundColor(Color.TRANSPARENT);
			RelativeLayout.LayoutParams rllp = PartsSet.getRLLParams(iconbasesize, iconbasesize, 320.0f, screenWidth);
			rllp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
			rllp.addRule(RelativeLayout.CENTER_VERTICAL);
			rllp.leftMargin = (int)((i * (spc + iconbasesize) + spc) * baserat);
			rl.setLayoutParams(rllp);

			ImageButton btn = new ImageButton(appMain);
			btn.setBackgroundColor(Color.TRANSPARENT);
			btn.setImageResource(itemiconid);
			btn.setPadding(0, 0, 0, 0);
			RelativeLayout.LayoutParams btnlp = PartsSet.getRLLParams(iconsize, iconsize, 320.0f, screenWidth);
			btnlp.addRule(RelativeLayout.CENTER_HORIZONTAL);
			btnlp.addRule(RelativeLayout.CENTER_VERTICAL);
			btn.setLayoutParams(btnlp);
			// The item index is stored as the button's tag so the shared listener code can read it
			// back from the touched view.
			btn.setTag(itemindex);
			btn.setClickable(true);
			
			btn.setScaleType(ScaleType.FIT_XY);
			
			/// toggles the item on or off
			btn.setOnTouchListener(new OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					ImageButton btn = (ImageButton)v;
					int itemindex = (Integer)btn.getTag();
					Log.e("ITEM VIEW", "btn touched");
					int action = event.getAction();
					if(action == MotionEvent.ACTION_DOWN) {
						// Alpha drops to 196 only on ACTION_DOWN, and any other action restores
						// it; the item is toggled only on ACTION_UP, based on currentItemsOnOff.
						btn.setAlpha(196);
					} else {
						btn.setAlpha(255);
					}
					if(action == MotionEvent.ACTION_UP) {
						if(PartsSet.currentItemsOnOff[itemindex] == 0) {
							loadItemOfIndex(itemindex);
						} else {
							removeItemOfIndex(itemindex);
						}
					}
					return false;
				}
			});
			
			rl.addView(btn);
			
			//========================
			// ADD RED FRAME
			ImageView iv = new ImageView(appMain);
			iv.setImageResource(R.drawable.item_red);
			RelativeLayout.LayoutParams redlp = PartsSet.getRLLParams(iconredsize, iconredsize, 320.0f, screenWidth);
			redlp.addRule(RelativeLayout.CENTER_HORIZONTAL);
			redlp.addRule(RelativeLayout.CENTER_VERTICAL);
			iv.setLayoutParams(redlp);
			rl.addView(iv);
			// The frame is stored by item index so that loadItemOfIndex and removeItemOfIndex can
			// show or hide it without searching the strip.
			PartsSet.itemRedFrames[itemindex] = iv; /// store imageview object

			if(PartsSet.currentItemsOnOff[itemindex] == 0) {
				iv.setVisibility(View.INVISIBLE);
			} else {
				iv.setVisibility(View.VISIBLE);
			}
			
			iv.setPadding(0, 0, 0, 0);
			iv.setScaleType(ScaleType.FIT_XY);
					
			// ADD TO SCROLL
			PartsSet.dispItemsScrollContent.addView(rl);
		}
		
		/// BOUNDARY LINE
		float boundleft = spc + PartsSet.freeItemIndexNum * (spc + iconbasesize);
		RelativeLayout.LayoutParams bolp = PartsSet.getRLLParams(1.0f, 70.0f, 320.0f, screenWidth);
		bolp.addRule(RelativeLayout.CENTER_VERTICAL);
		bolp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		bolp.leftMargin = (int)(boundleft * baserat);
		ImageView bound = new ImageView(appMain);
		bound.setImageResource(R.drawable.item_line);
		bound.setLayoutParams(bolp);
		PartsSet.dispItemsScrollContent.addView(bound);

		/// PRICED ITEMS
		float priceoffset = boundleft + spc + 1.0f;
		for(int i=0; i<PartsSet.pricedItemIndexNum; i++){
			
			itemindex = PartsSet.pricedItemIndexArray[i];
			itemiconid = PartsSet.itemIcons[itemindex];
			s = PartsSet.itemNames[itemindex];

			RelativeLayout rl = new RelativeLayout(appMain);
			rl.setBackgroundColor(Color.TRANSPARENT);
			RelativeLayout.LayoutParams rllp = PartsSet.getRLLParams(iconbasesize, iconbasesize, 320.0f, screenWidth);
			
			rllp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
			rllp.addRule(RelativeLayout.CENTER_VERTICAL);
			rllp.leftMargin = (int)((i * (spc + iconbasesize) + priceoffset) * baserat);
			rl.setLayoutParams(rllp);

			ImageButton btn = new ImageButton(appMain);
			btn.setBackgroundColor(Color.TRANSPARENT);
			btn.setImageResource(itemiconid);
			btn.setPadding(0, 0, 0, 0);
			RelativeLayout.LayoutParams btnlp = PartsSet.getRLLParams(iconsize, iconsize, 320.0f, screenWidth);
			btnlp.addRule(RelativeLayout.CENTER_HORIZONTAL);
			btnlp.addRule(RelativeLayout.CENTER_VERTICAL);
			btn.setLayoutParams(btnlp);
			btn.setTag(itemindex);
			btn.setClickable(true);
			btn.setOnTouchListener(new OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					ImageButton btn = (ImageButton)v;
					int action = event.getAction();
					if(action == MotionEvent.ACTION_DOWN) {
						btn.setAlpha(196);
					} else {
						btn.setAlpha(255);
					}
					if(action == MotionEvent.ACTION_UP) {
						int itemindex = (Integer)btn.getTag();
						getItemOfIndex(itemindex);
					}
					return false;
				}
			});
			
			rl.addView(btn);

			// ADD Lock imageview
			HashMap<String, Object> dict = PartsSet.itemDictionaryArray.get(itemindex);
			// The lock badge is chosen from the item's KeyItemDicHowToGet value: three particular
			// codes get their own round icon, and every other value gets the lock icon.
			price = (Integer)dict.get("KeyItemDicHowToGet");
			if(price == 9999998){
				rscid = R.drawable.icon_aa_round;
			} else if(price == 9999999){
				rscid = R.drawable.icon_hb_round;
			} else if(price == 9999995){
				rscid = R.drawable.icon_zb_round;
			} else {
				rscid = R.drawable.item_rock;
			}
			
			ImageView iv2 = new ImageView(appMain);
		    iv2.setImageResource(rscid);
			RelativeLayout.LayoutParams ivlp2 = PartsSet.getRLLParams(22.0f, 22.0f, 320.0f, screenWidth);
			ivlp2.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			ivlp2.addRule(RelativeLayout.ALIGN_PARENT_TOP);
			iv2.setLayoutParams(ivlp2);
			rl.addView(iv2);
			
			// ADD TO SCROLL
			PartsSet.dispItemsScrollContent.addView(rl);
		}
		
    }
        
    /**
     * Nothing happens while the renderer has a part removal pending. Otherwise the item is marked
     * on and saved, then every other item that is on and has the same KeyItemDicLayerID is
     * switched off, so each layer keeps one item. For example, if items 3 and 7 share layer 2 and
     * 3 is on, loading 7 removes 3. The renderer loads the new part last.
     */
    private void loadItemOfIndex(int index) {
    	if(mGLView == null || mGLView.mRenderer == null || !mGLView.mRenderer.removeAdditionalFacePartsRequest) {
	    	ImageView iv = PartsSet.itemRedFrames[index];
	    	if(iv != null) {
	    		iv.setVisibility(View.VISIBLE);
	    	}
			PartsSet.currentItemsOnOff[index] = 1;
			PartsSet.updateFaceItems(faceName, appMain);
	    	/// remove same layer parts
	    	int selflayer = (Integer)PartsSet.itemDictionaryArray.get(index).get("KeyItemDicLayerID");
	    	int listnum = PartsSet.currentItemsOnOff.length;
	    	for(int i=0; i<listnum; i++){
	    		if(i != index && PartsSet.currentItemsOnOff[i] != 0){
	    			int layer = (Integer)PartsSet.itemDictionaryArray.get(i).get("KeyItemDicLayerID");
	    			if(layer == selflayer){
	    				removeItemOfIndex(i);
	    			}
	    		}
	    	}
	    	
			if(mGLView != null && mGLView.mRenderer != null) {
				mGLView.mRenderer.loadAdditionalFaceParts(index);
			}
    	}
    }
    
    /**
     * Shares loadItemOfIndex's guard. It hides the red frame if the strip is built, marks the item
     * off, saves the choice, and asks the renderer to drop the part.
     */
    private void removeItemOfIndex(int index) {
    	if(mGLView == null || mGLView.mRenderer == null || !mGLView.mRenderer.removeAdditionalFacePartsRequest) {
	    	ImageView iv = PartsSet.itemRedFrames[index];
	    	if(iv != null) {
		    	iv.setVisibility(View.INVISIBLE);
	    	}
	
			PartsSet.currentItemsOnOff[index] = 0;
			PartsSet.updateFaceItems(faceName, appMain);

			if(mGLView != null && mGLView.mRenderer != null) {
				mGLView.mRenderer.removeAdditionalFaceParts(index);
			}
    	}

    }
    
    /**
     * Codes of 9999995 and above open the install popup; any lower value goes to AppMain's
     * purchase flow.
     */
    private void getItemOfIndex(int index) {

		int price = PartsSet.getPriceOfItemIndex(index);
		if(price >= 9999995) { /// items that require installing another app
    		riseRequireInstallationView(price);
		} else {
	    	appMain.getItemOfIndex(index);
		}
    	
    }
    
    /**
     * Mode 0 is a user close and clears itemsDisplaying; mode 1 is hiding along with the bars and
     * keeps it. fillAfter holds the strip at its slid-out position until the end callback parks it
     * below the screen and empties it.
     */
    private void dismissItemsView(int mode) {
        if(mode == 0) {
        	itemsDisplaying = false;
        }
    	float ratio = screenWidth / 320.0f;
    	TranslateAnimation tran0 = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f,
				Animation.RELATIVE_TO_SELF, 0.0f,
				Animation.RELATIVE_TO_SELF, 0.0f,
				Animation.RELATIVE_TO_SELF, 2.0f);
    	tran0.setDuration(300L);
    	tran0.setFillAfter(true); /// for hide animation
    	
    	// ADD LISTENER
    	tran0.setAnimationListener(new AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
			}
			@Override
			public void onAnimationRepeat(Animation animation) {
			}
			@Override
			public void onAnimationEnd(Animation animation) {
				itemsBaseLP.bottomMargin = -(int)(78.0f * screenWidth / 320.0f);
		        clearItemsView();
			}
		});
    	
    	PartsSet.dispItemsScroll.startAnimation(tran0);
    }
    
    /**
     * References to the red frames are cleared along with the views, so load and remove only skip
     * frame updates and do not touch detached views.
     */
    private void clearItemsView() {
		// REMOVE ALL ITEMS
    	int listlen = PartsSet.itemRedFrames.length;
		for(int i=0; i<listlen; i++){
			PartsSet.itemRedFrames[i] = null;
		}
		PartsSet.dispItemsScrollContent.removeAllViews();
    }
    
    /**
     * Shows the dialog numbered by dialogTag through the handler, so it can be requested from any
     * thread.
     */
    private void showDialogH() {
    	mHandler.post(new Runnable(){
			@Override
			public void run() {
				appMain.showDialog(dialogTag); // Dialog call
			}
		});
    }
    
    ///////////////////////////////// VIDEO RELATED /////////////////////////////////////////
    
    private void addVideoProgressbar(){
        float basescale = 320.0f, baserat = screenWidth / basescale;

        videoProgbar = new ProgressBar(appMain, null, android.R.attr.progressBarStyleHorizontal);
		videoProgbar.setMax(512);
		videoProgbar.setProgress(0);
		
		RelativeLayout.LayoutParams lp0 = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		lp0.addRule(RelativeLayout.CENTER_HORIZONTAL); /// 横方向の中心に整列
		lp0.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM); /// 下に整列
		lp0.bottomMargin = PartsSet.GPIAP_PAYED ? (int)(60.0f * baserat) : (int)(110.0f * baserat);
		
		videoProgbar.setLayoutParams(lp0);

		RelativeLayout layout = (RelativeLayout)appMain.findViewById(R.id.dispbase);
		layout.addView(videoProgbar);

    }
    
    private void removeVideoProgressbar() {
	    RelativeLayout layout = (RelativeLayout)appMain.findViewById(R.id.dispbase);
		layout.removeView(videoProgbar);
    }
    
    private void addVideoSynthProgressbar(){
        float basescale = 320.0f, baserat = screenWidth / basescale;
        RelativeLayout layout = (RelativeLayout)appMain.findViewById(R.id.dispbase);
        videoSynthProgbar = new ProgressBar(appMain, null, android.R.attr.progressBarStyleHorizontal);
		videoSynthProgbar.setMax(100);
		videoSynthProgbar.setProgress(0);
		
		RelativeLayout.LayoutParams lp0 = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		lp0.addRule(RelativeLayout.CENTER_HORIZONTAL); /// 横方向の中心に整列
		lp0.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM); /// 下に整列
		lp0.bottomMargin = PartsSet.GPIAP_PAYED ?  (int)(60.0f * baserat) : (int)(110.0f * baserat);
		
		videoSynthProgbar.setLayoutParams(lp0);
		
		layout.addView(videoSynthProgbar);
    }
    
    private void removeVideoSynthProgressbar() {
		RelativeLayout layout = (RelativeLayout)appMain.findViewById(R.id.dispbase);
		layout.removeView(videoSynthProgbar);    	
    }
    
    private void setupVideoRecordingProgressListener() {
    	
    	VideoRecordingProgressListener alistener = new VideoRecordingProgressListener();
    	
    	// Replaces any earlier listener on the renderer, so one recording reports to one bar.
    	mGLView.mRenderer.setVideoRecordingProgressListener(alistener);

    	return;
    }
    
    /**
     * Recording stops once frm reaches 512 or duration reaches 15; a NaN duration fails the >=
     * test and counts as within the limit. The stop is posted to mHandler instead of being run
     * inside the callback.
     */
    class VideoRecordingProgressListener implements OnVideoRecordingProgressListener {

		@Override
		public void onProgress(int frm, float duration) {
			if(frm < 512 && !(duration >= 15.0f)){
	    		videoProgbar.setProgress(frm);
	    	} else {
	    		mHandler.post(new Runnable(){
	    			@Override
	    			public void run() {
	    				videoRecordingStopProcess();
	    			}
	    		});
	    	}
		}    	
    }
    
    private void setupVideoSynthProgressListener() {
    	
    	VideoSynthProgressListener alistener = new VideoSynthProgressListener();
    	
    	mGLView.mRenderer.setVideoSynthProgressListener(alistener);

    	return;
    }
    
    /**
     * Does nothing; completion is detected by the synth listener receiving a negative frame.
     */
    @Override
	public void callbackVideoGenFinished() {
		
	}

	/**
	 * A negative frame means synthesis is finished, which is handed to the handler; any other
	 * value is shown directly as the bar's progress.
	 */
	class VideoSynthProgressListener implements OnVideoSynthProgressListener {

		@Override
		public void onProgress(int frm) {
				if(frm < 0){
		    		mHandler.post(new Runnable(){
		    			@Override
		    			public void run() {
		    				videoSynthFinishedProcess();
		    			}
		    		});
		    	} else {
		    		videoSynthProgbar.setProgress(frm);
		    	}
			}
    }
    
    private void cancelVideoSynthProgressListener() {
    	mGLView.mRenderer.setVideoSynthProgressListener(null);
    }
    
    /**
     * Drawing stops, the recording bar is swapped for the synth bar, and the synth listener is
     * installed before stop is called, so an early completion report is not lost. The stop call
     * runs on a new thread, so the handler's thread stays free to show dialog 304 and to process
     * the completion.
     */
    private void videoRecordingStopProcess() {
		/// Stop rendering
        mGLView.setDraw(false);
        
        Log.e("VIDEO RECORDING STOP PROCESS", "video recording stop process");
        
		removeVideoProgressbar();
		addVideoSynthProgressbar();
		setupVideoSynthProgressListener();

		appMain.showDialog(304);
			
		/// Call VIDEO SYNTHESYS
		if(!mGLView.mRenderer.videoRecordingForMP4) {
			new Thread(new Runnable(){
				@Override
				public void run() {
					mGLView.mRenderer.stopVideoRecording();
				}
			}).start();
		} else {
			
			new Thread(new Runnable(){
				@Override
				public void run() {
					mVideoController.stopRecording();
				}
			}).start();
		}

		PartsSet.dispCameraVideoBtn.setBackgroundResource(R.drawable.bt);
		paddingCameraVideoButton();
		
    }

    /**
     * Removes dialogs 304 and 302 and the synth bar. The non-MP4 path takes both file names from
     * the renderer. The MP4 path takes the temporary file from the controller and builds the
     * destination as "zbmov-" plus the timestamp and ".mp4", in the snapshot directory when
     * external storage is mounted, otherwise in the system data directory. The GL view is then
     * released for the share screen.
     */
    private void videoSynthFinishedProcess() {
    	Log.e("DISP ACT", "video synth finished process");

		appMain.removeDialog(304);
		removeVideoSynthProgressbar();
		removeProgressDialogM(302);
		/// Display VIDEO
		
		if(!mGLView.mRenderer.videoRecordingForMP4){
			savedVideoName = mGLView.mRenderer.getSavedVideoName();
	    	savedVideoTmpName = mGLView.mRenderer.getSavedVideoTmpName();
		} else {
			savedVideoTmpName = mVideoController.mp4Path;
			
		   	File fout;
				
		   	if(!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)){
				fout = Environment.getDataDirectory();
		   	} else {
				File dataDir = new File(Const.sdcardAppSnapshotDir);
				dataDir.mkdirs();
				fout = dataDir;
		   	}
			
		   	Date d = new Date();
			String SaveVideoTitle = String.format("%4d%02d%02d-%02d%02d%02d",
					d.getYear() + 1900,
					d.getMonth() + 1,
					d.getDate(),
					d.getHours(),
					d.getMinutes(),
					d.getSeconds());
		   	savedVideoName = fout.getAbsolutePath()+"/zbmov-";
			savedVideoName = savedVideoName + SaveVideoTitle+".mp4";
		}
		
		buildShareMovieView();
    }
    
    /**
     * The listener is removed before the renderer is told to cancel, so a late completion report
     * cannot open the share screen after a cancel.
     */
    public void cancelVideoSynth() {
		appMain.removeDialog(304);
		removeVideoSynthProgressbar();
		removeProgressDialogM(302);
		cancelVideoSynthProgressListener();
	    mGLView.mRenderer.cancelVideoSynth();
    }
    
    private void removeDialogM(int id){
    	appMain.removeDialog(id);
    }
    
    private void removeProgressDialogM(int id){
    	appMain.removeDialog(id);
    }
    
    /// SHARE VIDEO
    private void buildShareMovieView(){
    	// finish open GL
    	onPause();
    	appMain.displayShareMovie(savedVideoTmpName, savedVideoName);
    }
    
    ///////////////////////////////// VIDEO RELATED //////////////////////////////////////////
    
    public void dismissAdmob() {
        RelativeLayout.LayoutParams lp1 = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		lp1.width = lp1.height = LayoutParams.MATCH_PARENT;
		lp1.addRule(RelativeLayout.ALIGN_PARENT_LEFT); /// 左に整列
		lp1.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM); /// 下に整列
		lp1.width = (int)screenWidth;
		lp1.height = (int)(screenWidth * 58.0 / 320.0f);
		lp1.leftMargin = 0;
		lp1.bottomMargin = 0;
        PartsSet.dispBtmbar = (RelativeLayout)appMain.findViewById(R.id.disp_bottombar_base);
        PartsSet.dispBtmbar.setLayoutParams(lp1);
        
    }
    
    /**
     * Safe to call after the GL view is released, because the nulls are checked.
     */
    public void stopVoices() {
    	if(mGLView != null && mGLView.mRenderer != null) {
    		mGLView.mRenderer.stopAllVoices();
    	}
    }

    private void setViewPadding(View v) {
    	v.setPadding(0, 0, 0, 0);
    }
    /**
     * Builds the popup only if none is showing. A full-screen translucent layer swallows every
     * touch and closes the popup on any release. The popup's bottom margin is (229 + 57.5 - 72)
     * units minus its height: at 320 pixels wide that is 214 - 170 = 44. YES and NO sit 24 units
     * higher at 68, and the message sits at 68 + 46 + 11 = 125.
     */
    private void riseRequireInstallationView(int price) {
    	if(reqViewBase == null) {
    		this.currentPrice = price;

        float basescale = 320.0f, baserat = screenWidth / basescale;
    		
    		reqViewBase = new RelativeLayout(appMain);
    		reqViewBase.setLayoutParams(new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    		reqViewBase.setBackgroundColor(0x80000000);
    		
    		reqViewBase.setEnabled(true);
    		reqViewBase.setOnTouchListener(new OnTouchListener(){
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					if(MotionEvent.ACTION_UP == event.getAction()) {
						dismissRequireInstallationView();
					}
					return true;
				}
    		});
    		
    		reqViewPopup = new ImageView(appMain);
    		RelativeLayout.LayoutParams rlpop = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
    		rlpop.addRule(RelativeLayout.CENTER_HORIZONTAL);
    		rlpop.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
    		rlpop.width = (int)screenWidth;
    		rlpop.height = (int)(screenWidth * 170.0f / 320.0f);
    		rlpop.bottomMargin =
    				(int)((itemGridHeight + 57.5f - 72.0f) * baserat) - rlpop.height;
    		
    		reqViewPopup.setLayoutParams(rlpop);
    		reqViewPopup.setImageResource(R.drawable.popup);
    		
    		reqViewBase.addView(reqViewPopup);
    		
    		RelativeLayout.LayoutParams rlbt0 = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
    		rlbt0.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
    		rlbt0.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
    		rlbt0.width = (int)(97.5 * baserat); /// 97.5 x 46.5 px
    		rlbt0.height = (int)(46.5 * baserat);
    		rlbt0.leftMargin = (int)(48.0f * baserat);
    		rlbt0.bottomMargin = rlpop.bottomMargin + (int)(24.0f * baserat);
    		reqYesBtn = new Button(appMain);
    		reqYesBtn.setLayoutParams(rlbt0);
    		reqYesBtn.setBackgroundResource(R.drawable.bt_red);
    		setViewPadding(reqYesBtn);
    		reqYesBtn.setText("YES");
    		reqViewBase.addView(reqYesBtn);

    		RelativeLayout.LayoutParams rlbt1 = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
    		rlbt1.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
    		rlbt1.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
    		rlbt1.width = (int)(97.5 * baserat);
    		rlbt1.height = (int)(46.5 * baserat);
    		rlbt1.rightMargin = (int)(48.0f * baserat);
    		rlbt1.bottomMargin = rlpop.bottomMargin + (int)(24.0f * baserat);
    		reqNoBtn = new Button(appMain);
    		reqNoBtn.setLayoutParams(rlbt1);
    		reqNoBtn.setBackgroundResource(R.drawable.bt);
    		setViewPadding(reqNoBtn);
    		reqNoBtn.setText("NO");
    		reqViewBase.addView(reqNoBtn);
    		
    		reqYesBtn.setOnTouchListener(new OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					int action = event.getAction();
					if(action == MotionEvent.ACTION_DOWN) {
						reqYesBtn.setBackgroundResource(R.drawable.bt_red_on);
						setViewPadding(reqYesBtn);
					} else if(MotionEvent.ACTION_CANCEL == action) {
						reqYesBtn.setBackgroundResource(R.drawable.bt_red);
						setViewPadding(reqYesBtn);
					} else if(MotionEvent.ACTION_UP == action) {
						reqYesBtn.setBackgroundResource(R.drawable.bt_red);
						setViewPadding(reqYesBtn);
						dismissRequireInstallationView();
						// Code 9999998 and code 9999995 each open their own site; every other code
						// falls through to the third site. The message text uses the same split.
						if(currentPrice == 9999998) {
							appMain.gotoAAWebsite();
						} else if(currentPrice == 9999995) {
							appMain.gotoZBWebsite();
						} else {
							appMain.gotoHBFreeWebsite();
						}
					}
					return true;
				}
			});
    		reqNoBtn.setOnTouchListener(new OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					int action = event.getAction();
					if(action == MotionEvent.ACTION_DOWN) {
						reqNoBtn.setBackgroundResource(R.drawable.bt_red_on);
						setViewPadding(reqNoBtn);
					} else if(MotionEvent.ACTION_CANCEL == action) {
						reqNoBtn.setBackgroundResource(R.drawable.bt);
						setViewPadding(reqNoBtn);
					} else if(MotionEvent.ACTION_UP == action) {
						reqNoBtn.setBackgroundResource(R.drawable.bt);
						setViewPadding(reqNoBtn);
						dismissRequireInstallationView();
					}
					return true;
				}
			});

    		reqTxt = new TextView(appMain);
    		RelativeLayout.LayoutParams rltxt = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
    		rltxt.addRule(RelativeLayout.CENTER_HORIZONTAL);
    		rltxt.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
    		rltxt.width = (int)(0.8f * screenWidth);
    		rltxt.height = (int)(0.35f * rlpop.height);
    		rltxt.bottomMargin = rlbt0.bottomMargin + rlbt0.height + (int)(11.0f * baserat);
    		reqTxt.setLayoutParams(rltxt);
    		reqViewBase.addView(reqTxt);
    		
    		reqTxt.setBackgroundColor(Color.TRANSPARENT);
    		reqTxt.setTextColor(Color.WHITE);
    		reqTxt.setGravity(Gravity.CENTER_VERTICAL);
    		int stringid;
    		if(price == 9999998) {
    			stringid = R.string.require_aa_msg;
    		} else if(price == 9999995) {
    			stringid = R.string.require_zb_msg;
    		} else {
    			stringid = R.string.require_hb_msg;
    		}
    		reqTxt.setText(appMain.getResources().getString(stringid));
    		
    		/// add to RL
    		RelativeLayout layout = (RelativeLayout)appMain.findViewById(R.id.dispbase);
    		layout.addView(reqViewBase);
    		
    	}
    }
    
    /**
     * After the layer is removed, the references are dropped and the field is set to null, so the
     * next riseRequireInstallationView builds a new popup.
     */
    private void dismissRequireInstallationView() {
    	if(reqViewBase != null) {
    		RelativeLayout layout = (RelativeLayout)appMain.findViewById(R.id.dispbase);
    		layout.removeView(reqViewBase); /// release imageview
    		reqViewBase.removeAllViews();
    		reqViewBase = null;
    		
    		if(reqViewPopup != null) {
    			reqViewPopup.setImageResource(0);
    			reqViewPopup = null;
    		}
    		if(reqYesBtn != null) {
    			reqYesBtn.setBackgroundResource(0);
    			reqYesBtn = null;
    		}
    		if(reqNoBtn != null) {
    			reqNoBtn.setBackgroundResource(0);
    			reqNoBtn = null;
    		}
    		if(reqTxt != null) {
    			reqTxt.setText("");
    			reqTxt = null;
    		}
    	}
    }
    
    
    ///////////////////////////////// INSTALLATION ///////////////////////////////////////////
    /// execute process if installed with bonus new products
    public void processInstallationBonus(int mode) {
    	Log.e("DISP ACT", "processInstallationBonus");
    	boolean installed = PartsSet.processInstallationBonus(appMain);
    	if(installed && itemsDisplaying) {
    		/// reload items view
    		clearItemsView();
    		reloadItemsView();
    	}
    }
    
    ///////////////////////////////// INSTALLATION ///////////////////////////////////////////

    
    // 加速度センサ
    private class AcclListener implements SensorEventListener {
        
        @Override
    	public void onSensorChanged(SensorEvent sensorEvent) {
        	
        	// ローパスフィルタで傾きを滑らかにする
        	float imu = 0.0f;
        	
        	pAxelX = pAxelX * imu;
        	pAxelY = pAxelY * imu;
        	pAxelZ = pAxelZ * imu;

        	pAxelX += (1.0f - imu) * sensorEvent.values[0];
        	pAxelY += (1.0f - imu) * sensorEvent.values[1];
        	pAxelZ += (1.0f - imu) * sensorEvent.values[2];
        	
        	spAxelX = 0.1f * sensorEvent.values[0];
        	spAxelY = 0.1f * sensorEvent.values[1];
        	spAxelZ = 0.1f * sensorEvent.values[2];

        	if(mGLView != null && mGLView.mRenderer != null) {
        		mGLView.mRenderer.acclX = pAxelX;
        		mGLView.mRenderer.acclY = pAxelY;
        		mGLView.mRenderer.acclZ = pAxelZ;
        		
        		/// shake判定も一緒に
        		boolean rtn;
        		// Hysteresis: a shake starts when two axes each change by more than 0.65 between
        		// consecutive events (6.5 raw), and it continues while two axes still change by
        		// more than 0.2. When it drops out, the count is reset to 0.
        		if(!mGLView.mRenderer.histeresisExcited){
        			/// 立ち上がりシェイクチェック
        			rtn = senseShaking(sppAxelX, sppAxelY, sppAxelZ, spAxelX, spAxelY, spAxelZ, 0.65f);
        			if(rtn){
        				mGLView.mRenderer.histeresisExcited = true;
        				mGLView.mRenderer.shakeCount = 0;
        			}
        		} else {
        			/// 飽和を抑えるためにレベルを下げて振動判定する
        			rtn = senseShaking(sppAxelX, sppAxelY, sppAxelZ, spAxelX, spAxelY, spAxelZ, 0.2f);
        			if(!rtn){
        				mGLView.mRenderer.histeresisExcited = false;
        				mGLView.mRenderer.shakeCount = 0;
        			}
        		}
        		
        		if(mGLView == null){
        			mGLView.mRenderer.histeresisExcited = false;
        			mGLView.mRenderer.shakeCount = -1;
        		} else if(mGLView.mRenderer.histeresisExcited && mGLView.mRenderer.shakeCount >= 0) {
        			mGLView.mRenderer.shakeCount++;
        			/// time-out: shakeCountが3を超えて 且つ ロード中でなければ終了
        			if(mGLView.mRenderer.shakeCount > 3){
        				if(!mGLView.mRenderer.DataLoading){
        					mGLView.mRenderer.shakeCount = -1; /// direct end without histeresisExcited = false;
        				}
            		}
        		}

        	}

        	// The previous-sample fields are updated even when there is no GL view, so the first
        	// comparison after the view returns uses a recent sample.
        	sppAxelX = spAxelX;
        	sppAxelY = spAxelY;
        	sppAxelZ = spAxelZ;

    	}
    	
    	/**
    	 * True when at least two of the three axis changes exceed the threshold. For example, with
    	 * threshold 0.65, changes of 0.7, 0.8 and 0.1 return true, while 0.7, 0.1 and 0.1 return
    	 * false.
    	 */
    	private boolean senseShaking(float lax, float lay, float laz, float ax, float ay, float az, float threshold){
    		boolean shaking = false;
			float deltaX = Math.abs(lax - ax);
			float deltaY = Math.abs(lay - ay);
        	float deltaZ = Math.abs(laz - az);
			/// shaking when at least two axes changed more than threshold
			if ((deltaX > threshold && deltaY > threshold) ||
					(deltaX > threshold && deltaZ > threshold) ||
					(deltaY > threshold && deltaZ > threshold)){
				shaking = true;
			}
    		return shaking;
    	}
    	
    	// 精度の変更
    	@Override
    	public void onAccuracyChanged(Sensor sensor, int accuracy){
    	}
    }

}
