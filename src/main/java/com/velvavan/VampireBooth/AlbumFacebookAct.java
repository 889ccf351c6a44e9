/*
 * Lets the user pick one photo from their Facebook albums and passes it back to AppMain as a JPEG
 * file in the work directory. Opening or reusing a session starts a Graph request for the album
 * list. That is followed by one photos request per non-empty album, sent strictly one after
 * another, with currentIndex marking the album in flight. Each answer fills parallel arrays
 * indexed by album position and adds a tappable row to the scroll list. Tapping a row downloads
 * that album's thumbnails into a four-column grid that slides over the list, and picking a cell
 * downloads the photo URL stored for it, saves it and hands the path to
 * AppMain.synthFromAlbumFacebook. Network and download work runs on plain threads, and view
 * changes go back to the UI thread through mHandler.
 */
package com.velvavan.VampireBooth;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.model.GraphObject;

import java.io.File;
import java.io.FileOutputStream;

import org.json.JSONArray;
import org.json.JSONObject;

public class AlbumFacebookAct {

	private AppMain appMain = null;
	private JSONObject currentJson = null;
	/**
	 * Built with the object, so it posts to the looper of the constructing thread, the same one
	 * that calls setContentView; worker threads use it to get back there before touching views.
	 */
	Handler mHandler = new Handler();

	// get album thread
	private String[] reqStrArray = null;
	/**
	 * Position of the album whose photos request is pending; it only moves on inside the answer
	 * callback, so the callback can read it to know which album the answer belongs to.
	 */
	private int currentIndex = 0;

	private Context ctxt = null;

	// grid
	private RelativeLayout gridviewBase = null;
	private GridView gridview = null;
	private AlbumImageAdapter imageAdapter = null;
	/**
	 * Album shown in the grid; AlbumImageAdapter.getCount reads the count through it, so it must
	 * be set before the adapter is attached.
	 */
	private int currentAlbumIndex = 0;
	private RelativeLayout topBar = null;
	private Button backBtn = null;
	/**
	 * Written on the download thread in getReturnBitmapProc and read on the UI thread once the
	 * posted runnable runs.
	 */
	Bitmap bitmapToReturn = null;
	private int returnBitmapAlbumIndex = 0;
	private int returnBitmapPhotoIndex = 0;
	private float screenWidth = 0;
	private float screenHeight = 0;

	/**
	 * The album arrays below are parallel: index i in each one refers to entry i of the "data"
	 * array in the album list answer.
	 */
	private int albumNum = 0;
	private String[] albumIdArray = null;
    private String[] albumNameArray = null;
    private int[] albumCountArray = null;
    private String[] albumCoverArray = null;
    /**
     * albumPhotos[i][j] and albumThumbs[i][j] hold the photo and thumbnail URLs of photo j in
     * album i, filled from that album's photos answer.
     */
    private String[][] albumPhotos = null;
    private String[][] albumThumbs = null;
    /**
     * One thumbnail per grid cell of the selected album, sized from its count and filled by
     * downloadImagesProc before the grid is built.
     */
    private Bitmap[] gridBitmaps = null;

	public AlbumFacebookAct(AppMain am) {
		appMain = am;
		ctxt = appMain;
		// onCreate runs from the constructor, so creating the object sets the content view and
		// starts the session at once.
		onCreate();
	}

	public void onCreate() {
		PartsSet.currIntent = 15;
		appMain.setContentView(R.layout.album_facebook);

		Display d = appMain.getWindowManager().getDefaultDisplay();
		screenWidth = d.getWidth();
		screenHeight = d.getHeight();

		initFacebook();
		onResume();
	}

	/**
	 * Called before every switch away from this screen shown here: the back button, a failed
	 * session open and a returned photo.
	 */
	public void onPause() {
		PartsSet.deleteAlbumFacebook();
	}

	public void onResume() {
	    PartsSet.releaseImageInput();
		initView();
	}

