/*
 * Builds and runs the share screen for one captured photo inside AppMain, with every view scaled
 * from a 320-unit-wide design to the real screen width. All views and the share settings live in
 * static PartsSet fields, and toggle or address changes are written back through
 * PartsSet.updateSharePhotoSettings. The field switchViewState selects the screen: 0 is the
 * full-size preview, 1 shows the Twitter and Facebook switches beside a shrunken photo, and 2
 * shows the e-mail address list. The constructor runs onCreate, which sets the content view and
 * then calls onResume; onResume rebuilds every view and re-applies the current state. Saving,
 * mailing and sharing first copy the image from the temporary path to the save path, then hand
 * that file to the system or another activity.
 */
package com.velvavan.VampireBooth;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.Contacts;
import android.text.SpannableStringBuilder;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnFocusChangeListener;
import android.view.View.OnTouchListener;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.ToggleButton;

import java.io.File;

public class SharePhotoAct
{
	/**
	 * Path of the captured image; initView loads it through the PartsSet bitmap cache, and each
	 * save, mail or share copies it to imgSaveName.
	 */
	private String imgTmpName = null;
	public String imgSaveName = null;
	/**
	 * The same object as appMain, cast to Activity for the PartsSet and Tools calls that take an
	 * Activity.
	 */
	private Activity thisAsSender = null;
	private boolean checkSharePhotoRequest = false;
	
    private Handler mHandler = new Handler();	// non-delayed handler for UI
    
    private AppMain appMain = null;
    
	/**
	 * Screen state read by onResume and backButtonPressed: 0 full-size preview, 1 switches with
	 * the thumbnail, 2 e-mail address setting.
	 */
	private int switchViewState = 0;
	
	/**
	 * Thumbnail geometry in 320-wide design units (top margin, right margin, width, height), used
	 * by setCapturedImagePositionSize mode 0 and by the shrink and expand animations.
	 */
	private float shrinkTM = 62;
	private float shrinkRM = 12;
	private float shrinkW = 80;
	private float shrinkH = 120;
    
    /**
     * Set when the user opens the Twitter setting; enableToggleTwitter checks it to turn the
     * toggle on and then clears it.
     */
    private boolean twitterSettingTouched = false;
    
    /**
     * True from the end of buildEmailSetting until the back button leaves state 2.
     */
    private boolean emailSettingOn = false;
    public int newAddressMethodSelected = 0;
    /**
     * One-element slot shared with NewAddressDialog; the dismiss listeners read the typed address
     * from index 0, and addressTouched fills it first so the dialog starts with the current
     * address.
     */
    private String[] rtnArray = new String[1];
    
    /**
     * Set by doUpload before the Twitter upload thread starts; somethingUploading ORs it with
     * facebookUploading.
     */
    public boolean twitterUploading = false;
    public boolean facebookUploading = false;
    /**
     * Keeps the "uploading..." toast to a single showing while this field is true.
     */
    private boolean uploadingDialogOn = false;
    
    /**
     * True once a copy to imgSaveName has succeeded; doUpload reads it to skip a second copy.
     */
    private boolean sharedPhotoSaved = false;
    
    /**
     * Both fields are recomputed by checkEmailAddressNum from the comma-separated address string.
     */
    private boolean emailGotAddresses = false;
    private int registeredEmailAddressNum = 0;
    
    /**
     * Parallel arrays indexed like the comma-separated address list; updateAddressesList refills
     * them and destroyEmailSetting empties and nulls them.
     */
    private ImageButton[] addressImageButtonArray = null;
    private TextView[] addressTextViewArray = null;
    private RelativeLayout[] addressRLArray = null;
    
    private String accessToken;
    private String accessTokenSecret;
    /**
     * Sent as the "URL" extra when gotoTwitterSetting starts the Twitter web view.
     */
    private String authURI = null;
    private String pinCode = null;
    
    /**
     * A contact pick in onActivityResult stores the e-mail here; onResume adds it once the address
     * list has been rebuilt in state 2, then clears the request.
     */
    private boolean addAddressRequest = false;
    private String addAddressSaved = null;
    
    /**
     * Row index captured by addressTouched, so its dialog's dismiss listener knows which address
     * to replace.
     */
    private int replaceAddressIndex;
    
	/**
	 * Stores the owner and both paths, then runs onCreate at once, so the share screen is fully
	 * built by the time the constructor returns.
	 */
	public SharePhotoAct(AppMain p, String tmpname, String savename)
	{
		appMain = p;
		thisAsSender = (Activity)p;
		imgTmpName = tmpname;
		imgSaveName = savename;
		onCreate();
	}
	
    public void onCreate()
    {

        // Writes a fixed screen value into shared PartsSet state before the layout is set.
        PartsSet.currIntent = 10;
   		
		// Drops any pending contact-pick address before onResume runs, so only a pick made after
		// this point is added.
		addAddressRequest = false;

    	/* make content view */
        appMain.setContentView( R.layout.share_photo );
        // Screen size is read only here, and every later layout step scales from these two values.
        Display d = appMain.getWindowManager().getDefaultDisplay();
        screenWidth = d.getWidth();
        screenHeight = d.getHeight();
		
        // Runs before onResume, whose initView copies PartsSet.SharePhotoTwitterOn and
        // SharePhotoFacebookOn into the toggles.
        PartsSet.checkSharePhotoSettings(appMain);

        onResume();
    }    

    /**
     * Called from outside when the screen pauses: removes the e-mail setting views, then has
     * PartsSet delete and release the share images.
     */
    protected void onPause()
    {
    	dismissUploadDialog();
        destroyEmailSetting();
        PartsSet.deleteSharePhotoImages();
        PartsSet.releaseSharePhotoImages();
        Log.e("ON PAUSE","ON PAUSE");
    }

    /**
     * Rebuilds every view and listener from scratch, then re-applies switchViewState, because
     * initView always leaves the screen in preview layout with a full-size image and the switch
     * panel off screen.
     */
    protected void onResume()
    {
    	Log.e("SharePhotoAct","next, initView");
    	// Frees PartsSet's display bitmap before initView decodes the captured image and the three
    	// icon bitmaps.
    	PartsSet.releaseDispBitmap();
        initView();
        initButtons();
        
        // State 1 repeats the forward transition: slide the switches in, drop the bottom bar,
        // shrink the photo and show the upload button.
        if (switchViewState == 1) {
            showSwitches(1);
            hideBottombar();
            shrinkCapturedImage();
            PartsSet.sharePhotoUploadButton.setVisibility(View.VISIBLE);
        }
        else if( switchViewState == 2 ){
			Log.e("ON RESUME", "going to email setting");
			// gotoEmailSetting rebuilds the address list and moves the photo off screen, then the
			// bottom bar is hidden as in state 1.
			gotoEmailSetting();
        	hideBottombar();
			// This must follow gotoEmailSetting, because addAddress calls updateAddressesList,
			// which needs the PartsSet.mailAddressesBase that buildEmailSetting creates.
			if (addAddressRequest) {
				addAddress(addAddressSaved);
				addAddressRequest = false;
			}
        	PartsSet.sharePhotoUploadButton.setVisibility(View.INVISIBLE);
        }
        else {
            PartsSet.sharePhotoUploadButton.setVisibility(View.INVISIBLE);
        }        
        // Runs checkTwitter on a new background thread on every resume.
        checkTwitterThread();
        Log.e("ON RESUME","somethingUploading : "+somethingUploading());
        Log.e("ON RESUME","uploadDialog on is " + uploadingDialogOn);
        // Shows the "uploading..." toast again if a Twitter or Facebook upload flag is still set.
        checkAndShowUploadDialog();
        // Recounts the stored addresses so emailGotAddresses matches the current string.
        checkEmailAddressNum();
    	
        /* ACTIVATE TOGGLES */
        toggleStatusChanged();
    }
    
    /**
     * Layout sizes in 320-wide design units: hscale is the screen height in those units, and
     * swheight0 and swheight are the per-row heights derived from it in initView.
     */
    private float hscale;
    private float descwidth;
    private float descheight;
    private float swheight0;
    private float swheight;

    private float labelwidth;
    private float togglewidth;
    
    private float screenWidth;
    private float screenHeight;
    
