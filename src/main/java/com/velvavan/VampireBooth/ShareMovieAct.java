/*
 * Shows a share screen for a recorded movie inside the host AppMain, which it borrows for
 * setContentView, view lookups, intents and dialogs; it is not an Activity itself. The constructor
 * runs onCreate, which reads the display size and chains into onResume to lay out views, attach
 * touch handlers and restore the current screen state. Views and share settings (toggle flags,
 * validity flags, a comma-joined email list) live in fields reached through PartsSet, and settings
 * are persisted with PartsSet.updateShareMovieSettings. switchViewState selects a full-screen
 * preview (0), a share-switch panel beside a shrunk video frame (1), or an inflated email-address
 * list (2), and backButtonPressed steps back down those states. Before native sharing, saving, or
 * the Facebook upload path, the temporary movie is copied to the save path; the mail intent
 * attaches the temporary file directly.
 */
package com.velvavan.VampireBooth;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.provider.ContactsContract;
import android.text.SpannableStringBuilder;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.ToggleButton;

import java.io.File;

/**
 * onCreate and onResume run from the constructor. onPause and onActivityResult take effect only
 * when the host calls them.
 */
public class ShareMovieAct {
	
	/**
	 * Target of every copy from movieTmpPath. The constructor sets it, and startNativeSharing
	 * shares this copy rather than the temporary file.
	 */
	public String moviePath = null;
	/**
	 * Source file for each copy. The mail intent in sendMail attaches this file as-is.
	 */
	private String movieTmpPath = null;
	
	/**
	 * The same object as appMain. It is passed to the PartsSet and Tools calls that persist
	 * settings or media-scan the saved movie.
	 */
	private Activity thisAsSender = null;
	
	private AppMain appMain = null;

	/**
	 * Display size in pixels, read in onCreate. Most sizes here are design values on a
	 * 320-unit-wide grid multiplied by screenWidth/320. At 720 pixels wide that ratio is 2.25.
	 */
	private float screenWidth;
	private float screenHeight;
	
	private boolean emailSettingOn = false;
	
	/**
	 * initView attaches this to the video base. shrinkVideoBase and expandVideoBase then edit its
	 * margins and size in place.
	 */
	RelativeLayout.LayoutParams layoutParamsVideoBase = null;
	/**
	 * It outlives onResume, which rebuilds views and handlers and then re-enters the screen this
	 * value names.
	 */
	private int switchViewState = 0;     // 0 : Preview    1: switches    2: Email Addresses
	
	// video stuff
	
	float videoFrameImageShrinkedW = 78.0f;
	/**
	 * Size and top offset, in design units, of the video base while the switches show. At baserat
	 * 2.25 they give a 175 by 265 pixel box, 141 pixels from the top (78*2.25 = 175.5, 118*2.25 =
	 * 265.5 and 63*2.25 = 141.75, each truncated).
	 */
	float videoFrameImageShrinkedH = 118.0f;
	float videoFrameImageShrinkedY = 63.0f;
	
	public int newAddressMethodSelected = 0;
	
	/**
	 * One-slot buffer shared by both NewAddressDialog uses. Each dismiss listener reads slot 0 as
	 * the entered address. addressTouched seeds it with the current address before opening the
	 * dialog.
	 */
	private String[] rtnArray = new String[1];
	
	/**
	 * Screen height in design units. A 720 by 1280 screen gives 320*1280/720 ≈ 568.9. initView
	 * splits it into switch rows.
	 */
	private float hscale;
	private float descwidth;
	private float descheight;
	private float swheight0;
	private float swheight;
	private float labelwidth;
	private float togglewidth;
	
	/**
	 * somethingUploading ORs these two flags. doUploadFacebook is the only place here that sets
	 * one of them.
	 */
	private boolean facebookUploading = false;
	private boolean youtubeUploading = false;
	/**
	 * Latches after the first "uploading..." toast, so checkAndShowUploadDialog shows it at most
	 * once per instance. Nothing in this class clears it.
	 */
	private boolean uploadingDialogOn = false;
	
	/**
	 * Bound to the looper of the thread that built this object. Runnables posted through it run
	 * later on that thread, after the current call returns.
	 */
	private Handler mHandler = new Handler();
	
	/**
	 * Set by saveSharedMovie after a successful copy and scan. doUpload reads it to skip a second
	 * copy and writes back its own result.
	 */
	private boolean sharedMovieSaved = false;
	/**
	 * Both values are derived from the email string by checkEmailAddressNum, which runs in
	 * onResume and after each list rebuild.
	 */
	private boolean emailGotAddresses = false;
	private int registeredEmailAddressNum = 0;
	
	/**
	 * Row index saved by addressTouched. The dialog's dismiss listener reads this field, not the
	 * index argument.
	 */
	private int replaceAddressIndex;
	
	/**
	 * Carry a contact's email from onActivityResult to the next onResume. There it is added only
	 * in state 2, after gotoEmailSetting has rebuilt the list. onCreate clears the request.
	 */
	private boolean addAddressRequest = false;
	private String addAddressSaved = null;
	
	/**
	 * Path prefix for numbered JPEG frames. initView shows the file ending in "0.jpg" as the frame
	 * image.
	 */
	private String JpgArraySuffix;
	
	/**
	 * doUpload reads fbAuthed to choose between checkFacebook(1) and uploading directly.
	 * onFbSessionOpened reads fbCheckStage to decide whether an opened session goes straight on to
	 * the upload.
	 */
	private boolean fbAuthed = false;
	private int fbCheckStage = 0;  // 0:nothing  1:checking for upload

    /**
     * Stores the host and both paths, then runs onCreate, which runs onResume. The screen is fully
     * built and wired when the constructor returns.
     */
    public ShareMovieAct(AppMain app, String tmpname, String savename)
    {
    	appMain = app;
    	thisAsSender = app;
		movieTmpPath = tmpname;
		moviePath = savename;
		
		onCreate();
	}
 
	/**
	 * Replaces the host's content with the share_movie layout, so the views looked up later come
	 * from this layout. The display size is read before onResume because every initView
	 * measurement depends on it.
	 */
	public void onCreate()
	{
		Log.e( "SHARE MOVIE VIEW", "onCreate");
		PartsSet.currIntent = 11;
		
		// Cleared here so a contact address waiting from an earlier build is not added to a
		// freshly created screen.
		addAddressRequest = false;
		
		appMain.setContentView( R.layout.share_movie );
		
		Display d = appMain.getWindowManager().getDefaultDisplay();
		screenWidth = d.getWidth();
		screenHeight = d.getHeight();
		
		PartsSet.checkShareMovieSettings(appMain);
		
		JpgArraySuffix = Const.sdcardAppWorkDir + "/zbimg";
		
		onResume();
	}

	
	/**
	 * Removes the email overlay and its rows first, then runs PartsSet's cleanup for the
	 * share-movie images.
	 */
	protected void onPause()
	{
		dismissUploadDialog();
		destroyEmailSetting();
		
		PartsSet.deleteShareMovieImages();
		PartsSet.releaseShareMovieImages();
	}

	
	/**
	 * initView has to run before initButtons, because the listeners are attached to the views it
	 * stores in PartsSet. State 1 replays the switch slide-in with the bottom bar hidden and the
	 * video shrunk. State 2 rebuilds the email list with the bar hidden.
	 */
	protected void onResume()
	{
		PartsSet.releaseDispBitmap();
		
		initView();
		initButtons();
		
		if( switchViewState == 1 )
			showSwitches(1);
		else if( switchViewState == 2 ){
			gotoEmailSetting();
			hideBottombar();
			if( addAddressRequest ){
				// Runs only after gotoEmailSetting, because addAddress redraws the rows inside the
				// mail overlay that buildEmailSetting has just inflated.
				addAddress( addAddressSaved );
				addAddressRequest = false;
			}
		}

		// Upload dialog
		checkAndShowUploadDialog();
		// Recounts addresses in case the email string changed while the screen was away.
		checkEmailAddressNum();
		
		toggleStatusChanged();
	}
	
