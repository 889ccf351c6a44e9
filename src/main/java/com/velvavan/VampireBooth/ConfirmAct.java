/*
 * Shows a just-taken or album photo full screen so the user can pan, pinch-zoom and quarter-turn
 * it before accepting. onCreate reads the file path and orientation extras and resets the shared
 * PartsSet transform. Each onResume lays out the bars and buttons, then setPhotoImage turns the
 * picture upright, rewrites the JPEG and builds a fit-to-height matrix, and only then are the
 * button handlers attached. Touches and the rotate button change the PartsSet offset, zoom and
 * angle, and updateImageViewPosition turns those into imageAddMatrix. Pressing OK returns that
 * matrix's nine values with the fit ratio and screen size, while cancel finishes without setting a
 * result.
 */
package com.velvavan.VampireBooth;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Bitmap.CompressFormat;
import android.graphics.Matrix;
import android.os.Bundle;
import android.util.Log;
import android.view.Display;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.RelativeLayout;

import java.io.File;
import java.io.FileOutputStream;

public class ConfirmAct extends Activity {

	/**
	 * Path of the JPEG to show; setPhotoImage deletes it and writes the upright version back under
	 * the same name.
	 */
	String jpgFileName = null;
	int isAlbumImage = 0;//if 0 then load from camera
	int orientationAtShot = 0;//device orientation at capturing a photo
	int orientationExif = 0;//camera image exif orientation
	
	
	/**
	 * Bitmap-to-screen scale chosen in setPhotoImage (screen height over bitmap height), returned
	 * with OK alongside the matrix values.
	 */
	private float screenBmpRatio = 1.0f;
	private float refScreenSize = 500;
	private float refBmpSize = 500;
	private int currentMajor = 0;//parity of quarter turns
	private boolean replaceWH = false;
	
	/**
	 * Pointer count seen at the previous move; a move only changes the image when the count is
	 * unchanged, so adding or lifting a finger does not make the picture jump.
	 */
	private int touchNumber = 0;
	/**
	 * Ids of the first and second tracked fingers; when the first lifts, the second takes its
	 * place.
	 */
	private int pointerId0,pointerId1;
	/**
	 * Last positions of the two tracked fingers, x then y; each move computes deltas against these
	 * and then overwrites them.
	 */
	private float[] touchP0 = new float[2];
	private float[] touchP1 = new float[2];
	
	/**
	 * Display size in pixels read in onCreate; every layout size and the fit ratio derive from it.
	 */
	float screenWidth,screenHeight;
	int bmpWidth,bmpHeight;
	
    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        PartsSet.currIntent = 9;
        
       	Intent intent=getIntent();
       	Bundle bdl = intent.getExtras();
       	
       	// A missing int extra reads as 0, which means a camera image and normal orientation.
       	jpgFileName = bdl.getString("key.jpeg.name");
       	isAlbumImage = bdl.getInt("key.camera.or.album");
       	orientationAtShot = bdl.getInt("key.orientation");
       	orientationExif = bdl.getInt("key.exif.orientation");
       	
        //set layout
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // requestWindowFeature has to come before setContentView, which would otherwise make it
        // throw.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.confirm);

         //get screen size
        Display d = getWindowManager().getDefaultDisplay();
		screenWidth = d.getWidth();
		screenHeight = d.getHeight();
        