	private void initView() {

		float basescale = 320.0f;
		// Sizes below are given in a 320-wide design space and scaled by this ratio; on a
		// 480-pixel-wide screen it is 1.5, so the 50-unit top bar becomes 75 pixels high.
		float baserat = screenWidth / basescale;

		/* set background */
		Tools.setBackgroundToRelativeLayoutVertLong(appMain, screenHeight, R.id.album_facebook);

		/* top bar */
        // get top bar and buttons
        PartsSet.albumFacebookTopbar = (RelativeLayout)appMain.findViewById(R.id.album_facebook_topbar);
        PartsSet.albumFacebookBack = (Button)appMain.findViewById(R.id.album_facebook_cancel);
        
		// set the background
        PartsSet.albumFacebookBack.setBackgroundResource(R.drawable.bt_back);
        Tools.setBackgroundToRelativeLayoutVertLong(
                        PartsSet.commonTopbarBmp, R.drawable.header_bg,
                        appMain, 50*baserat, R.id.album_facebook_topbar);

        // top bar position and size
        RelativeLayout.LayoutParams rlptb =
                new RelativeLayout.LayoutParams(
                        RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        rlptb.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        rlptb.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        rlptb.width = (int)screenWidth;
        rlptb.height = (int)(50*baserat);
        rlptb.topMargin = 0;
        rlptb.leftMargin = 0;
        PartsSet.albumFacebookTopbar.setLayoutParams(rlptb);

        // back button gravity and size
        RelativeLayout.LayoutParams p3 = new RelativeLayout.LayoutParams(
                        RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        p3.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        p3.addRule(RelativeLayout.CENTER_VERTICAL);
        // Back button is 50 by 30 units with a 4-unit left margin; at a ratio of 1.5 that is 75 by
        // 45 pixels placed 6 pixels from the left.
        p3.width = (int)(( screenWidth * 50.0f ) / basescale);
        p3.height = (int)(( screenWidth * 30.0f ) / basescale);
        p3.addRule(RelativeLayout.CENTER_VERTICAL);
        p3.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        p3.leftMargin = (int) (( 4.0f / basescale ) * screenWidth);
        PartsSet.albumFacebookBack.setLayoutParams(p3);
        // Text dims to half-transparent grey while pressed and returns to white on release or
        // cancel; the switch back happens on release, and returning false lets the button still
        // get the event.
        PartsSet.albumFacebookBack.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                int action = event.getAction();
                if ( action == MotionEvent.ACTION_DOWN ) {
                    PartsSet.albumFacebookBack.setTextColor(0x80808080);
                } else if ( MotionEvent.ACTION_CANCEL == action ) {
                    PartsSet.albumFacebookBack.setTextColor(0xffffffff);
                } else if ( MotionEvent.ACTION_UP == action ) {
                    PartsSet.albumFacebookBack.setTextColor(0xffffffff);
                    onPause();
                    appMain.swtAlbumFacebookToInputSelect();
                }
                return false;
            }
        });
		