    /**
     * Sizes and places every view on the share layout. Sizes are given in 320-wide design units
     * and passed with basescale and screenWidth to PartsSet.getRLLParams; margins set directly are
     * multiplied by baserat. It also wires the description's focus handling and a root touch
     * handler that hides the keyboard.
     */
    private void initView()
    {
    	float basescale = 320;
    	// Pixels per design unit; on a 720-pixel-wide screen baserat is 2.25, so the back button's
    	// 4-unit left margin becomes 9 pixels.
    	float baserat = screenWidth / basescale;
    	
    	/* TOP BAR */
        PartsSet.sharePhotoTitle = (TextView)appMain.findViewById(R.id.share_photo_title);

    	// Applies the tall background to the switch panel, sized to the full screen height.
    	Tools.setBackgroundToRelativeLayoutVertLong(appMain, screenHeight, R.id.share_photo_switches_base);
        RelativeLayout.LayoutParams llp0 = PartsSet.getRLLParams(320f,50f,basescale,screenWidth);
        llp0.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        PartsSet.sharePhotoTopBar = (RelativeLayout)appMain.findViewById(R.id.share_photo_topbar);
        PartsSet.sharePhotoTopBar.setLayoutParams(llp0);    		

        // Top bar background is drawn 50 units tall to match the 50-unit bar laid out just above.
        Tools.setBackgroundToRelativeLayoutVertLong(PartsSet.commonTopbarBmp, R.drawable.header_bg, appMain, 50*baserat, R.id.share_photo_topbar);
        
        PartsSet.sharePhotoBackButton = (Button)appMain.findViewById(R.id.share_photo_backbutton);

        RelativeLayout.LayoutParams llp1 = PartsSet.getRLLParams(50f, 30f,basescale,screenWidth);
        llp1.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        llp1.addRule(RelativeLayout.CENTER_VERTICAL);
        llp1.leftMargin = (int)(4*baserat);
        PartsSet.sharePhotoBackButton.setLayoutParams(llp1);
        
        PartsSet.sharePhotoBackButton.setBackgroundResource(R.drawable.bt_back);
        
        /* REGISTER (UPLOAD) BUTTON */
        PartsSet.sharePhotoUploadButton = (Button)appMain.findViewById(R.id.share_photo_uploadbutton);    	
        PartsSet.sharePhotoUploadButton.setBackgroundResource(R.drawable.bt_submit_bg);

        RelativeLayout.LayoutParams llp20 = PartsSet.getRLLParams(64f, 32f, basescale, screenWidth);
        llp20.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        llp20.addRule(RelativeLayout.CENTER_VERTICAL);
        llp20.rightMargin = (int)(5f*baserat);

        PartsSet.sharePhotoUploadButton.setLayoutParams(llp20);
        
        /* BOTTOM BAR */        
        RelativeLayout.LayoutParams llp2 = PartsSet.getRLLParams(80f, 40f,basescale,screenWidth);
        llp2.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        llp2.addRule(RelativeLayout.CENTER_VERTICAL);

        RelativeLayout.LayoutParams llp21 = PartsSet.getRLLParams(80f, 46f,basescale,screenWidth);
        llp21.addRule(RelativeLayout.CENTER_VERTICAL);
        llp21.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        llp21.leftMargin = (int)(25f*baserat);
        PartsSet.sharePhotoSaveButton = (ImageButton)appMain.findViewById(R.id.share_photo_savebutton);
        PartsSet.sharePhotoSaveButton.setBackgroundResource(R.drawable.bt);
        setSaveButtonPadding();
        
        PartsSet.sharePhotoSaveButton.setImageResource(R.drawable.icon_save);
        // The icon bitmap is decoded only to read its height, which fixes the icon's scale inside
        // the button.
        Bitmap abmp = BitmapFactory.decodeResource(appMain.getResources(), R.drawable.icon_save);        
        float bmph = abmp.getHeight();
        // Scale so the icon is 60% of the button's height; with a 100-pixel button and a 50-pixel
        // icon, icrat is 100*0.6/50 = 1.2 and the icon draws 60 pixels tall.
        float icrat = llp21.height*0.6f /bmph;
        float icoffx = llp21.width*0.055f;
        float icoffy = llp21.height*0.03f;
        // Values go in android.graphics.Matrix order: scale X, skew X, translate X, skew Y, scale
        // Y, translate Y, then the perspective row, giving a uniform scale plus an offset.
        float[] matval = new float[9];
        matval[0]=icrat; matval[1]=0; matval[2]=icoffx;
        matval[3]=0; matval[4]=icrat; matval[5]=icoffy;
        matval[6]=0; matval[7]=0; matval[8]=1f;
        Matrix matsave = new Matrix();
        matsave.setValues(matval);
        PartsSet.sharePhotoSaveButton.setImageMatrix(matsave);
        PartsSet.sharePhotoSaveButton.setLayoutParams(llp21);
        
        
        PartsSet.sharePhotoSaveText = (TextView)appMain.findViewById(R.id.share_photo_save_text);
        PartsSet.sharePhotoSaveText.setClickable(false);
        RelativeLayout.LayoutParams llp23 = PartsSet.getRLLParams(60f,30f,basescale,screenWidth);
        llp23.addRule(RelativeLayout.CENTER_VERTICAL);
        llp23.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        // The label starts 21 units right of the button's own left edge, so it sits beside the
        // icon inside the button.
        llp23.leftMargin = llp21.leftMargin + (int)(21f*baserat);
        PartsSet.sharePhotoSaveText.setLayoutParams(llp23);
        PartsSet.sharePhotoSaveText.setGravity(Gravity.CENTER);
        
        RelativeLayout.LayoutParams llp27 = PartsSet.getRLLParams(80f, 46f,basescale,screenWidth);
        llp27.addRule(RelativeLayout.CENTER_VERTICAL);
        llp27.addRule(RelativeLayout.CENTER_HORIZONTAL);

        PartsSet.sharePhotoMailButton = (ImageButton)appMain.findViewById(R.id.share_photo_mailbutton);
        PartsSet.sharePhotoMailButton.setBackgroundResource(R.drawable.bt);
        setMailButtonPadding();        
        
        PartsSet.sharePhotoMailButton.setImageResource(R.drawable.icon_mail);
        abmp = BitmapFactory.decodeResource(appMain.getResources(), R.drawable.icon_mail);        
        bmph = abmp.getHeight();
        // The mail icon is scaled to 34% of the button height and moved 15.7% down, unlike the 60%
        // used for the save icon.
        icrat = llp27.height*0.34f /bmph;
        icoffx = llp27.width*0.044f;
        icoffy = llp27.height*0.157f;
        matval[0]=icrat; matval[1]=0; matval[2]=icoffx;
        matval[3]=0; matval[4]=icrat; matval[5]=icoffy;
        matval[6]=0; matval[7]=0; matval[8]=1f;
        Matrix matmail = new Matrix();
        matmail.setValues(matval);
        PartsSet.sharePhotoMailButton.setImageMatrix(matmail);
        
        PartsSet.sharePhotoMailButton.setLayoutParams(llp27);
               
        PartsSet.sharePhotoMailText = (TextView)appMain.findViewById(R.id.share_photo_mail_text);
        PartsSet.sharePhotoMailText.setClickable(false);
        RelativeLayout.LayoutParams llp28 = PartsSet.getRLLParams(60f,30f,basescale,screenWidth);
        llp28.addRule(RelativeLayout.CENTER_VERTICAL);
        llp28.addRule(RelativeLayout.CENTER_HORIZONTAL);
        PartsSet.sharePhotoMailText.setLayoutParams(llp28);
        // Left padding pushes the centred mail label past the icon, since label and button share
        // the same centred spot.
        PartsSet.sharePhotoMailText.setPadding( (int)(22.3f*baserat), 0, 0, 0 );
        PartsSet.sharePhotoMailText.setGravity(Gravity.CENTER);
                
        // Bottom bar is 56.5 units tall; hideBottombar and hideSwitches rebuild these same
        // parameters when they move it.
        RelativeLayout.LayoutParams llp3 = PartsSet.getRLLParams(320f,56.5f,basescale,screenWidth);
        llp3.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        PartsSet.sharePhotoBtmBar = (RelativeLayout)appMain.findViewById(R.id.share_photo_btmbar);
        PartsSet.sharePhotoBtmBar.setLayoutParams(llp3);        
        Tools.setBackgroundToRelativeLayoutVertLong(PartsSet.commonBtmbarBmp, R.drawable.bar_bottom, appMain, 58*baserat, R.id.share_photo_btmbar);
        
        PartsSet.sharePhotoShareButton = (ImageButton)appMain.findViewById(R.id.share_photo_sharebutton);
        PartsSet.sharePhotoShareButton.setBackgroundResource(R.drawable.bt);        
        setShareButtonPadding();
        
        PartsSet.sharePhotoShareButton.setImageResource(R.drawable.icon_share);
        RelativeLayout.LayoutParams llp4 = PartsSet.getRLLParams(80f, 46f,basescale,screenWidth);
        llp4.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        llp4.addRule(RelativeLayout.CENTER_VERTICAL);
        llp4.rightMargin = (int)(25f*baserat);
        PartsSet.sharePhotoShareButton.setLayoutParams(llp4);
        
        abmp = BitmapFactory.decodeResource(appMain.getResources(), R.drawable.icon_share);        
        bmph = abmp.getHeight();
        // Share icon is scaled to half the button height, with small offsets of 1% of the width
        // and 7.8% of the height.
        icrat = llp4.height * 0.5f /bmph;
        icoffx = llp4.width*0.01f;
        icoffy = llp4.height*0.078f;
        matval[0]=icrat; matval[1]=0; matval[2]=icoffx;
        matval[3]=0; matval[4]=icrat; matval[5]=icoffy;
        matval[6]=0; matval[7]=0; matval[8]=1f;
        Matrix matshare = new Matrix();
        matshare.setValues(matval);
        PartsSet.sharePhotoShareButton.setImageMatrix(matshare);

        PartsSet.sharePhotoShareText = (TextView)appMain.findViewById(R.id.share_photo_share_text);
        PartsSet.sharePhotoShareText.setClickable(false);
        RelativeLayout.LayoutParams llp41 = PartsSet.getRLLParams(60f,30f,basescale,screenWidth);
        llp41.addRule(RelativeLayout.CENTER_VERTICAL);
        llp41.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        // The share label's right margin is 3 units less than the button's, so the label reaches 3
        // units further toward the right edge.
        llp41.rightMargin = llp4.rightMargin + (int)(-3f*baserat);
        PartsSet.sharePhotoShareText.setLayoutParams(llp41);
        PartsSet.sharePhotoShareText.setGravity(Gravity.CENTER);

        // The captured image comes from PartsSet's bitmap cache under a fixed key and is shown
        // full screen through mode 1 below.
        Bitmap bmp = PartsSet.getCachedBitmapWithFile(imgTmpName, "imagecache.key.captured.image", true);
        PartsSet.sharePhotoImage = (ImageView)appMain.findViewById(R.id.share_photo_img);        
        PartsSet.sharePhotoImage.setImageBitmap(bmp);
        setCapturedImagePositionSize(1);
        
        
        // Screen height in design units; a 480x800 screen gives 320*800/480, about 533.3.
        hscale = 320f*screenHeight/screenWidth;
        descwidth = 214f;
        descheight = 150f;
        // The height left after the 44-unit top bar and two 2-unit gaps is split into four rows;
        // for 533.3 that gives 121.3 per row, and swheight is 117.3.
        swheight0 = (hscale - 2 - 2 - 44)/4f;
        swheight = swheight0 - 4f;
        labelwidth = 120f;
        togglewidth = 80f;
        
        float offh = 0;
        // Parks the switch panel one screen width to the left, off screen, and sets
        // PartsSet.sharePhotoSwitchesBase, which the Twitter and Facebook lookups below search.
        setSwitchBaseXPosition(-1f);
        
        float msgbgw = 310;
        PartsSet.sharePhotoMessageBack = (ImageView)appMain.findViewById(R.id.share_photo_msg_bg);
        PartsSet.sharePhotoMessageBack.setImageResource(R.drawable.bg_message);

    	/* description */
        RelativeLayout.LayoutParams lpmb = PartsSet.getRLLParams(msgbgw,descheight+12f,basescale,screenWidth);
        lpmb.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        lpmb.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        // Centres the 310-unit message background: (320-310)*0.5 gives a 5-unit left margin.
        lpmb.leftMargin = (int)((320-msgbgw)*0.5f*baserat);
        lpmb.topMargin = (int)(11*baserat);
        PartsSet.sharePhotoMessageBack.setLayoutParams(lpmb);

        PartsSet.sharePhotoDescription = (EditText)appMain.findViewById(R.id.share_photo_switches_description);
        RelativeLayout.LayoutParams llp11 = PartsSet.getRLLParams(descwidth,descheight,basescale,screenWidth);
        llp11.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        llp11.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        llp11.leftMargin = (int)(14.0*baserat);
        llp11.topMargin = (int)(20.0*baserat);
        PartsSet.sharePhotoDescription.setLayoutParams(llp11);
        // Hides the soft keyboard whenever the description field loses focus.
        PartsSet.sharePhotoDescription.setOnFocusChangeListener(new OnFocusChangeListener() {    		
    		public void onFocusChange(View v, boolean hasFocus) {
    			InputMethodManager inputMethodManager = (InputMethodManager) appMain.getSystemService(Context.INPUT_METHOD_SERVICE);
    			if (hasFocus == false) {
    			    inputMethodManager.hideSoftInputFromWindow(v.getWindowToken(),0);
    			}
    		}
    	});
        
        // offh accumulates the vertical offset, in design units, of the rows placed below the
        // description.
        offh += descheight + 12f;
        
        float sh,spch;
        // Row height is capped at 46 units and the surplus becomes spacing; with swheight 117.3,
        // sh is 46 and spch is 35.65, so the Twitter row starts at 162 + 71.3 = 233.3 units.
        if( swheight >= 46 ){
        	sh = 46f;
        	spch = (swheight-sh)/2f;
        }
        else {
        	sh = swheight;
        	spch = 0;
        }
        offh = offh + spch + spch;
        
        
        PartsSet.sharePhotoMethodTwitter = (RelativeLayout)PartsSet.sharePhotoSwitchesBase.findViewById(R.id.share_photo_method_twitter);

        PartsSet.sharePhotoMethodTwitterBg = (ImageView)PartsSet.sharePhotoMethodTwitter.findViewById(R.id.bg);
        PartsSet.sharePhotoLabelTwitter = (TextView)PartsSet.sharePhotoMethodTwitter.findViewById(R.id.title);
        PartsSet.sharePhotoToggleTwitter = (ToggleButton)PartsSet.sharePhotoMethodTwitter.findViewById(R.id.toggle);
        PartsSet.sharePhotoSettingTwitter = (Button)PartsSet.sharePhotoMethodTwitter.findViewById(R.id.setting);
        
        PartsSet.sharePhotoToggleTwitter.setBackgroundResource(R.drawable.toggle);
        PartsSet.sharePhotoMethodTwitterBg.setImageResource(R.drawable.bt_address_base);
        PartsSet.sharePhotoLabelTwitter.setText("Twitter");
        PartsSet.sharePhotoSettingTwitter.setBackgroundResource(R.drawable.ic_btn_search_go);

      RelativeLayout.LayoutParams llp130 = PartsSet.getRLLParams( msgbgw, sh, basescale, screenWidth );
      llp130.addRule(RelativeLayout.CENTER_HORIZONTAL);
      llp130.addRule(RelativeLayout.ALIGN_PARENT_TOP);
      llp130.topMargin = (int)(offh*baserat);
      PartsSet.sharePhotoMethodTwitter.setLayoutParams(llp130);
        
        // Each toggle is 80 units wide and 80% of the row height, placed 48 units from the row's
        // right edge.
        RelativeLayout.LayoutParams llp131 = PartsSet.getRLLParams( togglewidth, sh*0.8f, basescale, screenWidth );
        llp131.addRule(RelativeLayout.CENTER_VERTICAL);
        llp131.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        llp131.rightMargin = (int)(48*baserat);
        PartsSet.sharePhotoToggleTwitter.setLayoutParams(llp131);
        offh += sh;
        
    	
        PartsSet.sharePhotoMethodFacebook = (RelativeLayout)PartsSet.sharePhotoSwitchesBase.findViewById(R.id.share_photo_method_facebook);

        PartsSet.sharePhotoMethodFacebookBg = (ImageView)PartsSet.sharePhotoMethodFacebook.findViewById(R.id.bg);
        PartsSet.sharePhotoLabelFacebook = (TextView)PartsSet.sharePhotoMethodFacebook.findViewById(R.id.title);
        PartsSet.sharePhotoToggleFacebook = (ToggleButton)PartsSet.sharePhotoMethodFacebook.findViewById(R.id.toggle);
        PartsSet.sharePhotoSettingFacebook = (Button)PartsSet.sharePhotoMethodFacebook.findViewById(R.id.setting);
        
        PartsSet.sharePhotoToggleFacebook.setBackgroundResource(R.drawable.toggle);
        PartsSet.sharePhotoMethodFacebookBg.setImageResource(R.drawable.bt_address_base);
        PartsSet.sharePhotoLabelFacebook.setText("Facebook");
        PartsSet.sharePhotoSettingFacebook.setBackgroundResource(R.drawable.ic_btn_search_go);
        
       RelativeLayout.LayoutParams llp140 = PartsSet.getRLLParams( msgbgw, sh, basescale, screenWidth );
       llp140.addRule(RelativeLayout.CENTER_HORIZONTAL);
       llp140.addRule(RelativeLayout.ALIGN_PARENT_TOP);
       llp140.topMargin = (int)(offh*baserat);
       PartsSet.sharePhotoMethodFacebook.setLayoutParams(llp140);
       
       RelativeLayout.LayoutParams llp141 = PartsSet.getRLLParams( togglewidth, sh*0.8f, basescale, screenWidth );
       llp141.addRule(RelativeLayout.CENTER_VERTICAL);
       llp141.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
       llp141.rightMargin = (int)(48*baserat);
       PartsSet.sharePhotoToggleFacebook.setLayoutParams(llp141);
       offh += sh;
       
       // On the first pass initButtons has not yet attached the change listeners, so these calls
       // only set the toggles' visible state from PartsSet.
       PartsSet.sharePhotoToggleTwitter.setChecked(PartsSet.SharePhotoTwitterOn);
       PartsSet.sharePhotoToggleFacebook.setChecked(PartsSet.SharePhotoFacebookOn);

       Tools.showMemInfo();
       
       RelativeLayout layout = (RelativeLayout)appMain.findViewById(R.id.share_photo);
       // In state 1, any touch on the root layout hides the keyboard; returning false lets the
       // touch reach the other handlers.
       layout.setOnTouchListener(new OnTouchListener() {
    		public boolean onTouch(View v, MotionEvent event) {
       			if(switchViewState==1) hideSoftKeyboard();
    			return false;
    		}
    	});
       
      
    }
    /**
     * Padding is set again after each background swap in the touch handlers, because
     * setBackgroundResource can replace a view's padding with the drawable's own.
     */
    private void setShareButtonPadding(){
    	float baserat = screenWidth / 320f;
        PartsSet.sharePhotoShareButton.setPadding(
        		(int)(10f*baserat),
        		(int)(10f*baserat),
        		0,0);    	
    }
    private void setSaveButtonPadding(){
    	float baserat = screenWidth / 320f;
        PartsSet.sharePhotoSaveButton.setPadding(
        		(int)(8f*baserat),
        		(int)(8f*baserat),
        		0,0);    	
    }
    private void setMailButtonPadding(){
    	float baserat = screenWidth / 320f;
    	PartsSet.sharePhotoMailButton.setPadding(
    			(int)(8f*baserat),
    			(int)(8f*baserat),
    			0,0);
    }
	
