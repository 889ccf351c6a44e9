/*
 * Builds and runs the start screen inside the host activity given to the constructor, which is
 * cast to AppMain. The constructor and reload run onCreate. onCreate inflates the layout, reads
 * the screen size and settles pending bonuses, then calls onResume, which binds views into
 * PartsSet statics, sizes them in alignParts, attaches touch handlers and adds a banner strip.
 * Blood, bonus flags, install flags and view references all live in PartsSet, so other screens
 * share them. Sizes are in units of a 320-wide design, multiplied by screenWidth/320.
 */
package com.velvavan.VampireBooth;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.media.MediaPlayer;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.directtap.DirectTap;
import com.directtap.DirectTapBanner;

/**
 * Not an Activity itself: it borrows the host activity for views, dialogs and starting activities,
 * so its lifecycle-named methods run only when this class calls them.
 */
public class StartAct {	
    //
    private Handler mHandler=null;
	
	/**
	 * Chooses which screen side the overlay methods scale by; nothing in this class sets it to
	 * true, so those methods take the width-based branch.
	 */
	private boolean dispIsLong=false;
	
	/**
	 * Screen size in pixels, read in onCreate; all layout math multiplies by screenWidth/320, so
	 * these must be set before onResume runs alignParts.
	 */
	private float screenWidth=0,screenHeight=0;
	
	/**
	 * The host activity, also held as ctxt and appMain; used for setContentView, findViewById,
	 * showDialog and startActivity.
	 */
	private Activity thisAsSender=null;
	
	/**
	 * The same host cast to AppMain, used for navigation calls such as swtStartToSelect and the
	 * website helpers; the cast in the constructor throws ClassCastException if the host is any
	 * other activity type.
	 */
	AppMain appMain=null;
	
	/**
	 * Sound for pressed presents, recreated on each onCreate and null-checked before start because
	 * MediaPlayer.create returns null when it cannot build a player.
	 */
	private MediaPlayer presentSound=null;
	
	/**
	 * False from the start of onCreate until alignParts has bound and sized the views; onCreate
	 * clears it again on every rebuild.
	 */
	public boolean viewInitialized=false;
	
	/**
	 * Panel slid by the moveZB2FullscreenPromo methods; dismissZB2FullscreenPromo removes it from
	 * the start layout and clears this reference, so later dismiss calls do nothing.
	 */
	private RelativeLayout zb2FullscreenPromoBase=null;
	
	/**
	 * Daily-bonus panel and its inner rows, created in showBonusView and removed and nulled in
	 * dismissBonusView.
	 */
	private RelativeLayout bonusLayout=null,bonusLayout0=null,bonusLayout1=null;
	/**
	 * The same roles for the installation-bonus panel built by showInstallationBonusView and torn
	 * down by dismissInstallationBonusView.
	 */
	private RelativeLayout ibonusLayout=null,ibonusLayout0=null,ibonusLayout1=null;
	/**
	 * Params saved by alignParts from lp12 and lp11; the installed-overlay methods read their
	 * width, so alignParts must have run before updateIconView is called.
	 */
	private RelativeLayout.LayoutParams aaBaseLayout=null,hbBaseLayout=null;
	
	
	private Activity ctxt=null;
	
	
	/**
	 * Stores the host and builds the screen at once; because onCreate ends in onResume, views are
	 * bound, sized and wired when the constructor returns.
	 */
	public StartAct(Activity sender) {
		viewInitialized=false;
		thisAsSender = sender;
		ctxt = sender;
		appMain=(AppMain)sender;
		onCreate();
	}
	
	/**
	 * Rebuilds everything: setContentView replaces the view tree, so every PartsSet view reference
	 * is looked up again, bonuses are re-checked and handlers are reattached.
	 */
	public void reload () {
		onCreate();
	}
	
	/**
	 * Called only from riseInfoView before the info screen opens. The gallery list and
	 * start-screen bitmaps are released only while PartsSet.nextIntent is 0; onResume resets it to
	 * 0, so it stays 0 unless other code changes it.
	 */
	private void onPause () {
		if (0==PartsSet.nextIntent) {
			PartsSet.releaseGalleryListView();
			PartsSet.releaseStartActBmps();
		} 
		//
		System.gc();
	}
	
	/**
	 * Binds and lays out the whole screen. Views must be found before alignParts and initClicks
	 * use them. The banner strip is added last, so as the newest child of the RelativeLayout it
	 * draws above the others.
	 */
	private void onResume () {
		//
		PartsSet.nextIntent=0;
		//
		PartsSet.releaseDispBitmap();
		PartsSet.releaseCameraBitmap();
		PartsSet.releaseConfirmBitmap();
		PartsSet.releaseImageInput();
		PartsSet.releaseInfo();
		//
		Tools.showMemInfo();
		Tools.showMemInfo();
		//
		//-- get ui
		PartsSet.startTopbar = (RelativeLayout)thisAsSender.findViewById(R.id.start_topbar);
		// Every lookup lands in a PartsSet static, so other code reads these same views; they
		// point into the tree from the most recent setContentView.
		PartsSet.startBtmbar = (RelativeLayout)thisAsSender.findViewById(R.id.start_btmbar);
		PartsSet.startAppsbar = (RelativeLayout)thisAsSender.findViewById(R.id.start_appsbar);
		PartsSet.startStartButton = (ImageButton)thisAsSender.findViewById(R.id.start_start_btn);
		PartsSet.startAddButton = (ImageButton)thisAsSender.findViewById(R.id.start_add_btn);
		PartsSet.startIconVBBasei = (RelativeLayout)thisAsSender.findViewById(R.id.start_icon_vb_base);
		PartsSet.startIconZBBasei = (RelativeLayout)thisAsSender.findViewById(R.id.start_icon_zb_base);
		PartsSet.startIconHBBasei = (RelativeLayout)thisAsSender.findViewById(R.id.start_icon_hb_base);
		PartsSet.startIconAABasei = (RelativeLayout)thisAsSender.findViewById(R.id.start_icon_aa_base);
		PartsSet.startIconVBi = (ImageView)thisAsSender.findViewById(R.id.start_icon_vb);
		PartsSet.startIconZBi = (ImageView)thisAsSender.findViewById(R.id.start_icon_zb);
		PartsSet.startIconHBi = (ImageView)thisAsSender.findViewById(R.id.start_icon_hb);
		PartsSet.startIconAAi = (ImageView)thisAsSender.findViewById(R.id.start_icon_aa);
    	//
		PartsSet.startIconZBi.setClickable(true);
		// Made clickable so that their touch listeners, which return false, still get ACTION_UP: a
		// non-clickable ImageView does not consume ACTION_DOWN and would get no later events of
		// that gesture.
		PartsSet.startIconHBi.setClickable(true);
		PartsSet.startIconAAi.setClickable(true);
    	//
    	PartsSet.startLargeIcon = (ImageView)thisAsSender.findViewById(R.id.start_large_icon);
    	//
    	PartsSet.startZB2PromoBase = (RelativeLayout)thisAsSender.findViewById(R.id.start_zb2_promo_base);
    	PartsSet.startZB2PromoButton = (Button)thisAsSender.findViewById(R.id.start_zb2_promo_button);
    	PartsSet.startZB2PromoCloseButton = (ImageButton)thisAsSender.findViewById(R.id.start_zb2_promo_close_button);
		//
		PartsSet.startVirusBase = (ImageView)thisAsSender.findViewById(R.id.start_virus_base);
		//
		PartsSet.startIconOvlyZBi = (ImageView)thisAsSender.findViewById(R.id.start_icon_ovly_zb);
		PartsSet.startIconOvlyAAi = (ImageView)thisAsSender.findViewById(R.id.start_icon_ovly_aa);
		PartsSet.startIconOvlyHBi = (ImageView)thisAsSender.findViewById(R.id.start_icon_ovly_hb);
		//
		PartsSet.startInfoBtn = (ImageButton)thisAsSender.findViewById(R.id.start_info_btn);
		//
		PartsSet.startGalleryIconBase = (RelativeLayout)thisAsSender.findViewById(R.id.start_gallery_icon_base);
		PartsSet.startGalleryIcon = (ImageView)thisAsSender.findViewById(R.id.start_gallery_icon);
		//
		//-- align
		alignParts();
		//
		initClicks();
		//
		initZB2();
		//
		//-- banner strip at the top of the screen
		RelativeLayout rl = new RelativeLayout(appMain);
		// A black strip 320x44 design units at the top holds the banner. alignParts pushes the top
		// bar down 44 units and subtracts 44 from the large-icon space, so the strip height and
		// those numbers must change together.
		rl.setBackgroundColor(Color.BLACK);
		RelativeLayout.LayoutParams rllp = PartsSet.getRLLParams((float)320, (float)44, (float)320, screenWidth);
		rllp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		rllp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		rllp.topMargin=0;
		rllp.leftMargin=0;
		RelativeLayout layout = (RelativeLayout)appMain.findViewById(R.id.start);
		// The strip is added to the root start layout after alignParts has finished, so
		// alignParts' measurements do not include it.
		layout.addView(rl,rllp);
		DirectTapBanner dtbanner = new DirectTap.Banner(appMain).build();
		// -2 is WRAP_CONTENT and -1 MATCH_PARENT: the banner wraps its own width, fills the strip
		// height and is centred both ways.
		RelativeLayout.LayoutParams dtblp = new RelativeLayout.LayoutParams(-2,-1);
		dtblp.addRule(RelativeLayout.CENTER_HORIZONTAL);
		dtblp.addRule(RelativeLayout.CENTER_VERTICAL);
		rl.addView(dtbanner,dtblp);
	}
	
	private void initZB2 () {
	}
	
	/**
	 * Slides the promo panel up from one of its own heights below its place (Y relative to itself
	 * goes from 1 to 0) over 300 ms; fill-after is off because the end position is the view's real
	 * layout position.
	 */
	private void moveZB2FullscreenPromoIn () {
		TranslateAnimation tran = new TranslateAnimation(
				Animation.RELATIVE_TO_SELF,
				0,
				Animation.RELATIVE_TO_SELF,
				0,
				Animation.RELATIVE_TO_SELF,
				1,
				Animation.RELATIVE_TO_SELF,
				0);	
		tran.setDuration(300);
		tran.setFillAfter(false);
		zb2FullscreenPromoBase.startAnimation(tran);
	}
	
	/**
	 * The reverse slide, from 0 down to one own height. Fill-after keeps the panel drawn at the
	 * off position until onAnimationEnd removes it; without it the panel would snap back to its
	 * place when the animation ends.
	 */
	private void moveZB2FullscreenPromoOut () {
		TranslateAnimation tran = new TranslateAnimation(
				Animation.RELATIVE_TO_SELF,
				0,
				Animation.RELATIVE_TO_SELF,
				0,
				Animation.RELATIVE_TO_SELF,
				0,
				Animation.RELATIVE_TO_SELF,
				1);	
		tran.setDuration(300);
		tran.setFillAfter(true);
		tran.setAnimationListener(new Animation.AnimationListener(){
			@Override
			public void onAnimationStart(Animation a){}
			@Override
			public void onAnimationRepeat(Animation a){}
			@Override
			public void onAnimationEnd(Animation a){
				dismissZB2FullscreenPromo();
			}
		});
		zb2FullscreenPromoBase.startAnimation(tran);
	}
	
	static private final String ZB2_FULLSCREEN_PROMO_HISTORY_PLIST = "VelvaVan.VampireBooth.zb2FullscreenPromoHistory2.plist";
	static private final String KEY_ZB2_FULLSCREEN_PROMO_DISPLAY_DATE = "key.zb2FullscreenPromoHistory2.displaydate";
	static private final double zb2FullscreenPromoDisplayDuration = 95040.00000000001;
	

	
	/**
	 * The null check makes repeated calls harmless, and clearing the field afterwards lets later
	 * checks see that no panel is shown.
	 */
	private void dismissZB2FullscreenPromo () {
		if (null!=zb2FullscreenPromoBase) {
			RelativeLayout layout = (RelativeLayout)appMain.findViewById(R.id.start);
			layout.removeView(zb2FullscreenPromoBase);
			zb2FullscreenPromoBase = null;
		}
	}
	
