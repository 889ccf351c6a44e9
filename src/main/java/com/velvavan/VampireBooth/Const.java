/*
 * Static values shared by the whole process. The folder strings stay null until AppMain.onCreate
 * sets them, so code that reads them must run after that. The item counts are compile-time
 * constants, and the totals are derived from the parts.
 */
package com.velvavan.VampireBooth;

/**
 * Folders, face-part names and item counts shared by the screens. The folders are set by
 * AppMain.onCreate: workDir is the app's files folder and ends with "/"; the sdcard folders lie
 * on external storage and have no trailing "/".
 */
public class Const {

	/**
	 * onCreate replaces this default with getFilesDir() plus "/", so the default holds only before
	 * then.
	 */
	public static String workDir = "/data/data/com.velvavan.VampireBooth/files/";

	public static String sdcardAppDataDir;
	public static String sdcardAppWorkDir;
	public static String sdcardAppSnapshotDir;
	public static String sdcardAppImageDir;

	/** Base names of the face-part textures: <sdcardAppDataDir>/<part>.dll is decoded to .tga. */
	public static final String[] faceParts = {
		"eye_base", "eye_reflect", "iris", "pupil", "lid_pattern", "shadow_eyelash", "upper_teeth", "lower_teeth",
	};

	public static final int ItemNumSkin = 1;
	public static final int ItemNumMouth = 1;
	public static final int ItemNumEyesIn = 1;
	public static final int ItemNumEyesOut = 1;
	/**
	 * The totals follow their parts: eyes 1+1=2, and further down special items 3+3=6.
	 */
	public static final int ItemNumEyes = ItemNumEyesIn + ItemNumEyesOut;
	public static final int ItemNumScar = 2;
	public static final int ItemNumSp0 = 3;
	public static final int ItemNumSp1 = 3;
	public static final int ItemNumSp = ItemNumSp0 + ItemNumSp1;

	public enum Managed { MANAGED, UNMANAGED, SUBSCRIPTION }
}
