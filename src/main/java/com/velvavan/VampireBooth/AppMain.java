/*
 * Runs every screen of the app inside one window. onCreate prepares the storage folders, unpacks
 * the bundled data, restores the saved purchase state and starts the billing setup, then builds
 * the start screen. Each screen is an object held in a field, and PartsSet.currIntent records
 * which screen is current; lifecycle calls, touches, the back key and activity results go only to
 * the screen that number names. The switch methods drop the old screen's field and build the next
 * one. A new face goes from the camera or the photo library through ConfirmAct and the edit screen
 * to the display screen, and a saved face can be edited again through Edit2Act, which rewrites its
 * files.
 */
package com.velvavan.VampireBooth;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.directtap.DirectTap;
import com.velvavan.iap3.util.IabHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Map;
import java.util.Scanner;

/**
 * The app's one Activity. It owns the window; each *Act class fills it with one screen through
 * setContentView and calls back here to switch screens.
 */
public class AppMain extends Activity {

	private static final String DIRECTTAP_APP_CODE = "VampireBooth";
	/**
	 * Used both to test whether the sibling app is installed and, when it is missing or cannot be
	 * launched, to open its store page.
	 */
	private static final String ZB2_PACKAGE = "com.tyffon.ZombieBooth2";

	/**
	 * onActivityResult tells results apart by these codes. The store helper sees every result
	 * first, so RC_PURCHASE has to differ from the other three.
	 */
	private static final int RC_PURCHASE = 10001;
	private static final int RC_CAMERA = 7;
	private static final int RC_LIBRARY = 8;
	private static final int RC_CONFIRM = 9;

	/** The photo on its way through ConfirmAct, which rewrites it in place and does not hand it back. */
	private String confirmJpegName = null;

	/**
	 * A screen field is set while that screen is shown and set to null when the app switches away
	 * from it, so a callback guarded by a null check reaches only a live screen. startAct is never
	 * cleared; returning to it only reloads it.
	 */
	public StartAct startAct = null;
	public InfoAct infoAct = null;
	public GPIAP gpiap = null;

	public ImageInputSelectAct imageInputSelectAct = null;
	public EditAct editAct = null;
	public Edit2Act edit2Act = null;
	public AlbumFacebookAct albumFacebookAct = null;
	public GalleryAct galleryAct = null;
	public DispAct dispAct = null;
	public SharePhotoAct sharePhotoAct = null;
	public ShareMovieAct shareMovieAct = null;
	/** The face the display screen shows, to come back to from the share and edit screens. */
	private int faceIndex = 0;

	/**
	 * True from launching a purchase flow until the store answers, whether the purchase was paid
	 * or not.
	 */
	public boolean onPurchaseProcess = false;

	/** The display size in pixels; the renderer maps touches with them. */
	public float screenWidth, screenHeight;

