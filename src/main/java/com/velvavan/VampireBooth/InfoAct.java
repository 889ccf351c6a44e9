/*
 * Builds and drives an information screen inside the host activity. It inflates R.layout.info,
 * scales every view from a 320-unit-wide reference layout to the real screen width, and wires
 * touch handlers for a back button, two social-link buttons and three related-app icons.
 * Construction runs onCreate, which reads the display size and calls onResume; onResume frees
 * other screens' bitmaps and then runs initview followed by initButtons. That order matters
 * because initButtons attaches listeners to views that initview stores in PartsSet's shared static
 * fields. Install flags held in PartsSet decide each icon's overlay in updateIconView and, at tap
 * time, whether an icon launches an installed app, shows a dialog or opens a store page.
 */
package com.velvavan.VampireBooth;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.view.Display;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnTouchListener;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;
import android.widget.TextView;

/**
 * Not an Activity itself: it borrows the host AppMain for setContentView, findViewById, showDialog
 * and startActivity, so every view it touches belongs to whatever layout the host currently shows.
 */
public  class InfoAct {
	/**
	 * Host activity that owns the window; all view lookups and intent launches go through it.
	 */
	AppMain appMain		=null;
	/**
	 * The same host object viewed as a Context, set once in the constructor.
	 */
	Context ctxt		=null;
	/**
	 * Set by updateIconView to record whether the matching app was detected on the last icon
	 * refresh; the two flags below follow the same rule.
	 */
	private boolean aa_exists = false;				/*	Alien Avatar	*/
	private boolean hb_exists = false;				/*	Haunted Booth 	*/
	private boolean zb_exists = false;				/*	Zombie Booth	*/
	/**
	 * Real display size in pixels, read in onCreate; screenWidth divided by 320 gives the scale
	 * factor used for every margin and size on this screen.
	 */
	float screenWidth;
	float screenHeight;
	int bmpWidth;
	int bmpHeight;
	
	/**
	 * Building the object immediately inflates and lays out the screen, so the host must already
	 * be able to show content when it constructs this.
	 */
	public InfoAct(AppMain p) {
		appMain = p;
		ctxt = (Context) p;
		onCreate();
	}

	/* **************** ****************** ****************** ****************** ******************
     *	Show protocol methods. ******************
     */
	public	void onCreate()							{
        // Marks this screen as current in the shared PartsSet state before the layout is swapped
        // in.
        PartsSet.currIntent	= 19;
        // Must run before initview, because every findViewById there resolves against this layout;
        // if it ran later, the lookups would return null.
        appMain.setContentView(R.layout.info);

        // Get Display Size.
 		Display d = appMain.getWindowManager().getDefaultDisplay();
 		// Read here, before onResume, so initview and updateIconView see the current size; a
 		// reload picks up a changed size too.
 		screenWidth = d.getWidth();
 		screenHeight = d.getHeight();

		onResume();
	}
	/**
	 * Repeats the whole setup: re-inflates the layout, re-reads the display, re-stores the views
	 * in PartsSet and attaches fresh listeners.
	 */
	public	void reload() {
		onCreate();
	}
	private void onPause()	{
	}
    private void onResume() {
		// Drops bitmaps and the gallery list that other screens keep in PartsSet before this
		// screen loads its own images, then asks the VM to collect the freed memory; System.gc is
		// only a request.
		PartsSet.releaseStartActBmps();
		PartsSet.releaseGalleryListView();
		System.gc();
	    // initview must precede initButtons: the listeners are set on the PartsSet view fields
	    // that initview fills in.
	    initview();
	    initButtons();
	}

