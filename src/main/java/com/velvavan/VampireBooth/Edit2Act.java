/*
 * Runs an editing screen where the user places three markers (two eye pointers and a mouth
 * pointer) over a photo and then reports their positions back to AppMain. Each point exists in two
 * forms: currentParams holds photo-relative coordinates normalized to 0..1 with y growing upward,
 * and currentDispParams holds them in a 320-unit square edit space with y growing downward, drawn
 * as a screenHeight-pixel square. convP2D and convD2P convert between the two forms, and the limit
 * methods clamp the edit-space form. The constructor builds the screen through onCreate, onResume,
 * alignParts, setPhotoImage and setButtonFunctions; onTouch then drags a marker with a lens or
 * pans the photo. Views, matrices and pan state are shared through static PartsSet fields.
 */
package com.velvavan.VampireBooth;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.util.Log;
import android.view.Display;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

/**
 * A plain controller rather than an Activity: its onCreate, onPause and onResume are private
 * methods that it calls itself, and AppMain has to forward touches to onTouch.
 */
public class Edit2Act {
	
	/**
	 * Side of the square edit space in which marker positions and limits are measured;
	 * setPhotoImage sizes that square to screenHeight pixels, so one unit is screenHeight/320
	 * pixels (2.5 px on an 800-px-tall screen).
	 */
	private static float editSpaceBaseScale = 320.0f;
	/**
	 * Layout limits in edit units, with y measured upward as the limit methods use it: the eye gap
	 * and the mouth margins are 16 units, YLLimit and YULimit are 32 and 288, and TangLimit caps
	 * the ratio |dy/dx| between the two eyes. limitall computes its own local X limits from the
	 * screen aspect.
	 */
	static float EyeXLimit = 0.05f * editSpaceBaseScale;
	static float TangLimit = 0.18f;
	static float MouMargiX = 0.05f * editSpaceBaseScale;
	static float MouMargiY = 0.05f * editSpaceBaseScale;
	static float YLLimit = 0.10f * editSpaceBaseScale;
	static float YULimit = 0.90f * editSpaceBaseScale;
	static float XLLimit = 0.05f * editSpaceBaseScale;
	static float XULimit = 0.95f * editSpaceBaseScale;

	int bmpWidth, bmpHeight;
	private int orgBitmapWidth, orgBitmapHeight;

	private Bitmap orgBitmap = null;
	private int orgDirection = 0;

	/**
	 * Three (x, y) pairs in the order right eye, left eye, mouth. orgParams is the caller's array
	 * and is only read; currentParams is the working copy that edit2Finished receives.
	 */
	private float[] orgParams = null;
	private float[] currentParams = new float[6];

	private int addDirection = 0;
	private int currentDirection = 0;
	private int rotIte = 0;
	/**
	 * The same three points in edit units with y growing downward; prevDispParams holds the
	 * touched marker's position at ACTION_DOWN, and a drag is applied as an offset from it.
	 */
	private float[] prevDispParams = new float[6];
	private float[] currentDispParams = new float[6];

	/**
	 * Set by a marker touch or by any move; the OK button sends the edited values only when this
	 * is true and otherwise reports a cancel.
	 */
	private boolean isDirty = false;

	/**
	 * Read from the default display in onCreate; every conversion between pixels and edit units
	 * divides or multiplies by screenHeight.
	 */
	float screenWidth, screenHeight;

	private AppMain appMain = null;

	/**
	 * Pixel origin of the edit square, subtracted from raw touches in normalizeTouchS; on a
	 * 480x800 screen editImageX is -160 and editImageY is 0, matching the square's left margin.
	 */
	private float editImageY = 0.0f;
	private float editImageX = 0.0f;
	
	/**
	 * Kept so that later conversions only change the margins of these same objects.
	 */
	RelativeLayout.LayoutParams layoutParamsREye = null;
	RelativeLayout.LayoutParams layoutParamsLEye = null;
	RelativeLayout.LayoutParams layoutParamsMouth = null;
	RelativeLayout.LayoutParams layoutParamsLens = null;

	/**
	 * Lens side in edit units; the mouth lens is lensAspect times wider, about 122.4 units for 80.
	 */
	private float lensSize = 80.0f;
	float lensAspect = 1.5300354f;
	private Matrix lensPointerMatrix = new Matrix();

	
	/**
	 * IDs of the first and second finger; touchNumber is the pointer count seen at the previous
	 * move.
	 */
	private int pointerId0, pointerId1;
	
	private int touchNumber = 0;
	
	/**
	 * touchP0 and touchP1 hold the last raw finger positions; nTouchS is the first finger's
	 * normalized position at ACTION_DOWN and nTouchMS its current normalized position during a
	 * drag.
	 */
	private float touchP0[] = new float[2];
	private float touchP1[] = new float[2];
	
	private float nTouchS[] = new float[2];
	private float nTouchMS[] = new float[2];

	/**
	 * Offset from the hit marker's centre to the touch point, written by detectPartsTouchS.
	 */
	private float touchedDirectionFromParts[] = new float[2];
	
	/**
	 * -1 when no marker is held, otherwise 0 for the right eye, 1 for the left eye and 2 for the
	 * mouth; it selects both the limit rule and the lens shape.
	 */
	private int touchingPartsIndex = -1;
	
	/**
	 * Only rotateImage90 reads these, swapping them on each quarter turn.
	 */
	private int currentBitmapWidth, currentBitmapHeight;
	
	/**
	 * params must hold at least six values. The array is kept by reference and onCreate copies it
	 * into currentParams, so editing never writes back into the caller's array.
	 */
	public Edit2Act(AppMain app, int width, int height, float params[]) {
		appMain = app;
		currentBitmapWidth = width;
		currentBitmapHeight = height;
		orgParams = params;
		PartsSet.currIntent = 18;
		onCreate();
	}

	/**
	 * Resets the edit state, copies the incoming points, installs the editview2 layout, reads the
	 * display size and then calls onResume. The size has to be read first because every layout
	 * step scales by screenWidth or screenHeight.
	 */
	private void onCreate() {
		
		PartsSet.currIntent = 18;
		
		orgDirection = 0;
		isDirty = false;
		orgBitmap = PartsSet.edit2Bitmap;
		addDirection = 0;
		// Modulo keeps the direction in 0..3; with both parts at 0 the direction and the starting
		// rotation angle are 0.
		currentDirection = (orgDirection + addDirection) % 4;
		Log.e("EDIT beginning with direction : ", "" + currentDirection);
		for(int i=0;i<6;i++){
			currentParams[i] = orgParams[i];
		}

		// The layout has to be installed before any findViewById call made by the later steps.
		appMain.setContentView(R.layout.editview2);

		Display d = appMain.getWindowManager().getDefaultDisplay();
		screenWidth = d.getWidth();
		screenHeight = d.getHeight();
		rotIte = 0;

		PartsSet.imageOffX = 0.0f;
		PartsSet.imageOffY = 0.0f;
		PartsSet.imageZoom = 1.0f;
		PartsSet.rotationAngle =  0.5f * (float)Math.PI * currentDirection;
		
		onResume();
	}
	