	private int tmpInt;
	/**
	 * Fixed order: inflate the layout, read the screen size, look up and hide the present buttons,
	 * settle pending bonuses (which may show some of them again), show the one-time instruction
	 * dialog, then onResume. The bonus steps run before onResume, so they may touch only the
	 * present buttons looked up here.
	 */
	private void onCreate() {
		//
		viewInitialized=false;
		PartsSet.currIntent=2;
		// Must come first: every findViewById below and in onResume reads from this freshly
		// inflated tree.
		thisAsSender.setContentView(R.layout.start);
		//
		//-- get screen info
		DisplayMetrics dm = new DisplayMetrics();
		thisAsSender.getWindowManager().getDefaultDisplay().getMetrics(dm);  
		Display display = thisAsSender.getWindowManager().getDefaultDisplay(); 
		// Pixel size of the default display. For example, a width of 720 gives baserat 720/320 =
		// 2.25, which the layout code applies to every design unit.
		screenWidth = (float)display.getWidth();
		screenHeight = (float)display.getHeight();
	    //
		mHandler = new Handler();
	    //
	    if(presentSound != null) presentSound.release();
	    // The previous player, if any, is released first, so repeated onCreate calls through
	    // reload do not pile up one player per build.
	    presentSound = MediaPlayer.create(ctxt, R.raw.get_present);
	    //
	    PartsSet.startPresentMaini = (ImageButton)thisAsSender.findViewById(R.id.start_present_main);
	    PartsSet.startPresentApp01i = (ImageButton)thisAsSender.findViewById(R.id.start_present_app01);
	    PartsSet.startPresentApp11i = (ImageButton)thisAsSender.findViewById(R.id.start_present_app11);
	    PartsSet.startPresentApp21i = (ImageButton)thisAsSender.findViewById(R.id.start_present_app21);
	    //
	    PartsSet.startPresentMaini.setVisibility(View.INVISIBLE);
	    PartsSet.startPresentApp01i.setVisibility(View.INVISIBLE);
	    PartsSet.startPresentApp11i.setVisibility(View.INVISIBLE);
	    PartsSet.startPresentApp21i.setVisibility(View.INVISIBLE);
	    //
	    // install bonus and check initial bonuses
	    processInstallationBonus(0);
	    //
	    checkStartBonus();
	    //
	    if (PartsSet.startupInstructionVirus) {
	    	// Shown only once: the flag is cleared right after, so later rebuilds skip the dialog.
	    	// The id is passed to the host's showDialog as it stands.
	    	thisAsSender.showDialog(437);
	    	PartsSet.startupInstructionVirus = false;
	    }
	    //
	    onResume();
	}
	
	
	/**
	 * Lets PartsSet settle installation bonuses, then with bymode 1 also refreshes the blood label
	 * and icon overlays. onCreate passes 0 because the label and icon bases are bound later, in
	 * onResume and alignParts. A caller passing 1 needs those views already bound.
	 */
	public void processInstallationBonus (int bymode) {
		PartsSet.processInstallationBonus(appMain);
		if (1==bymode) {
			updateVirusAndIconView();
		}
	}
	

	private void updateVirusAndIconView () {
		// blood label
		updateBloodLabel();
		// app icons
		updateIconView();
	}
	
	/**
	 * Shows "Infinity" while BloodInfinite is set, otherwise the decimal count; for example, Blood
	 * 12 shows "12". Needs startBloodLabel, which alignParts binds.
	 */
	public void updateBloodLabel () {
		String labelstr = "";
		if (PartsSet.BloodInfinite) {
			labelstr="Infinity";
		}
		else {
			labelstr=""+PartsSet.Blood;
		}
		PartsSet.startBloodLabel.setGravity(Gravity.CENTER);
		PartsSet.startBloodLabel.setText(labelstr);
	}
	
	/**
	 * For each companion icon, picks either the installed overlay or the not-installed badge from
	 * PartsSet install flags; any one of the listed variant flags counts as installed. The
	 * installed variants read aaBaseLayout or hbBaseLayout, which alignParts sets.
	 */
	private void updateIconView () {
		PartsSet.startIconZBBasei.setPadding(0, 0, 0, 0);
    	PartsSet.startIconAABasei.setPadding(0, 0, 0, 0);
    	PartsSet.startIconHBBasei.setPadding(0, 0, 0, 0);
    	//
    	if (PartsSet.AppInstalledAlienAvatari) {
	    	// installed
    		aaLayoutInstalled();
    	}
    	else {
    		aaLayoutNotInstalled();
    	}
		//
    	if (PartsSet.AppInstalledHauntedBoothi || PartsSet.AppInstalledHauntedBoothFreei || PartsSet.AppInstalledHauntedBoothAUi) {
	    	// installed
    		hbLayoutInstalled();
    	}
    	else {
    		hbLayoutNotInstalled();
    	}
		//
    	if (PartsSet.AppInstalledZombieBoothi || PartsSet.AppInstalledZombieBoothFreei) {
	    	// installed
    		zbLayoutInstalled();
    	}
    	else {
    		zbLayoutNotInstalled();
    	}
	}
	
	/**
	 * On first startup, only the trailing install-bonus checks run. Otherwise it checks time and
	 * install bonuses and grants the daily flags when checkDate reports a new date. It passes the
	 * states to the update calls and shows the main present if either main flag is set. Then, on
	 * every path, each app slot's present is shown when its install bonus or either of its time
	 * flags is set.
	 */
	private void checkStartBonus () {
		if (!PartsSet.startupAtFirst) {
			// 
			// check time bonus
			PartsSet.checkTimeBonusStateMain(appMain);
			PartsSet.checkTimeBonusStateApp00(appMain);
			PartsSet.checkTimeBonusStateApp10(appMain);
			PartsSet.checkTimeBonusStateApp20(appMain);
			//
			//
			// check install bonus
			PartsSet.checkInstallBonusStateApp01(appMain);
			PartsSet.checkInstallBonusStateApp11(appMain);
			PartsSet.checkInstallBonusStateApp21(appMain);
			//
			//-- check daily bonus
			// No daily bonus is granted while blood is infinite.
			if (!PartsSet.BloodInfinite) {
				PartsSet.checkDate(thisAsSender);
				// dateUpdated is cleared after use, so one date change sets the daily flags only
				// once. Index 1 of each timeBonusState array is the flag set here, and for an app
				// only when one of its install flags is on.
				if (PartsSet.dateUpdated) {
					// main
					PartsSet.timeBonusStateMain[1] = true;
					// Haunted Booth
					if (PartsSet.AppInstalledHauntedBoothi || PartsSet.AppInstalledHauntedBoothAUi || PartsSet.AppInstalledHauntedBoothFreei) {
						PartsSet.timeBonusStateApp00[1] = true;
					}
					// Alien Avatar
					if (PartsSet.AppInstalledAlienAvatari) {
						PartsSet.timeBonusStateApp10[1] = true;
					}
					// Zombie Booth
					if (PartsSet.AppInstalledZombieBoothi || PartsSet.AppInstalledZombieBoothFreei) {
						PartsSet.timeBonusStateApp20[1] = true;
					}
					PartsSet.dateUpdated = false;
				}
			}
			//
			PartsSet.updateTimeBonusStateMain(appMain);
			PartsSet.updateTimeBonusStateApp00(appMain);
			PartsSet.updateTimeBonusStateApp10(appMain);
			PartsSet.updateTimeBonusStateApp20(appMain);
			//
			if (PartsSet.timeBonusStateMain[0] || PartsSet.timeBonusStateMain[1]) {
				// Either index of timeBonusStateMain being set shows the main present;
				// setPresentMain still hides it while blood is infinite.
				setPresentMain(true);
			}
		}
		// These checks run on every path, so install bonuses surface even on first startup; on
		// other startups they run a second time.
		PartsSet.checkInstallBonusStateApp01(appMain);
		PartsSet.checkInstallBonusStateApp11(appMain);
		PartsSet.checkInstallBonusStateApp21(appMain);
		//
		if (PartsSet.installBonusStateApp01 || PartsSet.timeBonusStateApp00[0]|| PartsSet.timeBonusStateApp00[1]) {
			Log.e("START ACT", "set present 0");
			// For example, installBonusStateApp01 false with timeBonusStateApp00 = {false, true}
			// still calls setPresentApp0_(true), which then decides visibility from the install
			// flag.
			setPresentApp0_(true);
		}
		if (PartsSet.installBonusStateApp11 || PartsSet.timeBonusStateApp10[0]|| PartsSet.timeBonusStateApp10[1]) {
			Log.e("START ACT", "set present 1");
			setPresentApp1_(true);
		}
		if (PartsSet.installBonusStateApp21 || PartsSet.timeBonusStateApp20[0]|| PartsSet.timeBonusStateApp20[1]) {
			Log.e("START ACT", "set present 2");
			setPresentApp2_(true);
		}
	}
	
	/**
	 * Adds one blood for the main present, then passes the new state to PartsSet through
	 * updateBilledItemsState and updateVirusTimeStamp.
	 */
	private void addBloodPeriodic () {
		PartsSet.Blood+=1;
		PartsSet.updateBilledItemsState(thisAsSender);
		PartsSet.updateVirusTimeStamp(thisAsSender);
	}
	
	/**
	 * Adds three, matching the "+3" shown by showInstallationBonusView and the "+ 3" on the
	 * install-request panel.
	 */
	private void addInstallationBlood () {
		PartsSet.Blood+=3;
		PartsSet.updateBilledItemsState(appMain);
	}
	
	/**
	 * Both branches require timeBonusStateMain[1], so blood is added and the panel shown only when
	 * index 1 is set, whatever index 0 holds; with {true, false} the press grants nothing. Both
	 * flags are cleared afterwards in every case. The button is hidden first, and invisible views
	 * get no touches, so it cannot be pressed twice.
	 */
	private void presentPressedMain () {
    	if (null!=presentSound) presentSound.start();
		PartsSet.startPresentMaini.setVisibility(View.INVISIBLE);
		//
		if (PartsSet.timeBonusStateMain[0] && PartsSet.timeBonusStateMain[1]) {
			addBloodPeriodic();
			// show bonus diag
			showBonusView(1);
		}
		else if (!PartsSet.timeBonusStateMain[0] && PartsSet.timeBonusStateMain[1]) {
			addBloodPeriodic();
			showBonusView(1);
		}
		PartsSet.timeBonusStateMain[0] = false;
		PartsSet.timeBonusStateMain[1] = false;
		PartsSet.updateTimeBonusStateMain(appMain);
	}
	
	private void presentPressedApp00 () {
	}
	
	private void presentPressedApp10 () {
	}
	
	private void presentPressedApp20 () {
	}
	
	/**
	 * Plays the sound, hides the button, adds 3 blood and shows the installation panel. It then
	 * clears installBonusStateApp01 before passing it to the update call, so this bonus cannot be
	 * claimed again from this button.
	 */
	private void presentPressedApp01 () {
		//
    	if (null!=presentSound) presentSound.start();
    	PartsSet.startPresentApp01i.setVisibility(View.INVISIBLE);
		addInstallationBlood();
		showInstallationBonusView();
		PartsSet.installBonusStateApp01 = false;
    	PartsSet.updateInstallBonusStateApp01(appMain);
	}
	
	/**
	 * The same sequence as presentPressedApp01, for the second app slot and
	 * installBonusStateApp11.
	 */
	private void presentPressedApp11 () {
		//
    	if (null!=presentSound) presentSound.start();
    	PartsSet.startPresentApp11i.setVisibility(View.INVISIBLE);
		addInstallationBlood();
		showInstallationBonusView();
		PartsSet.installBonusStateApp11 = false;
    	PartsSet.updateInstallBonusStateApp11(appMain);
	}
	
	/**
	 * The same sequence as presentPressedApp01, for the third app slot and installBonusStateApp21.
	 */
	private void presentPressedApp21 () {
		//
    	if (null!=presentSound) presentSound.start();
    	PartsSet.startPresentApp21i.setVisibility(View.INVISIBLE);
		addInstallationBlood();
		showInstallationBonusView();
		PartsSet.installBonusStateApp21 = false;
    	PartsSet.updateInstallBonusStateApp21(appMain);
	}
	
	/**
	 * While BloodInfinite is set, the button stays hidden whatever showit says. Otherwise it is
	 * 49x54 units, 15 units from the left and 206 units above the bottom, or 156 when GPIAP_PAYED
	 * is set; the 50-unit difference equals the bottom-bar offset in alignParts. At baserat 2.25
	 * the margins are 33 and 463 px.
	 */
	private void setPresentMain (boolean showit) {
		if (PartsSet.BloodInfinite) {
			PartsSet.startPresentMaini.setVisibility(View.INVISIBLE);
		}
		else {
			if (showit) {
				PartsSet.startPresentMaini.setVisibility(View.VISIBLE);
				float basescale = 320;
				float baserat = screenWidth/basescale;
				float btnw = 49;
				float btnh = 54;
				RelativeLayout.LayoutParams lp = PartsSet.getRLLParams(btnw,btnh,basescale,screenWidth);
				lp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
				lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
				lp.leftMargin = (int)(15*baserat);
				if (!PartsSet.GPIAP_PAYED) {
					lp.bottomMargin = (int)(206*baserat);
				}
				else {
					lp.bottomMargin = (int)(156*baserat);
				}
				PartsSet.startPresentMaini.setLayoutParams(lp);
				PartsSet.startPresentMaini.setImageResource(R.drawable.present);
				// Dims to half alpha on press and restores on cancel or release. Returning false
				// leaves the ImageButton's own handling in place, which is what keeps later events
				// of the gesture arriving after ACTION_DOWN.
				PartsSet.startPresentMaini.setOnTouchListener(new View.OnTouchListener(){
					@Override
					public boolean onTouch(View v,MotionEvent event) {
						ImageButton ib = (ImageButton)v;
				        int action = event.getAction();
				        if (action==MotionEvent.ACTION_DOWN) {
				        	ib.setAlpha(128);
				        }
				        else if(MotionEvent.ACTION_CANCEL==action){
				        	ib.setAlpha(255);
				        }
				        else if(MotionEvent.ACTION_UP==action){
				        	ib.setAlpha(255);
				        	presentPressedMain();
				        }
				        return false;
					}
				});
			}
			else {
				PartsSet.startPresentMaini.setVisibility(View.INVISIBLE);
			}
		}
	}
	
