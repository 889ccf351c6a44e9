/*
 * Shows a full-screen shop panel for buying blood on top of the app's start layout, and tears it
 * down again. Construction inflates the coins layout, adds it to the start view and records the
 * display size. It then runs onResume, initView and initViewBlood; initViewBlood first has
 * initViewComm look up every child into static PartsSet fields, then sizes one free-offer row and
 * three purchase rows. All sizes are given in units of a 320-wide design and multiplied by
 * baserat. Releasing a row button calls appMain.purchaseBlood or opens the Tapjoy offer wall, and
 * the back button calls dismiss, which removes the panel and hands control back to appMain.
 */
package com.velvavan.VampireBooth;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.view.Display;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.tapjoy.Tapjoy;

/**
 * Holds no view references of its own; every looked-up view lives in static PartsSet fields, so a
 * second instance would overwrite the first one's references.
 */
public class GPIAP {
	public static final String TAG = "GPIAP";
	
	private Handler mHandler;
	
	/**
	 * Number of purchase rows to look up and lay out; initViewBlood sets it to 3 before
	 * initViewComm reads it in its lookup loop.
	 */
	private int itemListNum;
	public int IAP_Type;
	
	private boolean viewInitialized;
	
	private AppMain appMain;
	
	private float screenWidth;
	private float screenHeight;
	/**
	 * Design width in units, so baserat = screenWidth / basescale; on a 720-pixel-wide display
	 * baserat is 2.25 and a 44-unit bar becomes 99 pixels.
	 */
	private float basescale;
	private float baserat;
	
	
	/**
	 * Reset to zero on each onCreate; nothing in this class reads it.
	 */
	public int back_pressed_num=0;
	
	/**
	 * Builds and shows the panel at once; onCreate needs appMain, so appMain is assigned before
	 * the call.
	 */
	public GPIAP(AppMain mainwin,int iaptype){
		mHandler = new Handler();
		IAP_Type = 0;
		viewInitialized = false;
		appMain = null;
		appMain = mainwin;
		IAP_Type = iaptype;
		onCreate();
	}
	
	/**
	 * Order matters: onPause detaches the view and releases the shared PartsSet references first,
	 * then the purchase-in-progress flag is cleared and appMain switches back to its start screen.
	 */
	public void dismiss(){
		onPause();
		appMain.onPurchaseProcess = false;
		appMain.swtBloodToStart();
	}
	
	public void onCreate(){
		
		// Records this screen's code in shared state; the value only means something to code that
		// reads PartsSet.currIntent.
		PartsSet.currIntent = 17;
		back_pressed_num=0;
		
		// Inflated with no parent, so its layout params are set explicitly once it has been added
		// below.
		PartsSet.GPIAPview
		= (RelativeLayout)appMain.getLayoutInflater().
				inflate( R.layout.coins, null );
		IAP_Type = 0;
		
		((RelativeLayout)(appMain.findViewById(R.id.start))).addView(PartsSet.GPIAPview);
		PartsSet.GPIAPview.setLayoutParams( new RelativeLayout.LayoutParams( 
				RelativeLayout.LayoutParams.FILL_PARENT,RelativeLayout.LayoutParams.FILL_PARENT ) );
		// Making the full-screen root clickable lets it consume touches, so views of the start
		// layout underneath do not react while the panel is open.
		PartsSet.GPIAPview.setClickable(true);
		
		Display d = appMain.getWindowManager().getDefaultDisplay();
		screenWidth = d.getWidth();
		screenHeight = d.getHeight();
		basescale = 320.0f;
		baserat = screenWidth/basescale;
		
		onResume();
	}
	
	/**
	 * Resets IAP_Type, removes the inflated root from the start view and hands the PartsSet
	 * references back through releaseGPIAP; dismiss relies on this to close the panel.
	 */
	protected void onPause(){
		IAP_Type = 0;
				
		((RelativeLayout)(appMain.findViewById(R.id.start))).removeView(PartsSet.GPIAPview);
		PartsSet.releaseGPIAP();
		
	}
	
	protected void onResume(){
		initView();
	}
	
	private void initView() {
		viewInitialized = true;
		initViewBlood();
	}

