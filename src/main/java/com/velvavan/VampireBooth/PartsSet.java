/*
 * Holds the app's shared state in static fields and static helpers. It keeps references to each
 * screen's views, with paired release and delete methods: release methods detach drawables from
 * those views, and delete methods drop ImageCache entries by key. checkItemsStatusList builds
 * itemDictionaryArray from item folders and per-item SharedPreferences, and checkFaceItems,
 * getIndexOfIAPID, getFreeAndPricedItemsArray and checkResumedAsOwn then read it by item index.
 * reloadFaceListTable must fill FaceTable before the model-list methods run. Sharing, bonus,
 * purchase, date and install settings follow one pattern: a check method loads a preferences file
 * into statics, and an update or mark method writes the statics back with commit.
 */
package com.velvavan.VampireBooth;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.util.Log;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.ToggleButton;
import android.widget.VideoView;

import com.facebook.Session;
import com.velvavan.iap3.util.IabHelper;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.security.PublicKey;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * Every member is static, so one copy of each value is shared by all screens for the life of the
 * process. Views stored here stay reachable, with their activity, until a release method clears
 * their drawables or a field is set back to null.
 */
public class PartsSet {
	
	public static boolean shareCompleted = false;
	public static boolean isJpn = false; 
	
	/**
	 * Facebook permission lists, with read-type and publish-type permissions kept in separate
	 * lists.
	 */
	public static final List<String> READ_PERMISSIONS = Arrays.asList("user_photos");
    public static final List<String> PUBLISH_PERMISSIONS = Arrays.asList("publish_actions");
	
	/**
	 * Set by the main activity elsewhere. checkShortageOfVolativeItems likewise casts its sender
	 * to AppMain, so that call needs the main activity.
	 */
	public static AppMain appMainInst = null;
	public static String mItemName;
	public static Const.Managed mManagedType;
	public static PublicKey mPublicKey;
	
	/**
	 * Billing helper and the SKU of the purchase in progress, shared between screens through these
	 * statics.
	 */
	public static IabHelper mHelper = null;
    public static String mItemSku;
    
    /**
     * GPIAP_INITIALIZED mirrors the flag that checkGPIAPinitialized loads and markGPIAPinitialized
     * persists.
     */
    public static RelativeLayout admobAdviewBase = null;
    public static boolean GPIAP_INITIALIZED = false;

    public static int nextIntent;
    public static int currIntent;
    public static int prevIntent;

	public static boolean TapjoyRewardOn = true;
	
	public static String IMEIString;
	public static String IMEIHash;
	
	/**
	 * Indexed in parallel with itemNames: entry i is the icon for itemNames[i]. The first three
	 * entries are 0 because items 0 to 2 are the base layers, which checkFaceItems always forces
	 * on.
	 */
	public static final int itemIcons[] = {
			0,
			0,
			0,
			R.drawable.item_mask00000, // 3
			R.drawable.item_mask00001, // 4
			R.drawable.item_sp00000, // 5
			R.drawable.item_sp00001, // 6
			R.drawable.item_sp00002, // 7
			R.drawable.item_ssp00000, // 8
			R.drawable.item_ssp00001, // 9
			R.drawable.item_ssp00002, // 10
	};
	
	/**
	 * Each entry is "<layer>_<name>". checkItemsStatusList and updateItemsStatus split it at the
	 * underscore: "6_sp00002" gives layer 6 and IAP id "sp00002". The whole string also names the
	 * item's folder under items_dll and its preferences file. An item's position here is its item
	 * index in every other per-item array, so inserting an entry shifts all later indexes.
	 */
	public static final String[] itemNames = {
			"0_eyebase00000",
			"1_teeth00000",
			"2_skin00000",
			"5_mask00000",
			"5_mask00001",
			"6_sp00000",
			"6_sp00001",
			"6_sp00002",
			"6_ssp00000",
			"6_ssp00001",
			"6_ssp00002",
	};
	
	/**
	 * One red-frame view per item, at the same index as itemNames.
	 */
	public static ImageView[] itemRedFrames = new ImageView[itemNames.length];
	
	/**
	 * Item ids sold through in-app billing. Each id equals the second half of an itemNames entry,
	 * so getIndexOfIAPID can map it back to an item index. Its position here is its slot in
	 * resumedItemsAsOwn.
	 */
	public static final String[] itemNamesGPIAP = {
			
			"mask00000",
			"mask00001",
			"sp00002",
			
	};
	/**
	 * A slot is set by registerResumedAsOwn when a purchase is reported before the item list
	 * exists. checkResumedAsOwn applies the slot and clears it.
	 */
	public static boolean[] resumedItemsAsOwn = new boolean[itemNamesGPIAP.length];
	/**
	 * With the current itemNames this is 11, and the per-item arrays below are sized from it.
	 */
	public static int allItemNum = itemNames.length;
	/**
	 * Filled by checkItemsStatusList with each item's preferences file name, which
	 * updateItemsStatus reuses to write ownership.
	 */
	public static String[] itemPlistNames = new String[allItemNum];
	/**
	 * Per-item flag for the current model, 1 for on and 0 for off. checkFaceItems loads it and
	 * updateFaceItems saves it, keyed by IAP id.
	 */
	public static int[] currentItemsOnOff =  new int[allItemNum];
	/**
	 * One map per item, appended by checkItemsStatusList in itemNames order. Keys are the
	 * "KeyItemDic..." strings. Values are Integers except KeyItemDicIAPID, which is a String, so
	 * callers cast on read.
	 */
	public static List<HashMap<String, Object> > itemDictionaryArray = new ArrayList<HashMap<String, Object> >();
	/**
	 * Number of valid leading entries in freeItemIndexArray and pricedItemIndexArray as set by
	 * getFreeAndPricedItemsArray; entries past these counts are left over from earlier runs.
	 */
	public static int freeItemIndexNum = 0;
	public static int pricedItemIndexNum = 0;
	public static int freeItemIndexArray[] = new int[allItemNum];
	public static int pricedItemIndexArray[] = new int[allItemNum];
	public static int HairLayerTable[] = new int[8];
	public static int HigeLayerTable[] = new int[8];
	
	/**
	 * Install flags reset and then set by checkInstallations or checkInstallationsNoCount.
	 * initItemThumbImages reads them to decide whether a marker-priced item shows as free.
	 */
	public static boolean AppInstalledHauntedBoothi = false;
	public static boolean AppInstalledHauntedBoothFreei = false;
	public static boolean AppInstalledHauntedBoothAUi = false;
	public static boolean AppInstalledAlienAvatari = false;
	
	public static boolean AppInstalledVampireBoothi = false;
	public static boolean AppInstalledZombieBoothi = false;
	public static boolean AppInstalledZombieBoothFreei = false;
	
	public static boolean AppInstalledZB2 = false;

	/**
	 * Set by checkTimeStamp: true only when no timestamp was stored yet, that is, on the first
	 * launch.
	 */
	public static boolean startupAtFirst = true;
	public static boolean startupInstructionVirus = true;
	public static boolean startupInstructionCoin = true;
	
	/**
	 * previousTimeMillis is written by updateTimeStamp and previousVirusTimeMillis by
	 * updateVirusTimeStamp. Callers set the field before calling those methods, since neither
	 * reads the clock.
	 */
	public static long previousTimeMillis = 0;
	public static long previousVirusTimeMillis = 0;
	
	/**
	 * Holds the placeholder until checkItemVersion sets the current version. updateItemVersion
	 * then persists whatever value this field holds.
	 */
	public static int ItemVersion = 9999999;
	public static boolean ItemVersionMet = false;
	
	/**
	 * Saved model names keyed "zdata_<index>". Index 0 is always "def_face", and FaceListNum
	 * counts the entries including it. Null until reloadFaceListTable runs.
	 */
	public static Hashtable<String, String> FaceTable = null;
	public static int FaceListNum = 0;
	
	/**
	 * Paths of the last camera capture and picked photo, plus the camera preview geometry, shared
	 * between the camera, confirm and edit screens.
	 */
	public static String savedCameraJpg = null;
	public static String selectedPhotoJpg = null;
	public static float cameraScreenWidth = 0.0f;
	public static float cameraScreenHeight = 0.0f;
	public static float cameraScreenLeftMargin = 0.0f;
	public static float cameraScreenTopMargin = 0.0f;
	
	// splash

	public static ImageView splashBG = null;
	/**
	 * Splash screen views.
	 */
	public static ImageView splashTopBar = null;
	public static ImageView splashBtmBar = null;

	// gallery

	public static RelativeLayout galleryTopbar = null;
	/**
	 * Gallery screen views. galleryScrollPosition is kept in a static so that it outlives any one
	 * gallery view.
	 */
	public static Button galleryBackBtn = null;
	public static Button galleryEditBtn = null;
	public static TextView galleryTopbarTitle = null;
	public static ScrollView galleryGalleryScroll = null;
	public static RelativeLayout galleryGalleryContent = null;
	public static int galleryScrollPosition = 0;
	public static void resetGalleryScrollPosition() {
		galleryScrollPosition = 0;
	}
	public static void setGalleryScrollPosition(int pos) {
		galleryScrollPosition = pos;
	}
	
	// Start act

	public static RelativeLayout startZB2PromoBase = null;
	/**
	 * Promotion banner views on the start screen.
	 */
	public static Button startZB2PromoButton = null;
	public static ImageButton startZB2PromoCloseButton = null;
	
	/**
	 * Start screen bars, icons and present buttons. releaseStartActBmps clears their drawables and
	 * sets several of them to null.
	 */
	public static RelativeLayout startTopbar = null;
	public static RelativeLayout startBtmbar = null;
	public static RelativeLayout startAppsbar = null;
	
	public static ImageView startLogoZombie = null;
	public static ImageView startLargeIcon = null;
	public static RelativeLayout startGalleryIconBase = null;
	public static ImageView startGalleryIcon = null;
	public static ImageButton startStartButton = null;
	public static ImageButton startAddButton = null;
	public static TextView startBloodLabel = null;
	public static ImageView startIconZBi = null;
	public static ImageView startIconHBi = null;
	public static ImageView startIconAAi = null;
	public static ImageView startIconVBi = null;
	public static ImageView startIconZB2 = null;
	public static RelativeLayout startIconZBBasei = null;
	public static RelativeLayout startIconHBBasei = null;
	public static RelativeLayout startIconAABasei = null;
	public static RelativeLayout startIconVBBasei = null;
	public static RelativeLayout startIconZB2Base = null;
	public static ImageView startVirusBase = null;
	public static RelativeLayout startVirusBaseBase = null;
	public static TextView startRemainTimeTxt = null;
	public static ImageView startIconOvlyAAi = null;
	public static ImageView startIconOvlyHBi = null;
	public static ImageView startIconOvlyZBi = null;
	public static ImageButton startInfoBtn = null;
	public static ImageView startIconOvlyZB2 = null;

	public static ImageButton startPresentMaini = null;
	public static ImageButton startPresentApp00i = null;
	public static ImageButton startPresentApp01i = null;
	public static ImageButton startPresentApp10i = null;
	public static ImageButton startPresentApp11i = null;
	public static ImageButton startPresentApp20i = null;
	public static ImageButton startPresentApp21i = null;
	
	// camera

	public static RelativeLayout cameraBase = null;
	/**
	 * Camera screen bars and the shutter button, whose red overlay image is kept as a separate
	 * view.
	 */
	public static RelativeLayout cameraTopBarBase = null;
	public static RelativeLayout cameraBtmBarBase = null;
	public static ImageView cameraTopBar = null;
	public static ImageView cameraBtmBar = null;
	
	public static ImageButton cameraShutterButton = null;
	public static ImageView cameraShutterButtonRed = null;
	public static Button cameraBackButton = null;

	// confirm
	
	public static ImageView confirmImage = null;
	/**
	 * Confirm screen views. imageOffX, imageOffY, imageZoom and rotationAngle hold the photo
	 * placement the user sets there.
	 */
	public static RelativeLayout confirmBottomBar = null;
	public static ImageView confirmBottomBarBg = null;
	public static RelativeLayout confirmTopBar = null;
	public static ImageView confirmTopBarBg = null;
	public static Button confirmOk = null;
	public static ImageView confirmOkRed = null;
	public static Button confirmCancel = null;
	public static float imageOffX = 0.0f;
	public static float imageOffY = 0.0f;
	public static float imageZoom = 1.0f;
	public static float rotationAngle = 0.0f;
	public static Button confirmRot90 = null;
	public static ImageView confirmRot90Overlay = null;
	public static RelativeLayout confirmRotBase = null;

	/**
	 * Removes the confirm screen's cached bitmaps by key. Each key has to match the one used when
	 * the image was cached character for character, or nothing is removed. The header and footer
	 * keys are shared with deleteEditBitmaps and deleteEdit2Bitmaps, so any one of these calls
	 * drops those images for all three screens.
	 */
	public static void deleteConfirmBitmap() {
		ImageCache.deleteImage("imagecache.key.header");
		ImageCache.deleteImage("imagecache.key.footer");
		ImageCache.deleteImage("imagecache.key.bt.ok");
		ImageCache.deleteImage("imagecache.key.bt.revert");
		ImageCache.deleteImage("imagecache.key.confirm.photo.image");
	}
	
	/**
	 * Detaches bitmaps and resources from the confirm and edit views so that the views no longer
	 * hold the images. The null checks let this run before a screen has been built. ImageCache
	 * entries are left in place; deleteConfirmBitmap removes them.
	 */
	public static void releaseConfirmBitmap() {
		if(confirmTopBarBg != null)
			confirmTopBarBg.setImageBitmap(null);
		if(confirmBottomBarBg != null)
			confirmBottomBarBg.setImageBitmap(null);
		if(confirmImage != null)
			confirmImage.setImageBitmap(null);
		if(editImage != null) 
			editImage.setImageBitmap(null);
		if(editLensImage != null) 
			editLensImage.setImageBitmap(null);
		
		if(editImageLEye != null) editImageLEye.setImageBitmap(null);
		if(editImageREye != null) editImageREye.setImageBitmap(null);
		if(editImageMouth != null) editImageMouth.setImageBitmap(null);

		if(confirmRot90 != null) confirmRot90.setBackgroundResource(0);
		if(confirmRot90Overlay != null) confirmRot90Overlay.setImageResource(0);
		
		if(confirmRot90 != null) confirmRot90.setBackgroundResource(0);
		if(confirmRot90Overlay != null) confirmRot90Overlay.setImageResource(0);
		
	}
	
	// edit

	public static Bitmap editImageBitmap = null;
	public static RelativeLayout editImageBase = null;
	public static ImageView editImage = null;
	public static ImageView editImageLEye = null;
	public static ImageView editImageREye = null;
	public static ImageView editImageMouth = null;
	public static RelativeLayout editBottomBar = null;
	public static RelativeLayout editTopBar = null; 
	public static Button editOk = null;
	public static Button editCancel = null;
	public static RelativeLayout editLensBase = null;

	public static LensView editLensImage = null;
	public static ImageView editLensCol = null;
	public static ImageView editLensPointer = null;

	public static TextView editTitle = null;
	public static Button editRot90 = null;
	public static ImageView editRot90Overlay = null;
	public static RelativeLayout editRotBase = null;

	/**
	 * Sets the drawable of the edit screen buttons, eye and mouth overlays and lens parts to
	 * resource 0, which leaves the view with no drawable. The views themselves stay referenced.
	 */
	public static void releaseEditBitmaps() {
		if(editOk != null) editOk.setBackgroundResource(0);
		if(editCancel != null) editCancel.setBackgroundResource(0);
		if(editRot90 != null) editRot90.setBackgroundResource(0);
		if(editRot90Overlay != null) editRot90Overlay.setImageResource(0);
		if(editImageLEye != null) editImageLEye.setImageResource(0);
		if(editImageREye != null) editImageREye.setImageResource(0);
		if(editImageMouth != null) editImageMouth.setImageResource(0);
		if(editLensCol != null) editLensCol.setImageResource(0);
		if(editLensPointer != null) editLensPointer.setImageResource(0);
	}

	/**
	 * Removes the header, footer and red button base images from ImageCache. These keys are shared
	 * with the confirm and edit2 delete methods.
	 */
	public static void deleteEditBitmaps() {
		ImageCache.deleteImage("imagecache.key.header");
		ImageCache.deleteImage("imagecache.key.footer");
		ImageCache.deleteImage("imagecache.key.round.rect.button.base.red");
	}

	// edit2

	public static RelativeLayout edit2ImageBase = null;
	/**
	 * Second edit screen; its fields mirror the edit screen, plus a trash button and its own
	 * bitmap.
	 */
	public static ImageView edit2Image = null;
	public static ImageView edit2ImageLEye = null;
	public static ImageView edit2ImageREye = null;
	public static ImageView edit2ImageMouth = null;
	public static RelativeLayout edit2BottomBar = null;
	public static RelativeLayout edit2TopBar = null;
	public static Button edit2Ok = null;
	public static Button edit2Cancel = null;
	public static RelativeLayout edit2LensBase = null;

	public static LensView edit2LensImage = null;
	public static ImageView edit2LensCol = null;
	public static ImageView edit2LensPointer = null;

	public static TextView edit2Title = null;
	public static ImageButton edit2TrushBtn = null;

	public static Bitmap edit2Bitmap = null;

	/**
	 * Same clearing as releaseEditBitmaps, applied to the second edit screen. The trash button
	 * loses both its background and its image.
	 */
	public static void releaseEdit2Bitmaps() {
		if(edit2Ok != null) edit2Ok.setBackgroundResource(0);
		if(edit2Cancel != null) edit2Cancel.setBackgroundResource(0);
		if(edit2TrushBtn != null) { edit2TrushBtn.setBackgroundResource(0); edit2TrushBtn.setImageResource(0); }
		if(edit2ImageLEye != null) edit2ImageLEye.setImageResource(0);
		if(edit2ImageREye != null) edit2ImageREye.setImageResource(0);
		if(edit2ImageMouth != null) edit2ImageMouth.setImageResource(0);
		if(edit2LensCol != null) edit2LensCol.setImageResource(0);
		if(edit2LensPointer != null) edit2LensPointer.setImageResource(0);
	}

	/**
	 * Drops the same three cache keys as deleteEditBitmaps, so calling both is harmless.
	 */
	public static void deleteEdit2Bitmaps() {
		ImageCache.deleteImage("imagecache.key.header");
		ImageCache.deleteImage("imagecache.key.footer");
		ImageCache.deleteImage("imagecache.key.round.rect.button.base.red");
	}
	
	// title

	public static ImageView titleView = null;
	/**
	 * Title screen views.
	 */
	public static ImageView ifoView = null;
	public static ImageView gripBtmBar = null;
	public static ImageView gripBackBiew = null;

	public static ImageView titleTopBar = null;
	public static ImageView titleBtmBar = null;

	/**
	 * Detaches the title screen bitmaps from their views.
	 */
	public static void releaseTitle() {
		if(titleView != null)
			titleView.setImageBitmap(null);
		if(titleBtmBar != null)
			titleBtmBar.setImageBitmap(null);
		if(titleTopBar != null)
			titleTopBar.setImageBitmap(null);
	}
	/**
	 * Deletes title screen cache entries. These keys are spelled differently from the "imagecache"
	 * keys elsewhere and match only entries cached under the same exact spelling.
	 */
	public static void releaseTitleBitmap() {
		ImageCache.deleteImage("imagacache.key.shutter");
		ImageCache.deleteImage("imagacache.key.bottom.bar");
		ImageCache.deleteImage("imagacache.key.top.bar");
		ImageCache.deleteImage("imagacache.key.bt.new");
		ImageCache.deleteImage("imagacache.key.bt.open");
	}
	