	/**
	 * Visibility follows installBonusStateApp01 alone; the time-bonus state only changes which
	 * layout branch runs. Placement is 49x54 units, 255 units from the left (175 and 95 for the
	 * other two slots), and 206 or 156 units from the bottom, as in setPresentMain.
	 */
	private void setPresentApp0_(boolean showit) {
		if (PartsSet.BloodInfinite) {
			PartsSet.startPresentApp01i.setVisibility(View.INVISIBLE);
		}
		else {
			if (!showit) {
				PartsSet.startPresentApp01i.setVisibility(View.INVISIBLE);
			}
			else {
				boolean inst_on = PartsSet.installBonusStateApp01;
				boolean hb_on = PartsSet.timeBonusStateApp00[0];
				boolean db_on = PartsSet.timeBonusStateApp00[1];
				boolean tb_on = (hb_on||db_on);
				if (inst_on) {
					PartsSet.startPresentApp01i.setVisibility(View.VISIBLE);
				}
				else {
					PartsSet.startPresentApp01i.setVisibility(View.INVISIBLE);
				}
				//
				//-- place
				float basescale = 320;
				float baserat = screenWidth/basescale;
				float btnw = 49, btnh = 54;
				float btmmar = 206;
				if (!PartsSet.GPIAP_PAYED) {
					btmmar = 206;
				}
				else {
					btmmar = 156;
				}
				float leftmar = 255;
				//
				float timebonusoffsetx = 0, instbonusoffsetx = 0;
				//
				RelativeLayout.LayoutParams lp0,lp1;
				// Both offsets are 0, so lp0 and lp1 get the same position here. At baserat 2.25
				// that is left 573 px and bottom 463 px.
				if (tb_on && inst_on) {
					lp0 = PartsSet.getRLLParams(btnw,btnh,basescale,screenWidth);
					lp1 = PartsSet.getRLLParams(btnw,btnh,basescale,screenWidth);
					//
					lp0.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
					lp0.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
					lp1.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
					lp1.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
					//
					lp0.leftMargin = (int)((leftmar - timebonusoffsetx)*baserat);
					lp1.leftMargin = (int)((leftmar + instbonusoffsetx)*baserat);
					lp0.bottomMargin = (int)((btmmar - timebonusoffsetx)*baserat);
					lp1.bottomMargin = (int)((btmmar + instbonusoffsetx)*baserat);
					PartsSet.startPresentApp01i.setLayoutParams(lp1);
					PartsSet.startPresentApp01i.setImageResource(R.drawable.present);
				}
				else if (tb_on) {
					lp0 = PartsSet.getRLLParams(btnw,btnh,basescale,screenWidth);
					//
					lp0.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
					lp0.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
					//
					lp0.leftMargin = (int)(leftmar*baserat);
					lp0.bottomMargin = (int)(btmmar*baserat);
				}
				else if (inst_on) {
					lp1 = PartsSet.getRLLParams(btnw,btnh,basescale,screenWidth);
					//
					lp1.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
					lp1.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
					//
					lp1.leftMargin = (int)(leftmar*baserat);
					lp1.bottomMargin = (int)(btmmar*baserat);
					PartsSet.startPresentApp01i.setLayoutParams(lp1);
					PartsSet.startPresentApp01i.setImageResource(R.drawable.present);
				}
				// set callbacks
				if (inst_on) {
					// The handler is attached only when an install bonus is pending, the only case
					// in which the button is made visible.
					PartsSet.startPresentApp01i.setOnTouchListener(new View.OnTouchListener(){
						@Override
						public boolean onTouch(View v, MotionEvent event) {
							ImageButton ib = (ImageButton)v;
					        int action = event.getAction();
					        if(action==MotionEvent.ACTION_DOWN){
					        	ib.setAlpha(128);
					        }
					        else if(MotionEvent.ACTION_CANCEL==action){
					        	ib.setAlpha(255);
					        }
					        else if(MotionEvent.ACTION_UP==action){
					        	ib.setAlpha(255);
					        	presentPressedApp01();
					        }
							return false;
						}
					});
				}
			}
		}
	}
	
	/**
	 * The same rules as setPresentApp0_ for the second slot, 175 units from the left (393 px at
	 * baserat 2.25). Here a time bonus without an install bonus matches neither placement branch
	 * and leaves the button hidden.
	 */
	private void setPresentApp1_(boolean showit) {
		if (PartsSet.BloodInfinite) {
			PartsSet.startPresentApp11i.setVisibility(View.INVISIBLE);
		}
		else {
			if (!showit) {
				PartsSet.startPresentApp11i.setVisibility(View.INVISIBLE);
			}
			else {
				boolean inst_on = PartsSet.installBonusStateApp11;
				boolean hb_on = PartsSet.timeBonusStateApp10[0];
				boolean db_on = PartsSet.timeBonusStateApp10[1];
				boolean tb_on = (hb_on||db_on);
				if (inst_on) {
					PartsSet.startPresentApp11i.setVisibility(View.VISIBLE);
				}
				else {
					PartsSet.startPresentApp11i.setVisibility(View.INVISIBLE);
				}
				//
				//-- place
				float basescale = 320;
				float baserat = screenWidth/basescale;
				float btnw = 49, btnh = 54;
				float btmmar = 206;
				if (!PartsSet.GPIAP_PAYED) {
					btmmar = 206;
				}
				else {
					btmmar = 156;
				}
				float leftmar = 175;
				//
				float timebonusoffsetx = 0, instbonusoffsetx = 0;
				//
				RelativeLayout.LayoutParams lp0,lp1;
				if (tb_on && inst_on) {
					lp0 = PartsSet.getRLLParams(btnw,btnh,basescale,screenWidth);
					lp1 = PartsSet.getRLLParams(btnw,btnh,basescale,screenWidth);
					//
					lp0.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
					lp0.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
					lp1.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
					lp1.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
					//
					lp0.leftMargin = (int)((leftmar - timebonusoffsetx)*baserat);
					lp1.leftMargin = (int)((leftmar + instbonusoffsetx)*baserat);
					lp0.bottomMargin = (int)((btmmar - timebonusoffsetx)*baserat);
					lp1.bottomMargin = (int)((btmmar + instbonusoffsetx)*baserat);
					PartsSet.startPresentApp11i.setLayoutParams(lp1);
					PartsSet.startPresentApp11i.setImageResource(R.drawable.present);
				}
				else if (!tb_on && inst_on) {
					lp1 = PartsSet.getRLLParams(btnw,btnh,basescale,screenWidth);
					//
					lp1.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
					lp1.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
					//
					lp1.leftMargin = (int)(leftmar*baserat);
					lp1.bottomMargin = (int)(btmmar*baserat);
					PartsSet.startPresentApp11i.setLayoutParams(lp1);
					PartsSet.startPresentApp11i.setImageResource(R.drawable.present);
				}
				// set callbacks
				if (inst_on) {
					PartsSet.startPresentApp11i.setOnTouchListener(new View.OnTouchListener(){
						@Override
						public boolean onTouch(View v, MotionEvent event) {
							ImageButton ib = (ImageButton)v;
					        int action = event.getAction();
					        if(action==MotionEvent.ACTION_DOWN){
					        	ib.setAlpha(128);
					        }
					        else if(MotionEvent.ACTION_CANCEL==action){
					        	ib.setAlpha(255);
					        }
					        else if(MotionEvent.ACTION_UP==action){
					        	ib.setAlpha(255);
					        	presentPressedApp11();
					        }
							return false;
						}
					});
				}
			}
		}
	}	
	
	/**
	 * The same rules as setPresentApp1_ for the third slot, 95 units from the left (213 px at
	 * baserat 2.25).
	 */
	private void setPresentApp2_(boolean showit) {
		if (PartsSet.BloodInfinite) {
			PartsSet.startPresentApp21i.setVisibility(View.INVISIBLE);
		}
		else {
			if (!showit) {
				PartsSet.startPresentApp21i.setVisibility(View.INVISIBLE);
			}
			else {
				boolean inst_on = PartsSet.installBonusStateApp21;
				boolean hb_on = PartsSet.timeBonusStateApp20[0];
				boolean db_on = PartsSet.timeBonusStateApp20[1];
				boolean tb_on = (hb_on||db_on);
				if (inst_on) {
					PartsSet.startPresentApp21i.setVisibility(View.VISIBLE);
				}
				else {
					PartsSet.startPresentApp21i.setVisibility(View.INVISIBLE);
				}
				//
				//-- place
				float basescale = 320;
				float baserat = screenWidth/basescale;
				float btnw = 49, btnh = 54;
				float btmmar = 206;
				if (!PartsSet.GPIAP_PAYED) {
					btmmar = 206;
				}
				else {
					btmmar = 156;
				}
				float leftmar = 95;
				//
				float timebonusoffsetx = 0, instbonusoffsetx = 0;
				//
				RelativeLayout.LayoutParams lp0,lp1;
				if (tb_on && inst_on) {
					lp0 = PartsSet.getRLLParams(btnw,btnh,basescale,screenWidth);
					lp1 = PartsSet.getRLLParams(btnw,btnh,basescale,screenWidth);
					//
					lp0.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
					lp0.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
					lp1.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
					lp1.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
					//
					lp0.leftMargin = (int)((leftmar - timebonusoffsetx)*baserat);
					lp1.leftMargin = (int)((leftmar + instbonusoffsetx)*baserat);
					lp0.bottomMargin = (int)((btmmar - timebonusoffsetx)*baserat);
					lp1.bottomMargin = (int)((btmmar + instbonusoffsetx)*baserat);
					PartsSet.startPresentApp21i.setLayoutParams(lp1);
					PartsSet.startPresentApp21i.setImageResource(R.drawable.present);
				}
				else if (!tb_on && inst_on) {
					lp1 = PartsSet.getRLLParams(btnw,btnh,basescale,screenWidth);
					//
					lp1.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
					lp1.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
					//
					lp1.leftMargin = (int)(leftmar*baserat);
					lp1.bottomMargin = (int)(btmmar*baserat);
					PartsSet.startPresentApp21i.setLayoutParams(lp1);
					PartsSet.startPresentApp21i.setImageResource(R.drawable.present);
				}
				// set callbacks
				if (inst_on) {
					PartsSet.startPresentApp21i.setOnTouchListener(new View.OnTouchListener(){
						@Override
						public boolean onTouch(View v, MotionEvent event) {
							ImageButton ib = (ImageButton)v;
					        int action = event.getAction();
					        if(action==MotionEvent.ACTION_DOWN){
					        	ib.setAlpha(128);
					        }
					        else if(MotionEvent.ACTION_CANCEL==action){
					        	ib.setAlpha(255);
					        }
					        else if(MotionEvent.ACTION_UP==action){
					        	ib.setAlpha(255);
					        	presentPressedApp21();
					        }
							return false;
						}
					});
				}
			}
		}
	}
	