	/**
	 * Public so that other code can refresh the balance; the null check lets it run when the text
	 * view has not been looked up. It shows "Infinity" when the infinite flag is set, and
	 * otherwise the numeric Blood count.
	 */
	public void updateCoinsSumText(){
		if( PartsSet.GPIAPcoinSumText != null ){
			if( PartsSet.BloodInfinite ){
				PartsSet.GPIAPcoinSumText.setText("Infinity");
			}else{
				PartsSet.GPIAPcoinSumText.setText(""+PartsSet.Blood);
			}
		}
	}
	
	
	/**
	 * Setting a background resource can replace a view's padding with the drawable's own padding,
	 * so every background swap is followed by this call to zero it again.
	 */
	private void setButtonPadding( View v ){
		v.setPadding(0, 0, 0, 0);
	}
	
	private void initViewBlood(){
		// Must be set before initViewComm, whose lookup loop runs itemListNum times; the fourth
		// row is found there by id but not styled, and is hidden just below.
		itemListNum = 3;
		
		initViewComm();
		
		PartsSet.GPIAPlistItem[3].setVisibility(View.INVISIBLE);
		
		PartsSet.GPIAPcoinIcon.setImageResource(R.drawable.change_s);
		
		// Rows in design units: the first row's top is at offy, and each row is itemheight tall
		// with spcy between rows, so slot n starts at offy + (itemheight + spcy) * n, e.g. slot 1
		// at 74 + 86.5 = 160.5.
		float offy = 74.0f;
		float itemwidth = 302.0f;
		float itemheight = 72.5f;
		float spcy = 14.0f;
		float txtrightmargin = 106.0f;
		float btnrightmargin = 16.0f;
		
		Resources rsrc = appMain.getResources();
		
		int coiniconindices[] = { R.drawable.change_10, R.drawable.change_30, R.drawable.change_infini };
		
		String txtstrs[] = {
				rsrc.getString(R.string.blood_num_10),
				rsrc.getString(R.string.blood_num_30),
				rsrc.getString(R.string.blood_infinite)
			};
		
		PartsSet.GPIAPtitle.setText(rsrc.getString(R.string.bloodview_title));
		
		
		{
			RelativeLayout coin = PartsSet.GPIAPGetFree;
			ImageView icon = PartsSet.GPIAPGetFreeIcon;
			TextView txtv = PartsSet.GPIAPGetFreeName;
			Button btn = PartsSet.GPIAPGetFreeBtn;
			
			icon.setImageResource( R.drawable.change_bonus );

			RelativeLayout.LayoutParams rlt = new RelativeLayout.LayoutParams( RelativeLayout.LayoutParams.WRAP_CONTENT,RelativeLayout.LayoutParams.WRAP_CONTENT );
			rlt.addRule(RelativeLayout.CENTER_VERTICAL);
			rlt.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			// Text is right-aligned and pushed 106 units in from the row's right edge, leaving
			// room for the 80-unit button that sits 16 units from that edge.
			rlt.rightMargin = (int) (baserat*txtrightmargin);
			txtv.setLayoutParams(rlt);
			txtv.setText(rsrc.getString(R.string.get_free_blood));
			txtv.setTextSize(12);
			txtv.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
			
			RelativeLayout.LayoutParams rlb = PartsSet.getRLLParams(80.0f,46.0f,basescale,screenWidth);
			rlb.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			rlb.addRule(RelativeLayout.CENTER_VERTICAL);
			rlb.rightMargin = (int) (baserat*btnrightmargin);
			btn.setLayoutParams(rlb);
			btn.setText("FREE");
			// Tag -1 marks the free button apart from the purchase buttons, which carry their row
			// index.
			btn.setTag(-1);
			// The pressed look is done by hand: the red background on down, the normal one on
			// cancel or up, with padding zeroed after each swap; only up triggers the action.
			btn.setOnTouchListener( new View.OnTouchListener(){
				public boolean onTouch( View v, MotionEvent event ){
					int action = event.getAction();
					if( action == MotionEvent.ACTION_DOWN ){
						PartsSet.GPIAPGetFreeBtn.setBackgroundResource(R.drawable.bt_red_on);
						GPIAP.this.setButtonPadding(PartsSet.GPIAPGetFreeBtn);
					}else if( MotionEvent.ACTION_CANCEL == action ){
						PartsSet.GPIAPGetFreeBtn.setBackgroundResource(R.drawable.bt);
						GPIAP.this.setButtonPadding(PartsSet.GPIAPGetFreeBtn);
					}else if( MotionEvent.ACTION_UP == action ){
						PartsSet.GPIAPGetFreeBtn.setBackgroundResource(R.drawable.bt);
						GPIAP.this.setButtonPadding(PartsSet.GPIAPGetFreeBtn);
						GPIAP.this.offerWallBlood();
					}
					// Returning false leaves the event unconsumed, so the button's own touch
					// handling still runs after this listener.
					return false;
				}
			});

			// Android calls an OnTouchListener only on enabled views, so with the reward flag off
			// the button neither fires nor changes its look; the half-transparent grey text marks
			// it as disabled.
			btn.setEnabled(PartsSet.TapjoyRewardOn);
			if( PartsSet.TapjoyRewardOn ){
				btn.setTextColor(0xff000000);
			}else{
				btn.setTextColor(0x80808080);
			}

			// The free-row icon is 90% of half the row height, 32.625 units; subtracting half of
			// that from 30 gives a left margin of 13.6875, so the icon's centre sits 30 units from
			// the row's left edge.
			float iconsize = itemheight*0.5f*0.9f;
			float iconlm = 30.0f - iconsize*0.5f;
			RelativeLayout.LayoutParams rlic = PartsSet.getRLLParams( iconsize,iconsize,320.0f,screenWidth );
			rlic.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
			rlic.addRule(RelativeLayout.CENTER_VERTICAL);
			rlic.leftMargin = (int) (baserat*iconlm);
			icon.setLayoutParams(rlic);
			RelativeLayout.LayoutParams rl
			= PartsSet.getRLLParams( itemwidth,itemheight,basescale,screenWidth );
			rl.addRule(RelativeLayout.ALIGN_PARENT_TOP);
			rl.addRule(RelativeLayout.CENTER_HORIZONTAL);
			// Multiplier 0 puts the free row at offy itself, 74 units, which is 166 pixels when
			// baserat is 2.25.
			rl.topMargin = (int) (baserat*(offy+(itemheight+spcy)*0));
			coin.setLayoutParams(rl);
			
		}
		for( int i=0; i<itemListNum; i++ ){
			RelativeLayout coin = PartsSet.GPIAPlistItem[i];
			ImageView icon = PartsSet.GPIAPlistItemIcon[i];
			ImageView noad = PartsSet.GPIAPlistItemNoAd[i];
			TextView txtv = PartsSet.GPIAPlistItemName[i];
			Button btn = PartsSet.GPIAPlistItemBtn[i];
			
			icon.setImageResource( coiniconindices[i] );

			RelativeLayout.LayoutParams rlt = new RelativeLayout.LayoutParams( RelativeLayout.LayoutParams.WRAP_CONTENT,RelativeLayout.LayoutParams.WRAP_CONTENT );
			rlt.addRule(RelativeLayout.CENTER_VERTICAL);
			rlt.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			rlt.rightMargin = (int) (baserat*txtrightmargin);
			txtv.setLayoutParams(rlt);
			txtv.setText(txtstrs[i]);
			
			RelativeLayout.LayoutParams rlb = PartsSet.getRLLParams(80.0f,46.0f,basescale,screenWidth);
			rlb.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			rlb.addRule(RelativeLayout.CENTER_VERTICAL);
			rlb.rightMargin = (int) (baserat*btnrightmargin);
			btn.setLayoutParams(rlb);
			// The listener reads the row back from this tag, so one listener class serves every
			// row, and the index matches both itemPrice_Blood and purchaseBlood.
			btn.setTag(i);
			btn.setText(PartsSet.itemPrice_Blood[i]);
			btn.setOnTouchListener( new View.OnTouchListener(){
				public boolean onTouch( View v, MotionEvent event ){
					int action = event.getAction();
					int index = (Integer) v.getTag();
					if( action == MotionEvent.ACTION_DOWN ){
						PartsSet.GPIAPlistItemBtn[index].setBackgroundResource(R.drawable.bt_red_on);
						GPIAP.this.setButtonPadding(PartsSet.GPIAPlistItemBtn[index]);
					}else if( MotionEvent.ACTION_CANCEL == action ){
						PartsSet.GPIAPlistItemBtn[index].setBackgroundResource(R.drawable.bt);
						GPIAP.this.setButtonPadding(PartsSet.GPIAPlistItemBtn[index]);
					}else if( MotionEvent.ACTION_UP == action ){
						PartsSet.GPIAPlistItemBtn[index].setBackgroundResource(R.drawable.bt);
						GPIAP.this.setButtonPadding(PartsSet.GPIAPlistItemBtn[index]);
						GPIAP.this.purchaseBlood(index);
					}
					return false;
				}
			});
			
			// Purchase buttons follow GPIAP_PurchaseEffective rather than the Tapjoy flag; a
			// disabled purchase button gets the same grey text as the free button.
			if( PartsSet.GPIAP_PurchaseEffective == false ){
				btn.setEnabled(false);
				btn.setTextColor(0x80808080);
			}else{
				btn.setEnabled(true);
				btn.setTextColor(0xff000000);
			}
			
			// Purchase-row icons are half the row height, 36.25 units, with a fixed 38-unit left
			// margin instead of the centring used for the free icon.
			RelativeLayout.LayoutParams rlic = PartsSet.getRLLParams(itemheight*0.5f,itemheight*0.5f,320.0f,screenWidth);
			rlic.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
			rlic.addRule(RelativeLayout.CENTER_VERTICAL);
			rlic.leftMargin = (int) (baserat*38.0f);
			icon.setLayoutParams(rlic);
			// The no-ad badge is three quarters of the row height and pinned to the row's top-left
			// corner, so it overlaps the icon area.
			RelativeLayout.LayoutParams rlna = PartsSet.getRLLParams(itemheight*0.75f,itemheight*0.75f,320.0f,screenWidth);
			rlna.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
			rlna.addRule(RelativeLayout.ALIGN_PARENT_TOP);
			rlna.leftMargin = (int) (baserat*0.0f);
			rlna.topMargin = (int) (baserat*0.0f);
			noad.setLayoutParams(rlna);
			
			RelativeLayout.LayoutParams rl
			= PartsSet.getRLLParams( itemwidth,itemheight,basescale,screenWidth );
			rl.addRule(RelativeLayout.ALIGN_PARENT_TOP);
			rl.addRule(RelativeLayout.CENTER_HORIZONTAL);
			// Adding 1 to i skips the slot taken by the free row, so purchase rows start at 160.5,
			// 247 and 333.5 units.
			rl.topMargin = (int) (baserat*(offy+(itemheight+spcy)*(i+1)));
			coin.setLayoutParams(rl);
		}

	}
	