	// open

	public static ImageView	botViewPreview = null;
	/**
	 * Model list screen views. modelListView presents the entries kept in FaceTable.
	 */
	public static ImageView listBack = null;
	public static ImageView listBottom = null;
	public static ImageView listTop = null;
	public static ListView modelListView = null;
	
	/**
	 * Detaches bitmaps from the list screen views, including cancelBtnFaceGrid, which is declared
	 * in the camera group below.
	 */
	public static void releaseOpen() {
		if(listBack != null) listBack.setImageBitmap(null);
		if(listTop != null) listTop.setImageBitmap(null);
		if(cancelBtnFaceGrid != null) cancelBtnFaceGrid.setImageBitmap(null);
	}

	/**
	 * Removes list screen cache entries. The revert button key is also deleted by
	 * deleteConfirmBitmap.
	 */
	public static void releaseOpenBitmap() {
		ImageCache.deleteImage("imagacache.key.bg.list");
		ImageCache.deleteImage("imagacache.key.top.bar");
		ImageCache.deleteImage("imagecache.key.bt.revert");
	}
	
	// camera

	public static ImageView cameraFooter = null;
	/**
	 * More camera-related buttons; cancelBtnFaceGrid is also cleared by releaseOpen.
	 */
	public static ImageButton infoButton = null;
	public static ImageButton tellButton = null;
	public static ImageButton webButton = null;
	public static ImageButton closeButton = null;
	public static ImageButton cancelBtnFaceGrid = null;
	public static ImageButton shutterBtn = null;
	public static ImageButton cancelCameraBtn = null;
	
	public static void deleteCameraBitmap() {
	}
	
	/**
	 * Clears camera bar and shutter drawables. The shutter button loses both its foreground image
	 * and its background.
	 */
	public static void releaseCameraBitmap() {
		if(cameraTopBar != null)
			cameraTopBar.setImageResource(0);
		if(cameraBtmBar != null)
			cameraBtmBar.setImageResource(0);
		if(cameraShutterButton != null) {
			cameraShutterButton.setImageResource(0);
			cameraShutterButton.setBackgroundResource(0);
		}
		if(cameraShutterButtonRed != null) {
			cameraShutterButtonRed.setImageResource(0);
		}
	}
	
	// Image input select

	public static ImageView imageInputSelectBg = null;
	/**
	 * Views of the screen that chooses between camera and photo library.
	 */
	public static ImageButton imageInputSelectCamera = null;
	public static ImageButton imageInputSelectLibrary = null;

	public static RelativeLayout imageInputSelectTopbar = null;
	public static RelativeLayout imageInputSelectBtmbar = null;
	public static ImageView imageInputSelectTopbarBg = null;
	public static ImageView imageInputSelectBtmbarBg = null;

	public static Button imageInputSelectBackButton = null;
	public static ImageView imageInputSelectHowto = null;

	public static TextView imageInputSelectInstruction = null;
	public static TextView imageInputSelectBtmInstruction = null;
	public static TextView imageInputSelectTitle = null;
	
	/**
	 * Clears this screen's drawables and also empties its three text labels.
	 */
	public static void releaseImageInput() {
		if(imageInputSelectBg != null) imageInputSelectBg.setImageResource(0);
		if(imageInputSelectTopbarBg != null) imageInputSelectTopbarBg.setImageResource(0);
		if(imageInputSelectBtmbarBg != null) imageInputSelectBtmbarBg.setImageResource(0);
		if(imageInputSelectCamera != null) { imageInputSelectCamera.setImageResource(0); imageInputSelectCamera.setBackgroundResource(0); }
		if(imageInputSelectLibrary != null) { imageInputSelectLibrary.setImageResource(0); imageInputSelectLibrary.setBackgroundResource(0); }
		if(imageInputSelectBackButton != null) imageInputSelectBackButton.setBackgroundResource(0);
		if(imageInputSelectHowto != null) imageInputSelectHowto.setImageResource(0);
		if(imageInputSelectTitle != null) imageInputSelectTitle.setText("");
		if(imageInputSelectInstruction != null) imageInputSelectInstruction.setText("");
		if(imageInputSelectBtmInstruction != null) imageInputSelectBtmInstruction.setText("");
	}

	// Display

	public static RelativeLayout dispTopbar = null;
	/**
	 * Display screen views: bars, switch, item strip and the red overlays shown on buttons.
	 */
	public static ImageButton dispBackBtn = null;
	public static RelativeLayout dispBtmbar = null;
	public static ImageButton dispCameraVideoBtn = null;
	public static RelativeLayout dispSwitchBaseLayout = null;
	public static ImageView dispSwitchBase = null;
	public static ImageButton dispSwitchBtn = null;
	public static ImageButton dispItemsBtn = null;
	public static ImageButton dispUpBtn = null;

	public static ImageView dispCameraVideoBtnRed = null;
	public static ImageView dispItemsBtnRed = null;

	public static ImageButton dispTrushBtn = null;
	public static Button dispEditBtn = null;
	
	public static RelativeLayout dispItemsBase = null;
	public static HorizontalScrollView dispItemsScroll = null;
	public static ImageView dispItemsBound = null;
	public static RelativeLayout dispItemsScrollContent = null;

	
	/**
	 * Clears drawables from the display screen buttons and switch. ImageButtons lose both their
	 * image and their background.
	 */
	public static void releaseDispBitmap() {
		if(dispBackBtn != null) { dispBackBtn.setImageResource(0); dispBackBtn.setBackgroundResource(0); }
		if(dispTrushBtn != null) { dispTrushBtn.setImageResource(0); dispTrushBtn.setBackgroundResource(0); }
		if(dispEditBtn != null) { dispEditBtn.setBackgroundResource(0); }
		if(dispItemsBtn != null) { dispItemsBtn.setImageResource(0); dispItemsBtn.setBackgroundResource(0); }
		if(dispItemsBtnRed != null) { dispItemsBtnRed.setImageResource(0); }
		if(dispCameraVideoBtn != null) { dispCameraVideoBtn.setImageResource(0); dispCameraVideoBtn.setBackgroundResource(0); }
		
		if(dispSwitchBase != null) dispSwitchBase.setImageResource(0);
		if(dispSwitchBtn != null) dispSwitchBtn.setImageResource(0);
		if(dispUpBtn != null) dispUpBtn.setImageResource(0);
		if(dispCameraVideoBtnRed != null) dispCameraVideoBtnRed.setImageResource(0);
	}
	
	public static void deleteDispBitmap() {
	}

	// Items view

	public static RelativeLayout itemsView = null;
	/**
	 * Item picker screen views: coin display, face preview layers and the random button.
	 */
	public static RelativeLayout itemsViewTopbar = null;
	public static RelativeLayout itemsViewBtmbar = null;
	public static ImageView itemsViewTopbarBg = null;
	public static ImageView itemsViewBtmbarBg = null;

	public static Button itemsViewBackBtn = null;
	public static ImageButton itemsViewCoinBtn = null;

	public static Button itemsViewConfirmBtn = null;
	public static ImageView itemsViewConfirmRed = null;

	public static TextView itemsViewCoinsNumText = null;
	public static TextView itemsViewPriceText = null;
	public static ImageView itemsViewCoinBg = null;
	public static ImageView itemsViewCoinIcon = null;
	public static ImageView itemsViewBtmCoinIcon = null;
	
	public static RelativeLayout itemsViewFaceBase = null;
	public static ImageView itemsViewFaceBg = null;
	public static ImageView itemsViewFaceLEyeI = null;
	public static ImageView itemsViewFaceREyeI = null;
	public static ImageView itemsViewFaceFace = null;
	public static ImageView itemsViewFaceHige = null;
	public static ImageView itemsViewFaceHair = null;
	public static ImageView itemsViewFaceSpecial = null;

	public static ImageButton itemsViewRandomButton = null;
	public static ImageView itemsViewRandomRed = null;
	public static TextView itemsViewRandomTxt = null;
	public static RelativeLayout itemsViewCoinBase = null;
	
	/**
	 * Flag about whether the skin choice in the item view offers a "none" entry; set elsewhere.
	 */
	public static boolean itemsViewSkinHasNone = true;
	
	
	/**
	 * Clears item picker drawables. The face preview image views are not touched here.
	 */
	public static void releaseItemsViewImages() {
		if(itemsViewCoinBtn != null) itemsViewCoinBtn.setImageResource(0);
		if(itemsViewBtmbarBg != null) itemsViewBtmbarBg.setImageResource(0);
		if(itemsViewTopbarBg != null) itemsViewTopbarBg.setImageResource(0);

		if(itemsViewConfirmBtn != null) itemsViewConfirmBtn.setBackgroundResource(0);
		if(itemsViewConfirmRed != null) itemsViewConfirmRed.setImageResource(0);
		
		if(itemsViewCoinBg != null) itemsViewCoinBg.setImageResource(0);
		if(itemsViewCoinIcon != null) itemsViewCoinIcon.setImageResource(0);
		if(itemsViewBtmCoinIcon != null) itemsViewBtmCoinIcon.setImageResource(0);
		
		if(itemsViewRandomButton != null) { itemsViewRandomButton.setBackgroundResource(0); itemsViewRandomButton.setImageResource(0); }
		if(itemsViewRandomRed != null) itemsViewRandomRed.setImageResource(0);
		if(itemsViewBackBtn != null) itemsViewBackBtn.setBackgroundResource(0);
	
	}

	public static void deleteItemsViewImages() {
	}

	// share photo
	
	public static RelativeLayout sharePhotoTopBar = null;
	/**
	 * Photo sharing screen views and the share settings that checkSharePhotoSettings loads and
	 * updateSharePhotoSettings saves. A "Valid" flag must be true for its matching "On" flag to
	 * stay on after loading.
	 */
	public static RelativeLayout sharePhotoBtmBar = null;
	public static ImageView sharePhotoImage = null;
	public static ImageView sharePhotoTopBarBg = null;
	public static ImageView sharePhotoBtmBarBg = null;

	public static Button sharePhotoBackButton  = null;
	public static Button sharePhotoUploadButton = null;
	public static ImageButton sharePhotoSaveButton = null;
	public static ImageButton sharePhotoMailButton = null;

	public static TextView sharePhotoSaveText = null;
	public static TextView sharePhotoMailText = null;

	public static ImageView sharePhotoUploadRed = null;
	public static ImageView sharePhotoSaveRed = null;
	public static ImageView sharePhotoShareRed = null;
	 
	public static ImageButton sharePhotoShareButton = null;
	public static TextView sharePhotoShareText = null;
	
	public static RelativeLayout sharePhotoSwitchesBase = null;
	public static EditText sharePhotoDescription = null;
	public static boolean SharePhotoEmailOn = false;
	public static String SharePhotoEmailAddresses;
	public static boolean SharePhotoTwitterValid = false;
	public static boolean SharePhotoTwitterOn = false;
	public static boolean SharePhotoFacebookValid = false;
	public static boolean SharePhotoFacebookOn = false;
	public static boolean SharePhotoSaveOn = false;
	public static TextView sharePhotoLabelSave = null;
	public static TextView sharePhotoLabelTwitter = null;
	public static TextView sharePhotoLabelFacebook = null;
	public static ImageView sharePhotoMessageBack = null;
	public static ImageView sharePhotoBg = null;

	public static RelativeLayout sharePhotoMethodTwitter = null;
	public static RelativeLayout sharePhotoMethodFacebook = null;
	public static ImageView sharePhotoMethodTwitterBg = null;
	public static ImageView sharePhotoMethodFacebookBg = null;
	public static TextView sharePhotoTitle = null;
	
	public static ToggleButton sharePhotoToggleSave = null;
	public static ToggleButton sharePhotoToggleTwitter = null;
	public static ToggleButton sharePhotoToggleFacebook = null;

	public static Button sharePhotoSettingTwitter = null;
	public static Button sharePhotoSettingFacebook = null;
	
	/**
	 * Clears drawables across the photo share screen, including mailAddressesAddButton from the
	 * mail group, which releaseShareMovieImages also clears. The captured photo bitmap is detached
	 * last.
	 */
	public static void releaseSharePhotoImages() {
		if(sharePhotoTopBarBg != null) sharePhotoTopBarBg.setImageResource(0);
		if(sharePhotoBackButton != null) sharePhotoBackButton.setBackgroundResource(0);
		if(sharePhotoUploadButton != null) sharePhotoUploadButton.setBackgroundResource(0);
		if(sharePhotoBtmBarBg != null) sharePhotoBtmBarBg.setImageResource(0);
		if(sharePhotoShareButton != null) { sharePhotoShareButton.setBackgroundResource(0); sharePhotoShareButton.setImageResource(0); }
		if(sharePhotoSaveButton != null) sharePhotoSaveButton.setBackgroundColor(0);
		if(sharePhotoSaveButton != null) sharePhotoSaveButton.setImageResource(0);
		if(sharePhotoUploadRed != null) sharePhotoUploadRed.setImageResource(0);
		if(sharePhotoShareRed != null) sharePhotoShareRed.setImageResource(0);
		if(sharePhotoSaveRed != null) sharePhotoSaveRed.setImageResource(0);
		
		if(mailAddressesAddButton != null) mailAddressesAddButton.setBackgroundResource(0);
		if(sharePhotoMessageBack != null) sharePhotoMessageBack.setImageResource(0);
		if(sharePhotoBg != null) sharePhotoBg.setImageResource(0);

		if(sharePhotoMethodTwitterBg != null) sharePhotoMethodTwitterBg.setImageResource(0);
		if(sharePhotoMethodFacebookBg != null) sharePhotoMethodFacebookBg.setImageResource(0);
		
		if(sharePhotoSettingTwitter != null) sharePhotoSettingTwitter.setBackgroundResource(0);
		if(sharePhotoSettingFacebook != null) sharePhotoSettingFacebook.setBackgroundResource(0);
		if(sharePhotoToggleTwitter != null) sharePhotoToggleTwitter.setBackgroundResource(0);
		if(sharePhotoToggleFacebook != null) sharePhotoToggleFacebook.setBackgroundResource(0);
		
		if(sharePhotoMailButton != null) { sharePhotoMailButton.setBackgroundResource(0); sharePhotoMailButton.setImageResource(0); }
		if(sharePhotoImage != null) sharePhotoImage.setImageBitmap(null);
	}
	
	/**
	 * Drops the cached captured image so that the next share screen decodes a fresh one.
	 */
	public static void deleteSharePhotoImages() {
		ImageCache.deleteImage("imagecache.key.captured.image");
	}

	/// share movie
	
	public static RelativeLayout shareMovieTopBar = null;
	/**
	 * Movie sharing screen views and settings, persisted by checkShareMovieSettings and
	 * updateShareMovieSettings under the same Valid/On rule as photos.
	 */
	public static RelativeLayout shareMovieBtmBar = null;
	public static ImageView shareMovieTopBarBg = null;
	public static ImageView shareMovieBtmBarBg = null;

	public static Button shareMovieBackButton  = null;
	public static Button shareMovieUploadButton = null;
	public static ImageButton shareMovieSaveButton = null;
	public static TextView shareMovieSaveText = null;
	public static ImageView shareMovieSaveRed = null;
	public static ImageView shareMovieShareRed = null;
	public static ImageButton shareMovieShareButton = null;
	public static TextView shareMovieShareText = null;
	
	public static ImageButton shareMovieMailButton = null;
	public static TextView shareMovieMailText = null;
	
	public static RelativeLayout shareMovieSwitchesBase = null;
	public static EditText shareMovieDescription = null;
	public static boolean ShareMovieEmailOn = false;
	public static String ShareMovieEmailAddresses;
	public static boolean ShareMovieYoutubeValid = false;
	public static boolean ShareMovieYoutubeOn = false;
	public static boolean ShareMovieFacebookValid = false;
	public static boolean ShareMovieFacebookOn = false;
	public static boolean ShareMovieSaveOn = false;
	public static TextView shareMovieLabelSave = null;
	public static TextView shareMovieLabelYoutube = null;
	public static TextView shareMovieLabelFacebook = null;
	public static TextView shareMovieTitle = null;
	public static ImageView shareMovieFrameImage = null;
	public static VideoView shareMovieVideoView = null;
	
	public static RelativeLayout shareMovieVideoBase = null;
	public static ImageView shareMovieMessageBack = null;
	public static ImageView shareMovieBg = null;

	public static RelativeLayout shareMovieMethodFacebook = null;
	public static ImageView shareMovieMethodFacebookBg = null;
	public static ImageView shareMovieMethodEmailBg = null;
	
	public static ToggleButton shareMovieToggleSave = null;
	public static ToggleButton shareMovieToggleYoutube = null;
	public static ToggleButton shareMovieToggleFacebook = null;

	public static Button shareMovieSettingYoutube = null;
	public static Button shareMovieSettingFacebook = null;

	/**
	 * Movie share counterpart of releaseSharePhotoImages. It also detaches the frame image bitmap.
	 */
	public static void releaseShareMovieImages() {
		if(shareMovieTopBarBg != null) shareMovieTopBarBg.setImageResource(0);
		if(shareMovieBackButton != null) shareMovieBackButton.setBackgroundResource(0);
		if(shareMovieUploadButton != null) shareMovieUploadButton.setBackgroundResource(0);
		if(shareMovieBtmBarBg != null) shareMovieBtmBarBg.setImageResource(0);
		if(shareMovieShareButton != null) { shareMovieShareButton.setBackgroundResource(0); shareMovieShareButton.setImageResource(0); }
		if(shareMovieSaveButton != null) shareMovieSaveButton.setBackgroundResource(0);
		if(shareMovieSaveButton != null) shareMovieSaveButton.setImageResource(0);
		if(shareMovieSaveRed != null) shareMovieSaveRed.setImageResource(0);
		if(shareMovieShareRed != null) shareMovieShareRed.setImageResource(0);
		
		if(mailAddressesAddButton != null) mailAddressesAddButton.setBackgroundResource(0);
		if(shareMovieMessageBack != null) shareMovieMessageBack.setImageResource(0);
		if(shareMovieBg != null) shareMovieBg.setImageResource(0);

		if(shareMovieMethodFacebookBg != null) shareMovieMethodFacebookBg.setImageResource(0);
		if(shareMovieMethodEmailBg != null) shareMovieMethodEmailBg.setImageResource(0);
		
		if(shareMovieSettingFacebook != null) shareMovieSettingFacebook.setBackgroundResource(0);
		if(shareMovieToggleFacebook != null) shareMovieToggleFacebook.setBackgroundResource(0);
		
		if(shareMovieMailButton != null) { shareMovieMailButton.setBackgroundResource(0); shareMovieMailButton.setImageResource(0); }
		if(shareMovieFrameImage != null) shareMovieFrameImage.setImageBitmap(null);
	}
	
	/**
	 * Deletes the cached movie frame; the key has to match the caching call exactly.
	 */
	public static void deleteShareMovieImages() {
		ImageCache.deleteImage("imagaceche.key.movie.frame");
	}
	
	/// mail addresses

	public static RelativeLayout mailAddressesBase = null;
	/**
	 * Mail address list views, shared by the photo and movie share screens.
	 */
	public static LinearLayout mailAddressesListLL = null;
	public static ScrollView mailAddressesListBase = null;
	public static Button mailAddressesAddButton = null;
	
	/// share back

	public static ImageView qView = null;
	/**
	 * Views of the screen shown after sharing.
	 */
	public static RelativeLayout shareBackTopBar = null;
	public static RelativeLayout shareBackBtmBar = null;
	public static RelativeLayout glArea = null;
	public static ImageView shareBackTopBarBg = null;
	public static ImageView shareBackBtmBarBg = null;

