/*
 * Builds the image input selection screen inside AppMain's own content view rather than as a
 * separate activity. The constructor runs onCreate, which inflates the layout, reads the display
 * size and calls onResume. onResume frees bitmaps and views held for other screens, then calls
 * initView and initButtons. Every view is kept in a static PartsSet field, and sizes come from a
 * 320-unit-wide design scaled by screenWidth/320. Releasing the camera or library button goes
 * through returnWithInputKind, which sets PartsSet.nextIntent and asks AppMain to show the next
 * screen; the back button sets nextIntent to 2 and returns to the start screen.
 */
package com.velvavan.VampireBooth;

import android.annotation.SuppressLint;
import android.graphics.Typeface;
import android.hardware.Camera;
import android.os.Build;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

/**
 * 
 * イメージインプット選択画面。
 * 
 *  カメラからのインプット、ライブラリからのインプット、一つ前に戻る、をそれぞれのボタンを押すことによって選択する。
 *
 * 
 */

@SuppressLint("NewApi") public class ImageInputSelectAct {
	private AppMain appMain=null;
	private float screenWidth,screenHeight;
	/**
	 * Padding is in raw pixels, cast to int and not scaled by screen width; each array holds left,
	 * top, right and bottom in setPadding order.
	 */
	private float btnPadVal=18.0f;
	private float[] cameraBtnPaddings={btnPadVal,btnPadVal,btnPadVal,btnPadVal};
	private float[] libraryBtnPaddings={btnPadVal,btnPadVal,btnPadVal,btnPadVal};
	private float[] facebookBtnPaddings={btnPadVal,btnPadVal,btnPadVal,btnPadVal};

	public ImageInputSelectAct(AppMain app) {
		appMain=app;
		onCreate();
	}

	
	public void onCreate() {
		// Records this screen's code in the shared PartsSet state before the layout replaces
		// whatever screen was shown.
		PartsSet.currIntent=14;
		appMain.setContentView(R.layout.image_input_select);
		Display display = appMain.getWindowManager().getDefaultDisplay();
		// Display size in pixels; initView derives every scaled size from screenWidth and uses
		// screenHeight only for the background.
		screenWidth = display.getWidth();
		screenHeight = display.getHeight();
		// Called directly, so every onCreate, reload included, frees the other screens' resources
		// and rebuilds this one.
		onResume();
	}
	
	
	/**
	 * Re-inflates the layout, so the PartsSet view fields are looked up again and point at the new
	 * views.
	 */
	public void reload(){
		onCreate();
	}
	
	
	private void onPause() {
		// nextIntent 8 is the library route set in returnWithInputKind, and 0 is the value
		// onResume leaves; a back press sets 2 first, so whatever releaseImageInput frees is kept
		// then.
		if(PartsSet.nextIntent==8 || PartsSet.nextIntent==0 ){
			PartsSet.releaseImageInput();
		}
	}

	
	private void onResume() {
		// Reset so that a later onPause sees 0 unless a route has already been chosen.
		PartsSet.nextIntent=0;
		PartsSet.releaseStartActBmps();
		PartsSet.releaseGalleryListView();		
		PartsSet.releaseCameraBitmap();
		PartsSet.releaseAlbumFacebook();
		PartsSet.releaseConfirmBitmap();

		// initView must run first, because initButtons attaches listeners to the views that
		// initView looks up.
		initView();
		initButtons();
	}
	


	/**
	 * Reapplied after each setBackgroundResource call, since a new background drawable can replace
	 * the view's padding with its own.
	 */
	private void setCameraBtnPadding(){
		PartsSet.imageInputSelectCamera.setPadding(
				(int)cameraBtnPaddings[0], 
				(int)cameraBtnPaddings[1], 
				(int)cameraBtnPaddings[2], 
				(int)cameraBtnPaddings[3]);
	}

	private void setLibraryBtnPadding(){
		PartsSet.imageInputSelectLibrary.setPadding(
				(int)libraryBtnPaddings[0], 
				(int)libraryBtnPaddings[1], 
				(int)libraryBtnPaddings[2], 
				(int)libraryBtnPaddings[3]);
	}