	/**
	 * Looks up every child view into the shared PartsSet fields and lays out the top bar and the
	 * sum box.
	 */
	private void initViewComm(){
		// Views are looked up through appMain.findViewById, which finds them only because onCreate
		// has already added the inflated root to the start layout.
		Tools.setBackgroundToRelativeLayoutVertLong( appMain, screenHeight, R.id.coins_ );
		
		PartsSet.GPIAPtopbar
		= (RelativeLayout) appMain.findViewById( R.id.coins_topbar );
		Tools.setBackgroundToRelativeLayoutVertLong( PartsSet.commonTopbarBmp,R.drawable.header_bg,appMain,50.0f*baserat,R.id.coins_topbar );
		
		
		PartsSet.GPIAPbackBtn
		= (Button) appMain.findViewById( R.id.coins_backbtn );
		PartsSet.GPIAPbackBtn.setBackgroundResource(R.drawable.bt_back);
		PartsSet.GPIAPtitle
		= (TextView)appMain.findViewById(R.id.coins_title);
		

		PartsSet.GPIAPcoinSumBase
		= (RelativeLayout) appMain.findViewById(R.id.coins_sum_base);
		PartsSet.GPIAPcoinSumBg
		= (ImageView) appMain.findViewById(R.id.coins_sum_bg);
		PartsSet.GPIAPcoinSumBg.setImageResource( R.drawable.coin_bg );
		PartsSet.GPIAPcoinIcon
		= (ImageView) appMain.findViewById(R.id.coins_icon);

		PartsSet.GPIAPcoinSumText
		= (TextView)appMain.findViewById(R.id.coins_sum_text);
		
		PartsSet.GPIAPGetFree
		= (RelativeLayout)appMain.findViewById(R.id.coin_item0);
		PartsSet.GPIAPlistItem[0]
		= (RelativeLayout)appMain.findViewById(R.id.coin_item1);
		PartsSet.GPIAPlistItem[1]
		= (RelativeLayout)appMain.findViewById(R.id.coin_item2);
		PartsSet.GPIAPlistItem[2]
		= (RelativeLayout)appMain.findViewById(R.id.coin_item3);
		PartsSet.GPIAPlistItem[3]
		= (RelativeLayout)appMain.findViewById(R.id.coin_item4);

		// noad bmp
		String noad_path = Const.workDir + appMain.getResources().getString( R.string.noad_img );
		// decodeFile returns null when the file is missing or cannot be decoded; in that case the
		// badges below get no image.
		Bitmap noad_bmp = BitmapFactory.decodeFile( noad_path );
		
		PartsSet.GPIAPGetFreeBg
		= (ImageView)PartsSet.GPIAPGetFree.findViewById(R.id.coin_list_item_bg);
		PartsSet.GPIAPGetFreeBg.setImageResource(R.drawable.textbox_bg);
		PartsSet.GPIAPGetFreeIcon
		= (ImageView)PartsSet.GPIAPGetFree.findViewById(R.id.coin_list_coin_icon);
		PartsSet.GPIAPGetFreeName
		= (TextView)PartsSet.GPIAPGetFree.findViewById(R.id.coin_list_coin_price);
		PartsSet.GPIAPGetFreeBtn
		= (Button)PartsSet.GPIAPGetFree.findViewById(R.id.coin_list_button);
		PartsSet.GPIAPGetFreeBtn.setBackgroundResource(R.drawable.bt);
		setButtonPadding(PartsSet.GPIAPGetFreeBtn);
		PartsSet.GPIAPGetFreeNoAd
		= (ImageView)PartsSet.GPIAPGetFree.findViewById(R.id.coin_list_no_ad);
		PartsSet.GPIAPGetFreeNoAd.setVisibility(View.INVISIBLE);
		
		// Only the first itemListNum rows get their children looked up; the fourth row keeps its
		// layout defaults.
		for( int i=0; i<itemListNum; i++ ){
			PartsSet.GPIAPlistItemBg[i]
			= (ImageView)PartsSet.GPIAPlistItem[i].findViewById(R.id.coin_list_item_bg);
			PartsSet.GPIAPlistItemBg[i].setImageResource(R.drawable.textbox_bg);
			PartsSet.GPIAPlistItemIcon[i]
			= (ImageView)PartsSet.GPIAPlistItem[i].findViewById(R.id.coin_list_coin_icon);
			PartsSet.GPIAPlistItemName[i]
			= (TextView)PartsSet.GPIAPlistItem[i].findViewById(R.id.coin_list_coin_price);
			PartsSet.GPIAPlistItemBtn[i]
			= (Button)PartsSet.GPIAPlistItem[i].findViewById(R.id.coin_list_button);
			PartsSet.GPIAPlistItemBtn[i].setBackgroundResource(R.drawable.bt);
			setButtonPadding(PartsSet.GPIAPlistItemBtn[i]);
			PartsSet.GPIAPlistItemNoAd[i]
			= (ImageView)PartsSet.GPIAPlistItem[i].findViewById(R.id.coin_list_no_ad);
			PartsSet.GPIAPlistItemNoAd[i].setImageBitmap(noad_bmp);
			PartsSet.GPIAPlistItemNoAd[i].setBackgroundColor(0);
		}
		

		{
			// The top bar spans the full pixel width and is 44 units high; the back button and the
			// title are centred vertically inside it.
			RelativeLayout.LayoutParams lptb = new RelativeLayout.LayoutParams( RelativeLayout.LayoutParams.FILL_PARENT,RelativeLayout.LayoutParams.WRAP_CONTENT );
			lptb.addRule(RelativeLayout.ALIGN_PARENT_TOP);
			lptb.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
			lptb.width = (int) screenWidth;
			lptb.height = (int) (44.0f*baserat);
			PartsSet.GPIAPtopbar.setLayoutParams(lptb);

			RelativeLayout.LayoutParams lpbb = new RelativeLayout.LayoutParams( RelativeLayout.LayoutParams.WRAP_CONTENT,RelativeLayout.LayoutParams.WRAP_CONTENT );
			lpbb.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
			lpbb.addRule(RelativeLayout.CENTER_VERTICAL);
			lpbb.width  = (int) (50.0f*baserat);
			lpbb.height = (int) (30.0f*baserat);
			lpbb.leftMargin = (int) (4.0f*baserat);
			PartsSet.GPIAPbackBtn.setLayoutParams(lpbb);
			PartsSet.GPIAPbackBtn.setGravity( Gravity.CENTER );
			PartsSet.GPIAPbackBtn.setOnTouchListener( new View.OnTouchListener(){
				public boolean onTouch( View v, MotionEvent event ){
					int action = event.getAction();
					if( action == MotionEvent.ACTION_DOWN ){
						PartsSet.GPIAPbackBtn.setTextColor(0x80ffffff);
					}else if( MotionEvent.ACTION_CANCEL == action ){
						PartsSet.GPIAPbackBtn.setTextColor(0xffffffff);
					}else if( MotionEvent.ACTION_UP == action ){
						PartsSet.GPIAPbackBtn.setTextColor(0xffffffff);
						// Removes the dialog with this id, if one exists, before the panel is
						// dismissed.
						appMain.removeDialog(439);
						GPIAP.this.dismiss();
					}
					return false;
				}
			});
			
			PartsSet.GPIAPtitle.setGravity( Gravity.CENTER );
			RelativeLayout.LayoutParams lptitle = new RelativeLayout.LayoutParams( RelativeLayout.LayoutParams.WRAP_CONTENT,RelativeLayout.LayoutParams.WRAP_CONTENT );
			lptitle.addRule(RelativeLayout.CENTER_HORIZONTAL);
			lptitle.addRule(RelativeLayout.CENTER_VERTICAL);
			PartsSet.GPIAPtitle.setLayoutParams(lptitle);
		}
		
		
		{
			RelativeLayout.LayoutParams lpcb = new RelativeLayout.LayoutParams( RelativeLayout.LayoutParams.WRAP_CONTENT,RelativeLayout.LayoutParams.WRAP_CONTENT );
			lpcb.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			lpcb.addRule(RelativeLayout.CENTER_VERTICAL);
			// The balance box is 93.5 by 24 units at the bar's right; its icon is a 22-unit square
			// at the left, and its text sits 18 units in from the right.
			lpcb.width = (int) (93.5f*baserat);
			lpcb.height = (int) (24.0f*baserat);
			PartsSet.GPIAPcoinSumBase.setLayoutParams(lpcb);
			
			RelativeLayout.LayoutParams lpci = new RelativeLayout.LayoutParams( RelativeLayout.LayoutParams.WRAP_CONTENT,RelativeLayout.LayoutParams.WRAP_CONTENT );
			lpci.width  = (int) (22.0f*baserat);
			lpci.height = lpci.width;
			lpci.addRule(RelativeLayout.CENTER_VERTICAL);
			lpci.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
			PartsSet.GPIAPcoinIcon.setLayoutParams(lpci);
			
			RelativeLayout.LayoutParams lpcs = new RelativeLayout.LayoutParams( RelativeLayout.LayoutParams.WRAP_CONTENT,RelativeLayout.LayoutParams.WRAP_CONTENT );
			lpcs.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			lpcs.addRule(RelativeLayout.CENTER_VERTICAL);
			lpcs.rightMargin = (int) (18.0f*baserat);
			PartsSet.GPIAPcoinSumText.setLayoutParams(lpcs);
			
			updateCoinsSumText();
		}
	}
	
	/**
	 * Only indices below itemListNum are passed on, so index 3 of the hidden fourth row never
	 * reaches appMain.purchaseBlood.
	 */
	private void purchaseBlood( int index ){
		if( index < itemListNum ){
			appMain.purchaseBlood(index);
		}
	}
	/**
	 * Sets appMain as Tapjoy's current activity, then opens Tapjoy's offer wall from that
	 * activity.
	 */
	private void offerWallBlood(){
		Tapjoy.setActivity(appMain);
		Tapjoy.showOffers();
	}

}