	// Bitmaps

	public static Bitmap commonBackgroundBmp = null;
	/**
	 * Bitmaps shared by several screens. releaseOnTerminate and releaseStartActBmps drop the
	 * references but do not recycle the bitmaps.
	 */
	public static Bitmap commonTopbarBmp = null;
	public static Bitmap commonBtmbarBmp = null;
	public static Bitmap commonBtmbarLBmp = null;
	public static Bitmap commonBtmbarSBmp = null;
	public static Bitmap commonAppsbarBmp = null;

	/**
	 * Arrays of image views, filled elsewhere.
	 */
	public static ImageView[] ivArray = null;
	public static ImageView[] ibArray = null;
	
	/**
	 * Builds the six shared bar animations. With RELATIVE_TO_SELF, a Y value of -1.0 is one full
	 * view height above the resting spot and 1.0 is one height below. So transShowTop slides a top
	 * bar down from -1 to 0, and transHideTop moves it back up. Slides take 300 ms and fades 100
	 * ms. setFillAfter keeps the end state, so a hidden bar stays off screen after the animation.
	 * The fields are null until this runs, and every view that starts one of them uses the same
	 * instance.
	 */
	public static void initTranslateAnimation() {
		transShowTop =  new TranslateAnimation(
				Animation.RELATIVE_TO_SELF, 0.0f,
				Animation.RELATIVE_TO_SELF, 0.0f,
				Animation.RELATIVE_TO_SELF, -1.0f,
				Animation.RELATIVE_TO_SELF, 0.0f
				);
		
		transHideTop =  new TranslateAnimation(
				Animation.RELATIVE_TO_SELF, 0.0f,
				Animation.RELATIVE_TO_SELF, 0.0f,
				Animation.RELATIVE_TO_SELF, 0.0f,
				Animation.RELATIVE_TO_SELF, -1.0f
				);

		transShowBtm =  new TranslateAnimation(
				Animation.RELATIVE_TO_SELF, 0.0f,
				Animation.RELATIVE_TO_SELF, 0.0f,
				Animation.RELATIVE_TO_SELF, 1.0f,
				Animation.RELATIVE_TO_SELF, 0.0f
				);

		transHideBtm =  new TranslateAnimation(
				Animation.RELATIVE_TO_SELF, 0.0f,
				Animation.RELATIVE_TO_SELF, 0.0f,
				Animation.RELATIVE_TO_SELF, 0.0f,
				Animation.RELATIVE_TO_SELF, 1.0f
				);

		fadeIn = new AlphaAnimation(0.0f, 1.0f);
		fadeOut = new AlphaAnimation(1.0f, 0.0f);
		
		transShowTop.setDuration(300);
		transHideTop.setDuration(300);
		transShowBtm.setDuration(300);
		transHideBtm.setDuration(300);
		fadeIn.setDuration(100);
		fadeOut.setDuration(100);
		
		transShowTop.setFillAfter(true);
		transHideTop.setFillAfter(true);
		transShowBtm.setFillAfter(true);
		transHideBtm.setFillAfter(true);
		fadeIn.setFillAfter(true);
		fadeOut.setFillAfter(true);
	}
	
	/**
	 * Matrices and original size, center and offset of the photo being placed, used with setMatrix
	 * and multMatrix.
	 */
	public static Matrix imageOrgMatrix;
	public static Matrix imageAddMatrix;
	public static Matrix imageCurrMatrix;
	public static float imageOrgW = 0;
	public static float imageOrgH = 0;
	public static float imageOrgCenterX = 0;
	public static float imageOrgCenterY = 0;
	public static float imageOrgOffX = 0;
	public static float imageOrgOffY = 0;
	public static TranslateAnimation transShowTop;
	public static TranslateAnimation transHideTop;
	public static TranslateAnimation transShowBtm;
	public static TranslateAnimation transHideBtm;
	public static AlphaAnimation fadeIn;
	public static AlphaAnimation fadeOut;
	
	/**
	 * Drops the references to the shared bitmaps so the garbage collector can reclaim them once no
	 * view uses them. The bitmaps are not recycled here.
	 */
	public static void releaseOnTerminate() {
		
		if(commonBackgroundBmp != null) commonBackgroundBmp = null;
		if(commonTopbarBmp != null) commonTopbarBmp = null;
		if(commonBtmbarBmp != null) commonBtmbarBmp = null;
		if(commonBtmbarLBmp != null) commonBtmbarLBmp = null;
		if(commonAppsbarBmp != null) commonAppsbarBmp = null;
		
	}
	
	/**
	 * Clears the start screen drawables, then sets several view fields and commonBackgroundBmp to
	 * null. The start screen must look those views up again before it uses these fields. Fields
	 * that are only cleared, such as startStartButton, still point to the old views.
	 */
	public static void releaseStartActBmps() {
		
		if(startStartButton != null) startStartButton.setImageResource(0);
		if(startAddButton != null) startAddButton.setImageResource(0);
		if(startIconZBi != null) startIconZBi.setImageResource(0);
		if(startIconHBi != null) startIconHBi.setImageResource(0);
		if(startIconAAi != null) startIconAAi.setImageResource(0);
		if(startIconZB2 != null) startIconZB2.setImageResource(0);
		if(startVirusBase != null) startVirusBase.setImageResource(0);
		if(startIconOvlyAAi != null) startIconOvlyAAi.setImageResource(0);
		if(startIconOvlyHBi != null) startIconOvlyHBi.setImageResource(0);
		if(startIconOvlyZBi != null) startIconOvlyZBi.setImageResource(0);
		if(startIconOvlyZB2 != null) startIconOvlyZB2.setImageResource(0);
		if(startInfoBtn != null) startInfoBtn.setImageResource(0);
		if(startPresentMaini != null) startPresentMaini.setImageResource(0);
		if(startPresentApp00i != null) startPresentApp00i.setImageResource(0);
		if(startPresentApp01i != null) startPresentApp01i.setImageResource(0);
		if(startPresentApp10i != null) startPresentApp10i.setImageResource(0);
		if(startPresentApp11i != null) startPresentApp11i.setImageResource(0);
		if(startPresentApp20i != null) startPresentApp20i.setImageResource(0);
		if(startPresentApp21i != null) startPresentApp21i.setImageResource(0);
		
		if(startIconVBi != null) { startIconVBi.setImageResource(0); startIconVBi.setBackgroundResource(0); }
		
		if(startLargeIcon != null) { startLargeIcon.setImageResource(0); startLargeIcon.setBackgroundResource(0);  }
		if(startLogoZombie != null) { startLogoZombie.setImageResource(0); startLogoZombie.setBackgroundResource(0);  }
		if(startBtmbar != null) startBtmbar.setBackgroundResource(0);
		if(startAppsbar != null) startAppsbar.setBackgroundResource(0);
		
		commonBackgroundBmp = null;
		
		startLargeIcon = null;
		
		startLogoZombie = null;
		
		startBtmbar = null;
		startAppsbar = null;
		
		startIconZBi = null;
		startIconHBi = null;
		startIconAAi = null;
		startIconOvlyAAi = null;
		startIconOvlyHBi = null;
		startIconOvlyZBi = null;
		
		startIconVBi = null;

		startIconZB2 = null;

	}
	
	public static void deleteStartActBmps() {
	}
	
	///  GPIAP

	public static RelativeLayout GPIAPview = null;
	/**
	 * In-app purchase screen views. The list arrays hold four rows, and releaseGPIAP walks all
	 * four.
	 */
	public static ImageView GPIAPbg = null;
	
	public static RelativeLayout GPIAPtopbar = null;
	public static ImageView GPIAPtopbarBg = null;
	public static Button GPIAPbackBtn  = null;
	public static TextView GPIAPtitle = null;
	
	public static RelativeLayout GPIAPcoinSumBase = null;
	public static ImageView GPIAPcoinSumBg = null;
	public static ImageView GPIAPcoinIcon = null;
	public static TextView GPIAPcoinSumText = null;
	
	public static RelativeLayout GPIAPGetFree = null;
	public static ImageView GPIAPGetFreeBg = null;
	public static TextView GPIAPGetFreeName = null;
	public static Button GPIAPGetFreeBtn = null;
	public static ImageView GPIAPGetFreeBtnRed = null;
	public static ImageView GPIAPGetFreeIcon = null;
	public static ImageView GPIAPGetFreeNoAd = null;
	
	public static RelativeLayout[] GPIAPlistItem = new RelativeLayout[4];
	public static ImageView[] GPIAPlistItemBg = new ImageView[4];
	public static TextView[] GPIAPlistItemName = new TextView[4];
	public static Button[] GPIAPlistItemBtn = new Button[4];
	public static ImageView[] GPIAPlistItemBtnRed = new ImageView[4] ;
	public static ImageView[] GPIAPlistItemIcon = new ImageView[4];
	public static ImageView[] GPIAPlistItemNoAd = new ImageView[4];
	
	/**
	 * mOwnedItems holds the ids known to be owned, filled by purchase handling elsewhere.
	 */
	public static boolean GPIAP_PurchaseEffective = false;
	public static Set<String> mOwnedItems = new HashSet<String>();
	
	
	/**
	 * Clears drawables from the purchase screen header, coin sum and four list rows. The no-ad
	 * labels lose both their background and their bitmap, and their shared cached image is
	 * deleted.
	 */
	public static void releaseGPIAP() {
		
		if(GPIAPbg != null) GPIAPbg.setImageResource(0);
		if(GPIAPtopbarBg != null) GPIAPtopbarBg.setImageResource(0);
		
		if(GPIAPbackBtn != null) GPIAPbackBtn.setBackgroundResource(0);
		
		if(GPIAPcoinSumBg != null) GPIAPcoinSumBg.setImageResource(0);
		if(GPIAPcoinIcon != null) GPIAPcoinIcon.setImageResource(0);
		
		for(int i = 0 ; i < 4 ; i ++) {
			if(GPIAPlistItemBg[i] != null) GPIAPlistItemBg[i].setImageResource(0);
			if(GPIAPlistItemBtn[i] != null) GPIAPlistItemBtn[i].setBackgroundResource(0);
			if(GPIAPlistItemBtnRed[i] != null) GPIAPlistItemBtnRed[i].setImageResource(0);
			if(GPIAPlistItemIcon[i] != null) GPIAPlistItemIcon[i].setImageResource(0);
			if(GPIAPlistItemNoAd[i] != null) {
				GPIAPlistItemNoAd[i].setBackgroundResource(0);
				GPIAPlistItemNoAd[i].setImageBitmap(null);
			}
			ImageCache.deleteImage("imagecache.key.no.ad.txt");
		}
		
		if(GPIAPGetFreeBg != null) GPIAPGetFreeBg.setImageResource(0);
		if(GPIAPGetFreeBtn != null) GPIAPGetFreeBtn.setBackgroundResource(0);
		if(GPIAPGetFreeBtnRed != null) GPIAPGetFreeBtnRed.setImageResource(0);
		if(GPIAPGetFreeIcon != null) GPIAPGetFreeIcon.setImageResource(0);
		if(GPIAPGetFreeNoAd != null) {
			GPIAPGetFreeNoAd.setBackgroundResource(0);
			GPIAPGetFreeNoAd.setImageBitmap(null);
		}
	}

	/// info

	public static ImageView infoBg = null;

	public static RelativeLayout infoTopbar = null;
	public static ImageView infoTopbarBg = null;
	public static ImageView infoTopbarLogo = null;
	public static Button infoBackBtn  = null;

	public static ImageButton infoFacebookBtn = null;
	public static ImageView infoFacebookRed = null;
	public static ImageButton infoTwitterBtn = null;
	public static ImageView infoTwitterRed = null;
	public static RelativeLayout infoCreditsBase = null;
	public static TextView infoAlsoBy = null;
	
	public static RelativeLayout infoHBBasei = null;
	public static ImageView infoHBBgi = null;
	public static ImageView infoHBBtni = null;
	public static ImageView infoHBOverlayi = null;
	
	public static RelativeLayout infoAABasei = null;

	public static RelativeLayout infoZB2Base = null;

	public static ImageView infoAABgi = null;
	public static ImageView infoAABtni = null;
	public static ImageView infoAAOverlayi = null;

	public static RelativeLayout infoZBBasei = null;
	public static ImageView infoZBBgi = null;
	public static ImageView infoZBBtni = null;
	public static ImageView infoZBOverlayi = null;

	public static ImageView infoZB2Overlay = null;
	public static ImageView infoZB2Bg = null;
	public static ImageView infoZB2Btn = null;
	
	/**
	 * Clears drawables from the info screen views and empties the "also by" text.
	 */
	public static void releaseInfo() {
		
		if(infoBg != null) infoBg.setImageResource(0);
		if(infoTopbarBg != null) infoTopbarBg.setImageResource(0);
		if(infoTopbarLogo != null) infoTopbarLogo.setImageResource(0);
		if(infoBackBtn != null) infoBackBtn.setBackgroundResource(0);
		
		if(infoFacebookBtn != null) { infoFacebookBtn.setBackgroundResource(0); infoFacebookBtn.setImageResource(0); }
		if(infoFacebookRed != null) infoFacebookRed.setImageResource(0);
		if(infoTwitterBtn != null) { infoTwitterBtn.setBackgroundResource(0); infoTwitterBtn.setImageResource(0); }
		if(infoTwitterRed != null) infoTwitterRed.setImageResource(0);
		if(infoAlsoBy != null) infoAlsoBy.setText("");
		
		if(infoHBBgi != null) infoHBBgi.setImageResource(0);
		if(infoHBBtni != null) { infoHBBtni.setBackgroundResource(0); infoHBBtni.setImageResource(0); }
		if(infoHBOverlayi != null) infoHBOverlayi.setImageResource(0);
		
		if(infoAABgi != null) infoAABgi.setImageResource(0);
		if(infoAABtni != null) { infoAABtni.setBackgroundResource(0); infoAABtni.setImageResource(0); }
		if(infoAAOverlayi != null) infoAAOverlayi.setImageResource(0);
		
		if(infoZBBgi != null) infoZBBgi.setImageResource(0);
		if(infoZBBtni != null) { infoZBBtni.setBackgroundResource(0); infoZBBtni.setImageResource(0); }
		if(infoZBOverlayi != null) infoZBOverlayi.setImageResource(0);
		
		if(infoZB2Bg != null) infoZB2Bg.setImageResource(0);
		if(infoZB2Btn != null) { infoZB2Btn.setBackgroundResource(0); infoZB2Btn.setImageResource(0); }

	}
	
	/**
	 * Returns the bitmap stored under imgname and decodes the resource only when the key is
	 * missing. The cache is keyed by name only, so a later call with the same name and a different
	 * rscid gets the first image. RGB_565 uses 2 bytes per pixel with no alpha, and ARGB_8888 uses
	 * 4 bytes with alpha.
	 */
	public static Bitmap getCachedBitmap(int rscid, String imgname, boolean is565, Activity sender) {
		Bitmap image = null;
		if(!ImageCache.hasImage(imgname)) {
        	BitmapFactory.Options opt = new BitmapFactory.Options();
        	if(is565) opt.inPreferredConfig = Bitmap.Config.RGB_565;
        	else opt.inPreferredConfig = Bitmap.Config.ARGB_8888;
            ImageCache.setImage(imgname, BitmapFactory.decodeResource(sender.getResources(), rscid, opt));
		}
		image = ImageCache.getImage(imgname); 
		return image;
	}
	
	/**
	 * Decodes a file at full size into the cache. With forceReplace an existing entry is deleted
	 * and decoded again; otherwise an existing entry is returned unchanged.
	 */
	public static Bitmap getCachedBitmapWithFileScaleUnChanged(String fname, String imgname, boolean forceReplace) {
		Bitmap image = null;
		boolean mustset  = false;
		if(ImageCache.hasImage(imgname)) {
			if(forceReplace) {
				mustset = true;
				ImageCache.deleteImage(imgname);
			}
			else {
				mustset  = false;
			}
		}
		else {
			mustset  = true;
		}
		if(mustset) {
			Bitmap bmp0 = BitmapFactory.decodeFile(fname);
            ImageCache.setImage(imgname, bmp0);
		}
		image = ImageCache.getImage(imgname); 
		return image;
	}
	
	/**
	 * Like getCachedBitmapWithFileScaleUnChanged, but it subsamples so that large photos fit
	 * roughly within 380 by 420. A first pass with inJustDecodeBounds reads only the size; the
	 * second pass decodes pixels.
	 */
	public static Bitmap getCachedBitmapWithFile(String fname, String imgname, boolean forceReplace) {
		Bitmap image = null;
		boolean mustset  = false;
		if(ImageCache.hasImage(imgname)) {
			if(forceReplace) {
				mustset = true;
				ImageCache.deleteImage(imgname);
			}
			else {
				mustset  = false;
			}
		}
		else {
			mustset  = true;
		}
		if(mustset) {
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inJustDecodeBounds = true;
			Bitmap bmp0 = BitmapFactory.decodeFile(fname, options);
			// Each scale is the whole-number quotient plus 1, and the larger one wins. For 1600 by
			// 1200, scalew = 4+1 = 5 and scaleh = 2+1 = 3, so inSampleSize is 5. A 300 by 300
			// image gets 1, full size.
			int scalew = (int)(options.outWidth / 380.0) + 1;
			int scaleh = (int)(options.outHeight / 420.0) + 1;
			int scale = (scalew >= scaleh) ? scalew : scaleh;
			options.inJustDecodeBounds = false;
			options.inSampleSize = scale;
			bmp0 = BitmapFactory.decodeFile(fname, options);
			// When decoding fails, null is returned and nothing is cached. With forceReplace the
			// old entry was already deleted, so the key is then missing.
			if(bmp0 == null) return null;
            ImageCache.setImage(imgname, bmp0);
		}
		image = ImageCache.getImage(imgname); 
		return image;
	}
	
	
	/**
	 * Same as getCachedBitmapWithFile with a 640 by 800 target. For 1600 by 1200, scalew = 2+1 = 3
	 * and scaleh = 1+1 = 2, so the sample size is 3.
	 */
	public static Bitmap getCachedBitmapWithFile2(String fname, String imgname, boolean forceReplace) {
		Bitmap image = null;
		boolean mustset  = false;
		if(ImageCache.hasImage(imgname)) {
			if(forceReplace) {
				mustset = true;
				ImageCache.deleteImage(imgname);
			}
			else {
				mustset  = false;
			}
		}
		else {
			mustset  = true;
		}
		if(mustset) {
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inJustDecodeBounds = true;
			Bitmap bmp0 = BitmapFactory.decodeFile(fname, options);
			int scalew = (int)(options.outWidth / 640.0) + 1;
			int scaleh = (int)(options.outHeight / 800.0) + 1;
			int scale = (scalew >= scaleh) ? scalew : scaleh;
			options.inJustDecodeBounds = false;
			options.inSampleSize = scale;
			bmp0 = BitmapFactory.decodeFile(fname, options);
			if(bmp0 == null) return null;
            ImageCache.setImage(imgname, bmp0);
		}
		image = ImageCache.getImage(imgname); 
		return image;
	}
	
	public static void deleteCachedBitmap(String imgname) {
		ImageCache.deleteImage(imgname);
	}

	// Share photo/movie
	
