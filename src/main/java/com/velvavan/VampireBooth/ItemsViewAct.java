/*
 * Runs a face-part customisation screen on top of the main layout. onCreate inflates the screen
 * and onResume lays out its bars and buttons. A worker thread then loads thumbnails and posts back
 * to build five wrapping Gallery strips (special, eyes, mouth, scar, skin) and to size the face
 * area. Gallery selections change working iview* indices copied from the current* ones, so edits
 * stay apart until okItemChange commits them. The random button redraws every kind by chaining one
 * gallery's selection into the next, and onPause tears the views and images down again.
 */
package com.velvavan.VampireBooth;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Handler;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.Gallery;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Extends nothing and is not an Activity: every view call goes through the AppMain passed in, and
 * the constructor builds and shows the whole screen at once.
 */
public class ItemsViewAct {
	private AppMain appMain = null;
	
	private DispAct dispAct = null;
	
	private RelativeLayout dispListBase = null;
	private ScrollView dispListScroll = null;
	private RelativeLayout dispListNoScroll = null;
	private LinearLayout dispListLL = null;
	private RelativeLayout dispListRL = null;
	
	private Gallery dispSkinGallery;
	private Gallery dispMouthGallery;
	private Gallery dispEyesGallery;
	private Gallery dispScarGallery;
	private Gallery dispSpecialGallery;
	
	/**
	 * Gates the five *ItemSelected methods: while true, gallery selections are ignored unless a
	 * random run is under way; destroyItemDetailView sets it back to false.
	 */
	private boolean checkingPrice = false; 
	
	/**
	 * Tap tracking per gallery: onItemClick sets the flag and index, and the next onItemSelected
	 * applies the selection only if its decoded index matches; a drag (ACTION_MOVE) clears the
	 * flag.
	 */
	private boolean skinClicked = false;
	private boolean mouthClicked = false;
	private boolean eyesClicked = false;
	private boolean scarClicked = false;
	private boolean specialClicked = false;
	private int skinClickedIndex = -1;
	private int mouthClickedIndex = -1;
	private int eyesClickedIndex = -1;
	private int scarClickedIndex = -1;
	private int specialClickedIndex = -1;

	private int faceIndex = 0;
	private String faceName = null;

	/**
	 * Set by any gallery selection and cleared in onCreate; backPressedProcess reads it to decide
	 * whether to ask before leaving.
	 */
	private boolean isDirty = false;

	/**
	 * Face-area geometry computed by setFaceImage in 320-wide reference units; it is multiplied by
	 * screenWidth / 320 only when written into layout params.
	 */
	private float itemFaceImageTopMargin;
	private float itemFaceImageScaleWidth;
	private float itemFaceImageScaleHeight;
	private float itemFaceImageScale;
	private float faceImageOffsetx = 0.0f;
	private float faceImageOffsety = 0.0f;
	private float leftPaddingOut = 180;
	private float rightPaddingOut = 180;
	private float topPaddingOut = 180;
	private float bottomPaddingOut = 180;
	float faceBaseSize;
	float faceBaseBtmMar;
	float faceBaseLeftMar;
	/**
	 * Enlarges the square face area to 1.5 times the free height, capped at 320 reference units in
	 * setFaceImage.
	 */
	float faceBaseExpand = 1.5f;
	
	private Bitmap faceImageForItems = null;
	private Bitmap bgImageForItems = null;
	private int itemsFaceImageSize = 128;
	private Bitmap innerEyesImageForItems = null;
	private Bitmap higeImageForItems = null;
	private Bitmap hairImageForItems = null;
	private Bitmap spHairImageForItems = null;
	
	/**
	 * Part directories filled by setDllPath; each is null when that part's index is negative,
	 * meaning no part of that kind.
	 */
	private String higeDLLPath = null;
	private String eyesIDLLPath = null;
	private String eyesODLLPath = null;
	private String mouthDLLPath = null;
	private String scarDLLPath = null;
	private String specialDLLPath = null;

	private int currentItemIndex;
	private int currentItemKind;
	
	/**
	 * Coin product index stored by addCoinWithIndex before the confirmation dialog is shown.
	 */
	public int coinItemId = 0;

	private boolean processingBilling = false;
	private String currentItemIdToBuy = null;
	
	/**
	 * Lets the unsaved-changes dialog appear only once per visit; reload resets it to true.
	 */
	private boolean firstTouchToBack = true;

	/**
	 * Layout sizes in 320-wide reference units. Example: with a 480 px wide screen the ratio is
	 * 1.5, so the 229-unit grid becomes 343 px tall.
	 */
	float itemGridHeight = 229;
	float itemGridStickHeight = 20;
	float topBarHeight = 50;
	float btmBarHeight = 58;
	
	private float rnd_btn_width = 92.5f;
	private float rnd_btn_height = 47.5f;
	private float itemYOffset;
	public float screenWidth;
	public float screenHeight;
	
	private RelativeLayout addCoinView = null;
	private Button addCoinViewBackButton = null;
	
	private ImageView itemDetailThumb = null;
	private ImageButton itemDetailBackButton = null;
	private ImageButton itemDetailAddCoinsButton = null;
	private ImageButton itemDetailBuyButton = null;
	private TextView itemDetailCoinsNum = null;
	private TextView itemDetailPrice = null;
	private ImageView itemDetailTopbar = null;
	private ImageView itemDetailBtmbar = null;
	private RelativeLayout itemDetailTopbarBase = null;
	private RelativeLayout itemDetailBtmbarBase = null;
	
	/**
	 * currentPrice is written by riseRequireInstallationView, and the popup's YES handler reads it
	 * later to pick the store page to open.
	 */
	public int currentItemPrice = 0;
	public int currentPrice = 0;
	public int currentPriceAll = 0;
	
	/**
	 * Committed part indices. For mouth, scar and special, -1 means no part, which maps to the
	 * grid's leading empty slot. Eyes has no empty slot, so its index starts at 0.
	 */
	private int currentMouthIndex = -1;
	private int currentEyesIndex = 0;
	private int currentSpIndex = -1;
	private int currentScarIndex = -1;
	private int currentSkinIndex = 0;
	
    ImageView[] btnredarray = new ImageView[4];

	/**
	 * Read by showDialogH only when the posted runnable runs, not when it is posted.
	 */
	private int dialogTag;
	
	private boolean goneToAnotherIntent = false;
	
	/**
	 * Created during field initialisation, so it binds to the Looper of the thread constructing
	 * this object; runnables posted from the worker and timer threads run there.
	 */
	Handler mHandler = new Handler();
	
	private boolean vert_scroll = true;
	
	private ImageView itemsViewFrame = null;
	private ImageView itemsViewArrow = null;
	/**
	 * The timer makes the scroll-down arrow above the item strips disappear once the user has
	 * scrolled near the end; itemsGridScrollLength is that end point in pixels.
	 */
	private ArrowTimerTask arTask = null;
	private Timer arTimer = null;
	private int itemsViewArrowAlpha = 180;
	private int itemsGridScrollLength = 0;
	
	/**
	 * Random-run state: goRandom sets onRandomProcess and clears the five flags, and each
	 * *ItemSelected sets its own flag as the chain passes through.
	 */
	private boolean onRandomProcess = false;
	private boolean randomSkinFinished = false;
	private boolean randomMouthFinished = false;
	private boolean randomEyesFinished = false;
	private boolean randomScarFinished = false;
	private boolean randomSpecialFinished = false;
	/**
	 * Gallery positions rather than item indices, computed by the get*ItemGridSelectIndex helpers
	 * and applied one after another during the chained selection.
	 */
	private int skinRndIndex = -1;
	private int mouthRndIndex = -1;
	private int eyesRndIndex = 0;
	private int scarRndIndex = -1;
	private int spRndIndex = -1;
	
	/**
	 * Gap between thumbnails in reference units, scaled by screenWidth / 320 in every setSpacing
	 * call.
	 */
	private float itemwspc = 2.0f;
	
	/**
	 * Must run on a thread with a Looper, normally the main thread, because onCreate touches views
	 * and mHandler was created on this thread.
	 */
	public ItemsViewAct(AppMain app, DispAct disp, int findex) {
		appMain = app;
		dispAct = disp;
		faceIndex = findex;
		
		onCreate();
	}
	
	/**
	 * Rebuilds the screen for another face with the same instance; onCreate adds a fresh inflated
	 * layout, so the previous one should already have been removed through onPause.
	 */
	public void reload(int index, DispAct disp) {
		faceIndex = index;
		dispAct = disp;
		firstTouchToBack = true;
		onCreate();
	}
	
	/**
	 * Field initialisers run in declaration order, so these read the current* values set above (-1
	 * or 0) and the static eyeInSavedIndex; onCreate overwrites them through copyIndicesToItemView
	 * anyway.
	 */
	private int iviewSkinIndex = currentSkinIndex;
	private int iviewMouthIndex = currentMouthIndex;
	private int iviewEyesIndex = currentEyesIndex;
	private int iviewScarIndex = currentScarIndex;
	private int iviewSpIndex = currentSpIndex;
	private int iviewEyeInSavedIndex = PartsSet.eyeInSavedIndex;

	/**
	 * Snapshots the committed indices into the working set, so edits made in the galleries can be
	 * dropped simply by leaving without committing.
	 */
	private void copyIndicesToItemView() {
		iviewSkinIndex = currentSkinIndex;
		iviewMouthIndex = currentMouthIndex;
		iviewEyesIndex = currentEyesIndex;
		iviewScarIndex = currentScarIndex;
		iviewSpIndex = currentSpIndex;
		iviewEyeInSavedIndex = PartsSet.eyeInSavedIndex;
	}
	
	/**
	 * Commits the working indices, including the remembered inner-eye index, back to the committed
	 * set and the static PartsSet value.
	 */
	private void updateIndicesOfItemView() {
		currentSkinIndex = iviewSkinIndex;
		currentMouthIndex = iviewMouthIndex;
		currentEyesIndex = iviewEyesIndex;
		currentScarIndex = iviewScarIndex;
		currentSpIndex = iviewSpIndex;
		PartsSet.eyeInSavedIndex = iviewEyeInSavedIndex;
		
		updateFaceItems();
	}
	
	private void updateFaceItems() {
	}
	
