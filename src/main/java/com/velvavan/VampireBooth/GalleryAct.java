/*
 * Builds a gallery screen that shows saved face thumbnails in a four-column scrolling grid,
 * loading them one at a time. initGalleryProc starts a worker thread for the next index, the
 * thread posts the bitmap back through mHandler, and addThumbToGallery places it, advances
 * loadingCurrentIndex and calls initGalleryProc again. After the thumbnails it appends empty
 * frames to fill the last row, then, if edit mode is on, overlays X buttons. Index 0 gets a layout
 * that is never added to the grid and never gets an X button. Views are kept in arrays indexed
 * like the faces, so releaseThumbs and removeXbuttons can tear them down before leaving or
 * rebuilding.
 */
package com.velvavan.VampireBooth;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.os.Handler;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnTouchListener;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

public class GalleryAct
{
	/**
	 * Screen size in pixels, read once in onCreate.
	 */
	float screenWidth, screenHeight;
	/**
	 * Measured in 320-wide design units, not pixels; set in initView, and scrollViewWidth then
	 * sets thumbSize.
	 */
	float scrollViewWidth=0, scrollViewHeight=0;
	
	AppMain appMain=null;
	Context ctxt = null;

	/**
	 * Created on the constructing thread, so runnables posted from the worker thread run
	 * addThumbToGallery there.
	 */
	private Handler mHandler =new Handler();
	private boolean isEditing=false;
	/**
	 * Number of empty padding cells placed after the visible thumbnails.
	 */
	private int additionalFrameNum=0;
	/**
	 * When false, the highest index sits at the top left; when true, index 1 does.
	 */
	private boolean reverse=false;
	private int colPerRow=4;
	/**
	 * Design units; initGallery replaces thumbSize with the computed cell size.
	 */
	private float thumbSize=32.0f, thumbSpace=8.0f;
	private RelativeLayout[] thumbLayouts=null;
	private ImageView[] thumbImages=null;
	private RelativeLayout[] frameLayouts=null;

	/**
	 * Cursor over the faces and then the padding frames; loadingCurrentBitmap carries one bitmap
	 * from the worker thread to the handler and is cleared once placed.
	 */
	private int loadingCurrentIndex=0;
	private Bitmap loadingCurrentBitmap=null;
	/**
	 * -1 means no delete is pending.
	 */
	private int deleteIndex=-1;
	private ImageView[] xButtons=null;

	/**
	 * Computed once from the initial thumbSize of 32: xOffsetX = 40*1.1 = 44 and xOffsetY = -3.2
	 * units. They are not recomputed when initGallery changes thumbSize.
	 */
	private float xOffsetX=(thumbSize+thumbSpace)*1.1f, xOffsetY=thumbSize*-0.1f;
	/**
	 * Side of an X button as a fraction of thumbSize.
	 */
	private float xRelativeSize=0.38f;

	public GalleryAct(AppMain app)
	{
		appMain=app;
		ctxt = (Context)app;
		// onCreate lays out the screen and starts loading, so the constructor already launches the
		// first worker thread.
		onCreate();
	}
	

	/**
	 * Drops the grid's bitmaps and views; called before each switch away from this screen.
	 */
	private void onPause() {
		releaseThumbs();
	}

	
	private void onResume()
	{
		
	}

		

	private void onCreate()
	{
		PartsSet.currIntent=20;
		appMain.setContentView(R.layout.gallery);
		
		Display display = appMain.getWindowManager().getDefaultDisplay();
		screenWidth = display.getWidth();
		screenHeight= display.getHeight();
		
		isEditing=false;
		initView();
		
		initGallery();
		initButtons();
		
	}


