package com.velvavan.VampireBooth;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.view.KeyEvent;
import android.widget.RelativeLayout;

import com.directtap.DirectTap;

import java.io.File;

/**
 * The app's one Activity. It owns the window; each *Act class fills it with one screen through
 * setContentView and calls back here to switch screens.
 */
public class AppMain extends Activity {

	private static final String DIRECTTAP_APP_CODE = "VampireBooth";
	private static final String ZB2_PACKAGE = "com.tyffon.ZombieBooth2";

	public StartAct startAct = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		PartsSet.appMainInst = this;
		//
		String sdcardAppDir = Environment.getExternalStorageDirectory().getPath() + "/VampireBooth";
		Const.sdcardAppDataDir = sdcardAppDir + "/data";
		Const.sdcardAppWorkDir = sdcardAppDir + "/work";
		Const.sdcardAppSnapshotDir = sdcardAppDir + "/snapshot";
		Const.sdcardAppImageDir = sdcardAppDir + "/image";
		new File(Const.sdcardAppDataDir).mkdirs();
		new File(Const.sdcardAppWorkDir).mkdirs();
		new File(Const.sdcardAppSnapshotDir).mkdirs();
		new File(Const.sdcardAppImageDir).mkdirs();
		Const.workDir = getFilesDir().getPath() + "/";
		//
		PartsSet.reloadFaceListTable(this);
		if (!PartsSet.itemsStatusListInitialized) PartsSet.checkItemsStatusList(Const.workDir, this);
		PartsSet.checkTimeStamp(this);
		PartsSet.checkVirusTimeStamp(this);
		PartsSet.checkBilledItemsState(this);
		PartsSet.checkGPIAPpayed(this);
		PartsSet.checkLocale();
		PartsSet.checkVolatilePurchaseHistory(this);
		//
		// The ad container sits at the bottom of every unpaid screen, 50 of 320 units high.
		float screenWidth = getWindowManager().getDefaultDisplay().getWidth();
		PartsSet.admobAdviewBase = new RelativeLayout(this);
		PartsSet.admobAdviewBase.setBackgroundColor(Color.DKGRAY);
		RelativeLayout.LayoutParams adlp = PartsSet.getRLLParams(320, 50, 320, screenWidth);
		adlp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		adlp.addRule(RelativeLayout.CENTER_HORIZONTAL);
		PartsSet.admobAdviewBase.setLayoutParams(adlp);
		//
		new DirectTap.Starter(this, DIRECTTAP_APP_CODE).start();
		//
		startAct = new StartAct(this);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK && 2 == PartsSet.currIntent) {
			finish();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
		case 437:
			return new AlertDialog.Builder(this)
				.setIcon(R.drawable.ic_dialog_info)
				.setMessage(R.string.instruction_virus)
				.setPositiveButton(android.R.string.ok, null)
				.create();
		case 417:
			return new AlertDialog.Builder(this)
				.setMessage(R.string.already_have_infinite_virus)
				.setPositiveButton(android.R.string.ok, null)
				.create();
		}
		return super.onCreateDialog(id);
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

	public void startZB2OrGotoStore() {
		Intent launch = getPackageManager().getLaunchIntentForPackage(ZB2_PACKAGE);
		if (zb2IsInstalled() && null != launch) startActivity(launch);
		else gotoStorePage(ZB2_PACKAGE);
	}

	//-- not yet joined (README)

	public void swtStartToSelect() {
	}

	public void swtStartToVirus() {
	}

	public void displayInfo() {
	}

	public void displayGallery() {
	}

	public void volatileFixResult(int added) {
	}
}