	/**
	 * Stops the arrow timer before the grid is destroyed. The arrow runnable null-checks
	 * dispListScroll and itemsViewArrow, which destroyItemsGrid sets to null. destroyItemsGrid
	 * dereferences the grid views without checks, so it expects buildItemsGrid to have run first.
	 */
	private void onPause() {
		stopArrowTimer();
		
		((RelativeLayout) appMain.findViewById(R.id.dispbase)).removeView(PartsSet.itemsView);
		releaseFaceImages();
		
		PartsSet.releaseItemsViewImages();
		PartsSet.deleteItemsViewImages();
		
		destroyItemsGrid();
		
		PartsSet.deleteItemsViewImages();
		
		dismissRequireInstallationView();
		
		PartsSet.itemsView = null;
	}
	
	/**
	 * Shows dialog 307 while thumbnails decode off the main thread; initItemsBitmaps removes it
	 * once the grid is built. initView must come first because the grid is placed relative to
	 * views it sizes.
	 */
	private void onResume() {
		initView();
		
		appMain.showDialog(307);
		
		new Thread( new Runnable() {
			public void run() {
				initItemsBitmaps();
			}
		}).start();
		
		goneToAnotherIntent = false;
	}
	
	/**
	 * The face name is looked up under the key "zdata_" followed by faceIndex. The screen size is
	 * read here, before onResume, because initView and every later layout step scale by
	 * screenWidth / 320.
	 */
	public void onCreate() {
		PartsSet.currIntent = 13;
		
		faceName = PartsSet.FaceTable.get("zdata_" + faceIndex);
		
		PartsSet.itemsView = (RelativeLayout)appMain.getLayoutInflater().inflate(R.layout.itemsview, null);
		PartsSet.itemsView.setBackgroundColor(0);
		((RelativeLayout) appMain.findViewById(R.id.dispbase)).addView(PartsSet.itemsView);
		RelativeLayout.LayoutParams itemsviewL = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.FILL_PARENT,
				RelativeLayout.LayoutParams.FILL_PARENT
				);
		PartsSet.itemsView.setLayoutParams(itemsviewL);

		Display d = appMain.getWindowManager().getDefaultDisplay();
		screenWidth = (float) d.getWidth();
		screenHeight = (float) d.getHeight();
		
		isDirty = false;
		copyIndicesToItemView();
		