	private void initView()
	{
		float basescale=320.0f;
		// Maps 320-unit design sizes to pixels, e.g. a 720 px wide screen gives 2.25, so the
		// 50-unit top bar is 112 px tall.
		float baserat=screenWidth/basescale;
		
		Tools.setBackgroundToRelativeLayoutVertLong(appMain, screenHeight, R.id.gallery);
		Tools.setBackgroundToRelativeLayoutVertLong(PartsSet.commonTopbarBmp, R.drawable.header_bg, appMain, 50.0f*baserat, R.id.gallery_topbar);

		PartsSet.galleryTopbar=(RelativeLayout)appMain.findViewById(R.id.gallery_topbar);
		PartsSet.galleryBackBtn=(Button)appMain.findViewById(R.id.gallery_backbtn);
		PartsSet.galleryEditBtn=(Button)appMain.findViewById(R.id.gallery_editbutton);
		PartsSet.galleryTopbarTitle=(TextView)appMain.findViewById(R.id.gallery_topbar_title);		

		PartsSet.galleryEditBtn.setPadding(0, 0, 0, 0 );	// padding を 0 に
		PartsSet.galleryTopbarTitle.setTypeface(Typeface.SANS_SERIF, Typeface.BOLD);
		
		PartsSet.galleryGalleryScroll=(ScrollView)appMain.findViewById(R.id.gallery_gallery_scroll);
		PartsSet.galleryGalleryContent=(RelativeLayout)appMain.findViewById(R.id.gallery_gallery_content);

		// topbar 
		RelativeLayout.LayoutParams lptopbar=new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		lptopbar.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		lptopbar.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		lptopbar.width=(int)screenWidth; lptopbar.height=(int)(50.0f*baserat);
		PartsSet.galleryTopbar.setLayoutParams(lptopbar);
		// back button
		RelativeLayout.LayoutParams lpback=PartsSet.getRLLParams(50, 30, basescale, screenWidth);
		lpback.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		lpback.addRule(RelativeLayout.CENTER_VERTICAL);
		lpback.leftMargin=(int)(4.0f*baserat);
		PartsSet.galleryBackBtn.setLayoutParams(lpback);
		// title
		RelativeLayout.LayoutParams lptitle=new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		lptitle.addRule(RelativeLayout.CENTER_HORIZONTAL);
		lptitle.addRule(RelativeLayout.CENTER_VERTICAL);
		PartsSet.galleryTopbarTitle.setLayoutParams(lptitle);

		// edit button
		RelativeLayout.LayoutParams lpedit=PartsSet.getRLLParams(50, 30, basescale, screenWidth);
		lpedit.addRule(RelativeLayout.CENTER_VERTICAL);
		lpedit.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		lpedit.rightMargin=(int)(4.0f*baserat);
		PartsSet.galleryEditBtn.setLayoutParams(lpedit);
		PartsSet.galleryEditBtn.setBackgroundResource(R.drawable.bt_normal);
		
		PartsSet.galleryEditBtn.setGravity(Gravity.CENTER);

		// scroll view
		float spc=14.0f;
		// Because screenWidth/baserat is always 320, scrollViewWidth is always 288 units. The
		// height is 98% of the screen height in units, less the top bar and gap.
		scrollViewWidth=0.9f*screenWidth/baserat; scrollViewHeight=0.98f*((screenHeight/baserat)-(50.0f)-spc);
		// Without the paid flag, 50 more units are taken away to leave room for the ad view moved
		// into this layout.
		if(!PartsSet.GPIAP_PAYED){scrollViewHeight-=50.0f; Tools.replaceViewParent(appMain, PartsSet.admobAdviewBase, R.id.gallery);}
		RelativeLayout.LayoutParams lpscrl=PartsSet.getRLLParams(scrollViewWidth, scrollViewHeight, basescale, screenWidth);
		lpscrl.addRule(RelativeLayout.CENTER_HORIZONTAL); lpscrl.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		// Puts the scroll view below the 50-unit bar plus the 14-unit gap.
		lpscrl.topMargin=(int)(baserat*50.0f+baserat*spc);
		PartsSet.galleryGalleryScroll.setLayoutParams(lpscrl);
	}
	
	
	private void initGallery()
	{
		int fnum=PartsSet.FaceListNum;
		thumbLayouts=new RelativeLayout[fnum];
		thumbImages=new ImageView[fnum];
		// Pads the fnum-1 visible thumbnails to a multiple of four, e.g. fnum=6 gives 5 visible
		// and (4-1)%4 = 3 frames, filling two rows.
		additionalFrameNum=(4-(fnum-1)%4)%4;
		// With a single face nothing is visible, so a full row of four empty frames is shown
		// instead of none.
		if(fnum==1){additionalFrameNum=4;}
		if(additionalFrameNum>0){frameLayouts=new RelativeLayout[additionalFrameNum];}
		// With scrollViewWidth 288: (288 - 3*8)/4 = 66 units per cell.
		thumbSize=(scrollViewWidth-(float)(colPerRow-1)*thumbSpace)/(float)colPerRow;

		// initGallery is also rerun after a delete, so the cursor must restart at 0.
		loadingCurrentIndex=0;
		initGalleryProc(); 
	}
	