    /* **************** ****************** ****************** ****************** ******************
     *	Local methods.
     */
	/*   UIの基本設定   */
	private void initview(){
		// Layouts are designed for a 320-unit-wide screen; baserat converts reference units to
		// pixels, e.g. a 480 px wide screen gives 1.5, so 50 units become 75 px.
		float basescale = 320;
		float baserat = screenWidth / basescale;
		// Stores the views in PartsSet's static fields, so they are shared with the rest of the
		// app and replaced on each reload.
		PartsSet.infoTopbar=(RelativeLayout)appMain.findViewById(R.id.infoview_topbar);
		PartsSet.infoHBBasei = (RelativeLayout)appMain.findViewById(R.id.infoview_hb_base);
		PartsSet.infoAABasei = (RelativeLayout)appMain.findViewById(R.id.infoview_aa_base);
		PartsSet.infoZBBasei = (RelativeLayout)appMain.findViewById(R.id.infoview_zb_base);
		// Top bar
		Tools.setBackgroundToRelativeLayoutVertLong(appMain, screenHeight, R.id.info);
		// Header background drawn at 50 reference units tall, matching the top bar height set
		// below.
		Tools.setBackgroundToRelativeLayoutVertLong(PartsSet.commonTopbarBmp, R.drawable.header_bg, 
													appMain, 50*baserat, R.id.infoview_topbar);
		PartsSet.infoTopbarLogo=(ImageView)appMain.findViewById(R.id.infoview_topbar_logo);
		PartsSet.infoTopbarLogo.setImageResource(R.drawable.logo);
		// Back Button
		PartsSet.infoBackBtn=(Button)appMain.findViewById(R.id.infoview_back);
		PartsSet.infoBackBtn.setBackgroundResource(R.drawable.bt_back);
		// Buttons
		PartsSet.infoFacebookBtn		= (ImageButton)appMain.findViewById(R.id.infoview_facebook_btn);
		PartsSet.infoFacebookBtn.setBackgroundResource(R.drawable.bt);
		PartsSet.infoFacebookBtn.setImageResource(R.drawable.facebook);
		PartsSet.infoTwitterBtn		= (ImageButton)appMain.findViewById(R.id.infoview_twitter_btn);
		PartsSet.infoTwitterBtn.setBackgroundResource(R.drawable.bt);
		PartsSet.infoTwitterBtn.setImageResource(R.drawable.twitter);
		PartsSet.infoCreditsBase	= (RelativeLayout)	appMain.findViewById(R.id.infoview_credit_base);
		PartsSet.infoCreditsBase.setBackgroundResource(R.drawable.bg_message);

		PartsSet.infoAlsoBy	= (TextView)	appMain.findViewById(R.id.infoview_also_by);
		PartsSet.infoAlsoBy.setText("Also by Example Studio");

		PartsSet.infoHBBtni		= (ImageView)appMain.findViewById(R.id.infoview_hb_btn);
		PartsSet.infoHBBtni.setImageResource(R.drawable.icon_hb_start);
		PartsSet.infoAABtni		= (ImageView)appMain.findViewById(R.id.infoview_aa_btn);
		PartsSet.infoAABtni.setImageResource(R.drawable.icon_aa_start);
		PartsSet.infoZBBtni		= (ImageView)appMain.findViewById(R.id.infoview_zb_btn);
		PartsSet.infoZBBtni.setImageResource(R.drawable.icon_zb_start);
		PartsSet.infoHBOverlayi	= (ImageView)appMain.findViewById(R.id.infoview_hb_ovly);
		PartsSet.infoAAOverlayi	= (ImageView)appMain.findViewById(R.id.infoview_aa_ovly);
		PartsSet.infoZBOverlayi	= (ImageView)appMain.findViewById(R.id.infoview_zb_ovly);
		// Refreshes the PartsSet install flags that updateIconView reads at the end of this
		// method; it has to run before that call.
		PartsSet.checkInstallationsNoCount(appMain);
		// Top bar
		LayoutParams lptopbar = new RelativeLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
		lptopbar.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		lptopbar.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		lptopbar.width=(int)screenWidth;
		lptopbar.height=(int)(50*baserat);
		PartsSet.infoTopbar.setLayoutParams(lptopbar);
		// Buttons and Forms.
		// Back Button
		LayoutParams lpback = PartsSet.getRLLParams(50, 30, basescale, screenWidth);
		lpback.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		lpback.addRule(RelativeLayout.CENTER_VERTICAL);
		lpback.leftMargin=(int)(4*baserat);
		PartsSet.infoBackBtn.setLayoutParams(lpback);
		PartsSet.infoBackBtn.setGravity(Gravity.CENTER);
		// Dims the label to half-transparent white while pressed and restores opaque white on
		// release or cancel; only a release dismisses the screen through the host.
		PartsSet.infoBackBtn.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
			    int action = event.getAction();
				Button b = (Button)v;
			    if (action == MotionEvent.ACTION_DOWN) {
			    	b.setTextColor(0x80FFFFFF);
			    } else if (action == MotionEvent.ACTION_CANCEL){
			    	b.setTextColor(0xFFFFFFFF);
				} else if (action == MotionEvent.ACTION_UP) {
					b.setTextColor(0xFFFFFFFF);
					appMain.dismissInfo();
				}
				// Returning false leaves the event to the Button's own handling, which as a
				// clickable view keeps receiving the rest of the gesture, so the UP branch is
				// reached.
				return false;
			}
		});
		// Logo
		LayoutParams lplogo = PartsSet.getRLLParams(
				185.45454f,//185.45454
				36,//36 
				basescale, screenWidth);
		// Logo keeps its 185.45454 by 36 reference size and is centred both ways inside the top
		// bar.
		lplogo.addRule(RelativeLayout.CENTER_HORIZONTAL);
		lplogo.addRule(RelativeLayout.CENTER_VERTICAL);
		PartsSet.infoTopbarLogo.setLayoutParams(lplogo);
		// My info
		float fb_tmar = 72;	float tw_tmar = 138;
		float cr_tmar = 240;
		float al_tmar = 430;
		// Buttons
		float sizew = 220;
		// Keeps the button art's 220:56 aspect ratio: with sizew 220 the height is 56 units, and
		// changing sizew scales the height with it.
		float sizeh = sizew / 220.0f * 56.0f;
		LayoutParams lpfb = PartsSet.getRLLParams(sizew, sizeh, basescale, screenWidth);
		lpfb.addRule(RelativeLayout.CENTER_HORIZONTAL);
		lpfb.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		lpfb.topMargin=(int)(fb_tmar * baserat);
		PartsSet.infoFacebookBtn.setLayoutParams(lpfb);
		PartsSet.infoFacebookBtn.setScaleType(ScaleType.FIT_CENTER);
		// 12 units of vertical padding shrink the FIT_CENTER icon inside the button background;
		// the touch handlers reapply the same value after each background change.
		PartsSet.infoFacebookBtn.setPadding(0, (int)(12*baserat), 0, (int)(12*baserat));
		LayoutParams lptw = PartsSet.getRLLParams(sizew, sizeh, basescale, screenWidth);
		lptw.addRule(RelativeLayout.CENTER_HORIZONTAL);
		lptw.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		lptw.topMargin=(int)(tw_tmar * baserat);
		PartsSet.infoTwitterBtn.setLayoutParams(lptw);
		PartsSet.infoTwitterBtn.setScaleType(ScaleType.FIT_CENTER);
		PartsSet.infoTwitterBtn.setPadding(0, (int)(12*baserat), 0, (int)(12*baserat));

		// Credits panel is 302 by 177 reference units, leaving 9 units on each side of a 320-unit
		// screen when centred.
		LayoutParams lpcr = PartsSet.getRLLParams(302, 177, basescale, screenWidth);
		lpcr.addRule(RelativeLayout.CENTER_HORIZONTAL);
		lpcr.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		lpcr.topMargin=(int)(cr_tmar * baserat);
		PartsSet.infoCreditsBase.setLayoutParams(lpcr);
		int creditpad0 = (int)(24*baserat);
		int creditpad1 = (int)( 4*baserat);
		int creditpad2 = (int)(24*baserat);
		// setPadding takes left, top, right, bottom, so the panel gets 24 units on the sides and 4
		// units top and bottom; creditpad0 and creditpad2 happen to be equal.
		PartsSet.infoCreditsBase.setPadding(creditpad2, creditpad1, creditpad0, creditpad1);

		TextView tv_credit =  	(TextView)appMain.findViewById(R.id.infoview_credit_credit);
		TextView tv_director = 	(TextView)appMain.findViewById(R.id.infoview_credit_director);
		TextView tv_designer = 	(TextView)appMain.findViewById(R.id.infoview_credit_designer);
		TextView tv_programmer =(TextView)appMain.findViewById(R.id.infoview_credit_programmer);
		TextView tv_ken1 =		(TextView)appMain.findViewById(R.id.infoview_credit_ken1);
		TextView tv_ken2 =		(TextView)appMain.findViewById(R.id.infoview_credit_ken2);
		TextView tv_terr1 =		(TextView)appMain.findViewById(R.id.infoview_credit_terr1);
		TextView tv_terr2 =		(TextView)appMain.findViewById(R.id.infoview_credit_terr2);

		// The heading and name lines are opaque white; the three role labels use a partly
		// transparent white (alpha A0) to set them apart.
		tv_credit.setTextColor(0xFFFFFFFF);
		tv_director.setTextColor(0xA0FFFFFF);
		tv_designer.setTextColor(0xA0FFFFFF);
		tv_programmer.setTextColor(0xA0FFFFFF);
		tv_ken1.setTextColor(0xFFFFFFFF);
		tv_ken2.setTextColor(0xFFFFFFFF);
		tv_terr1.setTextColor(0xFFFFFFFF);
		tv_terr2.setTextColor(0xFFFFFFFF);
		tv_credit.setTypeface(Typeface.SANS_SERIF, Typeface.BOLD);
		tv_director.setTypeface(Typeface.SANS_SERIF, Typeface.NORMAL);
		tv_designer.setTypeface(Typeface.SANS_SERIF, Typeface.NORMAL);
		tv_programmer.setTypeface(Typeface.SANS_SERIF, Typeface.NORMAL);
		tv_ken1.setTypeface(Typeface.SANS_SERIF, Typeface.NORMAL);
		tv_ken2.setTypeface(Typeface.SANS_SERIF, Typeface.NORMAL);
		tv_terr1.setTypeface(Typeface.SANS_SERIF, Typeface.NORMAL);
		tv_terr2.setTypeface(Typeface.SANS_SERIF, Typeface.NORMAL);
		// setTextSize with one argument uses scaled-pixel units, so these sizes follow the user's
		// font setting instead of baserat.
		float tsizel = 18;	float tsizem = 15;
		tv_credit.setTextSize(tsizel);
		tv_director.setTextSize(tsizem);
		tv_designer.setTextSize(tsizem);
		tv_programmer.setTextSize(tsizem);
		tv_ken1.setTextSize(tsizem);
		tv_ken2.setTextSize(tsizem);
		tv_terr1.setTextSize(tsizem);
		tv_terr2.setTextSize(tsizem);
		tv_credit.setText("Credits");
		tv_director.setText("Director");
		tv_designer.setText("Designer");
		tv_programmer.setText("Programmer");
		tv_ken1.setText("Sam Rivers");
		tv_ken2.setText("Sam Rivers");
		tv_terr1.setText("Lee Harper");
		tv_terr2.setText("Lee Harper");
		RelativeLayout.LayoutParams lp_credit = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		RelativeLayout.LayoutParams lp_director = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		RelativeLayout.LayoutParams lp_designer = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		RelativeLayout.LayoutParams lp_programmer = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		RelativeLayout.LayoutParams lp_ken1 = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		RelativeLayout.LayoutParams lp_ken2 = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		RelativeLayout.LayoutParams lp_terr1 = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		RelativeLayout.LayoutParams lp_terr2 = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		// Heading is centred at the top of the panel; role labels sit in a left column at 28, 82
		// and 120 units down.
		lp_credit.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		lp_credit.addRule(RelativeLayout.CENTER_HORIZONTAL);
		tv_credit.setLayoutParams(lp_credit);
		lp_director.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		lp_director.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		lp_director.topMargin=(int)(28 * baserat);
		tv_director.setLayoutParams(lp_director);
		lp_designer.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		lp_designer.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		lp_designer.topMargin=(int)(82 * baserat);
		tv_designer.setLayoutParams(lp_designer);
		lp_programmer.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		lp_programmer.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		lp_programmer.topMargin=(int)(120 * baserat);
		tv_programmer.setLayoutParams(lp_programmer);
		lp_ken1.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		lp_ken1.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		lp_ken2.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		lp_ken2.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		lp_terr1.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		lp_terr1.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		lp_terr2.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		lp_terr2.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		// Name column starts 115 units from the left padding edge; each name copies the top margin
		// of its role row, e.g. at baserat 1.5 the first row sits 42 px down and 172 px across.
		lp_ken1.leftMargin=(int)(115 * baserat);
		lp_ken1.topMargin=lp_director.topMargin;
		tv_ken1.setLayoutParams(lp_ken1);
		lp_terr1.leftMargin=lp_ken1.leftMargin;
		// The second name under the first role is stacked 21 units lower in the same column, e.g.
		// 42 + 31 = 73 px at baserat 1.5.
		lp_terr1.topMargin=lp_ken1.topMargin + (int)(21 * baserat);
		tv_terr1.setLayoutParams(lp_terr1);
		lp_ken2.leftMargin=lp_ken1.leftMargin;
		lp_ken2.topMargin=lp_designer.topMargin;
		tv_ken2.setLayoutParams(lp_ken2);
		lp_terr2.leftMargin=lp_ken1.leftMargin;
		lp_terr2.topMargin=lp_programmer.topMargin;
		tv_terr2.setLayoutParams(lp_terr2);

		LayoutParams lpal = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		lpal.addRule(RelativeLayout.CENTER_HORIZONTAL);
		lpal.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		// Label sits at 430 units, just above the icon row placed at 450 units in updateIconView.
		lpal.topMargin=(int)(al_tmar * baserat);
		PartsSet.infoAlsoBy.setLayoutParams(lpal);

		// Called last, after checkInstallationsNoCount has refreshed the flags and the icon views
		// have been stored.
		updateIconView();
	}
	/**
	 * Lets PartsSet apply its installation-bonus logic for the host, then redraws the icon
	 * overlays from the updated flags without rebuilding the rest of the screen.
	 */
	public void processInstallationBonus(int mode) {
		PartsSet.processInstallationBonus(appMain);
		updateIconView();
	}
	/**
	 * Lays out three icon bases in one row 450 units down, one centred, one left and one right,
	 * and picks each overlay image and position from the PartsSet install flags.
	 */
	private	void updateIconView() {
		float basescale = 320;
		float baserat = screenWidth / basescale;

		float app_icon_size = 74;
		float app_icon_tmar = 450;
		float app_icon_lrmar = 40;
		float app_icon_inner_rat = 0.7125f;
		// The inner overlay is 71.25% of the icon, inset equally on each side: 74 * 0.7125 =
		// 52.725 units wide and (1 - 0.7125) * 0.5 * 74 = 10.6375 units of inset; at baserat 1.5
		// these become 79 px and 15 px.
		float app_icon_inner_size = app_icon_size * app_icon_inner_rat;
		float app_icon_inner_diff = (1.0f - app_icon_inner_rat) * 0.5f * app_icon_size;
		// HauntedBooth
		LayoutParams lphbb = PartsSet.getRLLParams(app_icon_size, app_icon_size, basescale, screenWidth);
		lphbb.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		lphbb.addRule(RelativeLayout.CENTER_HORIZONTAL);
		lphbb.topMargin=(int)(app_icon_tmar * baserat);
		PartsSet.infoHBBasei.setLayoutParams(lphbb);
		PartsSet.infoHBBasei.setPadding(0,0,0,0);
		//
		RelativeLayout.LayoutParams lphb = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		lphb.width = (int) (app_icon_size * baserat);
		lphb.height = lphb.width;		// No Scaling !!
		lphb.addRule(RelativeLayout.CENTER_VERTICAL);
		lphb.addRule(RelativeLayout.CENTER_HORIZONTAL);
		PartsSet.infoHBBtni.setLayoutParams(lphb);
		PartsSet.infoHBBtni.setScaleType(ScaleType.FIT_XY);
		PartsSet.infoHBBtni.setPadding(0,0,0,0);
		//
		PartsSet.infoHBOverlayi.setEnabled(false);
		PartsSet.infoHBOverlayi.setClickable(false);	/* Clickable no */
		// Any of the three flags counts as installed; the overlay is then a square of the inner
		// size, centred over the icon.
		if( PartsSet.AppInstalledHauntedBoothi	||
			PartsSet.AppInstalledHauntedBoothFreei||
			PartsSet.AppInstalledHauntedBoothAUi		) {
			PartsSet.infoHBOverlayi.setImageResource(R.drawable.icon_red);
			RelativeLayout.LayoutParams lp01 = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			lp01.width = (int) (app_icon_inner_size * baserat);
			lp01.height = lp01.width;		// No Scaling !!
			lp01.addRule(RelativeLayout.CENTER_HORIZONTAL);
			lp01.addRule(RelativeLayout.CENTER_VERTICAL);
			PartsSet.infoHBOverlayi.setLayoutParams(lp01);
			hb_exists = true;
		} else {
			PartsSet.infoHBOverlayi.setImageResource(R.drawable.free);
			// Without an install, a small badge of 32 by 16.90566 units is pinned to the base's
			// bottom-right corner, 20 units up and inset by app_icon_inner_diff so it stays inside
			// the inner icon area.
			RelativeLayout.LayoutParams lp00 = PartsSet.getRLLParams(32, 16.90566f, basescale, screenWidth);
			lp00.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
			lp00.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			lp00.bottomMargin=(int)(20 * baserat);
			lp00.rightMargin=(int)(app_icon_inner_diff * baserat);
			PartsSet.infoHBOverlayi.setLayoutParams(lp00);
			hb_exists = false;
		}

		// AlienAvatar
		LayoutParams lpaab = PartsSet.getRLLParams(app_icon_size, app_icon_size, basescale, screenWidth);
		lpaab.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		lpaab.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		lpaab.topMargin=(int)(app_icon_tmar * baserat);
		lpaab.rightMargin=(int)(app_icon_lrmar * baserat);
		PartsSet.infoAABasei.setLayoutParams(lpaab);
		//
		RelativeLayout.LayoutParams lpaa = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		lpaa.width = (int) (app_icon_inner_size * baserat);
		lpaa.height = lpaa.width;		// No Scaling !!
		lpaa.addRule(RelativeLayout.CENTER_VERTICAL);
		lpaa.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		lpaa.rightMargin=(int)(app_icon_inner_diff * baserat);
		PartsSet.infoAAOverlayi.setEnabled(false);
		PartsSet.infoAAOverlayi.setClickable(false);
		// Only one flag decides this icon, and the fallback badge uses the get image instead of
		// the free image used by the other two icons.
		if( PartsSet.AppInstalledAlienAvatari ) {
			PartsSet.infoAAOverlayi.setImageResource(R.drawable.icon_red);
			RelativeLayout.LayoutParams lp01 = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			lp01.width = (int) (app_icon_inner_size * baserat);
			lp01.height = lp01.width;		// No Scaling !!
			lp01.addRule(RelativeLayout.CENTER_HORIZONTAL);
			lp01.addRule(RelativeLayout.CENTER_VERTICAL);
			PartsSet.infoAAOverlayi.setLayoutParams(lp01);
			aa_exists = true;
		} else {
			PartsSet.infoAAOverlayi.setImageResource(R.drawable.get);
			RelativeLayout.LayoutParams lp00 = PartsSet.getRLLParams(32, 16.90566f, basescale, screenWidth);
			lp00.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
			lp00.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			lp00.bottomMargin=(int)(20 * baserat);
			lp00.rightMargin=(int)(app_icon_inner_diff * baserat);
			PartsSet.infoAAOverlayi.setLayoutParams(lp00);
			aa_exists = false;
		}

		// ZombieBooth
		LayoutParams lpzbb = PartsSet.getRLLParams(app_icon_size, app_icon_size, basescale, screenWidth);
		lpzbb.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		lpzbb.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		lpzbb.topMargin=(int)(app_icon_tmar * baserat);
		lpzbb.leftMargin=(int)(app_icon_lrmar * baserat);
		PartsSet.infoZBBasei.setLayoutParams(lpzbb);
		//
		RelativeLayout.LayoutParams lpzb = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		lpzb.width = (int) (app_icon_inner_size * baserat);
		lpzb.height = lpzb.width;		// No Scaling !!
		lpzb.addRule(RelativeLayout.CENTER_VERTICAL);
		lpzb.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		lpzb.leftMargin=(int)(app_icon_inner_diff * baserat);
		PartsSet.infoZBOverlayi.setEnabled(false);
		PartsSet.infoZBOverlayi.setClickable(false);
		// Either flag counts as installed for this icon.
		if( PartsSet.AppInstalledZombieBoothi	||
			PartsSet.AppInstalledZombieBoothFreei ) {
			PartsSet.infoZBOverlayi.setImageResource(R.drawable.icon_red);
			RelativeLayout.LayoutParams lp01 = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			lp01.width = (int) (app_icon_inner_size * baserat);
			lp01.height = lp01.width;		// No Scaling !!
			lp01.addRule(RelativeLayout.CENTER_HORIZONTAL);
			lp01.addRule(RelativeLayout.CENTER_VERTICAL);
			PartsSet.infoZBOverlayi.setLayoutParams(lp01);
			zb_exists = true;
		} else {
			PartsSet.infoZBOverlayi.setImageResource(R.drawable.free);
			RelativeLayout.LayoutParams lp00 = PartsSet.getRLLParams(32, 16.90566f, basescale, screenWidth);
			lp00.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
			lp00.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			lp00.bottomMargin=(int)(20 * baserat);
			lp00.rightMargin=(int)(app_icon_inner_diff * baserat);
			PartsSet.infoZBOverlayi.setLayoutParams(lp00);
			zb_exists = false;
		}
	}

	/*   Touchの上下で触れているか、触れていないかを判定する  */
	private	void initButtons() {
		// Swaps to the pressed background on DOWN and back on CANCEL or UP; only UP opens the
		// page, so a cancelled gesture does nothing.
		PartsSet.infoFacebookBtn.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Recomputed on each event from the current screenWidth, giving the same padding
				// that initview set.
				float baserat = screenWidth / 320.0f;
			    ImageView iv = (ImageView)v;
			    int action = event.getAction();
			    if (action == MotionEvent.ACTION_DOWN) {
			    	iv.setBackgroundResource(R.drawable.bt_red_on);
			    	// Changing the background can replace the view's padding with the drawable's
			    	// own, so the 12-unit inset is set again after every swap.
			    	iv.setPadding(0, (int)(12*baserat), 0, (int)(12*baserat));
			    } else if (action == MotionEvent.ACTION_CANCEL){
			    	iv.setBackgroundResource(R.drawable.bt);
			    	iv.setPadding(0, (int)(12*baserat), 0, (int)(12*baserat));
				} else if (action == MotionEvent.ACTION_UP) {
			    	iv.setBackgroundResource(R.drawable.bt);
			    	iv.setPadding(0, (int)(12*baserat), 0, (int)(12*baserat));
			    	gotoFacebookWeb();
				}
			    // Returning false lets the ImageButton's own clickable handling keep the gesture
			    // going, so the later UP still reaches this listener.
			    return false;
			}
		});
		PartsSet.infoTwitterBtn.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				float baserat = screenWidth / 320.0f;
			    ImageView iv = (ImageView)v;
			    int action = event.getAction();
			    if (action == MotionEvent.ACTION_DOWN) {
			    	iv.setBackgroundResource(R.drawable.bt_red_on);
			    	iv.setPadding(0, (int)(12*baserat), 0, (int)(12*baserat));
			    } else if (action == MotionEvent.ACTION_CANCEL){
			    	iv.setBackgroundResource(R.drawable.bt);
			    	iv.setPadding(0, (int)(12*baserat), 0, (int)(12*baserat));
				} else if (action == MotionEvent.ACTION_UP) {
			    	iv.setBackgroundResource(R.drawable.bt);
			    	iv.setPadding(0, (int)(12*baserat), 0, (int)(12*baserat));
			    	gotoTwitterWeb();
				}
			    return false;
			}
		});

		// Without clickable, an ImageView whose listener returns false on DOWN would not be sent
		// the rest of the gesture, and the UP branch that launches anything would never run.
		PartsSet.infoZBBtni.setClickable(true);				/* Clickable */
		PartsSet.infoZBBtni.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
			    ImageView iv = (ImageView)v;
			    int action = event.getAction();
			    if (action == MotionEvent.ACTION_DOWN) {
			    	// Fades the icon to alpha 0x40 while pressed; CANCEL and UP restore full
			    	// opacity.
			    	iv.setAlpha(0x40);
			    } else if (MotionEvent.ACTION_CANCEL == action){
			    	iv.setAlpha(0xFF);
				} else if (MotionEvent.ACTION_UP == action) {
			    	iv.setAlpha(0xFF);
					// Tries the first package's AppMain when its flag is set; otherwise tries the
					// second package when its flag is set, and falls back to the store page if
					// neither is flagged.
					String pkgname	= "com." + "velvavan." + "ZombieBooth";
					String intentname = pkgname + ".AppMain";
					Intent intent = new Intent();
					if ( PartsSet.AppInstalledZombieBoothi) {
						intent.setClassName(pkgname, intentname);
						appMain.startActivity(intent);
						// After handing off to another app, the shared bitmaps and gallery list
						// are freed; the same pair follows every launch attempt in these handlers.
						PartsSet.releaseStartActBmps();
						PartsSet.releaseGalleryListView();
					} else { 
						pkgname	= "com." + "velvavan." + "ZombieBoothAUOne";
						intentname = pkgname + ".AppMain";
						if(	PartsSet.AppInstalledZombieBoothFreei ) {
							intent.setClassName(pkgname, intentname);
							try {
								appMain.startActivity(intent);
							} catch(ActivityNotFoundException e) {
				        		// If the flag said installed but no activity matches, the store
				        		// page is opened instead; the release calls after the catch still
				        		// run.
				        		gotoZBWebsite();
							}
							PartsSet.releaseStartActBmps();
							PartsSet.releaseGalleryListView();
						}
						else {			// 購入オプションに飛ぶ
				        	gotoZBWebsite();
						}
					}
				}
			    return false;
			}
		});
		PartsSet.infoHBBtni.setClickable(true);				/* Clickable */
		PartsSet.infoHBBtni.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
			    ImageView iv = (ImageView)v;
			    int action = event.getAction();
			    if (action == MotionEvent.ACTION_DOWN) {
			    	iv.setAlpha(0x40);
			    } else if (MotionEvent.ACTION_CANCEL == action){
			    	iv.setAlpha(0xFF);
				} else if (MotionEvent.ACTION_UP == action) {
			    	iv.setAlpha(0xFF);
					// Three packages are tried in order, each gated by its own flag; the last
					// fallback shows dialog 430 right after an installation and otherwise opens
					// the store page.
					String pkgname	= "com." + "velvavan." + "HauntedFaceAUOne";
					String intentname = pkgname + ".AppMain";
					Intent intent = new Intent();
					if ( PartsSet.AppInstalledHauntedBoothAUi) {
						intent.setClassName(pkgname, intentname);
						appMain.startActivity(intent);
						PartsSet.releaseStartActBmps();
						PartsSet.releaseGalleryListView();
					} else { 
						pkgname	= "com." + "velvavan." + "HauntedFace";
						intentname = pkgname + ".AppMain";
						if(	PartsSet.AppInstalledHauntedBoothi ) {
							intent.setClassName(pkgname, intentname);
							try {
								appMain.startActivity(intent);
							} catch(ActivityNotFoundException e) {
				        		gotoHBFreeWebsite();
							}
							PartsSet.releaseStartActBmps();
							PartsSet.releaseGalleryListView();
						}
						else {
							pkgname	= "com." + "velvavan." + "HauntedFaceFree";
							intentname = pkgname + ".AppMain";
							if(	PartsSet.AppInstalledHauntedBoothFreei ) {
								PartsSet.AppInstalledHauntedBoothFreei = true;
								intent.setClassName(pkgname, intentname);
								try {
									appMain.startActivity(intent);
								} catch(ActivityNotFoundException e) {
					        		gotoHBFreeWebsite();
								}
								PartsSet.releaseStartActBmps();
								PartsSet.releaseGalleryListView();
							}
							else {
								PartsSet.AppInstalledHauntedBoothFreei = false;
								if ( PartsSet.justAfterInstallation ) {
									// Dialog id 430 is created by the host through its own
									// showDialog handling; it is shown only while
									// justAfterInstallation is set.
									appMain.showDialog(430);
								} else {		// 購入オプションに飛ぶ
									gotoHBFreeWebsite();
								}
							}
						}
					}
				}
			    return false;
			}
		});
		PartsSet.infoAABtni.setClickable(true);				/* Clickable */
		PartsSet.infoAABtni.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
			    ImageView iv = (ImageView)v;
			    int action = event.getAction();
			    if (action == MotionEvent.ACTION_DOWN) {
			    	iv.setAlpha(0x40);
			    } else if (MotionEvent.ACTION_CANCEL == action){
			    	iv.setAlpha(0xFF);
				} else if (MotionEvent.ACTION_UP == action) {
			    	iv.setAlpha(0xFF);
					String pkgname	= "com." + "velvavan." + "PhotoAvatarAU";
					String intentname = pkgname + ".AppMain";
					Intent intent = new Intent();
					// Launches directly when flagged installed; otherwise shows dialog 429 right
					// after an installation, or clears the flag and opens the store page.
					if ( PartsSet.AppInstalledAlienAvatari) {

						intent.setClassName(pkgname, intentname);
						appMain.startActivity(intent);
						PartsSet.releaseStartActBmps();
						PartsSet.releaseGalleryListView();
					} else { 
						if ( PartsSet.justAfterInstallation ) {
							appMain.showDialog(429);
						} else {
							PartsSet.AppInstalledAlienAvatari = false;
				        	gotoAAWebsite();
						}
					}
				}
			    return false;
			}
		});
	}

	/**
	 * Opens the public page through an ACTION_VIEW intent, letting the system pick a browser or
	 * app that handles the https URI.
	 */
	private void gotoFacebookWeb() {
		String	urlstr = "https://www.facebook.com/VampireBooth";
		Intent	bintent = new Intent(Intent.ACTION_VIEW, Uri.parse(urlstr));
		appMain.startActivity(bintent);
	}

	private void gotoTwitterWeb() {
		String	urlstr = "https://twitter.com/VampireBooth";
		Intent	bintent = new Intent(Intent.ACTION_VIEW, Uri.parse(urlstr));
		appMain.startActivity(bintent);
	}

	private void gotoAAWebsite() {
		// The market-scheme URI asks the store app to open the listing for the given package name.
		String	urlstr = "market://details?id=com.velvavan.PhotoAvatarAU";
		Intent	bintent = new Intent(Intent.ACTION_VIEW, Uri.parse(urlstr));
		appMain.startActivity(bintent);
	}

	private void gotoHBWebsite() {
		String	urlstr = "market://details?id=com.velvavan.HauntedFace";
		Intent	bintent = new Intent(Intent.ACTION_VIEW, Uri.parse(urlstr));
		appMain.startActivity(bintent);
	}
	/**
	 * Used both when no app package is flagged and as the fallback when a flagged app cannot be
	 * started.
	 */
	private void gotoHBFreeWebsite() {
		String	urlstr = "market://details?id=com.velvavan.HauntedFaceFree";
		Intent	bintent = new Intent(Intent.ACTION_VIEW, Uri.parse(urlstr));
		appMain.startActivity(bintent);
	}

	/**
	 * Opens the listing for the first package tried by the left icon; the other package has no
	 * listing helper here.
	 */
	private void gotoZBWebsite() {
		String	urlstr = "market://details?id=com.velvavan.ZombieBooth";
		Intent	bintent = new Intent(Intent.ACTION_VIEW, Uri.parse(urlstr));
		appMain.startActivity(bintent);
	}

}