	/**
	 * Hides the soft keyboard using the description field's window token.
	 */
	private void hideSoftKeyboard(){
	    InputMethodManager imm = (InputMethodManager) appMain.getSystemService(
	      Context.INPUT_METHOD_SERVICE);
	    imm.hideSoftInputFromWindow(PartsSet.sharePhotoDescription.getWindowToken(), 0);
	}
    
    
    /**
     * Positions the switch panel under the 44-unit top bar, full width and screen height minus the
     * bar; dx is in screen widths, so -1 parks it off the left edge and 0 shows it. On a 480-pixel
     * screen the top margin is 66 pixels.
     */
    private void setSwitchBaseXPosition(float dx)
    {
        PartsSet.sharePhotoSwitchesBase = (RelativeLayout)appMain.findViewById(R.id.share_photo_switches_base); 
        RelativeLayout.LayoutParams llp10 = new RelativeLayout.LayoutParams( FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT );
        llp10.width = (int)screenWidth;
        llp10.height = (int)screenHeight - (int)(screenWidth*(double)44/320);
        llp10.topMargin = (int)(screenWidth*(double)44/320);
        llp10.leftMargin = (int)(screenWidth*dx);
        PartsSet.sharePhotoSwitchesBase.setLayoutParams(llp10);    	    	
    }