	/**
	 * Slots that are not loaded yet are still null here, and are skipped.
	 */
	private void releaseThumbs()
	{
		// additional frames
		for(int i=0; i<additionalFrameNum; i++)
		{
			RelativeLayout rl=frameLayouts[i];
			if(rl==null) continue;
			rl.setBackgroundResource(0); PartsSet.galleryGalleryContent.removeView(rl);
			frameLayouts[i]=null;
		}

		// thumbs
		for(int i=0; i<PartsSet.FaceListNum ; i++)
		{
			RelativeLayout rl=thumbLayouts[i]; ImageView iv=thumbImages[i]; 
			if(rl==null) continue;
			iv.setImageBitmap(null);
			rl.removeView(iv); thumbImages[i]=null;
			rl.setBackgroundResource(0); 
			// Index 0's layout was never added to the content view, so only later ones are removed
			// from it.
			if(i>0) {PartsSet.galleryGalleryContent.removeView(rl);}
			thumbLayouts[i]=null;
		}		
	}
	
	
	private void initGalleryProc()
	{
		int fnum=PartsSet.FaceListNum;
		// Only one load is in flight; the next starts only after the previous bitmap has been
		// placed.
		if(loadingCurrentIndex<fnum) {getThumbBmpThread();}
		else // add additional frames, or edit buttons 
		{
			// anum counts padding frames already placed.
			int anum=loadingCurrentIndex - fnum;
			// After the last frame, X buttons are added only if edit mode was turned on during
			// loading or stayed on across a rebuild.
			if(anum<additionalFrameNum) {addFrameToGallery();}
			else{if(isEditing){addXbuttons();}}
		}
	}
	