	/**
	 * Builds a 240-unit square panel centred horizontally. Its top is half the screen height minus
	 * half the panel height plus 40 units; for example, screen height 1280, panel height 540 and
	 * baserat 2.25 give 640 - 270 + 90 = 460 px. A click anywhere on it dismisses it.
	 * presentPressedMain passes mode 1, which adds one 168x96-unit row holding an icon, the "Daily
	 * Bonus" title and "+1".
	 */
	private void showBonusView (int mode) {
		float basescale = 320;
		float baserat = screenWidth/basescale;
		float viewsize = 240;
		RelativeLayout layout = (RelativeLayout)thisAsSender.findViewById(R.id.start);
		RelativeLayout rl = new RelativeLayout(thisAsSender);
		rl.setBackgroundResource(R.drawable.bonus_bg);
		rl.setPadding(0, 0, 0, 0);
		RelativeLayout.LayoutParams lprl = PartsSet.getRLLParams(viewsize,viewsize,basescale,screenWidth);
		lprl.addRule(RelativeLayout.CENTER_HORIZONTAL);
		lprl.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		lprl.topMargin = (int)(0.5f*screenHeight) - lprl.height/2 + (int)(40*baserat);
		rl.setLayoutParams(lprl);
		rl.setClickable(true); // catch clicks
		rl.setOnClickListener(new View.OnClickListener() {
	   		@Override
	   		public void onClick(View view) {
	   			dismissBonusView();
	   		}
	   	 });
		bonusLayout = rl;
		layout.addView(bonusLayout);
		//
		bonusLayout0 = null;
		bonusLayout1 = null;
		RelativeLayout.LayoutParams lprl0 = null,lprl1 = null;
		//
		
		if (mode==1 || mode==2) {
			{
				bonusLayout1 = new RelativeLayout(thisAsSender);
				lprl1 = PartsSet.getRLLParams(viewsize*0.7f,viewsize*0.4f,basescale,screenWidth);
				bonusLayout1.setLayoutParams(lprl1);
				bonusLayout1.setPadding(0, 0, 0, 0);
				//
				bonusLayout.addView(bonusLayout1);
				//
				ImageView iv1 = new ImageView(thisAsSender);
				iv1.setImageResource(R.drawable.change_bonus);
				RelativeLayout.LayoutParams lpiv;
				lpiv = PartsSet.getRLLParams(viewsize*0.15f,viewsize*0.15f,basescale,screenWidth);
				lpiv.addRule(RelativeLayout.CENTER_VERTICAL);
				lpiv.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
				// Icon is 0.17 of the panel width from the row's left edge and the number is at
				// 0.35, that is 40.8 and 84 units; both are centred vertically.
				lpiv.leftMargin = (int)(viewsize*0.17f*baserat);
				iv1.setLayoutParams(lpiv);
				bonusLayout1.addView(iv1);
				//
				TextView tv1 = new TextView(thisAsSender);
				tv1.setTextColor(Color.BLACK);
				tv1.setTextSize(14);
				tv1.setText("Daily Bonus");
				tv1.setTypeface(Typeface.SERIF, Typeface.BOLD);
				RelativeLayout.LayoutParams lptv;
				lptv = new RelativeLayout.LayoutParams(-2,-2);
				lptv.addRule(RelativeLayout.CENTER_HORIZONTAL);
				lptv.addRule(RelativeLayout.ALIGN_PARENT_TOP);
				lptv.topMargin = (int)(viewsize*0.015f*baserat);
				tv1.setLayoutParams(lptv);
				bonusLayout1.addView(tv1);
				//
				TextView tvn1 = new TextView(thisAsSender);
				tvn1.setTextColor(Color.BLACK);
				tvn1.setTextSize(17);
				String tvstr = "+1"; 
				tvn1.setText(tvstr);
				tvn1.setTypeface(Typeface.SERIF, Typeface.BOLD);
				RelativeLayout.LayoutParams lptvn;
				lptvn = new RelativeLayout.LayoutParams(-2,-2);
				lptvn.addRule(RelativeLayout.CENTER_VERTICAL);
				lptvn.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
				lptvn.leftMargin = (int)(viewsize*0.35f*baserat);
				tvn1.setLayoutParams(lptvn);
				bonusLayout1.addView(tvn1);
			}
		}
		
		float vertMar = viewsize*0.1f;
		if (mode==0) {
			lprl0.addRule(RelativeLayout.CENTER_HORIZONTAL);
			lprl0.addRule(RelativeLayout.CENTER_VERTICAL);
		}
		else if (mode==1)
		{
			// In mode 1 the single row is centred inside the panel.
			lprl1.addRule(RelativeLayout.CENTER_HORIZONTAL);
			lprl1.addRule(RelativeLayout.CENTER_VERTICAL);
		}
		else {
			lprl1.addRule(RelativeLayout.CENTER_HORIZONTAL);
			lprl1.addRule(RelativeLayout.ALIGN_PARENT_TOP);
			lprl1.topMargin = (int)(vertMar*baserat);
			lprl0.addRule(RelativeLayout.CENTER_HORIZONTAL);
			lprl0.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
			lprl0.bottomMargin = (int)(vertMar*baserat);
		}
		//
		//
		// show 
		AlphaAnimation alphaani = new AlphaAnimation(0.0f,1.0f);
		// Fades in over 700 ms; fill-after is off because the end alpha of 1 is the view's normal
		// state.
		alphaani.setDuration(700);
		alphaani.setFillAfter(false);
		bonusLayout.startAnimation(alphaani);
	}
	
	/**
	 * Same panel geometry and click-to-dismiss as showBonusView, but it always builds one row
	 * titled "Installation Bonus Blood" with "+3", pinned 24 units (0.1 of 240) below the panel
	 * top.
	 */
	private void showInstallationBonusView () {
		float basescale = 320;
		float baserat = screenWidth/basescale;
		float viewsize = 240;
		RelativeLayout layout = (RelativeLayout)thisAsSender.findViewById(R.id.start);
		RelativeLayout rl = new RelativeLayout(thisAsSender);
		rl.setBackgroundResource(R.drawable.bonus_bg);
		rl.setPadding(0, 0, 0, 0);
		RelativeLayout.LayoutParams lprl = PartsSet.getRLLParams(viewsize,viewsize,basescale,screenWidth);
		lprl.addRule(RelativeLayout.CENTER_HORIZONTAL);
		lprl.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		lprl.topMargin = (int)(0.5f*screenHeight) - lprl.height/2 + (int)(40*baserat);
		rl.setLayoutParams(lprl);
		rl.setClickable(true); // catch clicks
		rl.setOnClickListener(new View.OnClickListener() {
	   		@Override
	   		public void onClick(View view) {
	   			dismissInstallationBonusView();
	   		}
	   	 });
		ibonusLayout = rl;
		layout.addView(ibonusLayout);
		//
		ibonusLayout0 = null;
		ibonusLayout1 = null;
		RelativeLayout.LayoutParams lprl1 = null;
		//
		ibonusLayout1 = new RelativeLayout(thisAsSender);
		lprl1 = PartsSet.getRLLParams(viewsize*0.7f,viewsize*0.4f,basescale,screenWidth);
		ibonusLayout1.setLayoutParams(lprl1);
		ibonusLayout1.setPadding(0, 0, 0, 0);
		//
		ibonusLayout.addView(ibonusLayout1);
		//
		ImageView iv1 = new ImageView(thisAsSender);
		iv1.setImageResource(R.drawable.change_bonus);
		RelativeLayout.LayoutParams lpiv;
		lpiv = PartsSet.getRLLParams(viewsize*0.15f,viewsize*0.15f,basescale,screenWidth);
		lpiv.addRule(RelativeLayout.CENTER_VERTICAL);
		lpiv.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		lpiv.leftMargin = (int)(viewsize*0.17f*baserat);
		iv1.setLayoutParams(lpiv);
		ibonusLayout1.addView(iv1);
		//
		TextView tv1 = new TextView(thisAsSender);
		tv1.setTextColor(Color.BLACK);
		tv1.setTextSize(14);
		tv1.setText("Installation Bonus Blood");
		tv1.setTypeface(Typeface.SERIF, Typeface.BOLD);
		RelativeLayout.LayoutParams lptv;
		lptv = new RelativeLayout.LayoutParams(-2,-2);
		lptv.addRule(RelativeLayout.CENTER_HORIZONTAL);
		lptv.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		lptv.topMargin = (int)(viewsize*0.015f*baserat);
		tv1.setLayoutParams(lptv);
		ibonusLayout1.addView(tv1);
		//
		TextView tvn1 = new TextView(thisAsSender);
		tvn1.setTextColor(Color.BLACK);
		tvn1.setTextSize(17);
		String tvstr = "+3"; 
		tvn1.setText(tvstr);
		tvn1.setTypeface(Typeface.SERIF, Typeface.BOLD);
		RelativeLayout.LayoutParams lptvn;
		lptvn = new RelativeLayout.LayoutParams(-2,-2);
		lptvn.addRule(RelativeLayout.CENTER_VERTICAL);
		lptvn.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		lptvn.leftMargin = (int)(viewsize*0.35f*baserat);
		tvn1.setLayoutParams(lptvn);
		ibonusLayout1.addView(tvn1);
		//
		float vertMar = viewsize*0.1f;
		lprl1.addRule(RelativeLayout.CENTER_HORIZONTAL);
		lprl1.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		lprl1.topMargin = (int)(vertMar*baserat);
		//
		// show 
		AlphaAnimation alphaani = new AlphaAnimation(0.0f,1.0f);
		alphaani.setDuration(700);
		alphaani.setFillAfter(false);
		ibonusLayout.startAnimation(alphaani);
	}
	
	/**
	 * Refreshes the blood label first, so the blood added by the press is on screen once the panel
	 * goes. Each child row is emptied and removed before the panel itself, and every field is
	 * nulled, so a second dismiss does nothing.
	 */
	private void dismissBonusView () {
		updateBloodLabel();
		//
		if (null!=bonusLayout) {
			if (null!=bonusLayout0) {
				bonusLayout0.removeAllViews();
				bonusLayout.removeView(bonusLayout0);
				bonusLayout0=null;
			}
			if (null!=bonusLayout1) {
				bonusLayout1.removeAllViews();
				bonusLayout.removeView(bonusLayout1);
				bonusLayout1=null;
			}
			RelativeLayout layout = (RelativeLayout)thisAsSender.findViewById(R.id.start);
			layout.removeView(bonusLayout);
			bonusLayout = null;
		}
	}
	
	/**
	 * The same teardown as dismissBonusView, for the installation-bonus panel and its fields.
	 */
	private void dismissInstallationBonusView () {
		updateBloodLabel();
		//
		if (null!=ibonusLayout) {
			if (null!=ibonusLayout0) {
				ibonusLayout0.removeAllViews();
				ibonusLayout.removeView(ibonusLayout0);
				ibonusLayout0=null;
			}
			if (null!=ibonusLayout1) {
				ibonusLayout1.removeAllViews();
				ibonusLayout.removeView(ibonusLayout1);
				ibonusLayout1=null;
			}
			RelativeLayout layout = (RelativeLayout)thisAsSender.findViewById(R.id.start);
			layout.removeView(ibonusLayout);
			ibonusLayout = null;
		}
	}
	
