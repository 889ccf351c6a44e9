/*
 * Full-screen portrait camera activity that shows a live preview, takes one shot and returns the
 * saved JPEG's path to its caller in the result intent. onCreate reads the screen size and starts
 * an accelerometer listener, and its smoothed readings decide the device orientation when the
 * shutter is released. onResume builds the preview surface and bars, and onPause tears them down
 * and unregisters the sensor. The CameraPreview surface opens a camera when its surface appears,
 * reports the picture size through putCameraSize and the camera count through cameraConfigured,
 * and hands the captured JPEG to mJpeg, which writes it and calls returnWithJpegName.
 * onActivityResult returns a path picked from the media store the same way, and layout state is
 * shared through PartsSet static fields.
 */
package com.velvavan.VampireBooth;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.hardware.Camera;
import android.hardware.Camera.CameraInfo;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.view.Display;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

@SuppressLint("NewApi")
public class CameraAct extends Activity
{
	/**
	 * Set by the CameraPreview constructor to the context it is built with.
	 */
	private Context ctxt;
	
	/**
	 * Full path of the JPEG written by mJpeg, built from the app image directory and a timestamp.
	 */
	private String saveJpegName = null;
	/**
	 * File path read from the media store row in onActivityResult.
	 */
	private String albumJpegName = null;

	private boolean started = false;

	/**
	 * Full-screen pixel size from onCreate; layout sizes are scaled from a 320-unit design width
	 * against screenWidth.
	 */
	private float screenWidth;
	private float screenHeight;

	/**
	 * Rebuilt in every onResume and set to null in onPause, so anything using it after a pause
	 * must check for null.
	 */
	private CameraPreview cameraPreview = null;
	/**
	 * Written both by initCameraProc and by putCameraSize; cameraSizeSet makes the screen layout
	 * follow only the first size reported.
	 */
	private int cameraWidth;
	private int cameraHeight;
	private boolean cameraSizeSet = false;
	private boolean shotButtoon = false;

	private SensorManager sensorManager = null;
	/**
	 * Low-pass filtered accelerometer axes, updated by AcclListener and read when the shutter is
	 * released.
	 */
	public float pAxelX = 0.0f;
	public float pAxelY = 0.0f;
	public float pAxelZ = 0.0f;

	private AcclListener listenerAccl = null;

	public int orientationAtShot = 0;  // 0 : normal, 1 : upside down, 2 : home button right, 3 : home button left

	private ImageButton cameraTurnBtn = null;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        PartsSet.currIntent = 7;

        // A window feature has to be requested before setContentView adds the content, so this
        // must stay above it.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().addFlags( WindowManager.LayoutParams.FLAG_FULLSCREEN );

        setContentView(R.layout.camera);

		Display d = getWindowManager().getDefaultDisplay();
		screenWidth = d.getWidth();
		screenHeight = d.getHeight();