	private void setFacebookBtnPadding(){
	}

	
	private void initView() {
		float basescale=320.0f;
		// Design-to-pixel factor: on a 720-pixel-wide screen it is 2.25, so the 50-unit top bar
		// becomes 112 pixels.
		float baserat=screenWidth/basescale;
		RelativeLayout.LayoutParams rlp0;
		
		PartsSet.imageInputSelectTitle = (TextView) appMain.findViewById(R.id.image_input_select_title);
		PartsSet.imageInputSelectTitle.setText(appMain.getResources().getString(R.string.select_image_input));
		
		PartsSet.imageInputSelectInstruction = (TextView) appMain.findViewById(R.id.image_input_select_instruction);
		PartsSet.imageInputSelectInstruction.setText(appMain.getResources().getString(R.string.howto_inst));
		
		PartsSet.imageInputSelectBtmInstruction = (TextView) appMain.findViewById(R.id.image_input_btmbar_inst);
		PartsSet.imageInputSelectBtmInstruction.setText(appMain.getResources().getString(R.string.chose_inst));
				
		PartsSet.imageInputSelectTitle.setTypeface(Typeface.SANS_SERIF,Typeface.BOLD);
		
		Tools.setBackgroundToRelativeLayoutVertLong(appMain,screenHeight,R.id.image_input_select);

		
		PartsSet.imageInputSelectTopbar=(RelativeLayout)appMain.findViewById(R.id.image_input_topbar);
		RelativeLayout.LayoutParams rlpt=new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		rlpt.width=(int)screenWidth;
		rlpt.height=(int)(50*baserat);
		rlpt.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		rlpt.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		PartsSet.imageInputSelectTopbar.setLayoutParams(rlpt);

		Tools.setBackgroundToRelativeLayoutVertLong(PartsSet.commonTopbarBmp,R.drawable.header_bg,appMain,50*baserat,R.id.image_input_topbar);


		float btmbar_btmmar=0;
		// Without the paid flag, the ad view is moved into this layout and the bottom bar is
		// lifted 50 design units above the bottom, which is 112 pixels at 720 wide.
		if(!PartsSet.GPIAP_PAYED){
			btmbar_btmmar=50;
			Tools.replaceViewParent(appMain,PartsSet.admobAdviewBase,R.id.image_input_select);
		}

		PartsSet.imageInputSelectBtmbar=(RelativeLayout)appMain.findViewById(R.id.image_input_btmbar);
		RelativeLayout.LayoutParams rlpb = PartsSet.getRLLParams(basescale,151.5f,basescale,screenWidth);
		rlpb.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		rlpb.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		rlpb.bottomMargin=(int)(btmbar_btmmar*baserat);
		PartsSet.imageInputSelectBtmbar.setLayoutParams(rlpb);

		Tools.setBackgroundToRelativeLayoutVertLong(PartsSet.commonBtmbarSBmp,R.drawable.bg_select,appMain,151.5f*baserat,R.id.image_input_btmbar);

		
		float buttonwid=98;
		float buttonhei=98;
		float sb_btm_mar=17;



		rlp0=PartsSet.getRLLParams(buttonwid,buttonhei,basescale,screenWidth);
		rlp0.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		rlp0.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		// The left margin is a third of the width not taken by two buttons; if rlp0.width is 220
		// on a 720-pixel screen, (720 − 440) × 0.33 gives 92.
		rlp0.leftMargin=(int)((screenWidth-2*rlp0.width)*0.33f);
		// 17 design units up from the bottom, which is 38 pixels at 720 wide.
		rlp0.bottomMargin=(int)((sb_btm_mar/basescale)*(screenWidth));

		



		
		PartsSet.imageInputSelectCamera=(ImageButton)appMain.findViewById(R.id.image_input_select_camera);
		PartsSet.imageInputSelectCamera.setLayoutParams(rlp0);

		RelativeLayout.LayoutParams rlp1=PartsSet.getRLLParams(buttonwid,buttonhei,basescale,screenWidth);
		rlp1.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		rlp1.addRule(RelativeLayout.CENTER_HORIZONTAL);
		rlp1.bottomMargin=(int)((sb_btm_mar/basescale)*(screenWidth));

		
		RelativeLayout.LayoutParams rlp2=PartsSet.getRLLParams(buttonwid,buttonhei,basescale,screenWidth);
		rlp2.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		rlp2.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		// Mirrors the camera button's left margin, using rlp0.width because both parameter sets
		// come from the same design size.
		rlp2.rightMargin=(int)((screenWidth-2*rlp0.width)*0.33f);
		rlp2.bottomMargin=(int)((sb_btm_mar/basescale)*(screenWidth));

		
		PartsSet.imageInputSelectLibrary=(ImageButton)appMain.findViewById(R.id.image_input_select_library);
		PartsSet.imageInputSelectLibrary.setLayoutParams(rlp2);

		PartsSet.imageInputSelectCamera.setBackgroundResource(R.drawable.bt_red);
		PartsSet.imageInputSelectLibrary.setBackgroundResource(R.drawable.bt_red);

		// Padding is set after the backgrounds above, so those drawables cannot override it.
		setCameraBtnPadding();
		setLibraryBtnPadding();
		setFacebookBtnPadding();
		PartsSet.imageInputSelectCamera.setScaleType(ImageView.ScaleType.FIT_CENTER);
		PartsSet.imageInputSelectLibrary.setScaleType(ImageView.ScaleType.FIT_CENTER);
		PartsSet.imageInputSelectCamera.setImageResource(R.drawable.select_camera);
		PartsSet.imageInputSelectLibrary.setImageResource(R.drawable.select_library);
		// The camera is opened only to test that it exists and is released at once. On API 9+, no
		// cameras, or one that can't be opened, disables the button, but a null from open(0) is
		// only logged.
		int sdkversion=android.os.Build.VERSION.SDK_INT;
		Log.e("Image Input select","sdk version is "+sdkversion);
		Camera tmpcam;
		// Camera.getNumberOfCameras and Camera.open(int) exist only from API 9; older devices use
		// the no-argument open, and there a null camera disables the button.
		if(sdkversion>=9){
			int cameraCount =Camera.getNumberOfCameras();
			Log.e("Image Input select","cameraCount = "+cameraCount);
			if(cameraCount >=1){
				try{
					tmpcam=Camera.open(0);
				}catch(RuntimeException e){
					tmpcam=null;
					PartsSet.imageInputSelectCamera.setEnabled(false);
					PartsSet.imageInputSelectCamera.setClickable(false);
					PartsSet.imageInputSelectCamera.setAlpha(64);
				}
				if(tmpcam==null){
					Log.e("Image Input select","camera 0 is null");
				}
				else{
					tmpcam.release();
				}
			}
			else{
				PartsSet.imageInputSelectCamera.setEnabled(false);
				PartsSet.imageInputSelectCamera.setClickable(false);
				PartsSet.imageInputSelectCamera.setAlpha(64); //0-255. 0はおそらく透明
			}
		}else{
			tmpcam=Camera.open();
			if(tmpcam==null){
				PartsSet.imageInputSelectCamera.setEnabled(false);
				PartsSet.imageInputSelectCamera.setClickable(false);
				PartsSet.imageInputSelectCamera.setAlpha(64); //0-255. 0はおそらく透明
			}
			else{
							tmpcam.release();
					}                        
		}
		
		
		PartsSet.imageInputSelectBackButton=(Button)appMain.findViewById(R.id.image_input_back_btn);
		// The back button is 50 by 30 design units, centred vertically in its parent and 4 units
		// from the left edge.
		RelativeLayout.LayoutParams rlpbb=PartsSet.getRLLParams(50,30,basescale,screenWidth);
		rlpbb.addRule(RelativeLayout.CENTER_VERTICAL);
		rlpbb.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		rlpbb.leftMargin=(int)(4.0f/basescale*screenWidth);
		PartsSet.imageInputSelectBackButton.setLayoutParams(rlpbb);
		PartsSet.imageInputSelectBackButton.setGravity(Gravity.CENTER);
		PartsSet.imageInputSelectBackButton.setBackgroundResource(R.drawable.bt_back);
		

		RelativeLayout.LayoutParams rlpinst=new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		rlpinst.addRule(RelativeLayout.CENTER_HORIZONTAL);
		rlpinst.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		rlpinst.topMargin=(int)(64.0f/basescale*screenWidth);
		PartsSet.imageInputSelectInstruction = (TextView) appMain.findViewById(R.id.image_input_select_instruction);
		PartsSet.imageInputSelectInstruction.setLayoutParams(rlpinst); 


		PartsSet.imageInputSelectHowto=(ImageView)appMain.findViewById(R.id.image_input_select_howto);
		// The how-to picture is 303.5 by 186 design units, placed 104 units from the top.
		RelativeLayout.LayoutParams rlpht=PartsSet.getRLLParams(303.5f,186f,basescale,screenWidth);
		rlpht.addRule(RelativeLayout.CENTER_HORIZONTAL);
		rlpht.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		rlpht.topMargin=(int)(104.0f/basescale*screenWidth);
		PartsSet.imageInputSelectHowto.setLayoutParams(rlpht);
		PartsSet.imageInputSelectHowto.setImageResource(R.drawable.howtotake);


		RelativeLayout.LayoutParams rlpbi=new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		rlpbi.addRule(RelativeLayout.CENTER_HORIZONTAL);
		rlpbi.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		rlpbi.topMargin=(int)(10.0f/basescale*screenWidth);
		PartsSet.imageInputSelectBtmInstruction = (TextView) appMain.findViewById(R.id.image_input_btmbar_inst);
		PartsSet.imageInputSelectBtmInstruction.setLayoutParams(rlpbi);
		
	}