	/**
	 * The worker thread only fetches the bitmap; all view work happens in the posted runnable.
	 */
	private void getThumbBmpThread(){(new Thread(new Runnable(){public void run(){getThumbBmpProc();}})).start();}
	private void getThumbBmpProc(){
		loadingCurrentBitmap=Tools.getThumbnailAtIndex(loadingCurrentIndex, appMain);
		mHandler.post(new Runnable(){public void run(){addThumbToGallery();}} );
	}
	
	
	private void addThumbToGallery()
	{
		float basescale=320.0f;
		float baserat=screenWidth/basescale;

		int index=loadingCurrentIndex;
		Bitmap bmp=loadingCurrentBitmap;
		int col=0, row=0, fnum=PartsSet.FaceListNum;

		// For fnum=6 without reverse, index 5 maps to row 0 col 0 and index 1 to row 1 col 0;
		// index 0 lands on row 1 col 1 but is never shown.
		if(reverse){row=(index-1)/colPerRow;    col=(index-1)%colPerRow;}
		else       {row=(fnum-1-index)/colPerRow; col=(fnum-1-index)%colPerRow;}

		// Each row adds one thumbSpace above it, including the first.
		float topmar=(float)row*(thumbSize+thumbSpace)+thumbSpace;
		float leftmar=(float)col*(thumbSize+thumbSpace);
		
		RelativeLayout rl=new RelativeLayout(appMain);
		RelativeLayout.LayoutParams lp=PartsSet.getRLLParams(thumbSize, thumbSize, basescale, screenWidth);
		lp.addRule(RelativeLayout.ALIGN_PARENT_TOP); lp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		// Margins are in design units, so they are scaled by baserat into pixels.
		lp.leftMargin=(int)(leftmar*baserat);lp.topMargin=(int)(topmar*baserat);
		rl.setLayoutParams(lp);

		// Index 0 is kept in thumbLayouts but left out of the grid.
		if(index>0){PartsSet.galleryGalleryContent.addView(rl);}
		rl.setBackgroundResource(R.drawable.border_photo);
		
		thumbLayouts[index]=rl;

		ImageView iv=new ImageView(appMain);
		iv.setImageBitmap(bmp); iv.setBackgroundColor(0x00000000);
		iv.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.FILL_PARENT));
		rl.addView(iv);
		thumbImages[index]=iv;
		iv.setClickable(true);
		iv.setTag(index);
		
		iv.setOnTouchListener(new OnTouchListener(){public boolean onTouch(View v, MotionEvent event){
			boolean ret=false;
			// In edit mode the touch is consumed, so tapping a thumbnail does not open the face.
			if(isEditing) {ret=true;}
			else 
			{
				ImageView iview=(ImageView)v;
				int tag=(Integer)iview.getTag();
				int action=event.getAction();
				if(action==MotionEvent.ACTION_DOWN){iview.setAlpha(0x40);}
				else if(action==MotionEvent.ACTION_CANCEL){iview.setAlpha(0xff);
				}else if(action==MotionEvent.ACTION_UP){iview.setAlpha(0xff);
					// The face opens only on release; a cancel just restores the dimmed alpha.
					returnAndLoadFace(tag);
				}
			}
			return ret;
		}});

		loadingCurrentBitmap=null; 
		// Advancing and recursing through initGalleryProc continues the chain until all faces and
		// frames are placed.
		loadingCurrentIndex++;
		initGalleryProc();
	}
	
	private void addFrameToGallery()
	{
		float basescale=320.0f;
		float baserat=screenWidth/basescale;
		
		int index=loadingCurrentIndex;
		
		int col=0, row=0;
		// Frames continue in index-1 order after the last visible thumbnail. For fnum=6, indexes 6
		// to 8 take row 1 cols 1 to 3, in either layout direction.
		row=(index-1)/colPerRow;
		col=(index-1)%colPerRow;

		// size,pos
		float topmar=(float)row*(thumbSize+thumbSpace)+thumbSpace;
		float leftmar=(float)col*(thumbSize+thumbSpace);

		RelativeLayout rl=new RelativeLayout(appMain);
		RelativeLayout.LayoutParams lp=PartsSet.getRLLParams(thumbSize, thumbSize, basescale, screenWidth);
		lp.addRule(RelativeLayout.ALIGN_PARENT_TOP); lp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		lp.leftMargin=(int)(leftmar*baserat);lp.topMargin=(int)(topmar*baserat);
		rl.setLayoutParams(lp);
		PartsSet.galleryGalleryContent.addView(rl);
		rl.setBackgroundResource(R.drawable.border_photo);

		// Frame slots start at 0 for index fnum.
		frameLayouts[index-PartsSet.FaceListNum]=rl;
		loadingCurrentIndex++;
		initGalleryProc();
	}
	

	private void initButtons()
	{
		PartsSet.galleryBackBtn.setOnTouchListener(new OnTouchListener(){public boolean onTouch(View v, MotionEvent event){
			Button b=(Button)v; int action=event.getAction();
          		if(action==MotionEvent.ACTION_DOWN){b.setTextColor(0x80ffffff); }
          		else if(MotionEvent.ACTION_CANCEL==action){b.setTextColor(0xffffffff);}
          		else if(MotionEvent.ACTION_UP==action){b.setTextColor(0xffffffff); onPause(); appMain.swtGalleryToStart(); }
	    		// Returning false lets the Button's own touch handling run as well.
	    		return false;
		}});
		PartsSet.galleryEditBtn.setOnTouchListener(new OnTouchListener(){public boolean onTouch(View v, MotionEvent event){
			Button b=(Button)v; int action=event.getAction();
          		if(action==MotionEvent.ACTION_DOWN){b.setTextColor(0x80808080); }
          		else if(MotionEvent.ACTION_CANCEL==action){b.setTextColor(0xffffffff);}
          		else if(MotionEvent.ACTION_UP==action){b.setTextColor(0xffffffff); editStateChanged();}
	    		return false;
		}});
	}
	
	
	/**
	 * Editing on turns the button red and adds X buttons only once loading has finished.
	 */
	private void editStateChanged()
	{
		// While the grid is still loading, initGalleryProc adds the X buttons when it ends.
		if(!isEditing){isEditing=true; PartsSet.galleryEditBtn.setBackgroundResource(R.drawable.bt_normal_red); if(loadingCurrentIndex>=PartsSet.FaceListNum+additionalFrameNum){addXbuttons();}}
		else{isEditing=false; PartsSet.galleryEditBtn.setBackgroundResource(R.drawable.bt_normal); removeXbuttons();}
	}
	
	
	private void addXbuttons()
	{
		int fnum=PartsSet.FaceListNum;
		// Only indexes 1 and up get an X button, so with one face there is nothing to add.
		if(fnum>1)
		{
			float basescale=320.0f; float baserat=screenWidth/basescale;
			xButtons=new ImageView[fnum]; xButtons[0]=null;
			
			for(int i=1; i<fnum; i++)
			{
				// size,pos
				int col=0, row=0; 

				if(reverse){row=(i-1)/colPerRow; col=(i-1)%colPerRow;}
				else       {row=(fnum-1-i)/colPerRow; col=(fnum-1-i)%colPerRow;}
				
				// The X sits over its thumbnail's cell, shifted right by xOffsetX and up by 3.2
				// units.
				float topmar=(float)row*(thumbSize+thumbSpace)+thumbSpace+xOffsetY;
				float leftmar=(float)col*(thumbSize+thumbSpace)+xOffsetX;
	
				ImageView iv=new ImageView(appMain);
				RelativeLayout.LayoutParams lp=PartsSet.getRLLParams(thumbSize*xRelativeSize, thumbSize*xRelativeSize, basescale, screenWidth);
				lp.addRule(RelativeLayout.ALIGN_PARENT_TOP); lp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
				lp.topMargin=(int)(topmar*baserat); lp.leftMargin=(int)(leftmar*baserat);
				iv.setLayoutParams(lp);
				iv.setImageResource(R.drawable.x);
				PartsSet.galleryGalleryContent.addView(iv);
				
				iv.setTag(i);
				xButtons[i]=iv;
				iv.setClickable(true);
				
				iv.setOnTouchListener(new OnTouchListener(){public boolean onTouch(View v, MotionEvent event){
					ImageView iview=(ImageView)v;
					int tag=(Integer)iview.getTag();
					int action=event.getAction();
					// Releasing an X asks for confirmation through deletePressed rather than
					// deleting at once.
					if(action==MotionEvent.ACTION_DOWN){iview.setAlpha(0x40);}
					else if(action==MotionEvent.ACTION_CANCEL){iview.setAlpha(0xff);}
					else if(action==MotionEvent.ACTION_UP){iview.setAlpha(0xff); deletePressed(tag);Log.e("DELETE","tag = "+tag);}
					return false;
				}});
			}
		}
	}
	

	private void removeXbuttons()
	{
		int fnum=PartsSet.FaceListNum;
		// xButtons is null when edit mode is left before loading finished, since no X buttons were
		// added.
		if(fnum>1 && xButtons!=null)
		{
			for(int i=1; i<fnum; i++)
			{
				ImageView iv=xButtons[i];
				iv.setImageResource(0);
				PartsSet.galleryGalleryContent.removeView(iv);
				xButtons[i]=null;
			}
			xButtons=null;
		}
	}
	
	
	private void deletePressed(int index)
	{
		deleteIndex=index;
	    // The stored index is used later by deleteConfirmed; dialog 443 is shown through appMain.
	    appMain.showDialog(443);
	}
	
	
	public void deleteConfirmed()
	{
		// Ignores index 0 and the -1 "nothing pending" value.
		if(deleteIndex>0)
		{
			removeXbuttons(); // remove x buttons
			// Teardown runs before the delete, so releaseThumbs loops over the same face count the
			// arrays were sized with.
			releaseThumbs();
			PartsSet.deleteModelAtIndex(deleteIndex, appMain);
			// Rebuilds with the new face count; isEditing stays true, so the X buttons come back
			// when loading ends.
			initGallery();
		}
	}
	

	private void returnAndLoadFace(int index)
	{
		// Releases the grid before switching to the selected face.
		onPause();
		appMain.swtGalleryToDisp(index);
	}
	
}