	public static void checkSharePhotoSettings(Activity sender) {
		SharedPreferences prefs;
		boolean table_exist = false;
		prefs = sender.getSharedPreferences("VelvaVan.VampireBooth.photoSharing.plist", Context.MODE_PRIVATE);
		if(prefs.contains("key.share.photo.save.on")) table_exist = true;
		else table_exist = false;
		
		if(table_exist) {
			SharePhotoSaveOn = prefs.getBoolean("key.share.photo.save.on", false);
			SharePhotoEmailOn = prefs.getBoolean("key.share.photo.email.on", false);
			SharePhotoEmailAddresses = prefs.getString("key.share.photo.email.addresses", "");
			SharePhotoTwitterValid = prefs.getBoolean("key.share.photo.twitter.valid", false);
			SharePhotoTwitterOn = prefs.getBoolean("key.share.photo.twitter.on", false);
			
			// A service toggle cannot be on unless its "valid" flag is true; an "on" value stored
			// without validity is ignored.
			if(!SharePhotoTwitterValid) SharePhotoTwitterOn = false;

			SharePhotoFacebookValid = prefs.getBoolean("key.share.photo.facebook.valid", false);
			SharePhotoFacebookOn = prefs.getBoolean("key.share.photo.facebook.on", false);
			
			if(!SharePhotoFacebookValid) SharePhotoFacebookOn = false;
		}
		else {
			
			SharePhotoSaveOn = false;
			SharePhotoEmailOn = false;
			SharePhotoEmailAddresses = "";
			
			SharePhotoTwitterValid = false;
			SharePhotoTwitterOn = false;

			SharePhotoFacebookValid = false;
			SharePhotoFacebookOn = false;
			
			updateSharePhotoSettings(sender);
		}
	}

	/**
	 * Writes all seven photo sharing statics in one commit. commit writes synchronously, so the
	 * values are on disk when this returns.
	 */
	public static void updateSharePhotoSettings(Activity sender) {
		SharedPreferences.Editor eprefs = sender.getSharedPreferences("VelvaVan.VampireBooth.photoSharing.plist", Context.MODE_PRIVATE).edit();
		
		eprefs.putBoolean("key.share.photo.save.on", SharePhotoSaveOn);
		eprefs.putBoolean("key.share.photo.email.on", SharePhotoEmailOn);
		eprefs.putString("key.share.photo.email.addresses", SharePhotoEmailAddresses);
		eprefs.putBoolean("key.share.photo.twitter.valid", SharePhotoTwitterValid);
		eprefs.putBoolean("key.share.photo.twitter.on", SharePhotoTwitterOn);
		eprefs.putBoolean("key.share.photo.facebook.valid", SharePhotoFacebookValid);
		eprefs.putBoolean("key.share.photo.facebook.on", SharePhotoFacebookOn);
		eprefs.commit();
	}
	
	/**
	 * Movie counterpart of checkSharePhotoSettings: the same marker-key check, the same forcing of
	 * "on" flags off when "valid" is false, and the same first-run write of defaults.
	 */
	public static void checkShareMovieSettings(Activity sender) {
		SharedPreferences prefs;
		boolean table_exist = false;
		prefs = sender.getSharedPreferences("VelvaVan.VampireBooth.videoSharing.plist", Context.MODE_PRIVATE);
		if(prefs.contains("key.share.movie.save.on")) table_exist = true;
		else table_exist = false;
		
		if(table_exist) {
			ShareMovieSaveOn = prefs.getBoolean("key.share.movie.save.on", false);
			ShareMovieEmailOn = prefs.getBoolean("key.share.movie.email.on", false);
			ShareMovieEmailAddresses = prefs.getString("key.share.movie.email.addresses", "");
			
			ShareMovieYoutubeValid = prefs.getBoolean("key.share.movie.youtube.valid", false);
			ShareMovieYoutubeOn = prefs.getBoolean("key.share.movie.youtube.on", false);
			
			if(!ShareMovieYoutubeValid) ShareMovieYoutubeOn = false;

			ShareMovieFacebookValid = prefs.getBoolean("key.share.movie.facebook.valid", false);
			ShareMovieFacebookOn = prefs.getBoolean("key.share.movie.facebook.on", false);
			
			if(!ShareMovieFacebookValid) ShareMovieFacebookOn = false;
		}
		else {
			
			ShareMovieSaveOn = false;
			ShareMovieEmailOn = false;
			ShareMovieEmailAddresses = "";
			
			ShareMovieYoutubeValid = false;
			ShareMovieYoutubeOn = false;

			ShareMovieFacebookValid = false;
			ShareMovieFacebookOn = false;
			
			updateShareMovieSettings(sender);
		}
	}

	/**
	 * Writes all seven movie sharing statics in one commit.
	 */
	public static void updateShareMovieSettings(Activity sender) {
		SharedPreferences.Editor eprefs = sender.getSharedPreferences("VelvaVan.VampireBooth.videoSharing.plist", Context.MODE_PRIVATE).edit();
		
		eprefs.putBoolean("key.share.movie.save.on", ShareMovieSaveOn);
		eprefs.putBoolean("key.share.movie.email.on", ShareMovieEmailOn);
		eprefs.putString("key.share.movie.email.addresses", ShareMovieEmailAddresses);
		eprefs.putBoolean("key.share.movie.youtube.valid", ShareMovieYoutubeValid);
		eprefs.putBoolean("key.share.movie.youtube.on", ShareMovieYoutubeOn);
		eprefs.putBoolean("key.share.movie.facebook.valid", ShareMovieFacebookValid);
		eprefs.putBoolean("key.share.movie.facebook.on", ShareMovieFacebookOn);
		eprefs.commit();
	}
	
	// Item version
	
	public static void checkItemVersion(Activity sender) {
		SharedPreferences prefs;
		boolean table_exist = false;
		prefs = sender.getSharedPreferences("VelvaVan.VampireBooth.ItemVersion.plist", Context.MODE_PRIVATE);
		if(prefs.contains("key.item.version")) table_exist = true;
		else table_exist = false;
		
		if(table_exist) {
			int cur_ver = prefs.getInt("key.item.version", 9999999);
			// A stored value that differs from the constant, in either direction, counts as not
			// met.
			if(cur_ver == 131219) {
				ItemVersionMet = true;
			}
			else {
				ItemVersionMet = false;
			}
			newUserOrOldVersionUser = false;
		}
		else {
			ItemVersionMet = false;
			newUserOrOldVersionUser = true;
		}

		if(ItemVersionMet) {
            Log.e("CHECK ITEM VERSION", "MET");
		}
		else {
            Log.e("CHECK ITEM VERSION", "NOT met. needs replace items");
		}

		ItemVersion = 131219;
	}

	/**
	 * Persists ItemVersion; call it after checkItemVersion, since ItemVersion holds only the
	 * placeholder before that.
	 */
	public static void updateItemVersion(Activity sender) {
		SharedPreferences.Editor eprefs = sender.getSharedPreferences("VelvaVan.VampireBooth.ItemVersion.plist", Context.MODE_PRIVATE).edit();
		eprefs.putInt("key.item.version", ItemVersion);
		eprefs.commit();
	}

	/**
	 * Loads the on/off state of every item for the model dataname from that model's own
	 * preferences file, keyed by IAP id. itemDictionaryArray must already hold allItemNum entries
	 * from checkItemsStatusList. If any key is missing, the file is rewritten with the full
	 * current state.
	 */
	public static void checkFaceItems(String dataname, Activity sender) {
		String datatablename;
		SharedPreferences prefs;
		datatablename = "VelvaVan.VampireBooth." + dataname + "_itemset.plist" ;
		prefs = sender.getSharedPreferences(datatablename, Context.MODE_PRIVATE);
		
		boolean isdirty = false;
		
		for(int i = 0 ; i < allItemNum ; i ++) {
			String key = (String)(itemDictionaryArray.get(i).get("KeyItemDicIAPID"));
			int isactive = 0;
			if(prefs.contains(key)) {
				isactive = prefs.getInt(key, 0);
			}
			else {
				isactive = 0;
				isdirty = true;
			}
			// Items 0 to 2 are the base layers and are always on, whatever is stored.
			if(i >= 0 && i < 3) isactive = 1;
			currentItemsOnOff[i] = isactive;
		}

		if(isdirty) updateFaceItems(dataname, sender);
	}
	
	/**
	 * Writes currentItemsOnOff for model dataname, one int per item keyed by IAP id, in a single
	 * commit.
	 */
	public static void updateFaceItems(String dataname, Activity sender) {

		String datatablename = "VelvaVan.VampireBooth." + dataname + "_itemset.plist" ;
		SharedPreferences.Editor eprefs = sender.getSharedPreferences(datatablename, Context.MODE_PRIVATE).edit();
		
		for(int i = 0 ; i < allItemNum ; i ++) {
			String key = (String)(itemDictionaryArray.get(i).get("KeyItemDicIAPID"));
			eprefs.putInt(key, currentItemsOnOff[i]);
		}
		
		eprefs.commit();
	
	}
	
	// Model List
	
	public static String getModelNameAtIndex(int index, Activity sender) {
		// Returns the model name for a list index, or null for index 0, the built-in default face,
		// and for indexes at or past FaceListNum. With FaceListNum 3, only indexes 1 and 2 return
		// names.
		String data = null;
		if(index <= 0 || index >= FaceListNum) return data;
		String facekey = "zdata_" + index;
		data = FaceTable.get(facekey);
		return data;
	}

	/**
	 * Removes one saved model: it shifts the later entries down one slot in FaceTable, rewrites
	 * the stored list and deletes the model's four files. Index 0, the default face, and
	 * out-of-range indexes are ignored.
	 */
	public static void deleteModelAtIndex(int index, Activity sender) {
		if(index <= 0 || index >= FaceListNum) return;
		
		int faceind = index;
		String facekey = "zdata_" + faceind;
		String facename = FaceTable.get(facekey);
		FaceListNum = FaceListNum - 1;
		// bump up
		String fk0, fk1 ;
		// Tracing FaceListNum 4 with index 1: the count drops to 3, zdata_1 takes zdata_2, zdata_2
		// takes zdata_3, and at i = 2 zdata_3 is removed from FaceTable.
		for(int i = index ; i < FaceListNum ; i ++) {
			fk0 = "zdata_" + i;
			fk1 = "zdata_" + (i + 1);
			FaceTable.put(fk0, FaceTable.get(fk1));
			if(i == FaceListNum - 1) FaceTable.remove(fk1);
		}
		// save Table
		SharedPreferences.Editor eprefs = sender.getSharedPreferences("VelvaVan.VampireBooth.Zlist.table", Context.MODE_PRIVATE).edit();
		eprefs.putInt("znum", FaceListNum);
		fk1 = "zdata_" + FaceListNum;
		eprefs.remove(fk1);
		for(int i = 0 ; i < FaceListNum ; i ++) {
			fk0 = "zdata_" + i;
			eprefs.putString(fk0, FaceTable.get(fk0));
		}
		eprefs.commit();
		
		//delete
		String facepath = Const.sdcardAppDataDir + "/" + facename; 
		String datapath = facepath + ".data";
		String thumbpath = facepath + "_thumb.png";
		String parampath = facepath + "_params.data";
		String bgimgpath = facepath + "_bg.data";
		
		File file = new File(datapath);
		if(file.exists()) { file.delete(); }
		File file1 = new File(thumbpath);
		if(file1.exists()) { file1.delete(); }
		File file2 = new File(parampath);
		if(file2.exists()) { file2.delete(); }
		File file3 = new File(bgimgpath);
		if(file3.exists()) { file3.delete(); }
	}
	
	
	
	/**
	 * Rebuilds FaceTable from the stored list. userAlreadyHasModelDataPreference records whether
	 * the list was already stored. Entry 0 is always set to "def_face" in memory, and entries 1 to
	 * znum-1 come from preferences, with "def_face" for any missing key.
	 */
	public static void reloadFaceListTable(Activity sender) {
		if(FaceTable == null) FaceTable = new Hashtable<String, String>(); 
		
		SharedPreferences prefs;
		boolean table_exist = false;
		
		prefs = sender.getSharedPreferences("VelvaVan.VampireBooth.Zlist.table", Context.MODE_PRIVATE);
		if(prefs.contains("znum")) { table_exist = true; userAlreadyHasModelDataPreference = true; }
		else { table_exist = false; userAlreadyHasModelDataPreference = false; }
		
		// reload table
		if(table_exist) {
			int facenum = prefs.getInt("znum", 0);
			FaceListNum = facenum;
			int faceind = 0;
			String facekey = "zdata_" + faceind;
			FaceTable.put(facekey, "def_face");
			faceind ++;
			// With a stored count of 0 or 1 only the default entry is loaded; FaceListNum keeps
			// the stored value either way.
			if(FaceListNum >= 2) {
				for(int i = 1 ; i < FaceListNum ; i ++) {
					String facekey1 = "zdata_" + faceind;
					String facename = prefs.getString(facekey1, "def_face");
					FaceTable.put(facekey1, facename);
					faceind ++;
				}
			}
		}
		else {
			// On first run this stores a list holding only the default face, so later calls find
			// the znum key.
			SharedPreferences.Editor eprefs = sender.getSharedPreferences("VelvaVan.VampireBooth.Zlist.table", Context.MODE_PRIVATE).edit();
			int facenum = 1;
			eprefs.putInt("znum", facenum);
			FaceListNum = facenum;
			int faceind = 0;
			String facekey = "zdata_" + faceind;
			FaceTable.put(facekey, "def_face");
			eprefs.putString(facekey, "def_face");
			eprefs.commit();
		}

	}
	
	/// Item information
	
	public static ArrayList<Integer> freeItemList(int itemkind) {
		// Returns the indexes within one item kind whose status value is 0 or less, which the code
		// treats as free. Kinds 0, 1, 3, 4, 5, 7 and 8 each map to a key prefix and count; any
		// other kind returns null rather than an empty list.
		ArrayList<Integer> rtnlist = new ArrayList<Integer>();
		
		int itemall = 0;
		String keypref = "";
		if(itemkind == 0) { itemall = Const.ItemNumSkin; keypref = "key.items.list.sk"; }
		else if(itemkind == 1) { itemall = Const.ItemNumMouth; keypref = "key.items.list.mouth"; }
		else if(itemkind == 3) { itemall = Const.ItemNumEyesOut; keypref = "key.items.list.eyes.out"; }
		else if(itemkind == 4) { itemall = Const.ItemNumEyesIn; keypref = "key.items.list.eyes.in"; }
		else if(itemkind == 5) { itemall = Const.ItemNumScar; keypref = "key.items.list.scar"; }
		else if(itemkind == 7) { itemall = Const.ItemNumSp0; keypref = "key.items.list.sp0"; }
		else if(itemkind == 8) { itemall = Const.ItemNumSp1; keypref = "key.items.list.sp1"; }
		else {
			return null;
		}
		
		for(int i = 0 ; i < itemall ; i ++) {
			String key = keypref + i;
			// Keys are prefix plus index, such as "key.items.list.sp0" followed by 4. Each key
			// must already be in ItemsStatusList, because the unboxing assignment fails if get
			// returns null.
			int value = ItemsStatusList.get(key);
			if(value <= 0) {
				rtnlist.add(i);
			}
		}
		return rtnlist;
	}
	
	/**
	 * Linear, case-insensitive search of the item maps for an IAP id. "MASK00001" finds index 4,
	 * the entry from "5_mask00001", and an unknown id gives -1.
	 */
	public static int getIndexOfIAPID(String iapid) {
		int index = -1;
		
		for(int i = 0 ; i < allItemNum ; i ++) {
			HashMap<String, Object> dict = itemDictionaryArray.get(i);
			if(dict != null) {
				String iap = (String)dict.get("KeyItemDicIAPID");
				if(iap != null) {
					if(iap.equalsIgnoreCase(iapid)) return i;
				}
			}
		}
		return index;
	}
	
	/**
	 * Marks an item owned in memory, then persists the ownership field through updateItemsStatus.
	 */
	public static void setFaceItemOwnedWithIndex(int index, Activity sender) {
		HashMap<String, Object> dict = itemDictionaryArray.get(index);
		if(dict != null) {
			dict.put("KeyItemDicOwn", 1);
			updateItemsStatus(index, sender);
		}
	}
	/**
	 * Looks the id up first, so unknown ids do nothing.
	 */
	public static void setFaceItemOwnedWithIAPID(String iapid, Activity sender) {
		int index = getIndexOfIAPID(iapid);
		if(index >= 0 && index < allItemNum) {
			setFaceItemOwnedWithIndex(index, sender);
		}
	}
	
	
	public static void clearItemsResumedAsOwn() {
		// Clears every queued purchase flag without applying any of them.
		for(int i = 0 ; i < itemNamesGPIAP.length; i ++) {
			PartsSet.resumedItemsAsOwn[i] = false;
		}
	} 
	
	/**
	 * Position of an id in itemNamesGPIAP, matched case-insensitively, or -1 when absent.
	 */
	public static int getIAPIndexFromIAPID(String iapid) {
		int rtn = -1;
		for(int i = 0 ; i < itemNamesGPIAP.length; i ++) {
			if(iapid.equalsIgnoreCase(itemNamesGPIAP[i])) {
				rtn = i;
				break;
			}
		}
		return rtn;
	} 
	
	/**
	 * Queues a purchase by slot. Ids that are not sold through billing are dropped, since their
	 * slot is -1.
	 */
	public static void registerResumedAsOwn(String iapid) {
		int iapidindex = getIAPIndexFromIAPID(iapid);
		if(iapidindex >= 0) resumedItemsAsOwn[iapidindex] = true;
	} 
	/**
	 * Applies each queued purchase as ownership and clears its flag, so a slot is applied once.
	 * checkItemsStatusList calls this after filling itemDictionaryArray, which
	 * setFaceItemOwnedWithIAPID needs.
	 */
	public static void checkResumedAsOwn(Activity sender) {
		for(int i = 0 ; i < itemNamesGPIAP.length; i ++) {
			if(resumedItemsAsOwn[i]) {
				resumedItemsAsOwn[i] = false;
				setFaceItemOwnedWithIAPID(itemNamesGPIAP[i], sender);
			}
		}
	} 
	
	private static String waitingListPlistName = "VelvaVan.VampireBooth.waitingListForPurchaseResult.plist";
	/**
	 * One-shot read: returns the stored flag for iapid and, when it is non-zero, resets it to 0. A
	 * first call after setWaitingListOfPurchaseResult returns 1, later calls return 0, and an id
	 * never stored returns 0.
	 */
	public static int checkWatingListOfPurchaseResult(String iapid, Activity sender) {
		SharedPreferences pref = sender.getSharedPreferences(waitingListPlistName, Context.MODE_PRIVATE);
		int waiting = pref.getInt(iapid, 0);
		if(waiting != 0) {
			clearWaitingListOfPurchaseResult(iapid, sender);
		}
		
		return waiting;
	}
	
	/**
	 * Records that a result for iapid is awaited; committed at once so that the flag survives a
	 * restart.
	 */
	public static void setWaitingListOfPurchaseResult(String iapid, Activity sender) {
		SharedPreferences.Editor epref = sender.getSharedPreferences(waitingListPlistName, Context.MODE_PRIVATE).edit();
		epref.putInt(iapid, 1);
		epref.commit();
	}
	
	public static void clearWaitingListOfPurchaseResult(String iapid, Activity sender) {
		SharedPreferences.Editor epref = sender.getSharedPreferences(waitingListPlistName, Context.MODE_PRIVATE).edit();
		epref.putInt(iapid, 0);
		epref.commit();
	}
	

	/**
	 * Set true at the end of checkItemsStatusList, once the item maps exist.
	 */
	public static boolean itemsStatusListInitialized = false;
	
	// read item@.dll filename and price ==> dict[price], dict[layerid], dict[ind_in_kind], dict[iapid]
	