    /**
     * Moves the panel on screen first, then plays a 300 ms slide from one panel width to the left.
     * Because fillAfter is false, the final position comes from the layout parameters, not the
     * animation.
     */
    private void showSwitches( int mode ){

    	float basescale = 320;
    	float baserat = screenWidth / basescale;
    	setSwitchBaseXPosition(0f);
    	TranslateAnimation tran = new TranslateAnimation(
    			Animation.RELATIVE_TO_SELF,-1,
    			Animation.RELATIVE_TO_SELF, 0,
    			Animation.RELATIVE_TO_SELF, 0,
    			Animation.RELATIVE_TO_SELF, 0);
    	tran.setDuration( 300 );
    	tran.setFillAfter( false );
    	PartsSet.sharePhotoSwitchesBase.startAnimation(tran);
    	PartsSet.sharePhotoTitle.setText(appMain.getResources().getString(R.string.share));
    }

    /**
     * Pushes the bottom bar 57 units below the bottom edge, then animates it from one bar height
     * above that spot, its old visible place, down out of view.
     */
    private void hideBottombar(){
    	float basescale = 320;
    	float baserat = screenWidth / basescale;
    	RelativeLayout.LayoutParams llp3 = PartsSet.getRLLParams(320f,56.5f,basescale,screenWidth);
        llp3.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
    	llp3.bottomMargin = -(int)(57f*baserat);
    	PartsSet.sharePhotoBtmBar.setLayoutParams(llp3);
        
        TranslateAnimation tran2 = new TranslateAnimation(
    			Animation.RELATIVE_TO_SELF,0,
    			Animation.RELATIVE_TO_SELF, 0,
    			Animation.RELATIVE_TO_SELF, -1,
    			Animation.RELATIVE_TO_SELF, 0);
        tran2.setDuration( 300 );
        tran2.setFillAfter( false );
        PartsSet.sharePhotoBtmBar.startAnimation(tran2);
    	
    }
    /**
     * Parks the switch panel off the left edge and sets the title to "share" in state 2, otherwise
     * "preview". Mode 1 also animates the panel out from its old spot and brings the bottom bar
     * back up from one bar height below. Mode 0 moves the panel with no animation and leaves the
     * bottom bar as it is.
     */
    private void hideSwitches( int mode ){

    	float basescale = 320;
    	float baserat = screenWidth / basescale;
        setSwitchBaseXPosition(-1f);
    	TranslateAnimation tran = new TranslateAnimation(
    			Animation.RELATIVE_TO_SELF,1,
    			Animation.RELATIVE_TO_SELF, 0,
    			Animation.RELATIVE_TO_SELF, 0,
    			Animation.RELATIVE_TO_SELF, 0);
    	tran.setDuration( 300 );
    	tran.setFillAfter( false );
    	if(switchViewState==2) PartsSet.sharePhotoTitle.setText(appMain.getResources().getString(R.string.share));
    	else PartsSet.sharePhotoTitle.setText(appMain.getResources().getString(R.string.preview));
    	if(mode==1){
    		PartsSet.sharePhotoSwitchesBase.startAnimation(tran);
    		RelativeLayout.LayoutParams llp3 = PartsSet.getRLLParams(320f,56.5f,basescale,screenWidth);
            llp3.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        	llp3.bottomMargin = (int)(0f*baserat);
    		PartsSet.sharePhotoBtmBar.setLayoutParams(llp3);
    		TranslateAnimation tran2 = new TranslateAnimation(
        			Animation.RELATIVE_TO_SELF,0,
        			Animation.RELATIVE_TO_SELF, 0,
        			Animation.RELATIVE_TO_SELF, 1,
        			Animation.RELATIVE_TO_SELF, 0);
        	tran2.setDuration( 300 );
        	tran2.setFillAfter( false );
            PartsSet.sharePhotoBtmBar.startAnimation(tran2);
    	}
    }
    /**
     * Sets the thumbnail layout, then animates from 4x scale, the inverse of the 80/320 width
     * ratio, and from an offset near the full-screen spot. The x offset is -(320-80-12)/320 of the
     * width, -342 pixels on a 480-pixel screen.
     */
    private void shrinkCapturedImage(){
    	
        setCapturedImagePositionSize(0);
        
        AnimationSet set = new AnimationSet(true);
        ScaleAnimation sc = new ScaleAnimation(
        		4f,1f,4f,1f);
        TranslateAnimation tran = new TranslateAnimation(
        		(0-(320f-shrinkW-shrinkRM)/320f*screenWidth),
        		0,
        		(0-(shrinkTM-20f)/320f*screenWidth),
        		0);
        set.addAnimation(sc);
        set.addAnimation(tran);
        set.setDuration(300);
        set.setFillAfter( false );
        
        PartsSet.sharePhotoImage.startAnimation(set);
        
        
    }
    
    /**
     * The reverse of shrinkCapturedImage: full-size layout first, then grow from quarter scale,
     * starting 228 units right and 56 units down, near the thumbnail's old place.
     */
    private void expandCapturedImage(){
    	
        setCapturedImagePositionSize(1);
        
        AnimationSet set = new AnimationSet(true);
        ScaleAnimation sc = new ScaleAnimation(
        		0.25f,1f,0.25f,1f);
        TranslateAnimation tran = new TranslateAnimation(
        		(320f-shrinkW-shrinkRM)/320f*screenWidth,
        		0,
        		(shrinkTM-6f)/320f*screenWidth,
        		0);
        set.addAnimation(sc);
        set.addAnimation(tran);
        set.setDuration(300);
        set.setFillAfter( false );
        
        PartsSet.sharePhotoImage.startAnimation(set);
        
    }
    /**
     * Mode 2 moves the image just past the right edge while the e-mail setting is shown.
     */
    private void putoutCapturedImage(){
        setCapturedImagePositionSize(2);
    }
    /**
     * Mode 1 centres the image at full screen size, mode 0 is the top-right thumbnail, and any
     * other mode is full size with the left margin equal to the screen width, just off screen to
     * the right.
     */
    private void setCapturedImagePositionSize( int mode )
    {
    	if(1==mode){
            // Height is the screen height in design units (screenHeight*320/screenWidth), so the
            // image covers the whole screen.
            RelativeLayout.LayoutParams llp5 = PartsSet.getRLLParams(320f, screenHeight*320f/screenWidth, 320f, screenWidth);
            llp5.addRule(RelativeLayout.CENTER_HORIZONTAL);
            llp5.addRule(RelativeLayout.CENTER_VERTICAL);
            PartsSet.sharePhotoImage.setLayoutParams(llp5);
    	}
    	else if(mode==0){
            RelativeLayout.LayoutParams llp5 = PartsSet.getRLLParams(shrinkW, shrinkH, 320f, screenWidth);
            llp5.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            llp5.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            llp5.topMargin = (int)(((double)shrinkTM)/320*screenWidth);
            llp5.rightMargin = (int)(((double)shrinkRM)/320*screenWidth);
            PartsSet.sharePhotoImage.setLayoutParams(llp5);
    	}
    	else {
            RelativeLayout.LayoutParams llp5 = PartsSet.getRLLParams(320f, screenHeight*320f/screenWidth, 320f, screenWidth);
            llp5.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            llp5.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
            llp5.leftMargin = (int)(screenWidth);
            PartsSet.sharePhotoImage.setLayoutParams(llp5);
    	}
    }