        // scroll view
        PartsSet.albumFacebookScroll = (ScrollView)appMain.findViewById(R.id.album_facebook_scroll);
        PartsSet.albumFacebookLL = (LinearLayout)appMain.findViewById(R.id.album_facebook_scroll_ll);
        RelativeLayout.LayoutParams rlp =
            new RelativeLayout.LayoutParams(
                        RelativeLayout.LayoutParams.FILL_PARENT,
                        RelativeLayout.LayoutParams.WRAP_CONTENT);
        rlp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        rlp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        rlp.leftMargin = 0;
        // The list starts 52 units down, just under the 50-unit top bar, and takes the rest of the
        // screen height; at 480 by 800 pixels that is a 78-pixel margin and 722 pixels of height.
        rlp.topMargin = (int)((52.0f/basescale) * screenWidth);
        rlp.width = (int) screenWidth;
        rlp.height = (int) screenHeight - rlp.topMargin;
        PartsSet.albumFacebookScroll.setLayoutParams(rlp);
	}
	
	/* get facebook albums and their thumbnails */

	private void initFacebook() {
	    PartsSet.fbSession = PartsSet.createSession(appMain);
		// An already open session skips the login flow and goes straight to the album request.
		if (PartsSet.fbSession.isOpened()) {
			Log.e("ALBUM FACEBOOK", "session is already opened");
			onFbSessionOpened();
		} else {
	        PartsSet.fbSession.openForRead(new Session.OpenRequest(appMain)
	            .setCallback(new Session.StatusCallback() {
	                @Override
	                public void call(
	                    Session session,
	                    SessionState state,
	                    Exception exception) {
	                	// Any exception reported to the callback shows its message and leaves the
	                	// screen; otherwise the album request is sent.
	                	if (exception != null) {
	                        String errMsg = exception.getMessage();
	                        new AlertDialog.Builder(appMain)
	                          .setTitle("facebook open failed")
	                          .setMessage(errMsg)
	                          .setPositiveButton("OK", null)
	                          .show();
	                		onFbSessionOpenFailed();
	                	} else {
	                  	  Log.e("ALBUM FACEBOOK", "created session = " + PartsSet.fbSession);
	                  	  onFbSessionOpened();
	                	}
	                }
	                })
	                .setPermissions(PartsSet.READ_PERMISSIONS));
		}
	}

	private void onFbSessionOpenFailed() {
		onPause();
		appMain.swtAlbumFacebookToInputSelect();
	}
	
	private void onFbSessionOpened() {
		// The album list answer is handed to procJsonAlbumList as its inner JSON object; a null
		// response or graph object is only logged, and the screen stays as it is.
		Request.executeGraphPathRequestAsync(
			PartsSet.fbSession, "me/albums", new Request.Callback() {
            @Override
            public void onCompleted(Response response) {
            	if (response == null) {
            		Log.e("ALBUM FACEBOOK", "album request returned null");
            	} else {
              		Log.e("ALBUM FACEBOOK", "response = " + response);
              		GraphObject gob = response.getGraphObject(); 
              		if (gob == null) {
                  		Log.e("ALBUM FACEBOOK", "graphobject is null");
              		} else {
              			JSONObject json = gob.getInnerJSONObject();
              			procJsonAlbumList(json);
              		}
            	}
            }
		});
	}
	
	private void procJsonAlbumList(JSONObject json)
	{
        try {
            JSONArray dataarray = json.getJSONArray("data");
            
            // An empty "data" array removes dialog 15, shows dialog 412 and requests no photos. A
            // JSON error drops to the catch block, which only removes dialog 15.
            albumNum = dataarray.length();
            if (albumNum <= 0) {
        	    removeFBdialog();
        	    appMain.showDialog(412);
        	    return;
            } else {
	            albumIdArray = new String[albumNum];
	            albumNameArray = new String[albumNum];
	            albumCountArray = new int[albumNum];
	            albumCoverArray = new String[albumNum];
	            albumPhotos = new String[albumNum][];
	            albumThumbs = new String[albumNum][];
	            for (int i = 0; i < albumNum; i++) {
	                JSONObject jobj = dataarray.getJSONObject(i);
	                albumIdArray[i] = jobj.getString("id");
	                albumNameArray[i] = jobj.getString("name");
	                
	                // An album without "count" gets 0 and null photo and thumbnail arrays.
	                // requestForPhotos skips it, so those null arrays are never indexed. With a
	                // count, both arrays are sized from it, and the grid later shows as many cells
	                // as the album's photos answer held.
	                if (jobj.has("count")) {
				        albumCountArray[i] = jobj.getInt("count");
		                albumCoverArray[i] = jobj.optString("cover_photo", null);
		                albumPhotos[i] = new String[albumCountArray[i]];
		                albumThumbs[i] = new String[albumCountArray[i]];
	                } else {
	                	albumCountArray[i] = 0;
	                	Log.e("ALBUM FACEBOOK", "album at " + i + " has no photos");
	                }
	            }
	            
	            // albumGetNext returns as soon as the first photos request is queued, so
	            // removeFBdialog below removes dialog 15 before the photos answers arrive.
	            albumGetNext();
            }
        } catch (Exception e) {
            e.printStackTrace();
            removeFBdialog();
            return;
        }
        
        removeFBdialog();
	}
	
    private void albumGetNext() {
        // One request path is recorded per album position; skipped albums keep null there.
        reqStrArray = new String[albumNum];  
        currentIndex = 0;
        requestForPhotos();
    }

    // requests the photos of one album after another, skipping empty albums
    private void requestForPhotos() {
        // Each call either finishes, skips an empty album by calling itself with the next index,
        // or sends exactly one request whose callback calls this method again.
        if (albumNum <= 0) {
            requestForPhotosFinished();
        } else if (currentIndex >= albumNum) {
        	requestForPhotosFinished();
        } else {
            // Albums with a count of 0 get no request; with counts {0, 0, 5} indices 0 and 1 are
            // skipped and the only request goes to index 2.
            if (albumCountArray[currentIndex] <= 0) {
                currentIndex++;
                requestForPhotos();
            } else {
	            // The Graph path is the album id followed by "/photos", so an id of 42 gives
	            // "42/photos".
	            String reqstr = albumIdArray[currentIndex] + "/photos"; 
	            reqStrArray[currentIndex] = reqstr;
	            Log.e("ALBUM FACEBOOK", "requestForPhotos for index #" + currentIndex + " " + reqstr);
	
	            Request req = Request.newGraphPathRequest(PartsSet.fbSession, reqstr, new Request.Callback() {
	                public void onCompleted(Response response) {
	                    // Only one request is pending at a time, so currentIndex still names the
	                    // album this answer belongs to.
	                    int refind = currentIndex;
	                    String pathn = null;
	                    String paths = null;
	                    Log.e("ALBUM FACEBOOK", "requestForPhotos response");
	                    
	                    int plen = 0;
	                    try {
	                        JSONObject jobj = response.getGraphObject().getInnerJSONObject();
	                        JSONArray jarray = jobj.getJSONArray("data");
	                        
	                        plen = jarray.length();
	                        for (int j = 0; j < plen; ++j) {
	                            JSONArray pary = jarray.getJSONObject(j).getJSONArray("images");
	                            int inum = pary.length();
	                            // With two or more image entries the second one becomes the photo
	                            // and the last one the thumbnail; with four entries that is index
	                            // 1 and index 3, and with a single entry both come from index 0.
	                            if (inum >= 2) {
	                            	pathn = pary.getJSONObject(1).getString("source");
	                            } else {
	                            	pathn = pary.getJSONObject(0).getString("source");
	                            }
	                            paths = pary.getJSONObject(inum - 1).getString("source");
	                            // Both arrays were sized from the album's count, so j must stay
	                            // below it; an index error here ends up in the catch below like
	                            // any other failure.
	                            albumPhotos[refind][j] = pathn;
	                            albumThumbs[refind][j] = paths;
	                        }
	                    } catch (Exception e) {
	                        e.printStackTrace();
	                        // A failed answer leaves this album out of the list; the next album is
	                        // still requested.
	                        plen = 0;
	                    }
	                    // The grid shows only the photos this answer held, as it may be one page
	                    // of a larger album.
	                    albumCountArray[refind] = plen;
	                    
	                    /* add this item to the album list */
	                    if (plen > 0) {
		                    // The album row shows the thumbnail of the album's first photo.
		                    final String atpath = albumThumbs[refind][0];
	                        final String aname = albumNameArray[refind];
	                	    addRowToAlbumList(refind, atpath, aname);
	                    }
	                    
	                    // Advancing only here keeps requests strictly one after another, and the
	                    // recursive call sends the next request or finishes.
	                    currentIndex = currentIndex + 1;
	                    requestForPhotos();
	                }
	            });
	            req.executeAsync();
            }
        }
    }

    private void requestForPhotosFinished() {
	}
	
    /* return from thread: add a row to the album list */

    private void addRowToAlbumList(final int aindex, final String thumbpath, final String albumname) {
    	// The worker thread gets this row's values as its own: the next album's request may come
    	// back before this row is built.
    	new Thread(new Runnable() {
			@Override
			public void run() {
				addRowToAlbumListProc(aindex, thumbpath, albumname);
			}
    	}).start();
    }
    private void addRowToAlbumListProc(final int aindex, String thumbpath, final String aname) {
    	Log.e("ALBUM FACEBOOK", "addRowToAlbumList 0");
    	
        // The thumbnail is downloaded on the worker thread, and the row is built afterwards in the
        // posted runnable on the handler's thread.
        final Bitmap thumb = Tools.getBitmapFromURL(thumbpath);
        mHandler.post(new Runnable() {
          @Override
          public void run() {
            RelativeLayout rl = new RelativeLayout(appMain);
            // Each row is 320 by 64 units, the full screen width, appended under the rows added so
            // far.
            RelativeLayout.LayoutParams rlp = PartsSet.getRLLParams(320, 64, 320, screenWidth);
            rl.setLayoutParams(rlp);
            PartsSet.albumFacebookLL.addView(rl);
            
              // set thumbnail for each line
              ImageView iv = new ImageView(appMain);
              iv.setScaleType(ImageView.ScaleType.CENTER_CROP);
              RelativeLayout.LayoutParams rlp1 = PartsSet.getRLLParams(60, 60, 320, screenWidth); 
              rlp1.addRule(RelativeLayout.ALIGN_PARENT_TOP);
              rlp1.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
              // Thumbnail is 60 by 60 units set 2 units in from the top left, and center crop
              // fills that square whatever the image's shape.
              rlp1.leftMargin = (int)((2.0f / 320.0f) * screenWidth);
              rlp1.topMargin = (int)((2.0f / 320.0f) * screenWidth);
              iv.setLayoutParams(rlp1);
              iv.setImageBitmap(thumb);
              
              // set album name for each line
              TextView tv = new TextView(appMain);
              tv.setText(aname);
              RelativeLayout.LayoutParams rlp2 = PartsSet.getRLLParams(252, 48, 320, screenWidth);
              rlp2.addRule(RelativeLayout.CENTER_VERTICAL);
              rlp2.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
              // The album name starts 78 units from the left, to the right of the thumbnail, and
              // is centered vertically in the row.
              rlp2.leftMargin = (int) ((78.0f / 320.0f) * screenWidth);
              tv.setLayoutParams(rlp2);
              
              rl.addView(iv);
              rl.addView(tv);
              
              // add background image button
              ImageButton ib = new ImageButton(appMain);
              // A transparent button the size of the row is added last, so it lies on top of the
              // thumbnail and name and takes taps anywhere on the row.
              RelativeLayout.LayoutParams rlp3 = PartsSet.getRLLParams(320, 64, 320, screenWidth); 
              ib.setLayoutParams(rlp3);
              ib.setBackgroundColor(0);
              rl.addView(ib);
              
              // The album index is stored as a boxed Integer and read back in onClick, so each
              // row's listener selects its own album.
              ib.setTag(aindex);
              ib.setEnabled(true);
              ib.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                  Integer iv = (Integer)v.getTag();
                  albumSelected(iv);
                }
              });
            }
        });
    }

    /* album selected */
    
    private void albumSelected(Integer index) {
    	currentAlbumIndex = index;
    	// After the photos answer this count equals the number of photos received, which is also
    	// the number of grid cells.
    	int pnum = albumCountArray[currentAlbumIndex];
    	gridBitmaps = new Bitmap[pnum];
        // Dialog 16 stays up until every thumbnail of the album has been downloaded.
        appMain.showDialog(16);   
        downloadImagesThread();
    }
    
    private void downloadImagesThread() {
    	new Thread(new Runnable() {
    		@Override
    	    public void run() {
    	        downloadImagesProc();
    	    }
    	}).start();
    }
    
    private void downloadImagesProc() {
    	int pnum = albumCountArray[currentAlbumIndex];
    	// Thumbnails download one after another on this thread; the grid is built only after the
    	// loop, so the adapter finds every slot already filled.
    	for (int i = 0; i < pnum; ++i) {
        	gridBitmaps[i] = Tools.getBitmapFromURL(albumThumbs[currentAlbumIndex][i]);
    	}
    	
        mHandler.post(new Runnable() {
          @Override
          public void run() {
        	appMain.removeDialog(16);
        	albumSelectedNext();
          }
		});
    }
    
    private void albumSelectedNext() {
    	// build grid view dialog
    	
    	float basescale = 320.0f;
		float baserat = screenWidth / basescale;
		
        // base layout
    	gridviewBase = new RelativeLayout(appMain);
    	gridviewBase.setLayoutParams(new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.FILL_PARENT,
                RelativeLayout.LayoutParams.FILL_PARENT));
    
        // grid view
        gridview = new GridView(appMain);
        imageAdapter = new AlbumImageAdapter(ctxt);
        gridview.setAdapter(imageAdapter);
        gridview.setNumColumns(4);
        // Grid height is the screen height in design units minus the 50-unit top bar; at 480 by
        // 800 pixels that is 800 * 320 / 480 - 50, about 483 units, placed 75 pixels down.
        RelativeLayout.LayoutParams rlp00 =
                PartsSet.getRLLParams(320, ((screenHeight * 320.0f) / screenWidth) - 50, 320, screenWidth);
        rlp00.leftMargin = 0;
        rlp00.topMargin = (int) (( 50.0f * screenWidth ) / 320.0f);
        gridview.setLayoutParams(rlp00);
        
        // top bar
        topBar = new RelativeLayout(appMain);
        // Grid top bar repeats the list screen's 50-unit bar with its own back button, which
        // slides the grid away.
        RelativeLayout.LayoutParams rlp0 = PartsSet.getRLLParams(320, 50, 320, screenWidth);
        rlp0.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        rlp0.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        topBar.setLayoutParams(rlp0);
        Tools.setBackgroundToRelativeLayoutVertLong(
                PartsSet.commonTopbarBmp, R.drawable.header_bg,
                appMain, 50*baserat, topBar);
        topBar.setPadding(0, 0, 0, 0);

        // back button
        backBtn = new Button(appMain);
        RelativeLayout.LayoutParams rlp1 =
        		PartsSet.getRLLParams(50, 30, 320.0f, screenWidth);
        rlp1.addRule(RelativeLayout.CENTER_VERTICAL);
        rlp1.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        rlp1.leftMargin = (int) ((4.0f * screenWidth) / 320.0f);
        backBtn.setLayoutParams(rlp1);
        backBtn.setBackgroundResource(R.drawable.bt_back);
        backBtn.setTextColor(0xffffffff);
        backBtn.setText(" Back");
        backBtn.setTextSize(11.0f);
        backBtn.setGravity(Gravity.CENTER);
        backBtn.setPadding(1, 0, 0, 2);
        backBtn.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                int action = event.getAction();
                if ( action == MotionEvent.ACTION_DOWN ) {
                    backBtn.setTextColor(0x80808080);
                } else if ( MotionEvent.ACTION_CANCEL == action ) {
                    backBtn.setTextColor(0xffffffff);
                } else if ( MotionEvent.ACTION_UP == action ) {
                    backBtn.setTextColor(0xffffffff);
                    dismissAlbumView();
                }
                return false;
            }
        });
        topBar.addView(backBtn);
        
        gridviewBase.addView(gridview);
        gridviewBase.addView(topBar);
        
        // A tapped cell position is also the photo index in the current album, since grid cells
        // are laid out in photo order.
        gridview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
            	returnWithIndices(currentAlbumIndex, position);
            }
        });
        
        RelativeLayout layout = (RelativeLayout)appMain.findViewById(R.id.album_facebook);
        layout.addView(gridviewBase);
        
        // The grid slides in from one screen width to the left over 300 ms and stays in place when
        // the animation ends.
        TranslateAnimation ta = new TranslateAnimation( -screenWidth, 0.0f,  0.0f,  0.0f);
        ta.setDuration(300);
        ta.setFillAfter(false);
        gridviewBase.setAnimation(ta);
        ta.start();
        
        RelativeLayout.LayoutParams rlp =
                new RelativeLayout.LayoutParams(
                            RelativeLayout.LayoutParams.FILL_PARENT,
                            RelativeLayout.LayoutParams.WRAP_CONTENT);
            rlp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
            rlp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            rlp.topMargin = (int)((52.0f/basescale) * screenWidth);
            rlp.width = (int) screenWidth;
            rlp.height = (int) screenHeight - rlp.topMargin;
            // Moving the list's left margin to the screen width pushes it off the right edge while
            // the grid is shown; dismissAlbumView sets it back to 0.
            rlp.leftMargin = (int) screenWidth;
            PartsSet.albumFacebookScroll.setLayoutParams(rlp);
        
	    TranslateAnimation ta1 = new TranslateAnimation( -screenWidth, 0.0f,  0.0f,  0.0f);
	    ta1.setFillAfter(false);
	    ta1.setDuration(300);
	    ta1.start();
    }

    private void returnWithIndices(int albumindex, int photoindex) {
    	returnBitmapAlbumIndex = albumindex;
    	returnBitmapPhotoIndex = photoindex;
    	
    	new Thread(new Runnable() {
			@Override
			public void run() {
				getReturnBitmapProc();
			}
    	}).start();
    }

    private void getReturnBitmapProc() {
    	// The file uses the photo URL, not the thumbnail shown in the grid.
    	bitmapToReturn = Tools.getBitmapFromURL(
    			albumPhotos[returnBitmapAlbumIndex][returnBitmapPhotoIndex]);
    	
        mHandler.post(new Runnable() {
          @Override
          public void run() {
            returnWithIndicesNext();
          }
		});
    }
    
    private void returnWithIndicesNext() {
    	dismissAlbumView();
    	// The file name is fixed, so an earlier copy is deleted and every pick replaces the
    	// previous file.
    	String fname = Const.workDir + "tmp.jpg";
    	
    	// save to the work directory
    	File afile = new File(fname);
    	if (afile.exists()) {
    		afile.delete();
    	}
    	
    	FileOutputStream fos = null;
    	try {
    		// If the file can't be opened, the method returns after the grid has already been
    		// dismissed and the screen stays open.
    		fos = new FileOutputStream(fname);
    	} catch (Exception e) {
    		e.printStackTrace();
    		return;
    	}
    	
        // The picked photo is written as JPEG at quality 90, and the reference is dropped once it
        // is written.
        bitmapToReturn.compress(Bitmap.CompressFormat.JPEG, 90, fos);
        bitmapToReturn = null;
        try {
        	fos.close();
        } catch (Exception e) {
    		e.printStackTrace();
    		return;
        }
        
        // return to main
    	onPause();
        appMain.synthFromAlbumFacebook(fname, 1, 0);
    }
    
    /**
     * Runs when the slide-out animation ends; it drops the grid thumbnails and removes the grid
     * from the screen layout.
     */
    private void deleteAlbumView() {
    	if (gridBitmaps != null) {
    		for (int i = 0; i < gridBitmaps.length; ++i) {
    			gridBitmaps[i] = null;
    		}
    		gridBitmaps = null;
    	}
    	RelativeLayout layout = (RelativeLayout)appMain.findViewById(R.id.album_facebook);
    	layout.removeView(gridviewBase);
    	gridviewBase.removeAllViews();
    	gridviewBase = null;
    }
    
    private void dismissAlbumView() {
    	// background album view
        TranslateAnimation ta = new TranslateAnimation( 0.0f, -screenWidth, 0.0f, 0.0f);
        ta.setDuration(300);
        ta.setFillAfter(false);
        ta.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationEnd(Animation animation) {
            	deleteAlbumView();
            }
            @Override public void onAnimationRepeat(Animation animation) {}
            @Override public void onAnimationStart(Animation animation) {}
        });
        gridviewBase.setAnimation(ta);
        ta.start();
        
        // foreground album list
        float basescale = 320.0f;
    	RelativeLayout.LayoutParams rlp =
                new RelativeLayout.LayoutParams( RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        rlp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        rlp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        rlp.leftMargin = 0;
        // The album list gets back the same position and size initView gave it, then slides in
        // from the right over 300 ms.
        rlp.topMargin = (int)((52.0f/basescale) * screenWidth);
        rlp.width = (int) screenWidth;
        rlp.height = (int) screenHeight - rlp.topMargin;
        PartsSet.albumFacebookScroll.setLayoutParams(rlp);
        
	    TranslateAnimation ta1 = new TranslateAnimation( screenWidth, 0.0f,  0.0f,  0.0f);
	    PartsSet.albumFacebookScroll.setAnimation(ta1);
	    ta1.setFillAfter(false);
	    ta1.setDuration(300);
	    ta1.start();
    }
    
    /**
     * Removing dialog 15 is posted through mHandler, so this method may be called from any thread.
     */
    private void removeFBdialog() {
      mHandler.post(new Runnable() {
          @Override
          public void run() {
        	  appMain.removeDialog(15);
          }
      });
    }

    /* Image Adapter */
    
    public class AlbumImageAdapter extends BaseAdapter {
    	private Context mContext;
    	
    	public AlbumImageAdapter(Context c) {
    		mContext = c;
    	}
    	public int getCount() {
    		// The number of cells follows the selected album's count, so it matches the size of
    		// gridBitmaps allocated in albumSelected.
    		return albumCountArray[currentAlbumIndex];
    	}
    	public Object getItem(int position) { return null; }
    	public long getItemId(int position) { return 0; }
    	public View getView(int position, View convertView, ViewGroup parent) {
    		ImageView iv;
    		if (convertView == null) {
    			int pad = 4;
    			iv = new ImageView(mContext);
    			// Four columns share the screen width, each cell 4 pixels narrower than a quarter
    			// of it; on a 480-pixel-wide screen the cells are 116 pixels square with 4 pixels
    			// of padding on every side.
    			int cwidth = ((int)screenWidth / 4) - pad;
    			gridview.setColumnWidth(cwidth);
    			int gridlen = cwidth;
    			iv.setLayoutParams(new AbsListView.LayoutParams(gridlen, gridlen));
    			iv.setScaleType(ImageView.ScaleType.CENTER_CROP);
    			iv.setPadding(pad, pad, pad, pad);
    		} else {
    			// Recycled cells keep their size and padding; only the bitmap is replaced below.
    			iv = (ImageView) convertView;
    		}
    		iv.setImageBitmap(gridBitmaps[position]);
    		return iv;
    	}
    }
}