	public static String[] itemId_Blood = { "blood_10pm", "blood_30pm", "blood_inf" };
	/**
	 * itemId_Blood, itemNameRsc_Blood and the price and title arrays are indexed in parallel;
	 * price and title slots are filled elsewhere.
	 */
	public static String[] itemPrice_Blood = new String[8];
	public static String[] itemPrice_Mask = new String[64];
	public static String[] itemPrice_Sp = new String[64];
	
	public static String[] itemTitle_Blood = new String[8];
	public static String[] itemTitle_Mask = new String[64];
	public static String[] itemTitle_Sp = new String[64];
	
	public static int[] itemNameRsc_Blood = { R.string.blood_num_10, R.string.blood_num_30, R.string.blood_infinite };
	
	/**
	 * Status per catalogue entry keyed by kind prefix plus index, filled elsewhere. freeItemList,
	 * updateItemThumbImage and initItemThumbImages read it and treat values of 0 or less as free.
	 */
	public static Hashtable<String, Integer> ItemsStatusList = new Hashtable<String, Integer>();

	/**
	 * Builds one map per itemNames entry and appends it to itemDictionaryArray. Data comes from
	 * the item folder (price.txt, edpr11.txt) and from the item's own preferences file, and all
	 * six fields are written back. The list must be empty beforehand so that list index i matches
	 * itemNames[i]. The method ends by applying queued purchases.
	 */
	public static void checkItemsStatusList(String itemFilesDirectory, Activity sender) {
		
		int itemnum = allItemNum;
		
		int layer, dpkind, iik, price, own, rd_iik, rd_own;
		String pricefile, line, name;
		for(int i = 0 ; i < itemnum ; i ++) {
			HashMap<String, Object> dict = new HashMap<String, Object>();
			// read item
			layer = dpkind = price = 0;
			pricefile = line = name = null;
			iik = -1;
			own = 0;
			rd_iik = -1;
			rd_own = -1;
			
			String nameWithLn = itemNames[i];
			// "5_mask00000" splits into layer 5 and name "mask00000". The name becomes the IAP id,
			// and the full string names the folder under items_dll.
			String ln_nm[] = nameWithLn.split("_");
			layer = Integer.parseInt(ln_nm[0]);
			name = ln_nm[1];
			// Next, layers 0 to 3 get fixed draw-part kinds (0 to 0, 1 to 1, 2 to 3, 3 to 2). The
			// layers 5 and 6 used in itemNames take the else branch, where the folder contents
			// decide the kind.
			String dirpath = Const.workDir + "items_dll" + "/" + nameWithLn + "/";
			
			// read EDpar
			if(layer == 0) dpkind = 0;
			else if(layer == 1) dpkind = 1;
			else if(layer == 2) dpkind = 3;
			else if(layer == 3) dpkind = 2;
			else {
				String edpr11 = dirpath + "edpr11.txt" ;
				File e11 = new File(edpr11);
				// An edpr11.txt file in the item folder selects kind 4; without it the kind is 3.
				if(e11.exists()) dpkind = 4;
				else dpkind = 3;
			}
			// read price
			pricefile = dirpath + "price.txt";
			// Without a price.txt the price stays 0, which getFreeAndPricedItemsArray lists as
			// free.
			File tmpfile = new File(pricefile);
			if(tmpfile.exists()) {
				try{
					BufferedReader br = new BufferedReader(new FileReader(tmpfile));
					line = br.readLine();
					br.close();
					// Only the first line is read. The four short words map to fixed code values
					// that later branches test, matched ignoring case. "tier1" gives 1, and any
					// other line leaves the price at 0.
					if(line.equalsIgnoreCase("zb")) price = 9999995;
					else if(line.equalsIgnoreCase("hb")) price = 9999999;
					else if(line.equalsIgnoreCase("aa")) price = 9999998;
					else if(line.equalsIgnoreCase("zb2")) price = 9999996;
					else if(line.startsWith("tier")) {
						String tierN = "tier";
						// The digits after "tier" must parse as an int, or parseInt throws
						// NumberFormatException, which the IOException handler does not catch.
						price = Integer.parseInt(line.substring(tierN.length()));
					}
					Log.e("CHECK ITEMS STATUS LIST", "price = " + price);
				}catch(IOException ioe){
					ioe.printStackTrace();
					price = 0;
				}
			}
			
			// read db
			itemPlistNames[i] = "VelvaVan.VampireBooth." + nameWithLn +".plist";
	    	// One preferences file per item, named from the full itemNames entry, such as
	    	// "VelvaVan.VampireBooth.5_mask00000.plist".
	    	SharedPreferences prefs = sender.getSharedPreferences(itemPlistNames[i], Context.MODE_PRIVATE);

	    	prefs.getInt("KeyItemDicLayerID", -1);
	    	prefs.getInt("KeyItemDicDrawPartsKind", -1);
	    	// Only index-in-kind (when 0 or more) and ownership (when above 0) carry over from
	    	// storage. Layer, kind, price and id are always rebuilt from itemNames and the folder,
	    	// so an edited price.txt takes effect on the next build.
	    	rd_iik = prefs.getInt("KeyItemDicIndexInKind", -1);
	        prefs.getInt("KeyItemDicHowToGet", -1);
	        prefs.getString("KeyItemDicIAPID", null);
	        rd_own = prefs.getInt("KeyItemDicOwn", -1);
	        
	        if(rd_iik >= 0) iik = rd_iik;
	        if(rd_own > 0) own = rd_own;

			dict.put("KeyItemDicLayerID", layer);
			dict.put("KeyItemDicDrawPartsKind", dpkind);
			dict.put("KeyItemDicIndexInKind", iik);
			dict.put("KeyItemDicHowToGet", price);
			dict.put("KeyItemDicIAPID", name); // mask00000
			dict.put("KeyItemDicOwn", own);
			
			// Writes all six fields back, so the file always matches the map just built.
			SharedPreferences.Editor epref = sender.getSharedPreferences(itemPlistNames[i], Context.MODE_PRIVATE).edit();
			epref.putInt("KeyItemDicLayerID", layer);
			epref.putInt("KeyItemDicDrawPartsKind", dpkind);
			epref.putInt("KeyItemDicIndexInKind", iik);
			epref.putInt("KeyItemDicHowToGet", price);
			epref.putString("KeyItemDicIAPID", name); // mask00000
			epref.putInt("KeyItemDicOwn", own);
			epref.commit();

			itemDictionaryArray.add(dict);
			
		}
		
    	itemsStatusListInitialized = true;

		checkResumedAsOwn(sender);
	}
	
	
	/**
	 * Persists only the ownership field of one item, read from its map, to the preferences file
	 * recorded by checkItemsStatusList. So itemPlistNames and itemDictionaryArray must be filled
	 * first.
	 */
	public static void updateItemsStatus(int index, Activity sender) {
		String nameWithLn = itemNames[index];
		String ln_nm[] = nameWithLn.split("_");
		int layer = Integer.parseInt(ln_nm[0]);
		String name = ln_nm[1];
		int owned = (Integer)(itemDictionaryArray.get(index).get("KeyItemDicOwn"));
		
		String plist = itemPlistNames[index];
		
		//@ write db
		SharedPreferences.Editor eprefs = sender.getSharedPreferences(plist, Context.MODE_PRIVATE).edit();
		eprefs.putInt("KeyItemDicOwn", owned);
		eprefs.commit();
		
	}
	
	
	/**
	 * Persists ownership for every item, one commit per item.
	 */
	public static void updateItemsStatusList(Activity sender) {
		for(int i = 0 ; i < allItemNum ; i ++){
			updateItemsStatus(i, sender);
		}
	}
	
	/**
	 * KeyItemDicHowToGet holds the price code set by checkItemsStatusList: 0 for free, a tier
	 * number, or one of the fixed marker codes.
	 */
	public static int getPriceOfItemIndex(int index) {
		return (Integer)itemDictionaryArray.get(index).get("KeyItemDicHowToGet");
	}
	
	
	/**
	 * Splits items from index 3 onward into free and priced index lists. Price 0 is free. Price 1
	 * is free once owned. Each marker code is free when a matching package was ever marked by
	 * markInstallationOfPackage. Marks are never removed, so an item stays free after the other
	 * package is gone. Prices not matched by any branch, such as tier 2, go into neither list.
	 */
	public static void getFreeAndPricedItemsArray(Activity sender) {
		
		int countf = 0;
		int countp = 0;
		
		// From mask item
		int startindex = 3;
		
		// Items 0 to 2 are the always-on base layers and are never offered.
		for(int i = startindex ; i < PartsSet.allItemNum ; i ++) {

			HashMap<String, Object> dict = PartsSet.itemDictionaryArray.get(i);
			
			int price = (Integer)dict.get("KeyItemDicHowToGet");
			int own = (Integer)dict.get("KeyItemDicOwn");
			
			if(price == 0) { // free
				freeItemIndexArray[countf++] = i;
			}
			else if(price == 1) { // has price
				if(own == 0) { // not purchased yet
					pricedItemIndexArray[countp++] = i;
				}
				else { // purchased
					freeItemIndexArray[countf++] = i;
				}
			}
			else if(price == 9999995) {
				// Code 9999995 accepts either of two package names, 9999999 any of three, and
				// 9999996 and 9999998 one each.
				if(checkMarkedInstallationOfPackage("com.velvavan.ZombieBooth", sender)) {
					freeItemIndexArray[countf++] = i;
				}
				else if(checkMarkedInstallationOfPackage("com.velvavan.ZombieBoothAUOne", sender)) {
					freeItemIndexArray[countf++] = i;
				}
				else { // not purchased yet
					pricedItemIndexArray[countp++] = i;
				}
			}
			else if(price == 9999996) {
				if(checkMarkedInstallationOfPackage("com.tyffon.ZombieBooth2", sender)) {
					freeItemIndexArray[countf++] = i;
				}
				else { // not purchased yet
					pricedItemIndexArray[countp++] = i;
				}
			}
			else if(price == 9999999) {
				if(checkMarkedInstallationOfPackage("com.velvavan.HauntedFace", sender)) {
					freeItemIndexArray[countf++] = i;
				}
				else if(checkMarkedInstallationOfPackage("com.velvavan.HauntedFaceFree", sender)) {
					freeItemIndexArray[countf++] = i;
				}
				else if(checkMarkedInstallationOfPackage("com.velvavan.HauntedFaceAUOne", sender)) {
					freeItemIndexArray[countf++] = i;					
				}
				else { // not purchased yet
					pricedItemIndexArray[countp++] = i;
				}
			}
			else if(price == 9999998) {
				if(checkMarkedInstallationOfPackage("com.velvavan.PhotoAvatarAU", sender)) {
					freeItemIndexArray[countf++] = i;
				}
				else { // not purchased yet
					pricedItemIndexArray[countp++] = i;
				}
			}
		}
		
		// Counts are stored after the loop; readers use them to bound the arrays.
		freeItemIndexNum = countf;
		pricedItemIndexNum = countp;
	}

	/**
	 * Folder of one item's data, the same path checkItemsStatusList reads from.
	 */
	public static String getItemDirPath(int index) {
		return Const.workDir + "items_dll" + "/" + itemNames[index];
	}
	
	/**
	 * Appends a model name after the last entry and returns its index. With FaceListNum 3 the name
	 * goes to zdata_3, the stored count becomes 4, and 3 is returned. FaceTable must already exist
	 * through reloadFaceListTable.
	 */
	public static int addFaceToListTable(Activity sender, String dataname) {
		SharedPreferences.Editor eprefs = sender.getSharedPreferences("VelvaVan.VampireBooth.Zlist.table", Context.MODE_PRIVATE).edit();
		
		int newIndex = FaceListNum;
		FaceListNum = FaceListNum + 1;
		eprefs.putInt("znum", FaceListNum);
		
		String facekey = "zdata_" + newIndex;
		FaceTable.put(facekey, dataname);
		eprefs.putString(facekey, dataname);
		
		eprefs.commit();
		
		return newIndex;
	}
	
	// touch gestures
	
	public static void moveValueAtMoveS(float[] sp, float[] ep, float[] movvalue) {
		// Array form; each array holds x at [0] and y at [1].
		moveValueAtMoveS(sp[0], sp[1], ep[0], ep[1], movvalue);
	}
	
	/**
	 * Displacement of one touch point: start (10, 20) and end (40, 10) give (30, -10) in movvalue.
	 */
	public static void moveValueAtMoveS(float sx, float sy, float ex, float ey, float[] movvalue) {
		movvalue[0] = ex - sx;
		movvalue[1] = ey - sy;
	}
	
	/**
	 * Array form of the two-finger move.
	 */
	public static void moveValueAtMoveD(float[] sp0, float[] sp1, float[] ep0, float[] ep1, float[] movvalue) {
		moveValueAtMoveD(sp0[0], sp0[1], sp1[0], sp1[1], ep0[0], ep0[1], ep1[0], ep1[1], movvalue);
	}
	
	// average movement of two touch points
	public static void moveValueAtMoveD(float sx0, float sy0, float sx1, float sy1, float ex0, float ey0, float ex1, float ey1, float[] movvalue) {
		// Each finger's displacement is summed and then halved. If one finger moves (+20, 0) and
		// the other (0, +10), the result is (10, 5).
		float dx = ex0 - sx0;
		float dy = ey0 - sy0;
		dx += ex1 - sx1;
		dy += ey1 - sy1;
		movvalue[0] = dx * 0.5f;
		movvalue[1] = dy * 0.5f;
	}
	
	/**
	 * Array form of the pinch scale.
	 */
	public static float zoomValueAtMove(float[] sp0, float[] sp1, float[] ep0, float[] ep1) {
		return zoomValueAtMove(sp0[0], sp0[1], sp1[0], sp1[1], ep0[0], ep0[1], ep1[0], ep1[1]);
	}
	
	// ratio of the distance between two touch points after and before the move
	public static float zoomValueAtMove(float sx0, float sy0, float sx1, float sy1, float ex0, float ey0, float ex1, float ey1) {
		// Lines between the two fingers before and after the move. Fingers 100 apart that end 150
		// apart give 1.5.
		float lx0 = sx1 - sx0;
		float ly0 = sy1 - sy0;
		float lx1 = ex1 - ex0;
		float ly1 = ey1 - ey0;
		float len0 = (float)Math.sqrt(lx0 * lx0 + ly0 * ly0);
		float len1 = (float)Math.sqrt(lx1 * lx1 + ly1 * ly1);
		// When the start points nearly coincide, 1 is returned (no zoom) instead of dividing by
		// about zero.
		return len0 < 0.0001 ? 1.0f : len1 / len0;
	}
	
	/**
	 * Array form of the rotation angle.
	 */
	public static float angleBetweenLinesInRadians(float[] sp0, float[] sp1, float[] ep0, float[] ep1) {
		return angleBetweenLinesInRadians(sp0[0], sp0[1], sp1[0], sp1[1], ep0[0], ep0[1], ep1[0], ep1[1]);
	}
	
	/**
	 * Signed angle from the start line (point 0 to point 1) to the end line, from the cross
	 * product divided by both lengths and negated. Start (1, 0) and end (0, 1) give xprod 1, sin
	 * -1 and -π/2. asin returns only -π/2 to π/2, so turns beyond 90 degrees fold back into that
	 * range. A zero-length line makes the division NaN, which the clamps do not change.
	 */
	public static float angleBetweenLinesInRadians(float sx0, float sy0, float sx1, float sy1, float ex0, float ey0, float ex1, float ey1) {
		double a = sx1 - sx0;
		double b = sy1 - sy0;
		double c = ex1 - ex0;
		double d = ey1 - ey0;
		double xprod = a * d - b * c;
		double sinval = -xprod / Math.sqrt((a * a + b * b) * (c * c + d * d));
		// Rounding can push the ratio just past ±1, which would make asin return NaN; the clamps
		// keep it in range.
		if(sinval < -1.0) sinval = -1.0;
		else if(sinval > 1.0) sinval = 1.0;
		return (float)Math.asin(sinval);
	}
	
	// item thumbnails
	
	public static Bitmap[][] itemThumbBitmaps = new Bitmap[8][];
	
	/**
	 * These lists say which indexes within each kind get the "new" label on their thumbnail. Only
	 * the sp kind has entries, indexes 12 and 13. A count of 0 skips the search, so the null
	 * arrays are never read.
	 */
	private static int numSpNew = 2;
	private static int numSspNew = 0;
	private static int numEyeInNew = 0;
	private static int numEyeOutNew = 0;
	private static int numMouthNew = 0;
	private static int numScarNew = 0;
	private static int numSkinNew = 0;
	private static int[] indexSpNew = { 12, 13 };
	private static int[] indexSspNew = null;
	private static int[] indexEyeInNew = null;
	private static int[] indexEyeOutNew = null;
	private static int[] indexMouthNew = null;
	private static int[] indexScarNew = null;
	private static int[] indexSkinNew = null;
	
	/**
	 * Returns a cached thumbnail without bounds checks; the kind's row is null until
	 * initItemThumbImages has run for it.
	 */
	public static Bitmap getItemThumbImage(int kind, int index) {
		return itemThumbBitmaps[kind][index];
	}
	
	/**
	 * Rebuilds one thumbnail after its status changes. Kinds 2 and 6 hold two catalogues in one
	 * row: indexes below ItemNumEyesIn or ItemNumSp0 use the inner catalogue, and higher indexes
	 * use the outer one at index minus that count. Other kinds return at once.
	 */
	public static void updateItemThumbImage(int itemid, int itemindex, Activity sender) {
		boolean procen = true;
		String dp0;
		String keypref;
		int newnum;
		int[] newindex;
		if(itemid == 0) { dp0 = "skin"; keypref = "key.items.list.sk"; newnum = numSkinNew; newindex = indexSkinNew; }
		else if(itemid == 1) { dp0 = "mouth"; keypref = "key.items.list.mouth"; newnum = numMouthNew; newindex = indexMouthNew; }
		else if(itemid == 2) {
			dp0 = "eyebase"; keypref = "key.items.list.eyes.in";
			// For indexes past the inner range, the first pass is skipped and only the second pass
			// below runs.
			if(itemindex >= Const.ItemNumEyesIn) procen = false;
			newnum = numEyeInNew; newindex = indexEyeInNew;
		}
		else if(itemid == 5) { dp0 = "scar"; keypref = "key.items.list.scar"; newnum = numScarNew; newindex = indexScarNew; }
		else if(itemid == 6) {
			dp0 = "sp"; keypref = "key.items.list.sp0";
			if(itemindex >= Const.ItemNumSp0) procen = false;
			newnum = numSpNew; newindex = indexSpNew;
		}
		else {
			return;
		}
		
		boolean addnew;
		if(procen) {
			addnew = false;
			if(newnum > 0) {
				for(int ii = 0 ; ii < newnum ; ii ++) {
					if(itemindex == newindex[ii]) { addnew = true; break; }
				}
			}
			String key = keypref + itemindex;
			int price = ItemsStatusList.get(key);
			String dirname;
			// Folder names pad the index to five digits: 7 gives "sp00007", 12 gives "sp00012" and
			// 123 gives "sp00123".
			if(itemindex < 10) dirname = dp0 + "0000" + itemindex;
			else if(itemindex < 100) dirname = dp0 + "000" + itemindex;
			else dirname = dp0 + "00" + itemindex;
			String imgpath = Const.workDir + "zbitem_dll/" + dirname + "/thumb.dll";
			// Free thumbnails are plain, with only an optional "new" label. Priced ones get the
			// price label and corner icon from setPricedBitmapsToThumbArrayDll.
			if(price <= 0) itemThumbBitmaps[itemid][itemindex] = embossBitmapDll(imgpath, addnew, sender);
			else setPricedBitmapsToThumbArrayDll(itemid, itemindex, price, imgpath, addnew, sender);
		}
		
		// outer eyes and second special layer are stored after the first kind
		int localindex;
		// The second pass handles outer-eye and second-special indexes. It looks up status with
		// the local index but stores the result at the combined index in the row.
		if(itemid == 2) {
			if(itemindex < Const.ItemNumEyesIn) return;
			dp0 = "eye"; keypref = "key.items.list.eyes.out";
			localindex = itemindex - Const.ItemNumEyesIn;
			newnum = numEyeOutNew; newindex = indexEyeOutNew;
		}
		else if(itemid == 6 && itemindex >= Const.ItemNumSp0) {
			dp0 = "ssp"; keypref = "key.items.list.sp1";
			localindex = itemindex - Const.ItemNumSp0;
			newnum = numSspNew; newindex = indexSspNew;
		}
		else {
			return;
		}
		addnew = false;
		if(newnum > 0) {
			for(int ii = 0 ; ii < newnum ; ii ++) {
				if(localindex == newindex[ii]) { addnew = true; break; }
			}
		}
		String key = keypref + localindex;
		int price = ItemsStatusList.get(key);
		String dirname;
		if(localindex < 10) dirname = dp0 + "0000" + localindex;
		else if(localindex < 100) dirname = dp0 + "000" + localindex;
		else dirname = dp0 + "00" + localindex;
		String imgpath = Const.workDir + "zbitem_dll/" + dirname + "/thumb.dll";
		// Any positive price here gets the priced overlay, without the installed-app checks that
		// initItemThumbImages makes for the second special kind.
		if(price <= 0) itemThumbBitmaps[itemid][itemindex] = embossBitmapDll(imgpath, addnew, sender);
		else setPricedBitmapsToThumbArrayDll(itemid, itemindex, price, imgpath, addnew, sender);
	}
	