	/**
	 * Sizes and places every start-screen view in 320-unit design coordinates times baserat, sets
	 * images and backgrounds, and wires the promo, counter, info and overlay handlers. It then
	 * sets viewInitialized and calls updateIconView last, because that call reads aaBaseLayout and
	 * hbBaseLayout, which are assigned further down in this method.
	 */
	private void alignParts () {
		//
		//-- reference screen size
		float basescale = 320;
		//
		float baserat = screenWidth / basescale;
		//
		PartsSet.startStartButton.setImageResource(R.drawable.bt_start);
		PartsSet.startAddButton.setImageResource(R.drawable.bt_plus);
		//
		PartsSet.startIconVBi.setImageResource(R.drawable.icon_start);
		PartsSet.startIconZBi.setImageResource(R.drawable.icon_zb_start);
		PartsSet.startIconHBi.setImageResource(R.drawable.icon_hb_start);
		PartsSet.startIconAAi.setImageResource(R.drawable.icon_aa_start);
		//
		PartsSet.startVirusBase.setImageResource(R.drawable.change);
		//
		PartsSet.startInfoBtn.setImageResource(R.drawable.ic_dialog_info);
		PartsSet.startGalleryIconBase.setBackgroundResource(R.drawable.border_photo);

		//
		//-- set bg
		Tools.setBackgroundToRelativeLayoutVertLong(appMain, screenHeight, R.id.start);
		Tools.setBackgroundToRelativeLayoutVertLong(PartsSet.commonTopbarBmp, R.drawable.header_bg, appMain, 50*baserat, R.id.start_topbar);
		Tools.setBackgroundToRelativeLayoutVertLong(PartsSet.commonBtmbarLBmp, R.drawable.bar_bottom, appMain, 84*baserat, R.id.start_btmbar);
		Tools.setBackgroundToRelativeLayoutVertLong(PartsSet.commonAppsbarBmp, R.drawable.bar_apps, appMain, 4*baserat, R.id.start_appsbar);
		//
		//-- mod top bar panel
		RelativeLayout.LayoutParams lpheader = new RelativeLayout.LayoutParams(-1,-2);
		// Top bar is full width, 50 units tall and 44 units from the top, leaving room for the
		// banner strip that onResume adds; at baserat 2.25 that is 112 px tall and 99 px down.
		lpheader.width = (int)(screenWidth);
		lpheader.height = (int)(50*baserat);
		lpheader.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		lpheader.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		lpheader.topMargin = (int)(44*baserat);
		PartsSet.startTopbar.setLayoutParams(lpheader);
		//
		//-- mod info btn lp
		RelativeLayout.LayoutParams lpinfo = new RelativeLayout.LayoutParams(-2,-2);
		lpinfo.addRule(RelativeLayout.CENTER_VERTICAL);
		lpinfo.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		lpinfo.width = (int)(28*baserat);
		lpinfo.height = (int)(20*baserat);
		lpinfo.rightMargin = (int)(5*baserat);
		PartsSet.startInfoBtn.setLayoutParams(lpinfo);
		PartsSet.startInfoBtn.setScaleType(ImageView.ScaleType.FIT_CENTER);
		//
		//-- adjust height of lower panel 
		float btmbary = 50.0f;
		// With GPIAP_PAYED the bottom bars sit on the screen edge. Otherwise they sit 50 units up,
		// leaving room for PartsSet.admobAdviewBase, which is moved under the start layout just
		// below.
		if (PartsSet.GPIAP_PAYED) btmbary = 0.0f;
		//
		//-- mod admob lp
		if (!PartsSet.GPIAP_PAYED) {
			Tools.replaceViewParent(appMain, PartsSet.admobAdviewBase, R.id.start);
		}
		//
		//-- build lp for bottom bar
		RelativeLayout.LayoutParams lpfooter = new RelativeLayout.LayoutParams(-1,-2);
		//
		lpfooter.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		lpfooter.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		lpfooter.width = (int)(screenWidth);
		lpfooter.height = (int)(84*baserat);
		lpfooter.bottomMargin = (int)(btmbary*baserat); 
		PartsSet.startBtmbar.setLayoutParams(lpfooter);
		//
		RelativeLayout.LayoutParams lpappsbar = new RelativeLayout.LayoutParams(-1,-2);
		lpappsbar.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		lpappsbar.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		lpappsbar.width = (int)(screenWidth);
		lpappsbar.height = (int)(88*baserat);
		// The apps bar stacks directly on the bottom bar. For example, unpaid at baserat 2.25 the
		// bottom bar has margin 112 px and height 189 px, so the apps bar's bottom margin is 301
		// px.
		lpappsbar.bottomMargin = lpfooter.bottomMargin+lpfooter.height;
		PartsSet.startAppsbar.setLayoutParams(lpappsbar);
		//
		//
		float space_for_large_icon = screenHeight*basescale/screenWidth
				- 50 /* top header*/ - 84 /* btm ctrlbar*/ - 84 /* btm apps bar */;
		// Free height in design units: screen height converted to units
		// (screenHeight*320/screenWidth), minus the 50-unit header, two bars of 84, 50 for the ad
		// area when unpaid and the 44-unit banner strip. For a 320x480 unpaid screen: 480 - 218 -
		// 50 - 44 = 168.
		if (!PartsSet.GPIAP_PAYED) {
			space_for_large_icon -= 50 /* ad bar*/ ;
		}
		space_for_large_icon -= 44 /* space between top-header and top of screen */;
		//
		float largeiconsize = 180;
		// The icon is 180 units unless the free space minus a 4-unit gap is smaller: with 168
		// units free it becomes 164. With 4 units or fewer free, the 180 default stays.
		if (space_for_large_icon>4 && ((space_for_large_icon-4)<largeiconsize)) largeiconsize=space_for_large_icon - 4;
		//
		RelativeLayout.LayoutParams lplargeicon = PartsSet.getRLLParams(largeiconsize, largeiconsize, basescale, screenWidth);
		lplargeicon.addRule(RelativeLayout.CENTER_HORIZONTAL);
		lplargeicon.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		//
		float largeicon_space = space_for_large_icon * baserat;
		// Icon centre is the header height plus half the free space plus the 44-unit strip, and
		// topMargin moves up by half the icon. For 320x480 unpaid: 50 + 84 + 44 = 178, minus 82
		// gives 96 px.
		float largeicon_y = lpheader.height + 0.5f*largeicon_space; // +1/2 space 
		largeicon_y += 44*baserat;
		float largeicon_topmar = largeicon_y-0.5f*largeiconsize*baserat;
		lplargeicon.topMargin = (int)largeicon_topmar;
		//
		PartsSet.startLargeIcon.setLayoutParams(lplargeicon);
		PartsSet.startLargeIcon.setImageResource(R.drawable.icon_title);
		//
		// zb2 promo
		lplargeicon = PartsSet.getRLLParams(largeiconsize*552/489, largeiconsize, basescale, screenWidth);
		// Promo panel shares the large icon's height and top, with width scaled by 552/489; a
		// 180-unit height gives about 203.2 units of width.
		lplargeicon.addRule(RelativeLayout.CENTER_HORIZONTAL);
		lplargeicon.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		lplargeicon.topMargin = (int)largeicon_topmar;
		//
		PartsSet.startZB2PromoBase.setLayoutParams(lplargeicon);
		//
		float dlbtnwidth = 520*(largeiconsize*552/489)/640;
		// Download button is 520/640 of the promo width, and its height is 92/600 of its own
		// width. The bottom gap equals half the spare width, so it matches the side gaps. At 180
		// units: width 165.1, height 25.3, gap 19.05.
		float dlbtnheight = dlbtnwidth*92/600;
		float dlbtnspc = 0.5f * ((largeiconsize*552/489) - dlbtnwidth);
		RelativeLayout.LayoutParams lpdlbtn = PartsSet.getRLLParams(dlbtnwidth, dlbtnheight, basescale, screenWidth);
		lpdlbtn.addRule(RelativeLayout.CENTER_HORIZONTAL);
		lpdlbtn.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		lpdlbtn.bottomMargin = (int)(dlbtnspc*baserat);
		PartsSet.startZB2PromoButton.setLayoutParams(lpdlbtn);
		//
		float clssize = 24;
		RelativeLayout.LayoutParams lpclsbtn = PartsSet.getRLLParams(clssize, clssize, basescale, screenWidth);
		lpclsbtn.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		lpclsbtn.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		lpclsbtn.topMargin = 0;
		lpclsbtn.rightMargin = 0;
		PartsSet.startZB2PromoCloseButton.setLayoutParams(lpclsbtn);
		// Release hides the promo panel only until the next alignParts or updateBottomPosition,
		// which set its visibility again from zb2IsInstalled.
		PartsSet.startZB2PromoCloseButton.setOnTouchListener(new View.OnTouchListener(){
	        @Override
	        public boolean onTouch(View v, MotionEvent event) {
	        	Log.e("start act", "startZB2PromoClose touched");
		        int act = event.getAction();
		        if (MotionEvent.ACTION_DOWN==act) {
		        	PartsSet.startZB2PromoCloseButton.setAlpha(64);
		        }
		        else if ((MotionEvent.ACTION_CANCEL==act)) {
		        	PartsSet.startZB2PromoCloseButton.setAlpha(255);
		        }
		        else if ((MotionEvent.ACTION_UP==act)) {
		        	PartsSet.startZB2PromoCloseButton.setAlpha(255);
		        	PartsSet.startZB2PromoBase.setVisibility(View.INVISIBLE);
		        }
	            return false;
	        }
		});
		//
		PartsSet.startZB2PromoButton.setEnabled(true);
		PartsSet.startZB2PromoButton.setClickable(true);
		// Fades the button background while pressed and restores it on cancel or release; on
		// release AppMain's startZB2OrGotoStore decides what opens.
		PartsSet.startZB2PromoButton.setOnTouchListener(new View.OnTouchListener(){
	        @Override
	        public boolean onTouch(View v, MotionEvent event) {
	        	Log.e("start act", "startZB2PromoButton touched");
		        int act = event.getAction();
		        if (MotionEvent.ACTION_DOWN==act) {
		        	Log.e("startZB2PromoButton", "action down");
		        	PartsSet.startZB2PromoButton.getBackground().setAlpha(64);
		        }
		        else if ((MotionEvent.ACTION_CANCEL==act)) {
		        	Log.e("startZB2PromoButton", "action cancel");
		        	PartsSet.startZB2PromoButton.getBackground().setAlpha(255);
		        }
		        else if ((MotionEvent.ACTION_UP==act)) {
		        	Log.e("startZB2PromoButton", "action up");
		        	PartsSet.startZB2PromoButton.getBackground().setAlpha(255);
		        	appMain.startZB2OrGotoStore();
		        }
	            return false;
	        }
		});
		//
    	if (appMain.zb2IsInstalled()) {
    		// The promo is visible only while appMain.zb2IsInstalled() reports false.
    		PartsSet.startZB2PromoBase.setVisibility(View.INVISIBLE);
    	}
    	else {
    		PartsSet.startZB2PromoBase.setVisibility(View.VISIBLE);
    	}
	    //
		//-- mod virus base lp
		PartsSet.startVirusBaseBase = (RelativeLayout)thisAsSender.findViewById(R.id.start_virus_base_base);
		RelativeLayout.LayoutParams lp20 = new RelativeLayout.LayoutParams(-2,-2);
		lp20.width = (int)(85/basescale*screenWidth);
		lp20.height = (int)(37/basescale*screenWidth);
		lp20.addRule(RelativeLayout.CENTER_VERTICAL);
		lp20.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		lp20.rightMargin=(int)(2/basescale*screenWidth);
		PartsSet.startVirusBaseBase.setLayoutParams(lp20);
	    //
		//-- mod logo zombie lp
		PartsSet.startLogoZombie = (ImageView)thisAsSender.findViewById(R.id.start_logo_zombie);
		PartsSet.startLogoZombie.setImageResource(R.drawable.logo);
		RelativeLayout.LayoutParams lplogo = new RelativeLayout.LayoutParams(-2,-2);
		lplogo.addRule(RelativeLayout.CENTER_VERTICAL);
		lplogo.addRule(RelativeLayout.CENTER_HORIZONTAL);
		lplogo.width = (int)(185.45454f*baserat);
		lplogo.height = (int)(36f*baserat);
		PartsSet.startLogoZombie.setLayoutParams(lplogo);
		//
		float gbasesize = 58;
		RelativeLayout.LayoutParams lpgbase = PartsSet.getRLLParams(gbasesize, gbasesize, basescale, screenWidth);
		lpgbase.addRule(RelativeLayout.CENTER_VERTICAL);
		lpgbase.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		lpgbase.leftMargin=(int)(8*baserat);
		PartsSet.startGalleryIconBase.setLayoutParams(lpgbase);
		//
		if (PartsSet.FaceListNum <= 1) {
			// A thumbnail appears only when FaceListNum is above 1, using index FaceListNum-1; for
			// example, 3 shows index 2. At 0 or 1 the image is cleared.
			PartsSet.startGalleryIcon.setImageBitmap(null);
		}
		else {
			Bitmap tbmp = Tools.getThumbnailAtIndex(PartsSet.FaceListNum-1, thisAsSender);
			PartsSet.startGalleryIcon.setImageBitmap(tbmp);
		}
		//
		PartsSet.startGalleryIcon.setClickable(true);
		//
		float stbtnh = 50;
		RelativeLayout.LayoutParams lp3 = new RelativeLayout.LayoutParams(-2,-2);
		// The start button keeps a 140:54 aspect at 50 units tall: 50/54*140 is about 129.6 units
		// wide.
		lp3.width = (int)(stbtnh/54*140*baserat);
		lp3.height = (int)(stbtnh*baserat);
		lp3.addRule(RelativeLayout.CENTER_HORIZONTAL);
		lp3.addRule(RelativeLayout.CENTER_VERTICAL);
		PartsSet.startStartButton = (ImageButton) thisAsSender.findViewById(R.id.start_start_btn);
		PartsSet.startStartButton.setLayoutParams(lp3);
		//
		RelativeLayout.LayoutParams lp4 = new RelativeLayout.LayoutParams(-2,-2);
		lp4.width = (int)(17.0*baserat);
		lp4.height = (int)(36.0*baserat);
		lp4.leftMargin = (int)(238.0*baserat);
		lp4.topMargin = (int)(425.0*baserat);
		//
		float addbuttonsize = 23;
		RelativeLayout.LayoutParams lp5 = new RelativeLayout.LayoutParams(-2,-2);
		lp5.width = (int)(addbuttonsize*baserat);
		lp5.height = (int)(addbuttonsize*baserat);
		lp5.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		lp5.addRule(RelativeLayout.CENTER_VERTICAL);
		PartsSet.startAddButton = (ImageButton) thisAsSender.findViewById(R.id.start_add_btn);
		PartsSet.startAddButton.setLayoutParams(lp5);
		// Padding is 12% of the 23-unit button on top and right, about 2.76 units, which shifts
		// the image down and left inside its box.
		PartsSet.startAddButton.setPadding(0, (int)(addbuttonsize*0.12*baserat), (int)(addbuttonsize*0.12*baserat), 0);
		//
		RelativeLayout.LayoutParams lp6 = new RelativeLayout.LayoutParams(-2,-2);
		lp6.addRule(RelativeLayout.CENTER_HORIZONTAL);
		lp6.addRule(RelativeLayout.CENTER_VERTICAL);
		lp6.width = (int)(35.0*baserat);
		lp6.height = (int)(22.0*baserat);
		//
		PartsSet.startBloodLabel = (TextView) thisAsSender.findViewById(R.id.start_blood_num_label);
		PartsSet.startBloodLabel.setLayoutParams(lp6);
		// Called here because the label view is bound only on the line above; calling it earlier
		// would use the reference from a previous build.
		updateBloodLabel();
		//
		float iconsize = 74;
		RelativeLayout.LayoutParams lp10 = new RelativeLayout.LayoutParams(-2,-2);
		// Four 74-unit square icon bases along the apps bar: flush left, 80 units from the left,
		// 80 units from the right and flush right. On a 320-wide screen their left edges fall at
		// 0, 80, 166 and 246.
		lp10.width = (int)(iconsize*baserat);
		lp10.height = lp10.width;
		lp10.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		lp10.addRule(RelativeLayout.CENTER_VERTICAL);
		lp10.leftMargin = (int)(0*baserat);
		PartsSet.startIconVBBasei.setLayoutParams(lp10);
		//
		RelativeLayout.LayoutParams lp11 = new RelativeLayout.LayoutParams(-2,-2);
		lp11.width = lp10.width;
		lp11.height = lp11.width;
		lp11.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		lp11.addRule(RelativeLayout.CENTER_VERTICAL);
		lp11.leftMargin = (int)(80*baserat);
		PartsSet.startIconZBBasei.setLayoutParams(lp11);
		// These saved params supply the base width that the installed-overlay methods multiply by
		// 114/160.
		hbBaseLayout = lp11;
		//
		RelativeLayout.LayoutParams lp12 = new RelativeLayout.LayoutParams(-2,-2);
		lp12.width = lp10.width;
		lp12.height = lp12.width;
		lp12.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		lp12.addRule(RelativeLayout.CENTER_VERTICAL);
		lp12.rightMargin = (int)(80*baserat);
		PartsSet.startIconHBBasei.setLayoutParams(lp12);
		aaBaseLayout = lp12;
		//
		float iconbasesize = iconsize/114*160;
		//
		RelativeLayout.LayoutParams lp13 = new RelativeLayout.LayoutParams(-2,-2);
		lp13.width = lp10.width;
		lp13.height = lp13.width;
		lp13.addRule(RelativeLayout.CENTER_VERTICAL);
		lp13.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		lp13.rightMargin = 0;
		PartsSet.startIconAABasei.setLayoutParams(lp13);
		//
		RelativeLayout.LayoutParams lp14 = new RelativeLayout.LayoutParams(-2,-2);
		lp14.width = (int)(iconbasesize/basescale*screenWidth);
		lp14.height = lp14.width;
		lp14.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		lp14.addRule(RelativeLayout.CENTER_HORIZONTAL);
		lp14.bottomMargin = lp11.bottomMargin - (int)(0.5*(iconbasesize-iconsize)/basescale*screenWidth);
		//
		RelativeLayout.LayoutParams lp15 = new RelativeLayout.LayoutParams(-2,-2);
		lp15.width = (int)(iconbasesize/basescale*screenWidth);
		lp15.height = lp15.width;
		lp15.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		lp15.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		lp15.rightMargin = lp12.rightMargin - (int)(0.5*(iconbasesize-iconsize)/basescale*screenWidth);
		lp15.bottomMargin = lp12.bottomMargin - (int)(0.5*(iconbasesize-iconsize)/basescale*screenWidth);
		//
		if (PartsSet.BloodInfinite) {
			// With infinite blood the counter area is hidden; its touch handler is still attached
			// below.
			PartsSet.startVirusBaseBase.setVisibility(View.INVISIBLE);
		}
		//
		PartsSet.startVirusBaseBase.setClickable(true);
	    PartsSet.startVirusBaseBase.setOnTouchListener(new View.OnTouchListener(){
	        @Override
	        public boolean onTouch(View v, MotionEvent event) {
		        int action = event.getAction();
		        if(action==MotionEvent.ACTION_DOWN){
		        	PartsSet.startAddButton.setImageResource(R.drawable.bt_plus_on);
		        }
		        else if(MotionEvent.ACTION_CANCEL==action){
		        	PartsSet.startAddButton.setImageResource(R.drawable.bt_plus);
		        }else if (1==action) {
		        	PartsSet.startAddButton.setImageResource(R.drawable.bt_plus);
		        	if (PartsSet.BloodInfinite) {
		        		thisAsSender.showDialog(417);
		        	}else{
		        		startVirusAddView();
		        	}
				}
	            return false;
	        }
	    });
	    //
		PartsSet.startInfoBtn.setOnTouchListener(new View.OnTouchListener(){
	        @Override
	        public boolean onTouch(View v, MotionEvent event) {
		        int action = event.getAction();
		        if(action==MotionEvent.ACTION_DOWN){
		        	PartsSet.startInfoBtn.setAlpha(64);
		        }
		        else if(MotionEvent.ACTION_CANCEL==action){
		        	PartsSet.startInfoBtn.setAlpha(255);
		        }else if (1==action) {
		        	PartsSet.startInfoBtn.setAlpha(255);
		        	// Release goes through riseInfoView, which runs onPause's release step before
		        	// the info screen opens.
		        	riseInfoView();
				}
	            return false;
	        }
	    });
	    //
		RelativeLayout.LayoutParams aaOverlayLayout = new RelativeLayout.LayoutParams(-2,-2);
		RelativeLayout.LayoutParams hbOverlayLayout = new RelativeLayout.LayoutParams(-2,-2);
		RelativeLayout.LayoutParams zbOverlayLayout = new RelativeLayout.LayoutParams(-2,-2);
		PartsSet.startIconOvlyAAi.setLayoutParams(aaOverlayLayout);
		PartsSet.startIconOvlyHBi.setLayoutParams(hbOverlayLayout);
		PartsSet.startIconOvlyZBi.setLayoutParams(zbOverlayLayout);
		//
		PartsSet.startIconOvlyAAi.setEnabled(false);
		// Overlays get bare wrap-content params and are disabled and made non-clickable so they do
		// not react to touches; updateIconView, called just below, gives them their real image and
		// size.
		PartsSet.startIconOvlyHBi.setEnabled(false);
		PartsSet.startIconOvlyZBi.setEnabled(false);
		//
		PartsSet.startIconOvlyAAi.setClickable(false);
		PartsSet.startIconOvlyHBi.setClickable(false);
		PartsSet.startIconOvlyZBi.setClickable(false);
		//
    	viewInitialized=true;
    	//
    	// call update
    	updateIconView();
	}