    /**
     * Clears this screen's bitmap reference and the photo view before PartsSet deletes and
     * releases its edit bitmaps, so the view no longer holds the bitmap when it is freed. Both
     * button handlers call this before returning control to AppMain.
     */
    private void onPause() {

    	orgBitmap = null;
    	PartsSet.edit2Image.setImageBitmap(null);
		PartsSet.deleteEdit2Bitmaps();
		PartsSet.releaseEdit2Bitmaps();
    }

    /**
     * Order matters: alignParts looks up the bars, buttons and trash button; setPhotoImage creates
     * the marker layout params and image matrices that every later conversion uses;
     * setButtonFunctions attaches listeners to views found in alignParts.
     */
    private void onResume() {

		orgBitmap = PartsSet.edit2Bitmap;

		alignParts();

		setPhotoImage();

		setButtonFunctions();
    }
    
	/**
	 * Sizes the bars and buttons against a 320-unit-wide design scaled by screenWidth. On a
	 * 480-px-wide screen the top bar is 75 px, the bottom bar 87 px, the OK button 135x71 px, the
	 * cancel button 75x45 px and the trash button 78x54 px.
	 */
	private void alignParts(){
		float basescale = 320.0f;
		// Pixels per design unit across the width; the bar backgrounds are scaled with it.
		float baserat = 1.0f * screenWidth / basescale;
		Tools.setBackgroundToRelativeLayoutVertLong(appMain, screenHeight, R.id.editview2);
		Tools.setBackgroundToRelativeLayoutVertLong(PartsSet.commonTopbarBmp, R.drawable.header_bg, appMain, 50.0f * baserat, R.id.editview2_topbar);
		Tools.setBackgroundToRelativeLayoutVertLong(PartsSet.commonBtmbarBmp, R.drawable.bar_bottom, appMain, 58.0f * baserat, R.id.editview2_btmbar);
		
		PartsSet.edit2Ok = (Button)appMain.findViewById(R.id.editview2_ok);
		PartsSet.edit2Ok.setBackgroundResource(R.drawable.bt);
		PartsSet.edit2Ok.setPadding(0, 0, 0, 0);
		PartsSet.edit2Cancel = (Button)appMain.findViewById(R.id.editview2_cancel);
		PartsSet.edit2Cancel.setBackgroundResource(R.drawable.bt_back);

        RelativeLayout.LayoutParams lpTopBar = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT) ;
        lpTopBar.addRule(RelativeLayout.ALIGN_PARENT_TOP) ;
        lpTopBar.width = (int) screenWidth ;
        lpTopBar.height = (int) (screenWidth * 50.0f / 320.0) ;
        lpTopBar.leftMargin = 0 ;
        lpTopBar.topMargin = 0;
        PartsSet.edit2TopBar = (RelativeLayout)appMain.findViewById(R.id.editview2_topbar);
        PartsSet.edit2TopBar.setLayoutParams(lpTopBar) ;