	/**
	 * Each listener swaps the red background, or the back button's text colour, on ACTION_DOWN and
	 * restores it on ACTION_CANCEL or ACTION_UP; only ACTION_UP navigates. Each returns false, so
	 * the button's own touch handling still runs.
	 */
	private void initButtons() {
		PartsSet.imageInputSelectCamera.setOnTouchListener(new View.OnTouchListener() {

			public boolean onTouch(View v, MotionEvent event) {
				int action = event.getAction();
				if (action == MotionEvent.ACTION_DOWN) {
					PartsSet.imageInputSelectCamera.setBackgroundResource(R.drawable.bt_red_on);
					setCameraBtnPadding();
				} else if (MotionEvent.ACTION_CANCEL == action) {
					PartsSet.imageInputSelectCamera.setBackgroundResource(R.drawable.bt_red);
					setCameraBtnPadding();
				} else if (MotionEvent.ACTION_UP == action) {
					PartsSet.imageInputSelectCamera.setBackgroundResource(R.drawable.bt_red);
					setCameraBtnPadding();
					returnWithInputKind(0);
				}
				return false;
			}
		});


		PartsSet.imageInputSelectLibrary.setOnTouchListener(new View.OnTouchListener() {

			public boolean onTouch(View v, MotionEvent event) {
				int action = event.getAction();
				if (action == MotionEvent.ACTION_DOWN) {
					PartsSet.imageInputSelectLibrary.setBackgroundResource(R.drawable.bt_red_on);
					setLibraryBtnPadding();
				} else if (MotionEvent.ACTION_CANCEL == action) {
					PartsSet.imageInputSelectLibrary.setBackgroundResource(R.drawable.bt_red);
					setLibraryBtnPadding();
				} else if (MotionEvent.ACTION_UP == action) {
					PartsSet.imageInputSelectLibrary.setBackgroundResource(R.drawable.bt_red);
					setLibraryBtnPadding();
					returnWithInputKind(1);
				}
				return false;
			}
		});

		PartsSet.imageInputSelectBackButton.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				int action = event.getAction();
				if (action == MotionEvent.ACTION_DOWN) {
					// Half-transparent grey text marks the pressed back button, and opaque white
					// restores it.
					PartsSet.imageInputSelectBackButton.setTextColor(0x80808080);
				} else if (MotionEvent.ACTION_CANCEL == action) {
					PartsSet.imageInputSelectBackButton.setTextColor(0xffffffff);
				} else if (MotionEvent.ACTION_UP == action) {
					PartsSet.imageInputSelectBackButton.setTextColor(0xffffffff);
					// Set before onPause so that its 8-or-0 check fails and the image input
					// resources are kept.
					PartsSet.nextIntent=2;
					onPause();
					appMain.swtSelectToStart();
				}
				return false;
			}
		});

	}
	
	
	// 0: カメラ, 1: ライブラリ, 2: Facebook
	private void returnWithInputKind(int inputkind) {
		// Runs before nextIntent is assigned below, so onPause tests the value left by onResume,
		// normally 0.
		this.onPause();
		// Kind 0 opens the camera with nextIntent 7, kind 1 opens the photo library with 8, and
		// kind 2 opens the Facebook album with 15; the buttons on this screen only send 0 or 1.
		if(inputkind==0){
			PartsSet.nextIntent=7;
			appMain.showCamera();
		}else if (2==inputkind){
			PartsSet.nextIntent=15;
			appMain.showAlbumFacebook();
		}else if (1==inputkind){
			PartsSet.nextIntent=8;
			appMain.showPhotoLibrary();
		}else{
			// Any other kind just resets nextIntent to 0 and stays on this screen.
			PartsSet.nextIntent=0;
		}
	}

	
	
}