		initAccSensor();
    }
 
    private void initAccSensor(){
		// The listener is registered only when sensorManager is still null, so it is registered at
		// most once until onPause unregisters it. It uses the first accelerometer returned.
		if(sensorManager == null){
			sensorManager = (SensorManager)getSystemService( Context.SENSOR_SERVICE );
			listenerAccl = new AcclListener();
			List<Sensor> sensors = 
					sensorManager.getSensorList( Sensor.TYPE_ACCELEROMETER );
			sensorManager.registerListener ( 
					listenerAccl, sensors.get(0), SensorManager.SENSOR_DELAY_GAME);
		}
	}

	private class AcclListener implements SensorEventListener{

		@Override
		public void onAccuracyChanged(Sensor sensor, int accuracy) { }

		@Override
		public void onSensorChanged(SensorEvent event) {
			// Exponential moving average: each sample moves the value 10 percent of the way toward
			// the reading. From 0 under a steady 9.8 on Y, pAxelY is 0.98 after one event and
			// about 6.4 after ten.
			final float moment = 0.9f;

			pAxelX *= moment;
			pAxelY *= moment;
			pAxelZ *= moment;
			pAxelX += (1.0f-moment) * event.values[0];
			pAxelY += (1.0f-moment) * event.values[1];
			pAxelZ += (1.0f-moment) * event.values[2];
		}
	}

	@Override
	protected void onPause(){
		// Portrait is requested again before super so the activity never leaves portrait while
		// paused.
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		super.onPause();
		if(sensorManager != null){
			// Clearing sensorManager lets initAccSensor register the listener again in onResume.
			sensorManager.unregisterListener(listenerAccl);
			sensorManager = null;
		}

		// Dropping the preview view here means onResume always builds a fresh CameraPreview with a
		// new surface.
		PartsSet.cameraBase.removeAllViews();
		cameraPreview = null;
		PartsSet.deleteCameraBitmap();
	}

	@Override
	protected void onResume(){
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		super.onResume();

		PartsSet.releaseImageInput();
		// The sensor and the UI are both set up again on every resume, because onPause removed
		// them.
		initAccSensor();

		addUiParts();
	}
 
	private void addUiParts(){
		final float basescale = 320.0f;
		// Scale from design units to pixels, for example 720 / 320 = 2.25 on a 720-pixel-wide
		// screen.
		final float baserat = screenWidth/basescale;
		float topbarh = 50.0f;
		float footerbarh = 58.0f;

		PartsSet.cameraBase = (RelativeLayout)findViewById( R.id.camera_base );
		cameraPreview = new CameraPreview( this );
		RelativeLayout.LayoutParams cpp = 
				new RelativeLayout.LayoutParams(
						LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT  );
		// The preview fills camera_base, whose own size and position are later set by
		// putCameraSize.
		PartsSet.cameraBase.addView( cameraPreview, cpp );

		PartsSet.cameraBackButton = (Button)findViewById( R.id.camera_back_btn );

		Tools.setBackgroundToRelativeLayoutVertLong( PartsSet.commonTopbarBmp,
				R.drawable.header_bg, this, 
				topbarh*baserat, R.id.camera_header_base );

		Tools.setBackgroundToRelativeLayoutVertLong( PartsSet.commonBtmbarBmp,
				R.drawable.bar_bottom, this, 
				footerbarh*baserat, R.id.camera_footer_base );

		PartsSet.cameraShutterButton = (ImageButton)findViewById( R.id.camera_shot_btn );
		PartsSet.cameraShutterButton.setImageResource(R.drawable.icon_camera);
		PartsSet.cameraShutterButton.setBackgroundResource(R.drawable.bt);

		///// calculate locations

		RelativeLayout.LayoutParams llp = 
				new RelativeLayout.LayoutParams( 
						LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT );
		llp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		llp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		llp.width = (int)screenWidth;
		// At 720 pixels wide the top bar is 720 * 50 / 320 = 112.5, truncated to 112.
		double topheight = (screenWidth*topbarh/320.0);
		llp.height = (int)(topheight);

		llp.leftMargin = 0;
		llp.topMargin = 0;
		PartsSet.cameraTopBarBase = (RelativeLayout)findViewById( R.id.camera_header_base );
		PartsSet.cameraTopBarBase.setLayoutParams(llp);

		llp = new RelativeLayout.LayoutParams(
						LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT );
		llp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		llp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		llp.width = (int)screenWidth;
		// The footer is sized from 56.5 design units, not from footerbarh, so at 720 pixels it is
		// 127 high.
		double footerheight = (screenWidth*56.5/320.0);
		llp.height = (int)(footerheight);

		llp.leftMargin = 0;
		llp.bottomMargin = 0;
		PartsSet.cameraBtmBarBase = (RelativeLayout)findViewById( R.id.camera_footer_base );
		PartsSet.cameraBtmBarBase.setLayoutParams(llp);
		
		///// shutter button
		float wdefsize = 90.0f;
		// Height-to-width ratio of the shutter button. At 720 pixels the width is 202 and the
		// height is 202 * 0.528 = 106.
		float hw_rat = 0.52820516f;
		llp = new RelativeLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT );
		llp.addRule(RelativeLayout.CENTER_VERTICAL);
		llp.addRule(RelativeLayout.CENTER_HORIZONTAL);
		llp.width = (int)( screenWidth*wdefsize/basescale );
		llp.height = (int)( llp.width*hw_rat);
		PartsSet.cameraShutterButton.setLayoutParams( llp );

		PartsSet.cameraShutterButton.setScaleType(ImageView.ScaleType.MATRIX);
		PartsSet.cameraShutterButton.setPadding(0, 0, 0, 0);
		Bitmap abmp = BitmapFactory.decodeResource(getResources(), R.drawable.icon_camera);
		int cw = abmp.getWidth();
		int ch = abmp.getHeight();
		// Scales the icon to half the button height and centres it with the translation terms. A
		// 64-pixel-tall icon in a 106-pixel button gets a scale of 53 / 64 = 0.83.
		float rat2 = (float)llp.height*0.5f/(float)ch;
		Matrix m2 = new Matrix();
		float[] mval2 = {rat2, 0, (llp.width-(cw)*rat2)*0.5f, 
				0, rat2, (llp.height-(ch)*rat2)*0.5f,
				0, 0, 1.0f };
		m2.setValues(mval2);
		PartsSet.cameraShutterButton.setImageMatrix(m2);

		///// back button
		final float backbtnwdef = 50.0f;
		final float backbtnhdef = 30.0f;
		// Back button of 50 by 30 design units, which is 112 by 67 pixels at 720 wide.
		int xwid = (int)( backbtnwdef*screenWidth/basescale );
		int xhei = (int)( backbtnhdef*screenWidth/basescale );
		llp = new RelativeLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT );
		llp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		llp.addRule(RelativeLayout.CENTER_VERTICAL);
		llp.width = xwid;
		llp.height = xhei;
		llp.addRule(RelativeLayout.CENTER_VERTICAL);
		llp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		// The left margin is 4 design units, 9 pixels at 720 wide.
		float xxmarg = 4.0f/basescale*screenWidth;
		llp.leftMargin = (int)(xxmarg);
		PartsSet.cameraBackButton.setLayoutParams(llp);

		PartsSet.cameraShutterButton.setOnTouchListener( new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {

				int action = event.getAction();
				if( action == MotionEvent.ACTION_DOWN ){
					// Padding is reset after each background change because a new background
					// drawable can bring its own padding.
					PartsSet.cameraShutterButton.setBackgroundResource(R.drawable.bt_red_on);
					PartsSet.cameraShutterButton.setPadding(0, 0, 0, 0);
				}
				else if( action == MotionEvent.ACTION_UP ) {
					PartsSet.cameraShutterButton.setBackgroundResource(R.drawable.bt);
					PartsSet.cameraShutterButton.setPadding(0, 0, 0, 0);

					float aaccx, aaccy;
					if(pAxelX > 0.0f){
						aaccx = pAxelX;
					}
					else{
						aaccx = -pAxelX;
					}

					if(pAxelY > 0.0f){
						aaccy = pAxelY;
					}
					else{
						aaccy = -pAxelY;
					}

					// The axis with the larger filtered gravity decides the orientation, and a tie
					// goes to X. For example, pAxelX = -8 and pAxelY = 3 gives |x| >= |y| with a
					// negative X, so the value is 3.
					if( aaccx >= aaccy ){
						if(pAxelX >= 0){
							orientationAtShot = 2;
						}
						else{
							orientationAtShot = 3;
						}
					}
					else{
						if(pAxelY >= 0){
							orientationAtShot = 0;
						}
						else{
							orientationAtShot = 1;
						}
					}

					// The button stays disabled so no second picture can be started; the activity
					// finishes once the JPEG callback has run.
					PartsSet.cameraShutterButton.setEnabled( false );
					cameraPreview.shot();
				}
				else if( action == MotionEvent.ACTION_CANCEL ){
					PartsSet.cameraShutterButton.setBackgroundResource(R.drawable.bt);
					PartsSet.cameraShutterButton.setPadding(0, 0, 0, 0);
				}
				// Returning false leaves the event unconsumed, so the view's own handling still
				// runs.
				return false;
			}
		});

		PartsSet.cameraBackButton.setOnTouchListener( new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {				
				int action = event.getAction();
				if( action == MotionEvent.ACTION_DOWN ){
					// Dims the text while pressed; -1 on release is opaque white.
					PartsSet.cameraBackButton.setTextColor( 0x80808080 );
				}
				else if( action == MotionEvent.ACTION_CANCEL ){
					PartsSet.cameraBackButton.setTextColor( -1 );
				}
				else if( action == MotionEvent.ACTION_UP ){
					PartsSet.cameraBackButton.setTextColor( -1 );
					// Finishing without setResult gives the caller the default RESULT_CANCELED.
					finish();
				}
				return false;
			}
		});

	}

    /**
     * SurfaceView whose holder callbacks open the camera when the surface appears and release it
     * when the surface goes away. It also switches between cameras and triggers the capture.
     */
    private class CameraPreview extends SurfaceView implements SurfaceHolder.Callback {

    	private SurfaceHolder mHolder;
    	/**
    	 * Surface holder saved in surfaceCreated and given to the camera in initCameraProc.
    	 */
    	private SurfaceHolder holderSave = null;
        private Camera mCamera;
        public CameraAct parent;
        /**
         * Stays 1 on SDK versions below 9 and is otherwise set from Camera.getNumberOfCameras in
         * initCamera.
         */
        private int numOfCameras = 1;
        /**
         * -1 when no front camera is known, which makes changeCamera do nothing.
         */
        private int cameraIndexFront;
        private int cameraIndexNormal = 0;
        private int currentCameraIndex = 0;
        private int sdkversion;

        public CameraPreview(Context context) {
            super(context);
            ctxt = context;
            // The context must be a CameraAct, or this cast throws.
            parent = (CameraAct)context;
            // Install a SurfaceHolder.Callback so we get notified when the
            // underlying surface is created and destroyed.
            mHolder = getHolder();
            mHolder.addCallback(this);
            // Push-buffer surfaces are needed for camera preview on older Android versions; later
            // versions ignore the setting.
            mHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
        }

        public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {
        	// Does nothing when a camera is already open, because initCamera checks mCamera first.
        	initCamera();
        }

        public void surfaceCreated(SurfaceHolder holder) {
        	if(mCamera == null ){
        		holderSave = holder;
        		initCamera();
        	}
        }

        public void surfaceDestroyed(SurfaceHolder holder) {
            // Surface will be destroyed when we return, so stop the preview.
        	if(mCamera == null) return;
        	mCamera.stopPreview();
        	mCamera.release();
        	mCamera = null;
        }
        
        public void changeCamera(){
        	if(numOfCameras <= 1 || cameraIndexNormal < 0 || cameraIndexFront < 0){
        		return;
        	}
        	// Toggles between the two indices, then stops and releases the open camera before
        	// opening the other one.
        	if(currentCameraIndex == cameraIndexNormal){
        		currentCameraIndex = cameraIndexFront;
        	}else{
        		currentCameraIndex = cameraIndexNormal;
        	}
        	releaseCameraProc();
        	initCameraProc();
        	
        }
        
        private void releaseCameraProc(){
        	if( null != mCamera){
	    		mCamera.stopPreview();
	    		mCamera.release();
	    		mCamera = null;
        	}
        }
        
        private void initCameraProc(){

    		// With two or more cameras the chosen index is opened; otherwise camera 0, using the
    		// no-argument open below SDK 9.
    		if(this.numOfCameras >= 2){
    			mCamera = Camera.open(currentCameraIndex);
    		}else{
	    		if(sdkversion >= 9){
		            mCamera = Camera.open(0);
		        }
		        else {
		            mCamera = Camera.open();
		        }
    		}
	    
			Camera.Parameters params = mCamera.getParameters();

	        params.getPictureSize();
	        // JPEG quality 90 for the picture and 75 for its embedded thumbnail.
	        params.setJpegQuality(90);
	        params.setJpegThumbnailQuality(75);
	        List<Camera.Size> cslist = params.getSupportedPictureSizes();
	        int ssnum = cslist.size();
	        Camera.Size camsize;
	        // Starts at 1000000 as a sentinel. If no width is above 512, minind stays 0 and the
	        // first listed size is used. Widths 2048, 640, 480 and 1280 give 640.
	        int minsize = 1000000;
	        int minind = 0;
	        // pick the narrowest picture size that is wider than 512
	        for(int i = 0; i < ssnum; i++){
	        	camsize = cslist.get(i);
	        	int camwid = camsize.width;
	        	if(camwid < minsize && camwid > 512){
	        		minsize = camwid;
	        		minind = i;
	        	}
	        }

	        camsize = cslist.get(minind);
	        int camwid = camsize.width;
	        int camhei = camsize.height;
	        cameraWidth = camwid;
			cameraHeight = camhei;
	        Log.e("CAMERA", "camera size :" + cameraWidth + " " + cameraHeight );
	        
			// Only the first size reported changes the layout, because putCameraSize ignores later
			// calls.
			parent.putCameraSize( cameraWidth, cameraHeight);

	        if(ssnum > 0){
	        	params.setPictureSize(camwid, camhei);
	        }

	        float vangle = params.getVerticalViewAngle();
	        float hangle = params.getHorizontalViewAngle();
	        Log.e("CAMERA ACT INIT CAMERA", "view anbles : " + hangle + " " + vangle);

	        mCamera.setParameters( params );
	        // Display rotation is applied before the preview starts.
	        setCameraDisplayOrientation(currentCameraIndex, this.mCamera, this.parent);
	        mCamera.startPreview();

                try {
                	mCamera.setPreviewDisplay( holderSave );
            	} catch (IOException exception) {
                	mCamera.release();
                	mCamera = null;
           }
    
        }
        
        /**
         * Computes the preview rotation from the sensor mounting angle and the current display
         * rotation.
         */
        private void setCameraDisplayOrientation(int cameraId, Camera camera, Activity parent) {
            if (camera == null || parent == null) return;

            CameraInfo cameraInfo = new CameraInfo();
            Camera.getCameraInfo(cameraId, cameraInfo);
            int rotation = parent.getWindowManager().getDefaultDisplay().getRotation();
            
            int degrees = 0;
            switch (rotation) {
                case Surface.ROTATION_0: degrees = 0; break;
                case Surface.ROTATION_90: degrees = 90; break;
                case Surface.ROTATION_180: degrees = 180; break;
                case Surface.ROTATION_270: degrees = 270; break;
            }
            
            int result;
            if (cameraInfo.facing == CameraInfo.CAMERA_FACING_FRONT) {
                // A front camera is mirrored, so its angle is added and then negated. With a
                // mounting of 270 and a rotation of 0, the result is (360 - 270) % 360 = 90.
                result = (cameraInfo.orientation + degrees) % 360;
                result = (360 - result) % 360;  // compensate the mirror
            } else {  // back-facing
                // A back camera mounted at 90 with a rotation of 0 gives (90 - 0 + 360) % 360 =
                // 90.
                result = (cameraInfo.orientation - degrees + 360) % 360;
            }
            camera.setDisplayOrientation(result);
        }
          
    	/**
    	 * Runs only while no camera is open, so the second surface callback does nothing after a
    	 * successful open. It counts the cameras, tells the activity the count, then opens one.
    	 */
    	private void initCamera(){
	
           if(mCamera == null){
	        sdkversion = Build.VERSION.SDK_INT;

	        if(sdkversion >= 9){
	        	Camera.CameraInfo cameraInfo;
	        	cameraInfo = new CameraInfo(); 
	        	int cameraCount = Camera.getNumberOfCameras();
	        	Log.e("Camera Act","cameraCount = " + cameraCount);
	        	numOfCameras = cameraCount;
	        	if(numOfCameras <= 1){
	        		cameraIndexNormal = 0;
	        		cameraIndexFront = -1;
	        	}else{
	        		cameraIndexNormal = 0;
	        		// If no camera reports facing front, cameraIndexFront stays 0, and the turn
	        		// button then switches between camera 0 and the last non-front camera.
	        		cameraIndexFront = 0;
	        	}
	        	// If several cameras share a facing, the last index of each kind is kept.
	        	for (int ii = 0; ii < cameraCount; ii++) {
	        		Camera.getCameraInfo(ii, cameraInfo);
	        		if(cameraInfo.facing == CameraInfo.CAMERA_FACING_FRONT){
	        			cameraIndexFront = ii;
	        		}else{
	        			cameraIndexNormal = ii;
	        		}
	        	}
	        	Log.e("Camera Act","camera front back index : " + cameraIndexFront +", "+
	        		cameraIndexNormal);
	        	
	        	// The preview starts on the front camera whenever one is known, and again each
	        	// time the camera is reopened after the surface was destroyed.
	        	if(cameraIndexFront >= 0){
	        		currentCameraIndex = cameraIndexFront;
	        	}else{
	        		currentCameraIndex = 0;
	        	}
	        }
	        else {
        	cameraIndexFront = -1;
        	cameraIndexNormal = 0;
        	numOfCameras = 1;
	        }
	        
	        parent.cameraConfigured(numOfCameras);
	      
		initCameraProc();
		
	}
    }

        public void shot(){
        	// Only the JPEG callback does any work; the shutter and raw callbacks are empty.
        	if(mCamera != null) mCamera.takePicture(mShutter, mRaw, mJpeg);
        }
    }

        /**
         * Fits the camera frame, turned to portrait, inside the screen with one scale factor and
         * centres it. For a 720x1280 screen and a 640x480 camera, ratw is 1.5 and rath is 2, so
         * the frame is 720x960 with left margin 0 and top margin 160.
         */
        public void putCameraSize(int w, int h){
        	if(!this.cameraSizeSet){
        		Log.e("CAMERA ACT" , "CAMERA SIZE :"+w +", "+ h);
        		this.cameraWidth = w;
        		this.cameraHeight = h;
        		this.cameraSizeSet = true;

        		RelativeLayout.LayoutParams cbp = new RelativeLayout.LayoutParams( 
        				RelativeLayout.LayoutParams.MATCH_PARENT,
        				RelativeLayout.LayoutParams.MATCH_PARENT  );

        		// the preview is shown in portrait, so camera width maps to screen height
        		float scrw = screenWidth;
        		float scrh = screenHeight;
        		float ratw = scrw/cameraHeight;
        		float rath = scrh/cameraWidth;
        		float rat = ratw;
        		if( rath < ratw ){
        			rat = rath;
        		}
        		float cbpw = rat * cameraHeight;
        		cbp.width = (int)(cbpw);
        		float cbph = rat * cameraWidth;
        		cbp.height = (int)(cbph);

        		float cblm = 0.5f*screenWidth-0.5f*cbpw;
        		cbp.leftMargin = (int)cblm;
        		float cbtm = 0.5f*screenHeight-0.5f*cbph;
        		cbp.topMargin = (int)cbtm;

        		PartsSet.cameraBase = (RelativeLayout)findViewById( R.id.camera_base );
        		PartsSet.cameraBase.setLayoutParams(cbp);

        		// The fitted frame's size and margins are shared through PartsSet.
        		PartsSet.cameraScreenWidth = cbpw;
        		PartsSet.cameraScreenHeight = cbph;
        		PartsSet.cameraScreenLeftMargin = cblm;
        		PartsSet.cameraScreenTopMargin = cbtm;
        	}
        }

        Camera.ShutterCallback mShutter = new Camera.ShutterCallback()
        {
        	public void onShutter()
        	{
        	}
        };

        Camera.PictureCallback mRaw = new Camera.PictureCallback()
        {
        	public void onPictureTaken(byte[] data, Camera camera)
        	{
        	}
        };

        Camera.PictureCallback mJpeg = new Camera.PictureCallback()
        {
        	public void onPictureTaken(byte[] data, Camera camera)
        	{
        		Date date = new Date();
        		// File names take the form zb followed by year-month-day_hour-minute-second and
        		// .jpg.
        		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss");
        		String dateString = sdf.format(date);
        		saveJpegName = Const.sdcardAppImageDir + "/zb" + dateString + ".jpg";

        		try
        		{
        			FileOutputStream fos = new FileOutputStream(saveJpegName);
        			// The finally block closes the stream even when the write or flush throws.
        			try { fos.write(data); fos.flush(); }
        			finally { fos.close(); }

        			returnWithJpegName(0, saveJpegName);
        		}
        		catch (FileNotFoundException e)
        		{
        			e.printStackTrace();
        			Intent intent = new Intent();
        			// Any write failure ends the activity with RESULT_CANCELED.
        			setResult(RESULT_CANCELED, intent);
        			finish();
        		}
        		catch (IOException e)
        		{
        			e.printStackTrace();
        			Intent intent = new Intent();
        			setResult(RESULT_CANCELED, intent);
        			finish();
        		}

        	}
        };

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Handles request code 8 by resolving the picked content URI to a file path through the
		// DATA column.
		if (requestCode == 8 && resultCode == RESULT_OK && data != null)
		{
			Uri photoUri = data.getData();
			if (photoUri != null)
			{
				Cursor cursor = getContentResolver().query(photoUri, null, null, null, null);
				if (cursor != null)
				{
					cursor.moveToFirst();
					int idx = cursor.getColumnIndex(MediaStore.Images.ImageColumns.DATA);
					albumJpegName = cursor.getString(idx);
					cursor.close();

					try{
						FileInputStream file = new FileInputStream( albumJpegName  );
						// Files of 5,000,000 bytes or more are turned down, and the activity stays
						// open with no result.
						if( file.available() >= 5000000 ){
							file.close();
							return;  // cancel
						}
						file.close();

						
						 final BitmapFactory.Options options = new BitmapFactory.Options();
						 // Bounds-only decoding reads the size and MIME type without loading the
						 // pixels.
						 options.inJustDecodeBounds = true;
						 BitmapFactory.decodeFile( albumJpegName, options);

						 int sizew = options.outWidth;
						 int sizeh = options.outHeight;
						 String mtype = options.outMimeType;
						 if( !mtype.equalsIgnoreCase("image/jpeg") &&
								 !mtype.equalsIgnoreCase("image/jpg") ){ 
							 return;}
						 // Width may be up to 4000 but height must stay under 4000, so 4000x3000
						 // passes and 3000x4000 is turned down.
						 if( sizew > 4000 || sizeh >= 4000 ){ return; }

					}catch (Exception e) {
						// A file that can't be opened or read as a picture is not returned.
						e.printStackTrace();
						return;
					}

					returnWithJpegName( 1, albumJpegName );
				}
			}
		}
	}
	

	/**
	 * Called by initCamera with the camera count. It hides the turn button for one camera or
	 * fewer; otherwise it places the button top-right, 60 by 31 design units with a top margin of
	 * 64 and a right margin of 12. At 720 pixels wide those margins are 144 and 27.
	 */
	public void cameraConfigured(int cameranum){
		cameraTurnBtn = (ImageButton)findViewById(R.id.camera_turn_btn);
		if (cameranum <=1 ) {
			cameraTurnBtn.setVisibility(View.INVISIBLE);
		}
		else{
			cameraTurnBtn.setVisibility(View.VISIBLE);

			float btw = 60.0f;
			float bth = 31.0f;
			float scr_width = screenWidth;
			float mwidd = 320.0f;
			float mwallrat = scr_width/mwidd;

			float toff = 42.0f+22.0f;
			float marg = 12.0f;

            RelativeLayout.LayoutParams llp = PartsSet.getRLLParams(
            		btw, bth, mwidd, screenWidth);
            llp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        	llp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        	llp.topMargin = (int)(mwallrat*toff);
        	llp.rightMargin= (int)(mwallrat*marg);

        	cameraTurnBtn.setLayoutParams(llp);

        	cameraTurnBtn.setImageResource(R.drawable.turncamera);
        	cameraTurnBtn.setOnTouchListener( new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {

				int action = event.getAction();
				if( action == MotionEvent.ACTION_DOWN ){
					// Alpha 64 while pressed; any other action restores full opacity, and only
					// ACTION_UP switches the camera.
					cameraTurnBtn.setAlpha( 64 );
				}else{
					cameraTurnBtn.setAlpha( 255 );
				}
				if( action == MotionEvent.ACTION_UP ) {

					changeCamera();
				}
				return false;
			}
		});
        
        	RelativeLayout layout = (RelativeLayout) findViewById(R.id.camera_view);
        	// Brings the button above the preview surface so it stays visible and touchable.
        	layout.bringChildToFront( cameraTurnBtn );
			
	
		}
	}

	private void changeCamera(){

		// cameraPreview is null between onPause and the next onResume.
		if(cameraPreview != null){
			cameraPreview.changeCamera(); 
		}
	
	}

	

	/**
	 * Puts the file path, a source flag (0 for a camera shot, 1 for an album pick) and the
	 * orientation from the last shutter release into the result, then finishes.
	 */
	private void returnWithJpegName(int fromalbum, String fname){

		Log.e("CAMERA ACT" , "returning jpg name = " + fname );

		Intent intent = new Intent();
		Bundle bundle = new Bundle();
		bundle.putString("key.jpeg.name", fname);
		bundle.putInt("key.camera.or.album", fromalbum);
		bundle.putInt("key.orientation", orientationAtShot);
		intent.putExtras(bundle);
		setResult(RESULT_OK, intent);
		finish();
	}

}