	/**
	 * Places each view from design sizes. getRLLParams receives design width, height, the 320 base
	 * and the real width, and margins are design units times baserat. At 720 pixels, baserat is
	 * 2.25, so the back button's 4-unit margin becomes 9 pixels. Views are looked up again on
	 * every call and stored in PartsSet fields.
	 */
	private void initView()
    {
		float basescale = 320.0f;
		float baserat = screenWidth / basescale;
		// Reused for all three icon matrices. Each block below overwrites all nine entries before
		// setValues, so no values carry over between icons.
		float[] matval = new float[9];
		
		Tools.setBackgroundToRelativeLayoutVertLong(appMain, screenHeight, R.id.share_movie_switches_base);
		
		PartsSet.shareMovieTitle = (TextView) appMain.findViewById(R.id.share_movie_title);
		
		//--------------------------------
        // top bar
		//--------------------------------
		RelativeLayout.LayoutParams llp0 = PartsSet.getRLLParams( 320.0f, 50.0f, 320.0f, screenWidth);
    	llp0.addRule(RelativeLayout.ALIGN_PARENT_TOP);
    	PartsSet.shareMovieTopBar = (RelativeLayout) appMain.findViewById(R.id.share_movie_topbar);
    	PartsSet.shareMovieTopBar.setLayoutParams(llp0);
    	
		Tools.setBackgroundToRelativeLayoutVertLong(PartsSet.commonTopbarBmp, R.drawable.header_bg, appMain, 50.0f*baserat, R.id.share_movie_topbar);
        
    	//-------------- back button
		PartsSet.shareMovieBackButton = (Button) appMain.findViewById(R.id.share_movie_backbutton);
    	PartsSet.shareMovieBackButton.setBackgroundResource(R.drawable.bt_back);
    	
    	RelativeLayout.LayoutParams llp1 = PartsSet.getRLLParams( 50.0f, 30.0f, 320.0f, screenWidth);
    	llp1.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
    	llp1.addRule(RelativeLayout.CENTER_VERTICAL);
    	llp1.leftMargin =  (int)(4.0f*baserat);
    	PartsSet.shareMovieBackButton.setLayoutParams(llp1);
        
    	//-------------- submit button
		PartsSet.shareMovieUploadButton = (Button) appMain.findViewById(R.id.share_movie_uploadbutton);
    	PartsSet.shareMovieUploadButton.setBackgroundResource(R.drawable.bt_submit_bg);
    	
    	RelativeLayout.LayoutParams llp20 = PartsSet.getRLLParams( 64.0f, 32.0f, 320.0f, screenWidth);
    	llp20.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
    	llp20.addRule(RelativeLayout.CENTER_VERTICAL);
    	llp20.rightMargin = (int)(5.0f*baserat);
    	PartsSet.shareMovieUploadButton.setLayoutParams(llp20);
    	// The upload button shows only with the switches. showSwitches and hideSwitches toggle it
    	// during transitions.
    	if( switchViewState==1 )
    		PartsSet.shareMovieUploadButton.setVisibility(View.VISIBLE);
    	else
    		PartsSet.shareMovieUploadButton.setVisibility(View.INVISIBLE);
		
    	
        
		//--------------------------------
        // bottom bar
		//--------------------------------
		RelativeLayout.LayoutParams llp3 = PartsSet.getRLLParams( 320.0f, 56.5f, 320.0f, screenWidth);
		llp3.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		PartsSet.shareMovieBtmBar = (RelativeLayout) appMain.findViewById(R.id.share_movie_btmbar);
		PartsSet.shareMovieBtmBar.setLayoutParams(llp3);
    	
		Tools.setBackgroundToRelativeLayoutVertLong(PartsSet.commonBtmbarBmp, R.drawable.bar_bottom, appMain, 58.0f*baserat, R.id.share_movie_btmbar);
		
		//----------------- share button ----------------
		PartsSet.shareMovieShareButton = (ImageButton) appMain.findViewById(R.id.share_movie_sharebutton);
		PartsSet.shareMovieShareButton.setBackgroundResource(R.drawable.bt);

		setShareButtonPadding();
		PartsSet.shareMovieShareButton.setImageResource(R.drawable.icon_share);
    	
    	RelativeLayout.LayoutParams llp4 = PartsSet.getRLLParams( 80.0f, 46.0f, 320.0f, screenWidth);
    	llp4.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
    	llp4.addRule(RelativeLayout.CENTER_VERTICAL);
    	llp4.rightMargin = (int)(25.0f*baserat);
    	PartsSet.shareMovieShareButton.setLayoutParams(llp4);
		
    	// The icon is decoded only to read its height. The matrix scales it to half the button
    	// height. For a 100-pixel button and a 64-pixel icon, icrat = 50/64 ≈ 0.78, and the icon
    	// shifts 1% of the width right and 7.8% of the height down.
    	Bitmap abmp = BitmapFactory.decodeResource(appMain.getResources(), R.drawable.icon_share);
    	float bmph = abmp.getHeight();
    	
    	float icrat = (llp4.height*0.5f)/bmph;
    	float icoffx = llp4.width*0.01f;
    	float icoffy = llp4.height*0.078f;

    	// Row-major 3x3 affine matrix. Entries 0 and 4 scale uniformly, entries 2 and 5 translate
    	// in pixels, and the bottom row stays 0 0 1.
    	matval[0] = icrat;	matval[1] = 0.0f;	matval[2] = icoffx;
		matval[3] = 0.0f;	matval[4] = icrat;	matval[5] = icoffy;
		matval[6] = 0.0f;	matval[7] = 0.0f;	matval[8] = 1.0f;

		Matrix matshare = new Matrix();
		matshare.setValues( matval );
		PartsSet.shareMovieShareButton.setImageMatrix( matshare );
    	
		// share text
		PartsSet.shareMovieShareText = (TextView) appMain.findViewById(R.id.share_movie_share_text);
		PartsSet.shareMovieShareText.setClickable(false);
    	RelativeLayout.LayoutParams llp41 = PartsSet.getRLLParams( 60.0f, 30.0f, basescale, screenWidth);
    	llp41.addRule(RelativeLayout.CENTER_VERTICAL);
    	llp41.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
    	// Sits 3 units closer to the right edge than the button. At baserat 2.25 that is 56 +
    	// (int)(-6.75) = 56 - 6 = 50 pixels.
    	llp41.rightMargin = llp4.rightMargin + (int)(-3.0f*baserat);
    	PartsSet.shareMovieShareText.setLayoutParams(llp41);
		PartsSet.shareMovieShareText.setGravity(Gravity.CENTER);
		
    	//------------------- save button ---------------
    	RelativeLayout.LayoutParams llp2 = PartsSet.getRLLParams( 80.0f, 46.0f, 320.0f, screenWidth);
    	llp2.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
    	llp2.addRule(RelativeLayout.CENTER_VERTICAL);
    	llp2.leftMargin = (int)(25.0f*baserat);
    	
    	PartsSet.shareMovieSaveButton = (ImageButton) appMain.findViewById(R.id.share_movie_savebutton);
		PartsSet.shareMovieSaveButton.setBackgroundResource(R.drawable.bt);
		
    	PartsSet.shareMovieSaveButton.setImageResource(R.drawable.icon_save);
		
		setSaveButtonPadding();

    	abmp = BitmapFactory.decodeResource(appMain.getResources(), R.drawable.icon_save);
    	bmph = abmp.getHeight();
    	
    	// Sized to 60% of the button height, with a smaller vertical shift than the share icon.
    	icrat = (llp2.height*0.6f)/bmph;
    	icoffx = llp2.width*0.055f;
    	icoffy = llp2.height*0.03f;

    	matval[0] = icrat;	matval[1] = 0.0f;	matval[2] = icoffx;
		matval[3] = 0.0f;	matval[4] = icrat;	matval[5] = icoffy;
		matval[6] = 0.0f;	matval[7] = 0.0f;	matval[8] = 1.0f;

		Matrix matsave = new Matrix();
		matsave.setValues( matval );
		PartsSet.shareMovieSaveButton.setImageMatrix( matsave );
    	
    	PartsSet.shareMovieSaveButton.setLayoutParams(llp2);
		
    	// save text
		PartsSet.shareMovieSaveText = (TextView) appMain.findViewById(R.id.share_movie_save_text);
		PartsSet.shareMovieSaveText.setClickable(false);
    	RelativeLayout.LayoutParams llp23 = PartsSet.getRLLParams( 60.0f, 30.0f, basescale, screenWidth);
    	llp23.addRule(RelativeLayout.CENTER_VERTICAL);
    	llp23.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
    	// Offset 21 units right of the save button's left edge. At baserat 2.25 that gives 56 + 47
    	// = 103 pixels.
    	llp23.leftMargin = llp2.leftMargin + (int)(21.0f*baserat);
    	PartsSet.shareMovieSaveText.setLayoutParams(llp23);
    	PartsSet.shareMovieSaveText.setGravity(Gravity.CENTER);

    	//----------->>> email
		RelativeLayout.LayoutParams llp27 = PartsSet.getRLLParams( 80.0f, 46.0f, 320.0f, screenWidth);
		llp27.addRule(RelativeLayout.CENTER_VERTICAL);
		llp27.addRule(RelativeLayout.CENTER_HORIZONTAL);
		
		PartsSet.shareMovieMailButton = (ImageButton) appMain.findViewById(R.id.share_movie_mailbutton);
		
		PartsSet.shareMovieMailButton.setBackgroundResource(R.drawable.bt);
		setMailButtonPadding();
		PartsSet.shareMovieMailButton.setImageResource(R.drawable.icon_mail);

    	abmp = BitmapFactory.decodeResource(appMain.getResources(), R.drawable.icon_mail);
    	bmph = abmp.getHeight();
    	
    	// The mail icon uses 34% of the button height and is pushed 15.7% of the height down.
    	icrat = (llp27.height*0.34f)/bmph;
    	icoffx = llp27.width*0.044f;
    	icoffy = llp27.height*0.157f;

    	matval[0] = icrat;	matval[1] = 0.0f;	matval[2] = icoffx;
		matval[3] = 0.0f;	matval[4] = icrat;	matval[5] = icoffy;
		matval[6] = 0.0f;	matval[7] = 0.0f;	matval[8] = 1.0f;

		Matrix matmail = new Matrix();
		matmail.setValues( matval );
		PartsSet.shareMovieMailButton.setImageMatrix( matmail );
		
		PartsSet.shareMovieMailButton.setLayoutParams(llp27);
		
		//------------- text
		PartsSet.shareMovieMailText = (TextView) appMain.findViewById(R.id.share_movie_mail_text);
		PartsSet.shareMovieMailText.setClickable(false);
    	RelativeLayout.LayoutParams llp28 = PartsSet.getRLLParams( 60.0f, 30.0f, basescale, screenWidth);
    	llp28.addRule(RelativeLayout.CENTER_VERTICAL);
    	llp28.addRule(RelativeLayout.CENTER_HORIZONTAL);
    	PartsSet.shareMovieMailText.setLayoutParams(llp28);
    	// Left padding moves the label's centered text right of the icon that shares its
    	// horizontally centered box.
    	PartsSet.shareMovieMailText.setPadding( (int)(22.3f*baserat), 0, 0, 0);
		PartsSet.shareMovieMailText.setGravity(Gravity.CENTER);
		
		//---------------------------
		// Description and setting switches
		//---------------------------
				
		hscale = 320.0f*screenHeight/screenWidth;
		
		descwidth = 297.0f;
		descheight = 158.0f;
		// Splits what is left of hscale after 48 design units into four rows. At hscale 568.9 that
		// is (568.9 - 48)/4 ≈ 130.2, and swheight ≈ 123.2.
		swheight0 = ( hscale - 2.0f - 2.0f - 44.0f ) / 4.0f;
		swheight = swheight0 - 7.0f;
		labelwidth = 120.0f;
		togglewidth = 80.0f;
		
		float offh = 0.0f;
		
		// Must run before the Facebook row lookups below: besides moving the switches base one
		// screen width to the left (hidden), it stores that base in
		// PartsSet.shareMovieSwitchesBase.
		setSwitchBaseXPosition(-1.0f);
		
		// message back ground
		float msgbgh = descheight + 12.0f;
		float msgbgw = 310.0f;
		PartsSet.shareMovieMessageBack = (ImageView) appMain.findViewById(R.id.share_movie_msg_bg);
		PartsSet.shareMovieMessageBack.setImageResource(R.drawable.bg_message);
    	RelativeLayout.LayoutParams lpmb = PartsSet.getRLLParams( msgbgw, msgbgh, basescale, screenWidth);
    	lpmb.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
    	lpmb.addRule(RelativeLayout.ALIGN_PARENT_TOP);
    	// Centers the 310-unit message background: (320 - 310)/2 = 5 units on each side.
    	lpmb.leftMargin = (int)(0.5f*(320.0f-msgbgw)*baserat);
    	lpmb.topMargin = (int)(11.0f*baserat);
    	PartsSet.shareMovieMessageBack.setLayoutParams(lpmb);
		
		// description
		PartsSet.shareMovieDescription = (EditText) appMain.findViewById(R.id.share_movie_switches_description);
    	// The field is 211 by 154 design units, and its left margin works out to (310 - 297)/2 + 7
    	// = 13.5 units.
    	RelativeLayout.LayoutParams llp11 = PartsSet.getRLLParams(  descwidth-86.0f, descheight-4.0f, basescale , screenWidth);
    	llp11.addRule(RelativeLayout.ALIGN_PARENT_TOP);
    	llp11.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
    	llp11.leftMargin = (int)( (0.5f*(msgbgw-descwidth)+7.0f)*baserat );
    	llp11.topMargin = (int)( 20.0*baserat );
    	PartsSet.shareMovieDescription.setLayoutParams(llp11);
		
    	// Hides the soft keyboard whenever the description loses focus. Gaining focus leaves it as
    	// it is.
    	PartsSet.shareMovieDescription.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				InputMethodManager inputMethodManager = 
				        (InputMethodManager) appMain.getSystemService(Activity.INPUT_METHOD_SERVICE);
				
				if (!hasFocus) {
			        inputMethodManager.hideSoftInputFromWindow(v.getWindowToken(), 0);
				}
			}
		});
    	
		// show the settings row by row
		offh += descheight + 12.0f;
		
		float sh = 0.0f;
		float spch = 0.0f;
		// Row height is capped at 46 units. Any surplus becomes spacing, added twice above the
		// first row. With swheight 123.2, sh = 46 and spch = 38.6, so the Facebook row starts at
		// 170 + 77.2 = 247.2 units.
		if( swheight >= 46.0f )
		{
			sh = 46.0f;
			spch = (swheight - sh) * 0.5f;
		}
		else
		{
			sh = swheight;
			spch = 0.0f;
		}
		offh = offh + spch + spch;
		
		// Facebook
		PartsSet.shareMovieMethodFacebook = (RelativeLayout) PartsSet.shareMovieSwitchesBase.findViewById( R.id.share_movie_method_facebook );
		PartsSet.shareMovieMethodFacebookBg = (ImageView) PartsSet.shareMovieMethodFacebook.findViewById( R.id.bg );
		PartsSet.shareMovieLabelFacebook = (TextView) PartsSet.shareMovieMethodFacebook.findViewById( R.id.title );
		PartsSet.shareMovieToggleFacebook = (ToggleButton) PartsSet.shareMovieMethodFacebook.findViewById( R.id.toggle );
		PartsSet.shareMovieSettingFacebook = (Button) PartsSet.shareMovieMethodFacebook.findViewById( R.id.setting );

		PartsSet.shareMovieToggleFacebook.setBackgroundResource(R.drawable.toggle);
		PartsSet.shareMovieMethodFacebookBg.setImageResource(R.drawable.bt_address_base);
		PartsSet.shareMovieLabelFacebook .setText("Facebook");
		PartsSet.shareMovieSettingFacebook.setBackgroundResource(R.drawable.ic_btn_search_go);

    	RelativeLayout.LayoutParams llp130 = PartsSet.getRLLParams(310.0f, sh, basescale , screenWidth);
    	llp130.addRule(RelativeLayout.CENTER_HORIZONTAL);
    	llp130.addRule(RelativeLayout.ALIGN_PARENT_TOP);
    	llp130.topMargin = (int)( offh*baserat );
    	PartsSet.shareMovieMethodFacebook.setLayoutParams(llp130);

    	// The toggle is 80 units wide and 80% of the row height, and it is kept 48 units from the
    	// row's right edge.
    	RelativeLayout.LayoutParams llp131 = PartsSet.getRLLParams(togglewidth, sh*0.8f, basescale , screenWidth);
    	llp131.addRule(RelativeLayout.CENTER_VERTICAL);
    	llp131.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
    	llp131.rightMargin = (int)( 48*baserat );

    	PartsSet.shareMovieToggleFacebook.setLayoutParams(llp131);
    	
    	offh += sh;
    	
    	// On the first build no change listener is attached yet, because initButtons runs after
    	// initView, so restoring the saved state here persists nothing.
    	PartsSet.shareMovieToggleFacebook.setChecked(PartsSet.ShareMovieFacebookOn);
    	
		//-------------------------
		// Video
		//-------------------------
		PartsSet.shareMovieVideoBase = (RelativeLayout) appMain.findViewById( R.id.share_movie_videobase );

		// Starts full screen, aligned top-right. shrinkVideoBase then only sets a right margin to
		// keep it at the right edge.
		layoutParamsVideoBase = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        layoutParamsVideoBase.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        layoutParamsVideoBase.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        layoutParamsVideoBase.width = (int)screenWidth;
        layoutParamsVideoBase.height = (int)screenHeight;
        PartsSet.shareMovieVideoBase.setLayoutParams( layoutParamsVideoBase );
        
        PartsSet.shareMovieVideoBase.setBackgroundColor(0xff000000);
		
		PartsSet.shareMovieFrameImage = (ImageView) appMain.findViewById( R.id.share_movie_video_frame );
		
		RelativeLayout.LayoutParams lpsmvf = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.FILL_PARENT );
		PartsSet.shareMovieFrameImage.setLayoutParams( lpsmvf );
		
		PartsSet.shareMovieFrameImage.setImageBitmap( PartsSet.getCachedBitmapWithFile(JpgArraySuffix+"0.jpg", "imagaceche.key.movie.frame", true) );
		
    	RelativeLayout layout = (RelativeLayout) appMain.findViewById(R.id.share_movie);
    	
		// Touches on the root close the keyboard only in state 1, where the description is
		// visible. Returning false leaves the touch to other handlers.
		layout.setOnTouchListener(new View.OnTouchListener() {
		    public boolean onTouch(View v, MotionEvent event) {
		    	if( switchViewState == 1 ){
					hideSoftKeyboard();
		    	}
				return false;
            }
		});
    }

	/**
	 * Called after each setBackgroundResource, because a background drawable with its own padding
	 * replaces the view's padding. Without this the icon inset would jump when the button is
	 * pressed.
	 */
	private void setShareButtonPadding(){
    	float baserat = screenWidth/320.0f;
		PartsSet.shareMovieShareButton.setPadding( (int)(10.0f * baserat), (int)(10.0f * baserat), 0, 0 );
	}
	private void setSaveButtonPadding(){
    	float baserat = screenWidth/320.0f;
		PartsSet.shareMovieSaveButton.setPadding( (int)(8.0f * baserat), (int)(8.0f * baserat), 0, 0);
	}
	private void setMailButtonPadding(){
    	float baserat = screenWidth/320.0f;
		PartsSet.shareMovieMailButton.setPadding( (int)(8.0f * baserat), (int)(8.0f * baserat), 0, 0 );
	}

	private void hideSoftKeyboard(){
		InputMethodManager imm = (InputMethodManager) appMain.getSystemService(Activity.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow( PartsSet.shareMovieDescription.getWindowToken(), 0 );
	}
	
	/**
	 * dx is measured in screen widths: -1 puts the base fully off the left edge and 0 shows it.
	 * Height leaves 44 units on top and 56.5 below. At 720 by 1280 that is 1280 - 226 = 1054
	 * pixels tall, with a 99-pixel top margin.
	 */
	private void setSwitchBaseXPosition( float dx )
	{
		PartsSet.shareMovieSwitchesBase = (RelativeLayout) appMain.findViewById( R.id.share_movie_switches_base );
    	RelativeLayout.LayoutParams llp10 = new RelativeLayout.LayoutParams(
    			RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.FILL_PARENT);
		llp10.width = (int)screenWidth;
		llp10.height = (int)screenHeight - (int)(screenWidth*100.5/320.0);
		llp10.topMargin = (int)(screenWidth*44.0/320.0);
		llp10.leftMargin = (int)(screenWidth*dx);
		PartsSet.shareMovieSwitchesBase.setLayoutParams(llp10);
	}
	
	/**
	 * Upload is enabled when either the email flag or the Facebook flag is on, and disabled only
	 * when both are off.
	 */
	private void toggleStatusChanged()
	{
		if( ! PartsSet.ShareMovieEmailOn  &&  ! PartsSet.ShareMovieFacebookOn ){
			setEnableUploadButton( false );
		}
		else{
			setEnableUploadButton( true );
		}
	}
	/**
	 * Disabling also drops the text to half alpha. A disabled view gets no OnTouchListener calls,
	 * so doUpload cannot run from it.
	 */
	private void setEnableUploadButton( boolean en  )
	{
		PartsSet.shareMovieUploadButton.setEnabled(en);
		
		if( en )
			PartsSet.shareMovieUploadButton.setTextColor(0xffffffff);
		else
			PartsSet.shareMovieUploadButton.setTextColor(0x80ffffff);
	}
	

	/**
	 * The layout is moved first. The animation then starts one width to the left, relative to the
	 * view, so the view appears to slide from where it was; with fillAfter false the layout holds
	 * the final place. Mode 1 also hides the bar and shrinks the video; mode 0 leaves them alone.
	 */
	private void showSwitches( int mode )
	{
		PartsSet.shareMovieUploadButton.setVisibility(View.VISIBLE);
		
		PartsSet.shareMovieTitle.setText( appMain.getResources().getString(R.string.share) );
		
		float basescale = 320.0f;
		float baserat = screenWidth / basescale;
		
		setSwitchBaseXPosition( 0.0f );
    	
    	TranslateAnimation tran;
    	tran = new TranslateAnimation( Animation.RELATIVE_TO_SELF, -1.0f, Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f);
    	tran.setDuration(300);
    	tran.setFillAfter(false);
    	PartsSet.shareMovieSwitchesBase.startAnimation(tran);
    	
    	if( mode == 1 ){
	    	hideBottombar();
	    	
    		shrinkVideoBase();
    	}
	}
	
	/**
	 * A negative bottom margin of 57 units pushes the bar just below the screen. The animation
	 * starts one bar height above that, where the bar was, so it appears to slide down.
	 */
	private void hideBottombar()
	{
		float basescale = 320.0f;
		float baserat = screenWidth / basescale;
		
    	RelativeLayout.LayoutParams llp3 = PartsSet.getRLLParams( 320.0f, 56.5f, 320.0f, screenWidth);
		llp3.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		llp3.bottomMargin = -(int)(57.0f*baserat);
		PartsSet.shareMovieBtmBar.setLayoutParams(llp3);

    	TranslateAnimation tran2;
    	tran2 = new TranslateAnimation( Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, -1.0f, Animation.RELATIVE_TO_SELF, 0.0f);
    	tran2.setDuration(300);
    	tran2.setFillAfter(false);
    	PartsSet.shareMovieBtmBar.startAnimation(tran2);
	}
	
	/**
	 * State 2 keeps the share title because the email list replaces the switches. Other states
	 * show the preview title. The slide starts one width to the right, where the base was before
	 * moving off. Mode 1 brings the bar back from one height below and expands the video.
	 */
	private void hideSwitches( int mode )
	{
		PartsSet.shareMovieUploadButton.setVisibility(View.INVISIBLE);
		if( switchViewState == 2 )
			PartsSet.shareMovieTitle.setText( appMain.getResources().getString(R.string.share) );
		else
			PartsSet.shareMovieTitle.setText( appMain.getResources().getString(R.string.preview) );
		
		float basescale = 320.0f;
		float baserat = screenWidth / basescale;
		
    	setSwitchBaseXPosition( -1.0f );
    	
    	TranslateAnimation tran;
    	tran = new TranslateAnimation( Animation.RELATIVE_TO_SELF, 1.0f, Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f);
    	tran.setDuration(300);
    	tran.setFillAfter(false);
    	PartsSet.shareMovieSwitchesBase.startAnimation(tran);
    	
    	if( mode == 1 ){
    		RelativeLayout.LayoutParams llp3 = PartsSet.getRLLParams( 320.0f, 56.5f, 320.0f, screenWidth);
    		llp3.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
    		llp3.bottomMargin = 0;
    		PartsSet.shareMovieBtmBar.setLayoutParams(llp3);

    		TranslateAnimation tran2;
    		tran2 = new TranslateAnimation( Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 1.0f, Animation.RELATIVE_TO_SELF, 0.0f);
    		tran2.setDuration(300);
    		tran2.setFillAfter(false);
    		PartsSet.shareMovieBtmBar.startAnimation(tran2);
    		
    		expandVideoBase();
    	}
	}
	
	/**
	 * Sets the small top-right slot first, then animates from values that make it look full
	 * screen. The scale starts at 320/78 ≈ 4.1 on both axes, and x starts at -(320 - 78 - 12)/320
	 * of the width, which is -517.5 pixels at 720 wide. The same set is started on the frame image
	 * after it is sized to 80 by 120 units.
	 */
	private void shrinkVideoBase()
	{
		float basescale = 320.0f;
		float baserat = screenWidth / basescale;
		
		layoutParamsVideoBase.rightMargin = (int)(12.0f*baserat);
		layoutParamsVideoBase.topMargin = (int)(videoFrameImageShrinkedY*baserat);
		layoutParamsVideoBase.width = (int)(videoFrameImageShrinkedW*baserat);
		layoutParamsVideoBase.height = (int)(videoFrameImageShrinkedH*baserat);
		
    	AnimationSet set = new AnimationSet( true );
    	
    	ScaleAnimation sc = new ScaleAnimation(basescale/videoFrameImageShrinkedW, 1.0f, basescale/videoFrameImageShrinkedW, 1.0f);
    	TranslateAnimation tran = new TranslateAnimation(
    			0.0f -(basescale - videoFrameImageShrinkedW - 12.0f)/basescale*screenWidth, 0.0f,
    			0.0f -(videoFrameImageShrinkedY/basescale*screenWidth), 0.0f );
    	
    	set.addAnimation(sc);
    	set.addAnimation(tran);
    	set.setDuration(300);
    	set.setFillAfter(false);
    	
    	PartsSet.shareMovieVideoBase.startAnimation(set);
    	setCapturedImagePositionSize( 0 );
    	
    	PartsSet.shareMovieFrameImage.startAnimation(set);
	}
	
	/**
	 * Restores full-screen layout, then animates from about 0.24 scale (78/320), shifted 0.75 of
	 * the width right and the slot's top offset down, so the view grows from the small slot.
	 */
	private void expandVideoBase()
	{
		float basescale = 320.0f;
		float baserat = screenWidth / basescale;
		
		layoutParamsVideoBase.rightMargin = 0;
		layoutParamsVideoBase.topMargin = 0;
		layoutParamsVideoBase.width = (int)screenWidth;
		layoutParamsVideoBase.height = (int)screenHeight;
		
    	AnimationSet set = new AnimationSet( true );
    	
    	ScaleAnimation sc = new ScaleAnimation(videoFrameImageShrinkedW/basescale, 1.0f, videoFrameImageShrinkedW/basescale, 1.0f);
    	TranslateAnimation tran = new TranslateAnimation( 0.75f*screenWidth, 0.0f, videoFrameImageShrinkedY/basescale*screenWidth, 0.0f );
    	
    	set.addAnimation(sc);
    	set.addAnimation(tran);
    	set.setDuration(300);
    	set.setFillAfter(false);

    	PartsSet.shareMovieVideoBase.startAnimation(set);
    	
    	setCapturedImagePositionSize( 1 );
    	
    	PartsSet.shareMovieFrameImage.startAnimation(set);
	}
	
	/**
	 * Mode 2 places the frame image one screen width to the right, off screen, while the email
	 * list is up.
	 */
	private void putoutCapturedImage()
	{
		setCapturedImagePositionSize( 2 );
	}
	
	/**
	 * Mode 1 gives full size centered, with height in design units equal to hscale. Mode 0 gives
	 * 80 by 120 units at the video base's top-right. Any other mode gives full size shifted one
	 * width right. At 720 by 1280, modes 1 and 2 use 320 by ~568.9 units.
	 */
	private void setCapturedImagePositionSize( int mode )
	{
		if( 1 == mode ){
			RelativeLayout.LayoutParams llp5 = PartsSet.getRLLParams( 320.0f, screenHeight*320.0f/screenWidth, 320.0f, screenWidth);
	    	llp5.addRule(RelativeLayout.CENTER_HORIZONTAL);
			llp5.addRule(RelativeLayout.CENTER_VERTICAL);
			PartsSet.shareMovieFrameImage.setLayoutParams(llp5);
		}
		else if( mode == 0 ){
			RelativeLayout.LayoutParams llp5 = PartsSet.getRLLParams( 80.0f, 120.0f, 320.0f, screenWidth);
			llp5.addRule(RelativeLayout.ALIGN_PARENT_TOP);
			llp5.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			llp5.topMargin = (int)(screenWidth*0.0);
			llp5.rightMargin = (int)(screenWidth*0.0);
			PartsSet.shareMovieFrameImage.setLayoutParams(llp5);
		}
		else{
			RelativeLayout.LayoutParams llp5 = PartsSet.getRLLParams( 320.0f, screenHeight*320.0f/screenWidth, 320.0f, screenWidth);
	    	llp5.addRule(RelativeLayout.ALIGN_PARENT_TOP);
			llp5.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
			llp5.leftMargin = (int)screenWidth;
			PartsSet.shareMovieFrameImage.setLayoutParams(llp5);
		}
	}
	
	
	private void startNativeSharing()
	{
		try {
			Tools.copyFile(new File(movieTmpPath), new File(moviePath));
		} catch (Exception e) {
			e.printStackTrace();
			return;
		}
		Uri imguri = Uri.parse( "file://" + moviePath );
		
		Intent intent = new Intent( Intent.ACTION_SEND );
		intent.addFlags( Intent.FLAG_GRANT_READ_URI_PERMISSION );
		intent.addFlags( Intent.FLAG_GRANT_WRITE_URI_PERMISSION );
		intent.setType( "video/mp4" );
		intent.putExtra( Intent.EXTRA_STREAM, imguri );
		
		appMain.startActivity(intent);

	}

	
	/**
	 * The buttons use touch listeners. DOWN shows the pressed background, CANCEL restores it, and
	 * UP restores it and runs the action. These button listeners return false, so the views' own
	 * touch handling still runs.
	 */
	private void initButtons()
    {
    	// Below API level 18 the share button is set to GONE and gets no listener.
    	if( Build.VERSION.SDK_INT >= 18 ){
	        PartsSet.shareMovieShareButton.setOnTouchListener(new View.OnTouchListener() {
	            public boolean onTouch(View v, MotionEvent event) {
	            	final int action = event.getAction();
	    			if( action == MotionEvent.ACTION_DOWN ){
	    				PartsSet.shareMovieShareButton.setBackgroundResource(R.drawable.bt_red_on);
	    				setShareButtonPadding();
	    			}else if( MotionEvent.ACTION_CANCEL == action ){
	    				PartsSet.shareMovieShareButton.setBackgroundResource(R.drawable.bt);
	    				setShareButtonPadding();
	    			}else if( MotionEvent.ACTION_UP == action ){
	    				PartsSet.shareMovieShareButton.setBackgroundResource(R.drawable.bt);
	    	        	setShareButtonPadding();
	    	        	startNativeSharing();
	    			}
	                return false;
	            }
	        });
    	}
    	else{
    		PartsSet.shareMovieShareButton.setVisibility(View.GONE);
    	}
        
        PartsSet.shareMovieSaveButton.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
            	final int action = event.getAction();
    			if( action == MotionEvent.ACTION_DOWN ){
    				PartsSet.shareMovieSaveButton.setBackgroundResource(R.drawable.bt_red_on);
    				setSaveButtonPadding();
    			}else if( MotionEvent.ACTION_CANCEL == action ){
    				PartsSet.shareMovieSaveButton.setBackgroundResource(R.drawable.bt);
    				setSaveButtonPadding();
    			}else if( MotionEvent.ACTION_UP == action ){
    				PartsSet.shareMovieSaveButton.setBackgroundResource(R.drawable.bt);
    				setSaveButtonPadding();
    		    	saveSharedMovie();
    			}
                return false;
            }
        });
        
        
    	PartsSet.shareMovieMailButton.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View vv, MotionEvent event) {
            	// The touched view is cast to ImageButton, so the pressed background is applied to
            	// the view that received the event.
            	ImageButton v = (ImageButton) vv;
            	final int action = event.getAction();
    			if( action == MotionEvent.ACTION_DOWN ){
    				v.setBackgroundResource(R.drawable.bt_red_on);
    				setMailButtonPadding();
    			}else if( MotionEvent.ACTION_CANCEL == action ){
    				v.setBackgroundResource(R.drawable.bt);
    				setMailButtonPadding();
    			}else if( MotionEvent.ACTION_UP == action ){
    				v.setBackgroundResource(R.drawable.bt);
    				setMailButtonPadding();
    				sendMail();
    			}
                return false;
            }
        });
    	
    	
    	PartsSet.shareMovieBackButton.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                final int action = event.getAction();
                if( action == MotionEvent.ACTION_DOWN ){
                	PartsSet.shareMovieBackButton.setTextColor( 0x80ffffff );
                }else if( MotionEvent.ACTION_CANCEL == action ){
                	PartsSet.shareMovieBackButton.setTextColor( 0xffffffff );
                }else if( MotionEvent.ACTION_UP == action ){
                	PartsSet.shareMovieBackButton.setTextColor( 0xffffffff );
                	backButtonPressed();
                }
                return false;
            }
        });
    	
    	
    	PartsSet.shareMovieUploadButton.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                final int action = event.getAction();
                if( action == MotionEvent.ACTION_DOWN ){
                	PartsSet.shareMovieUploadButton.setTextColor( 0x80ffffff );
                }else if( MotionEvent.ACTION_CANCEL == action ){
                	PartsSet.shareMovieUploadButton.setTextColor( 0xffffffff );
                }else if( MotionEvent.ACTION_UP == action ){
                	PartsSet.shareMovieUploadButton.setTextColor( 0xffffffff );
                	doUpload();
                }
                return false;
            }
        });

    	
    	// switches //
    	
    	PartsSet.shareMovieToggleFacebook.setOnCheckedChangeListener( new CompoundButton.OnCheckedChangeListener(){
   			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
   				PartsSet.ShareMovieFacebookOn = isChecked;
   				PartsSet.updateShareMovieSettings(thisAsSender);
   				
   				toggleStatusChanged();
   			}
    		
    	});
    	
    	// the toggle swallows touches until Facebook is valid; releasing it opens the setting
    	PartsSet.shareMovieToggleFacebook.setOnTouchListener( new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
				boolean ret = true;
                // A consumed event never reaches the toggle's own click handling, so isChecked and
                // the change listener stay untouched while invalid.
                if( PartsSet.ShareMovieFacebookValid )
                	ret = false;
                else if( MotionEvent.ACTION_UP == event.getAction() ){
                	gotoFacebookSetting();
                }
                return ret;
            }
        });
    	
    	PartsSet.shareMovieSettingFacebook.setOnTouchListener( new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                final int action = event.getAction();
                // The empty DOWN branch means only a release opens the Facebook setting.
                if( action == MotionEvent.ACTION_DOWN ){
                }else if( MotionEvent.ACTION_UP == action ){
                	gotoFacebookSetting();
                }
                return false;
            }
        });
    }
	

	/**
	 * The cast holds because EditText's default Editable factory produces a
	 * SpannableStringBuilder. The description gets a space and a fixed link appended. It is sent
	 * with request code 510, which onActivityResult here does not handle.
	 */
	private void sendMail()
	{
		SpannableStringBuilder sb = (SpannableStringBuilder) PartsSet.shareMovieDescription.getText();
		String descstr = sb.toString();
		
		String url = "http://download.example/ZB_DL";
		descstr += (" " + url );
		
		Intent mailIntent = new Intent( Intent.ACTION_SEND );
		mailIntent.setType("video/*");
		mailIntent.putExtra( Intent.EXTRA_SUBJECT, "VampireBooth" );
		mailIntent.putExtra( Intent.EXTRA_STREAM, Uri.parse("file://" + movieTmpPath ) );
		mailIntent.putExtra( Intent.EXTRA_TEXT, descstr );

		appMain.startActivityForResult(mailIntent, 510 );
	}
	
	
	/**
	 * The state is set to 2 before hideSwitches because that method reads it to keep the share
	 * title. The overlay is built next, then the frame image moves off screen.
	 */
	private void gotoEmailSetting()
	{
		switchViewState = 2;
		hideSwitches(0);
		buildEmailSetting();
		putoutCapturedImage();
	}
	
	
	/**
	 * State 0 hands control back to the host. State 1 returns to preview, and shareCompleted is
	 * consumed once to show the exchanger. State 2 returns to the switches, with shrinkVideoBase
	 * replaying the small-frame animation.
	 */
	private void backButtonPressed()
	{
		if( switchViewState==0 ){
			appMain.swtShareMovieToDisp();
    	}
    	else if( 1 == switchViewState ){
    		switchViewState = 0;
    		hideSwitches(1);
    		
    		if( PartsSet.shareCompleted ){
    			PartsSet.shareCompleted = false;
    		
	    		appMain.showExchangerFullScreen();
    		}
    	}
    	else if( 2 == switchViewState ){
    		switchViewState = 1;
    		showSwitches(0);
    		hideEmailSetting();
    		
    		shrinkVideoBase();
    		
    		emailSettingOn = false;
    		
    		toggleStatusChanged();
    	}
	}
	
	
	// for Email address

	public void selectFromContacts(){
        // The picked contact comes back through onActivityResult under request code 509.
        Intent intent = new Intent( Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI );
    	appMain.startActivityForResult(intent, 509 );
	}

	public void inputNewAddressYourself()
	{
		// The dialog writes into rtnArray. The dismiss listener adds slot 0 only when it is
		// non-null and non-empty.
		NewAddressDialog nadlg = new NewAddressDialog( appMain, rtnArray );
		nadlg.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				String add_address = rtnArray[0];
				if( add_address != null  &&  ! add_address.equalsIgnoreCase("") )
					addAddress( add_address );
				
			}
		});
    	nadlg.show();
	}

	/**
	 * Duplicates are skipped without regard to case. With "alpha,beta", adding "ALPHA" changes
	 * nothing. An empty string splits to one empty element, so the first address is appended
	 * without a leading comma. The list is redrawn and persisted only when something was added.
	 */
	private void addAddress( String newone )
    {
    	String[] addresses = PartsSet.ShareMovieEmailAddresses.split(",");
    	boolean found = false;
    	for( int i=0; i<addresses.length; i++ ) {
    		if( newone.equalsIgnoreCase( addresses[i] ) ){
    			found = true;
    			break;
    		}
    	}
    	
    	if( ! found ){
        	if( PartsSet.ShareMovieEmailAddresses.equalsIgnoreCase("") )
        		PartsSet.ShareMovieEmailAddresses += newone;
        	else
        		PartsSet.ShareMovieEmailAddresses += ( "," + newone );
			
			updateAddressesList();
			PartsSet.updateShareMovieSettings( thisAsSender );
		}
    }

	/**
	 * Does nothing when index is past the end. Otherwise it rejoins the array with commas into the
	 * shared string: replacing index 1 of "alpha,beta,gamma" with "delta" gives
	 * "alpha,delta,gamma".
	 */
	private void replaceAddress( int index, String newname )
    {
    	String[] addresses = PartsSet.ShareMovieEmailAddresses.split(",");
    	if( addresses.length > index ){
			addresses[index] = newname;
			
			updateAddressesList();
			PartsSet.updateShareMovieSettings( thisAsSender );
        	
        	PartsSet.ShareMovieEmailAddresses = "";
        	
        	for( int i=0; i<addresses.length; i++ ){
				PartsSet.ShareMovieEmailAddresses += addresses[i];
				if( i < addresses.length - 1 )
					PartsSet.ShareMovieEmailAddresses += ",";
			}
        	
        	updateAddressesList();
			PartsSet.updateShareMovieSettings( thisAsSender );
    	}
    }


	private boolean somethingUploading(){
		return ( facebookUploading || youtubeUploading );
	}
	
	/**
	 * Shows the toast only while an upload flag is set, and only once per instance.
	 */
	private void checkAndShowUploadDialog(){
		if( somethingUploading() ){
			if( ! uploadingDialogOn ){
				uploadingDialogOn = true;
				appMain.showToast( "uploading..." );
			}
		}
	}
	
	/**
	 * Runs only when no upload flag is set. Posting defers backButtonPressed until the current
	 * call returns. The shareCompleted flag then makes state 1 open the exchanger after going back
	 * to preview.
	 */
	private void checkAndDismissUploadDialog(){
		if( ! somethingUploading() ){
			mHandler.post( new Runnable(){
		        public void run() {
		        	PartsSet.shareCompleted = true;
		            backButtonPressed();
		        }
		    });
		}
	}
	private void dismissUploadDialog(){
	}
	

	/**
	 * The media scan sits inside the same try as the copy, so a failure in either leaves
	 * sharedMovieSaved false and skips dialog 416.
	 */
	private void saveSharedMovie()
	{
		try {
			Tools.copyFile(new File(movieTmpPath), new File(moviePath));
			Tools.mediaScan2( thisAsSender, moviePath, "video/mp4" );
			sharedMovieSaved = true;
		} catch (Exception e) {
			e.printStackTrace();
			return;
		}
		appMain.showDialog( 416 );
	}
	
	/**
	 * Works on a local copy of the saved flag. A failed copy returns before writing it back, so
	 * sharedMovieSaved stays false and the next attempt copies again. With Facebook off, only the
	 * flag is rewritten unchanged.
	 */
	private void doUpload()
	{
		boolean moviesaved = sharedMovieSaved;
		
		SpannableStringBuilder sb = (SpannableStringBuilder) PartsSet.shareMovieDescription.getText();
		String descstr = sb.toString();
		
		if( PartsSet.ShareMovieFacebookOn ){
			if( ! moviesaved ){
				try {
					Tools.copyFile(new File(movieTmpPath), new File(moviePath));
					moviesaved = true;
				} catch (Exception e) {
					// Nothing is uploaded without the saved movie.
					e.printStackTrace();
					return;
				}
			}
    		// Without an opened session, stage 1 is requested, so onFbSessionOpened continues
    		// straight into the upload.
    		if( ! fbAuthed )
    			checkFacebook(1);
    		else{
    			doUploadFacebook( descstr );
			}
		}
		sharedMovieSaved = moviesaved;
	}

	
	private void checkYoutube()
	{
	}
	
	private void gotoYoutubeSetting()
	{
	}
 
	/**
	 * Inflated without a parent, then added to the share_movie root. The overlay is sized like the
	 * switches base: below the 44-unit top bar and 100.5 units shorter than the screen.
	 */
	private void buildEmailSetting()
	{
	    // mail addresses base
		PartsSet.mailAddressesBase = (RelativeLayout) appMain.getLayoutInflater().inflate( R.layout.mail_addresses, null );
		
    	RelativeLayout layout = (RelativeLayout) appMain.findViewById(R.id.share_movie);
		layout.addView(PartsSet.mailAddressesBase);
		
		RelativeLayout.LayoutParams rlp0 = new RelativeLayout.LayoutParams(
				(int)screenWidth, (int)(screenHeight-screenWidth*100.5f/320.0f) );
		rlp0.topMargin = (int)(screenWidth*44.0f/320.0f);
		PartsSet.mailAddressesBase.setLayoutParams(rlp0);
		
		Tools.setBackgroundToRelativeLayoutVertLong( appMain, screenHeight, PartsSet.mailAddressesBase );
		
		// Add button
		PartsSet.mailAddressesAddButton = (Button)appMain.findViewById( R.id.mail_addresses_add_button );
		PartsSet.mailAddressesAddButton.setBackgroundResource(R.drawable.bt_address_add_base);
		PartsSet.mailAddressesAddButton.setText( appMain.getResources().getString(R.string.add_new_email_address) );

    	RelativeLayout.LayoutParams llp = PartsSet.getRLLParams( 240.0f, 48.0f, 320.0f, screenWidth);
    	llp.addRule(RelativeLayout.CENTER_HORIZONTAL);
    	llp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		// 0.15625 of the width is 50 design units below the overlay's top.
		llp.topMargin = (int)(0.15625f*screenWidth);
    	PartsSet.mailAddressesAddButton.setLayoutParams(llp);
		
		PartsSet.mailAddressesAddButton.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
            	final int action = event.getAction();
    			if( action == MotionEvent.ACTION_DOWN ){
    			}else if( MotionEvent.ACTION_UP == action ){
    				inputNewAddressYourself();
    			}
                return false;
            }
        });
		
		// addresses
		updateAddressesList();
		
		showEmailSetting();
		
		emailSettingOn = true;
	}
	
	/**
	 * split yields one empty element for an empty string, hence the special case. "" counts 0,
	 * "alpha" counts 1, and "alpha,beta" counts 2.
	 */
	private void checkEmailAddressNum()
	{
		String[] addresses = PartsSet.ShareMovieEmailAddresses.split(",");
		registeredEmailAddressNum = addresses.length;
		if( registeredEmailAddressNum == 1  &&  addresses[0].equalsIgnoreCase("") )
			registeredEmailAddressNum = 0;
		if( registeredEmailAddressNum > 0 )
			emailGotAddresses = true;
		else
			emailGotAddresses = false;
	}
	
	/**
	 * The scroll area is 240 units wide, 40 units from the left, and 134 units down. Its height is
	 * the screen minus 191 units. Each row is an address-colored ImageButton with a TextView of
	 * the same 240 by 44 units on top.
	 */
	private void updateAddressesList(){
    	float h0 = 44.0f;
    	float w0 = 240.0f;
    	
    	PartsSet.mailAddressesListBase = (ScrollView) PartsSet.mailAddressesBase.findViewById( R.id.mail_addresses_list_base );

    	RelativeLayout.LayoutParams rlp0 = new RelativeLayout.LayoutParams(
				(int)(0.75f*screenWidth), (int)screenHeight-(int)(screenWidth*191.0f/320.0f) );
		rlp0.leftMargin = (int)((320.0f-w0)*0.5f/320.0f*screenWidth);
		rlp0.topMargin = (int)(screenWidth*(134.0f)/320.0f);
		PartsSet.mailAddressesListBase.setLayoutParams(rlp0);
		
    	Log.e("ADDRESSES = ", "addresses = " + PartsSet.ShareMovieEmailAddresses );
        String[] addresses = PartsSet.ShareMovieEmailAddresses.split(",");
        Log.e("ADDRESSES", "num = " + addresses.length + " string : " + PartsSet.ShareMovieEmailAddresses );
        
        LinearLayout ll = (LinearLayout)PartsSet.mailAddressesBase.findViewById( R.id.mail_addresses_list_ll );
        
		// Clearing first keeps repeated calls from stacking duplicate rows.
		ll.removeAllViews();
		for( int i=0; i<addresses.length; i++ ){
			RelativeLayout rl = new RelativeLayout(appMain);
			RelativeLayout.LayoutParams rllr = new RelativeLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			rl.setLayoutParams(rllr);
	
			ImageButton iv = new ImageButton(appMain);
			iv.setBackgroundResource(R.drawable.bt_address_base);
			
			rl.addView( iv );
			
			RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
					(int)(w0/320.0f*screenWidth), (int)(h0/320.0f*screenWidth)
					);
			iv.setLayoutParams(lp);
			
			// The tag carries the row index to the listener. The TextView on top is not clickable,
			// so the touch falls through to the button underneath.
			iv.setTag(i);
			iv.setEnabled(true);
			iv.setOnTouchListener(new View.OnTouchListener() {
	            public boolean onTouch(View v, MotionEvent event) {
	            	if( event.getAction() == MotionEvent.ACTION_UP )
	            		addressTouched((Integer)v.getTag());
	                return false;
	            }
	        });
			
			Log.e("adding", "index : " + i + " name : " + addresses[i] );
			
			TextView tv = new TextView(appMain);
			tv.setTextColor(0xff000000);
			tv.setText(addresses[i]);
			rl.addView(tv);
			
			RelativeLayout.LayoutParams llp1 = new RelativeLayout.LayoutParams(
					(int)(w0/320.0f*screenWidth), (int)(h0/320.0f*screenWidth)
					);
			tv.setLayoutParams(llp1);
			tv.setGravity(Gravity.CENTER);
			
			ll.addView( rl );
		}
		
		// Refreshes the count after every rebuild, since add and replace both go through here.
		checkEmailAddressNum();
	}
	
	/**
	 * Seeds rtnArray with the current address before opening the dialog. On dismiss, a non-empty
	 * result replaces the row saved in replaceAddressIndex.
	 */
	private void addressTouched( Integer index )
	{
		replaceAddressIndex = index.intValue();
		Log.e( "SHARE PHOTO", "address touched at " + replaceAddressIndex );
		
		String[] addresses = PartsSet.ShareMovieEmailAddresses.split(",");
		
		if( addresses[index] != null )
			rtnArray[0] = new String( addresses[index] );
		NewAddressDialog nadlg = new NewAddressDialog( appMain, rtnArray );
		nadlg.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				String add_address = rtnArray[0];
				if( add_address != null  &&  ! add_address.equalsIgnoreCase("") )
					replaceAddress( replaceAddressIndex, add_address );
				
			}
		});
    	nadlg.show();
	}
	
	
	/**
	 * Slides in from one full screen width to the right, in absolute pixels. It is skipped when no
	 * overlay exists.
	 */
	private void showEmailSetting(){
		if( PartsSet.mailAddressesBase != null ){
	    	TranslateAnimation tran = new TranslateAnimation( screenWidth, 0.0f, 0.0f, 0.0f );
	    	tran.setDuration(300);
	    	tran.setFillAfter(false);
	    	PartsSet.mailAddressesBase.startAnimation(tran);
		}
	}

	private void hideEmailSetting(){
	}
	
	/**
	 * Clears backgrounds, rows and button text, then removes the overlay from the root. Nulling
	 * the field makes repeat calls, and later showEmailSetting calls, do nothing.
	 */
	private void destroyEmailSetting()
	{
		if( PartsSet.mailAddressesBase != null ){
			PartsSet.mailAddressesBase.setBackgroundResource(0);
			
	        LinearLayout ll = (LinearLayout)PartsSet.mailAddressesBase.findViewById( R.id.mail_addresses_list_ll );
			ll.removeAllViews();
			
			PartsSet.mailAddressesAddButton.setBackgroundResource(0);
			PartsSet.mailAddressesAddButton.setText(null);
			
	    	RelativeLayout layout = (RelativeLayout) appMain.findViewById(R.id.share_movie);
			layout.removeView(PartsSet.mailAddressesBase);
			PartsSet.mailAddressesBase = null;
		}
	}
	
	
	/**
	 * Handles only a successful contact pick (509). The managed cursor's lifetime is tied to the
	 * activity. The email cursor is opened here and closed here, and only its first email is kept.
	 */
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		if( requestCode == 509 && resultCode == appMain.RESULT_OK ){
        	Cursor c = appMain.managedQuery(data.getData(), null, null, null, null);

            if (c.moveToFirst()) {
                String contactId = c.getString(c.getColumnIndex(ContactsContract.Contacts._ID));
                Cursor emails = appMain.getContentResolver().query(
                        ContactsContract.CommonDataKinds.Email.CONTENT_URI,
                        null,
                        ContactsContract.CommonDataKinds.Email.CONTACT_ID + "=?",
                        new String[]{ contactId },
                        null
                );

                if (emails.moveToFirst()) {
                    String emailaddress = emails.getString(emails.getColumnIndex(ContactsContract.CommonDataKinds.Email.DATA));
                    
                    // added on the next onResume
                    addAddressRequest = true;
                    addAddressSaved = emailaddress;
                }
                emails.close();
            }	
		}
	}
	
	
	private void enableToggleYoutube()
	{
		// Marks the option valid and persists it without touching the on flag.
		PartsSet.ShareMovieYoutubeValid = true;
		PartsSet.updateShareMovieSettings(thisAsSender);
	}
	private void disableToggleYoutube()
	{
		PartsSet.ShareMovieYoutubeValid = false;
		PartsSet.ShareMovieYoutubeOn = false;
		PartsSet.shareMovieToggleYoutube.setChecked(false);
		PartsSet.updateShareMovieSettings(thisAsSender);
	}

	
	private void checkFacebook( int stage )
	{
	}
	
	
	/**
	 * A failed session turns the Facebook option off and persists that, which may disable the
	 * upload button.
	 */
	private void onFbSessionFailed()
	{
		Log.e("SHARE VIDEO", "onFbSession Failed");
		disableToggleFacebook();
	}
	
	
	
	/**
	 * The session is marked usable first. A pending upload request (stage 1) then continues with
	 * the description's current text.
	 */
	private void onFbSessionOpened()
	{
		Log.e("SHARE VIDEO", "onFbSession Opened");
		enableToggleFacebook();
		fbAuthed = true;
		
		if( fbCheckStage == 0 ){
		}
		else if( fbCheckStage == 1 ){
			doUploadFacebook( ((SpannableStringBuilder) PartsSet.shareMovieDescription.getText()).toString() );
		}
	}
	
	private void gotoFacebookSetting()
	{
		// Stage 0 asks for a session check that does not upload afterwards.
		checkFacebook(0);
	}
	
	
	/**
	 * If the toggle was unchecked, setChecked fires the change listener, which also persists and
	 * updates the button. The explicit calls here still apply when it was already checked.
	 */
	private void enableToggleFacebook()
	{
		PartsSet.ShareMovieFacebookValid = true;
		PartsSet.ShareMovieFacebookOn = true;
		PartsSet.shareMovieToggleFacebook.setChecked(true);
		PartsSet.updateShareMovieSettings(thisAsSender);
		
		toggleStatusChanged();
	}
	private void disableToggleFacebook()
	{
		PartsSet.ShareMovieFacebookValid = false;
		PartsSet.ShareMovieFacebookOn = false;
		PartsSet.shareMovieToggleFacebook.setChecked(false);
		PartsSet.updateShareMovieSettings(thisAsSender);
		
		toggleStatusChanged();
	}

	/**
	 * The description argument is not read here. The call only raises the upload flag and triggers
	 * the one-time toast.
	 */
	private void doUploadFacebook( String descstr )
	{
		facebookUploading = true;
		checkAndShowUploadDialog();
	}
	

	
	/**
	 * Bound at call time to a loaded native library. Calling it while no loaded library provides
	 * it throws UnsatisfiedLinkError, and nothing in this class calls it.
	 */
	public static native void nativeOpenVideoFile( String infile, String outfile );
	

}