	/**
	 * Re-lays out only the parts that depend on the paid state, repeating alignParts' bottom-bar,
	 * large-icon and promo math without rebinding views or handlers, so alignParts must have run
	 * first. The header params here only supply a height to the icon math and are not applied to
	 * the top bar.
	 */
	public void updateBottomPosition () {
		//--------------------------------------
		//
		//-- reference screen size
		float basescale = 320;
		//
		float baserat = screenWidth / basescale;
		//
		//-- top bar size, used for the large icon position
		RelativeLayout.LayoutParams lpheader = new RelativeLayout.LayoutParams(-1,-2);
		lpheader.width = (int)(screenWidth);
		lpheader.height = (int)(50*baserat);
		lpheader.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		lpheader.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		//
		//-- adjust height of lower panel 
		float btmbary = 50.0f;
		if (PartsSet.GPIAP_PAYED) {
			btmbary = 0.0f;
			// Once paid, the ad base is detached from its parent when it exists, and the bars move
			// down to the screen edge.
			if (null!=PartsSet.admobAdviewBase) Tools.releaseViewFromParent(PartsSet.admobAdviewBase);
		}
		//
		//-- build lp for bottom bar
		RelativeLayout.LayoutParams lpfooter = new RelativeLayout.LayoutParams(-1,-2);
		//
		lpfooter.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		lpfooter.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		lpfooter.width = (int)(screenWidth);
		lpfooter.height = (int)(84*baserat);
		lpfooter.bottomMargin = (int)(btmbary*baserat); 
		PartsSet.startBtmbar.setLayoutParams(lpfooter);
		//
		RelativeLayout.LayoutParams lpappsbar = new RelativeLayout.LayoutParams(-1,-2);
		lpappsbar.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		lpappsbar.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		lpappsbar.width = (int)(screenWidth);
		lpappsbar.height = (int)(88*baserat);
		lpappsbar.bottomMargin = lpfooter.bottomMargin+lpfooter.height;
		PartsSet.startAppsbar.setLayoutParams(lpappsbar);
		//
		//
		float space_for_large_icon = screenHeight*basescale/screenWidth
				- 50 /* top header*/ - 84 /* btm ctrlbar*/ - 84 /* btm apps bar */;
		if (!PartsSet.GPIAP_PAYED) {
			space_for_large_icon -= 50 /* ad bar*/ ;
		}
		space_for_large_icon -= 44 /* space between top-header and top of screen */;
		//
		float largeiconsize = 180;
		// The same clamp as in alignParts; the two copies must be changed together, or the icon
		// would change size when this method runs.
		if (space_for_large_icon>4 && ((space_for_large_icon-4)<largeiconsize)) largeiconsize=space_for_large_icon - 4;

		RelativeLayout.LayoutParams lplargeicon = PartsSet.getRLLParams(largeiconsize, largeiconsize, basescale, screenWidth);
		lplargeicon.addRule(RelativeLayout.CENTER_HORIZONTAL);
		lplargeicon.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		//
		float largeicon_space = space_for_large_icon * baserat;
		float largeicon_y = lpheader.height + 0.5f*largeicon_space; // +1/2 space 
		largeicon_y += 44*baserat;
		float largeicon_topmar = largeicon_y-0.5f*largeiconsize*baserat;
		lplargeicon.topMargin = (int)largeicon_topmar;
		//
		PartsSet.startLargeIcon.setLayoutParams(lplargeicon);
		PartsSet.startLargeIcon.setImageResource(R.drawable.icon_title);
		//
		// zb2 promo
		lplargeicon = PartsSet.getRLLParams(largeiconsize*552/489, largeiconsize, basescale, screenWidth);
		lplargeicon.addRule(RelativeLayout.CENTER_HORIZONTAL);
		lplargeicon.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		lplargeicon.topMargin = (int)largeicon_topmar;
		//
		PartsSet.startZB2PromoBase.setLayoutParams(lplargeicon);
		//
		float dlbtnwidth = 520*(largeiconsize*552/489)/640;
		float dlbtnheight = dlbtnwidth*92/600;
		float dlbtnspc = 0.5f * ((largeiconsize*552/489) - dlbtnwidth);
		RelativeLayout.LayoutParams lpdlbtn = PartsSet.getRLLParams(dlbtnwidth, dlbtnheight, basescale, screenWidth);
		lpdlbtn.addRule(RelativeLayout.CENTER_HORIZONTAL);
		lpdlbtn.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		lpdlbtn.bottomMargin = (int)(dlbtnspc*baserat);
		PartsSet.startZB2PromoButton.setLayoutParams(lpdlbtn);
		//
		float clssize = 24;
		RelativeLayout.LayoutParams lpclsbtn = PartsSet.getRLLParams(clssize, clssize, basescale, screenWidth);
		lpclsbtn.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		lpclsbtn.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		lpclsbtn.topMargin = 0;
		lpclsbtn.rightMargin = 0;
		PartsSet.startZB2PromoCloseButton.setLayoutParams(lpclsbtn);
		//
    	if (appMain.zb2IsInstalled()) {
    		PartsSet.startZB2PromoBase.setVisibility(View.INVISIBLE);
    	}
    	else {
    		PartsSet.startZB2PromoBase.setVisibility(View.VISIBLE);
    	}
		//
		if (PartsSet.BloodInfinite) {
			PartsSet.startVirusBaseBase.setVisibility(View.INVISIBLE);
		}
		else {
			// The label is refreshed only for finite blood, because the counter area is hidden
			// otherwise.
			updateBloodLabel();
		}
	}	
	
	/**
	 * Installed state: a red icon overlay centred on the base, 114/160 of aaBaseLayout's width. A
	 * 74-unit base at baserat 2.25 is 166 px, so the overlay is 118 px square.
	 */
	private void aaLayoutInstalled () {
		float basescale = 320;
		float baserat = screenWidth / basescale;
		float otherSize = 0;
		float ratio = 0;
		//
		if (dispIsLong) {
			otherSize = screenHeight*basescale/480;
			ratio = screenHeight/480;
		}
		else {
			otherSize = screenWidth*480/basescale;
			ratio = screenWidth/basescale;
		}
    	PartsSet.startIconOvlyAAi.setImageResource(R.drawable.icon_red);
    	int wid = (int)(aaBaseLayout.width*114f/160f);
		RelativeLayout.LayoutParams aaOverlayLayout = new RelativeLayout.LayoutParams(-2,-2);
		aaOverlayLayout.width = wid;
		aaOverlayLayout.height = wid;
		aaOverlayLayout.addRule(RelativeLayout.CENTER_HORIZONTAL);
		aaOverlayLayout.addRule(RelativeLayout.CENTER_VERTICAL);
		PartsSet.startIconOvlyAAi.setLayoutParams(aaOverlayLayout);
	}
	