	/**
	 * Drops every thumbnail reference of one kind and then the row itself, so getItemThumbImage
	 * needs initItemThumbImages again. Kinds 2 and 6 also clear the outer-catalogue slots that
	 * follow the inner ones.
	 */
	public static void deleteItemThumbImages(int itemid, Activity sender) {
		int itemnum;
		if(itemid == 0) itemnum = Const.ItemNumSkin;
		else if(itemid == 1) itemnum = Const.ItemNumMouth;
		else if(itemid == 2) itemnum = Const.ItemNumEyesIn;
		else if(itemid == 5) itemnum = Const.ItemNumScar;
		else if(itemid == 6) itemnum = Const.ItemNumSp0;
		else return;
		
		for(int i = 0 ; i < itemnum ; i ++) {
			if(itemThumbBitmaps[itemid][i] != null) itemThumbBitmaps[itemid][i] = null;
		}
		// For kinds with one catalogue the row is dropped straight after the first loop.
		if(itemid != 2 && itemid != 6) {
			itemThumbBitmaps[itemid] = null;
		}
		else if(itemid == 2) {
			itemnum = Const.ItemNumEyesOut;
			int eindex = Const.ItemNumEyesIn;
			for(int i = 0 ; i < itemnum ; i ++) {
				if(itemThumbBitmaps[itemid][eindex] != null) itemThumbBitmaps[itemid][eindex] = null;
				eindex ++;
			}
			itemThumbBitmaps[itemid] = null;
		}
		else {
			itemnum = Const.ItemNumSp1;
			int eindex = Const.ItemNumSp0;
			for(int i = 0 ; i < itemnum ; i ++) {
				if(itemThumbBitmaps[itemid][eindex] != null) itemThumbBitmaps[itemid][eindex] = null;
				eindex ++;
			}
			itemThumbBitmaps[itemid] = null;
		}
	}
	
	/**
	 * Creates the thumbnail row for one kind and fills every slot. Kinds 2 and 6 get a row sized
	 * for both catalogues, ItemNumEyes or ItemNumSp. The inner catalogue fills slots from 0 and
	 * the outer one from ItemNumEyesIn or ItemNumSp0. Unknown kinds leave the row untouched.
	 */
	public static void initItemThumbImages(int itemid, Activity sender) {
		String keypref1 = "";
		int newnum = 0;
		int newnum0 = 0;
		int newnum1 = 0;
		int[] newindex = null;
		int[] newindex0 = null;
		int[] newindex1 = null;
		String dp0;
		int itemnum;
		String keypref0;
		if(itemid == 0) {
			dp0 = "skin"; itemnum = Const.ItemNumSkin; keypref0 = "key.items.list.sk";
			itemThumbBitmaps[itemid] = new Bitmap[itemnum];
			newnum = numSkinNew; newindex = indexSkinNew;
		}
		else if(itemid == 1) {
			dp0 = "mouth"; itemnum = Const.ItemNumMouth; keypref0 = "key.items.list.mouth";
			itemThumbBitmaps[itemid] = new Bitmap[itemnum];
			newnum = numMouthNew; newindex = indexMouthNew;
		}
		else if(itemid == 2) {
			dp0 = "eyebase"; itemnum = Const.ItemNumEyesIn; keypref0 = "key.items.list.eyes.in"; keypref1 = "key.items.list.eyes.out";
			itemThumbBitmaps[itemid] = new Bitmap[Const.ItemNumEyes];
			newnum0 = numEyeInNew; newnum1 = numEyeOutNew;
			newindex0 = indexEyeInNew; newindex1 = indexEyeOutNew;
		}
		else if(itemid == 5) {
			dp0 = "scar"; itemnum = Const.ItemNumScar; keypref0 = "key.items.list.scar";
			itemThumbBitmaps[itemid] = new Bitmap[itemnum];
			newnum = numScarNew; newindex = indexScarNew;
		}
		else if(itemid == 6) {
			dp0 = "sp"; itemnum = Const.ItemNumSp0; keypref0 = "key.items.list.sp0"; keypref1 = "key.items.list.sp1";
			itemThumbBitmaps[itemid] = new Bitmap[Const.ItemNumSp];
			newnum0 = numSpNew; newnum1 = numSspNew;
			newindex0 = indexSpNew; newindex1 = indexSspNew;
		}
		else {
			return;
		}
		
		for(int i = 0 ; i < itemnum ; i ++) {
			// For the combined kinds, the "new" list of the inner catalogue is chosen before each
			// inner item is checked.
			if(itemid == 2 || itemid == 6) { newnum = newnum0; newindex = newindex0; }
			boolean addnew = false;
			if(newnum > 0) {
				for(int ii = 0 ; ii < newnum ; ii ++) {
					if(i == newindex[ii]) { addnew = true; break; }
				}
			}
			String key = keypref0 + i;
			int price = ItemsStatusList.get(key);
			String dirname;
			if(i < 10) dirname = dp0 + "0000" + i;
			else if(i < 100) dirname = dp0 + "000" + i;
			else dirname = dp0 + "00" + i;
			String imgpath = Const.workDir + "zbitem_dll/" + dirname + "/thumb.dll";
			if(price <= 0) itemThumbBitmaps[itemid][i] = embossBitmapDll(imgpath, addnew, sender);
			else setPricedBitmapsToThumbArrayDll(itemid, i, price, imgpath, addnew, sender);
		}
		
		// The outer eyes use the "eye" folder prefix and their own status keys, and local index i
		// lands at slot eindex in the row.
		if(itemid == 2) {
			dp0 = "eye";
			itemnum = Const.ItemNumEyesOut;
			int eindex = Const.ItemNumEyesIn;
			for(int i = 0 ; i < itemnum ; i ++) {
				newnum = newnum1;
				newindex = newindex1;
				boolean addnew = false;
				if(newnum > 0) {
					for(int ii = 0 ; ii < newnum ; ii ++) {
						if(i == newindex[ii]) { addnew = true; break; }
					}
				}
				String key = keypref1 + i;
				int price = ItemsStatusList.get(key);
				String dirname;
				if(i < 10) dirname = dp0 + "0000" + i;
				else if(i < 100) dirname = dp0 + "000" + i;
				else dirname = dp0 + "00" + i;
				String imgpath = Const.workDir + "zbitem_dll/" + dirname + "/thumb.dll";
				if(price <= 0) itemThumbBitmaps[itemid][eindex] = embossBitmapDll(imgpath, addnew, sender);
				else setPricedBitmapsToThumbArrayDll(itemid, eindex, price, imgpath, addnew, sender);
				eindex ++;
			}
		}
		else if(itemid == 6) {
			dp0 = "ssp";
			itemnum = Const.ItemNumSp1;
			int eindex = Const.ItemNumSp0;
			for(int i = 0 ; i < itemnum ; i ++) {
				newnum = newnum1;
				newindex = newindex1;
				boolean addnew = false;
				if(newnum > 0) {
					for(int ii = 0 ; ii < newnum ; ii ++) {
						if(i == newindex[ii]) { addnew = true; break; }
					}
				}
				String key = keypref1 + i;
				int price = ItemsStatusList.get(key);
				String dirname;
				if(i < 10) dirname = dp0 + "0000" + i;
				else if(i < 100) dirname = dp0 + "000" + i;
				else dirname = dp0 + "00" + i;
				String imgpath = Const.workDir + "zbitem_dll/" + dirname + "/thumb.dll";
				// For the second special kind, the marker price codes show as free when a matching
				// app flag from checkInstallations or checkInstallationsNoCount is set. Otherwise
				// they show as priced, so those flags should be current before this runs.
				if(price <= 0) {
					itemThumbBitmaps[itemid][eindex] = embossBitmapDll(imgpath, addnew, sender);
				}
				else if(price == 9999998) {
					if(AppInstalledAlienAvatari) itemThumbBitmaps[itemid][eindex] = embossBitmapDll(imgpath, addnew, sender);
					else setPricedBitmapsToThumbArrayDll(itemid, eindex, price, imgpath, addnew, sender);
				}
				else if(price == 9999999) {
					if(!AppInstalledHauntedBoothi && !AppInstalledHauntedBoothAUi && !AppInstalledHauntedBoothFreei) setPricedBitmapsToThumbArrayDll(itemid, eindex, price, imgpath, addnew, sender);
					else itemThumbBitmaps[itemid][eindex] = embossBitmapDll(imgpath, addnew, sender);
				}
				else if(price == 9999995) {
					if(!AppInstalledZombieBoothFreei && !AppInstalledZombieBoothi) setPricedBitmapsToThumbArrayDll(itemid, eindex, price, imgpath, addnew, sender);
					else itemThumbBitmaps[itemid][eindex] = embossBitmapDll(imgpath, addnew, sender);
				}
				else if(price == 9999996) {
					if(AppInstalledZB2) itemThumbBitmaps[itemid][eindex] = embossBitmapDll(imgpath, addnew, sender);
					else setPricedBitmapsToThumbArrayDll(itemid, eindex, price, imgpath, addnew, sender);
				}
				else {
					setPricedBitmapsToThumbArrayDll(itemid, eindex, price, imgpath, addnew, sender);
				}
				eindex ++;
			}
		}
	}
	
	/**
	 * Builds a priced thumbnail. For coin prices, that is codes below the markers, a number badge
	 * is drawn at the top left. Every priced thumbnail then gets a corner icon at the top right:
	 * an app icon for a marker code, a coin icon otherwise. The result replaces the row slot.
	 */
	private static void setPricedBitmapsToThumbArrayDll(int itemid, int index, int price, String imgpath, boolean addnew, Activity sender) {
		Bitmap bmp0 = embossBitmapDll(imgpath, addnew, sender);
		int w0 = bmp0.getWidth();
		int h0 = bmp0.getHeight();
		// coin price label
		if(price < 9999995) {
			// The badge is the cached price background with the number text scaled to its full
			// height and centred across it.
			Bitmap bmp1 = getCachedBitmap(R.drawable.bg_price, "imagacache.key.price.num.base", false, sender);
			int w1 = bmp1.getWidth();
			int h1 = bmp1.getHeight();
			Bitmap bmp2 = getNumberBitmap(price);
			int w2 = bmp2.getWidth();
			int h2 = bmp2.getHeight();
			// For a 60 by 30 background and a 20 by 28 number, hei is 30, wid is about 21, and
			// offx is 19.
			int hei = (int)(1.0f * h1);
			int wid = (int)((float)hei * w2 / h2);
			int offx = (int)(0.5f * (w1 - wid));
			int offy = (int)(0.5f * (h1 - hei));
			Bitmap bmp3 = bmp1.copy(Bitmap.Config.ARGB_8888, true);
			blendItemThumbBmps(bmp3, bmp1, bmp2, w1, h1, w2, h2, offx, offy, wid, hei, true);
			bmp1 = bmp3;
			w1 = bmp1.getWidth();
			h1 = bmp1.getHeight();
			// The badge is then scaled so that its height is a quarter of the thumbnail width and
			// placed 7 percent in from the top-left. A 200 by 200 thumbnail gets a 50-high badge
			// at (14, 14).
			hei = (int)(w0 * 0.25f);
			wid = (int)((float)hei * w1 / h1);
			offx = (int)(0.07f * w0);
			offy = (int)(0.07f * h0);
			bmp2 = bmp0.copy(Bitmap.Config.ARGB_8888, true);
			blendItemThumbBmps(bmp2, bmp0, bmp1, w0, h0, w1, h1, offx, offy, wid, hei, false);
			bmp0 = bmp2;
		}
		// corner icon
		Bitmap bmp1;
		// Two codes share the same round icon resource but are cached under different keys.
		if(price == 9999998) bmp1 = getCachedBitmap(R.drawable.icon_aa_round, "imagacache.key.price.aa.icon", false, sender);
		else if(price == 9999999) bmp1 = getCachedBitmap(R.drawable.icon_hb_round, "imagecache.key.price.hb.icon", false, sender);
		else if(price == 9999995) bmp1 = getCachedBitmap(R.drawable.icon_zb_round, "imagacache.key.price.zb.icon", false, sender);
		else if(price == 9999996) bmp1 = getCachedBitmap(R.drawable.icon_zb_round, "imagecache.key.price.zb2.icon", false, sender);
		else bmp1 = getCachedBitmap(R.drawable.icon_coin, "imagecache.key.price.coin.icon", false, sender);
		// The icon takes 40 percent of each side at the top-right corner: a 200 by 200 thumbnail
		// gets an 80 by 80 icon at (120, 0).
		int wid = (int)(w0 * 0.4f);
		int hei = (int)(h0 * 0.4f);
		int extend = 0;
		int offx = w0 - wid + extend;
		int offy = -extend;
		int w1 = bmp1.getWidth();
		int h1 = bmp1.getHeight();
		Bitmap bmp2 = bmp0.copy(Bitmap.Config.ARGB_8888, true);
		blendItemThumbBmps(bmp2, bmp0, bmp1, w0, h0, w1, h1, offx, offy, wid, hei, true);
		itemThumbBitmaps[itemid][index] = bmp2;
	}
	
	/**
	 * Returns a mutable ARGB copy of the thumbnail stored at dllname, or null when the file does
	 * not exist. The bytes come from Tools.decodeDll and are decoded by BitmapFactory. With
	 * addnew, the "new" label is drawn along the bottom.
	 */
	private static Bitmap embossBitmapDll(String dllname, boolean addnew, Activity sender) {
		Bitmap obmp;
		if(!new File(dllname).exists()) {
			obmp = null;
		}
		else {
			byte[] data = Tools.decodeDll(dllname);
			int datalen = data.length;
			Bitmap ibmp = BitmapFactory.decodeByteArray(data, 0, datalen);
			ibmp.getWidth();
			ibmp.getHeight();
			// The copy is made mutable because blendItemThumbBmps writes into it with setPixel.
			obmp = ibmp.copy(Bitmap.Config.ARGB_8888, true);
			if(addnew) {
				// "new" label at the bottom
				int w0 = obmp.getWidth();
				int h0 = obmp.getHeight();
				// A second copy serves as the unchanged source, so pixels already written into
				// obmp are never read back during the blend.
				Bitmap bmp0 = obmp.copy(Bitmap.Config.ARGB_8888, true);
				Bitmap bmp1 = getCachedBitmap(R.drawable.item_new, "imagecache.key.item.new.icon", false, sender);
				int w1 = bmp1.getWidth();
				int h1 = bmp1.getHeight();
				// The label is scaled to 90 percent of the thumbnail width, centred, and kept 3 px
				// above the bottom. For w0 200 and a 100 by 40 label, rat is 1.8, the label
				// becomes 180 by 72, and it is drawn at (10, 125).
				float rat = (float)w0 / w1 * 0.9f;
				float wm = w1 * rat;
				float hm = h1 * rat;
				float xm = 0.5f * (w0 - wm);
				float ym = h0 - hm - 3.0f;
				blendItemThumbBmps(obmp, bmp0, bmp1, w0, h0, w1, h1, (int)xm, (int)ym, (int)wm, (int)hm, false);
			}
		}
		return obmp;
	}
	
	// draws bmp1 scaled to wid x hei at (offx, offy) over bmp0 into bmp2
	private static void blendItemThumbBmps(Bitmap bmp2, Bitmap bmp0, Bitmap bmp1, int w0, int h0, int w1, int h1, int offx, int offy, int wid, int hei, boolean blenda) {
		// Nearest-neighbour scaling: each destination pixel takes the source pixel at its scaled
		// position, clamped to the last row and column. Destination pixels outside bmp0's bounds
		// are skipped, so overlays may hang past an edge.
		float ratw = (float)w1 / wid;
		float rath = (float)h1 / hei;
		for(int jj = 0 ; jj < hei ; jj ++) {
			int sj = (int)(jj * rath);
			if(sj >= h1) sj = h1 - 1;
			int dj = offy + jj;
			if(dj < 0 || dj >= h0) continue;
			for(int ii = 0 ; ii < wid ; ii ++) {
				int si = (int)(ii * ratw);
				if(si >= w1) si = w1 - 1;
				int di = offx + ii;
				if(di < 0 || di >= w0) continue;
				int data0 = bmp0.getPixel(di, dj);
				int data1 = bmp1.getPixel(si, sj);
				int a0 = data0 >> 24 & 0xff;
				int r0 = data0 >> 16 & 0xff;
				int g0 = data0 >> 8 & 0xff;
				int b0 = data0 >> 0 & 0xff;
				int a1 = data1 >> 24 & 0xff;
				int r1 = data1 >> 16 & 0xff;
				int g1 = data1 >> 8 & 0xff;
				int b1 = data1 >> 0 & 0xff;
				int r, g, b, a;
				// Fully transparent overlay pixels keep the base pixel, and fully opaque ones
				// replace it; only partial alpha is mixed.
				if(a1 == 0) {
					r = r0; g = g0; b = b0; a = a0;
				}
				else if(a1 == 255) {
					r = r1; g = g1; b = b1; a = a1;
				}
				else {
					// + binds tighter than >>, so the whole sum is shifted, and >> 8 divides by
					// 256 instead of 255. With a1 128, r0 0 and r1 255, r is (127*0 + 255*128) >>
					// 8 = 127. With blenda, alpha mixes the same way toward 255; without it, the
					// overlay's alpha is used.
					if(blenda) a = (255 - a1) * a0 + a1 * 255 >> 8;
					else a = a1;
					r = (255 - a1) * r0 + r1 * a1 >> 8;
					g = (255 - a1) * g0 + g1 * a1 >> 8;
					b = (255 - a1) * b0 + b1 * a1 >> 8;
				}
				// Channels are packed back as ARGB; each is at most 255 by the formulas above, so
				// no channel spills into another.
				data0 = (a << 24) + (r << 16) + (g << 8) + b;
				bmp2.setPixel(di, dj, data0);
			}
		}
	}
	