        RelativeLayout.LayoutParams lpBottomBar = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT) ;
        lpBottomBar.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM) ;
        lpBottomBar.width = (int) screenWidth;
        lpBottomBar.height = (int) (screenWidth * 58.0f / 320.0) ;
        lpBottomBar.leftMargin = 0 ;
        lpBottomBar.bottomMargin = 0 ;
        PartsSet.edit2BottomBar = (RelativeLayout)appMain.findViewById(R.id.editview2_btmbar);
        PartsSet.edit2BottomBar.setLayoutParams(lpBottomBar) ;

        float wdefsize = 90.0f;
        // OK button height as a fraction of its width.
        float hw_rat = 0.52820516f;
        RelativeLayout.LayoutParams lpOk = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT) ;
        lpOk.addRule(RelativeLayout.CENTER_HORIZONTAL) ;
        lpOk.addRule(RelativeLayout.CENTER_VERTICAL) ;
        lpOk.width = (int)(screenWidth * wdefsize / basescale) ;
        lpOk.height = (int)(lpOk.width * hw_rat) ;
        PartsSet.edit2Ok.setLayoutParams(lpOk) ;

        RelativeLayout.LayoutParams lpCancel = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT) ;
        lpCancel.addRule(RelativeLayout.CENTER_VERTICAL) ;
        lpCancel.addRule(RelativeLayout.ALIGN_PARENT_LEFT) ;
        lpCancel.width = (int)(screenWidth * 50.0 / 320.0) ;
        lpCancel.height = (int)(screenWidth * 30.0 / 320.0) ;
        lpCancel.leftMargin = (int)(screenWidth * 4.0 / basescale) ;
        PartsSet.edit2Cancel.setLayoutParams(lpCancel) ;

		PartsSet.edit2Title = (TextView )appMain.findViewById(R.id.editview2_title);
        RelativeLayout.LayoutParams lptitle = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT) ;
        lptitle.addRule(RelativeLayout.CENTER_HORIZONTAL) ;
        lptitle.addRule(RelativeLayout.CENTER_VERTICAL) ;
        PartsSet.edit2Title.setLayoutParams(lptitle) ;

        PartsSet.edit2Title.setText(appMain.getResources().getString(R.string.editview_title)) ;
        PartsSet.edit2Title.setTypeface(Typeface.SANS_SERIF, Typeface.BOLD);  
        
        PartsSet.edit2TrushBtn = (ImageButton)appMain.findViewById(R.id.editview2_trush);
        PartsSet.edit2TrushBtn.setImageResource(R.drawable.icon_trush);
		PartsSet.edit2TrushBtn.setBackgroundResource(R.drawable.bt_normal);
        RelativeLayout.LayoutParams lp11 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT) ;
        lp11.addRule(RelativeLayout.CENTER_VERTICAL) ;
        lp11.addRule(RelativeLayout.ALIGN_PARENT_RIGHT) ;
        lp11.width = (int)(52.0f * screenWidth / 320.0f);
        lp11.height = (int)(36.0f * screenWidth / 320.0f);
        lp11.rightMargin = (int)(8.0f / basescale * screenWidth);
        PartsSet.edit2TrushBtn.setLayoutParams(lp11) ;  
        PartsSet.edit2TrushBtn.setScaleType( ImageView.ScaleType.MATRIX );

        // The icon is decoded only to learn its pixel size for the image matrix below.
        Bitmap bmp= BitmapFactory.decodeResource( appMain.getResources(), R.drawable.icon_trush );
        int bw = bmp.getWidth();
        int bh = bmp.getHeight();
        // Scales the trash icon to 67% of the button height, centres it horizontally and lifts it
        // 4% of the button height above the vertical centre; a 54-px-tall button gets an icon
        // 36.18 px tall.
        float rat11 = (lp11.height * 0.67f) / bh;
        Log.e("DISP ACT", "rat11 = " + rat11);
        float mval11[] = new float[9];
        Matrix m11 = new Matrix();
        mval11[0] = rat11;    mval11[1] = 0.0f;  mval11[2] = 0.5f * (lp11.width - bw * rat11);
        mval11[3] = 0.0f;      mval11[4] = rat11;   mval11[5] = 0.5f * (lp11.height - bh * rat11) - lp11.height * 0.04f;
        mval11[6] = 0.0f;       mval11[7] = 0.0f;    mval11[8] = 1.0f;

        m11.setValues( mval11 );
        PartsSet.edit2TrushBtn.setImageMatrix( m11 );
	}


	/**
	 * Places the photo square, the three markers and the lens, and builds the base fit matrix
	 * PartsSet.imageOrgMatrix. It ends with updateImageViewPosition, which needs the three
	 * PartsSet matrices created here.
	 */
	@SuppressLint("NewApi")
	private void setPhotoImage(){
		
        float basesize = 320.0f;
        // Pixels per edit unit; here it sizes the lens.
        float baserat = 1.0f * screenHeight / basesize;

        PartsSet.edit2Image = (ImageView)appMain.findViewById(R.id.editview2_img);
		PartsSet.edit2Image.setImageBitmap(orgBitmap);
	        
		RelativeLayout.LayoutParams rlp = PartsSet.getRLLParams(basesize, basesize, basesize, screenHeight);
		rlp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		rlp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		// Shifts the screenHeight-wide square left by half its overflow, which centres it
		// horizontally: -160 px on a 480x800 screen.
		rlp.leftMargin = (int)(-0.5f * (screenHeight - screenWidth));
		rlp.topMargin = 0;
		PartsSet.edit2ImageBase = (RelativeLayout)appMain.findViewById(R.id.editview2_img_base);
		PartsSet.edit2ImageBase.setLayoutParams(rlp);

		// Always 0 vertically; horizontally it equals the square's left margin, so touches line up
		// with the edit space.
		editImageY = 0.5f * screenHeight - 0.5f * screenHeight;
		editImageX = 0.5f * screenWidth - 0.5f * screenHeight;


        // Marker sizes in edit units; convP2D and convD2P must use the same values to centre the
        // markers on their points.
        float ew = 30.0f, eh = 30.0f;
        float mw = 60.0f, mh = 30.0f;

        RelativeLayout.LayoutParams rlple = PartsSet.getRLLParams(ew, eh, basesize, screenHeight);
		PartsSet.edit2ImageLEye = (ImageView)appMain.findViewById(R.id.editview2_img_leye);
		PartsSet.edit2ImageLEye.setLayoutParams(rlple);
		PartsSet.edit2ImageLEye.setImageResource(R.drawable.pointer_eye);

		RelativeLayout.LayoutParams rlpre = PartsSet.getRLLParams(ew, eh, basesize, screenHeight);
		PartsSet.edit2ImageREye = (ImageView)appMain.findViewById(R.id.editview2_img_reye);
		PartsSet.edit2ImageREye.setLayoutParams(rlpre);
		PartsSet.edit2ImageREye.setImageResource(R.drawable.pointer_eye);

		RelativeLayout.LayoutParams rlpm = PartsSet.getRLLParams(mw, mh, basesize, screenHeight);
		PartsSet.edit2ImageMouth = (ImageView)appMain.findViewById(R.id.editview2_img_mouth);
		PartsSet.edit2ImageMouth.setLayoutParams(rlpm);
		PartsSet.edit2ImageMouth.setImageResource(R.drawable.pointer_mouth);

		layoutParamsREye = rlpre;
		layoutParamsLEye = rlple;
		layoutParamsMouth = rlpm;
		
		// Places the markers from the incoming points using the pan offset and zoom that onCreate
		// just reset.
		convP2D();

		for(int i=0;i<6;i++){
			Log.e("PARAMS", "" + i + " : " + currentParams[i]);
		}

		int bmpw = orgBitmap.getWidth();
		int bmph = orgBitmap.getHeight();
		
		// Fits the bitmap height to screenHeight, or its width when currentDirection is odd; a
		// 480x640 bitmap on an 800-px-tall screen gets rat 1.25, a 600x800 image, imageOrgOffX 100
		// and imageOrgOffY 0.
		float rat = 1.0f;
		if((currentDirection & 1) == 0){
			rat = screenHeight / bmph;
		}
		else{
			rat = screenHeight / bmpw;
		}
		float offx = 0.5f * screenHeight - 0.5f * rat * bmpw;
		float offy = 0.5f * screenHeight - 0.5f * rat * bmph;
		PartsSet.imageOrgW = bmpw * rat;
		PartsSet.imageOrgH = bmph * rat;
		PartsSet.imageOrgOffX = offx;
		PartsSet.imageOrgOffY = offy;
		PartsSet.imageOrgCenterX = 0.5f * screenHeight;
		PartsSet.imageOrgCenterY = 0.5f * screenHeight;
		
		// Rotation by rotationAngle about the square's centre combined with uniform scale rat; at
		// angle 0 the sine is 0 and the translation cancels to (0, 0), leaving a pure scale by
		// rat.
		float sn = (float)Math.sin(PartsSet.rotationAngle);
		float cs = (float)Math.cos(PartsSet.rotationAngle);
		float tx, ty;
		float tx0, ty0;
		float matA = 1.0f;
		float matB = 0.0f;
		float matC = 0.0f;
		float matD = 1.0f;
		tx0 = PartsSet.imageOrgCenterX;
		ty0 = PartsSet.imageOrgCenterY;
		tx = - tx0 * cs + (- ty0 * sn) + tx0;
		ty = - (- tx0) * sn + (- ty0) * cs + ty0;

		matA = cs * rat;
		matB = sn * rat;
		matC = - sn * rat;
		matD = cs * rat;
		
		PartsSet.imageOrgMatrix = new Matrix();
		PartsSet.setMatrix(PartsSet.imageOrgMatrix, matA, matB, matC, matD, tx, ty);
		// Left empty here; updateImageViewPosition fills both.
		PartsSet.imageAddMatrix = new Matrix();
		PartsSet.imageCurrMatrix = new Matrix();
		
		PartsSet.edit2LensBase = (RelativeLayout)appMain.findViewById(R.id.editview2_img_lensbase);
		PartsSet.edit2LensImage = (LensView)appMain.findViewById(R.id.editview2_img_lens_img);
		PartsSet.edit2LensCol = (ImageView)appMain.findViewById(R.id.editview2_img_lens_col);
        PartsSet.edit2LensPointer = (ImageView)appMain.findViewById(R.id.editview2_img_lens_pointer);

        // Software layering is only applied when the platform provides setLayerType
        Class[] argumentType = {int.class, Paint.class};
        boolean methodExists;

        // getMethod throws when the method is absent, and that is what sets the flag to false.
        try {
            LensView.class.getMethod("setLayerType", argumentType);
            methodExists = true;
        }
        catch(Exception e) {
            e.printStackTrace();
            methodExists = false;
        }

        if(methodExists) {
            PartsSet.edit2LensImage.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }

        // The lens is lensSize edit units square in pixels: 200 px on an 800-px-tall screen.
        float lenssize = lensSize;
		layoutParamsLens = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT) ;
		layoutParamsLens.width = (int)(lenssize * baserat);
		layoutParamsLens.height = layoutParamsLens.width;
		layoutParamsLens.addRule(RelativeLayout.ALIGN_PARENT_LEFT) ;
		layoutParamsLens.addRule(RelativeLayout.ALIGN_PARENT_TOP) ;
        PartsSet.edit2LensBase.setLayoutParams(layoutParamsLens) ; 
        PartsSet.edit2LensCol.setImageResource(R.drawable.loupe_eye);
        PartsSet.edit2LensImage.setImageBitmap(orgBitmap);
        // The lens stays hidden until a marker is touched.
        PartsSet.edit2LensBase.setVisibility(View.INVISIBLE);
        
		updateImageViewPosition();
	}

	/**
	 * Maps each normalized point into edit units: centre on 0.5, scale by imageZoom, shift by the
	 * pan offset in screen heights, scale to 320 and flip y. It then sets each marker's margins so
	 * its centre sits on the point. At zoom 1, no offset and screenHeight 640, (0.25, 0.6) becomes
	 * (80, 128) and the 30x30 eye marker gets margins 130 and 226 px.
	 */
	private void convP2D(){

        float basesize = 320.0f;
        float scalerat = basesize / screenHeight;
        float baserat = 1.0f / scalerat;
        float x, y;
		
		int pind = 0, dind = 0;
        for (int p=0;p<3;p++){
        	x = currentParams[pind++];
        	y = currentParams[pind++];
        	
        	x -= 0.5f;
        	y -= 0.5f;
        	
    		x *= PartsSet.imageZoom;
    		y *= PartsSet.imageZoom;

    		x += 0.5f + PartsSet.imageOffX / screenHeight;
    		// The vertical offset is subtracted because y is flipped two steps later.
    		y += 0.5f - PartsSet.imageOffY / screenHeight;
        	
        	x *= basesize;
        	y *= basesize;

            y = basesize - y;
            currentDispParams[dind++] = x;
            currentDispParams[dind++] = y;
        }

        float mw = 60.0f, mh = 30.0f;
        float ew = 30.0f, eh = 30.0f;
        
		layoutParamsREye.leftMargin = (int)((currentDispParams[0] - 0.5f * ew) * baserat);
		layoutParamsREye.topMargin = (int)((currentDispParams[1] - 0.5f * eh) * baserat);
		PartsSet.edit2ImageREye.setLayoutParams(layoutParamsREye);
		layoutParamsLEye.leftMargin = (int)((currentDispParams[2] - 0.5f * ew) * baserat);
		layoutParamsLEye.topMargin = (int)((currentDispParams[3] - 0.5f * eh) * baserat);
		PartsSet.edit2ImageLEye.setLayoutParams(layoutParamsLEye);
		layoutParamsMouth.leftMargin = (int)((currentDispParams[4] - 0.5f * mw) * baserat);
		layoutParamsMouth.topMargin = (int)((currentDispParams[5] - 0.5f * mh) * baserat);
		PartsSet.edit2ImageMouth.setLayoutParams(layoutParamsMouth);
	}
	
	/**
	 * Applies the rule for the dragged marker: moving an eye adjusts the other eye (including
	 * limitall) and then the mouth, while moving the mouth adjusts both eyes. Nothing changes when
	 * no marker is held.
	 */
	private void limitPosition(){
		if(touchingPartsIndex == 0){
			limit2to1();
			limit3to12();
		}
		else if(touchingPartsIndex == 1){
			limit1to2();
			limit3to12();
		}
		else if(touchingPartsIndex == 2){
			limit12to3();
		}
	}
	/**
	 * Keeps all three markers inside the visible part of the edit square, in edit units with y
	 * flipped upward. The X limits come from the visible width: on a 480x800 screen 64 units lie
	 * off each side, so with the 12.8-unit inset XLLimit is 76.8 and XULimit 243.2. A marker
	 * pushed back in moves any neighbour it would now cross, keeping the eye gap and mouth
	 * margins.
	 */
	private void limitall(){
		float XLLimit = 0.5f * editSpaceBaseScale * (1.0f - screenWidth / screenHeight) + editSpaceBaseScale * 0.04f;
		float XULimit = editSpaceBaseScale - 0.5f * editSpaceBaseScale * (1.0f - screenWidth / screenHeight) - editSpaceBaseScale * 0.04f;
		float basescale = 320.0f;
		float rey, lex, ley, mx, my, rex;
		float dx, dy;
		float mint;
		
		rex = currentDispParams[0];	rey = basescale - currentDispParams[1];
		lex = currentDispParams[2];	ley = basescale - currentDispParams[3];
		mx = currentDispParams[4];	my = basescale - currentDispParams[5];
		
		// Left eye past the left edge: the right eye and the mouth are pushed right so that they
		// still clear it.
		if(lex < XLLimit){
			dx = (XLLimit-lex);
			lex += dx;
			if(rex < lex + EyeXLimit) rex = lex + EyeXLimit;
			if(mx < lex + MouMargiX) mx = lex + MouMargiX;
		}
		if(rex > XULimit){
			dx = (XULimit-rex);
			rex += dx;
			if(lex > rex - EyeXLimit) lex = rex - EyeXLimit;
			if(mx > rex - MouMargiX) mx = rex - MouMargiX;
		}
		// Mouth below the bottom limit: it is raised, the eyes are raised to stay MouMargiY above
		// it, and both eyes are then capped at YULimit.
		if(my < YLLimit){
			dy = (YLLimit-my);
			my += dy;
			if(ley < my + MouMargiY) ley = my + MouMargiY;
			if(rey < my + MouMargiY) rey = my + MouMargiY;
			if(ley > YULimit) ley = YULimit;
			if(rey > YULimit) rey = YULimit;
		}
		// An eye above the top limit is clamped, and the mouth is lowered to stay MouMargiY below
		// the lower eye.
		if(rey > YULimit){
			dy = (YULimit-rey);
			rey += dy;
			mint = (rey <= ley) ? rey : ley;
			if(my > mint - MouMargiY) my = mint - MouMargiY;
		}
		if(ley > YULimit){
			dy = (YULimit-ley);
			ley += dy;
			mint = (rey <= ley) ? rey : ley;
			if(my > mint - MouMargiY) my = mint - MouMargiY;
		}
		// Flips y back to the downward edit form.
		currentDispParams[0] = rex; currentDispParams[1] = basescale - rey;
		currentDispParams[2] = lex; currentDispParams[3] = basescale - ley;
		currentDispParams[4] = mx; currentDispParams[5] = basescale - my;

	}
	/**
	 * Runs after the right eye moves. The left eye is kept at least EyeXLimit to its left and the
	 * slope between the eyes within TangLimit, then limitall runs. Example: right eye (200, 150)
	 * and left eye (150, 170) give tx -50 and slope -0.4, so the left eye's y becomes 150 + 0.18 *
	 * 50 = 159.
	 */
	private void limit2to1(){
		float basescale = 320.0f;
		float rey, lex, ley, rex;
		float dx, dy;
		float tx, ty;
		float tang;
		
		rex = currentDispParams[0];	rey = basescale - currentDispParams[1];
		lex = currentDispParams[2];	ley = basescale - currentDispParams[3];
		tx = lex - rex;
		ty = ley - rey;
		
		// tx is negative when the left eye lies to the left; after this step it is at most -16, so
		// the division below never sees zero.
		if(tx > - EyeXLimit){
			lex = rex - EyeXLimit;
			tx = lex - rex;
		}
		tang = ty / tx;
		if(tang < -TangLimit){
			ley = rey - TangLimit * tx;
			dx = 0.0f;
			dy = ley - rey;
		}
		else if(tang > TangLimit){
			ley = rey + TangLimit * tx;
			dx = 0.0f;
			dy = ley - rey;
		}
		
		currentDispParams[2] = lex; currentDispParams[3] = basescale - ley;
		limitall();
	}
	/**
	 * Mirror of limit2to1 for a moved left eye: only the right eye is adjusted, and tx is at least
	 * 16 before dividing.
	 */
	private void limit1to2(){
		float basescale = 320.0f;
		float rey, lex, ley, rex;
		float dx, dy;
		float tx, ty;
		float tang;
		
		rex = currentDispParams[0];	rey = basescale - currentDispParams[1];
		lex = currentDispParams[2];	ley = basescale - currentDispParams[3];
		tx = rex - lex;
		ty = rey - ley;
		
		if(tx < EyeXLimit){
			rex = lex + EyeXLimit;
			tx = rex - lex;
		}
		tang = ty / tx;
		if(tang < -TangLimit){
			rey = ley - TangLimit * tx;
			dx = 0.0f;
			dy = rey - ley;
		}
		else if(tang > TangLimit){
			rey = ley + TangLimit * tx;
			dx = 0.0f;
			dy = rey - ley;
		}
		
		currentDispParams[0] = rex; currentDispParams[1] = basescale - rey;
		limitall();
	}
	/**
	 * Keeps the mouth at least MouMargiX inside both eyes horizontally and MouMargiY below the
	 * lower eye. It does not call limitall. If the eyes are closer than twice MouMargiX, only the
	 * left-eye bound applies because the checks form an if/else.
	 */
	private void limit3to12(){
		float basescale = 320.0f;
		float rey, lex, ley, rex, mx, my;
		float mint;
		
		rex = currentDispParams[0];	rey = basescale - currentDispParams[1];
		lex = currentDispParams[2];	ley = basescale - currentDispParams[3];
		mx = currentDispParams[4]; my = basescale - currentDispParams[5];
		
		if(mx < lex + MouMargiX){
			mx = lex + MouMargiX;
		}
		else if(mx > rex - MouMargiX){
			mx = rex - MouMargiX;
		}
		mint = (rey <= ley) ? rey : ley;
		if(my > mint - MouMargiY) my = mint - MouMargiY;
		
		currentDispParams[4] = mx; currentDispParams[5] = basescale - my;
	}
	/**
	 * Runs after the mouth moves: each eye is pushed out to stay MouMargiX beyond the mouth, and
	 * both eyes are raised by the same amount until the lower one is MouMargiY above it, which
	 * keeps their slope. A mouth at y 100 with eyes at 110 and 120 raises them to 116 and 126.
	 */
	private void limit12to3(){
		float basescale = 320.0f;
		float rey, lex, ley, rex, mx, my;
		float dx, dy;
		float mint;
		
		rex = currentDispParams[0];	rey = basescale - currentDispParams[1];
		lex = currentDispParams[2];	ley = basescale - currentDispParams[3];
		mx = currentDispParams[4]; my = basescale - currentDispParams[5];
		
		if(lex > mx - MouMargiX){
			dx = (mx - MouMargiX) - lex;
			lex += dx;
		}
		if(rex < mx + MouMargiX){
			dx = (mx + MouMargiX) - rex;
			rex += dx;
		}
		mint = (rey <= ley) ? rey : ley;
		if(mint < my + MouMargiY){
			dy = (my + MouMargiY) - mint;
			rey += dy; ley += dy;
		}
		
		currentDispParams[0] = rex; currentDispParams[1] = basescale - rey;
		currentDispParams[2] = lex; currentDispParams[3] = basescale - ley;
		limitall();
	}

	/**
	 * Applies the drag constraints, moves the markers, and writes the points into currentParams by
	 * undoing convP2D: unflip y, divide by 320, remove the pan offset and the 0.5 centre, divide
	 * by imageZoom and add 0.5. At zoom 1 with no offset, (80, 128) returns to (0.25, 0.6).
	 */
	private void convD2P(){

		limitPosition();

		float basesize = 320.0f;
        float scalerat = basesize / screenHeight;
        float baserat = 1.0f / scalerat;
		float mw = 60.0f, mh = 30.0f;
		float ew = 30.0f, eh = 30.0f;
		
		layoutParamsREye.leftMargin = (int)((currentDispParams[0] - 0.5f * ew) * baserat);
		layoutParamsREye.topMargin = (int)((currentDispParams[1] - 0.5f * eh) * baserat);
		PartsSet.edit2ImageREye.setLayoutParams(layoutParamsREye);
		layoutParamsLEye.leftMargin = (int)((currentDispParams[2] - 0.5f * ew) * baserat);
		layoutParamsLEye.topMargin = (int)((currentDispParams[3] - 0.5f * eh) * baserat);
		PartsSet.edit2ImageLEye.setLayoutParams(layoutParamsLEye);
		layoutParamsMouth.leftMargin = (int)((currentDispParams[4] - 0.5f * mw) * baserat);
		layoutParamsMouth.topMargin = (int)((currentDispParams[5] - 0.5f * mh) * baserat);
		PartsSet.edit2ImageMouth.setLayoutParams(layoutParamsMouth);

		int pind = 0, dind = 0;
        for (int p=0;p<3;p++){
        	float x = currentDispParams[dind++];
        	float y = currentDispParams[dind++];
        	y = basesize - y;
        	
        	x /= basesize;
        	y /= basesize;
        	
    		// The compound assignment subtracts the whole sum, matching the 0.5 plus offset that
    		// convP2D added.
    		x -= 0.5f + PartsSet.imageOffX / screenHeight;
    		y -= 0.5f - PartsSet.imageOffY / screenHeight;
        	
    		x /= PartsSet.imageZoom;
    		y /= PartsSet.imageZoom;

    		x += 0.5f;
    		y += 0.5f;

        	currentParams[pind++] = x;
        	currentParams[pind++] = y;

        }
	}
	
    /**
     * Centres the lens 55 edit units above the marker point and combines a translation, which
     * moves that point to the lens centre, with the current image matrix through
     * PartsSet.multMatrix. lenszoom is 1, so there is no extra magnification. At 640 px height a
     * marker at (160, 160) puts the lens centre at (320, 210) px, and tx is -(160 - 40) * 2 =
     * -240.
     */
    private void updateLensPosition(float cdpx, float cdpy){
        float basescale = 320.0f;
        float baserat = screenHeight / basescale;
        float dist = 55.0f;
        
        float thumbx = cdpx, thumby = cdpy;
        float pox = thumbx, poy = thumby - dist;
        pox *= baserat;
        poy *= baserat;
        
        layoutParamsLens.leftMargin = (int)pox - layoutParamsLens.width / 2;
        layoutParamsLens.topMargin = (int)poy - layoutParamsLens.height / 2;
        
        float lensw, lensh;
        // Square lens for the eyes and a wider one for the mouth, matching setLensPointer.
        if(touchingPartsIndex < 2){
        	lensw = lensSize;
        	lensh = lensSize;
        }
        else{
        	lensw = lensSize * lensAspect;
        	lensh = lensSize;
        }
        
        float lenszoom = 1.0f;
        
        float matA = lenszoom;
        float matB = 0.0f;
        float matC = 0.0f;
        float matD = lenszoom;
        float tx = - (cdpx * lenszoom - 0.5f * lensw) * baserat;
        float ty = - (cdpy * lenszoom - 0.5f * lensh) * baserat;
        
        Matrix lensmodmat = new Matrix();
        Matrix lensmat = new Matrix();
        PartsSet.setMatrix(lensmodmat, matA, matB, matC, matD, tx, ty);
        PartsSet.multMatrix(lensmat, lensmodmat, PartsSet.imageCurrMatrix);
        PartsSet.edit2LensImage.setImageMatrix(lensmat);
        
    }
	/**
	 * Picks the loupe frame and pointer drawable for the held marker, sizes the lens params, and
	 * scales the pointer to the marker's size (30x30 units for an eye, 60x30 for the mouth)
	 * centred in the lens. It returns unchanged when no marker is held. At 640 px height an eye
	 * pointer is 60 px square, offset 50 px inside a 160-px lens.
	 */
	private void setLensPointer(){
        float basescale = 320.0f;
        float baserat = screenHeight / basescale;
        float dstsize = 30.0f;
        
        int lensid;
        int rid;
        float lensw, lensh;
        float dstsizew, dstsizeh;
        if (touchingPartsIndex >= 0 && touchingPartsIndex <= 1){
        	lensid = R.drawable.loupe_eye;
        	rid = R.drawable.pointer_eye;
        	lensw = lensSize;
        	lensh = lensSize;
        	dstsizew = dstsize;
        	dstsizeh = dstsize;
        }
        else if(touchingPartsIndex == 2){
        	lensid = R.drawable.loupe_mouth;
        	rid = R.drawable.pointer_mouth;
        	lensw  = lensSize * lensAspect;
        	lensh = lensSize;
        	dstsizew = dstsize * 2.0f;
        	dstsizeh = dstsize;
        }
        else return;
        
        layoutParamsLens.width = (int)(lensw * baserat);
        layoutParamsLens.height = (int)(lensh * baserat);
        PartsSet.edit2LensCol.setImageResource(lensid);
        
        float zoom = 1.0f;
        // Decoded on each touch only to get the drawable's pixel size for the scale ratios.
        Bitmap bmp = BitmapFactory.decodeResource(appMain.getResources(), rid);
        int bmpw = bmp.getWidth();
        int bmph = bmp.getHeight();

        dstsizew *= zoom;
        dstsizeh *= zoom;
        
        float ratw = dstsizew * baserat / bmpw;
        float rath = dstsizeh * baserat / bmph;
        
        float matA = ratw;
        float matB = 0.0f;
        float matC = 0.0f;
        float matD = rath;
        float tx = (lensw * baserat) * 0.5f - (dstsizew * baserat) * 0.5f;
        float ty = (lensh * baserat) * 0.5f - (dstsizeh * baserat) * 0.5f;
        
        PartsSet.setMatrix(lensPointerMatrix, matA, matB, matC, matD, tx, ty);
        PartsSet.edit2LensPointer.setImageMatrix(lensPointerMatrix);
        PartsSet.edit2LensPointer.setImageResource(rid);
	}
	/**
	 * Rebuilds the photo matrix from the pan state and re-derives the markers. It first resets
	 * imageOffY, imageZoom, rotationAngle and currentDirection, so only imageOffX survives a
	 * gesture; the added matrix is then a pure translation by (imageOffX, 0). convP2D moves the
	 * markers with the photo, limitall clamps them to the visible area and convD2P stores the
	 * clamped points, so panning can change saved positions.
	 */
	private void updateImageViewPosition(){
		PartsSet.imageOffY = 0.0f;
		PartsSet.imageZoom = 1.0f;
		PartsSet.rotationAngle = 0.0f;
		currentDirection = 0;

		float sn = (float)Math.sin(PartsSet.rotationAngle);
		float cs = (float)Math.cos(PartsSet.rotationAngle);
		float tx, ty;
		float tx0, ty0;
		float imageOffX = PartsSet.imageOffX;
		float imageOffY = PartsSet.imageOffY;

		sn *= PartsSet.imageZoom;
		cs *= PartsSet.imageZoom;

		float matA = cs;
		float matB = sn;
		float matC = - sn;
		float matD = cs;
		tx0 = PartsSet.imageOrgCenterX;
		ty0 = PartsSet.imageOrgCenterY;
		tx = - tx0 * cs + (- ty0 * sn) + tx0 + imageOffX;
		ty = - (- tx0) * sn + (- ty0) * cs + ty0 + imageOffY;
		
		PartsSet.setMatrix(PartsSet.imageAddMatrix, matA, matB, matC, matD, tx, ty);
		// The lens also reads imageCurrMatrix, so it must be updated before the next lens move.
		PartsSet.multMatrix(PartsSet.imageCurrMatrix, PartsSet.imageAddMatrix, PartsSet.imageOrgMatrix);
		
		PartsSet.edit2Image.setImageMatrix(PartsSet.imageCurrMatrix);

		convP2D();
		
		limitall();
		
		convD2P();

	}
	
	/**
	 * Needs the views found in alignParts. Each touch listener returns false, so it does not
	 * consume the event.
	 */
	private void setButtonFunctions(){
    	
        PartsSet.edit2Ok = (Button)appMain.findViewById(R.id.editview2_ok);
    	PartsSet.edit2Ok.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				int action = event.getAction();
				if(action == MotionEvent.ACTION_DOWN){
		        	PartsSet.edit2Ok.setBackgroundResource(R.drawable.bt_red_on);
		            PartsSet.edit2Ok.setPadding(0, 0, 0, 0);
				}
				else if(action == MotionEvent.ACTION_UP){
		        	PartsSet.edit2Ok.setBackgroundResource(R.drawable.bt);
		            PartsSet.edit2Ok.setPadding(0, 0, 0, 0);
                    // The bitmaps are released before AppMain is told the result.
                    onPause();
		            if(isDirty){
		            	// The pan is passed as a fraction of screenHeight; currentDirection is the
		            	// value that updateImageViewPosition sets, 0.
		            	appMain.edit2Finished(currentParams, PartsSet.imageOffX / screenHeight, currentDirection);
		            }
		            else {
		            	appMain.edit2Cancelled();
		            }
				}
				else if(action == MotionEvent.ACTION_CANCEL){
		        	PartsSet.edit2Ok.setBackgroundResource(R.drawable.bt);
		            PartsSet.edit2Ok.setPadding(0, 0, 0, 0);
				}
				return false;
			}
        });
    	
        PartsSet.edit2Cancel = (Button)appMain.findViewById(R.id.editview2_cancel);
        PartsSet.edit2Cancel.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
                onPause();
                appMain.edit2Cancelled();
			}
		});

        PartsSet.edit2TrushBtn.setOnTouchListener(new View.OnTouchListener(){
        	@Override
        	public boolean onTouch(View v, MotionEvent event) {
	    		int act = event.getAction();
	    		
	    		if (act == MotionEvent.ACTION_DOWN) {
					// Alpha 64 of 255 dims the icon while pressed; UP and CANCEL restore it.
					PartsSet.edit2TrushBtn.setAlpha(64);
	    		} else if (MotionEvent.ACTION_CANCEL == act) {
					PartsSet.edit2TrushBtn.setAlpha(255);
				} else if (MotionEvent.ACTION_UP == act) {
					PartsSet.edit2TrushBtn.setAlpha(255);
					// Asks AppMain to show its dialog with this id.
					appMain.showDialog(414) ;
	    		}
        		return false;
        	}
        });
	}

    /**
     * Swaps the stored bitmap width and height, advances addDirection a quarter turn modulo 4 (3
     * becomes 0) and redraws; updateImageViewPosition then sets currentDirection to 0.
     */
    private void rotateImage90(){

    	int nw = currentBitmapHeight;
    	int nh = currentBitmapWidth;
    	currentBitmapWidth = nw;
    	currentBitmapHeight = nh;
    	
    	addDirection = (addDirection + 1) % 4;
    	currentDirection = (orgDirection + addDirection) % 4;
    	updateImageViewPosition();
    }

	/**
	 * Converts a raw touch to edit units by removing the square's origin and scaling by
	 * 320/screenHeight. On a 480x800 screen a touch at x 0 becomes (0 + 160) * 0.4 = 64 units, the
	 * visible left edge used in limitall.
	 */
	private void normalizeTouchS(float touchp[], float ntouchp[]){
        float basescale = 320.0f;
		float xoff = editImageX;
		float yoff = editImageY;
		
		float rat = basescale / screenHeight;

		ntouchp[0] = (touchp[0] - xoff) * rat;
		ntouchp[1] = (touchp[1] - yoff) * rat;
	}

	
	/**
	 * Hit-tests the markers in the order right eye, left eye, mouth against boxes of half-size
	 * 35x35 units (50x35 for the mouth). It returns the first hit, so an overlap favours the lower
	 * index, and -1 when nothing is hit. A hit saves that marker's position as the drag origin and
	 * records the offset from the marker to the touch.
	 */
	private int detectPartsTouchS(float ntouch[]){
		
		int dind = 0;
		float dx, dy, rx, ry;
		
		for(int i=0;i<3;i++){
			float dix = currentDispParams[dind++];
			float diy = currentDispParams[dind++];
			dx = dix - ntouch[0] ;
			dy = diy - ntouch[1];
			
			if(i < 2){
				rx = 35.0f;
				ry = 35.0f;
			}
			else{
				rx = 50.0f;
				ry = 35.0f;
			}
			
			float adx = (dx >= 0.0f) ? dx : -dx;
			float ady = (dy >= 0.0f) ? dy : -dy;
			if(adx < rx && ady < ry){
				prevDispParams[i*2+0] = currentDispParams[i*2+0];
				prevDispParams[i*2+1] = currentDispParams[i*2+1];
				touchedDirectionFromParts[0] = -dx;
				touchedDirectionFromParts[1] = -dy;
				return i;
			}
		}
		return -1;
	}
	
	/**
	 * Touch entry point for the screen; always returns false. A first finger on a marker starts a
	 * drag with the lens and elsewhere it pans; a second finger cancels a drag and switches to
	 * two-finger pan and zoom.
	 */
	public boolean onTouch(MotionEvent event){
		
		int action = event.getAction();
		int count = event.getPointerCount();
		int i;

		float[] touchCP0 = new float[2];
		float[] touchCP1 = new float[2];
		float[] mov = new float[2];
		int pind;

		i = (action & MotionEvent.ACTION_POINTER_ID_MASK) >> MotionEvent.ACTION_POINTER_ID_SHIFT;
		
		switch (action & MotionEvent.ACTION_MASK) {
		case MotionEvent.ACTION_DOWN:
			pointerId0 = event.getPointerId(0);
			touchP0[0] = event.getX(0);
			touchP0[1] = event.getY(0);
			
			normalizeTouchS(touchP0, nTouchS);
			
			int dtrtn = detectPartsTouchS(nTouchS);
			touchingPartsIndex = dtrtn;
			if(touchingPartsIndex >= 0 && touchingPartsIndex <= 2){

				isDirty = true;
				
				setLensPointer();

				pind = touchingPartsIndex * 2 + 0;
				float cdpx = currentDispParams[pind++];
				float cdpy = currentDispParams[pind++];
				updateLensPosition(cdpx, cdpy);
				
				// Applies the constraints and stores the points at once, before any movement.
				convD2P();
				PartsSet.edit2LensBase.setVisibility(View.VISIBLE);
			}
			else{
				PartsSet.edit2LensBase.setVisibility(View.INVISIBLE);
			}
			
			break;
			
		case MotionEvent.ACTION_UP:
			touchingPartsIndex = -1;
			PartsSet.edit2LensBase.setVisibility(View.INVISIBLE);
			break;

		case MotionEvent.ACTION_MOVE:
			int pindex0 = event.findPointerIndex(pointerId0);
			// Reads a position only when the pointer is present in this event.
			if(pindex0 >= 0 && pindex0 < count){
				touchCP0[0] = event.getX(pindex0);
				touchCP0[1] = event.getY(pindex0);
			}

			isDirty = true;
			
			if(count >= 2){
				int pindex1 = event.findPointerIndex(pointerId1);
				if(pindex1 >= 0 && pindex1 < count){
					touchCP1[0] = event.getX(pindex1);
					touchCP1[1] = event.getY(pindex1);
				}
			}

			// Acts only when the pointer count equals the count at the previous move; after a
			// finger is added or lifted, this move just records new baseline positions below.
			if (count == touchNumber){
				
				if(count == 1){

					float cdpx, cdpy;
					if(touchingPartsIndex < 0){

						PartsSet.edit2LensBase.setVisibility(View.INVISIBLE);
						PartsSet.moveValueAtMoveS(touchP0, touchCP0, mov);
						PartsSet.imageOffX += mov[0];
						PartsSet.imageOffY += mov[1];
						updateImageViewPosition();
					}
					else{

						PartsSet.edit2LensBase.setVisibility(View.VISIBLE);
						float rapid = 1.0f;
						normalizeTouchS(touchCP0, nTouchMS);
						pind = touchingPartsIndex * 2 + 0;
						// The new position is the drag origin plus the total finger travel since
						// ACTION_DOWN, not a sum of per-move steps.
						cdpx = prevDispParams[pind] + (nTouchMS[0] - nTouchS[0]) * rapid;
						currentDispParams[pind] = cdpx;
						pind++;
						cdpy = prevDispParams[pind] + (nTouchMS[1] - nTouchS[1]) * rapid;
						currentDispParams[pind] = cdpy;
						updateLensPosition(cdpx, cdpy);

						convD2P();
					}
				}
				
				else if (count == 2) {
					touchingPartsIndex = -1;
					PartsSet.edit2LensBase.setVisibility(View.INVISIBLE);
					PartsSet.moveValueAtMoveD(touchP0, touchP1, touchCP0, touchCP1, mov);
					// updateImageViewPosition resets imageZoom and imageOffY, so only this
					// gesture's horizontal pan remains.
					float zo = PartsSet.zoomValueAtMove(touchP0, touchP1, touchCP0, touchCP1);
					float rot = 0.0f;
					PartsSet.imageOffX += mov[0];
					PartsSet.imageOffY += mov[1];
					PartsSet.imageZoom *= zo;
					PartsSet.rotationAngle += rot;
					
					updateImageViewPosition();
				}
			}
			// Becomes the baseline for the next move's delta and count check.
			touchNumber = count;
			touchP0[0] = touchCP0[0];
			touchP0[1] = touchCP0[1];
			if(count >= 2){
				touchP1[0] = touchCP1[0];
				touchP1[1] = touchCP1[1];
			}
			
			break;
		// Cancels any marker drag and records the new finger's ID and position as the second
		// pointer.
		case MotionEvent.ACTION_POINTER_DOWN:
			touchingPartsIndex = -1;
			PartsSet.edit2LensBase.setVisibility(View.INVISIBLE);
			pind = (event.getAction() & MotionEvent.ACTION_POINTER_ID_MASK) >> MotionEvent.ACTION_POINTER_ID_SHIFT;
			if(pind >= 0 && pind < count){
				int pid = event.getPointerId(pind);
				pointerId1 = pid;
				touchP1[0] = event.getX(pind);
				touchP1[1] = event.getY(pind);
			}
			break;
			
		// If the first finger lifts, the second is promoted so that later moves track the
		// remaining finger.
		case MotionEvent.ACTION_POINTER_UP:
			touchingPartsIndex = -1;
			PartsSet.edit2LensBase.setVisibility(View.INVISIBLE);
			pind = (event.getAction() & MotionEvent.ACTION_POINTER_ID_MASK) >> MotionEvent.ACTION_POINTER_ID_SHIFT;
			int pid = event.getPointerId(pind);
			if(pid == pointerId0){
				pointerId0 = pointerId1;
				touchP0[0] = touchP1[0];
				touchP0[1] = touchP1[1];
			}
			break;
		case MotionEvent.ACTION_CANCEL:
			break;
		default:
			break;
		}
		return false;
	}
}