	/**
	 * Not-installed badge: 27x14 units at the bottom right of the base, 4.5 units from the right
	 * and 23 from the bottom. At baserat 2.25 that is 60x31 px with margins 10 and 51.
	 */
	private void aaLayoutNotInstalled () {
		float basescale = 320;
		float baserat = screenWidth / basescale;
		float otherSize = 0;
		float ratio = 0;
		//
		if (dispIsLong) {
			otherSize = screenHeight*basescale/480;
			ratio = screenHeight/480;
		}
		else {
			otherSize = screenWidth*480/basescale;
			ratio = screenWidth/basescale;
		}
    	float iconposy = 23;
    	float lrmargin = 4.5f;
    	PartsSet.startIconOvlyAAi.setImageResource(R.drawable.get);
		RelativeLayout.LayoutParams aaOverlayLayout = new RelativeLayout.LayoutParams(-2,-2);
		aaOverlayLayout.width = (int)(27*baserat);
		aaOverlayLayout.height = (int)(14*baserat);
		aaOverlayLayout.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		aaOverlayLayout.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		aaOverlayLayout.rightMargin = (int)(lrmargin*baserat);
		aaOverlayLayout.bottomMargin = (int)(iconposy*baserat);
		PartsSet.startIconOvlyAAi.setLayoutParams(aaOverlayLayout);
	}
	
	/**
	 * The same as aaLayoutInstalled, for the startIconOvlyHBi overlay, sized from hbBaseLayout's
	 * width.
	 */
	private void hbLayoutInstalled () {
		float basescale = 320;
		float baserat = screenWidth / basescale;
		float otherSize = 0;
		float ratio = 0;
		//
		if (dispIsLong) {
			otherSize = screenHeight*basescale/480;
			ratio = screenHeight/480;
		}
		else {
			otherSize = screenWidth*480/basescale;
			ratio = screenWidth/basescale;
		}
    	PartsSet.startIconOvlyHBi.setImageResource(R.drawable.icon_red);
    	int wid = (int)(hbBaseLayout.width*114f/160f);
		RelativeLayout.LayoutParams hbOverlayLayout = new RelativeLayout.LayoutParams(-2,-2);
		hbOverlayLayout.width = wid;
		hbOverlayLayout.height = wid;
		hbOverlayLayout.addRule(RelativeLayout.CENTER_HORIZONTAL);
		hbOverlayLayout.addRule(RelativeLayout.CENTER_VERTICAL);
		PartsSet.startIconOvlyHBi.setLayoutParams(hbOverlayLayout);
	}
	
	/**
	 * A badge like aaLayoutNotInstalled but with the free image and its size scaled by ratio; with
	 * dispIsLong false, ratio equals screenWidth/320, the same value as baserat.
	 */
	private void hbLayoutNotInstalled () {
		float basescale = 320;
		float baserat = screenWidth / basescale;
		float otherSize = 0;
		float ratio = 0;
		//
		if (dispIsLong) {
			otherSize = screenHeight*basescale/480;
			ratio = screenHeight/480;
		}
		else {
			otherSize = screenWidth*480/basescale;
			ratio = screenWidth/basescale;
		}
    	float iconposy = 23;
    	float lrmargin = 4.5f;
    	PartsSet.startIconOvlyHBi.setImageResource(R.drawable.free);
		RelativeLayout.LayoutParams hbOverlayLayout = new RelativeLayout.LayoutParams(-2,-2);
		hbOverlayLayout.width = (int)(27*ratio);
		hbOverlayLayout.height = (int)(14*ratio);
		hbOverlayLayout.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		hbOverlayLayout.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		hbOverlayLayout.rightMargin = (int)(lrmargin*baserat);
		hbOverlayLayout.bottomMargin = (int)(iconposy*baserat);
		PartsSet.startIconOvlyHBi.setLayoutParams(hbOverlayLayout);
	}
	
	/**
	 * Installed overlay for startIconOvlyZBi, sized from hbBaseLayout's width in the same way as
	 * hbLayoutInstalled.
	 */
	private void zbLayoutInstalled () {
		float basescale = 320;
		float baserat = screenWidth / basescale;
		float otherSize = 0;
		float ratio = 0;
		//
		if (dispIsLong) {
			otherSize = screenHeight*basescale/480;
			ratio = screenHeight/480;
		}
		else {
			otherSize = screenWidth*480/basescale;
			ratio = screenWidth/basescale;
		}
    	PartsSet.startIconOvlyZBi.setImageResource(R.drawable.icon_red);
    	int wid = (int)(hbBaseLayout.width*114f/160f);
		RelativeLayout.LayoutParams hbOverlayLayout = new RelativeLayout.LayoutParams(-2,-2);
		hbOverlayLayout.width = wid;
		hbOverlayLayout.height = wid;
		hbOverlayLayout.addRule(RelativeLayout.CENTER_HORIZONTAL);
		hbOverlayLayout.addRule(RelativeLayout.CENTER_VERTICAL);
		PartsSet.startIconOvlyZBi.setLayoutParams(hbOverlayLayout);
	}
	
	/**
	 * Not-installed badge for startIconOvlyZBi, with the same image and geometry as
	 * hbLayoutNotInstalled.
	 */
	private void zbLayoutNotInstalled () {
		float basescale = 320;
		float baserat = screenWidth / basescale;
		float otherSize = 0;
		float ratio = 0;
		//
		if (dispIsLong) {
			otherSize = screenHeight*basescale/480;
			ratio = screenHeight/480;
		}
		else {
			otherSize = screenWidth*480/basescale;
			ratio = screenWidth/basescale;
		}
    	float iconposy = 23;
    	float lrmargin = 4.5f;
    	PartsSet.startIconOvlyZBi.setImageResource(R.drawable.free);
		RelativeLayout.LayoutParams hbOverlayLayout = new RelativeLayout.LayoutParams(-2,-2);
		hbOverlayLayout.width = (int)(27*ratio);
		hbOverlayLayout.height = (int)(14*ratio);
		hbOverlayLayout.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		hbOverlayLayout.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		hbOverlayLayout.rightMargin = (int)(lrmargin*baserat);
		hbOverlayLayout.bottomMargin = (int)(iconposy*baserat);
		PartsSet.startIconOvlyZBi.setLayoutParams(hbOverlayLayout);
	}
	
	private void startVirusAddView() {
		appMain.swtStartToVirus();
	}
	
    /**
     * Attaches handlers to the start button, the gallery thumbnail and the three companion icons.
     * Each one dims on ACTION_DOWN, restores on cancel and acts on ACTION_UP. Each returns false,
     * so the view's own touch handling keeps running and must consume the DOWN for the UP to
     * arrive.
     */
    private void initClicks () {
    	PartsSet.startStartButton = (ImageButton) thisAsSender.findViewById(R.id.start_start_btn);
		PartsSet.startStartButton.setOnTouchListener(new View.OnTouchListener(){ 
			@Override 
			public boolean onTouch(View v, MotionEvent event) { 
				int action = event.getAction(); 
				if (action==MotionEvent.ACTION_DOWN) { 
					PartsSet.startStartButton.setAlpha(128);
				} 
				//
				else if(MotionEvent.ACTION_CANCEL==action){
					PartsSet.startStartButton.setAlpha(255);
				}
				else if(MotionEvent.ACTION_UP==action){ 
					PartsSet.startStartButton.setAlpha(255);
					// Release leaves for the select screen through AppMain.
					returnForStart ();
				} 
				return false; 
			} 
		});
		//
		PartsSet.startGalleryIcon.setOnTouchListener(new View.OnTouchListener(){
	        @Override
	        public boolean onTouch(View v, MotionEvent event) {
	        	ImageView iv = (ImageView)v;
		        int action = event.getAction();
		        if(action==MotionEvent.ACTION_DOWN){
		        	iv.setAlpha(64);
		        }
		        else if(MotionEvent.ACTION_CANCEL==action){
		        	iv.setAlpha(255);
		        }else if (1==action) {
		        	iv.setAlpha(255);
		        	appMain.displayGallery();
				}
	            return false;
	        }
	    });
		//
		PartsSet.startIconHBi.setOnTouchListener(new View.OnTouchListener(){
    		@Override 
    		public boolean onTouch(View v, MotionEvent event) { 
    			int action = event.getAction(); 
    			if (action==MotionEvent.ACTION_DOWN) { 
    				PartsSet.startIconHBi.setAlpha(128);
    			} 
    			else if(MotionEvent.ACTION_CANCEL==action){
					PartsSet.startIconHBi.setAlpha(255);
    			} 
    			else if(MotionEvent.ACTION_UP==action){ 
    				// Tries three packages in a fixed order and starts the first installed one by
    				// the explicit class name package + ".AppMain", setting the matching install
    				// flag at each check. If the launch throws ActivityNotFoundException, the
    				// website helper opens instead. If none is installed, the install-request
    				// panel opens with index 0.
    				PartsSet.startIconHBi.setAlpha(255);
    				//
    		    	Intent intent = new Intent();
		    		String pkgname = "com.velvavan.HauntedFaceAUOne";
		    		String intentname = pkgname+".AppMain";
		    		if (Tools.checkInstallation(pkgname, ctxt)) {
		    			PartsSet.AppInstalledHauntedBoothAUi=true;
		    			intent.setClassName(pkgname,intentname);
		    			try {
		    				thisAsSender.startActivity(intent);
		    			}catch (ActivityNotFoundException e) {
		    				((AppMain)thisAsSender).gotoHBFreeWebsite();
		    			}
		    		}else{
		    			PartsSet.AppInstalledHauntedBoothAUi=false;
		    			pkgname = "com.velvavan.HauntedFace";
		    			intentname = pkgname+ ".AppMain";
		    			if (Tools.checkInstallation(pkgname, ctxt)) {
		    				PartsSet.AppInstalledHauntedBoothi = true;
		    				intent.setClassName(pkgname,intentname);
		    				try {
		    					thisAsSender.startActivity(intent);
		    				}catch (ActivityNotFoundException e) {
								((AppMain)thisAsSender).gotoHBFreeWebsite();
							}
		    			}else{
			    			PartsSet.AppInstalledHauntedBoothi = false;
			    			pkgname = "com.velvavan.HauntedFaceFree";
			    			intentname = pkgname+ ".AppMain";
			    			if (Tools.checkInstallation(pkgname, ctxt)) {
			    				PartsSet.AppInstalledHauntedBoothFreei = true;
			    				intent.setClassName(pkgname,intentname);
			    				try {
			    					thisAsSender.startActivity(intent);
			    				}catch (ActivityNotFoundException e) {
									((AppMain)thisAsSender).gotoHBFreeWebsite();
								}
			    			}else{
				    			PartsSet.AppInstalledHauntedBoothFreei = false;
				    			showInstReqView(0);
			    			}
		    			}
		    		}
    			} 
    			return false; 
    		} 
    	});

		//
		PartsSet.startIconAAi.setOnTouchListener(new View.OnTouchListener(){
    		@Override 
    		public boolean onTouch(View v, MotionEvent event) { 
    			int action = event.getAction(); 
    			if (action==MotionEvent.ACTION_DOWN) { 
    				PartsSet.startIconAAi.setAlpha(128);
    			} 
    			else if(MotionEvent.ACTION_CANCEL==action){
					PartsSet.startIconAAi.setAlpha(255);
    			} 
    			else if(MotionEvent.ACTION_UP==action){ 
    				// Checks one package: when installed it is launched with the same website
    				// fallback; otherwise the flag is cleared and index 1 opens the
    				// install-request panel.
    				PartsSet.startIconAAi.setAlpha(255);
    				//
    		    	Intent intent = new Intent();
    		    	//
	    			String pkgname = "com.velvavan.PhotoAvatarAU";
	    			String intentname = pkgname+ ".AppMain";
	    			if (Tools.checkInstallation(pkgname, ctxt)) {
	    				PartsSet.AppInstalledAlienAvatari = true;
	    				intent.setClassName(pkgname,intentname);
	    				try {
	    					thisAsSender.startActivity(intent);
	    				}catch (ActivityNotFoundException e) {
							((AppMain)thisAsSender).gotoAAWebsite();
						}
	    			}
	    			else {
		    			PartsSet.AppInstalledAlienAvatari = false;
		    			showInstReqView(1);
	    			}
    			} 
    			return false; 
    		} 
    	});
		//
		PartsSet.startIconZBi.setOnTouchListener(new View.OnTouchListener(){
    		@Override 
    		public boolean onTouch(View v, MotionEvent event) { 
    			int action = event.getAction(); 
    			if (action==MotionEvent.ACTION_DOWN) { 
    				PartsSet.startIconZBi.setAlpha(128);
    			} 
    			else if(MotionEvent.ACTION_CANCEL==action){
					PartsSet.startIconZBi.setAlpha(255);
    			} 
    			else if(MotionEvent.ACTION_UP==action){ 
    				// Two packages are checked in order; a match sets AppInstalledZombieBoothi or
    				// AppInstalledZombieBoothFreei respectively and launches it with the website
    				// fallback. With neither found, index 2 opens the install-request panel.
    				PartsSet.startIconZBi.setAlpha(255);
    				//
    		    	Intent intent = new Intent();
		    		String pkgname = "com.velvavan.ZombieBooth";
		    		String intentname = pkgname+".AppMain";
		    		if (Tools.checkInstallation(pkgname, ctxt)) {
		    			PartsSet.AppInstalledZombieBoothi=true;
		    			intent.setClassName(pkgname,intentname);
	    				try {
	    					thisAsSender.startActivity(intent);
	    				}catch (ActivityNotFoundException e) {
							((AppMain)thisAsSender).gotoZBWebsite();
						}
		    		}else{
		    			pkgname = "com.velvavan.ZombieBoothAUOne";
		    			intentname = pkgname+ ".AppMain";
		    			if (Tools.checkInstallation(pkgname, ctxt)) {
		    				PartsSet.AppInstalledZombieBoothFreei = true;
		    				intent.setClassName(pkgname,intentname);
		    				try {
		    					thisAsSender.startActivity(intent);
		    				}catch (ActivityNotFoundException e) {
								((AppMain)thisAsSender).gotoZBWebsite();
							}
		    			}else{
			    			showInstReqView(2);
		    			}
		    		}

    			} 
    			return false; 
    		} 
    	});
    }
    