	// date
	
	public static boolean dateUpdated = false;
	
	/**
	 * Compares today's yyyyMMdd string with the stored one. dateUpdated is true only when a
	 * different day was stored before. The first run stores today with dateUpdated false, so the
	 * first day never counts as a change.
	 */
	public static void checkDate(Activity sender) {
		Date date = new Date();
		SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
		String dateString = sdf.format(date);
		SharedPreferences prefs = sender.getSharedPreferences("VelvaVan.VampireBooth.date.plist", Context.MODE_PRIVATE);
		if(prefs.contains("key.date")) {
			String prevdate = prefs.getString("key.date", "nothing");
			if(prevdate.equalsIgnoreCase(dateString)) {
				dateUpdated = false;
			}
			else {
				dateUpdated = true;
				updateDate(dateString, sender);
			}
		}
		else {
			dateUpdated = false;
			updateDate(dateString, sender);
		}
	}
	
	/**
	 * Stores the given day string in one commit.
	 */
	public static void updateDate(String datestr, Activity sender) {
		SharedPreferences.Editor eprefs = sender.getSharedPreferences("VelvaVan.VampireBooth.date.plist", Context.MODE_PRIVATE).edit();
		eprefs.putString("key.date", datestr);
		eprefs.commit();
	}
	
    /**
     * The last captured bitmap and its name, kept here for the share screens.
     */
    public static Bitmap capturedBitmap = null;
	public static String capturedBitmapName = null;

    public static int InstallationState = 0;
    /**
     * Set by checkItemVersion: true when no item version was stored before.
     */
    public static boolean newUserOrOldVersionUser = false;
    
    public static int eyeInSavedIndex = 0;
    
    private static boolean FixIndex = true;
    /**
     * Set by reloadFaceListTable: true when the model list was already stored before that call.
     */
    public static boolean userAlreadyHasModelDataPreference = false;
    
    /**
     * Fills m from an affine transform in Matrix value order, so a point maps to x' = a*x + b*y +
     * tx and y' = c*x + d*y + ty. The bottom row 0, 0, 1 keeps it affine.
     */
    public static void setMatrix(Matrix m, float a, float b, float c, float d, float tx, float ty) {
    	float matval[] = {
    			a, b, tx,
    			c, d, ty,
    			0, 0, 1,
    	};
    	m.setValues(matval);
    }

    // dst = m1 * m0
    public static void multMatrix(Matrix dst, Matrix m1, Matrix m0) {
    	
    	// Multiplies the two row-major 3 by 3 value arrays, each element being the sum over k of
    	// m1[j][k]*m0[k][i]. Matrix maps a point as M times p, so dst applies m0 first and m1
    	// second. Separate arrays are used, so dst may be the same object as m1 or m0.
    	float dstval[] = new float[9];
        float mval1[] = new float[9];
        float mval0[] = new float[9];
        m0.getValues(mval0);
        m1.getValues(mval1);
        int daddr = 0;
        for(int j = 0 ; j < 3 ; j ++) {
        	for(int i = 0 ; i < 3 ; i ++) {
        		dstval[daddr] = 0.0f;
        		for(int k = 0 ; k < 3 ; k ++) {
        			dstval[daddr] += mval1[j * 3 + k] * mval0[k * 3 + i];
        		}
        		daddr ++;
        	}
        }
        dst.setValues(dstval);
    }

    /**
     * Blood is the balance loaded and saved by checkBilledItemsState and updateBilledItemsState.
     * checkShortageOfVolativeItems adds to it.
     */
    public static int Blood;
    public static boolean BloodInfinite = false;
    
    // gpiap
    
    public static boolean GPIAP_PAYED = false;

    public static int AppNewInstallationCount = 0;
    public static boolean NewInstalledHBi = false;
    public static boolean NewInstalledAAi = false;
    public static boolean NewInstalledZBi = false;
    public static boolean NewInstalledZB2 = false;
    
    /**
     * Resets the install flags, then scans installed packages. Each watched package sets its flag,
     * and markInstallationOfPackage reports whether it is seen for the first time. First sightings
     * raise AppNewInstallationCount and the NewInstalled flag of that package's family.
     */
    public static void checkInstallations(Activity sender) {
    	AppInstalledAlienAvatari = false;
    	AppInstalledHauntedBoothi = false;
    	AppInstalledHauntedBoothFreei = false;
    	AppInstalledHauntedBoothAUi = false;
    	AppInstalledZombieBoothi = false;
    	AppInstalledZombieBoothFreei = false;
    	AppInstalledZB2 = false;
    	
    	AppNewInstallationCount = 0;
    	NewInstalledHBi = false;
    	NewInstalledAAi = false;
    	NewInstalledZBi = false;
    	NewInstalledZB2 = false;
    	
    	boolean hb_done = false;
    	boolean zb_done = false;
    	
		// The full package list is fetched once per call and scanned linearly, so calls cost time
		// in proportion to the number of installed apps.
		List<PackageInfo> lst = sender.getPackageManager().getInstalledPackages(PackageManager.GET_UNINSTALLED_PACKAGES);
    	
    	for(int i = 0 ; i < lst.size() ; i ++) {
    		String pkgname = lst.get(i).packageName;
    		if(pkgname.equals("com.tyffon.ZombieBooth2")) { 
    			AppInstalledZB2 = true;
    			if(markInstallationOfPackage(pkgname, sender)) {
        			Log.e("INSTALLATION CHECK", "NEW alien found");
    				AppNewInstallationCount ++; NewInstalledZB2 = true;
    			}
    		}
    		if(pkgname.equals("com.velvavan.PhotoAvatarAU")) { 
    			Log.e("INSTALLATION CHECK", "alien found");
    			AppInstalledAlienAvatari = true;
    			if(markInstallationOfPackage(pkgname, sender)) {
    				Log.e("INSTALLATION CHECK", "NEW alien found");
    				AppNewInstallationCount ++; NewInstalledAAi = true;
    			}
    		}
    		if(pkgname.equals("com.velvavan.HauntedFace")) { 
    			AppInstalledHauntedBoothi = true;
    			Log.e("INSTALLATION CHECK", "hb found");
    			if(markInstallationOfPackage(pkgname, sender)) { 
    				Log.e("INSTALLATION CHECK", "NEW hb found");
    				// hb_done lets only the first package of the three-package family, in list
    				// order, count as new. If the first one found was already marked and the
    				// second is new, the second is marked but not counted, because hb_done is
    				// already true. zb_done does the same for the two-package family below.
    				if(!hb_done)  {
    					AppNewInstallationCount ++; NewInstalledHBi = true;
    				}
    			}
    			hb_done = true;
    		}
    		if(pkgname.equals("com.velvavan.HauntedFaceFree")) { 
    			Log.e("INSTALLATION CHECK", "hb free found");
    			AppInstalledHauntedBoothFreei = true;
    			if(markInstallationOfPackage(pkgname, sender)) { 
    				Log.e("INSTALLATION CHECK", "NEW hb free found");
    				if(!hb_done)  {
    					AppNewInstallationCount ++; NewInstalledHBi = true;
    				}
    			}
    			hb_done = true;
    		}
    		if(pkgname.equals("com.velvavan.HauntedFaceAUOne")) { 
    			AppInstalledHauntedBoothAUi = true;
    			if(markInstallationOfPackage(pkgname, sender))  {
    				if(!hb_done)  {
    					AppNewInstallationCount ++; NewInstalledHBi = true;
    				}
    			}  
    			hb_done = true;
    		}
    		if(pkgname.equals("com.velvavan.ZombieBooth")) { 
    			Log.e("INSTALLATION CHECK", "zombie found");
    			AppInstalledZombieBoothi = true;
    			if(markInstallationOfPackage(pkgname, sender))  {
    				Log.e("INSTALLATION CHECK", "zombie new installed");
    				if(!zb_done) {
    					AppNewInstallationCount ++; NewInstalledZBi = true;
    				}
    			}
    			zb_done = true;
    		}
    		if(pkgname.equals("com.velvavan.ZombieBoothAUOne")) { 
    			AppInstalledZombieBoothFreei = true;
    			if(markInstallationOfPackage(pkgname, sender))  {
    				if(!zb_done) {
    					AppNewInstallationCount ++; NewInstalledZBi = true;
    				}
    			}
    			zb_done = true;
    		}
			
    	}
    	
    }
    
    /**
     * Sets the same install flags as checkInstallations without writing marks or counting, so it
     * can run any number of times with no stored side effects.
     */
    public static void checkInstallationsNoCount(Activity sender) {
    	AppInstalledAlienAvatari = false;
    	AppInstalledHauntedBoothi = false;
    	AppInstalledHauntedBoothFreei = false;
    	AppInstalledHauntedBoothAUi = false;
    	AppInstalledZombieBoothi = false;
    	AppInstalledZombieBoothFreei = false;
    	AppInstalledZB2 = false;
		List<PackageInfo> lst = sender.getPackageManager().getInstalledPackages(PackageManager.GET_UNINSTALLED_PACKAGES);
    	for(int i = 0 ; i < lst.size() ; i ++) {
    		String pkgname = lst.get(i).packageName;
    		if(pkgname.equals("com.velvavan.PhotoAvatarAU")) { 
    			AppInstalledAlienAvatari = true;
    		}
    		if(pkgname.equals("com.velvavan.HauntedFace")) { 
    			AppInstalledHauntedBoothi = true;
    		}
    		if(pkgname.equals("com.velvavan.HauntedFaceFree")) { 
    			AppInstalledHauntedBoothFreei = true;
    		}
    		if(pkgname.equals("com.velvavan.HauntedFaceAUOne")) { 
    			AppInstalledHauntedBoothAUi = true;
    		}
    		if(pkgname.equals("com.velvavan.ZombieBooth")) { 
    			AppInstalledZombieBoothi = true;
    		}
    		if(pkgname.equals("com.velvavan.ZombieBoothAUOne")) { 
    			AppInstalledZombieBoothFreei = true;
    		}
    		if(pkgname.equals("com.tyffon.ZombieBooth2")) { 
    			AppInstalledZB2 = true;
    		}
    	}
    }
    
    
    /**
     * True when the exact package name appears in the installed package list.
     */
    public static boolean checkInstallationOfPackage(String packagename, Activity sender) {
		List<PackageInfo> lst = sender.getPackageManager().getInstalledPackages(PackageManager.GET_UNINSTALLED_PACKAGES);
    	
    	for(int i = 0 ; i < lst.size() ; i ++) {
    		String pkgname = lst.get(i).packageName;
    		if(pkgname.equals(packagename)) {
    			return true;
    		}
    	}
    	
    	return false;
    }
    
    /**
     * Returns true and stores a mark the first time a package name is passed. Later calls find the
     * key and return false, so each package counts as new once per app data lifetime.
     */
    public static boolean markInstallationOfPackage(String packagename, Activity sender) {
    	
    	boolean newinstalled = false;

    	SharedPreferences prefs = sender.getSharedPreferences("VelvaVan.VampireBooth.allinstall.plist", Context.MODE_PRIVATE);
    	
    	if(!prefs.contains(packagename)) {
    		SharedPreferences.Editor eprefs = sender.getSharedPreferences("VelvaVan.VampireBooth.allinstall.plist", Context.MODE_PRIVATE).edit();
    		eprefs.putInt(packagename, 1);
    		eprefs.commit();
    		newinstalled = true;
    	}
    	return newinstalled;
    }

    /**
     * True once markInstallationOfPackage has recorded the package, even if it has since been
     * removed.
     */
    public static boolean checkMarkedInstallationOfPackage(String packagename, Activity sender) {
    	SharedPreferences prefs = sender.getSharedPreferences("VelvaVan.VampireBooth.allinstall.plist", Context.MODE_PRIVATE);
    	if(prefs.contains(packagename)) return true;
    	else return false;
    }
    
    /**
     * Refreshes install flags, turns each newly seen family into its pending install bonus flag,
     * persists all three bonus flags and clears the consumed NewInstalled flags. It returns true
     * only for new installs in three of the families; a new install of the fourth sets the same
     * bonus flag as one of them without affecting the return value.
     */
    public static boolean processInstallationBonus(Activity sender) {
    	boolean bonusadded = false;
    	checkInstallations(sender);
    	// Rewrites the current Blood balance and infinite flag to storage; this method changes
    	// neither value.
    	if(NewInstalledAAi || NewInstalledHBi || NewInstalledZBi) {
    		updateBilledItemsState(sender);
    		bonusadded = true;
    	}
    	if(NewInstalledAAi && NewInstalledHBi || !NewInstalledAAi) { }
    	if(NewInstalledAAi) {
    		Log.e("START ACT", "new installed AA");
    		installBonusStateApp01 = true;
    		NewInstalledAAi = false;
    	}
    	else {
    		Log.e("START ACT", "NOT new installed AA");
    	}
    	if(NewInstalledHBi) {
    		Log.e("START ACT", "new installed HB");
    		installBonusStateApp11 = true;
    		NewInstalledHBi = false;
    	}
    	else {
    		Log.e("START ACT", "NOT new installed HB");
    	}
    	if(NewInstalledZBi) {
    		Log.e("START ACT", "new installed ZB");
    		installBonusStateApp21 = true;
    		NewInstalledZBi = false;
    	}
    	else {
    		Log.e("START ACT", "NOT new installed ZB");
    	}
    	if(NewInstalledZB2) {
    		installBonusStateApp21 = true;
    		NewInstalledZB2 = false;
    	}
    	// All three flags are written every time, so a bonus set before stays stored until other
    	// code clears it.
    	updateInstallBonusStateApp01(sender);
    	updateInstallBonusStateApp11(sender);
    	updateInstallBonusStateApp21(sender);
    	return bonusadded;
    }
    
    /// present
    
    public static boolean	justAfterInstallation = true;

    /**
     * Each array holds the hourly state at [0] and the daily state at [1], as the check and update
     * methods name them.
     */
    public static boolean	timeBonusStateMain[] = new boolean[2];
    public static boolean	timeBonusStateApp00[] = new boolean[2];
    public static boolean	installBonusStateApp01 = false;
    public static boolean	timeBonusStateApp10[] = new boolean[2];
    public static boolean	installBonusStateApp11 = false;
    public static boolean	timeBonusStateApp20[] = new boolean[2];
    public static boolean	installBonusStateApp21 = false;

	/**
	 * Set by checkLocale from the default locale.
	 */
	public static boolean LocaleIsJapan = false;
        
    /**
     * The first launch is recognised by the missing timestamp key. It sets the startup and
     * instruction flags to true, stores the current time and sets justAfterInstallation. Later
     * launches load the stored time and clear all those flags.
     */
    public static void checkTimeStamp(Activity sender) {
    	long curtime = System.currentTimeMillis();
    	SharedPreferences prefs = sender.getSharedPreferences("VelvaVan.VampireBooth.timestamp.plist", Context.MODE_PRIVATE);
    	if(prefs.contains("key.prev.time.stamp")) {
    		startupAtFirst = startupInstructionCoin = startupInstructionVirus = false;
    		previousTimeMillis = prefs.getLong("key.prev.time.stamp", curtime);
    		justAfterInstallation = false;
    	}
    	else {
    		startupAtFirst = startupInstructionCoin = startupInstructionVirus = true;
    		previousTimeMillis = curtime;
    		updateTimeStamp(sender);
    		justAfterInstallation = true;
    	}
    }
    /**
     * Writes previousTimeMillis as it stands, so callers set it to the new time first.
     */
    public static void updateTimeStamp(Activity sender) {
    	SharedPreferences.Editor eprefs = sender.getSharedPreferences("VelvaVan.VampireBooth.timestamp.plist", Context.MODE_PRIVATE).edit();
    	eprefs.putLong("key.prev.time.stamp", previousTimeMillis);
    	eprefs.commit();
    }
    /**
     * Loads the stored virus timestamp, or on first use stores the current time so later calls
     * find it.
     */
    public static void checkVirusTimeStamp(Activity sender) {
    	long curtime = System.currentTimeMillis();
    	SharedPreferences prefs = sender.getSharedPreferences("VelvaVan.VampireBooth.virus.time.stamp.plist", Context.MODE_PRIVATE);
    	if(prefs.contains("key.prev.virus.time.stamp")) {
    		previousVirusTimeMillis = prefs.getLong("key.prev.virus.time.stamp", curtime);
    	}
    	else {
    		previousVirusTimeMillis = curtime;
    		updateVirusTimeStamp(sender);
    	}
    }
    /**
     * Writes previousVirusTimeMillis as it stands.
     */
    public static void updateVirusTimeStamp(Activity sender) {
    	SharedPreferences.Editor eprefs = sender.getSharedPreferences("VelvaVan.VampireBooth.virus.time.stamp.plist", Context.MODE_PRIVATE).edit();
    	eprefs.putLong("key.prev.virus.time.stamp", previousVirusTimeMillis);
    	eprefs.commit();
    }
    
    /**
     * Count of each consumable purchase already credited to Blood, mirrored in preferences and
     * loaded by checkVolatilePurchaseHistory.
     */
    public static Hashtable<String, Integer> VolatilePurchaseHistoryTable = null;
    
    /**
     * Parallel to VolatileItemQuantities: each "blood_10pm" purchase is worth 10 and each
     * "blood_30pm" purchase 30.
     */
    public static final String VolatileItemIDs[] = {
		"blood_10pm",
		"blood_30pm",
    };
    public static final int VolatileItemQuantities[] = {
    	10,
    	30,
    };
    
    /**
     * Per-id gap between purchases on record and purchases credited, set by
     * checkShortageOfVolativeItems.
     */
    public static int VolatileItemShortages[] = new int[VolatileItemIDs.length];
    
    /**
     * Creates the table when needed and loads a count for each consumable id, using 0 for ids
     * never stored. Run it before addVolatilePurchaseHistory or checkShortageOfVolativeItems,
     * which both use the table.
     */
    public static void checkVolatilePurchaseHistory(Activity sender) {
    	if(VolatilePurchaseHistoryTable == null) VolatilePurchaseHistoryTable = new Hashtable<String, Integer>();
    	
    	String keys[] = VolatileItemIDs;
    	SharedPreferences prefs = sender.getSharedPreferences("VelvaVan.VampireBooth.volatile.purchase.history.plist", Context.MODE_PRIVATE);
    	Integer value;
    	for(int i = 0 ; i < keys.length ; i ++) {
    		String key = keys[i];
    		if(prefs.contains(key)) {
    			value = prefs.getInt(key, 0);
    		}
    		else {
    			value = 0;
    		}
    		VolatilePurchaseHistoryTable.put(key, value);
    	}
    }
    
    /**
     * Adds addnum to the stored count for itemid. It reads the current value from preferences, not
     * the table, then writes it back and mirrors it in the table.
     */
    public static void addVolatilePurchaseHistory(String itemid, int addnum, Activity sender) {
    	String key = itemid;
    	Integer value;
    	SharedPreferences prefs = sender.getSharedPreferences("VelvaVan.VampireBooth.volatile.purchase.history.plist", Context.MODE_PRIVATE);
    	if(prefs.contains(key)) {
    		value = prefs.getInt(key, 0);
    	}
    	else {
    		value = 0;
    	}
    	value += addnum;
    	
    	SharedPreferences.Editor eprefs = sender.getSharedPreferences("VelvaVan.VampireBooth.volatile.purchase.history.plist", Context.MODE_PRIVATE).edit();
		eprefs.putInt(key, value);
		eprefs.commit();
		VolatilePurchaseHistoryTable.put(key, value);
    }
    