		// Shared pan, zoom and angle start from the identity here, so an adjustment left from an
		// earlier use does not carry over: no offset, zoom 1, angle 0.
		PartsSet.imageOffX = 0;
		PartsSet.imageOffY = 0;
		PartsSet.imageZoom = 1;
		PartsSet.rotationAngle = 0;
    }
    @Override
    protected void onPause() {
        Log.e("CONFIRM ACT","on pause");

    	super.onPause();
 
         // The confirm bitmap is dropped on pause; onResume rebuilds the image from the file.
         PartsSet.deleteConfirmBitmap();
    	PartsSet.releaseConfirmBitmap();

    }
    @Override
    protected void onResume() {
        super.onResume();

        PartsSet.releaseCameraBitmap();
        PartsSet.releaseAlbumFacebook();
        
   		//set positions of parts
    	alignParts();
    	//set photo
    	setPhotoImage();
    	//set button functions
    	setButtonFunctions();
    	
    }
    private void setPhotoImage(){
    	
    	//load image
    	float scale,basescale = 320.0f;
    	scale = screenWidth/basescale;
		Bitmap imgbmp = PartsSet.getCachedBitmapWithFile(jpgFileName,"imagecache.key.confirm.photo.image",true);
    	
		//decide how the image has to be turned
		int bmpw = imgbmp.getWidth();
		int bmph = imgbmp.getHeight();
		Log.e("CONFIRM","bmp w h : "+bmpw+" "+bmph);
		// changedir selects the copy below: 0 keeps the image, 2 turns it 180 degrees, -1 turns it
		// a quarter clockwise and 1 a quarter counterclockwise, the last two swapping width and
		// height.
		int changedir = 0;
		
		if(isAlbumImage==0){//camera image
			Log.e("EXIF ORIENTATION : ",""+orientationExif);
			Log.e("DEVICE ORIENTATION : ",""+orientationAtShot);
			if(orientationExif==0){
				if(orientationAtShot==0){//phone stand normally
					changedir = -1;
				}
				else if(orientationAtShot==1){//phone stand right
					changedir = 1;
				}
				else if(orientationAtShot==2){//phone up side down
					changedir = 0;
				}
				else{//phone stand left
					changedir = 2;
				}
			}
			else{//exif is not zero
				if(orientationAtShot==0){
					changedir=0;//phone stand normally
				}
				else if(orientationAtShot==1){//phone stand right
					changedir = 2;
				}
				else if(orientationAtShot==2){//phone up side down
					changedir = 1;
				}
				else{//phone stand left
					changedir = -1;
				}
			}
		}
		else{//album image
			
			// Album pictures wider than tall are turned a quarter clockwise so they become
			// portrait; taller or square ones are kept as they are.
			PartsSet.rotationAngle = 0;
			if(bmpw>bmph){
				changedir = -1;
			}
		}
		// For quarter turns the target size swaps, e.g. a 1280 by 960 source becomes 960 by 1280.
		int bmpw2,bmph2;
		if(changedir==0||changedir==2){
			bmpw2 = bmpw;
			bmph2 = bmph;
		}
		else{
			bmpw2 = bmph;
			bmph2 = bmpw;
		}
		//delete file
		File jpgfile = new File(jpgFileName);
		if(jpgfile.exists()){
			jpgfile.delete();
		}
		
		
		Bitmap imgbmp2 = Bitmap.createBitmap(bmpw2, bmph2, Bitmap.Config.ARGB_8888);
		int i,j;

		if(changedir==0){
			for(j=0;j<bmph2;++j){
			for(i=0;i<bmpw2;++i){
				int srcX = i;
				int srcY = j;
				imgbmp2.setPixel(i,j, imgbmp.getPixel(srcX,srcY) );
			}
			}
		}
		else if(changedir==2){
			// Half turn: each pixel is mirrored in both axes, so the source's bottom-right corner
			// lands at the top left.
			for(j=0;j<bmph2;++j){
				int srcY = bmph2-1-j;
			for(i=0;i<bmpw2;++i){
				int srcX = bmpw2-1-i;
				imgbmp2.setPixel(i,j, imgbmp.getPixel(srcX,srcY) );
			}
			}
		}
		else if(changedir==-1){
			// Destination pixel (i,j) reads source (j, bmph-1-i): the source's top row becomes the
			// right column and its bottom row the left, a clockwise quarter turn; pixel (0,0)
			// comes from source (0, bmph-1).
			for(j=0;j<bmph2;++j){
			for(i=0;i<bmpw2;++i){
				int srcX = j;
				int srcY = bmph-1-i;
				imgbmp2.setPixel(i,j, imgbmp.getPixel(srcX,srcY) );
			}
			}
		}
		else{
			// Destination pixel (i,j) reads source (bmpw-1-j, i): the source's top row becomes the
			// left column, read from its right end downward, a counterclockwise quarter turn.
			for(j=0;j<bmph2;++j){
			for(i=0;i<bmpw2;++i){
				int srcX = bmpw-1-j;
				int srcY = i;
				imgbmp2.setPixel(i,j, imgbmp.getPixel(srcX,srcY) );
			}
			}
		}
		
    	try {
     		FileOutputStream fos = new FileOutputStream(jpgFileName);
     		// On failure the screen is left as cancelled, before the image view and matrices are
     		// set up.
     		imgbmp2.compress(CompressFormat.JPEG, 90, fos);
     		fos.close();
     	} catch (Exception e) {
     		e.printStackTrace();
     		finish();
     		return;
     	}   	
		// The file now holds the picture upright, so a later resume keeps it as it is.
		orientationExif = 1;
		orientationAtShot = 0;
		bmpw = bmpw2;
		bmph = bmph2;
    	System.gc();
    	
		PartsSet.confirmImage = (ImageView)findViewById(R.id.confirm_img);

		//size setter
		PartsSet.confirmImage.setImageBitmap(imgbmp2);

		//matrix set
		PartsSet.confirmImage.setScaleType(ScaleType.MATRIX);

		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,ViewGroup.LayoutParams.FILL_PARENT);
		lp.width= (int) screenWidth;
		lp.height = (int) screenHeight;

		PartsSet.confirmImage.setLayoutParams(lp);
		
    	
    	//init param
    	replaceWH = false;
		PartsSet.rotationAngle = 0.0f;

    	
    	
		//screen bmp ratio
		float rat = screenHeight/bmph;
		
		refBmpSize = bmph;
		refScreenSize = screenHeight;

		screenBmpRatio = rat;
			
		//offset
		float offx = 0.5f*screenWidth - 0.5f*rat*bmpw;
		float offy = 0.5f*screenHeight - 0.5f*rat*bmph;

		
		//save parameters
		PartsSet.imageOrgW = bmpw*rat;
		PartsSet.imageOrgH = bmph*rat;
		PartsSet.imageOrgOffX = offx;
		PartsSet.imageOrgOffY = offy;
		PartsSet.imageOrgCenterX = 0.5f*screenWidth;
		PartsSet.imageOrgCenterY = 0.5f*screenHeight;

		//matrix
		
		float scaleX,scaleY,skewX,skewY,transX,transY;
		scaleX = scaleY = rat;
		skewX = skewY = 0.0f;
		transX = offx;
		transY = offy;
		
		PartsSet.imageOrgMatrix = new Matrix();
		// imageOrgMatrix holds only the fit (scale rat plus centring offset); user changes go into
		// imageAddMatrix and the two are combined into imageCurrMatrix, so gestures never alter
		// the fit.
		PartsSet.setMatrix(PartsSet.imageOrgMatrix,scaleX,skewY,skewX,scaleY,transX,transY);

		//set zoom(scaleX,scaleY) and rotation(skewX,skewY)
		PartsSet.imageAddMatrix = new Matrix();
		// Starts as identity; updateImageViewPosition then rebuilds it from the current PartsSet
		// offset, zoom and angle.
		PartsSet.setMatrix(PartsSet.imageAddMatrix,1.0f,0.0f,0.0f,1.0f,0.f,0.0f);
		
		PartsSet.imageCurrMatrix = new Matrix();
		PartsSet.multMatrix(PartsSet.imageCurrMatrix,PartsSet.imageAddMatrix,PartsSet.imageOrgMatrix);
		PartsSet.confirmImage.setImageMatrix(PartsSet.imageCurrMatrix);
		updateImageViewPosition();

    }
    
    

    //set parts
    private void alignParts(){
    
    	//scale rat
   	 	float scale,basescale = 320.0f;
   	 	// Layout uses a 320-unit design width; scale converts design units to pixels, e.g. 1.5 on
   	 	// a 480 px wide screen.
   	 	scale = screenWidth/basescale;
    	
    	PartsSet.confirmTopBarBg = (ImageView)findViewById(R.id.confirm_topbar_bg);
    	PartsSet.confirmBottomBarBg = (ImageView)findViewById(R.id.confirm_btmbar_bg);
    	
    	
    	PartsSet.confirmOk = (Button)findViewById(R.id.confirm_ok);
		PartsSet.confirmOk.setBackgroundResource(R.drawable.bt);
		
		PartsSet.confirmCancel = (Button)findViewById(R.id.confirm_cancel);
		PartsSet.confirmCancel.setBackgroundResource(R.drawable.bt_back);

		PartsSet.confirmOkRed = (ImageView)findViewById(R.id.confirm_ok_red);
		PartsSet.confirmOkRed.setImageBitmap(PartsSet.getCachedBitmap(R.drawable.bt_red, "imagecache.key.round.rect.button.base.red",true,this));
		
		PartsSet.confirmOkRed.setClickable(false);
		// Overlay starts hidden and non-clickable; the OK touch handler shows it only while the
		// button is held.
		PartsSet.confirmOkRed.setAlpha(0);
		
		//position and scaling
		//top bar
		RelativeLayout.LayoutParams lp3 = new RelativeLayout.LayoutParams(LayoutParams.FILL_PARENT,LayoutParams.WRAP_CONTENT);
		lp3.addRule(RelativeLayout.ALIGN_PARENT_TOP );
		lp3.width = (int) screenWidth;
		// 44 design units: on a 480 px screen the top bar is 66 px tall; the bottom bar below uses
		// 56.5 units, 84 px after truncation.
		lp3.height = (int) (screenWidth*44.0/320.0);
		lp3.leftMargin = 0;
		lp3.topMargin = 0;
		PartsSet.confirmTopBar = (RelativeLayout)findViewById(R.id.confirm_topbar);
		PartsSet.confirmTopBar.setLayoutParams(lp3);
		
		//bottom bar
		RelativeLayout.LayoutParams lp4 = new RelativeLayout.LayoutParams(LayoutParams.FILL_PARENT,LayoutParams.WRAP_CONTENT);
		lp4.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM );
		lp4.width = (int) screenWidth;
		lp4.height = (int) (screenWidth*56.5/320.0);
		lp4.leftMargin = 0;
		lp4.bottomMargin = 0;
		PartsSet.confirmBottomBar = (RelativeLayout)findViewById(R.id.confirm_btmbar);
		PartsSet.confirmBottomBar.setLayoutParams(lp4);

		
		
		 basescale = 320.0f;
		float wdefsize = 90.0f;
		float hw_rat = 0.47692308f;
		
		PartsSet.confirmOk = (Button)findViewById(R.id.confirm_ok);

		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT);
		lp.addRule(RelativeLayout.CENTER_HORIZONTAL);
		lp.addRule(RelativeLayout.CENTER_VERTICAL);
		// OK is 90 design units wide and hw_rat times that tall, e.g. 135 by 64 px on a 480 px
		// screen; the red overlay gets the same params object, so it sits exactly over the button.
		lp.width = (int) (screenWidth*wdefsize/basescale);
		lp.height = (int) (lp.width*hw_rat);
		PartsSet.confirmOk.setLayoutParams(lp);
		PartsSet.confirmOkRed.setLayoutParams(lp);

		RelativeLayout.LayoutParams lp2 = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT);
		lp2.addRule(RelativeLayout.ALIGN_PARENT_LEFT );
		lp2.addRule(RelativeLayout.CENTER_VERTICAL );
		lp2.width = (int) (screenWidth*50.0/basescale);
		lp2.height = (int) (screenWidth*30.0f/basescale);
		lp2.leftMargin = (int) (screenWidth*4.0/basescale);
		PartsSet.confirmCancel = (Button)findViewById(R.id.confirm_cancel);
		PartsSet.confirmCancel.setLayoutParams(lp2);
		
		//position and scaling
		//button
		PartsSet.confirmRotBase = (RelativeLayout)findViewById(R.id.confirm_rot90_base);
		PartsSet.confirmRot90 = (Button)findViewById(R.id.confirm_rot90);
		PartsSet.confirmRot90.setBackgroundResource(R.drawable.bt_normal);
		PartsSet.confirmRot90Overlay = (ImageView)findViewById(R.id.confirm_rot90_ovly);
		PartsSet.confirmRot90Overlay.setImageResource(R.drawable.icon_rotate);

		//rotate size value
		RelativeLayout.LayoutParams lp90 = PartsSet.getRLLParams(38.0f,38.0f,320.0f,screenWidth);
		lp90.addRule(RelativeLayout.CENTER_VERTICAL );
		lp90.addRule(RelativeLayout.ALIGN_PARENT_RIGHT );
		lp90.rightMargin = (int) ( 7.0f*scale);
		PartsSet.confirmRotBase.setLayoutParams(lp90);
		
		//position
		RelativeLayout.LayoutParams lp90o = PartsSet.getRLLParams(24.0f,24.0f,320.0f,screenWidth);
		lp90o.addRule(RelativeLayout.CENTER_HORIZONTAL );
		lp90o.addRule(RelativeLayout.CENTER_VERTICAL );
		lp90o.bottomMargin = (int) (12.0f*scale);
		lp90o.leftMargin = (int) (16.0f*scale);
		PartsSet.confirmRot90Overlay.setLayoutParams(lp90o);
		
    }

    private void setButtonFunctions(){
 
    	PartsSet.confirmCancel = (Button)findViewById(R.id.confirm_cancel);
    	PartsSet.confirmCancel.setOnClickListener(new View.OnClickListener() {
    		public void onClick(View v){
    			finish();//back
    		}
    	});
    	PartsSet.confirmOk = (Button)findViewById(R.id.confirm_ok);
    	// Handlers return false so the button's own handling still runs; because a Button is
    	// clickable it takes the gesture on down, which is what lets this listener see the
    	// matching up.
    	PartsSet.confirmOk.setOnTouchListener(new View.OnTouchListener() {
    		public boolean onTouch(View v,MotionEvent ev){
    			
    			int action = ev.getAction();
    			if(action==MotionEvent.ACTION_DOWN){
    				PartsSet.confirmOk.setBackgroundResource(R.drawable.bt_on);
    				PartsSet.confirmOkRed.setAlpha(255);
    			}
    			else if(action==MotionEvent.ACTION_UP){
    				PartsSet.confirmOk.setBackgroundResource(R.drawable.bt);
    				PartsSet.confirmOkRed.setAlpha(0);
    				
    				// Only the user adjustment matrix is returned, not the fit matrix;
    				// Matrix.getValues fills the nine entries row by row.
    				float[] rtnarray = new float[9];
    				PartsSet.imageAddMatrix.getValues(rtnarray);
    				
					Intent intent = new Intent();
       				Bundle bundle=new Bundle();
       				bundle.putFloatArray("key.matrix.elements", rtnarray);
       				bundle.putFloat("key.confirm.screen.bmp.ratio",screenBmpRatio);
       				bundle.putFloat("key.confirm.screen.w",screenWidth);
       				bundle.putFloat("key.confirm.screen.h",screenHeight);
       				
       				intent.putExtras(bundle);
       				// The result is set before finish; the cancel button finishes without one, so
       				// the caller then gets a cancelled result.
       				setResult(RESULT_OK,intent);
       				
					finish();
    			}
    			else if(action==MotionEvent.ACTION_CANCEL){
    	    		PartsSet.confirmOk.setBackgroundResource(R.drawable.bt);
    	    		PartsSet.confirmOkRed.setAlpha(0);
    	    	}

    			return false;
    		}
    			
    	});

    	PartsSet.confirmRot90.setOnTouchListener(new View.OnTouchListener() {
    		public boolean onTouch(View v,MotionEvent ev){
    			
    			int action = ev.getAction();
    			if(action==MotionEvent.ACTION_DOWN){
    				PartsSet.confirmRot90Overlay.setAlpha(64);
    			}
    			else if(MotionEvent.ACTION_CANCEL==action){
    	    		PartsSet.confirmRot90Overlay.setAlpha(255);
    			}
    			else  if(MotionEvent.ACTION_UP==action){
    				PartsSet.confirmRot90Overlay.setAlpha(255);
	    			rotate90();
	    		}

    			return false;
    		}
    			
    	});
    }
    private void rotate90(){

		
    	float dr = (float)Math.PI;
    	float dd = 0.5f*dr;
    	// Each tap subtracts a quarter turn, pi/2; the angle is not wrapped, so repeated taps keep
    	// it growing negative.
    	PartsSet.rotationAngle -= dd;

       updateImageViewPosition();
		
    }
    
    private void updateImageViewPosition(){
		
		float sn,cs;
		float offx,offy;
		
		sn = (float)Math.sin(PartsSet.rotationAngle);
		cs = (float)Math.cos(PartsSet.rotationAngle);
		offx = PartsSet.imageOffX;
		offy = PartsSet.imageOffY;
		
		// Zoom multiplies the sine and cosine, so the one matrix both rotates and scales.
		sn *= PartsSet.imageZoom;
		cs *= PartsSet.imageZoom;
	
	
		float scaleX,scaleY,skewX,skewY,transX,transY;
	
		float pivotx1 = PartsSet.imageOrgCenterX;
		float pivotx2 = PartsSet.imageOrgCenterY;
		scaleX = cs;
		skewY = sn;
		skewX = -sn;
		scaleY = cs;
		
		//rotate and zoom around the image center, then move
		transX = -cs*pivotx1 - sn*pivotx2 + pivotx1 + PartsSet.imageOffX;
		// With angle 0 and zoom 1, sn is 0 and cs is 1, so the pivot terms cancel and the
		// translation is just the pan offset.
		transY = -skewX*pivotx1 - cs*pivotx2 + pivotx2 + PartsSet.imageOffY;
	
	
	
		PartsSet.setMatrix( PartsSet.imageAddMatrix, scaleX, skewY, skewX, scaleY, transX, transY );
		PartsSet.multMatrix( PartsSet.imageCurrMatrix, PartsSet.imageAddMatrix, PartsSet.imageOrgMatrix );
		PartsSet.confirmImage.setImageMatrix(PartsSet.imageCurrMatrix);
	
		//number of quarter turns, odd or even
		float fmajor = PartsSet.rotationAngle/(float)Math.PI*2;
		if(fmajor<0){
			fmajor = -fmajor;
		}
		currentMajor = (int)(fmajor+0.5f);
		currentMajor = currentMajor&1;
		
    }




    public boolean onTouchEvent(MotionEvent event){
    	
    	int action = event.getAction();
    	int masked = action&MotionEvent.ACTION_MASK;
    	int c = event.getPointerCount();
    	int i = (action&MotionEvent.ACTION_POINTER_ID_MASK)>>MotionEvent.ACTION_POINTER_ID_SHIFT;
    	float[] touchCP0 = new float[2];
    	float[] touchCP1 = new float[2];

    	int pid,pind;
    	
    	switch(masked){
    	case MotionEvent.ACTION_DOWN:
    		// First finger: its id is kept so later moves follow that finger even if pointer
    		// indexes shift.
    		pointerId0 = event.getPointerId(0);
    		touchP0[0] = event.getX(0);
    		touchP0[1] = event.getY(0);
    		break;

    	case MotionEvent.ACTION_POINTER_DOWN:
    		 // Second finger: its index comes from the action bits; its id and position become the
    		 // second tracked pointer.
    		 pind = (event.getAction()&MotionEvent.ACTION_POINTER_INDEX_MASK)>>MotionEvent.ACTION_POINTER_INDEX_SHIFT;
    		 pid = event.getPointerId(pind);
    		pointerId1 = pid;
    		
    		touchP1[0] = event.getX(pind);
    		touchP1[1] = event.getY(pind);
    		break;
    	case MotionEvent.ACTION_OUTSIDE:
    		break;
    	case MotionEvent.ACTION_MOVE:
    		// Looked up by id because pointer indexes can change as fingers come and go.
    		int pindex0 = event.findPointerIndex(pointerId0);
    		
			touchCP0[0] = event.getX(pindex0);
			touchCP0[1] = event.getY(pindex0);
			
    		if(c>=2){
    			int pindex1 = event.findPointerIndex(pointerId1);
				
    			touchCP1[0] = event.getX(pindex1);
    			touchCP1[1] = event.getY(pindex1);
    		}
    		
    		// A delta is applied only when the finger count matches the previous move; going from
    		// one to two fingers, the first two-finger move only records positions and the next
    		// one starts zooming.
    		if(c==touchNumber){
    			float[] mov = new float[2];
    			if(c==1){
    				PartsSet.moveValueAtMoveS(touchP0,touchCP0,mov);
        			PartsSet.imageOffX += mov[0];
        			PartsSet.imageOffY += mov[1];
    			}
    			else if(c==2){
    				PartsSet.moveValueAtMoveD(touchP0,touchP1,touchCP0,touchCP1,mov);
    				// rot stays 0, so two fingers pan and zoom but never turn the picture; turns
    				// come only from the rotate button.
    				float zo = PartsSet.zoomValueAtMove(touchP0,touchP1,touchCP0,touchCP1);
    				float rot = 0;
    				PartsSet.imageOffX += mov[0];
        			PartsSet.imageOffY += mov[1];
        			PartsSet.imageZoom *= zo;
        			PartsSet.rotationAngle += rot;

    			}
    			
				 updateImageViewPosition();

    		}
    		touchNumber = c;
    		touchP0[0] = touchCP0[0];
    		touchP0[1] = touchCP0[1];
    		if(c>=2){
    			touchP1[0] = touchCP1[0];
    			touchP1[1] = touchCP1[1];
    		}
    	    break;
    	case MotionEvent.ACTION_UP:
    	case MotionEvent.ACTION_CANCEL:
    		break;
    	case MotionEvent.ACTION_POINTER_UP:
    		 pind = (event.getAction()&MotionEvent.ACTION_POINTER_INDEX_MASK)>>MotionEvent.ACTION_POINTER_INDEX_SHIFT;
    		 pid = event.getPointerId(pind);
			// If the first finger lifts, the second takes its slot so a following one-finger pan
			// continues from its last known point.
			if(pid==pointerId0){
				pointerId0 = pointerId1;
				touchP0[0] = touchP1[0];
				touchP0[1] = touchP1[1];
			}
    		break;
    	}
    	
    	return super.onTouchEvent(event);
    		   
    }

 
    
}