    /**
     * Copies the photo to imgSaveName and sends it by ACTION_SEND as a JPEG stream; if the copy
     * throws, only the stack trace is printed and nothing is sent.
     */
    private void startNativeSharing()
    {
    	try { Tools.copyFile(new File(imgTmpName), new File(imgSaveName)); }
    	catch (Exception e) { e.printStackTrace(); return; }
    	
        Uri imguri = Uri.parse("file://"+imgSaveName);
        Intent intent = new Intent(Intent.ACTION_SEND);
        
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);        
        intent.setType("image/jpeg");
        intent.putExtra(Intent.EXTRA_STREAM, imguri);

        appMain.startActivity( intent );        
    }

    /**
     * Attaches every button handler. The push-button listeners show a pressed look on ACTION_DOWN,
     * restore it on ACTION_CANCEL, and act only on ACTION_UP; they return false, so the views' own
     * touch handling still runs.
     */
    private void initButtons()
    {
    	
    	// The system share button is wired only on API level 18 and up; on older levels it is
    	// removed from the layout.
    	if( Build.VERSION.SDK_INT >= 18 ) {
        PartsSet.sharePhotoShareButton.setOnTouchListener(new OnTouchListener() {
    		public boolean onTouch(View v, MotionEvent event) {
    			int action = event.getAction();
    			if (action == MotionEvent.ACTION_DOWN) {
					PartsSet.sharePhotoShareButton.setBackgroundResource(R.drawable.bt_red_on);
					setShareButtonPadding();
                }
                else if( MotionEvent.ACTION_CANCEL == action )
                {
    				PartsSet.sharePhotoShareButton.setBackgroundResource(R.drawable.bt);
                    setShareButtonPadding();
                }
    			else if (MotionEvent.ACTION_UP == action) {
					PartsSet.sharePhotoShareButton.setBackgroundResource(R.drawable.bt);
                    setShareButtonPadding();
                    startNativeSharing();
    			}
    			return false;
    		}
    	});
    	}else {
    		PartsSet.sharePhotoShareButton.setVisibility( ImageButton.GONE );
	    }
    	
    	PartsSet.sharePhotoSaveButton.setOnTouchListener(new OnTouchListener() {
    		public boolean onTouch(View v, MotionEvent event) {
    			int action = event.getAction();
    			if (action == MotionEvent.ACTION_DOWN) {
					PartsSet.sharePhotoSaveButton.setBackgroundResource(R.drawable.bt_red_on);
					setSaveButtonPadding();
    			}
    			else if (MotionEvent.ACTION_CANCEL == action) {
					PartsSet.sharePhotoSaveButton.setBackgroundResource(R.drawable.bt);
                    setSaveButtonPadding();
                }
    			else if (MotionEvent.ACTION_UP == action) {
					PartsSet.sharePhotoSaveButton.setBackgroundResource(R.drawable.bt);
                    setSaveButtonPadding();
                    saveSharedPhoto();
    			}
    			return false;
    		}
    	});
    	
    	PartsSet.sharePhotoMailButton.setOnTouchListener(new OnTouchListener() {
    		public boolean onTouch(View v, MotionEvent event) {
    			ImageButton ib = (ImageButton)v;
    			int action = event.getAction();
    			if (action == MotionEvent.ACTION_DOWN) 
    			{
					ib.setBackgroundResource(R.drawable.bt_red_on);
					setMailButtonPadding();
                }
                else if ( MotionEvent.ACTION_CANCEL == action) 
                {
    				ib.setBackgroundResource(R.drawable.bt);
                    setMailButtonPadding();
                }
    			else if (MotionEvent.ACTION_UP == action) 
    			{
    				ib.setBackgroundResource(R.drawable.bt);
                    setMailButtonPadding();
                    sendMail();
    			}
    			return false;
    		}
    	});
    	
    	PartsSet.sharePhotoUploadButton.setOnTouchListener(new OnTouchListener() {
    		public boolean onTouch(View v, MotionEvent event) {
    			int action = event.getAction();
    			if (action == MotionEvent.ACTION_DOWN) {
    				// The upload button's text dims to half-transparent white while pressed and
    				// returns to opaque white on cancel or release.
    				PartsSet.sharePhotoUploadButton.setTextColor(0x80FFFFFF);
                }
                else if( MotionEvent.ACTION_CANCEL == action )
                {
    				PartsSet.sharePhotoUploadButton.setTextColor(0xFFFFFFFF);
                }
    			else if (MotionEvent.ACTION_UP == action) {
    				PartsSet.sharePhotoUploadButton.setTextColor(0xFFFFFFFF);
    				doUpload();
    			}
    			return false;
    		}
    	});
    	
    	PartsSet.sharePhotoBackButton.setOnTouchListener(new OnTouchListener() {
    		public boolean onTouch(View v, MotionEvent event) {
    			int action = event.getAction();
    			if (action == MotionEvent.ACTION_DOWN) {
    				PartsSet.sharePhotoBackButton.setTextColor(0x80FFFFFF);
                }
                else if( MotionEvent.ACTION_CANCEL == action )
                {
    				PartsSet.sharePhotoBackButton.setTextColor(0xFFFFFFFF);
                }
    			else if (MotionEvent.ACTION_UP == action) {
    				PartsSet.sharePhotoBackButton.setTextColor(0xFFFFFFFF);
    				backButtonPressed();
    			}
    			return false;
    		}
    	});
    	
    	
    	// Each toggle change is written to PartsSet, saved, and used to re-evaluate whether the
    	// upload button is enabled.
    	PartsSet.sharePhotoToggleTwitter.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

    		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
    			PartsSet.SharePhotoTwitterOn = isChecked;
    			PartsSet.updateSharePhotoSettings(thisAsSender);
    			toggleStatusChanged();
    		}
    	});
    	
    	// While Twitter is not marked valid, every touch on the toggle is consumed so its state
    	// cannot change, and the release opens the Twitter setting instead.
    	PartsSet.sharePhotoToggleTwitter.setOnTouchListener(new OnTouchListener() {
    		public boolean onTouch(View v, MotionEvent event) {
    			boolean returnval;
    			if( PartsSet.SharePhotoTwitterValid ) {
    				returnval = false;
    			}
    			else {
        			int action = event.getAction();
        			if (MotionEvent.ACTION_UP == action) {
        				gotoTwitterSetting();
        			}
        			returnval = true;
    			}
    			return returnval;
    		}
    	});

    	PartsSet.sharePhotoToggleFacebook.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

    		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
    			PartsSet.SharePhotoFacebookOn = isChecked;
    			PartsSet.updateSharePhotoSettings(thisAsSender);
    			toggleStatusChanged();
    		}
    	});
    	// Same gate for Facebook: an invalid session blocks the toggle and a release runs the
    	// Facebook setting check instead.
    	PartsSet.sharePhotoToggleFacebook.setOnTouchListener(new OnTouchListener() {
    		public boolean onTouch(View v, MotionEvent event) {
    			boolean returnval;
    			if( PartsSet.SharePhotoFacebookValid ) {
    				returnval = false;
    			}
    			else {
        			int action = event.getAction();
        			if (MotionEvent.ACTION_UP == action) {
        				gotoFacebookSetting();
        			}
        			returnval = true;
    			}
    			return returnval;
    		}
    	});

    	PartsSet.sharePhotoSettingTwitter.setOnTouchListener(new OnTouchListener() {
    		public boolean onTouch(View v, MotionEvent event) {

    			int action = event.getAction();

    			if (MotionEvent.ACTION_UP == action) {
    				gotoTwitterSetting();
    			}
    			
    			return false;
    		}
    	});

    	PartsSet.sharePhotoSettingFacebook.setOnTouchListener(new OnTouchListener() {
    		public boolean onTouch(View v, MotionEvent event) {

    			int action = event.getAction();

    			if (MotionEvent.ACTION_UP == action) {
    				gotoFacebookSetting();
    			}
    			
    			return false;
    		}
    	});    	
    }
    
    /**
     * Mails the description with a fixed link appended after a space, using a fixed subject and
     * the saved photo attached. The photo is copied only if the save file does not exist yet; a
     * failed copy aborts the mail. The description is cast to SpannableStringBuilder, which this
     * code relies on the EditText returning.
     */
    private void sendMail(){

    	SpannableStringBuilder sb = (SpannableStringBuilder) PartsSet.sharePhotoDescription.getText();
    	String descstr = sb.toString();
    	descstr += " "+"http://bit.ly/ZB_DL";
    	
    	Intent mailIntent;
    	
        mailIntent = new Intent(Intent.ACTION_SEND);
        mailIntent.putExtra(Intent.EXTRA_SUBJECT, "VampireBooth");
        mailIntent.putExtra(Intent.EXTRA_TEXT, descstr);
		
		File f = new File(imgSaveName);
		
		if( !f.exists() ) {
        	try { Tools.copyFile(new File(imgTmpName), new File(imgSaveName)); sharedPhotoSaved = true; }
        	catch (Exception e) { e.printStackTrace(); return; }		
		}
		
		Uri attachments = Uri.parse("file://" + imgSaveName);
		
		mailIntent.putExtra(Intent.EXTRA_STREAM, attachments);
	    mailIntent.setType("image/*");
        
        // Started for a result with request code 510, which onActivityResult does not handle.
        appMain.startActivityForResult(mailIntent,510);
        
    }

    /**
     * Enables the upload button when at least one of the e-mail, Twitter or Facebook flags is on,
     * and disables it when all three are off.
     */
    private void toggleStatusChanged()
    {
    	if( !PartsSet.SharePhotoEmailOn && !PartsSet.SharePhotoTwitterOn && !PartsSet.SharePhotoFacebookOn ){
    		setEnableUploadButton(false);
    	}
    	else {
    		setEnableUploadButton(true);
    	}
    }
    
    /**
     * A disabled upload button also gets half-transparent text, so its look matches its state.
     */
    private void setEnableUploadButton( boolean en ){

    	PartsSet.sharePhotoUploadButton.setEnabled(en);
    	
    	if(en){
    		PartsSet.sharePhotoUploadButton.setTextColor(0xFFFFFFFF);
    	}
    	else {
    		PartsSet.sharePhotoUploadButton.setTextColor(0x80FFFFFF);
    	}
    }

    /**
     * The state is set to 2 before hideSwitches so the title reads "share". The switches then
     * leave with no animation (mode 0), the address list is built, and the photo moves off screen.
     */
    private void gotoEmailSetting()
    {
    	switchViewState = 2;
    	hideSwitches(0);
    	buildEmailSetting();
    	putoutCapturedImage();
    	PartsSet.sharePhotoUploadButton.setVisibility(View.INVISIBLE);
    	
    }
    
    /**
     * Steps back one screen state: 0 leaves through appMain.swtSharePhotoToDisp; 1 returns to the
     * full preview and, if a share just finished, shows AppMain's exchanger once; 2 returns to the
     * switches and the thumbnail.
     */
    private void backButtonPressed(){
    	if( switchViewState == 0 ) {
    		Log.e("BackButton","state NONE");
    		appMain.swtSharePhotoToDisp();
        }
        else if( 1 == switchViewState )
        {
    		Log.e("BackButton","state SHOW");
        	// The state is set to 0 before hideSwitches so the title switches to "preview".
        	switchViewState = 0;
            hideSwitches(1);
            expandCapturedImage();
            PartsSet.sharePhotoUploadButton.setVisibility(View.INVISIBLE);
            // The shareCompleted flag is cleared before the exchanger is shown, so it appears once
            // for each completed share.
            if(PartsSet.shareCompleted){
            	PartsSet.shareCompleted = false;
            	appMain.showExchangerFullScreen();
            }
        }
        else if( 2 == switchViewState ){
    		Log.e("BackButton","state SETTING");
    		switchViewState = 1;
            showSwitches(0);
            hideEmailSetting();
            shrinkCapturedImage();
            emailSettingOn = false;
            PartsSet.sharePhotoUploadButton.setVisibility(View.VISIBLE);
            toggleStatusChanged();
        }
    }
    /**
     * Opens the contacts picker; onActivityResult handles the pick under request code 509.
     */
    public void selectFromContacts(){
		Intent intent = new Intent(Intent.ACTION_PICK, Contacts.CONTENT_URI);
		appMain.startActivityForResult(intent, 509);
	}
    /**
     * Opens NewAddressDialog for a typed address; on dismiss, a non-null, non-empty value in
     * rtnArray[0] is passed to addAddress.
     */
    public void inputNewAddressYourself(){
		
    	NewAddressDialog nadlg = new NewAddressDialog(appMain, rtnArray);
    	nadlg.setOnDismissListener(new DialogInterface.OnDismissListener() {
			public void onDismiss(DialogInterface dialog) {
				String add_address = rtnArray[0];
				if (add_address != null && !add_address.equalsIgnoreCase("")) {
					addAddress(add_address);
				}
			}			
		});
    	nadlg.show();
    }
    
    public boolean somethingUploading(){
    	return twitterUploading||facebookUploading; 
    }

    private void checkAndShowUploadDialog(){
    	if(somethingUploading()){
    		if(!uploadingDialogOn){
    			uploadingDialogOn = true;
    			appMain.showToast("uploading...");
    		}
    	}
    }
    
    /**
     * Once neither upload flag is set, marks the share as completed and runs backButtonPressed
     * through mHandler; from state 1 that returns to the preview and shows the exchanger.
     */
    private void checkAndDismissUploadDialog(){
    	// posted to the UI thread, as uploads finish on a worker thread
    	if(!somethingUploading()){
            mHandler.post(new Runnable() {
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
     * Copies the photo to imgSaveName and asks Tools.mediaScan2 to scan it as image/jpeg, then
     * shows AppMain dialog 415. If either step throws, the stack trace is printed and no dialog is
     * shown.
     */
    private void saveSharedPhoto(){
		
		try {
			Tools.copyFile(new File(imgTmpName), new File(imgSaveName));
			Tools.mediaScan2(thisAsSender, imgSaveName, "image/jpeg" );
			sharedPhotoSaved = true;
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }        
    	Log.e("SHARE PHOTO","photo saved to "+imgSaveName);
		appMain.showDialog(415);
    	
    }
    
    /**
     * Uploads to each enabled service using the description text. Twitter sets its flag, shows the
     * toast, makes sure the save file exists, and runs doUploadTwitter on a new thread. Facebook
     * uploads directly when fbAuthed is set, otherwise it starts checkFacebook at stage 1. A
     * successful copy is recorded in sharedPhotoSaved so later actions skip it.
     */
    private void doUpload()
    {
		String descstr;
		boolean photosaved = sharedPhotoSaved;
			
    	SpannableStringBuilder sb = (SpannableStringBuilder) PartsSet.sharePhotoDescription.getText();
    	descstr = sb.toString();
    	
    	Log.e("onupload","email done");
    	if( PartsSet.SharePhotoTwitterOn ){
    		twitterUploading = true;
        	checkAndShowUploadDialog();
        	Log.e("TWITTER","twitter upload begin");
        	// A failed copy here is only logged, and the upload still starts.
        	if(!photosaved){
    	    	try { Tools.copyFile(new File(imgTmpName), new File(imgSaveName)); photosaved = true; }
    	    	catch (Exception e) { e.printStackTrace(); }	
        	}
        	
            // The upload runs off the UI thread, so the "upload done" log below runs right after
            // the thread starts, not after the upload ends.
            new Thread(new Runnable() {
                public void run() {
                	doUploadTwitter();      
                }
            }).start();
            
        	Log.e("TWITTER","twitter upload done");
        }
    	if( PartsSet.SharePhotoFacebookOn ){
	        	// Copies the photo only if the Twitter branch has not already done it in this
	        	// call.
	        	if(!photosaved){
	    	    	try { Tools.copyFile(new File(imgTmpName), new File(imgSaveName)); photosaved = true; }
	    	    	catch (Exception e) { e.printStackTrace(); }	
	        	}
    		// Stage 1 tells onFbSessionOpened to upload the description once the session opens.
    		if(!fbAuthed){
    			checkFacebook(1);
    		}
    		else {
    			doUploadFacebook(descstr);
    		}
        }
    	
    	sharedPhotoSaved = photosaved;
    }

    private void doUploadTwitter(){
    }
  
    private void doUploadFacebook(final String descstr){
    }
  
    
    /**
     * Inflates the mail_addresses layout and adds it to the root, sized to sit between the 44-unit
     * top bar and the 56.5-unit bottom bar (100.5 units in all). It places the 240x48-unit add
     * button 50 units down, fills the list, and slides the panel in.
     */
    private void buildEmailSetting(){
    	
        PartsSet.mailAddressesBase = (RelativeLayout)appMain.getLayoutInflater().inflate(R.layout.mail_addresses, null);
        RelativeLayout layout = (RelativeLayout)appMain.findViewById(R.id.share_photo);
        layout.addView(PartsSet.mailAddressesBase);
        Tools.setBackgroundToRelativeLayoutVertLong(appMain, screenHeight, PartsSet.mailAddressesBase);
        
        RelativeLayout.LayoutParams rlp0 = new RelativeLayout.LayoutParams(
        		(int)screenWidth, 
        		(int)(screenHeight - screenWidth*100.5f/320f));
        rlp0.topMargin = (int)(screenWidth*(44f)/320f);
        PartsSet.mailAddressesBase.setLayoutParams(rlp0);

   
        PartsSet.mailAddressesAddButton = (Button)appMain.findViewById(R.id.mail_addresses_add_button);
    	PartsSet.mailAddressesAddButton.setBackgroundResource(R.drawable.bt_address_add_base);
        RelativeLayout.LayoutParams llp = PartsSet.getRLLParams(240f,48f,320f,screenWidth);
        llp.addRule(RelativeLayout.CENTER_HORIZONTAL);
        llp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        llp.topMargin = (int)(50f/320f*screenWidth);
        PartsSet.mailAddressesAddButton.setLayoutParams(llp);
        
        PartsSet.mailAddressesAddButton.setText(appMain.getResources().getString(R.string.add_new_email_address));
        PartsSet.mailAddressesAddButton.setOnTouchListener(new OnTouchListener() {
    		public boolean onTouch(View v, MotionEvent event) {
    			int action = event.getAction();
    			if (MotionEvent.ACTION_UP == action) {
    				inputNewAddressYourself();
    			}
    			return false;
    		}
    	});


        updateAddressesList();
        
        showEmailSetting();
        emailSettingOn = true;
        
    }
    

    /**
     * Counts the comma-separated stored addresses; "a@x,b@y" gives 2. An empty string splits into
     * one empty entry, so that case is set to 0 by hand.
     */
    private void checkEmailAddressNum(){
        String[] addresses = PartsSet.SharePhotoEmailAddresses.split(",");
        registeredEmailAddressNum = addresses.length;
        if( addresses.length == 1 && addresses[0].equalsIgnoreCase("") ) registeredEmailAddressNum = 0;
    	Log.e("SHARE PHOTO","registered address num = "+registeredEmailAddressNum);
        if( registeredEmailAddressNum > 0 ){
        	emailGotAddresses = true;
        }
        else {
        	emailGotAddresses = false;
        }
    }    
    
    /**
     * Rebuilds every address row from PartsSet.SharePhotoEmailAddresses. The scroll list is 240
     * units wide, centred with a 40-unit margin, starts 134 units down, and is 191 units shorter
     * than the screen. Each row stacks a 240x44-unit ImageButton under a centred TextView of the
     * same size.
     */
    private void updateAddressesList(){        
        
        float w0 = 240f;
        float h0 = 44f;
        
        PartsSet.mailAddressesListBase = (ScrollView)PartsSet.mailAddressesBase.findViewById(R.id.mail_addresses_list_base);
    	
    	RelativeLayout.LayoutParams rlp0 = new RelativeLayout.LayoutParams(
    			(int)(screenWidth*(w0/320f)), 
    			(int)screenHeight-(int)(screenWidth*191f/320f) );
    	rlp0.leftMargin = (int)((320f-w0)*0.5f/320f*screenWidth);
    	rlp0.topMargin = (int)(screenWidth*(44f+46f+(134f-(44f+46f)))/320f);
    	PartsSet.mailAddressesListBase.setLayoutParams(rlp0);  
    	
        Log.e("ADDRESSES = ","addresses = "+PartsSet.SharePhotoEmailAddresses);
        
        String[] addresses = PartsSet.SharePhotoEmailAddresses.split(",");
        Log.e("ADDRESSES","num = "+addresses.length+" string : "+PartsSet.SharePhotoEmailAddresses);
        
        LinearLayout ll = (LinearLayout)PartsSet.mailAddressesBase.findViewById(R.id.mail_addresses_list_ll);
        // Old rows are removed first, so repeated calls replace the list instead of adding to it.
        ll.removeAllViews();

        addressImageButtonArray = new ImageButton[addresses.length];
        addressTextViewArray = new TextView[addresses.length];
        addressRLArray = new RelativeLayout[addresses.length];
        
        for( int i=0; i<addresses.length; i++ ){
        	
	        RelativeLayout rl = new RelativeLayout( appMain );
	        rl.setLayoutParams(new RelativeLayout.LayoutParams(
	        		RelativeLayout.LayoutParams.MATCH_PARENT,
	        		RelativeLayout.LayoutParams.WRAP_CONTENT));

	        ImageButton iv = new ImageButton( appMain );
	        iv.setBackgroundResource(R.drawable.bt_address_base);
	        rl.addView(iv);
	        iv.setLayoutParams(new RelativeLayout.LayoutParams(
	        		((int)(w0/320f * screenWidth)),
	        		((int)(h0/320f *screenWidth))));
	        // The tag holds the row index, which the touch handler passes to addressTouched so the
	        // matching address can be edited.
	        iv.setTag(i);
	        iv.setEnabled(true);
        	iv.setOnTouchListener(new OnTouchListener() {
        		public boolean onTouch(View v, MotionEvent tevent) {
        			int action = tevent.getAction();
        			if (MotionEvent.ACTION_UP == action)
        			{
        				addressTouched((Integer)v.getTag());
        			}
        			return false;
        		}
        	});
        	
        	addressImageButtonArray[i]=iv;
        	
            Log.e("adding","index : "+i+" name : "+addresses[i]);
            
	        TextView tv = new TextView(appMain);
            tv.setTextColor(0xFF000000);
            tv.setText(addresses[i]);
            rl.addView(tv);
	        tv.setLayoutParams(new RelativeLayout.LayoutParams(
	        		(int)(w0/320f * screenWidth),
	        		(int)(h0/320f * screenWidth)));
	        tv.setGravity(Gravity.CENTER);
        	
        	addressTextViewArray[i]=tv;
        	addressRLArray[i]=rl;
        	
	        ll.addView(rl);
        	
        }
        
        // Recounts the addresses after each rebuild so the count matches the list shown.
        checkEmailAddressNum();
        
    }
    
    /**
     * Appends an address unless it matches a stored one, ignoring case. An empty store gets no
     * leading comma: "" becomes "a@x", then "a@x,b@y". The list is rebuilt and saved only when
     * something was added.
     */
    private void addAddress( String newone ){
    	
        String[] addresses = PartsSet.SharePhotoEmailAddresses.split(",");
        boolean found = false;
        for( int i=0; i<addresses.length; i++ ){
        	if( newone.equalsIgnoreCase(addresses[i]) )
        	{
        		found = true;
        		break;
        	}
        }
        
        if( !found ){
            if( PartsSet.SharePhotoEmailAddresses.equalsIgnoreCase("") ){
            	PartsSet.SharePhotoEmailAddresses += newone;
            }
            else PartsSet.SharePhotoEmailAddresses += ","+newone;
        	updateAddressesList();
        	PartsSet.updateSharePhotoSettings(thisAsSender);
        }
    }
    
    /**
     * Replaces the address at index when it is in range, rejoins the parts with commas (no
     * trailing comma after the last), then rebuilds the list and saves the settings.
     */
    private void replaceAddress( int index, String newname ){
    	String[] addresses = PartsSet.SharePhotoEmailAddresses.split(",");
    	if( addresses.length > index ){
    		addresses[index] = newname;
        	updateAddressesList();
        	PartsSet.updateSharePhotoSettings(thisAsSender);
    		PartsSet.SharePhotoEmailAddresses = "";
    		for( int i=0; i<addresses.length; i++ ){
    			PartsSet.SharePhotoEmailAddresses += addresses[i];
    			if( i<addresses.length-1 ) PartsSet.SharePhotoEmailAddresses += ",";
    		}
        	updateAddressesList();
        	PartsSet.updateSharePhotoSettings(thisAsSender);
    	}
    }
    
    /**
     * Pre-fills the dialog with the touched address; on dismiss, a non-empty result replaces the
     * entry at replaceAddressIndex.
     */
    private void addressTouched( Integer index){
    	
    	replaceAddressIndex = index;
    	
    	Log.e("SHARE PHOTO","address touched at "+index);
    	String[] addresses = PartsSet.SharePhotoEmailAddresses.split(",");
    	if (addresses[index] != null) rtnArray[0] = new String(addresses[index]);
    	NewAddressDialog nadlg = new NewAddressDialog(appMain, rtnArray);
    	nadlg.setOnDismissListener(new DialogInterface.OnDismissListener() {
			public void onDismiss(DialogInterface dialog) {
				String add_address = rtnArray[0];
				if (add_address != null && !add_address.equalsIgnoreCase("")) {
					replaceAddress(replaceAddressIndex,add_address);
				}
			}			
		});
    	nadlg.show();
    	
    }
    
    /**
     * Slides the address panel in from the right: ABSOLUTE units are pixels, so it starts one
     * screen width right and reaches 0 in 300 ms.
     */
    private void showEmailSetting(){

    	if( PartsSet.mailAddressesBase != null ){
			TranslateAnimation tran = new TranslateAnimation(
	    			Animation.ABSOLUTE,screenWidth,
	    			Animation.ABSOLUTE, 0,
	    			Animation.ABSOLUTE, 0,
	    			Animation.ABSOLUTE, 0);
	    	tran.setDuration( 300 );
	    	tran.setFillAfter( false );
	    	PartsSet.mailAddressesBase.startAnimation(tran);
    	}
    }

    /**
     * Only acts if the panel exists. It clears each row's views, backgrounds and text, nulls the
     * row arrays and the PartsSet panel references, and strips the add button, so the next
     * buildEmailSetting inflates a fresh panel. It relies on the row arrays that
     * updateAddressesList fills whenever buildEmailSetting creates the panel.
     */
    private void destroyEmailSetting(){
    	if( PartsSet.mailAddressesBase != null ){
    		PartsSet.mailAddressesBase.setBackgroundResource(0);
    		int len=addressRLArray.length;
    		for( int i=0; i<len; i++ ){
    			addressRLArray[i].removeAllViews();
    			addressImageButtonArray[i].setBackgroundResource(0);
    			addressTextViewArray[i].setText(null);
    			addressImageButtonArray[i]=null;
    			addressTextViewArray[i]=null;
    		}
    		addressImageButtonArray=null;
    		addressTextViewArray=null;
    		LinearLayout ll = (LinearLayout)PartsSet.mailAddressesBase.findViewById(R.id.mail_addresses_list_ll);
    		ll.removeAllViews();

    		for( int i=0; i<len; i++ ){
    			addressRLArray[i]=null;
    		}
    		addressRLArray=null;

    		PartsSet.mailAddressesListBase.removeAllViews();
    		PartsSet.mailAddressesBase.removeAllViews();
    		PartsSet.mailAddressesAddButton.setBackgroundResource(0);
    		PartsSet.mailAddressesAddButton.setText(null);
    		PartsSet.mailAddressesListBase=null;
    		PartsSet.mailAddressesBase=null;
    	}    	
    }
    

    private void hideEmailSetting(){
    }
    
    /**
     * Runs checkTwitter on a new background thread, so it does not block the UI thread during
     * onResume.
     */
    private void checkTwitterThread(){
        new Thread(new Runnable() {
            public void run() {
            	checkTwitter();      
            }
        }).start();        	
    }

    private void checkTwitter() {
    }

    /**
     * Records that the user opened the setting, so a later enableToggleTwitter turns the toggle
     * on, and starts TwitterWebviewAct with authURI for request code 508.
     */
    private void gotoTwitterSetting(){
   	 twitterSettingTouched = true;
   	 Intent i = new Intent(appMain,TwitterWebviewAct.class);
   	 i.putExtra("URL", authURI);
   	 appMain.startActivityForResult(i,508);
    }
    public void twitterAuthReturnedWithPincode( String code )
    {
    }

    /**
     * Receives the results AppMain passes on. For request 509 with RESULT_OK, it reads the picked
     * contact's _ID, queries the e-mail table for that contact, and keeps only the first address.
     * If the contact has no e-mail, nothing is queued.
     */
    protected void onActivityResult( int requestCode, int resultCode, Intent data )
    {
    	if( requestCode == 508 ){
    		
    	}
    	else if (requestCode == 509) {
    		if (resultCode == Activity.RESULT_OK) {
    			// picked contact: look up its e-mail address
    			Uri contactData = data.getData();
    			Cursor c = appMain.managedQuery(contactData, null, null, null, null);
    			if (c.moveToFirst()) {
    				String contactId = c.getString(c.getColumnIndex(Contacts._ID));
    				Cursor emails = appMain.getContentResolver().query(Email.CONTENT_URI,null,
    						Email.CONTACT_ID + "=" + contactId,null, null);
    		        if (emails.moveToFirst()) {
    		        	
    		        	String emailaddress = emails.getString(emails.getColumnIndex(Email.DATA));
    		            
    		            // added on the next onResume
    		            addAddressRequest = true;
    		            addAddressSaved = emailaddress;
    		            
    		        }
    		        emails.close();
    			}
	    	 }
    	}
    }

    /**
     * Posted through mHandler so the flags and the toggle change on the handler's thread. It marks
     * Twitter valid, switches it on only if the user came through the setting, then saves and
     * re-checks the upload button.
     */
    private void enableToggleTwitter(){
		mHandler.post(new Runnable() {
    		public void run() {
    	        PartsSet.SharePhotoTwitterValid = true;
    	        if( twitterSettingTouched ){
	    	        PartsSet.SharePhotoTwitterOn = true;
	    	        PartsSet.sharePhotoToggleTwitter.setChecked(true);
	    	        twitterSettingTouched = false;
    	        }
    	        PartsSet.updateSharePhotoSettings(thisAsSender);
            	toggleStatusChanged();
            }
		});
    }

    /**
     * Marks Twitter invalid and off. If the toggle was checked, setChecked(false) also fires the
     * change listener from initButtons, which writes the same flag and saves again.
     */
    private void disableToggleTwitter(){
		mHandler.post(new Runnable() {
    		public void run() {
    	        PartsSet.SharePhotoTwitterValid = false;
		        PartsSet.SharePhotoTwitterOn = false;
		        PartsSet.sharePhotoToggleTwitter.setChecked(false);
		        PartsSet.updateSharePhotoSettings(thisAsSender);
            	toggleStatusChanged();
            }
		});
    }
    /**
     * Deletes both stored Twitter token keys from their private preferences file; commit writes
     * the change before returning.
     */
    private void disconnectTwitter(){
        SharedPreferences prefs = appMain.getSharedPreferences(
	    		  "VelvaVan.VampireBooth.twitterAccesstoken.plist",Context.MODE_PRIVATE);
       SharedPreferences.Editor eprefs = prefs.edit();
       eprefs.remove("accessToken");
       eprefs.remove("accessTokenSecret");
       eprefs.commit();    	
    }
    
    /**
     * Set by onFbSessionOpened; doUpload reads it to choose between uploading at once and starting
     * checkFacebook(1).
     */
    private boolean fbAuthed = false;
    /**
     * Read by onFbSessionOpened: 0 only enables the toggle, 1 also uploads the current
     * description.
     */
    private int fbCheckStage = 0;
    
    private void checkFacebook( int stage ){
    }
    
    /**
     * On a failed session, Facebook is marked invalid and off, and the toggle is unchecked.
     */
    private void onFbSessionFailed(){
    	Log.e("SHARE PHOTO","onFbSession Failed");
    	disableToggleFacebook();
    }
    
    /**
     * The toggle is enabled and fbAuthed set before the stage check, so stage 0 only enables and
     * stage 1 also uploads.
     */
    private void onFbSessionOpened(){
    	Log.e("SHARE PHOTO","onFbSession Opened");
    	enableToggleFacebook();
    	fbAuthed = true;
    	
    	if( fbCheckStage == 0 ){
    		return;
    	}
    	
    	if( fbCheckStage == 1 ){
    	  SpannableStringBuilder sb = (SpannableStringBuilder) PartsSet.sharePhotoDescription.getText();
    	  String descstr = sb.toString();
    	  doUploadFacebook(descstr);
    	}
    	
    }
	
    /**
     * Stage 0, so a session opened from the setting only enables the toggle and does not upload.
     */
    private void gotoFacebookSetting(){
    	Log.e("FACEBOOK","gotoFacebookSetting");
        checkFacebook( 0 );
    }

    
    /**
     * Unlike enableToggleTwitter, this runs directly on the caller's thread and always switches
     * Facebook on, then saves and re-checks the upload button.
     */
    private void enableToggleFacebook(){
    	PartsSet.SharePhotoFacebookValid = true;
        PartsSet.SharePhotoFacebookOn = true;
        PartsSet.sharePhotoToggleFacebook.setChecked(true);
        PartsSet.updateSharePhotoSettings(thisAsSender);
    	toggleStatusChanged();
    }
    
    private void disableToggleFacebook(){
    	PartsSet.SharePhotoFacebookValid = false;
        PartsSet.SharePhotoFacebookOn = false;
        PartsSet.sharePhotoToggleFacebook.setChecked(false);
        PartsSet.updateSharePhotoSettings(thisAsSender);
    	toggleStatusChanged();
    }
    
    
}