    public static Hashtable<String, Integer> VolatilePurchaseDatabaseTable = null;
    /**
     * Credits purchases on record that the app has not yet counted. With 3 "blood_10pm" purchases
     * on record and 1 counted, the shortage is 2: Blood grows by 20, the count becomes 3, and a
     * second run finds no shortage. The total added, 0 when nothing was missing, goes to the main
     * activity.
     */
    public static void checkShortageOfVolativeItems(Activity sender) {
    	int db_nums[] = new int[VolatileItemIDs.length];
    	int app_nums[] = new int[VolatileItemIDs.length];

    	String keys[] = VolatileItemIDs;
    	for(int i = 0 ; i < keys.length ; i ++) db_nums[i] = 0;
    	// VolatilePurchaseDatabaseTable must be set before this runs. Its keys are matched to the
    	// consumable ids ignoring case, and other keys, such as the infinite item, are ignored.
    	for(String key : VolatilePurchaseDatabaseTable.keySet()) {
    		for(int i = 0 ; i < keys.length ; i ++) {
	    		if(key.equalsIgnoreCase(keys[i])) {
	    			db_nums[i] += VolatilePurchaseDatabaseTable.get(key);
	    			break;
	    		}
    		}
    	}
    	
    	for(int i = 0 ; i < keys.length ; i ++) {
	    	String key = keys[i];
	    	if(VolatilePurchaseHistoryTable.containsKey(key)) {
	    		app_nums[i] = VolatilePurchaseHistoryTable.get(key);
	    	}
	    	else {
	    		app_nums[i] = 0;
	    	}
    	}

    	for(int i = 0 ; i < keys.length ; i ++) {
    		Log.e("check shortage volatile", keys[i] + " : " + db_nums[i] + " vs " + app_nums[i]);
    		// Only a positive gap counts; counts above the record leave the shortage at 0 and
    		// Blood unchanged.
    		if(db_nums[i] > app_nums[i]) {
    			int add = db_nums[i] - app_nums[i];
    			VolatileItemShortages[i] = add;
    		}
    		else VolatileItemShortages[i] = 0;
    	}

    	boolean added[] = new boolean[keys.length];
    	int addvalue[] = new int[keys.length];
    	
    	// additions
    	for(int i = 0 ; i < keys.length ; i ++) {
    		int addAmount;
    		if(VolatileItemShortages[i] > 0) {
    			addAmount = VolatileItemQuantities[i] * VolatileItemShortages[i];
    			Blood += addAmount;
    			// The balance is saved before the history grows, once per id that had a shortage.
    			updateBilledItemsState(sender);
    			// purchase history.
    			addVolatilePurchaseHistory(keys[i], VolatileItemShortages[i], sender);
    			added[i] = true;
    			addvalue[i] = addAmount;
    		}
    		else {
    			added[i] = false;
    			addvalue[i] = 0;
    		}
    	}
    	
    	int alladd = 0;
    	for(int i = 0 ; i < keys.length ; i ++) {
    		if(added[i]) alladd += addvalue[i];
    	}
    	
    	// The cast requires the sender to be AppMain; any other activity throws ClassCastException
    	// here.
    	AppMain appmain = (AppMain) sender;
    	appmain.volatileFixResult(alladd);
    	
    }
    
    /**
     * Loads whether billing setup finished on an earlier run; false when never stored.
     */
    public static void checkGPIAPinitialized(Activity sender) {
    	SharedPreferences prefs = sender.getSharedPreferences("VelvaVan.VampireBooth.GPIAPinitialized.plist", Context.MODE_PRIVATE);
    	if(prefs.contains("key.gpiap.initialized")) {
    		GPIAP_INITIALIZED = prefs.getBoolean("key.gpiap.initialized", false);
    	}
    	else {
    		GPIAP_INITIALIZED = false;
    	}
    }
    
    /**
     * Sets the flag and persists it in one step.
     */
    public static void markGPIAPinitialized(Activity sender) {
    	GPIAP_INITIALIZED = true;
    	SharedPreferences.Editor eprefs = sender.getSharedPreferences("VelvaVan.VampireBooth.GPIAPinitialized.plist", Context.MODE_PRIVATE).edit();
    	eprefs.putBoolean("key.gpiap.initialized", GPIAP_INITIALIZED);
    	eprefs.commit();
    }
    
    
    /**
     * Loads the stored payment flag; false when never stored.
     */
    public static void checkGPIAPpayed(Activity sender) {
    	SharedPreferences prefs = sender.getSharedPreferences("VelvaVan.VampireBooth.GPIAPpayed.plist", Context.MODE_PRIVATE);
    	if(prefs.contains("key.gpiap.payed")) {
    		GPIAP_PAYED = prefs.getBoolean("key.gpiap.payed", false);
    	}
    	else {
    		GPIAP_PAYED = false;
    	}
    }
    
    /**
     * Sets the payment flag and persists it.
     */
    public static void markGPIAPpayed(Activity sender) {
    	GPIAP_PAYED = true;
    	SharedPreferences.Editor eprefs = sender.getSharedPreferences("VelvaVan.VampireBooth.GPIAPpayed.plist", Context.MODE_PRIVATE).edit();
    	eprefs.putBoolean("key.gpiap.payed", GPIAP_PAYED);
    	eprefs.commit();
    }
    
    public static boolean coinConsumptionConfirmed = false;
    
    /**
     * Loads the Blood balance and the infinite flag. On first use, Blood starts at 3 with infinite
     * off, and the defaults are written immediately.
     */
    public static void checkBilledItemsState(Activity sender) {
    	SharedPreferences prefs = sender.getSharedPreferences("VelvaVan.VampireBooth.BilledItemsState.plist", Context.MODE_PRIVATE);
    	if(prefs.contains("key.billed.item.blood")) {
    		Blood = prefs.getInt("key.billed.item.blood", 3);
    		BloodInfinite = prefs.getBoolean("key.billed.item.blood.infinite", false);
    	}
    	else {
    		Blood = 3;
    		BloodInfinite = false;
    		updateBilledItemsState(sender);
    	}
    }
    
    /**
     * Saves Blood and BloodInfinite together in one commit.
     */
    public static void updateBilledItemsState(Activity sender) {
    	SharedPreferences.Editor eprefs = sender.getSharedPreferences("VelvaVan.VampireBooth.BilledItemsState.plist", Context.MODE_PRIVATE).edit();
    	eprefs.putInt("key.billed.item.blood", Blood);
    	eprefs.putBoolean("key.billed.item.blood.infinite", BloodInfinite);
    	eprefs.commit();
    }
    
    public static void purchaseComplete__(String itemId, Activity sender) {
    }
    
    /**
     * Scales a size designed for a reference width to the real screen width. w 120 and h 60
     * designed for 640, shown on 1080, give 202 by 101, since the cast truncates.
     */
    public static RelativeLayout.LayoutParams getRLLParams(float w, float h, float refsize, float refscreensize) {
    	RelativeLayout.LayoutParams rll = new RelativeLayout.LayoutParams(
    			(int)(refscreensize * w / refsize),
    			(int)(refscreensize * h/ refsize)
    			);
    	return rll;
    }
    
    
	public static void googlePlayBuyCoins(int coinid, Activity sender) {
		
	}

	public static void googlePlayBuyVirus(Activity sender) {

	}
	
	// coin consumption
	
	public static void checkCoinConsumptionConfirmed(Activity sender) {
		// Loads whether the user already confirmed spending coins; false until
		// markCoinConsumptionConfirmed runs.
		SharedPreferences prefs = sender.getSharedPreferences("VelvaVan.VampireBooth.confirm.coin.consumption.plist", Context.MODE_PRIVATE);
		if(prefs.contains("key.confirmed.con.consumption")) {
			coinConsumptionConfirmed = prefs.getBoolean("key.confirmed.con.consumption", false);
		}
		else {
			coinConsumptionConfirmed = false;
		}
	}
	
	/**
	 * Stores the confirmation and sets the static, so the prompt can be skipped on later runs.
	 */
	public static void markCoinConsumptionConfirmed(Activity sender) {
		SharedPreferences.Editor eprefs = sender.getSharedPreferences("VelvaVan.VampireBooth.confirm.coin.consumption.plist", Context.MODE_PRIVATE).edit();
		eprefs.putBoolean("key.confirmed.con.consumption", true);
		coinConsumptionConfirmed = true;
		eprefs.commit();
	}
	
	// bonus states
	
	public static void checkTimeBonusStateMain(Activity sender) {
		// The four time-bonus groups share one layout: a file per group with hourly and daily
		// keys, missing keys read as false, and update writes both in one commit.
		SharedPreferences prefs = sender.getSharedPreferences("VelvaVan.VampireBooth.present.main.plist", Context.MODE_PRIVATE);
		if(prefs.contains("key.bonus.hourly")) timeBonusStateMain[0] = prefs.getBoolean("key.bonus.hourly", false);
		else timeBonusStateMain[0] = false;
		if(prefs.contains("key.bonus.daily")) timeBonusStateMain[1] = prefs.getBoolean("key.bonus.daily", false);
		else timeBonusStateMain[1] = false;
	}
	
	public static void updateTimeBonusStateMain(Activity sender) {
		SharedPreferences.Editor eprefs = sender.getSharedPreferences("VelvaVan.VampireBooth.present.main.plist", Context.MODE_PRIVATE).edit();
		eprefs.putBoolean("key.bonus.hourly", timeBonusStateMain[0]);
		eprefs.putBoolean("key.bonus.daily", timeBonusStateMain[1]);
		eprefs.commit();
	}
	
	public static void checkTimeBonusStateApp00(Activity sender) {
		SharedPreferences prefs = sender.getSharedPreferences("VelvaVan.VampireBooth.present.app00.plist", Context.MODE_PRIVATE);
		if(prefs.contains("key.bonus.hourly")) timeBonusStateApp00[0] = prefs.getBoolean("key.bonus.hourly", false);
		else timeBonusStateApp00[0] = false;
		if(prefs.contains("key.bonus.daily")) timeBonusStateApp00[1] = prefs.getBoolean("key.bonus.daily", false);
		else timeBonusStateApp00[1] = false;
	}
	
	public static void updateTimeBonusStateApp00(Activity sender) {
		SharedPreferences.Editor eprefs = sender.getSharedPreferences("VelvaVan.VampireBooth.present.app00.plist", Context.MODE_PRIVATE).edit();
		eprefs.putBoolean("key.bonus.hourly", timeBonusStateApp00[0]);
		eprefs.putBoolean("key.bonus.daily", timeBonusStateApp00[1]);
		eprefs.commit();
	}
	
	public static void checkTimeBonusStateApp10(Activity sender) {
		SharedPreferences prefs = sender.getSharedPreferences("VelvaVan.VampireBooth.present.app10.plist", Context.MODE_PRIVATE);
		if(prefs.contains("key.bonus.hourly")) timeBonusStateApp10[0] = prefs.getBoolean("key.bonus.hourly", false);
		else timeBonusStateApp10[0] = false;
		if(prefs.contains("key.bonus.daily")) timeBonusStateApp10[1] = prefs.getBoolean("key.bonus.daily", false);
		else timeBonusStateApp10[1] = false;
	}
	
	public static void updateTimeBonusStateApp10(Activity sender) {
		SharedPreferences.Editor eprefs = sender.getSharedPreferences("VelvaVan.VampireBooth.present.app10.plist", Context.MODE_PRIVATE).edit();
		eprefs.putBoolean("key.bonus.hourly", timeBonusStateApp10[0]);
		eprefs.putBoolean("key.bonus.daily", timeBonusStateApp10[1]);
		eprefs.commit();
	}
	
	public static void checkTimeBonusStateApp20(Activity sender) {
		SharedPreferences prefs = sender.getSharedPreferences("VelvaVan.VampireBooth.present.app20.plist", Context.MODE_PRIVATE);
		if(prefs.contains("key.bonus.hourly")) timeBonusStateApp20[0] = prefs.getBoolean("key.bonus.hourly", false);
		else timeBonusStateApp20[0] = false;
		if(prefs.contains("key.bonus.daily")) timeBonusStateApp20[1] = prefs.getBoolean("key.bonus.daily", false);
		else timeBonusStateApp20[1] = false;
	}
	
	public static void updateTimeBonusStateApp20(Activity sender) {
		SharedPreferences.Editor eprefs = sender.getSharedPreferences("VelvaVan.VampireBooth.present.app20.plist", Context.MODE_PRIVATE).edit();
		eprefs.putBoolean("key.bonus.hourly", timeBonusStateApp20[0]);
		eprefs.putBoolean("key.bonus.daily", timeBonusStateApp20[1]);
		eprefs.commit();
	}
	
	/**
	 * The three install-bonus groups store one flag each; a missing key reads as false.
	 * processInstallationBonus sets these flags and writes them.
	 */
	public static void checkInstallBonusStateApp01(Activity sender) {
		SharedPreferences prefs = sender.getSharedPreferences("VelvaVan.VampireBooth.present.app01.plist", Context.MODE_PRIVATE);
		if(prefs.contains("key.bonus.install")) installBonusStateApp01 = prefs.getBoolean("key.bonus.install", false);
		else installBonusStateApp01 = false;
	}
	
	public static void updateInstallBonusStateApp01(Activity sender) {
		SharedPreferences.Editor eprefs = sender.getSharedPreferences("VelvaVan.VampireBooth.present.app01.plist", Context.MODE_PRIVATE).edit();
		eprefs.putBoolean("key.bonus.install", installBonusStateApp01);
		eprefs.commit();
	}
	
	public static void checkInstallBonusStateApp11(Activity sender) {
		SharedPreferences prefs = sender.getSharedPreferences("VelvaVan.VampireBooth.present.app11.plist", Context.MODE_PRIVATE);
		if(prefs.contains("key.bonus.install")) installBonusStateApp11 = prefs.getBoolean("key.bonus.install", false);
		else installBonusStateApp11 = false;
	}
	
	public static void updateInstallBonusStateApp11(Activity sender) {
		SharedPreferences.Editor eprefs = sender.getSharedPreferences("VelvaVan.VampireBooth.present.app11.plist", Context.MODE_PRIVATE).edit();
		eprefs.putBoolean("key.bonus.install", installBonusStateApp11);
		eprefs.commit();
	}
	
	public static void checkInstallBonusStateApp21(Activity sender) {
		SharedPreferences prefs = sender.getSharedPreferences("VelvaVan.VampireBooth.present.app21.plist", Context.MODE_PRIVATE);
		if(prefs.contains("key.bonus.install")) installBonusStateApp21 = prefs.getBoolean("key.bonus.install", false);
		else installBonusStateApp21 = false;
	}
	
	public static void updateInstallBonusStateApp21(Activity sender) {
		SharedPreferences.Editor eprefs = sender.getSharedPreferences("VelvaVan.VampireBooth.present.app21.plist", Context.MODE_PRIVATE).edit();
		eprefs.putBoolean("key.bonus.install", installBonusStateApp21);
		eprefs.commit();
	}
	
	// text bitmaps
	
	public static Bitmap getNumberBitmap(int num) {
		// Renders a price number as white bold sans-serif text at size 23 and caches it per
		// number, so 5 is stored under the key ending ".5". Later calls for the same number return
		// the cached bitmap.
		String imgname = "preffix.imagecache.key.price.icon." + num;
		Bitmap image;
		if(ImageCache.hasImage(imgname)) {
			image = ImageCache.getImage(imgname);
		}
		else {
			Paint paint = new Paint();
			paint.setAntiAlias(true);
			paint.setStyle(Paint.Style.FILL);
			paint.setTypeface(Typeface.SANS_SERIF);
			paint.setFakeBoldText(true);
			paint.setColor(0xffffffff);
			paint.setTextSize(23.0f);
			String txt = "" + num;
			Rect rect = new Rect();
			paint.getTextBounds(txt, 0, txt.length(), rect);
			Paint.FontMetrics fm = paint.getFontMetrics();
			int mtw = (int)paint.measureText(txt);
			// Height is the font's top-to-bottom span, not the tight glyph box, so every number
			// gets the same height. One pixel is added on each side.
			int fmHeight = (int)(Math.abs(fm.top) + fm.bottom);
			int margin = 1;
			Bitmap bmp = Bitmap.createBitmap(mtw + 2, fmHeight + 2, Bitmap.Config.ARGB_8888);
			Canvas cv = new Canvas(bmp);
			// The baseline sits one ascent plus the 1 px margin below the top, so ascenders fit
			// inside the bitmap.
			cv.drawText(txt, margin, Math.abs(fm.ascent) + margin, paint);
			ImageCache.setImage(imgname, bmp);
			image = ImageCache.getImage(imgname);
		}
		return image;
	}
	
	/**
	 * Same rendering as getNumberBitmap, for a string resource, cached under the caller's key. A
	 * cached entry keeps its old text even if the resource would now resolve to different text,
	 * until that key is deleted.
	 */
	public static Bitmap getBitmapWithTxtRsc(int rscid, String imgname, Resources rsc) {
		Bitmap image;
		if(ImageCache.hasImage(imgname)) {
			image = ImageCache.getImage(imgname);
		}
		else {
			Paint paint = new Paint();
			paint.setAntiAlias(true);
			paint.setStyle(Paint.Style.FILL);
			paint.setTypeface(Typeface.SANS_SERIF);
			paint.setFakeBoldText(true);
			paint.setColor(0xffffffff);
			paint.setTextSize(23.0f);
			String txt = rsc.getString(rscid);
			Rect rect = new Rect();
			paint.getTextBounds(txt, 0, txt.length(), rect);
			Paint.FontMetrics fm = paint.getFontMetrics();
			int mtw = (int)paint.measureText(txt);
			int fmHeight = (int)(Math.abs(fm.top) + fm.bottom);
			int margin = 1;
			Bitmap bmp = Bitmap.createBitmap(mtw + 2, fmHeight + 2, Bitmap.Config.ARGB_8888);
			Canvas cv = new Canvas(bmp);
			cv.drawText(txt, margin, Math.abs(fm.ascent) + margin, paint);
			ImageCache.setImage(imgname, bmp);
			image = ImageCache.getImage(imgname);
		}
		return image;
	}
	
	/**
	 * LocaleIsJapan is true when the default locale equals ja_JP or plain ja. Locales with another
	 * country, or with a variant, compare unequal and give false.
	 */
	public static void checkLocale() {
		Locale locale = Locale.getDefault();
		Locale.getDefault().getDisplayLanguage();
		if(locale.equals(Locale.JAPAN)) {
			Log.e("START", "locale is JAPAN");
			LocaleIsJapan = true;
		}
		else if(locale.equals(Locale.JAPANESE)) {
			Log.e("START", "locale is JAPANESE");
			LocaleIsJapan = true;
		}
		else {
			Log.e("START", "locale is other country");
			LocaleIsJapan = false;
		}
	}
    
	// album facebook

	public static Session fbSession = null;
	/**
	 * Views of the Facebook album screen; fbSession is created once by createSession.
	 */
	public static RelativeLayout albumFacebookTopbar = null;
	public static Button albumFacebookBack = null;
	public static ScrollView albumFacebookScroll = null;
	public static LinearLayout albumFacebookLL = null;

	/** The Facebook session, kept once made; a new one is made when there is none yet. */
	public static Session createSession(Activity sender) {
		if (fbSession == null) fbSession = new Session(sender);
		return fbSession;
	}

	public static void deleteAlbumFacebook() {
		
	}    
	public static void releaseAlbumFacebook() {
		
	}
	
	public static void releaseGalleryListView() {
		
	}
}