    /**
     * View id of the install-request panel shown last; dismissInstReqView looks the panel up by
     * this id.
     */
    private int irlayoutIndex=99;
    /**
     * App index of the panel shown last, read by gotoStoreProcess when Download is released.
     */
    private int currentAppIndex=0;
    /**
     * Builds a 305x430-unit panel centred on screen, shrunk by rat when 430 units would exceed 95%
     * of the screen height. For 480x640, baserat is 1.5 and 430 units is 645 px, over 608, so rat
     * is about 0.943 and the panel about 287.5x405.3 units. rat scales most child sizes and
     * offsets. appind 0 or 1 picks those apps' assets; any other value picks the third.
     */
    private void showInstReqView (int appind) {
		float basescale = 320;
		float baserat = screenWidth/basescale;
		float vieww = 305;
		float viewh = 430;
		float rat = 1.0f;
		RelativeLayout layout = (RelativeLayout)thisAsSender.findViewById(R.id.start);
		float rh = viewh*baserat;
		if (rh>screenHeight*0.95f) {
			rat = (screenHeight*0.95f)/rh;
		}
		vieww *= rat;
		viewh *= rat;
		RelativeLayout rl = new RelativeLayout(thisAsSender);
		rl.setClickable(true);
		rl.setBackgroundResource(R.drawable.bonus_bg);
		rl.setPadding(0, 0, 0, 0);
		RelativeLayout.LayoutParams lprl = PartsSet.getRLLParams(vieww,viewh,basescale,screenWidth);
		lprl.addRule(RelativeLayout.CENTER_HORIZONTAL);
		lprl.addRule(RelativeLayout.CENTER_VERTICAL);
		rl.setLayoutParams(lprl);
		//
		// first unused view id from 99 on
		int idx = 99;
		// Takes the first id from 99 upward that the start layout does not already hold. The panel
		// can then be found again by that id, since irlayoutIndex keeps only the latest one.
		while ( null!=layout.findViewById(idx) ) {
			idx++;
		}
		irlayoutIndex=idx;
		rl.setId(idx);
		//
		layout.addView(rl);
		//
		Button xbtn = new Button(thisAsSender);
		xbtn.setBackgroundResource(R.drawable.x);
		RelativeLayout.LayoutParams xblp = PartsSet.getRLLParams(29*rat,30*rat,basescale,screenWidth);
		xblp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		xblp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		xblp.rightMargin=(int)(18*baserat*rat);
		xblp.topMargin=(int)(18*baserat*rat);
		xbtn.setLayoutParams(xblp);
		// Only the release closes the panel; the down and cancel branches do nothing.
		xbtn.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v,MotionEvent event) {
				int action = event.getAction();
				if (action==MotionEvent.ACTION_DOWN) {
				}
				else if(MotionEvent.ACTION_CANCEL==action){
				}
				else if(MotionEvent.ACTION_UP==action){
					dismissInstReqView();
				}
				return false;
			}
		});
		rl.addView(xbtn);
		//
		ImageView primg = new ImageView(appMain);
		int prrid;
		String prtxt = "";
		// Promo image and title text are chosen by LocaleIsJapan and appind; the image is 190x90
		// and the title 210x80 units.
		if (PartsSet.LocaleIsJapan) {
			if (appind==0) 
			{ prrid=R.drawable.hb_promo_jp; prtxt = "「呪顔」ダウンロードで\n特別アイテムGET!"; }
			else if (appind==1)
			{ prrid=R.drawable.aa_promo_jp; prtxt = "「エイリアンアバター」\nダウンロードで特別アイテムGET!"; }
			else 
			{ prrid=R.drawable.zb_promo_jp; prtxt = "「ゾンビブース」\nダウンロードで特別アイテムGET!"; }
		}
		else {
			if (appind==0) 
			{ prrid=R.drawable.hb_promo_en; prtxt = "Get bonuses by downloading\nHauntedBooth!"; }
			else if (appind==1)
			{ prrid=R.drawable.aa_promo_en; prtxt = "Get bonuses by downloading\nAlienAvatar!"; }
			else 
			{ prrid=R.drawable.zb_promo_en; prtxt = "Get bonuses by downloading\nZombieBooth!"; }
		}
		primg.setImageResource(prrid);
		RelativeLayout.LayoutParams primglp = PartsSet.getRLLParams(190*rat,90*rat,basescale,screenWidth);
		primglp.addRule(RelativeLayout.CENTER_HORIZONTAL);
		primglp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		primglp.topMargin = (int)(28*rat*baserat);
		primg.setLayoutParams(primglp);
		rl.addView(primg);
		//
		TextView titlev = new TextView(appMain);
		titlev.setText(prtxt);
		titlev.setTextSize(14);
		titlev.setTextColor(Color.BLACK);
		titlev.setGravity(Gravity.CENTER);
		RelativeLayout.LayoutParams titlerl = PartsSet.getRLLParams(210*rat,80*rat,basescale,screenWidth);
		titlerl.addRule(RelativeLayout.CENTER_HORIZONTAL);
		titlerl.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		titlerl.topMargin = (int)(120*baserat);
		titlev.setLayoutParams(titlerl);
		rl.addView(titlev);
		//
		RelativeLayout rl1 = new RelativeLayout(appMain);
		rl1.setBackgroundResource(R.drawable.bg_message);
		rl1.setPadding(0, 0, 0, 0);
		RelativeLayout.LayoutParams rllp1 = PartsSet.getRLLParams(192*rat,122*rat,basescale,screenWidth);
		rllp1.addRule(RelativeLayout.CENTER_HORIZONTAL);
		rllp1.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		rllp1.topMargin = (int)(200*rat*baserat);
		rl1.setLayoutParams(rllp1);
		rl.addView(rl1);
		// 
		ImageView iimg = new ImageView(appMain);
		int iimgrid;
		if (appind==0) iimgrid=R.drawable.icon_hb_round;
		else if (appind==1) iimgrid=R.drawable.icon_aa_round;
		else iimgrid=R.drawable.icon_zb_round;
		iimg.setImageResource(iimgrid);
		RelativeLayout.LayoutParams iimglp = PartsSet.getRLLParams(22*rat,22*rat,basescale,screenWidth);
		iimglp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		iimglp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		iimglp.leftMargin = (int)(8*rat*baserat);
		iimglp.topMargin = (int)(39*rat*baserat);
		iimg.setLayoutParams(iimglp);
		rl1.addView(iimg);
		//
		TextView ptxt = new TextView(appMain);
		if (PartsSet.LocaleIsJapan) {
			ptxt.setText("特別アイテム");
		}
		else {
			ptxt.setText("Special item");
		}
		RelativeLayout.LayoutParams ptxtlp = PartsSet.getRLLParams(160*rat,24*rat,basescale,screenWidth);
		ptxtlp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		ptxtlp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		ptxtlp.topMargin = (int)(39*rat*baserat);
		ptxtlp.leftMargin = (int)(44*rat*baserat);
		ptxt.setLayoutParams(ptxtlp);
		ptxt.setTextColor(Color.BLACK);
		ptxt.setTextSize(13);
		ptxt.setTextAppearance(ctxt,android.R.style.TextAppearance_DeviceDefault_Widget_ActionBar_Subtitle_Inverse);
		ptxt.setGravity(Gravity.LEFT|Gravity.CENTER_VERTICAL);
		rl1.addView(ptxt);
		//
		ImageView vimg = new ImageView(appMain);
		vimg.setImageResource(R.drawable.change_s);
		RelativeLayout.LayoutParams vimglp = PartsSet.getRLLParams(16*rat,24*rat,basescale,screenWidth);
		vimglp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		vimglp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		vimglp.leftMargin = (int)(11*rat*baserat);
		vimglp.topMargin = (int)(65*rat*baserat);
		vimg.setLayoutParams(vimglp);
		rl1.addView(vimg);
		//
		ptxt = new TextView(appMain);
		// Both locales show the same "+ 3", matching the three blood that addInstallationBlood
		// grants.
		if (PartsSet.LocaleIsJapan) {
			ptxt.setText("+ 3");
		}
		else {
			ptxt.setText("+ 3");
		}
		ptxtlp = PartsSet.getRLLParams(160*rat,24*rat,basescale,screenWidth);
		ptxtlp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		ptxtlp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		ptxtlp.topMargin = (int)(65*rat*baserat);
		ptxtlp.leftMargin = (int)(44*rat*baserat);
		ptxt.setLayoutParams(ptxtlp);
		ptxt.setTextColor(Color.BLACK);
		ptxt.setTextSize(13);
		ptxt.setTextAppearance(ctxt,android.R.style.TextAppearance_DeviceDefault_Widget_ActionBar_Subtitle_Inverse);
		ptxt.setGravity(Gravity.LEFT|Gravity.CENTER_VERTICAL);
		rl1.addView(ptxt);
		//
		Button bbtn = new Button(appMain);
		bbtn.setBackgroundResource(R.drawable.bt_red);
		if (PartsSet.LocaleIsJapan) {
			bbtn.setText("ダウンロード");
		}
		else {
			bbtn.setText("Download");
		}
		bbtn.setTextColor(Color.BLACK);
		bbtn.setTextSize(13);
		bbtn.setGravity(Gravity.CENTER);
		bbtn.setPadding(0, 0, 0, 0);
		RelativeLayout.LayoutParams bbtnlp = PartsSet.getRLLParams(188*rat,47*rat,basescale,screenWidth);
		bbtnlp.addRule(RelativeLayout.CENTER_HORIZONTAL);
		bbtnlp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		bbtnlp.bottomMargin = (int)(28.0*rat*baserat);
		bbtn.setLayoutParams(bbtnlp);
		// Stored before the listener is attached, so the Download handler acts for this panel's
		// app.
		currentAppIndex = appind;
		bbtn.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v,MotionEvent event) {
				Button b = (Button)v;
				// Any event other than ACTION_DOWN restores the normal background. On release, the
				// store or website opens first and then the panel is removed.
				b.setPadding(0, 0, 0, 0);
				int action = event.getAction();
				if (action==MotionEvent.ACTION_DOWN) {
					b.setBackgroundResource(R.drawable.bt_red_on);
				}
				else{
					b.setBackgroundResource(R.drawable.bt_red);
				}
				if (MotionEvent.ACTION_UP==action) {
					gotoStoreProcess();
					dismissInstReqView();
				}
				return false;
			}
		});
		rl.addView(bbtn);
	}
    
    /**
     * Maps the stored index to AppMain's helpers: 0 and 1 to their own sites, and any other value
     * to the third app's site.
     */
    private void gotoStoreProcess() {
		//
    	if (currentAppIndex==0) {
    		appMain.gotoHBFreeWebsite();
    	}
    	else if (currentAppIndex==1){
    		appMain.gotoAAWebsite();
    	}else{
    		appMain.gotoZBWebsite();
    	}
	}

	/**
	 * Looks the panel up by irlayoutIndex; when no view has that id, as after a second dismiss,
	 * nothing is removed.
	 */
	private void dismissInstReqView () {
		RelativeLayout layout = (RelativeLayout)thisAsSender.findViewById(R.id.start);
		RelativeLayout rl = (RelativeLayout)thisAsSender.findViewById(irlayoutIndex);
		if (null!=rl) {
			layout.removeView(rl);
		}
	}
	
	private void returnForStart () {
		appMain.swtStartToSelect();
	}
	
	/**
	 * Calls onPause first, which releases the gallery and start bitmaps while nextIntent is 0,
	 * then asks AppMain to show the info screen.
	 */
	private void riseInfoView() {
		onPause();
		appMain.displayInfo();
	}
}
