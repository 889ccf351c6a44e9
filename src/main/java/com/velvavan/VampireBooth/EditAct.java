/*
 * Runs the photo-editing screen where the user pans, zooms and quarter-turns a picture inside a
 * square edit area and drags three markers (two eyes and a mouth) onto the face. The constructor
 * builds the layout through onCreate and onResume; after that, onTouch takes the touch stream, and
 * the button listeners end the screen through AppMain.editFinished or editCancelled, each calling
 * onPause first. Marker positions live in two parallel six-float arrays: currentParams holds
 * fractions of the edit square with y up, and currentDispParams holds a 320-unit square with y
 * down; convP2D and convD2P translate between them. Image placement is shared through static
 * PartsSet fields (offset, zoom, angle and three matrices), which updateImageViewPosition
 * recombines after every pan, pinch or rotation.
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
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class EditAct {
	// IMAGE_MOD = true  if image is moved
	// IMAGE_MOD = false if feature points are moved
	private boolean IMAGE_MOD = true;
	
	// Image bitmap to be shown is orgBitmap
	private Bitmap orgBitmap = null;
	// Direction of image at beginning (when input to this)
	private int orgDirection = 0;
	// Initial parameter of face
	private float[] orgParams = null;
	
	// Current parameter (Parameter can be modified in IMAGE_MOD = false)
	//  [0] ~ [1]   RightEye
	//  [2] ~ [3]   LeftEye
	//  [4] ~ [5]   Mouth
	//  [even]      X
	//  [odd]       Y
	private float[] currentParams = new float[6];
	// currentBitmap : rotated bitmap
	//     currentDirection = orgDirection + addDirection
	private int addDirection = 0;
	/**
	 * currentDirection is reduced modulo 4 at every assignment. setPhotoImage uses it to choose
	 * which bitmap side is matched to screenHeight, and it is handed back to AppMain when OK is
	 * released.
	 */
	private int currentDirection = 0;
	private int rotIte = 0;
	
	// prevDispParams / currentDispParams : Only in IMAGE_MOD = false display setting
	private float[] prevDispParams = new float[6];
	/**
	 * Both arrays use the 320-unit display square with y growing downward. prevDispParams keeps a
	 * marker's position from the moment it was grabbed, so a drag adds the finger's total travel
	 * to that start instead of summing per-event steps.
	 */
	private float[] currentDispParams = new float[6];
	
	// parent application
	private AppMain appMain =null;
	
	// Calibration Scales 
	private static float editSpaceBaseScale = 320.0f;
	
	// editImage position : Left Upper Corner of ImageView 
	private float editImageY = 0.0f;
	/**
	 * editImageX is negative when the screen is taller than wide, because the edit square is
	 * screenHeight pixels wide and centred on a narrower screen; normalizeTouchS subtracts it to
	 * bring touches into square coordinates.
	 */
	private float editImageX = 0.0f;
	
	// Feature Point Limit
	static float EyeXLimit = editSpaceBaseScale * 0.05f;
	/**
	 * Marker limits in the 320-unit square: EyeXLimit is 16 units, the minimum horizontal gap
	 * between the eyes, and TangLimit caps the ratio of vertical to horizontal eye offset at 0.18.
	 * These initialisers depend on editSpaceBaseScale being declared above them, since static
	 * fields initialise in textual order.
	 */
	static float TangLimit = 0.18f;
	/**
	 * MouMargiX (6.4 units) keeps the mouth horizontally inside the eyes; MouMargiY (16 units)
	 * keeps it below the lower eye.
	 */
	static float MouMargiX = editSpaceBaseScale * 0.02f;
	static float MouMargiY = editSpaceBaseScale * 0.05f;
	
	// Image Window Area Limit
	static float YLLimit = editSpaceBaseScale * 0.1f;
	/**
	 * Vertical marker bounds of 32 and 288 units, applied by limitall in its y-up space.
	 */
	static float YULimit = editSpaceBaseScale * 0.9f;
	/**
	 * limitall declares local X limits computed from the screen shape, which shadow this static
	 * pair.
	 */
	static float XLLimit = editSpaceBaseScale * 0.1f;
	static float XULimit = editSpaceBaseScale * 0.9f;
	
	/**
	 * Kept after setPhotoImage so convD2P, convP2D, updateLensPosition and setLensPointer change
	 * the margins and sizes of these same objects in place.
	 */
	RelativeLayout.LayoutParams layoutParamsREye = null;
	RelativeLayout.LayoutParams layoutParamsLEye = null;
	RelativeLayout.LayoutParams layoutParamsMouth = null;
	RelativeLayout.LayoutParams layoutParamsLens = null;
	
	// Dependency of matrix : currentOrgBitmap and screen
	//    Screen : editSpaceBaseScale x editSpaceBaseScale => screen_pixels x screen_pixels
	//    rotatedOrgBitmap : originalBitmapSize => bmp ---> corresponding area of Screen
	//          matrix [0-3] ratio   originalBitmapSize => bmp ---> corresponding area of Screen
	//          matrix [4-5] offset  originalBitmapSize => bmp ---> corresponding area of Screen
	private float screenBmpRatio = 1.0f;
	// Display information 
	float screenWidth;
	float screenHeight;
	int bmpWidth;
	int bmpHeight;
	private int orgBitmapWidth, orgBitmapHeight;
	/**
	 * Start as the size passed to the constructor and are swapped on every quarter turn in
	 * rotateImage90.
	 */
	private int currentBitmapWidth, currentBitmapHeight;
	
	// Lens 
	private float lensSize = 80.0f;
	/**
	 * Multiplies lensSize to give the wider lens used while the mouth marker is held.
	 */
	float lensAspect = 1.5300354f;
	private Matrix lensPointerMatrix = new Matrix();
	
	// Multi Touch
	// pointerId0
	//      Primary touch panel Id  (if number of primary touch is 1)
	//      Secondary touch panel Id (if number of primary touch is 2)
	// pointerId1
	//      Secondary touch panel Id (if number of primary touch is 2)
	// touchNumber : Primary touch number
	private int touchNumber = 0;
	/**
	 * pointerId0 follows the first finger from ACTION_DOWN and is replaced by pointerId1 if that
	 * finger lifts first. touchP0 and touchP1 hold each finger's position from the latest DOWN or
	 * MOVE, so every MOVE measures its delta against them.
	 */
	private int pointerId0;
	private float[] touchP0 = new float[2];
	private int pointerId1;
	private float[] touchP1 = new float[2];
	
	//  nTouchS[2],nTouchMS[2] : Touch Position  singleTouch MultiTouch
	private float[] nTouchS = new float[2];
	/**
	 * nTouchS is the square-space position where the current marker drag began and is not changed
	 * during the drag; nTouchMS is the latest position of that finger.
	 */
	private float[] nTouchMS = new float[2];
	//  touchedDirectionFromParts[2] : Touch position / Parts Position
	private float[] touchedDirectionFromParts = new float[2];
	//  touchingPartsIndex : touching Parts Id  (0 RightEye, 1 LeftEye, 2 Mouth)
	private int touchingPartsIndex = -1;
	
	// EditAct.onCreate() EditAct.onPause()   EditAct.onResume()
	public EditAct(AppMain appmain, int imageWidth, int imageHeight, 
			float[] params, int direction){
		// params must hold at least six floats, because onCreate copies elements 0 to 5. onCreate
		// also reads the bitmap from PartsSet.editImageBitmap, so that field must be set before
		// construction.
		this.appMain = appmain;
		
		this.currentBitmapWidth = imageWidth;
		this.currentBitmapHeight = imageHeight;
		this.orgParams = params;
		this.orgDirection = direction;
		
		PartsSet.currIntent = 16;
		onCreate();
	}
	/**
	 * Copies the face parameters element by element, so marker edits change currentParams and
	 * leave orgParams as given. The PartsSet pan and zoom are reset before onResume so each
	 * session starts with the photo unshifted and unscaled.
	 */
	private void onCreate(){
		PartsSet.currIntent = 16;
		this.orgBitmap = PartsSet.editImageBitmap;
		
		this.addDirection = 0;
		// addDirection was just zeroed, so currentDirection is orgDirection reduced modulo 4;
		// orgDirection 5 gives 1.
		this.currentDirection = (orgDirection + addDirection)%4;
Log.e("EDIT beginning with direction : ", ""+currentDirection);		
		for(int i=0;i<6;i++){
			this.currentParams[i] = this.orgParams[i];
		}
		
		this.IMAGE_MOD = true;
		
		// Display Setting
		this.appMain.setContentView(R.layout.editview);
		
		// Read after setContentView. Every later scale comes from these two values, and the code
		// treats screenHeight as the side of the square edit area.
		@SuppressWarnings("deprecation")
		Display d = this.appMain.getWindowManager().getDefaultDisplay();
		this.screenWidth = d.getWidth();
		this.screenHeight = d.getHeight();
		
		rotIte=0;
		
		PartsSet.imageOffX = 0;
		PartsSet.imageOffY = 0;
		PartsSet.imageZoom = 1.0f;
		PartsSet.rotationAngle = (float)Math.PI  * 0.5f * this.currentDirection;
		
		onResume();
	}
	/**
	 * Drops this object's and the ImageView's references to the edit bitmap before the two
	 * PartsSet calls. Both the OK and Cancel buttons run this just before handing control back to
	 * AppMain.
	 */
	private void onPause(){
		this.orgBitmap = null;
		PartsSet.editImage.setImageBitmap(null);
		PartsSet.deleteEditBitmaps();
		PartsSet.releaseEditBitmaps();
	}
	/**
	 * Order matters: alignParts looks up the buttons and the rotate views, setPhotoImage builds
	 * the matrices and the marker layout params, and setButtonFunctions attaches listeners to
	 * views found in alignParts, such as PartsSet.editRot90.
	 */
	private void onResume(){
		// Refer PartsSet.(Rotated)Image -> This.(Rotated)EditImage
		PartsSet.nextIntent=0;
		this.orgBitmap = PartsSet.editImageBitmap;	
		// Set from currentDirection so setPhotoImage builds the starting orientation into
		// imageOrgMatrix; updateImageViewPosition later overwrites the angle using addDirection
		// alone.
		PartsSet.rotationAngle = (float)Math.PI * 0.5f * this.currentDirection;
		// Create Parts
		alignParts();
		setPhotoImage();
		setButtonFunctions();
	}
	
	// alignParts() : Place all parts in screen
	private void alignParts(){
		// Declare button position array (scales are based on screensize on 320)
		float basescale = 320.0f;
		// Bars and buttons scale with screen width on a 320-unit base: on a 480-pixel-wide screen
		// baserat is 1.5, the top bar is 75 pixels high and the bottom bar 87.
		float baserat  = screenWidth/basescale;
		
		Tools.setBackgroundToRelativeLayoutVertLong(this.appMain, screenHeight, R.id.editview);
		
		Tools.setBackgroundToRelativeLayoutVertLong(
				PartsSet.commonTopbarBmp, R.drawable.header_bg, this.appMain, 50.0f*baserat, R.id.editview_topbar);
		Tools.setBackgroundToRelativeLayoutVertLong(
				PartsSet.commonBtmbarBmp, R.drawable.bar_bottom, this.appMain, 58.0f*baserat, R.id.editview_btmbar);
		
		// Set Button
		PartsSet.editOk = (Button)this.appMain.findViewById(R.id.editview_ok);
		PartsSet.editOk.setBackgroundResource(R.drawable.bt);
		PartsSet.editOk.setPadding(0, 0, 0, 0);
		PartsSet.editCancel = (Button)this.appMain.findViewById(R.id.editview_cancel);
		PartsSet.editCancel.setBackgroundResource(R.drawable.bt_back);

		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(   
				RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		lp.addRule(RelativeLayout.ALIGN_PARENT_TOP );
		lp.width = (int)screenWidth;
		lp.height = (int)(screenWidth * 50.0f/320.0);
		lp.leftMargin = 0;
		lp.topMargin = 0;
		PartsSet.editTopBar = (RelativeLayout)this.appMain.findViewById(R.id.editview_topbar);
		PartsSet.editTopBar.setLayoutParams(lp);

		lp =new RelativeLayout.LayoutParams(   
				RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM );
		lp.width = (int)screenWidth;
		lp.height = (int)(screenWidth * 58.0f/320.0);
		lp.leftMargin = 0;
		lp.bottomMargin= 0;
		PartsSet.editBottomBar = (RelativeLayout)this.appMain.findViewById(R.id.editview_btmbar);
		PartsSet.editBottomBar.setLayoutParams(lp);
		
		float wdefsize = 90.0f;
		float hw_rat = 0.52820516f;
		lp =new RelativeLayout.LayoutParams(   
				RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		lp.addRule(RelativeLayout.CENTER_HORIZONTAL );
		lp.addRule(RelativeLayout.CENTER_VERTICAL);
		// The OK button is 90 units wide and hw_rat times as high; on a 480-pixel screen that is
		// 135 by 71 pixels after truncation.
		lp.width = (int)(screenWidth * wdefsize/basescale); 
		lp.height = (int)(lp.width * hw_rat);
		PartsSet.editOk.setLayoutParams(lp);
		
		lp =new RelativeLayout.LayoutParams(   
				RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		lp.addRule(RelativeLayout.CENTER_VERTICAL );
		lp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		lp.width = (int)(screenWidth* 50.0/320.0);
		lp.height = (int)(screenWidth * 30.0/320.0);
		lp.leftMargin = (int)(screenWidth * 4.0/basescale);
		PartsSet.editCancel.setLayoutParams(lp);

		PartsSet.editTitle = (TextView)this.appMain.findViewById(R.id.editview_title);
		lp =new RelativeLayout.LayoutParams(   
				RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		lp.addRule(RelativeLayout.CENTER_HORIZONTAL);
		lp.addRule(RelativeLayout.CENTER_VERTICAL);
		PartsSet.editTitle.setLayoutParams(lp);
		PartsSet.editTitle.setText(this.appMain.getResources().getString(R.string.editview_title));
		PartsSet.editTitle.setTypeface(Typeface.SANS_SERIF, Typeface.BOLD);
		
		PartsSet.editRotBase = (RelativeLayout)this.appMain.findViewById(R.id.editview_rot90_base);
		PartsSet.editRot90 = (Button)this.appMain.findViewById(R.id.editview_rot90);
		PartsSet.editRot90.setBackgroundResource(R.drawable.bt_normal);
		PartsSet.editRot90Overlay = (ImageView)this.appMain.findViewById(R.id.editview_rot90_ovly);
		PartsSet.editRot90Overlay.setImageResource(R.drawable.icon_rotate);
		
		// The rotate base is requested as 38 by 38 in a 320-unit base against screenWidth and
		// pinned to the right of the bottom bar, with its icon requested as 24 by 24 and centred
		// inside it.
		RelativeLayout.LayoutParams lp90 = 
				PartsSet.getRLLParams(38.0f, 38.0f, 320.0f, screenWidth);
		lp90.addRule(RelativeLayout.CENTER_VERTICAL);
		lp90.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		lp90.rightMargin = (int)(0.021875f * screenWidth);
		
		PartsSet.editRotBase.setLayoutParams(lp90);
		
		RelativeLayout.LayoutParams lp90o = 
				PartsSet.getRLLParams(24.0f, 24.0f, 320.0f, screenWidth);
		
		lp90o.addRule(RelativeLayout.CENTER_HORIZONTAL);
		lp90o.addRule(RelativeLayout.CENTER_VERTICAL);
		lp90.bottomMargin = (int)(0.0375f * screenWidth);
		lp90.leftMargin = (int)(0.05f * screenWidth);
		
		PartsSet.editRot90Overlay.setLayoutParams(lp90o);
	}
	
	/**
	 * Builds the square edit area, the three marker views, the base image matrix and the lens
	 * views, then applies the current pan and zoom. Everything here scales by screenHeight rather
	 * than screenWidth, because the square is screenHeight pixels on each side.
	 */
	@SuppressLint("NewApi")
	private void setPhotoImage(){
		// Make Size Ratio as 1:1
		float basesize = 320.0f;
		float baserat = screenHeight/basesize;

		// Calculate
		//     [1] Put photo at LeftUpper corner from a position of screenCentre - screenHeight/2
		//     [2] Set size 320x320 to boxEdit
		PartsSet.editImage = (ImageView)this.appMain.findViewById(R.id.editview_img);
		PartsSet.editImage.setImageBitmap(this.orgBitmap);
		
		RelativeLayout.LayoutParams rlp = PartsSet.getRLLParams(basesize, basesize, basesize, screenHeight);
		rlp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		rlp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		// A negative left margin centres the square on a narrower screen: 480 by 800 gives -160,
		// so 160 pixels of the square lie beyond each side edge.
		rlp.leftMargin = (int)(-0.5f * (screenHeight - screenWidth));
		rlp.topMargin = 0;
		PartsSet.editImageBase = (RelativeLayout)this.appMain.findViewById(R.id.editview_img_base);
		PartsSet.editImageBase.setLayoutParams(rlp);
		
		// editImageY is always 0, and editImageX equals the left margin above (-160 for 480 by
		// 800), so normalizeTouchS uses the same origin as the layout.
		editImageY = screenHeight*0.5f - screenHeight*0.5f;
		editImageX = screenWidth*0.5f - screenHeight*0.5f;
		
		// EachPart ImageView
		float mw = 60.0f;
		float mh = 30.0f;
		float ew = 30.0f;
		float eh = 30.0f;
		
		RelativeLayout.LayoutParams rlple = PartsSet.getRLLParams(ew, eh, basesize, screenHeight);
		PartsSet.editImageLEye = (ImageView)this.appMain.findViewById(R.id.editview_img_leye);
		PartsSet.editImageLEye.setLayoutParams(rlple);
		PartsSet.editImageLEye.setImageResource(R.drawable.pointer_eye);
		
		RelativeLayout.LayoutParams rlpre = PartsSet.getRLLParams(ew, eh, basesize, screenHeight);
		PartsSet.editImageREye = (ImageView)this.appMain.findViewById(R.id.editview_img_reye);
		PartsSet.editImageREye.setLayoutParams(rlpre);
		PartsSet.editImageREye.setImageResource(R.drawable.pointer_eye);
		
		RelativeLayout.LayoutParams rlpm = PartsSet.getRLLParams(mw, mh, basesize, screenHeight);
		PartsSet.editImageMouth = (ImageView)this.appMain.findViewById(R.id.editview_img_mouth);
		PartsSet.editImageMouth.setLayoutParams(rlpm);
		PartsSet.editImageMouth.setImageResource(R.drawable.pointer_mouth);
		// These must be stored before convP2D runs below, because it writes the marker margins
		// into them.
		this.layoutParamsREye = rlpre;
		this.layoutParamsLEye = rlple;
		this.layoutParamsMouth = rlpm;

		// Convert():   currentParams ---> currentDispParams
		convP2D();		
for(int i=0;i<6;i++){	Log.e("PARAMS", ""+i+" : "+currentParams[i]);     };		
		
		int bmpw = this.orgBitmap.getWidth();
		int bmph = this.orgBitmap.getHeight();
		float rat =1.0f;
		
		// For an even direction the bitmap's height is matched to screenHeight; an odd direction
		// turns it by an odd number of quarter turns, so its width spans the square's height
		// instead. An 800 by 600 bitmap at direction 1 on an 800-pixel-high screen gives rat 1.0.
		if((currentDirection & 1)==0){
			rat = screenHeight / bmph;
		}else{
			rat = screenHeight / bmpw;
		}
		this.screenBmpRatio = rat;
		
		// Offsets that centre the scaled bitmap in the square: a 600 by 800 bitmap with rat 1 and
		// screenHeight 800 gives offx 100 and offy 0.
		float offx = 0.5f*screenHeight - 0.5f*rat*bmpw;
		float offy = 0.5f*screenHeight - 0.5f*rat*bmph;
		PartsSet.imageOrgW = bmpw * rat;
		PartsSet.imageOrgH = bmph * rat;
		PartsSet.imageOrgOffX = offx;
		PartsSet.imageOrgOffY = offy;
		PartsSet.imageOrgCenterX = 0.5f * screenHeight;
		PartsSet.imageOrgCenterY = 0.5f * screenHeight;

Log.e("EDIT", "currentdirection rotangle : "+currentDirection+" "+PartsSet.rotationAngle );		
		float sn = (float)Math.sin(PartsSet.rotationAngle);
		float cs = (float)Math.cos(PartsSet.rotationAngle);
		float tx0 = PartsSet.imageOrgCenterX;
		float ty0 = PartsSet.imageOrgCenterY;
		// With x' = a·x + b·y + tx and y' = c·x + d·y + ty, this translation keeps the square
		// centre fixed under the unscaled rotation: at PI/2 with centre 400 it gives tx 0 and ty
		// 800, and (400, 400) maps to (0 + 400 + 0, -400 + 0 + 800) = (400, 400). The translation
		// is taken before sn and cs are multiplied by rat.
		float tx = - tx0 * cs + (-ty0) * sn + tx0;
		float ty = - tx0 * (-sn)+ (-ty0)*cs + ty0;
		sn = sn * rat;
		cs = cs * rat;
		float a = cs, b = sn, c = -sn, d = cs;
		
		PartsSet.imageOrgMatrix = new Matrix();
		PartsSet.setMatrix(PartsSet.imageOrgMatrix, a, b, c, d, tx, ty); 
		// Both start as new identity matrices and are filled by updateImageViewPosition at the end
		// of this method, before any touch reads them.
		PartsSet.imageAddMatrix = new Matrix();
		PartsSet.imageCurrMatrix = new Matrix();
		
		// Set Lens image initial position
		PartsSet.editLensBase = (RelativeLayout)this.appMain.findViewById(R.id.editview_img_lensbase);
		PartsSet.editLensImage = (LensView)this.appMain.findViewById(R.id.editview_img_lens_img);
		PartsSet.editLensCol = (ImageView)this.appMain.findViewById(R.id.editview_img_lens_col);
		PartsSet.editLensPointer = (ImageView)this.appMain.findViewById(R.id.editview_img_lens_pointer);

		// Set LayerType if method exists
		boolean methodExists = false;
		Class[] argumentType = {int.class, Paint.class};
		try {
			LensView.class.getMethod("setLayerType",argumentType );
			methodExists = true;
		} catch (Exception e) {
			e.printStackTrace();
		}
		if(methodExists == true){
			PartsSet.editLensImage.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
		}
		
		float lenssize = this.lensSize;
		this.layoutParamsLens =new RelativeLayout.LayoutParams(   
				RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		// The lens starts as an 80-unit square (200 pixels when screenHeight is 800) and stays
		// hidden until a marker is grabbed; setLensPointer resizes it for each marker.
		this.layoutParamsLens.width = (int)(lenssize * baserat); 
		this.layoutParamsLens.height = this.layoutParamsLens.width;
		this.layoutParamsLens.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		this.layoutParamsLens.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		PartsSet.editLensBase.setLayoutParams(this.layoutParamsLens);
		
		PartsSet.editLensCol.setImageResource(R.drawable.loupe_eye);
		PartsSet.editLensImage.setImageBitmap(this.orgBitmap);
		PartsSet.editLensBase.setVisibility(View.INVISIBLE);
		
		// Runs last so imageCurrMatrix is built from the base matrix created above before the view
		// is shown.
		updateImageViewPosition();
	}
	
	// D:Display   P:Parameter    S:Screen    C:Convert
	// ConvertD2P() : Convert Display to Parameter
	// ConvertP2D() : Convert Parameter to Display
	
	
	private void limitPosition(){
		// Chooses limits by the marker being dragged: a held eye moves the other eye to respect it
		// and then fits the mouth, while a held mouth pushes the eyes. With no marker held (index
		// -1) nothing is limited.
		int tpi = this.touchingPartsIndex;
		if(tpi==0){
			limit2to1();
			limit3to12();
		}else if(tpi==1){
			limit1to2();
			limit3to12();
		}else if(tpi==2){
			limit12to3();
		}
	}
	/**
	 * Clamps all three markers into the visible part of the square while keeping eye and mouth
	 * spacing. It flips y so that larger values are higher on screen (y-up = 320 - display y),
	 * which is why my < YLLimit means the mouth is too low.
	 */
	private void limitall(){
		// Same basescale for position calculation and limit()
		float basescale = 320.0f;
		// Horizontal bounds follow the part of the square the screen shows, inset by 4% of the
		// square: for 480 by 800 the visible strip is 192 units starting at 64, giving XLLimit
		// 76.8 and XULimit 243.2.
		float XLLimit = 0.5f * editSpaceBaseScale * 
				(1.0f-screenWidth/screenHeight)+ 0.04f * editSpaceBaseScale;
		float XULimit = editSpaceBaseScale - 0.5f * editSpaceBaseScale * 
				(1.0f-screenWidth/screenHeight)- 0.04f * editSpaceBaseScale;
		
		
		float rex = currentDispParams[0];
		float rey = basescale - currentDispParams[1];
		float lex = currentDispParams[2];
		float ley = basescale - currentDispParams[3];
		float mx = currentDispParams[4];
		float my = basescale - currentDispParams[5];
		
		// Pushing the left eye in from the left edge also moves the right eye to at least
		// EyeXLimit (16) and the mouth to at least MouMargiX (6.4) to its right.
		if(lex < XLLimit){
			float dx = XLLimit-lex;
			lex=lex+dx;
			if(rex<lex+EyeXLimit){
				rex =lex+EyeXLimit;
			}
			if(mx<lex+MouMargiX){
				mx =lex+MouMargiX;
			}
		}
		if(rex>XULimit){
			float dx = XULimit-rex;
			rex=rex+dx;
			if(lex>rex-EyeXLimit){
				lex =rex-EyeXLimit;
			}
			if(mx>rex-MouMargiX){
				mx =rex-MouMargiX;
			}
		}
		// A mouth below YLLimit is raised, and each eye is raised to stay MouMargiY above it; both
		// eyes are then capped at YULimit, which takes priority over that gap.
		if(my < YLLimit){
			float dy = YLLimit-my;
			my=my+dy;
			if(ley<my+MouMargiY){
				ley =my+MouMargiY;
			}
			if(rey<my+MouMargiY){
				rey =my+MouMargiY;
			}
			if(ley>YULimit){
				ley = YULimit;
			}
			if(rey>YULimit){
				rey = YULimit;
			}
		}
		// An eye above YULimit is lowered to it, and the mouth is lowered to stay MouMargiY below
		// the lower of the two eyes.
		if(rey>YULimit){
			float dy = YULimit-rey;
			rey=rey+dy;
			float nearY = rey <= ley ? rey : ley;
			if(my>nearY-MouMargiY){
				my =nearY-MouMargiY;
			}
		}
		if(ley>YULimit){
			float dy = YULimit-ley;
			ley=ley+dy;
			float nearY = rey <= ley ? rey : ley;
			if(my>nearY-MouMargiY){
				my =nearY-MouMargiY;
			}
		}
		currentDispParams[0] = rex;
		currentDispParams[1] =basescale - rey;
		currentDispParams[2] = lex;
		currentDispParams[3] =basescale - ley;
		currentDispParams[4] = mx;
		currentDispParams[5] =basescale - my;
	}
	/**
	 * Runs while the right eye (index 0) is held: the left eye is moved to lie at least EyeXLimit
	 * left of it, and the slope ty/tx between them is kept within ±TangLimit, before limitall
	 * applies the screen bounds. In y-up units, rex 200, rey 150, lex 190, ley 170 gives tx -10,
	 * so lex becomes 184 and tx -16; the slope 20/-16 is below -0.18, so ley becomes 150 + 0.18·16
	 * = 152.88.
	 */
	@SuppressWarnings("unused")
	private void limit2to1(){
		// Same basescale for position calculation and limit()
		float basescale = 320.0f;
		float rex = currentDispParams[0];
		float rey = basescale - currentDispParams[1];
		float lex = currentDispParams[2];
		float ley = basescale - currentDispParams[3];
		float tx,ty;
		float tang;
		tx = lex-rex;
		ty = ley-rey;
		if(tx > -EyeXLimit){
			lex = rex - EyeXLimit;
			tx = lex-rex;
		}
		// The gap step above guarantees tx ≤ -EyeXLimit, so this division has a nonzero
		// denominator.
		tang = ty/tx;
		if(tang < -TangLimit){
			ley = rey - TangLimit * tx;
			ty = ley - rey;
		}else if(tang > TangLimit){
			ley = rey + TangLimit * tx;
			ty = ley - rey;
		}
		
		currentDispParams[2] = lex;
		currentDispParams[3] =basescale - ley;
		limitall();
	}
	/**
	 * Mirror of limit2to1 for a held left eye: the right eye is set at least EyeXLimit to its
	 * right and its height is clamped so (rey - ley)/(rex - lex) stays within ±TangLimit. Because
	 * tx is forced to at least 16 first, the division never sees zero.
	 */
	@SuppressWarnings("unused")
	private void limit1to2(){
		// Same basescale for position calculation and limit()
		float basescale = 320.0f;
		float rex = currentDispParams[0];
		float rey = basescale - currentDispParams[1];
		float lex = currentDispParams[2];
		float ley = basescale - currentDispParams[3];
		float tx,ty;
		float tang;
		tx = rex-lex;
		ty = rey-ley;
		if(tx < EyeXLimit){
			rex = lex + EyeXLimit;
			tx = rex-lex;
		}
		tang = ty/tx;
		if(tang < -TangLimit){
			rey = ley - TangLimit * tx;
			ty = rey - ley;
		}else if(tang > TangLimit){
			rey = ley + TangLimit * tx;
			ty = rey - ley;
		}
		currentDispParams[0] = rex;
		currentDispParams[1] =basescale - rey;
		limitall();
	}
	/**
	 * Keeps the mouth between the eyes horizontally and at least MouMargiY below the lower eye,
	 * moving only the mouth. It does not call limitall itself; limitPosition runs it after the eye
	 * limits have already applied the screen bounds.
	 */
	private void limit3to12(){
		// Same basescale for position calculation and limit()
		float basescale = 320.0f;
		float rex = currentDispParams[0];
		float rey = basescale - currentDispParams[1];
		float lex = currentDispParams[2];
		float ley = basescale - currentDispParams[3];
		float mx = currentDispParams[4];
		float my = basescale - currentDispParams[5];
		
		if(mx<lex+MouMargiX){
			mx =lex+MouMargiX;
		}else if(mx>rex-MouMargiX){
			mx =rex-MouMargiX;
		}
		// rey is reused to hold the lower of the two eye heights; the eye entries are not written
		// back, so this only affects the mouth check.
		rey = rey <= ley ? rey : ley;
		if(my>rey-MouMargiY){
			my =rey-MouMargiY;
		}
		currentDispParams[4] = mx;
		currentDispParams[5] =basescale - my;
	}
	/**
	 * Runs while the mouth is held and moves the eyes instead: each eye is pushed out to at least
	 * MouMargiX beyond the mouth's x, and both eyes are raised by the same amount until the lower
	 * one is MouMargiY above the mouth, which keeps their tilt. Mouth at y 100 with eyes at 110
	 * and 120 gives dy 6, so the eyes move to 116 and 126. limitall then applies the screen
	 * bounds.
	 */
	private void limit12to3(){
		// Same basescale for position calculation and limit()
		float basescale = 320.0f;
		float rex = currentDispParams[0];
		float rey = basescale - currentDispParams[1];
		float lex = currentDispParams[2];
		float ley = basescale - currentDispParams[3];
		float mx = currentDispParams[4];
		float my = basescale - currentDispParams[5];

		if(lex>mx - MouMargiX){
			float dx = (mx - MouMargiX) - lex;
			lex=lex+dx;
		}
		if(rex<mx+MouMargiX){
			float dx = (mx+MouMargiX)-rex;
			rex=rex+dx;
		}
		float nearY = rey <= ley ? rey : ley;
		if(nearY<my+MouMargiY){
			float dy = (my + MouMargiY)- nearY;
			ley=ley+dy;
			rey=rey+dy;
		}
		currentDispParams[0] = rex;
		currentDispParams[1] =basescale - rey;
		currentDispParams[2] = lex;
		currentDispParams[3] =basescale - ley;

		limitall();
		
	}
	/**
	 * Applies the drag limits, moves the marker views to their display positions, then turns those
	 * positions back into currentParams, the inverse of convP2D. It runs on each grab and drag
	 * step, so currentParams stays in step with what is shown.
	 */
	private void convD2P(){
		limitPosition();
		float basesize = 320.0f;
		float scalerat = basesize/screenHeight;
		float baserat = 1/scalerat;
		
		float mw = 60.0f;
		float mh = 30.0f;
		float ew = 30.0f;
		float eh = 30.0f;
		
		// Each marker view is centred on its point: the margin is the point minus half the view
		// size in 320 units, scaled to pixels. An eye at x 80 with screenHeight 640 gives (80 -
		// 15) × 2 = 130.
		this.layoutParamsREye.leftMargin =(int)((currentDispParams[0] - 0.5f * ew)*baserat);
		this.layoutParamsREye.topMargin = (int)((currentDispParams[1] - 0.5f * eh)*baserat);
		PartsSet.editImageREye.setLayoutParams(this.layoutParamsREye);
		
		this.layoutParamsLEye.leftMargin = (int)((currentDispParams[2] - 0.5f * ew)*baserat);
		this.layoutParamsLEye.topMargin = (int)((currentDispParams[3] - 0.5f * eh)*baserat);
		PartsSet.editImageLEye.setLayoutParams(this.layoutParamsLEye);
		
		this.layoutParamsMouth.leftMargin = (int)((currentDispParams[4] - 0.5f * mw)* baserat);
		this.layoutParamsMouth.topMargin = (int)((currentDispParams[5] - 0.5f * mh) * baserat);
		PartsSet.editImageMouth.setLayoutParams(this.layoutParamsMouth);		

		{
			int pind =0;
			int dind =0;
			for(int p=0;p<3;p++){
				float x = currentDispParams[dind++];
				float y = currentDispParams[dind++];
				y = basesize - y;
				x = x / basesize;
				y = y / basesize;
				// When markers are tied to the panned and zoomed image, the pan (as a fraction of
				// screenHeight) and the zoom are undone about the square centre. With zoom 2 and
				// no pan, display x 240 is 0.75; minus 0.5 gives 0.25, divided by 2 gives 0.125,
				// plus 0.5 gives 0.625. The y pan enters with the opposite sign because y was
				// flipped to point up.
				if(this.IMAGE_MOD==false){
					x = x - (0.5f + PartsSet.imageOffX / screenHeight);
					y = y - (0.5f - PartsSet.imageOffY / screenHeight);
					x = x / PartsSet.imageZoom;
					y = y / PartsSet.imageZoom;
					x = x + 0.5f;
					y = y + 0.5f;
				}
				currentParams[pind++] = x;
				currentParams[pind++] = y;
			}
		}
		
	}
	/**
	 * Turns currentParams (fractions of the square, y up) into currentDispParams (320 units, y
	 * down) and moves the marker views there. With IMAGE_MOD true, parameter (0.25, 0.4) becomes
	 * (80, 128) and then (80, 192) after the flip.
	 */
	private void convP2D(){
		float basesize = 320.0f;
		float scalerat = basesize/screenHeight;
		float baserat = 1/scalerat;
		
		{
			int pind =0;
			int dind =0;
			for(int p=0;p<3;p++){
				float x = currentParams[pind++];
				float y = currentParams[pind++];
				// Applies the zoom about the square centre and then the pan, reversing the steps
				// in convD2P; zoom 2 sends 0.625 back to 0.75.
				if(this.IMAGE_MOD==false){
					x = x - 0.5f;
					y = y - 0.5f;
					x = x * PartsSet.imageZoom;
					y = y * PartsSet.imageZoom;
					x = x + (0.5f + PartsSet.imageOffX / screenHeight);
					y = y + (0.5f - PartsSet.imageOffY / screenHeight);
				}
				x = x * basesize;
				y = y * basesize;
				y = basesize - y;
				currentDispParams[dind++]= x;
				currentDispParams[dind++]= y;
			}
		}

		float mw = 60.0f;
		float mh = 30.0f;
		float ew = 30.0f;
		float eh = 30.0f;
		
		this.layoutParamsREye.leftMargin =(int)((currentDispParams[0] - 0.5f * ew)*baserat);
		this.layoutParamsREye.topMargin = (int)((currentDispParams[1] - 0.5f * eh)*baserat);
		PartsSet.editImageREye.setLayoutParams(this.layoutParamsREye);
		
		this.layoutParamsLEye.leftMargin = (int)((currentDispParams[2] - 0.5f * ew)*baserat);
		this.layoutParamsLEye.topMargin = (int)((currentDispParams[3] - 0.5f * eh)*baserat);
		PartsSet.editImageLEye.setLayoutParams(this.layoutParamsLEye);
		
		this.layoutParamsMouth.leftMargin = (int)((currentDispParams[4] - 0.5f * mw)* baserat);
		this.layoutParamsMouth.topMargin = (int)((currentDispParams[5] - 0.5f * mh) * baserat);
		PartsSet.editImageMouth.setLayoutParams(this.layoutParamsMouth);		
		
	}
	
	/**
	 * Places the lens 55 units above the held point, centred on it horizontally. With screenHeight
	 * 800 (baserat 2.5), a 200-pixel lens and point (160, 120), leftMargin is 400 - 100 = 300 and
	 * topMargin 162 - 100 = 62.
	 */
	private void updateLensPosition(float cdpx, float cdpy){
		float basescale = 320.0f;
		float baserat = screenHeight / basescale;
		float dist = 55.0f;
		float thumbx = cdpx;
		float thumby = cdpy;
		float pox = thumbx;
		float poy = thumby - dist;
		pox = pox * baserat;
		poy = poy * baserat;
		this.layoutParamsLens.leftMargin =(int)pox - this.layoutParamsLens.width/2;
		this.layoutParamsLens.topMargin = (int)poy - this.layoutParamsLens.height/2;
		
		float lensw,lensh;
		// The centring size must match what setLensPointer gave the lens: square for an eye,
		// lensAspect times wider for the mouth.
		if(touchingPartsIndex<2){
			lensw = lensSize;
			lensh = lensSize;
		}else{
			lensw = lensSize * this.lensAspect;
			lensh = lensSize;
		}
		
		// Get Matrix of LensImageView 
		// [Lens ImageView](a,b,c,d,tx,ty)
		// (gx,gy) = [(sx,sy) * (a,b,c,d) + (tx,ty)] * rate
		// gx = (sx * a + tx) / rate        gy = (sx * b + ty) / rate
		//  a b 0   sx sy 1
		//  c d 0    1 1 1
		//  -(sx * a + tx) (cx, cy)
		//     -(sy * d + ty)
		float lenszoom = 1.0f;
		float a,b,c,d;
		float tx,ty;
		a = d = lenszoom;
		b = c = 0.0f;
		// Shift in pixels that brings the held point to the lens centre: point (160, 120), an
		// 80-unit lens and baserat 2.5 give tx -300 and ty -200. The shift is passed with
		// imageCurrMatrix to PartsSet.multMatrix to form the lens image matrix.
		tx =-(cdpx * lenszoom - 0.5f * lensw) * baserat;
		ty =-(cdpy * lenszoom - 0.5f * lensh) * baserat; 
		
		Matrix lensmodmat = new Matrix();
		Matrix lensmat = new Matrix();
		PartsSet.setMatrix(lensmodmat, a, b, c, d, tx, ty);
		PartsSet.multMatrix(lensmat, lensmodmat, PartsSet.imageCurrMatrix);
		PartsSet.editLensImage.setImageMatrix(lensmat);
		
		
		
	}
	/**
	 * Picks the lens frame and pointer drawables for the held marker, resizes the lens, and builds
	 * a scale-and-shift matrix that draws the pointer 30 units square (60 by 30 for the mouth) in
	 * the middle of the lens; with no marker held it returns at once. For an eye with baserat 2.5
	 * and a 60-pixel pointer bitmap, ratw is 75/60 = 1.25 and tx is (200 - 75)/2 = 62.5.
	 */
	private void setLensPointer(){
		float basescale = 320.0f;
		float baserat = screenHeight / basescale;
		float dstsize = 30.0f;

		int lensid, rid;
		float lensw,lensh,dstsizew,dstsizeh;
		
		if(touchingPartsIndex>=0&&touchingPartsIndex<=1){
			lensid=R.drawable.loupe_eye;
			rid=R.drawable.pointer_eye;
			lensw = this.lensSize;
			lensh = this.lensSize;
			dstsizew = dstsize;
			dstsizeh = dstsize;
		}else if(touchingPartsIndex==2){
			lensid= R.drawable.loupe_mouth;
			rid=R.drawable.pointer_mouth;
			lensw = this.lensSize * this.lensAspect;
			lensh = this.lensSize;
			dstsizew = dstsize * 2.0f;
			dstsizeh = dstsize;
		}else{
			return;
		}
		// Setting Size and Content
		this.layoutParamsLens.width = (int)(lensw * baserat);
		this.layoutParamsLens.height = (int)(lensh * baserat);
		PartsSet.editLensCol.setImageResource(lensid);
		
		float zoom = 1.0f;
		
		// The resource is decoded only to learn its pixel size, so the scale can map that size
		// onto the wanted on-screen size.
		Bitmap bmp = BitmapFactory.decodeResource(this.appMain.getResources(), rid);
		int bmpw = bmp.getWidth();
		int bmph = bmp.getHeight();
		dstsizew = dstsizew * zoom;
		dstsizeh = dstsizeh * zoom;
		float ratw = (dstsizew * baserat) / bmpw; 
		float rath = (dstsizeh * baserat) / bmph;
		
		float a,b,c,d,tx,ty;
		a = ratw;
		b = c = 0.0f;
		d = rath;
		tx = (lensw * baserat) * 0.5f - (dstsizew * baserat) * 0.5f;
		ty = (lensh * baserat) * 0.5f - (dstsizeh * baserat) * 0.5f;
		
		PartsSet.setMatrix(this.lensPointerMatrix, a, b, c, d, tx, ty);
		PartsSet.editLensPointer.setImageMatrix(this.lensPointerMatrix);
		PartsSet.editLensPointer.setImageResource(rid);
		
	}
	
	/**
	 * Rebuilds the image transform from the shared pan, zoom and added quarter turns: a
	 * rotate-and-zoom about the square centre, shifted by the pan, goes into imageAddMatrix and is
	 * combined with the fixed imageOrgMatrix into imageCurrMatrix for the view. Called after every
	 * pan, pinch and rotate press.
	 */
	private void updateImageViewPosition(){
		// Image Ratio -> screen (orgBitmap screen) is updated at setPhotoImage
		
		currentDirection = (orgDirection + this.addDirection)%4;
		// The angle comes only from addDirection, because imageOrgMatrix already carries the
		// starting direction; this also overwrites any angle set by the pinch handler.
		PartsSet.rotationAngle = (float)Math.PI  * 0.5f * this.addDirection;
		
		// Modify Image Size (Size Up -> screen)
		float sn = (float)Math.sin(PartsSet.rotationAngle);
		float cs = (float)Math.cos(PartsSet.rotationAngle);
		float offx = PartsSet.imageOffX;
		float offy = PartsSet.imageOffY;
		sn  = sn * PartsSet.imageZoom;
		cs  = cs * PartsSet.imageZoom;

		float a,b,c,d,tx,ty;
		a = cs; b= sn; c =-sn; d= cs;
		float tx0 = PartsSet.imageOrgCenterX;
		float ty0 = PartsSet.imageOrgCenterY;
		// Here sn and cs already include the zoom, so under x' = a·x + b·y + tx the centre maps to
		// itself plus the pan. At angle 0, zoom 2 and centre 400, tx = -800 + 400 + imageOffX, and
		// 2·400 + tx = 400 + imageOffX.
		tx = -tx0 * cs + (-ty0) * sn + tx0 + PartsSet.imageOffX;
		ty = -tx0 * (-sn)+ (-ty0) * cs + ty0 + PartsSet.imageOffY;
		
		PartsSet.setMatrix(PartsSet.imageAddMatrix, a, b, c, d, tx, ty);
		PartsSet.multMatrix(PartsSet.imageCurrMatrix, 
				PartsSet.imageAddMatrix, PartsSet.imageOrgMatrix);
		PartsSet.editImage.setImageMatrix(PartsSet.imageCurrMatrix);
		
		// Markers tied to the image must follow it, so their display positions are recomputed from
		// currentParams with the new pan and zoom.
		if(this.IMAGE_MOD==false){
			convP2D();
		}

	}
	
	private void setButtonFunctions(){
		PartsSet.editOk = (Button)this.appMain.findViewById(R.id.editview_ok);
		// OK acts on ACTION_UP: the added matrix is read into nine floats before onPause, then
		// passed to AppMain.editFinished with the parameters, the bitmap-to-screen ratio, the
		// screen size and the final direction. Returning false leaves the event unconsumed for the
		// button's own handling.
		PartsSet.editOk.setOnTouchListener(new View.OnTouchListener(){
			public boolean onTouch(View v ,MotionEvent event){
				int action = event.getAction();
				if(action==MotionEvent.ACTION_DOWN){
					PartsSet.editOk.setBackgroundResource(R.drawable.bt_red_on);
					PartsSet.editOk.setPadding(0, 0, 0, 0);
				}else if(action == MotionEvent.ACTION_UP){
					PartsSet.editOk.setBackgroundResource(R.drawable.bt);
					PartsSet.editOk.setPadding(0, 0, 0, 0);
					float[] rtnarray = new float[9];
					PartsSet.imageAddMatrix.getValues(rtnarray);
					onPause();
					appMain.editFinished(currentParams, rtnarray, screenBmpRatio, 
							screenWidth, screenHeight, currentDirection);
				}else if(action==MotionEvent.ACTION_CANCEL){
					PartsSet.editOk.setBackgroundResource(R.drawable.bt);
					PartsSet.editOk.setPadding(0, 0, 0, 0);
				}
				return false;
			}
		});
		
		PartsSet.editCancel = (Button)this.appMain.findViewById(R.id.editview_cancel);
		PartsSet.editCancel.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v){
				// nextIntent goes from the 0 set in onResume to 1 before onPause and the hand-back
				// to AppMain.
				PartsSet.nextIntent=1;
				onPause();
				appMain.editCancelled();
			}
		});
		// The rotate icon is dimmed to alpha 64 while pressed and restored on release or cancel;
		// only a release turns the image.
		PartsSet.editRot90.setOnTouchListener(new View.OnTouchListener(){
			public boolean onTouch(View v ,MotionEvent event){
				int action = event.getAction();
				if(action==MotionEvent.ACTION_DOWN){
					PartsSet.editRot90Overlay.setAlpha(64);
				}else if(MotionEvent.ACTION_CANCEL==action){
					PartsSet.editRot90Overlay.setAlpha(255);
				}else if(MotionEvent.ACTION_UP==action){
					PartsSet.editRot90Overlay.setAlpha(255);
					rotateImage90();
				}
				return false;
			}
		});
	}
	/**
	 * Each press moves addDirection through 0, 3, 2, 1, 0, so after one press the added angle in
	 * updateImageViewPosition is 3·PI/2, and the stored width and height swap. With orgDirection
	 * 1, one press gives currentDirection (1 + 3) % 4 = 0.
	 */
	private void rotateImage90(){
		int nw = this.currentBitmapHeight;
		int nh = this.currentBitmapWidth;
		this.currentBitmapWidth = nw;
		this.currentBitmapHeight = nh;
		this.addDirection = (this.addDirection+3)%4;
		this.currentDirection = (orgDirection + this.addDirection)%4;
		updateImageViewPosition();
	}
	
	/**
	 * Maps a touch in pixels to the 320-unit square: on a 480 by 800 screen the offset is -160 and
	 * the scale 0.4, so x 240 maps to (240 + 160) × 0.4 = 160, the centre of the square.
	 */
	private void normalizeTouchS(float[] touchp, float[] ntouchp){
		// ntouch[0-1]:   touchP  =>  normalized touchpoint
		float basescale = 320.0f;
		float xoff = this.editImageX;
		float yoff = this.editImageY;
		float rat = basescale/screenHeight;
		ntouchp[0] = (touchp[0] - xoff)* rat;
		ntouchp[1] = (touchp[1] - yoff)* rat;
	}
	
	
	/**
	 * Tests the markers in the order right eye, left eye, mouth, each with a box of half-size 35
	 * by 35 units (50 by 35 for the mouth), and returns the first index hit or -1. On a hit it
	 * saves that marker's position into prevDispParams as the drag start and stores the touch
	 * offset from the marker.
	 */
	private int detectPartsTouchS(float[] ntouch){
		int rtn=-1;
		float rx,ry,dx,dy;
		int pind =0;
		
		for(int i=0;i<3;i++){
			float dix = currentDispParams[pind++];
			float diy = currentDispParams[pind++];
			dx = dix - ntouch[0];
			dy = diy - ntouch[1];
			if(i<2){
				rx = 35.0f;
				ry = 35.0f;
			}else{
				rx = 50.0f;
				ry = 35.0f;
			}
			float adx = dx >= 0.0f ? dx: -dx;
			float ady = dy >= 0.0f ? dy: -dy;
			if(adx< rx && ady < ry){
				rtn=i;
				prevDispParams[i * 2 + 0] = currentDispParams[i * 2 + 0];
				prevDispParams[i * 2 + 1] = currentDispParams[i * 2 + 1];
				touchedDirectionFromParts[0] = -dx;
				touchedDirectionFromParts[1] = -dy; 
				break;
			}
		}
		
		return rtn;
	}
	

	/**
	 * One finger on a marker drags that marker, one finger elsewhere pans the image, and two
	 * fingers pan and pinch-zoom it. The method always returns false.
	 */
	public boolean onTouch(MotionEvent event) {
		
		int action = event.getAction();
		int count = event.getPointerCount();
		
		// Masking the action lets ACTION_POINTER_DOWN and ACTION_POINTER_UP match whatever pointer
		// index is packed into the value.
		switch(action & MotionEvent.ACTION_MASK){
		case MotionEvent.ACTION_DOWN:{
			pointerId0 = event.getPointerId(0);
			touchP0[0] = event.getX(0);
			touchP0[1] = event.getY(0);
			normalizeTouchS(touchP0, nTouchS);
			// A grab sets up the lens for that marker and runs convD2P once, so the limits apply
			// before the finger moves.
			int dtrtn = detectPartsTouchS(nTouchS);
			touchingPartsIndex =  dtrtn;
			if(touchingPartsIndex>=0&&touchingPartsIndex<=2){
				this.setLensPointer();
				int tpindex = touchingPartsIndex * 2 + 0;
				float cdpx = currentDispParams[tpindex];
				tpindex=tpindex+1;
				float cdpy = currentDispParams[tpindex];
				this.updateLensPosition(cdpx,cdpy);
				convD2P();
				PartsSet.editLensBase.setVisibility(View.VISIBLE);
			}else{
				PartsSet.editLensBase.setVisibility(View.INVISIBLE);
			}
			break;
		}	
		case MotionEvent.ACTION_UP:{
			touchingPartsIndex = -1;
			PartsSet.editLensBase.setVisibility(View.INVISIBLE);
			break;
		}
		case MotionEvent.ACTION_MOVE:{
			int pindex0,pindex1;
			float[] touchCP0 = new float[2];
			float[] touchCP1 = new float[2];
			float[] mov = new float[2];

			
			// Store touched positions of the tracked pointers
			pindex0 = event.findPointerIndex(pointerId0);
			if(pindex0>=0 && pindex0<count){
				touchCP0[0] = event.getX(pindex0);
				touchCP0[1] = event.getY(pindex0);
			}

			if(count>=2){
				pindex1 = event.findPointerIndex(pointerId1);
				if(pindex1>=0 && pindex1<count){
					touchCP1[0] = event.getX(pindex1);
					touchCP1[1] = event.getY(pindex1);
				}
				
			}

			
			// Movement is applied only when the pointer count equals the count stored at the
			// previous MOVE; the first MOVE after a finger is added or removed just records
			// positions, so the changed finger set causes no jump.
			if(count == touchNumber){
				if(count==1){
					if(touchingPartsIndex < 0){
						// Moving Background with 1 Touch
						PartsSet.editLensBase.setVisibility(View.INVISIBLE);
						PartsSet.moveValueAtMoveS(touchP0, touchCP0, mov);
						PartsSet.imageOffX = PartsSet.imageOffX + mov[0]; 
						PartsSet.imageOffY = PartsSet.imageOffY + mov[1]; 
						updateImageViewPosition();
						
					}else{
						// Moving FeaturePoint: move lens and update parameters
						
						// Calculate new TouchPosition
						PartsSet.editLensBase.setVisibility(View.VISIBLE);
						float rapid = 1.0f;
						normalizeTouchS(touchCP0, nTouchMS);
						int tpindex = touchingPartsIndex * 2 + 0;
						
						// The marker's new position is its grab position plus the finger's total
						// travel since ACTION_DOWN: grabbed at 100 with the touch at 98, a finger
						// at 110 puts it at 112.
						float cdpx = this.currentDispParams[tpindex] = 
									prevDispParams[tpindex] 
											+ (nTouchMS[0] - nTouchS[0]) * rapid;
						tpindex=tpindex+1;		
						float cdpy = this.currentDispParams[tpindex] = 
									prevDispParams[tpindex] 
											+ (nTouchMS[1] - nTouchS[1]) * rapid;
						updateLensPosition(cdpx,cdpy);
						convD2P();						
					}
				}else if(count==2){
					touchingPartsIndex = -1;
					PartsSet.editLensBase.setVisibility(View.INVISIBLE);
					
					// Pan and zoom come from the old and new positions of both fingers through
					// PartsSet helpers, and the zoom factor multiplies the running zoom. rot stays
					// 0, and updateImageViewPosition recomputes the angle from addDirection, so
					// pinching never rotates the image.
					PartsSet.moveValueAtMoveD(touchP0, touchP1, touchCP0, touchCP1, mov);
					float zo=PartsSet.zoomValueAtMove(touchP0, touchP1, touchCP0, touchCP1);
					float rot=0.0f;
					PartsSet.imageOffX = PartsSet.imageOffX + mov[0]; 
					PartsSet.imageOffY  = PartsSet.imageOffY + mov[1]; 
					PartsSet.imageZoom = PartsSet.imageZoom * zo;
					
					PartsSet.rotationAngle = PartsSet.rotationAngle + rot;
					updateImageViewPosition();
				}
			}
			// Stored on every MOVE so the next event measures its delta from here and can compare
			// pointer counts.
			touchNumber = count;
			touchP0[0] = touchCP0[0];
			touchP0[1] = touchCP0[1];
			if(count>=2){
				touchP1[0] = touchCP1[0];
				touchP1[1] = touchCP1[1];
			}
			break;
		}
		case MotionEvent.ACTION_POINTER_DOWN:{
			touchingPartsIndex = -1;
			PartsSet.editLensBase.setVisibility(View.INVISIBLE);
			// The index of the finger going down comes from the action bits; its id becomes
			// pointerId1 and its position the starting touchP1.
			int pind = (event.getAction() & MotionEvent.ACTION_POINTER_ID_MASK)
					>> MotionEvent.ACTION_POINTER_ID_SHIFT;
			if(pind>=0 && pind<count){
				int pid = event.getPointerId(pind);
				pointerId1 = pid;
				
				touchP1[0] = event.getX(pind);
				touchP1[1] = event.getY(pind);
			}
			break;
		}
		case MotionEvent.ACTION_POINTER_UP:{
			touchingPartsIndex = -1;
			PartsSet.editLensBase.setVisibility(View.INVISIBLE);
			int pind = (event.getAction() & MotionEvent.ACTION_POINTER_ID_MASK)
					>> MotionEvent.ACTION_POINTER_ID_SHIFT;
			int pid = event.getPointerId(pind);
			// If the primary finger lifts, the second finger becomes primary with its last known
			// position, so a following one-finger pan continues from where that finger is instead
			// of jumping.
			if(pid == pointerId0){
				pointerId0 = pointerId1;
				touchP0[0] = touchP1[0];
				touchP0[1] = touchP1[1];
			}
			break;
		}
		
		}
		return false;
	}

}