	static {
		// Runs when the class is first loaded, so the native library is in place before onCreate.
		System.loadLibrary("vampirebooth");
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Set before any PartsSet call below, so later code that reads appMainInst sees this
		// instance.
		PartsSet.appMainInst = this;
		//
		String sdcardAppDir = Environment.getExternalStorageDirectory().getPath() + "/VampireBooth";
		// The four folders have no trailing slash, so callers join names to them with "/".
		Const.sdcardAppDataDir = sdcardAppDir + "/data";
		Const.sdcardAppWorkDir = sdcardAppDir + "/work";
		Const.sdcardAppSnapshotDir = sdcardAppDir + "/snapshot";
		Const.sdcardAppImageDir = sdcardAppDir + "/image";
		// mkdirs also creates missing parent folders and leaves existing ones as they are, so this
		// is harmless on every start.
		new File(Const.sdcardAppDataDir).mkdirs();
		new File(Const.sdcardAppWorkDir).mkdirs();
		new File(Const.sdcardAppSnapshotDir).mkdirs();
		new File(Const.sdcardAppImageDir).mkdirs();
		// Replaces the default in Const with a path ending in "/", since names are appended to it
		// directly.
		Const.workDir = getFilesDir().getPath() + "/";
		// Has to come after workDir is set, because the items archive is unzipped into it.
		copyData();
		//
		PartsSet.reloadFaceListTable(this);
		// The flag is static, so the list is built once per process even when the activity is
		// created again.
		if (!PartsSet.itemsStatusListInitialized) PartsSet.checkItemsStatusList(Const.workDir, this);
		PartsSet.checkTimeStamp(this);
		PartsSet.checkVirusTimeStamp(this);
		PartsSet.checkBilledItemsState(this);
		PartsSet.checkGPIAPpayed(this);
		PartsSet.checkLocale();
		PartsSet.checkVolatilePurchaseHistory(this);
		//
		// The ad container sits at the bottom of every unpaid screen, 50 of 320 units high.
		screenWidth = getWindowManager().getDefaultDisplay().getWidth();
		screenHeight = getWindowManager().getDefaultDisplay().getHeight();
		PartsSet.admobAdviewBase = new RelativeLayout(this);
		PartsSet.admobAdviewBase.setBackgroundColor(Color.DKGRAY);
		RelativeLayout.LayoutParams adlp = PartsSet.getRLLParams(320, 50, 320, screenWidth);
		adlp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		adlp.addRule(RelativeLayout.CENTER_HORIZONTAL);
		PartsSet.admobAdviewBase.setLayoutParams(adlp);
		//
		new DirectTap.Starter(this, DIRECTTAP_APP_CODE).start();
		//
		PartsSet.mHelper = new IabHelper(this);
		// Setup answers asynchronously. Until it does, GPIAP_PurchaseEffective keeps its earlier
		// value, and purchase() refuses with dialog 438 while it is false. The inventory is
		// queried only after a successful setup.
		PartsSet.mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
			public void onIabSetupFinished(boolean success) {
				PartsSet.GPIAP_PurchaseEffective = success;
				if (success) PartsSet.mHelper.queryInventoryAsync(gotInventoryListener);
			}
		});
		//
		startAct = new StartAct(this);
	}

	/**
	 * Puts the data the screens and the renderer read in place: the items (again when their
	 * version changed), the default face thumbnail, the face animation table and the voices.
	 */
	private void copyData() {
		// Any exception stops the remaining copies. For example, a failed unzip also skips the
		// thumbnail and the voices. The error is only logged and start-up continues.
		try {
			PartsSet.checkItemVersion(this);
			if (!PartsSet.ItemVersionMet) {
				Tools.raw2file_f(this, R.raw.items_dll_zip, "items_dll.zip");
				Tools.unzip(Const.workDir + "items_dll.zip", Const.workDir);
				// The new version is recorded only after the unzip succeeds, so a failed unpack is
				// tried again on the next start.
				PartsSet.updateItemVersion(this);
			}
			Tools.raw2filesd(this, R.raw.def_thumb_png, "def_face_thumb.png");
			Tools.raw2filesd(this, R.raw.faceanim_txt, "faceanim.txt");
			Tools.raw2filesd(this, R.raw.a5_10326_wav, "a5_10326.wav");
			Tools.raw2filesd(this, R.raw.a5_13413_wav, "a5_13413.wav");
		} catch (Exception e) {
			Log.e("AppMain", "data copy failed", e);
		}
	}

	/** Owned items, prices and the store's record of blood bought, as the store answers them. */
	private final IabHelper.QueryInventoryFinishedListener gotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
		public void onQueryInventoryFinished(boolean success, Map<String, Integer> purchases, Map<String, String> prices) {
			// A failed query changes nothing, so the state restored in onCreate stands.
			if (!success) return;
			for (int i = 0; i < PartsSet.itemId_Blood.length; i++) {
				// Prices are stored in the same order as itemId_Blood.
				PartsSet.itemPrice_Blood[i] = prices.get(PartsSet.itemId_Blood[i]);
			}
			// Each face item the store reports as owned is marked owned here and recorded as paid,
			// which restores purchases on a new install.
			for (String sku : PartsSet.itemNamesGPIAP) {
				if (purchases.containsKey(sku)) {
					PartsSet.setFaceItemOwnedWithIAPID(sku, AppMain.this);
					PartsSet.markGPIAPpayed(AppMain.this);
				}
			}
			// Owning the third blood item sets infinite blood, the same flag purchaseBlood sets
			// for indexes past the countable packs.
			if (purchases.containsKey(PartsSet.itemId_Blood[2])) {
				PartsSet.BloodInfinite = true;
				PartsSet.updateBilledItemsState(AppMain.this);
			}
			// The store's answer is copied into a new table; checkShortageOfVolativeItems then
			// works from that copy.
			PartsSet.VolatilePurchaseDatabaseTable = new Hashtable<String, Integer>(purchases);
			PartsSet.checkShortageOfVolativeItems(AppMain.this);
		}
	};

	@Override
	protected void onResume() {
		// Only the screen numbered by PartsSet.currIntent is called, and the start screen only
		// once its view is built.
		super.onResume();
		// Back from a store page or a sibling app: a new installation may have earned a bonus.
		if (2 == PartsSet.currIntent && null != startAct && startAct.viewInitialized) startAct.processInstallationBonus(1);
		else if (19 == PartsSet.currIntent && null != infoAct) infoAct.processInstallationBonus(1);
		else if (3 == PartsSet.currIntent && null != dispAct) dispAct.processInstallationBonus(1);
		else if (10 == PartsSet.currIntent && null != sharePhotoAct) sharePhotoAct.onResume();
		else if (11 == PartsSet.currIntent && null != shareMovieAct) shareMovieAct.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Only the share screens hold work that needs pausing.
		if (10 == PartsSet.currIntent && null != sharePhotoAct) sharePhotoAct.onPause();
		else if (11 == PartsSet.currIntent && null != shareMovieAct) shareMovieAct.onPause();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A result the store helper claims as a purchase ends here, so no screen sees it.
		if (null != PartsSet.mHelper && PartsSet.mHelper.handleActivityResult(requestCode, resultCode, data)) return;
		// Handling continues after the share screens, so a share screen must not use request codes
		// 7, 8 or 9, or its result would also be handled below.
		if (10 == PartsSet.currIntent && null != sharePhotoAct) sharePhotoAct.onActivityResult(requestCode, resultCode, data);
		else if (11 == PartsSet.currIntent && null != shareMovieAct) shareMovieAct.onActivityResult(requestCode, resultCode, data);
		// A cancelled or empty return brings no extras to read, so both conditions are needed.
		boolean ok = RESULT_OK == resultCode && null != data;
		// CameraAct returns the picture path, its source and its orientation, and these are passed
		// on unchanged to the confirm step.
		if (RC_CAMERA == requestCode && ok) {
			Bundle b = data.getExtras();
			startConfirm(b.getString("key.jpeg.name"), b.getInt("key.camera.or.album"), b.getInt("key.orientation"));
		} else if (RC_LIBRARY == requestCode && ok) {
			pickedFromLibrary(data.getData());
		} else if (RC_CONFIRM == requestCode && ok) {
			confirmed(data.getExtras());
		} else if (RC_CAMERA == requestCode || RC_LIBRARY == requestCode || RC_CONFIRM == requestCode) {
			imageInputSelectAct.reload();
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// The edit screens take raw touches from the activity.
		if (16 == PartsSet.currIntent && null != editAct) editAct.onTouch(event);
		else if (18 == PartsSet.currIntent && null != edit2Act) edit2Act.onTouch(event);
		return super.onTouchEvent(event);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Other keys get the default handling. Back is always consumed, even on screens not listed
		// below, where it then does nothing.
		if (keyCode != KeyEvent.KEYCODE_BACK) return super.onKeyDown(keyCode, event);
		switch (PartsSet.currIntent) {
		case 2:
			finish();
			break;
		case 17:
			// Dialog 439 is managed and cached, so it is removed here so that it does not stay
			// with the shop that is closing.
			removeDialog(439);
			gpiap.dismiss();
			break;
		case 19:
			dismissInfo();
			break;
		case 10:
			// A synthetic tap on the share screen's own back button, so its normal handler runs.
			pressButton(R.id.share_photo_backbutton);
			break;
		case 11:
			pressButton(R.id.share_movie_backbutton);
			break;
		case 16:
			// The edit bitmaps are deleted and released before the screen is cancelled, the same
			// as in case 18.
			PartsSet.deleteEditBitmaps();
			PartsSet.releaseEditBitmaps();
			editCancelled();
			break;
		case 18:
			PartsSet.deleteEdit2Bitmaps();
			PartsSet.releaseEdit2Bitmaps();
			edit2Cancelled();
			break;
		}
		return true;
	}

	/** A tap on a screen's own button, for the keys that do what it does. */
	private void pressButton(int id) {
		View button = findViewById(id);
		long t = SystemClock.uptimeMillis();
		// DOWN then UP at point (1,1) inside the button with one timestamp reads as a tap inside
		// its bounds. The button has to be in the current layout, or findViewById returns null.
		button.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, 1, 0));
		button.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 1, 1, 0));
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
		case 2:
			return progressDialog(R.string.loading_face, false);
		case 15:
			return progressDialog(R.string.loading, false);
		case 16:
			return progressDialog(R.string.downloading, false);
		case 412:
			return new AlertDialog.Builder(this)
				.setMessage("No photo albums were found.")
				.setPositiveButton(android.R.string.ok, null)
				.create();
		case 12:
			return progressDialog(R.string.processing, false);
		case 304: {
			// Only the movie dialog can be cancelled; cancelling it with back stops the video
			// synthesis.
			ProgressDialog pd = progressDialog(R.string.movie_generating, true);
			pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
				public void onCancel(DialogInterface dialog) {
					if (null != dispAct) dispAct.cancelVideoSynth();
				}
			});
			return pd;
		}
		case 111:
		case 434:
			return messageDialog(111 == id ? R.string.dont_delete_sample : R.string.dont_edit_sample);
		case 443:
			return confirmDelete(new Runnable() {
				public void run() {
					if (null != galleryAct) galleryAct.deleteConfirmed();
				}
			});
		case 414:
			return confirmDelete(new Runnable() {
				public void run() {
					// The Runnable reads the faceIndex field when it runs, so the cached dialog
					// always deletes the face shown at that moment.
					PartsSet.deleteModelAtIndex(faceIndex, AppMain.this);
					PartsSet.deleteEdit2Bitmaps();
					PartsSet.releaseEdit2Bitmaps();
					edit2Act = null;
					dispAct = null;
					startAct.reload();
				}
			});
		case 415:
			return messageDialog(R.string.photo_saved);
		case 416:
			return messageDialog(R.string.movie_saved);
		case 437:
			return new AlertDialog.Builder(this)
				.setIcon(R.drawable.ic_dialog_info)
				.setMessage(R.string.instruction_virus)
				.setPositiveButton(android.R.string.ok, null)
				.create();
		case 417:
			return messageDialog(R.string.already_have_infinite_virus);
		case 429:
			return storeDialog(R.string.get_aa, R.string.require_aa_msg, "com.velvavan.PhotoAvatarAU");
		case 430:
			return storeDialog(R.string.get_hb, R.string.require_hb_msg, "com.velvavan.HauntedFaceFree");
		case 438:
			return messageDialog(R.string.gpiap_not_supported);
		case 439:
			return new AlertDialog.Builder(this)
				.setTitle(R.string.purchase_failed)
				.setMessage(R.string.purchase_failed_msg)
				.setPositiveButton(android.R.string.ok, null)
				.create();
		}
		return super.onCreateDialog(id);
	}

	private Dialog confirmDelete(final Runnable yes) {
		return new AlertDialog.Builder(this)
			.setTitle(R.string.rmv_face)
			.setMessage(R.string.confirm_delete)
			.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					yes.run();
				}
			})
			.setNegativeButton(android.R.string.no, null)
			.create();
	}

	private Dialog messageDialog(int message) {
		return new AlertDialog.Builder(this)
			.setMessage(message)
			.setPositiveButton(android.R.string.ok, null)
			.create();
	}

	private ProgressDialog progressDialog(int message, boolean cancelable) {
		ProgressDialog pd = new ProgressDialog(this);
		pd.setMessage(getString(message));
		pd.setIndeterminate(true);
		// A non-cancelable progress dialog cannot be closed by back and stays until code dismisses
		// it.
		pd.setCancelable(cancelable);
		return pd;
	}

	private Dialog storeDialog(int title, int message, final String pkg) {
		return new AlertDialog.Builder(this)
			.setTitle(title)
			.setMessage(message)
			.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					gotoStorePage(pkg);
				}
			})
			.setNegativeButton(android.R.string.no, null)
			.create();
	}

	//-- store pages and sibling apps

	private void gotoStorePage(String pkg) {
		startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + pkg)));
	}

	public void gotoAAWebsite() {
		gotoStorePage("com.velvavan.PhotoAvatarAU");
	}

	public void gotoZBWebsite() {
		gotoStorePage("com.velvavan.ZombieBooth");
	}

	public void gotoHBFreeWebsite() {
		gotoStorePage("com.velvavan.HauntedFaceFree");
	}

	public boolean zb2IsInstalled() {
		return Tools.checkInstallation(ZB2_PACKAGE, this);
	}

	/**
	 * The app is launched only when it is installed and also has a launch intent; otherwise its
	 * store page opens.
	 */
	public void startZB2OrGotoStore() {
		Intent launch = getPackageManager().getLaunchIntentForPackage(ZB2_PACKAGE);
		if (zb2IsInstalled() && null != launch) startActivity(launch);
		else gotoStorePage(ZB2_PACKAGE);
	}

	//-- info screen and blood shop

	public void displayInfo() {
		infoAct = new InfoAct(this);
	}

	public void dismissInfo() {
		infoAct = null;
		startAct.reload();
	}

	public void swtStartToVirus() {
		gpiap = new GPIAP(this, 0);
	}

	public void swtBloodToStart() {
		gpiap = null;
		// Set here because the shop was opened from the start screen and gives control back to it.
		PartsSet.currIntent = 2;
		startAct.updateBloodLabel();
	}

	/** Called once the store's record of blood bought is reconciled with this device's. */
	public void volatileFixResult(int added) {
		// Updates the shop's total if the shop is open; otherwise updates the start screen's
		// label, but only when that screen is current and built.
		if (null != gpiap) gpiap.updateCoinsSumText();
		else if (2 == PartsSet.currIntent && startAct.viewInitialized) startAct.updateBloodLabel();
	}

	//-- purchases (the store answers through PartsSet.mHelper)

	private void purchase(String sku, final Runnable whenPaid) {
		// Purchases need a successful billing setup; without it only dialog 438 is shown.
		if (!PartsSet.GPIAP_PurchaseEffective) {
			showDialog(438);
			return;
		}
		onPurchaseProcess = true;
		PartsSet.mHelper.launchPurchaseFlow(this, sku, RC_PURCHASE, new IabHelper.OnIabPurchaseFinishedListener() {
			public void onIabPurchaseFinished(boolean paid, String sku) {
				onPurchaseProcess = false;
				// Only a paid purchase runs whenPaid; any other answer shows the purchase-failed
				// dialog.
				if (paid) whenPaid.run();
				else showDialog(439);
			}
		});
	}

	public void purchaseBlood(final int index) {
		final String sku = PartsSet.itemId_Blood[index];
		purchase(sku, new Runnable() {
			public void run() {
				// Indexes below VolatileItemIDs.length are countable packs: the pack's quantity is
				// added and the purchase is logged in the history. Any later index turns on
				// infinite blood.
				if (index < PartsSet.VolatileItemIDs.length) {
					PartsSet.Blood += PartsSet.VolatileItemQuantities[index];
					PartsSet.addVolatilePurchaseHistory(sku, 1, AppMain.this);
				} else {
					PartsSet.BloodInfinite = true;
				}
				// The billed state is saved for both kinds of purchase.
				PartsSet.updateBilledItemsState(AppMain.this);
				if (null != gpiap) gpiap.updateCoinsSumText();
			}
		});
	}

	public void getItemOfIndex(int index) {
		// The SKU is the IAP ID stored in that item's dictionary entry.
		final String sku = (String) PartsSet.itemDictionaryArray.get(index).get("KeyItemDicIAPID");
		purchase(sku, new Runnable() {
			public void run() {
				PartsSet.setFaceItemOwnedWithIAPID(sku, AppMain.this);
				PartsSet.markGPIAPpayed(AppMain.this);
				if (null != dispAct) dispAct.purchasedUpdateItemsView();
			}
		});
	}

	//-- gallery and display screen

	public void displayGallery() {
		galleryAct = new GalleryAct(this);
	}

	public void swtGalleryToStart() {
		galleryAct = null;
		startAct.reload();
	}

	public void swtGalleryToDisp(int index) {
		galleryAct = null;
		showFace(index);
	}

	private void showFace(int index) {
		// Saved so that the share and edit screens can come back to this face.
		faceIndex = index;
		dispAct = new DispAct(this, index);
	}

	public void swtDispToStart() {
		dispAct = null;
		startAct.reload();
	}

	public void swtItemToDisp() {
		dispAct.reloadLight();
	}

	// The renderer calls these on the GL thread; the display screen takes them on the UI thread.

	public void reloadFaceFinished() {
		// The screen is checked when the Runnable runs on the UI thread, since the display screen
		// may have been left in the meantime.
		runOnUiThread(new Runnable() {
			public void run() {
				if (null != dispAct) dispAct.reloadFaceFinished();
			}
		});
	}

	public void reloadFacePartsFinished() {
		runOnUiThread(new Runnable() {
			public void run() {
				if (null != dispAct) dispAct.reloadFacePartsFinished();
			}
		});
	}

	public void captureImageCreated(final Bitmap bmp) {
		runOnUiThread(new Runnable() {
			public void run() {
				if (null != dispAct) dispAct.captureImageCreated(bmp);
			}
		});
	}

	//-- a new face: select screen, camera or photo library, confirm, eyes and mouth

	public void swtStartToSelect() {
		imageInputSelectAct = new ImageInputSelectAct(this);
	}

	public void swtSelectToStart() {
		imageInputSelectAct = null;
		startAct.reload();
	}

	public void showCamera() {
		startActivityForResult(new Intent(this, CameraAct.class), RC_CAMERA);
	}

	public void showPhotoLibrary() {
		Intent pick = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
		pick.setType("image/jpeg");
		startActivityForResult(pick, RC_LIBRARY);
	}

	public void synthFromAlbumFacebook(String path, int cameraOrAlbum, int orientation) {
		startConfirm(path, cameraOrAlbum, orientation);
	}

	/** A picked picture goes on as a copy, since ConfirmAct rewrites the file it is given; it is checked as CameraAct checks one. */
	private void pickedFromLibrary(Uri uri) {
		// Every pick overwrites the same copy in the files folder.
		String copy = Const.workDir + "album.jpg";
		int refusal = 0;
		try {
			InputStream in = getContentResolver().openInputStream(uri);
			FileOutputStream out = new FileOutputStream(copy);
			byte[] buf = new byte[8192];
			long size = 0;
			// The loop copies until read returns nothing more, and size counts the bytes written.
			for (int n; (n = in.read(buf)) > 0; size += n) out.write(buf, 0, n);
			in.close();
			out.close();
			BitmapFactory.Options o = bounds(copy);
			// The checks run in order: size of 5,000,000 bytes or more, then type, then pixel
			// size. An unreadable header has a null type, so it is refused as not a JPEG.
			if (size >= 5000000) refusal = R.string.file_too_large;
			else if (!"image/jpeg".equalsIgnoreCase(o.outMimeType) && !"image/jpg".equalsIgnoreCase(o.outMimeType)) refusal = R.string.not_a_jpeg;
			else if (o.outWidth > 4000 || o.outHeight >= 4000) refusal = R.string.image_too_large;
		} catch (IOException e) {
			refusal = R.string.not_a_jpeg;
		}
		// A refused copy is deleted and the select screen is shown again. The message dialog is
		// unmanaged, so it is built fresh each time.
		if (0 != refusal) {
			new File(copy).delete();
			imageInputSelectAct.reload();
			messageDialog(refusal).show();
		} else {
			startConfirm(copy, 1, 0);
		}
	}

	/** The picture's size and type, read from its header. */
	private static BitmapFactory.Options bounds(String path) {
		BitmapFactory.Options o = new BitmapFactory.Options();
		// Only the header is read: the width, height and type are filled in and no pixels are
		// decoded.
		o.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, o);
		return o;
	}

	private void startConfirm(String path, int cameraOrAlbum, int orientation) {
		// ConfirmAct tests this for zero only: not zero when the JPEG's pixels already stand upright.
		BitmapFactory.Options o = bounds(path);
		confirmJpegName = path;
		Intent confirm = new Intent(this, ConfirmAct.class);
		confirm.putExtra("key.jpeg.name", path);
		confirm.putExtra("key.camera.or.album", cameraOrAlbum);
		confirm.putExtra("key.orientation", orientation);
		// Taller than wide gives 1. For example, 2448x3264 gives 1 and 3264x2448 gives 0.
		confirm.putExtra("key.exif.orientation", o.outHeight > o.outWidth ? 1 : 0);
		startActivityForResult(confirm, RC_CONFIRM);
	}

	/** The square the user framed on the confirm screen (the screen-high square in its middle) goes to the edit screen. */
	private void confirmed(Bundle b) {
		// The full picture is decoded from the file ConfirmAct rewrote, which confirmJpegName
		// still names.
		Bitmap photo = BitmapFactory.decodeFile(confirmJpegName);
		float w = b.getFloat("key.confirm.screen.w"), h = b.getFloat("key.confirm.screen.h");
		float r = b.getFloat("key.confirm.screen.bmp.ratio");
		Matrix add = new Matrix();
		add.setValues(b.getFloatArray("key.matrix.elements"));
		Matrix org = new Matrix();
		// Places the photo as ConfirmAct showed it: scaled by r and centred across a screen w
		// wide. For example, w=480, r=0.5 and a photo 1600 wide give an x offset of 240-400 =
		// -160.
		PartsSet.setMatrix(org, r, 0, 0, r, w / 2 - r * photo.getWidth() / 2, 0);
		Bitmap square = Bitmap.createBitmap(FACE_SIZE, FACE_SIZE, Bitmap.Config.ARGB_8888);
		Canvas c = new Canvas(square);
		c.drawColor(Color.BLACK);
		// The canvas steps apply in reverse to each drawn point: org, then the user's matrix, then
		// a shift that puts the screen's centred h-square at x=0, then scaling of that square to
		// 480. For example, w=1280 and h=720 give a shift of 360-640 = -280 and a scale of 0.667.
		c.scale(FACE_SIZE / h, FACE_SIZE / h);
		c.translate(h / 2 - w / 2, 0);
		c.concat(add);
		c.concat(org);
		c.drawBitmap(photo, 0, 0, new Paint(Paint.FILTER_BITMAP_FLAG));
		PartsSet.editImageBitmap = square;
		// The starting points are right eye (0.6,0.6), left eye (0.4,0.6) and mouth (0.5,0.35), in
		// the order and units writeFace stores.
		float[] params = { 0.6f, 0.6f, 0.4f, 0.6f, 0.5f, 0.35f };
		editAct = new EditAct(this, FACE_SIZE, FACE_SIZE, params, 0);
	}

	/**
	 * The side in pixels of every face square.
	 */
	private static final int FACE_SIZE = 480;

	/**
	 * Makes the new face from the edit screen's square as placed there, with its points, lists it
	 * and shows it.
	 */
	public void editFinished(float[] params, float[] matrix, float ratio, float w, float h, int direction) {
		editAct = null;
		Matrix add = new Matrix();
		add.setValues(matrix);
		Bitmap face = Bitmap.createBitmap(FACE_SIZE, FACE_SIZE, Bitmap.Config.ARGB_8888);
		Canvas c = new Canvas(face);
		c.drawColor(Color.BLACK);
		c.scale(FACE_SIZE / h, FACE_SIZE / h);
		c.concat(add);
		c.scale(ratio, ratio);
		c.drawBitmap(PartsSet.editImageBitmap, 0, 0, new Paint(Paint.FILTER_BITMAP_FLAG));
		PartsSet.editImageBitmap = null;
		// The name is unique to the millisecond and becomes the base of the face's three files.
		String name = "face" + System.currentTimeMillis();
		try {
			writeFace(name, params, face);
		} catch (IOException e) {
			Log.e("AppMain", "face not saved", e);
			// If the face cannot be saved, it is not listed, and the user goes back to the select
			// screen.
			editCancelled();
			return;
		}
		// addFaceToListTable returns the new face's index, which showFace needs.
		int index = PartsSet.addFaceToListTable(this, name);
		imageInputSelectAct = null;
		showFace(index);
	}

	/** A face's files: its six points (right eye, left eye, mouth; 0..1 of its square, y up) and its photo. */
	private void writeFace(String name, float[] params, Bitmap face) throws IOException {
		String base = Const.sdcardAppDataDir + "/" + name;
		StringBuilder points = new StringBuilder();
		// params must hold at least six numbers. They are written space-separated, for example
		// "0.6 0.6 0.4 0.6 0.5 0.35 ", which is the form gotoEdit2Process reads back by tokens.
		for (int i = 0; i < 6; i++) points.append(params[i]).append(' ');
		FileOutputStream out = new FileOutputStream(base + ".data");
		out.write(points.toString().getBytes("UTF-8"));
		out.close();
		out = new FileOutputStream(base + "_params.data");
		out.write(points.toString().getBytes("UTF-8"));
		out.close();
		// The _bg file holds JPEG data at quality 90.
		out = new FileOutputStream(base + "_bg.data");
		face.compress(Bitmap.CompressFormat.JPEG, 90, out);
		out.close();
	}

	public void editCancelled() {
		editAct = null;
		PartsSet.editImageBitmap = null;
		// Cancelling always rebuilds the select screen, whichever way the edit screen was reached.
		imageInputSelectAct = new ImageInputSelectAct(this);
	}

	//-- re-edit a saved face

	public void gotoEdit2Process() {
		// FaceTable maps "zdata_" plus the index to the face's base name.
		String base = Const.sdcardAppDataDir + "/" + PartsSet.FaceTable.get("zdata_" + faceIndex);
		float[] params = new float[6];
		try {
			Scanner points = new Scanner(new File(base + "_params.data"));
			// Any read or parse failure is logged and the display screen stays as it is.
			for (int i = 0; i < 6; i++) params[i] = Float.parseFloat(points.next());
			points.close();
		} catch (Exception e) {
			Log.e("AppMain", "face points not read", e);
			return;
		}
		PartsSet.edit2Bitmap = BitmapFactory.decodeFile(base + "_bg.data");
		dispAct = null;
		edit2Act = new Edit2Act(this, FACE_SIZE, FACE_SIZE, params);
	}

	/**
	 * The face's files are made again: its photo shifted as the user shifted it (offset, a share
	 * of the square), its points moved with it, then it is shown.
	 */
	public void edit2Finished(float[] params, float offset, int direction) {
		edit2Act = null;
		Bitmap face = Bitmap.createBitmap(FACE_SIZE, FACE_SIZE, Bitmap.Config.ARGB_8888);
		Canvas c = new Canvas(face);
		c.drawColor(Color.BLACK);
		// The offset is a share of the square, so 0.1 shifts the photo 48 pixels right; the strip
		// it uncovers stays black.
		c.drawBitmap(PartsSet.edit2Bitmap, offset * FACE_SIZE, 0, null);
		PartsSet.edit2Bitmap = null;
		float[] points = params.clone();
		// Only the x values, at even indexes, move, by the same share; for example, 0.6 becomes
		// 0.7 for an offset of 0.1.
		for (int i = 0; i < 6; i += 2) points[i] += offset;
		try {
			// Overwrites the face's existing files under the same name, so its list entry is
			// unchanged. The face is shown again even if saving fails.
			writeFace(PartsSet.FaceTable.get("zdata_" + faceIndex), points, face);
		} catch (IOException e) {
			Log.e("AppMain", "face not saved", e);
		}
		showFace(faceIndex);
	}

	public void edit2Cancelled() {
		edit2Act = null;
		PartsSet.edit2Bitmap = null;
		showFace(faceIndex);
	}

	//-- share screens

	public void displaySharePhoto(String tmpPath, String savePath) {
		// The share screen replaces the display screen, which is built again by showFace on
		// return.
		dispAct = null;
		sharePhotoAct = new SharePhotoAct(this, tmpPath, savePath);
	}

	public void swtSharePhotoToDisp() {
		// The screen runs its pause handling before it is dropped.
		sharePhotoAct.onPause();
		sharePhotoAct = null;
		showFace(faceIndex);
	}

	public void displayShareMovie(String tmpPath, String savePath) {
		dispAct = null;
		shareMovieAct = new ShareMovieAct(this, tmpPath, savePath);
	}

	public void swtShareMovieToDisp() {
		shareMovieAct.onPause();
		shareMovieAct = null;
		showFace(faceIndex);
	}

	public void showToast(String message) {
		Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
	}

	/** After a completed share: the ad network's full-screen ad. */
	public void showExchangerFullScreen() {
		new DirectTap.FullScreen(this).show();
	}

	//-- a photo from a Facebook album

	public void showAlbumFacebook() {
		albumFacebookAct = new AlbumFacebookAct(this);
		showDialog(15);
	}

	public void swtAlbumFacebookToInputSelect() {
		albumFacebookAct = null;
		imageInputSelectAct.reload();
	}
}