		onResume();
	}
	
	/**
	 * Worked example for a 480 x 800 screen: the ratio is 1.5, so 800 / 1.5 = 533.33, and after
	 * subtracting the bars and grid and adding the stick height, the free height is 216.33. The
	 * face base is 324.5, capped to 320; the margin is 0.5 * (320 - 216.33) = 51.83; topMargin =
	 * (int)(78 - 77.75) = 0; glArea is 480 px square.
	 */
	private void setFaceImage() {
		float basescale = 320;
		float baserat = screenWidth / basescale;
		
		itemFaceImageScaleHeight = screenHeight / baserat - topBarHeight - btmBarHeight - itemGridHeight + itemGridStickHeight;
		itemFaceImageScaleWidth = itemFaceImageScaleHeight * 320.0f / 480.0f;
		itemFaceImageTopMargin = topBarHeight + 2;
		itemFaceImageScale = itemFaceImageScaleHeight;
		faceBaseSize = itemFaceImageScaleHeight * faceBaseExpand;
		if (faceBaseSize > 320) faceBaseSize = 320;
		// Half of the amount by which the enlarged square exceeds the face height; the square is
		// raised by this amount, so the face stays centred in its slot while the square overhangs
		// it evenly.
		faceBaseBtmMar = 0.5f * (faceBaseSize - itemFaceImageScale);
		faceBaseLeftMar = faceBaseBtmMar;
		
		RelativeLayout.LayoutParams llp0 = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT
		);
		llp0.width = (int)(faceBaseSize * baserat);
		llp0.height = (int)(faceBaseSize * baserat);
		llp0.addRule(RelativeLayout.CENTER_HORIZONTAL);
		llp0.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		llp0.topMargin = (int)(itemFaceImageTopMargin * baserat - faceBaseBtmMar * baserat);
		PartsSet.glArea.setLayoutParams(llp0);

		makeFacePartsImagesForItems();
	}
	
	private void releaseFaceImages() {
	}
	
	private void makeFaceImageForItems() {
	}
	
	private void makeFacePartsImagesForItems() {
	}
	
	/**
	 * Reads 4 bytes per pixel in R, G, B, A order, row by row, and writes rows bottom-up, so
	 * source row 0 lands on bitmap row h - 1. data needs at least w*h*4 bytes, and bmp must be
	 * mutable and at least w x h, or setPixel throws. Example: the first bytes 0x10, 0x20, 0x30,
	 * 0xff become pixel (0, h-1) = 0xff102030.
	 */
	private void copyDataToBitmap(byte[] data, Bitmap bmp, int w, int h) {
		int addr = 0;
		for (int j = 0; j < h; j++) {
			for (int i = 0; i < w; i++) {
				// The & 0xff undoes sign extension of Java's signed byte; without it a byte such
				// as 0x80 would become a negative int and corrupt the packed colour.
				int r = (int)(data[addr++]) & 0xff;
				int g = (int)(data[addr++]) & 0xff;
				int b = (int)(data[addr++]) & 0xff;
				int a = (int)(data[addr++]) & 0xff;
				int d = (a << 24) + (r << 16) + (g << 8) + b;
				bmp.setPixel(i, (h - 1) - j, d);
			}
		}
	}
	
	/**
	 * Turns part indices into directory paths under Const.workDir + "zbitem_dll/". Numbers below
	 * 100 are zero-padded to five digits, and 100 to 999 also get five digits. Example: mouth 7
	 * gives "mouth00007/", and scar 42 gives "scar00042/". A negative index gives a null path. The
	 * skin directory is stored in higeDLLPath.
	 */
	private void setDllPath(int skinindex, int mouthindex, int eyesindex, int scarindex, int spindex, int eyeinsavedindex) {
		Log.e("SET DLL PATH", String.valueOf(skinindex) + " " + String.valueOf(mouthindex) + " " + String.valueOf(eyesindex) + " " + String.valueOf(scarindex) + " " + String.valueOf(spindex));
		String skindirname, mouthdirname, eyesdirnamein, eyesdirnameout, scardirname, spdirname;
		int localindex = 0;
		// Eye indices at or above ItemNumEyesIn pick an outer eye, numbered from zero after the
		// inner ones, and then take the inner base from eyeinsavedindex; smaller indices set only
		// the inner base. Example with ItemNumEyesIn = 5: index 7 gives outer "eye00002" plus the
		// saved inner base.
		if (eyesindex < 0) {
			eyesdirnamein = null;
			eyesdirnameout = null;
		} else if (eyesindex >= Const.ItemNumEyesIn) {
			int eyefindex = eyesindex - Const.ItemNumEyesIn;
			if (eyefindex < 10) {
				eyesdirnameout = "eye0000" + eyefindex;
			} else if (eyefindex < 100) {
				eyesdirnameout = "eye000" + eyefindex;
			} else {
				eyesdirnameout = "eye00" + eyefindex;
			}
			if (eyeinsavedindex < 10) {
				eyesdirnamein = "eyebase0000" + eyeinsavedindex;
			} else if (eyeinsavedindex < 100) {
				eyesdirnamein = "eyebase000" + eyeinsavedindex;
			} else {
				eyesdirnamein = "eyebase00" + eyeinsavedindex;
			}
		} else {
			eyesdirnameout = null;
			if (eyesindex < 10) {
				eyesdirnamein = "eyebase0000" + eyesindex;
			} else if (eyesindex < 100) {
				eyesdirnamein = "eyebase000" + eyesindex;
			} else {
				eyesdirnamein = "eyebase00" + eyesindex;
			}
		}
		if (skinindex < 0) {
			skindirname = null;
		} else if (skinindex < 10) {
			skindirname = "skin0000" + skinindex;
		} else if (skinindex < 100) {
			skindirname = "skin000" + skinindex;
		} else {
			skindirname = "skin00" + skinindex;
		}
		if (mouthindex < 0) {
			mouthdirname = null;
		} else if (mouthindex < 10) {
			mouthdirname = "mouth0000" + mouthindex;
		} else if (mouthindex < 100) {
			mouthdirname = "mouth000" + mouthindex;
		} else {
			mouthdirname = "mouth00" + mouthindex;
		}
		if (scarindex < 0) {
			scardirname = null;
		} else if (scarindex < 10) {
			scardirname = "scar0000" + scarindex;
		} else if (scarindex < 100) {
			scardirname = "scar000" + scarindex;
		} else {
			scardirname = "scar00" + scarindex;
		}
		String dp = null;
		// Special items come from two ranges: indices below ItemNumSp0 use the "sp" prefix with
		// the raw index, and the rest use "ssp" with the index minus ItemNumSp0. A negative local
		// index yields no path.
		if (spindex < Const.ItemNumSp0) {
			dp = "sp";
			localindex = spindex;
		} else {
			dp = "ssp";
			localindex = spindex - Const.ItemNumSp0;
		}
		if (localindex < 0) {
			spdirname = null;
		} else if (localindex < 10) {
			spdirname = dp + "0000" + localindex;
		} else if (localindex < 100) {
			spdirname = dp + "000" + localindex;
		} else {
			spdirname = dp + "00" + localindex;
		}
		if (skindirname == null) {
			higeDLLPath = null;
		} else {
			higeDLLPath = Const.workDir + "zbitem_dll/" + skindirname + "/";
		}
		if (mouthdirname == null) {
			mouthDLLPath = null;
		} else {
			mouthDLLPath = Const.workDir + "zbitem_dll/" + mouthdirname + "/";
		}
		if (eyesdirnameout == null) {
			eyesODLLPath = null;
		} else {
			eyesODLLPath = Const.workDir + "zbitem_dll/" + eyesdirnameout + "/";
		}
		if (eyesdirnamein == null) {
			eyesIDLLPath = null;
		} else {
			eyesIDLLPath = Const.workDir + "zbitem_dll/" + eyesdirnamein + "/";
		}
		if (scardirname == null) {
			scarDLLPath = null;
		} else {
			scarDLLPath = Const.workDir + "zbitem_dll/" + scardirname + "/";
		}
		if (spdirname == null) {
			specialDLLPath = null;
		} else {
			specialDLLPath = Const.workDir + "zbitem_dll/" + spdirname + "/";
		}
	}

	/**
	 * Every size here is in 320-wide reference units multiplied by baserat. Example: at 720 px
	 * width baserat is 2.25, so the 50-unit top bar is 112 px tall. The touch listeners return
	 * false, so the framework's own handling of each button still runs.
	 */
	private void initView() {
		float basescale = 320;
		float baserat = screenWidth / basescale;

		{
			RelativeLayout.LayoutParams lpi0 = new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.FILL_PARENT,
					RelativeLayout.LayoutParams.FILL_PARENT
			);
			lpi0.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
			lpi0.addRule(RelativeLayout.ALIGN_PARENT_TOP);
			lpi0.width = (int)screenWidth;
			lpi0.height = (int)(topBarHeight * baserat);
			lpi0.leftMargin = 0;
			lpi0.topMargin = 0;
			
    		PartsSet.itemsViewTopbar = (RelativeLayout)appMain.findViewById(R.id.itemsview_topbar);
			PartsSet.itemsViewTopbar.setLayoutParams(lpi0);
			Tools.setBackgroundToRelativeLayoutVertLong(PartsSet.commonTopbarBmp, R.drawable.header_bg, appMain, 50 * baserat, R.id.itemsview_topbar);
		}

		{
			RelativeLayout.LayoutParams lpi2 = new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.WRAP_CONTENT,
					RelativeLayout.LayoutParams.WRAP_CONTENT
			);
			lpi2.addRule(RelativeLayout.CENTER_VERTICAL);
			lpi2.addRule(RelativeLayout.ALIGN_PARENT_LEFT);	
			lpi2.width = (int)(50 * baserat);
			lpi2.height = (int)(30 * baserat);
			lpi2.leftMargin = (int)(4 * baserat);
			
			PartsSet.itemsViewBackBtn = (Button)appMain.findViewById(R.id.itemsview_back_btn);
			PartsSet.itemsViewBackBtn.setLayoutParams(lpi2);
			PartsSet.itemsViewBackBtn.setBackgroundResource(R.drawable.bt_back);
			PartsSet.itemsViewBackBtn.setOnTouchListener(new View.OnTouchListener() {
				
				@Override
				public boolean onTouch(View v, MotionEvent event) {
	                int action = event.getAction();
	                // Only the text colour changes on press; backPressedProcess runs on any
	                // ACTION_UP, wherever the finger is lifted.
	                if(action == MotionEvent.ACTION_DOWN){
	                	PartsSet.itemsViewBackBtn.setTextColor(0x80ffffff);
	                }else if(MotionEvent.ACTION_CANCEL == action){
	                	PartsSet.itemsViewBackBtn.setTextColor(0xffffffff);
	                }else if(MotionEvent.ACTION_UP == action){
	                	PartsSet.itemsViewBackBtn.setTextColor(0xffffffff);
	                	backPressedProcess();
	                }
	                return false;
				}
			});
		}

		{
			PartsSet.itemsViewCoinBase = (RelativeLayout)appMain.findViewById(R.id.itemsview_coin_base);
			
			RelativeLayout.LayoutParams lpi3 = new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.WRAP_CONTENT,
					RelativeLayout.LayoutParams.WRAP_CONTENT
			);
			lpi3.addRule(RelativeLayout.ALIGN_PARENT_TOP);	
			lpi3.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			lpi3.width = (int)(23 * baserat);
			lpi3.height = (int)(23 * baserat);

			lpi3.topMargin = (int)(3 * baserat);
			
			lpi3.rightMargin = (int)(1.5f * baserat);

			PartsSet.itemsViewCoinBtn = (ImageButton)appMain.findViewById(R.id.itemsview_coin_btn);
			PartsSet.itemsViewCoinBtn.setLayoutParams(lpi3);
			PartsSet.itemsViewCoinBtn.setImageResource(R.drawable.bt_plus);
			// The plus button is disabled and not clickable, so touches fall through to the coin
			// base layout, whose listener drives the button's pressed image and starts addCoins.
			// All of this happens only while PartsSet.GPIAP_PurchaseEffective is true.
			PartsSet.itemsViewCoinBtn.setClickable(false);
			PartsSet.itemsViewCoinBtn.setEnabled(false);
			
			PartsSet.itemsViewCoinBase.setClickable(true);
			PartsSet.itemsViewCoinBase.setOnTouchListener(new View.OnTouchListener() {
				
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					if (PartsSet.GPIAP_PurchaseEffective) {
						int action = event.getAction();
						if(action == MotionEvent.ACTION_DOWN){
							PartsSet.itemsViewCoinBtn.setImageResource(R.drawable.bt_plus_on);
		                }else if(MotionEvent.ACTION_UP == action){
		                	PartsSet.itemsViewCoinBtn.setImageResource(R.drawable.bt_plus);
		                	addCoins();
		                }else if(MotionEvent.ACTION_CANCEL == action){
		                	PartsSet.itemsViewCoinBtn.setImageResource(R.drawable.bt_plus);
		                }
					}

	                return false;
				}
			});
			PartsSet.itemsViewCoinBtn.setVisibility(View.VISIBLE);
			
			RelativeLayout.LayoutParams lpi6 = new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.WRAP_CONTENT,
					RelativeLayout.LayoutParams.WRAP_CONTENT
			);
			lpi6.addRule(RelativeLayout.CENTER_HORIZONTAL);
			lpi6.addRule(RelativeLayout.CENTER_VERTICAL);
			PartsSet.itemsViewCoinsNumText = (TextView)appMain.findViewById(R.id.itemsview_coins_num_text);
			PartsSet.itemsViewCoinsNumText.setLayoutParams(lpi6);
			PartsSet.itemsViewCoinsNumText.setGravity(Gravity.CENTER);
			
			PartsSet.itemsViewCoinBg = (ImageView)appMain.findViewById(R.id.itemsview_coin_bg);
			PartsSet.itemsViewCoinBg.setImageResource(R.drawable.coin_bg);

			RelativeLayout.LayoutParams lpcb = PartsSet.getRLLParams(93.5f, 24, 320, screenWidth);
			lpcb.addRule(RelativeLayout.CENTER_VERTICAL);
			lpcb.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			lpcb.rightMargin = (int)(3 * baserat);
			PartsSet.itemsViewCoinBase.setLayoutParams(lpcb);

			PartsSet.itemsViewCoinIcon = (ImageView)appMain.findViewById(R.id.itemsview_coin_icon);
			PartsSet.itemsViewCoinIcon.setImageResource(R.drawable.icon_coin);
			
			RelativeLayout.LayoutParams rlic = PartsSet.getRLLParams(22f, 22f, 320, screenWidth);
			rlic.addRule(RelativeLayout.ALIGN_PARENT_TOP);
			rlic.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
			rlic.topMargin = (int) (3f * baserat);
			rlic.leftMargin = (int) (2f * baserat);
			PartsSet.itemsViewCoinIcon.setLayoutParams(rlic);
		}
		
		{
			RelativeLayout.LayoutParams lpi1 = new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.FILL_PARENT,
					RelativeLayout.LayoutParams.FILL_PARENT
			);
			lpi1.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
			lpi1.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
			lpi1.width = (int)screenWidth;
			lpi1.height = (int)(screenWidth * 56.5 / 320);
			lpi1.leftMargin = 0;	
			lpi1.bottomMargin = 0;

			PartsSet.itemsViewBtmbar = (RelativeLayout)appMain.findViewById(R.id.itemsview_btmbar);
			PartsSet.itemsViewBtmbar.setLayoutParams(lpi1);
			Tools.setBackgroundToRelativeLayoutVertLong(PartsSet.commonBtmbarBmp, R.drawable.bar_bottom, appMain, btmBarHeight * baserat, R.id.itemsview_btmbar);
		}

		
		{
			RelativeLayout.LayoutParams lpi4 = new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.WRAP_CONTENT,
					RelativeLayout.LayoutParams.WRAP_CONTENT
			);
			lpi4.addRule(RelativeLayout.CENTER_HORIZONTAL);
			lpi4.addRule(RelativeLayout.CENTER_VERTICAL);
			lpi4.width = (int)(192 * baserat);
			lpi4.height = (int)(47 * baserat);
			PartsSet.itemsViewConfirmBtn = (Button)appMain.findViewById(R.id.itemsview_confirm_btn);
			PartsSet.itemsViewConfirmBtn.setLayoutParams(lpi4);
			PartsSet.itemsViewConfirmBtn.setBackgroundResource(R.drawable.bt_red);
			PartsSet.itemsViewConfirmBtn.setPadding((int)(12 * baserat), 0, 0, 0);
			PartsSet.itemsViewConfirmBtn.setText("OK >");
			PartsSet.itemsViewConfirmBtn.setTextAppearance(appMain, android.R.attr.textAppearanceInverse);
			PartsSet.itemsViewConfirmBtn.setOnTouchListener(new View.OnTouchListener() {

				@Override
				public boolean onTouch(View v, MotionEvent event) {
					// Recomputed inside the listener because the enclosing method's local baserat
					// is not captured here. The padding is set again after each background change
					// so the 12-unit left inset stays in place.
					float baserat = screenWidth / 320;
					int action = event.getAction();
					if(action == MotionEvent.ACTION_DOWN){
						PartsSet.itemsViewConfirmBtn.setBackgroundResource(R.drawable.bt_red_on);
						PartsSet.itemsViewConfirmBtn.setPadding((int)(12 * baserat), 0, 0, 0);
					}else if(MotionEvent.ACTION_UP == action){
						PartsSet.itemsViewConfirmBtn.setBackgroundResource(R.drawable.bt_red);
						PartsSet.itemsViewConfirmBtn.setPadding((int)(12 * baserat), 0, 0, 0);
						confirmItemsView();
					}else if(MotionEvent.ACTION_CANCEL == action){
						PartsSet.itemsViewConfirmBtn.setBackgroundResource(R.drawable.bt_red);
						PartsSet.itemsViewConfirmBtn.setPadding((int)(12 * baserat), 0, 0, 0);
					}
	                return false;
				}
			});
		}

		{
			RelativeLayout.LayoutParams lpi5 = new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.WRAP_CONTENT,
					RelativeLayout.LayoutParams.WRAP_CONTENT
			);
			lpi5.addRule(RelativeLayout.CENTER_VERTICAL);
			lpi5.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			lpi5.width = (int)(100 * baserat);
			lpi5.rightMargin = (int)(103 * baserat);
			PartsSet.itemsViewPriceText = (TextView)appMain.findViewById(R.id.itemsview_price_text);
			PartsSet.itemsViewPriceText.setLayoutParams(lpi5);
			PartsSet.itemsViewPriceText.setClickable(false);
			PartsSet.itemsViewPriceText.setGravity(Gravity.CENTER);
		}

		PartsSet.itemsViewRandomButton = (ImageButton)appMain.findViewById(R.id.itemsview_random_btn);
		PartsSet.itemsViewRandomButton.setBackgroundResource(R.drawable.bt);
		PartsSet.itemsViewRandomButton.setPadding(0, 0, 0, 0);
		{
			RelativeLayout.LayoutParams lpi10 = PartsSet.getRLLParams(rnd_btn_width, rnd_btn_height, 320, screenWidth);
			lpi10.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
			lpi10.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			// Puts the button's bottom edge (58 + 229 - 20) = 267 units above the screen bottom,
			// while the grid's top sits at 57.5 + 229 = 286.5, so the button overlaps the top of
			// the item strip.
			lpi10.bottomMargin = (int)((btmBarHeight + itemGridHeight - itemGridStickHeight) * baserat);
			
			lpi10.rightMargin = (int)((0) * baserat);
			PartsSet.itemsViewRandomButton.setLayoutParams(lpi10);
			PartsSet.itemsViewRandomButton.setImageResource(R.drawable.icon_shuffle);
			PartsSet.itemsViewRandomButton.setScaleType(ImageView.ScaleType.MATRIX);
			Bitmap bmp = BitmapFactory.decodeResource(appMain.getResources(), R.drawable.icon_shuffle);
			int ih = bmp.getHeight();
			// scale the icon to half the button height, centred vertically
			float rat0 = lpi10.height * 0.5f / ih;
			// Row-major 3x3 matrix: entries 0 and 4 scale uniformly, entry 2 shifts the icon right
			// by 14% of the button width, and entry 5 centres it vertically. Example: a 95 px
			// button and a 60 px icon give a scale of 0.79 and a y offset of 23.75 px.
			float[] mval0 = new float[9];
			Matrix m0 = new Matrix();
			mval0[0] = rat0;
			mval0[1] = 0.0f;
			mval0[2] = 0.14f * lpi10.width;
			mval0[3] = 0.0f;
			mval0[4] = rat0;
			mval0[5] = (lpi10.height - ih * rat0) * 0.5f;
			mval0[6] = 0.0f;
			mval0[7] = 0.0f;
			mval0[8] = 1.0f;
			m0.setValues(mval0);
			PartsSet.itemsViewRandomButton.setImageMatrix(m0);
			
			RelativeLayout.LayoutParams lpi100 = new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.WRAP_CONTENT,
					RelativeLayout.LayoutParams.WRAP_CONTENT
				);
			lpi100.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
			lpi100.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			// Lifts the random label 15.5 units above the button's bottom edge so it sits inside
			// the button to the right of the icon.
			lpi100.bottomMargin = lpi10.bottomMargin + (int)(15.5f * baserat);
			lpi100.rightMargin = (int)(12 * baserat);
			PartsSet.itemsViewRandomTxt = (TextView)appMain.findViewById(R.id.itemsview_random_txt);
			PartsSet.itemsViewRandomTxt.setLayoutParams(lpi100);
		}
		PartsSet.itemsViewRandomButton.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				int action = event.getAction();
				if(action == MotionEvent.ACTION_DOWN){
					PartsSet.itemsViewRandomButton.setBackgroundResource(R.drawable.bt_red_on);
					PartsSet.itemsViewRandomButton.setPadding(0, 0, 0, 0);
                }else if(MotionEvent.ACTION_UP == action){
                	PartsSet.itemsViewRandomButton.setBackgroundResource(R.drawable.bt);
                	PartsSet.itemsViewRandomButton.setPadding(0, 0, 0, 0);
                	goRandom();
                }else if(MotionEvent.ACTION_CANCEL == action){
                	PartsSet.itemsViewRandomButton.setBackgroundResource(R.drawable.bt);
                	PartsSet.itemsViewRandomButton.setPadding(0, 0, 0, 0);
                }
                return false;
			}
		});

		{
			RelativeLayout.LayoutParams lpi9 = PartsSet.getRLLParams(22, 22, 320, screenWidth);
			lpi9.addRule(RelativeLayout.CENTER_VERTICAL);
			lpi9.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			lpi9.rightMargin = (int) (80 * baserat);
			PartsSet.itemsViewBtmCoinIcon = (ImageView)appMain.findViewById(R.id.itemsview_btm_coin_icon);
			PartsSet.itemsViewBtmCoinIcon.setLayoutParams(lpi9);
			PartsSet.itemsViewBtmCoinIcon.setImageResource(R.drawable.icon_coin);
		}
	}
	
	/**
	 * The first back press after any gallery change shows dialog 433 and arms the next press; a
	 * second press, or a press with no changes, leaves without calling updateIndicesOfItemView, so
	 * working edits are dropped.
	 */
	private void backPressedProcess() {
		if (firstTouchToBack && isDirty) {
			firstTouchToBack = false;
			appMain.showDialog(433);
		} else {
			dismiss();
		}
	}

	
	/**
	 * Tears down the screen before switching back, so the views and thumbnails are gone before the
	 * next screen appears.
	 */
	public void dismiss() {
		onPause();
		appMain.swtItemToDisp();
	}
	
	private void confirmItemsView() {
		confirmItemsViewNext();
	}

	/**
	 * Applies only to special items from the second range. Their stored value under
	 * "key.items.list.sp1" plus the offset is compared with 9999998 (one package must be
	 * installed) and 9999999 (any one of three packages). When the needed package is missing, it
	 * raises the install popup and returns false.
	 */
	private boolean checkOtherAppsExtraItemAndInstallation() {
		boolean r = true;
		if (iviewSpIndex >= Const.ItemNumSp0) {
			String key = "key.items.list.sp1" + (iviewSpIndex - Const.ItemNumSp0);
			int price = PartsSet.ItemsStatusList.get(key);
			if (price == 9999998) {
				boolean inst0 = PartsSet.checkInstallationOfPackage("com.velvavan.PhotoAvatarAU", appMain);
				if (!inst0) {
					riseRequireInstallationView(price, 0);
					r = false;
				}
			} else if (price == 9999999) {
				boolean inst0 = PartsSet.checkInstallationOfPackage("com.velvavan.HauntedFace", appMain);
				if (!inst0) inst0 = PartsSet.checkInstallationOfPackage("com.velvavan.HauntedFaceFree", appMain);
				if (!inst0) inst0 = PartsSet.checkInstallationOfPackage("com.velvavan.HauntedFaceAUOne", appMain);
				if (!inst0) {
					riseRequireInstallationView(price, 0);
					r = false;
				}
			}
		}
		return r;
	}
	
	public void confirmItemsViewNext() {
	}
	
	/**
	 * Commits the current gallery choices, making the working indices the committed ones.
	 */
	private void okItemChange() {
		updateIndicesOfItemView();
	}
	
	private void consumeCoins() {
	}
	
	private void getItem() {
	}
	
	public void addCoins() {
	}
	
	/**
	 * Stores the chosen coin product before showing dialog 405, whose handler reads coinItemId.
	 */
	private void addCoinWithIndex(int index) {
		coinItemId = index;
		addCoinsConfirm();
	}
	
	/**
	 * Requires addCoinView to be non-null; it empties the view, removes it from the itemsview
	 * layout and drops the reference so it can be rebuilt.
	 */
	private void dismissAddCoinView() {
		addCoinView.removeAllViews();
		RelativeLayout layout = (RelativeLayout) appMain.findViewById(R.id.itemsview);
		layout.removeView(addCoinView);
		addCoinView = null;
	}
	
	private void addCoinsConfirm() {
		appMain.showDialog(405);
	}
	
	public void doGetItem() {
	}
	
	/**
	 * Clears checkingPrice, which lets gallery selections take effect again.
	 */
	private void destroyItemDetailView() {
		
		checkingPrice = false;
		
		return;

	}
	
	private void itemBillingNext() {
	}
	
	/**
	 * Posting through mHandler lets worker or timer threads show a dialog; set dialogTag before
	 * calling, because it is read only when the runnable runs.
	 */
	private void showDialogH() {
		mHandler.post(new Runnable() {
			
			public void run() {
				appMain.showDialog(dialogTag);
			}
		});
	}
	
	/**
	 * Marks every random flag finished and then rebuilds the part images; *ItemSelected calls this
	 * only outside a random run.
	 */
	private void reloadFaceParts(){
				randomSkinFinished = true;
				randomMouthFinished = true;
				randomEyesFinished = true;
				randomScarFinished = true;
				randomSpecialFinished = true;
				makeFacePartsImagesForItems();
	}

	/**
	 * Builds the strip area above the bottom bar: dispListBase (229 units tall) holds a ScrollView
	 * 76% of that height and 14 units from its bottom, which wraps dispListRL with the five
	 * galleries. The frame and arrow are added after the ScrollView, so they draw over it.
	 */
	private void buildItemsGrid() {
		float basescale = 320;
		float baserat = screenWidth / basescale;
		
		dispListBase = new RelativeLayout(appMain);
		RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.FILL_PARENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT
				);
		rlp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		rlp.bottomMargin = (int)(screenWidth * 57.5 / 320);
		rlp.leftMargin = 0;
		rlp.width = (int)screenWidth;
		rlp.height = (int)(itemGridHeight * baserat);
		dispListBase.setLayoutParams(rlp);
		PartsSet.itemsView.addView(dispListBase);

		itemsViewFrame = new ImageView(appMain);
		itemsViewFrame.setImageResource(R.drawable.frame_customise);
		RelativeLayout.LayoutParams lpfr = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.FILL_PARENT,
				RelativeLayout.LayoutParams.FILL_PARENT
				);
		itemsViewFrame.setLayoutParams(lpfr);
		itemsViewFrame.setClickable(false);

		itemsViewArrow = new ImageView(appMain);
		itemsViewArrow.setImageResource(R.drawable.scroll_down);
		RelativeLayout.LayoutParams lpar = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT
				);
		lpar.addRule(RelativeLayout.CENTER_HORIZONTAL);
		lpar.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		lpar.width = (int)(36 * baserat);
		lpar.height = (int)(24 * baserat);
		lpar.bottomMargin = (int)(12 * baserat);
		itemsViewArrow.setLayoutParams(lpar);
		itemsViewArrow.setScaleType(ImageView.ScaleType.FIT_CENTER);
		itemsViewArrow.setBackgroundColor(0);
		itemsViewArrow.setAlpha(itemsViewArrowAlpha);
		
		dispListScroll = new ScrollView(appMain);
		dispListScroll.setEnabled(false);
		RelativeLayout.LayoutParams rlp2 = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.FILL_PARENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT
				);
		rlp2.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		rlp2.addRule(RelativeLayout.CENTER_HORIZONTAL);
		rlp2.width = (int)(basescale * baserat);
		rlp2.height = (int)(itemGridHeight * 0.76f * baserat);
		rlp2.bottomMargin = (int)(14 * baserat);
		dispListScroll.setLayoutParams(rlp2);
		dispListBase.addView(dispListScroll);

		dispListRL = new RelativeLayout(appMain);
		dispListScroll.addView(dispListRL);
		
		dispListBase.addView(itemsViewFrame);
		dispListBase.addView(itemsViewArrow);

		// Each strip is 52 units apart; itemYOffset is a field that each build*ItemGrid reads as
		// its top margin, so it must be set just before each call. Special sits at 0, then eyes,
		// mouth, scar, and skin at 208 units.
		float interval = 52;
		
		Log.e("ITEMS VIEW", "buildSpecialItemGrid");
		itemYOffset = 0;
		buildSpecialItemGrid();
		
		Log.e("ITEMS VIEW", "buildEyesItemGrid");
		itemYOffset = screenWidth * interval * 1.0f / 320;
		buildEyesItemGrid();
		
		Log.e("ITEMS VIEW", "buildMouthItemGrid");
		itemYOffset = screenWidth * interval * 2.0f / 320;
		buildMouthItemGrid();
		
		Log.e("ITEMS VIEW", "buildScarItemGrid");
		itemYOffset = screenWidth * interval * 3.0f / 320;
		buildScarItemGrid();

		Log.e("ITEMS VIEW", "buildSkinItemGrid");
		itemYOffset = screenWidth * interval * 4.0f / 320;
		buildSkinItemGrid();
		
		Log.e("ITEMS VIEW", "buildSkinItemGrid end");
		
		// Distance the list can scroll: top of the last strip plus 50 units, minus the visible
		// height. Example at 320 px width: 208 + 50 - 174 = 84 px.
		itemsGridScrollLength = (int)(screenWidth * interval * 4.0f / 320) + (int)(50 * baserat) - (int)(itemGridHeight * 0.76f * baserat);
		startArrowTimer();
	}

	/**
	 * Runs on the Timer's thread, so view work is posted to mHandler. Each tick restores alpha
	 * 180; once scrollY passes 95% of itemsGridScrollLength (79 px in the 84 px example), the
	 * arrow is hidden for good and the timer stops.
	 */
	class ArrowTimerTask extends TimerTask {
		public void run() {
			itemsViewArrowAlpha = 180;
			mHandler.post(new Runnable() {
				
				public void run() {
					if (dispListScroll != null && itemsViewArrow != null) {
						int setalpha = 0;
						int pos = dispListScroll.getScrollY();
						// hide the arrow once the list is scrolled close to its end
						if (pos > (int)(itemsGridScrollLength * 0.95f)) {
							setalpha = 0;
							itemsViewArrow.setAlpha(setalpha);
							itemsViewArrow.setVisibility(View.INVISIBLE);
							stopArrowTimer();
						} else {
							setalpha = itemsViewArrowAlpha;
							itemsViewArrow.setAlpha(setalpha);
						}
					}
				}
			});
		}
	}
	
	/**
	 * Daemon timer, so it cannot keep the process alive; first tick after 1000 ms, then every 700
	 * ms.
	 */
	private void startArrowTimer() {
		arTask = new ArrowTimerTask();
		arTimer = new Timer(true);
		arTimer.schedule(arTask, 1000, 700);
	}

	/**
	 * Nulls both references so a later startArrowTimer starts clean; calling it with no timer
	 * running does nothing beyond that.
	 */
	private void stopArrowTimer() {
		if (arTimer != null) {
			arTimer.cancel();
		}
		arTimer = null;
		arTask = null;
	}
	

	/**
	 * Children are removed before the references are nulled, then dispListBase leaves itemsView.
	 * Thumbnails are freed per kind code: 0 skin, 1 mouth, 2 eyes, 5 scar, 6 special, the same
	 * codes initItemsBitmaps loaded and getPrice uses.
	 */
	private void destroyItemsGrid() {
		dispListRL.removeAllViews();
		dispListScroll.removeAllViews();
		dispListRL = null;
		dispListBase.removeAllViews();
		dispListScroll = null;

		itemsViewFrame.setImageResource(0);
		itemsViewArrow.setImageResource(0);
		itemsViewFrame = null;
		itemsViewArrow = null;
		
		PartsSet.itemsView.removeView(dispListBase);
		
		deleteSkinItemGrid();
		deleteMouthItemGrid();
		deleteEyesItemGrid();
		deleteScarItemGrid();
		deleteSpecialItemGrid();
	}
	
	private void deleteSkinItemGrid() {
		
		PartsSet.deleteItemThumbImages(0, appMain);
		
	}

	private void deleteMouthItemGrid() {
		PartsSet.deleteItemThumbImages(1, appMain);
	}

	private void deleteEyesItemGrid() {
		PartsSet.deleteItemThumbImages(2, appMain);
	}

	private void deleteScarItemGrid() {
		PartsSet.deleteItemThumbImages(5, appMain);
	}

	private void deleteSpecialItemGrid() {
		PartsSet.deleteItemThumbImages(6, appMain);
		
	}
	
	/**
	 * True only once all five galleries have reported during a random run, and it then ends the
	 * run by clearing onRandomProcess.
	 */
	private boolean randomAllFinished() {
		boolean r = randomSkinFinished && randomMouthFinished && randomEyesFinished && randomScarFinished && randomSpecialFinished;
		if (r) {
			onRandomProcess = false;
		}
		return r;
	}
	
	/**
	 * While onRandomProcess is true, each *ItemSelected accepts its selection even during a price
	 * check and moves the chain to the next gallery instead of reloading.
	 */
	private void startRandomProcess() {
		onRandomProcess = true;
		randomSkinFinished = false;
		randomMouthFinished = false;
		randomEyesFinished = false;
		randomScarFinished = false;
		randomSpecialFinished = false;
	}
	
	/**
	 * Draws a new index for every kind, repeating until it differs from the working one, so every
	 * part changes; a kind with a single possible value would never leave its loop. The chain then
	 * runs through skin, mouth, eyes, scar and special selection handlers, starting from the skin
	 * selection below.
	 */
	private void goRandom() {
		startRandomProcess();
		
		int skinind = iviewSkinIndex;
		int mouthind = iviewMouthIndex;
		int eyesind = iviewEyesIndex;
		int scarind = iviewScarIndex;
		int spind = iviewSpIndex;

		while (skinind == iviewSkinIndex) {
			// Math.random() * (N + 1) truncates to 0..N, and subtracting 1 gives -1..N-1, where -1
			// is the empty choice. Eyes skip the subtraction and range over 0..N-1, since eyes
			// have no empty slot.
			skinind = (int)(Math.random() * (Const.ItemNumSkin + 1)) - 1;
			if (skinind == Const.ItemNumSkin) skinind = Const.ItemNumSkin - 1;
		}
		skinRndIndex = getSkinItemGridSelectIndex(skinind);
		
		while (mouthind == iviewMouthIndex) {
			mouthind = (int)(Math.random() * (Const.ItemNumMouth + 1)) - 1;
			if (mouthind == Const.ItemNumMouth) mouthind = Const.ItemNumMouth - 1;
		}
		mouthRndIndex = getMouthItemGridSelectIndex(mouthind);
		
		while (eyesind == iviewEyesIndex) {
			eyesind = (int)(Math.random() * (Const.ItemNumEyes));
			if (eyesind == Const.ItemNumEyes) eyesind = Const.ItemNumEyes - 1;
		}
		eyesRndIndex = getEyesItemGridSelectIndex(eyesind);
		
		while (scarind == iviewScarIndex) {
			scarind = (int)(Math.random() * (Const.ItemNumScar + 1)) - 1;
			if (scarind == Const.ItemNumScar) scarind = Const.ItemNumScar - 1;
		}
		scarRndIndex = getScarItemGridSelectIndex(scarind);
		
		while (spind == iviewSpIndex) {
			spind = (int)(Math.random() * (Const.ItemNumSp + 1)) - 1;
			if (spind == Const.ItemNumSp) spind = Const.ItemNumSp - 1;
		}
		spRndIndex = getSpecialItemGridSelectIndex(spind);
		
		Log.e("SKIN", iviewSkinIndex + " " + skinind);
		Log.e("MOUTH", iviewMouthIndex + " " + mouthind);
		Log.e("EYES", iviewEyesIndex + " " + eyesind);
		Log.e("SCAR", iviewScarIndex + " " + scarind);
		Log.e("SPECIAL", iviewSpIndex + " " + spind);
		
		// the galleries are chained: each selection handler moves on to the next gallery
		dispSkinGallery.setSelection(skinRndIndex);

	}
	
	// Gallery positions start from 4194303 so the wrapping list can scroll either way;
	// the position is shifted so that it maps onto the requested item.
	private int getSkinItemGridSelectIndex(int itemindex) {
		int setindex;
		// Worked example with ItemNumSkin = 9 and an empty slot: ea = 10 and hmind = 4194303 % 10
		// = 3. Item -1 gives dstind 0, diff -3, position 4194300. The listener decodes (4194300 +
		// 10) % 10 - 1 = -1.
		if (PartsSet.itemsViewSkinHasNone) {
			int hmind = 4194303 % (Const.ItemNumSkin + 1);
			int dstind = itemindex + 1;
			int diff = dstind - hmind;
			setindex = 4194303 + diff;
		} else {
			int hmind = 4194303 % Const.ItemNumSkin;
			int dstind = itemindex;
			int diff = dstind - hmind;
			setindex = 4194303 + diff;
		}
		return setindex;
	}

	private int getMouthItemGridSelectIndex(int itemindex) {
		// Example with ItemNumMouth = 9: hmind = 3, so item 2 gives dstind 3, diff 0 and position
		// 4194303. The selection listener maps it back as (4194303 + 10) % 10 - 1 = 2.
		int hmind = 4194303 % (Const.ItemNumMouth + 1);
		int dstind = itemindex + 1;
		int diff = dstind - hmind;
		return 4194303 + diff;
	}

	private int getEyesItemGridSelectIndex(int itemindex) {
		int hmind = 4194303 % Const.ItemNumEyes;
		int gridindex = itemindex;
		// Eye grid order: item 0 stays first, inner items 1..ItemNumEyesIn-1 are reversed, and
		// outer items keep their index. Example with ItemNumEyesIn = 5: item 1 goes to slot 4,
		// item 4 to slot 1, item 7 to slot 7. Handlers read the item from the view tag, so this
		// order does not change what gets selected.
		if (gridindex == 0) {
			gridindex = 0;
		} else if (gridindex < Const.ItemNumEyesIn) {
			gridindex = Const.ItemNumEyesIn - gridindex;
		} else {
			gridindex = Const.ItemNumEyesIn + (gridindex - Const.ItemNumEyesIn);
		}
		int dstind = gridindex;
		int diff = dstind - hmind;
		return 4194303 + diff;
	}

	private int getScarItemGridSelectIndex(int itemindex) {
		int hmind = 4194303 % (Const.ItemNumScar + 1);
		int dstind = itemindex + 1;
		int diff = dstind - hmind;
		return 4194303 + diff;
	}

	private int getSpecialItemGridSelectIndex(int itemindex) {
		int hmind = 4194303 % (Const.ItemNumSp + 1);
		int gridindex;
		// Special grid order: slot 0 is empty, second-range items follow in reverse in slots
		// 1..ItemNumSp1, then first-range items start at ItemNumSp1 + 1. Example with ItemNumSp1 =
		// 3: item ItemNumSp0 goes to slot 3, item ItemNumSp0 + 2 to slot 1, item 0 to slot 4.
		if (itemindex >= Const.ItemNumSp0) {
			gridindex = (Const.ItemNumSp1 - 1) - (itemindex - Const.ItemNumSp0) + 1;
		} else if (itemindex >= 0) {
			gridindex = Const.ItemNumSp1 + itemindex + 1;
		} else {
			gridindex = 0;
		}
		int dstind = gridindex;
		int diff = dstind - hmind;
		return 4194303 + diff;
	}
	
	/**
	 * Runs on the worker thread started by onResume; the grid and face layout are then built in a
	 * runnable posted to mHandler because views may only be touched on the main thread. The grid
	 * is built before the loading dialog 307 is removed, and the one-time dialog 438 clears its
	 * flag so it appears only once.
	 */
	private void initItemsBitmaps() {
		PartsSet.initItemThumbImages(0, appMain);
		PartsSet.initItemThumbImages(1, appMain);
		PartsSet.initItemThumbImages(2, appMain);
		PartsSet.initItemThumbImages(5, appMain);
		PartsSet.initItemThumbImages(6, appMain);
		mHandler.post(new Runnable() {
			public void run() {
				buildItemsGrid();

				setFaceImage();
				
				checkPrice();
				appMain.removeDialog(307);
				
				if (PartsSet.startupInstructionCoin) {
					appMain.showDialog(438);
					PartsSet.startupInstructionCoin = false;
				}
			}
		});

	}

	
	/**
	 * -2 means no pending selection. Skin starts at -1 because, without an empty slot, the
	 * ACTION_UP check needs an index of 0 or more; buildSkinItemGrid switches it to -2 when -1 is
	 * a real empty choice.
	 */
	private boolean skinItemTouching = false;
	private int skinItemSavedIndex = -1;
	private void skinItemSelected(int index) {
		// Outside a random run the choice redraws the face, refreshes the price and clears the
		// pending index; inside one it only records the index and selects the drawn mouth
		// position, continuing the chain.
		if (!checkingPrice || onRandomProcess) {
			iviewSkinIndex = index;
			randomSkinFinished = true;
			if (!onRandomProcess) {
				reloadFaceParts();
				checkPrice();
				skinItemSavedIndex = -2;
			} else {
				skinItemSavedIndex = -2;
				dispMouthGallery.setSelection(mouthRndIndex);
			}
		}
	}
	
	/**
	 * Selection protocol shared by all five strips: while a finger is down, onItemSelected only
	 * records the tag in the saved index, and ACTION_UP applies it. A tap applies through the
	 * clicked flag once the matching selection arrives. Programmatic selections, such as the
	 * random chain, apply at once. With setCallbackDuringFling(false), flings report only where
	 * they stop.
	 */
	private void buildSkinItemGrid() {
		if (PartsSet.itemsViewSkinHasNone) {
			skinItemSavedIndex = -2;
		}
		dispSkinGallery = new Gallery(appMain);
		RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.FILL_PARENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT
				);
		rlp.topMargin = (int)itemYOffset;
		dispSkinGallery.setLayoutParams(rlp);
		dispSkinGallery.setAdapter(
				new ItemImageAdapter(appMain, this, 0, PartsSet.itemsViewSkinHasNone, false, 0)
				);
		dispSkinGallery.setBackgroundColor(0xffe0e0e0);
		dispSkinGallery.setSpacing((int)(screenWidth * itemwspc / 320));
		dispListRL.addView(dispSkinGallery);
		
		int setindex = getSkinItemGridSelectIndex(iviewSkinIndex);
		dispSkinGallery.setSelection(setindex, false);
		
		dispSkinGallery.setCallbackDuringFling(false);
		dispSkinGallery.setOnItemSelectedListener(
				new AdapterView.OnItemSelectedListener() {
					public void onItemSelected(AdapterView<?> gridView, View sview, int posIndex, long id) {
						int index;
						isDirty = true;
						if (PartsSet.itemsViewSkinHasNone) {
							int ea = Const.ItemNumSkin + 1;
							// Example with ItemNumSkin = 9 and an empty slot: position 4194305
							// gives (4194305 + 10) % 10 - 1 = 4. This index is used only to match
							// a tap; the applied item comes from the view's tag.
							index = ((posIndex + ea) % ea) - 1;
						} else {
							int ea = Const.ItemNumSkin;
							index = (posIndex + ea) % ea;
						}
						int tagnum = (Integer)(sview.getTag());
						if (skinClicked) {
							if (skinClickedIndex == index) {
								skinClicked = false;
								skinItemSelected(tagnum);
							}
						} else {
							skinItemSavedIndex = tagnum;
							if (!skinItemTouching) {
								skinItemSelected(tagnum);
							}
						}
					}
					public void onNothingSelected(AdapterView<?> parent) {
					}
				});
		dispSkinGallery.setOnItemClickListener(
				new AdapterView.OnItemClickListener() {
					public void onItemClick(AdapterView<?> gridView, View sview, int posIndex, long id) {
						int index;
						if (PartsSet.itemsViewSkinHasNone) {
							int ea = Const.ItemNumSkin + 1;
							index = ((posIndex + ea) % ea) - 1;
						} else {
							int ea = Const.ItemNumSkin;
							index = (posIndex + ea) % ea;
						}
						skinClicked = true;
						skinClickedIndex = index;
					}
				});
		dispSkinGallery.setOnTouchListener(
				new View.OnTouchListener() {
					public boolean onTouch(View v, MotionEvent event) {
						int action = event.getAction();
						if (action == MotionEvent.ACTION_MOVE) {
							skinClicked = false;
							skinItemTouching = true;
						} else if (action == MotionEvent.ACTION_DOWN) {
							skinItemTouching = true;
						} else if (action == MotionEvent.ACTION_CANCEL) {
							skinItemTouching = false;
						} else if (action == MotionEvent.ACTION_UP) {
							skinItemTouching = false;
							if (PartsSet.itemsViewSkinHasNone) {
								if (skinItemSavedIndex >= -1) {
									skinItemSelected(skinItemSavedIndex);
								}
							} else {
								if (skinItemSavedIndex >= 0) {
									skinItemSelected(skinItemSavedIndex);
								}
							}
						}
						return false;
					}
				});
	}
	
	private boolean mouthItemTouching = false;
	/**
	 * -1 is the empty mouth and a valid choice, so the ACTION_UP check accepts an index of -1 or
	 * more, and -2 marks nothing pending.
	 */
	private int mouthItemSavedIndex = -2;
	private void mouthItemSelected(int index) {
		if (!checkingPrice || onRandomProcess) {
			iviewMouthIndex = index;
			randomMouthFinished = true;
			if (!onRandomProcess) {
				reloadFaceParts();
				checkPrice();
				mouthItemSavedIndex = -2;
			} else {
				mouthItemSavedIndex = -2;
				dispEyesGallery.setSelection(eyesRndIndex);
			}
		}
	}

	private void buildMouthItemGrid() {
		dispMouthGallery = new Gallery(appMain);
		RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.FILL_PARENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT
				);
		rlp.topMargin = (int)itemYOffset;
		dispMouthGallery.setLayoutParams(rlp);
		dispMouthGallery.setBackgroundColor(0xffe0e0e0);
		dispMouthGallery.setSpacing((int)(screenWidth * itemwspc / 320));
		dispMouthGallery.setAdapter(
				new ItemImageAdapter(appMain, this, 1, true, false, 0)
				);
		dispListRL.addView(dispMouthGallery);
		int setindex = getMouthItemGridSelectIndex(iviewMouthIndex);
		dispMouthGallery.setSelection(setindex, false);
		dispMouthGallery.setCallbackDuringFling(false);
		dispMouthGallery.setOnItemSelectedListener(
				new AdapterView.OnItemSelectedListener() {
					public void onItemSelected(AdapterView<?> gridView, View sview, int posIndex, long id) {
						isDirty = true;
						int ea = Const.ItemNumMouth + 1;
						int index = ((posIndex + ea) % ea) - 1;
						int tagnum = (Integer)(sview.getTag());
						if (mouthClicked) {
							if (mouthClickedIndex == index) {
								mouthClicked = false;
								mouthItemSelected(tagnum);
							}
						} else {
							mouthItemSavedIndex = tagnum;
							if (!mouthItemTouching) {
								mouthItemSelected(tagnum);
							}
						}
					}
					public void onNothingSelected(AdapterView<?> parent) {
					}
				});
		dispMouthGallery.setOnItemClickListener(
				new AdapterView.OnItemClickListener() {
					public void onItemClick(AdapterView<?> gridView, View sview, int posIndex, long id) {
						int ea = Const.ItemNumMouth + 1;
						int index = ((posIndex + ea) % ea) - 1;
						Log.e("ITEM CLICK", "clicked index = " + index);
						mouthClicked = true;
						mouthClickedIndex = index;
					}
				});
		dispMouthGallery.setOnTouchListener(
				new View.OnTouchListener() {
					public boolean onTouch(View v, MotionEvent event) {
						int action = event.getAction();
						if (action == MotionEvent.ACTION_MOVE) {
							mouthClicked = false;
							mouthItemTouching = true;
						} else if (action == MotionEvent.ACTION_DOWN) {
							mouthItemTouching = true;
						} else if (action == MotionEvent.ACTION_CANCEL) {
							mouthItemTouching = false;
						} else if (action == MotionEvent.ACTION_UP) {
							mouthItemTouching = false;
							if (mouthItemSavedIndex >= -1) {
								mouthItemSelected(mouthItemSavedIndex);
							}
						}
						return false;
					}
				});
	}

	private boolean eyesItemTouching = false;
	private int eyesItemSavedIndex = -2;
	/**
	 * Remembers an inner eye as the saved base so that a later outer-eye choice keeps it;
	 * setDllPath combines an outer eye with that saved base. Choosing an outer eye copies back the
	 * committed base instead.
	 */
	private void eyesItemSelected(int index) {
		if (!checkingPrice || onRandomProcess) {
			iviewEyesIndex = index;
			if (index < Const.ItemNumEyesIn) {
				iviewEyeInSavedIndex = index;
			} else {
				iviewEyeInSavedIndex = PartsSet.eyeInSavedIndex;
			}
			randomEyesFinished = true;
			if (!onRandomProcess) {
				reloadFaceParts();
				checkPrice();
				eyesItemSavedIndex = -2;
			} else {
				eyesItemSavedIndex = -2;
				dispScarGallery.setSelection(scarRndIndex);
			}
		}
	}

	private void buildEyesItemGrid() {
		dispEyesGallery = new Gallery(appMain);
		RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.FILL_PARENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT
				);
		rlp.topMargin = (int)itemYOffset;
		dispEyesGallery.setLayoutParams(rlp);
		dispEyesGallery.setAdapter(
				new ItemImageAdapter(appMain, this, 2, false, true, 10)
				);
		dispEyesGallery.setBackgroundColor(0xffe0e0e0);
		dispEyesGallery.setSpacing((int)(screenWidth * itemwspc / 320));
		dispListRL.addView(dispEyesGallery);
		int setindex = getEyesItemGridSelectIndex(iviewEyesIndex);
		dispEyesGallery.setSelection(setindex, false);
		dispEyesGallery.setCallbackDuringFling(false);
		dispEyesGallery.setOnItemSelectedListener(
				new AdapterView.OnItemSelectedListener() {
					public void onItemSelected(AdapterView<?> gridView, View sview, int posIndex, long id) {
						int ea = Const.ItemNumEyes;
						int index = (posIndex + ea) % ea;
						isDirty = true;
						int tagnum = (Integer)(sview.getTag());
						if (eyesClicked) {
							if (eyesClickedIndex == index) {
								eyesClicked = false;
								eyesItemSelected(tagnum);
							}
						} else {
							eyesItemSavedIndex = tagnum;
							if (!eyesItemTouching) {
								eyesItemSelected(tagnum);
							}
						}
					}
					public void onNothingSelected(AdapterView<?> parent) {
					}
				});
		dispEyesGallery.setOnItemClickListener(
				new AdapterView.OnItemClickListener() {
					public void onItemClick(AdapterView<?> gridView, View sview, int posIndex, long id) {
						int ea = Const.ItemNumEyes;
						int index = (posIndex + ea) % ea;
						Log.e("ITEM CLICK", "clicked index = " + index);
						eyesClicked = true;
						eyesClickedIndex = index;
					}
				});
		dispEyesGallery.setOnTouchListener(
				new View.OnTouchListener() {
					public boolean onTouch(View v, MotionEvent event) {
						int action = event.getAction();
						if (action == MotionEvent.ACTION_MOVE) {
							eyesClicked = false;
							eyesItemTouching = true;
						} else if (action == MotionEvent.ACTION_DOWN) {
							eyesItemTouching = true;
						} else if (action == MotionEvent.ACTION_CANCEL) {
							eyesItemTouching = false;
						} else if (action == MotionEvent.ACTION_UP) {
							eyesItemTouching = false;
							// Eyes have no empty slot, so only indices of 0 or more are applied on
							// ACTION_UP.
							if (eyesItemSavedIndex >= 0) {
								eyesItemSelected(eyesItemSavedIndex);
							}
						}
						return false;
					}
				});
	}       

	private boolean scarItemTouching = false;
	private int scarItemSavedIndex = -2;
	private void scarItemSelected(int index) {
		if (!checkingPrice || onRandomProcess) {
			iviewScarIndex = index;
			randomScarFinished = true;
			if (!onRandomProcess) {
				reloadFaceParts();
				checkPrice();
				scarItemSavedIndex = -2;
			} else {
				scarItemSavedIndex = -2;
				dispSpecialGallery.setSelection(spRndIndex);
			}
		}
	}

	private void buildScarItemGrid() {
		dispScarGallery = new Gallery(appMain);
		RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.FILL_PARENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT
				);
		rlp.topMargin = (int)itemYOffset;
		dispScarGallery.setLayoutParams(rlp);
		dispScarGallery.setBackgroundColor(0xffe0e0e0);
		dispScarGallery.setSpacing((int)(screenWidth * itemwspc / 320));
		dispScarGallery.setAdapter(
				new ItemImageAdapter(appMain, this, 5, true, false, 0)
				);
		dispListRL.addView(dispScarGallery);
		int setindex = getScarItemGridSelectIndex(iviewScarIndex);
		dispScarGallery.setSelection(setindex, false);
		dispScarGallery.setCallbackDuringFling(false);
		dispScarGallery.setOnItemSelectedListener(
				new AdapterView.OnItemSelectedListener() {
					public void onItemSelected(AdapterView<?> gridView, View sview, int posIndex, long id) {
						int ea = Const.ItemNumScar + 1;
						int index = ((posIndex + ea) % ea) - 1;
						isDirty = true;
						int tagnum = (Integer)(sview.getTag());
						if (scarClicked) {
							if (scarClickedIndex == index) {
								scarClicked = false;
								scarItemSelected(tagnum);
							}
						} else {
							scarItemSavedIndex = tagnum;
							if (!scarItemTouching) {
								scarItemSelected(tagnum);
							}
						}
					}
					public void onNothingSelected(AdapterView<?> parent) {
					}
				});
		dispScarGallery.setOnItemClickListener(
				new AdapterView.OnItemClickListener() {
					public void onItemClick(AdapterView<?> gridView, View sview, int posIndex, long id) {
						int ea = Const.ItemNumScar + 1;
						int index = ((posIndex + ea) % ea) - 1;
						Log.e("ITEM CLICK", "clicked index = " + index);
						scarClicked = true;
						scarClickedIndex = index;
					}
				});
		dispScarGallery.setOnTouchListener(
				new View.OnTouchListener() {
					public boolean onTouch(View v, MotionEvent event) {
						int action = event.getAction();
						if (action == MotionEvent.ACTION_MOVE) {
							scarClicked = false;
							scarItemTouching = true;
						} else if (action == MotionEvent.ACTION_DOWN) {
							scarItemTouching = true;
						} else if (action == MotionEvent.ACTION_CANCEL) {
							scarItemTouching = false;
						} else if (action == MotionEvent.ACTION_UP) {
							scarItemTouching = false;
							if (scarItemSavedIndex >= -1) {
								scarItemSelected(scarItemSavedIndex);
							}
						}
						return false;
					}
				});
	}
	
	private boolean specialItemTouching = false;
	private int specialItemSavedIndex = -2;
	/**
	 * Selects slot 0, the empty special item, with the same arithmetic as
	 * getSpecialItemGridSelectIndex(-1).
	 */
	private void setSpecialItemNone() {
		int hmind = 4194303 % (Const.ItemNumSp + 1);
		int dstind = 0;
		int diff = dstind - hmind;
		int setindex = 4194303 + diff;
		dispSpecialGallery.setSelection(setindex);
	}
	private void specialItemSelected(int index) {
	}

	private void setViewPadding(View v) {
		v.setPadding(0, 0, 0, 0);
	}
	
	private RelativeLayout reqViewBase = null;
	private ImageView reqViewPopup = null;
	private Button reqYesBtn = null;
	private Button reqNoBtn = null;
	private TextView reqTxt = null;
	
	/**
	 * Does nothing if the popup is already up. It scrolls the list to the top and covers itemsview
	 * with a translucent layer whose listener returns true, so touches stop there and any tap
	 * dismisses it. Example at 320 px width: popup bottom margin (int)214.5 - 170 = 44, buttons at
	 * 68, text at 68 + 46 + 11 = 125.
	 */
	private void riseRequireInstallationView(int price, int mode) {
		if (reqViewBase == null) {
			if (dispListScroll != null) dispListScroll.fullScroll(View.FOCUS_UP);
			
			// Stored because the YES listener runs later and picks the store page from this value.
			currentPrice = price;
			
			float basescale = 320;
			float baserat = screenWidth / basescale;
			
			reqViewBase = new RelativeLayout(appMain);
			RelativeLayout.LayoutParams rl = new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.FILL_PARENT,
					RelativeLayout.LayoutParams.FILL_PARENT
					);
			reqViewBase.setLayoutParams(rl);
			reqViewBase.setBackgroundColor(0x80000000);
			reqViewBase.setEnabled(true);
			reqViewBase.setOnTouchListener(new View.OnTouchListener() {
				public boolean onTouch(View v, MotionEvent event) {
					int action = event.getAction();
					if(action == MotionEvent.ACTION_UP){
						dismissRequireInstallationView();
					}
				return true;
				}
			});
			
			reqViewPopup = new ImageView(appMain);
			RelativeLayout.LayoutParams rlpop = new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.FILL_PARENT,
					RelativeLayout.LayoutParams.WRAP_CONTENT
					);
			rlpop.addRule(RelativeLayout.CENTER_HORIZONTAL);
			rlpop.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
			rlpop.width = (int)(screenWidth);
			rlpop.height = (int)(screenWidth * 170 / 320);
			rlpop.bottomMargin = (int)((itemGridHeight + 57.5f - 72) * baserat) - rlpop.height;
			reqViewPopup.setLayoutParams(rlpop);
			reqViewPopup.setImageResource(R.drawable.popup);
			reqViewBase.addView(reqViewPopup);
			
			RelativeLayout.LayoutParams rlbt0 = new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.WRAP_CONTENT,
					RelativeLayout.LayoutParams.WRAP_CONTENT
					);
			rlbt0.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
			rlbt0.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
			rlbt0.width = (int)(97.5f * baserat);
			rlbt0.height = (int)(46.5f * baserat);
			rlbt0.leftMargin = (int)(48 * baserat);
			rlbt0.bottomMargin = rlpop.bottomMargin + (int)(24 * baserat);
			reqYesBtn = new Button(appMain);
			reqYesBtn.setLayoutParams(rlbt0);
			reqYesBtn.setBackgroundResource(R.drawable.bt_red);
			setViewPadding(reqYesBtn);
			reqYesBtn.setText("YES");
			reqViewBase.addView(reqYesBtn);

			RelativeLayout.LayoutParams rlbt1 = new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.WRAP_CONTENT,
					RelativeLayout.LayoutParams.WRAP_CONTENT
					);
			rlbt1.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
			rlbt1.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			rlbt1.width = (int)(97.5f * baserat);
			rlbt1.height = (int)(46.5f * baserat);
			rlbt1.rightMargin = (int)(48 * baserat);
			rlbt1.bottomMargin = rlpop.bottomMargin + (int)(24 * baserat);
			reqNoBtn = new Button(appMain);
			reqNoBtn.setLayoutParams(rlbt1);
			reqNoBtn.setBackgroundResource(R.drawable.bt);
			setViewPadding(reqNoBtn);
			reqNoBtn.setText("NO");
			reqViewBase.addView(reqNoBtn);
			
			reqYesBtn.setOnTouchListener(new View.OnTouchListener() {
				
				@Override
				public boolean onTouch(View v, MotionEvent event) {
	                int action = event.getAction();
	                if(action == MotionEvent.ACTION_DOWN){
	                	reqYesBtn.setBackgroundResource(R.drawable.bt_red_on);
	                	setViewPadding(reqYesBtn);
	                }else if(MotionEvent.ACTION_CANCEL == action){
	                	reqYesBtn.setBackgroundResource(R.drawable.bt_red);
	                	setViewPadding(reqYesBtn);
	                }else if(MotionEvent.ACTION_UP == action){
	                	reqYesBtn.setBackgroundResource(R.drawable.bt_red);
	                	setViewPadding(reqYesBtn);
	            		dismissRequireInstallationView();
	            		// The overlay is removed before the store page opens; prices other than
	            		// 9999998 go to the second page.
	            		if (currentPrice == 9999998) gotoAppPageAA();
	            		else gotoAppPageHB();
	                }
	            return true;
				}
			});
			
			reqNoBtn.setOnTouchListener(new View.OnTouchListener() {
				
				@Override
				public boolean onTouch(View v, MotionEvent event) {
	                int action = event.getAction();
	                if(action == MotionEvent.ACTION_DOWN){
	                	reqNoBtn.setBackgroundResource(R.drawable.bt_red_on);
	                	setViewPadding(reqNoBtn);
	                }else if(MotionEvent.ACTION_CANCEL == action){
	                	reqNoBtn.setBackgroundResource(R.drawable.bt);
	                	setViewPadding(reqNoBtn);
	                }else if(MotionEvent.ACTION_UP == action){
	                	reqNoBtn.setBackgroundResource(R.drawable.bt);
	                	setViewPadding(reqNoBtn);
	            		dismissRequireInstallationView();
	                }
	            return true;
				}
			});
			
			reqTxt = new TextView(appMain);
			RelativeLayout.LayoutParams rltxt = new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.WRAP_CONTENT,
					RelativeLayout.LayoutParams.WRAP_CONTENT
					);
			rltxt.addRule(RelativeLayout.CENTER_HORIZONTAL);
			rltxt.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
			rltxt.width = (int)(screenWidth * .8f);
			rltxt.height = (int)(rlpop.height * .35f);
			rltxt.bottomMargin = rlbt0.bottomMargin + rlbt0.height + (int)(11 * baserat);
			reqTxt.setLayoutParams(rltxt);
			reqViewBase.addView(reqTxt);
			reqTxt.setBackgroundColor(0);
			reqTxt.setTextColor(0xffffffff);
			reqTxt.setGravity(Gravity.CENTER_VERTICAL);
			int stringid;
			if (price == 9999998) {
				stringid = R.string.require_aa_msg;
			} else {
				stringid = R.string.require_hb_msg;
			}
			reqTxt.setText(appMain.getResources().getString(stringid));
			
			RelativeLayout layout = (RelativeLayout) appMain.findViewById(R.id.itemsview);
			layout.addView(reqViewBase);
		}
	}

	/**
	 * Does nothing when no overlay is shown, which lets onPause call it unconditionally; the
	 * images and backgrounds are cleared so the dropped views release their drawables.
	 */
	private void dismissRequireInstallationView() {
		if (reqViewBase != null) {
			RelativeLayout layout = (RelativeLayout) appMain.findViewById(R.id.itemsview);
			((RelativeLayout) appMain.findViewById(R.id.itemsview)).removeView(reqViewBase);
			reqViewBase.removeAllViews();
			reqViewBase = null;
			if (reqViewPopup != null) {
				reqViewPopup.setImageResource(0);
				reqViewPopup = null;
			}
			if (reqYesBtn != null) {
				reqYesBtn.setBackgroundResource(0);
				reqYesBtn = null;
			}
			if (reqNoBtn != null) {
				reqNoBtn.setBackgroundResource(0);
				reqNoBtn = null;
			}
			if (reqTxt != null) {
				reqTxt.setText("");
				reqTxt = null;
			}
		}
	}
	
	private void buildSpecialItemGrid() {
		dispSpecialGallery = new Gallery(appMain);
		RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.FILL_PARENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT
				);
		rlp.topMargin = (int)itemYOffset;
		dispSpecialGallery.setLayoutParams(rlp);
		dispSpecialGallery.setBackgroundColor(0xffe0e0e0);
		dispSpecialGallery.setSpacing((int)(screenWidth * itemwspc / 320));
		dispSpecialGallery.setAdapter(
				new ItemImageAdapter(appMain, this, 6, true, true, 10)
				);
		dispListRL.addView(dispSpecialGallery);
		int setindex = getSpecialItemGridSelectIndex(iviewSpIndex);
		dispSpecialGallery.setSelection(setindex, false);
		dispSpecialGallery.setCallbackDuringFling(false);
		dispSpecialGallery.setOnItemSelectedListener(
				new AdapterView.OnItemSelectedListener() {
					public void onItemSelected(AdapterView<?> gridView, View sview, int posIndex, long id) {
						int ea = Const.ItemNumSp + 1;
						int index = ((posIndex + ea) % ea) - 1;
						isDirty = true;
						int tagnum = (Integer)(sview.getTag());
						if (specialClicked) {
							if (specialClickedIndex == index) {
								specialClicked = false;
								specialItemSelected(tagnum);
							}
						} else {
							specialItemSavedIndex = tagnum;
							if (!specialItemTouching) {
								specialItemSelected(tagnum);
							}
						}
					}
					public void onNothingSelected(AdapterView<?> parent) {
					}
				});
		dispSpecialGallery.setOnItemClickListener(
				new AdapterView.OnItemClickListener() {
					public void onItemClick(AdapterView<?> gridView, View sview, int posIndex, long id) {
						int ea = Const.ItemNumSp + 1;
						int index = ((posIndex + ea) % ea) - 1;
						Log.e("ITEM CLICK", "clicked index = " + index);
						specialClicked = true;
						specialClickedIndex = index;
					}
				});
		dispSpecialGallery.setOnTouchListener(
				new View.OnTouchListener() {
					public boolean onTouch(View v, MotionEvent event) {
						int action = event.getAction();
						if (action == MotionEvent.ACTION_MOVE) {
							specialClicked = false;
							specialItemTouching = true;
						} else if (action == MotionEvent.ACTION_DOWN) {
							specialItemTouching = true;
						} else if (action == MotionEvent.ACTION_CANCEL) {
							specialItemTouching = false;
						} else if (action == MotionEvent.ACTION_UP) {
							specialItemTouching = false;
							if (specialItemSavedIndex >= -1) {
								specialItemSelected(specialItemSavedIndex);
							}
						}
						return false;
					}
				});
	}

	private void checkPrice() {
	}

	public void updateCoinsLabel() {
	}
	
	/**
	 * Builds the status-list key from kind and index and returns that value, or 0 for a negative
	 * index, an unknown kind or a stored value of 0 or less. Example with ItemNumEyesIn = 5: kind
	 * 2, index 7 reads "key.items.list.eyes.out2". The 9999998 and 9999999 markers are positive
	 * and come back unchanged.
	 */
	private int getPrice(int itemkind, int itemindex) {
		if (itemindex < 0) return 0;
		String key;
		if (itemkind == 0) {
			key = ("key.items.list.sk" + itemindex);
		} else if (2 == itemkind) {
			if (itemindex < Const.ItemNumEyesIn) {
				key = ("key.items.list.eyes.in" + itemindex);
			} else {
				key = ("key.items.list.eyes.out" + (itemindex - Const.ItemNumEyesIn));
			}
		} else if (1 == itemkind) {
			key = ("key.items.list.mouth" + itemindex);
		} else if (5 == itemkind) {
			key = ("key.items.list.scar" + itemindex);
		} else if (6 == itemkind) {
			if (itemindex < Const.ItemNumSp0) {
				key = ("key.items.list.sp0" + itemindex);
			} else {
				key = ("key.items.list.sp1" + (itemindex - Const.ItemNumSp0));
			}
		} else {
			return 0;
		}
		int price = PartsSet.ItemsStatusList.get(key);
		if (price <= 0) return 0;
		return price;
	}

	private void doReturnForDelete() {
	}

	/**
	 * Opens the store listing for the package checked under 9999998 through a VIEW intent;
	 * startActivity throws ActivityNotFoundException if no app handles the market scheme.
	 */
	private void gotoAppPageAA() {
		String urlstr = "market://details?id=com.velvavan.PhotoAvatarAU";
		Intent bintent = new Intent("android.intent.action.VIEW", Uri.parse(urlstr));
		appMain.startActivity(bintent);
	}

	private void gotoAppPageHB() {
		String urlstr = "market://details?id=com.velvavan.HauntedFace";
		Intent bintent = new Intent("android.intent.action.VIEW", Uri.parse(urlstr));
		appMain.startActivity(bintent);
	}

	/**
	 * JNI method taking the face model index, the five part indices and the six directory paths
	 * built by setDllPath, together with float arrays and byte buffers for the face, eyes,
	 * skin-layer and scar images.
	 */
	public static native void nativeGetFacePartsImages(int basemodelIndex,
			int skinIndex, int mouthIndex, int eyesIndex, int scarIndex, int spIndex,
			String higeDPath, String eyesIDPath, String eyesODPath,
			String mouthDPath, String scrDPath, String spDPath,
			float[] mdmgn4, float[] uvmgn4, byte[] faceImg, byte[] eyesImg,
			byte[] higeImg, byte[] scarImg);
	
	public static native void nativeMakeFaceImageForItems(byte[] faceImg, int basemodelIndex);
}
