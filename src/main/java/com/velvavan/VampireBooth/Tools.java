/*
 * Static helpers for an Android app. They move views between parents, build 64x64 alpha-masked
 * face thumbnails and cache them as PNG, tile a height-scaled background bitmap, sample pixels
 * bilinearly, report heap figures, copy files and raw resources to internal or external storage,
 * wrap native unzip and decode routines, compute easing curves, request media scans and hash
 * strings to MD5 hex. Two pieces of state are shared across calls: PartsSet.commonBackgroundBmp
 * caches the scaled background, and memInfo is one reused result array. decodeFaceParts writes the
 * .tga files that deleteFaceParts and deleteFacePartsAtExit later remove, so it has to run first.
 */
package com.velvavan.VampireBooth;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaScannerConnection;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.RelativeLayout;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.channels.FileChannel;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.List;

public class Tools {

	/**
	 * The child is detached from its current parent before being added, because Android refuses to
	 * add a View that still has a parent. A null child does nothing. new_parent_id must resolve to
	 * a ViewGroup in act's current layout.
	 */
	public static void replaceViewParent(Activity act, View child, int new_parent_id) {
		if (child != null) {
			ViewParent vp = child.getParent();
			if (vp != null) {
				ViewGroup vg = (ViewGroup) vp;
				vg.removeView(child);
			}
			ViewGroup newParent = (ViewGroup)act.findViewById(new_parent_id);
			newParent.addView(child);
		}
	}

	public static void releaseViewFromParent(View child) {
		if (child != null) {
			ViewParent vp = child.getParent();
			if (vp != null) {
				ViewGroup vg = (ViewGroup) vp;
				vg.removeView(child);
			}
		}
	}
	
	//returns a 64x64 thumbnail; non-64x64 or jpg sources are cropped, alpha-masked and cached as png
	public static Bitmap getThumbnailAtIndex(int index,Activity sender){
		
		// Stays null for an out-of-range index, when none of the three candidate files exists, or
		// when a NullPointerException is caught, such as decodeFile returning null for an
		// unreadable image.
		Bitmap bitmap = null;
		
		if(index>=0&&index<PartsSet.FaceListNum){
			
			try{	
		
				// Lookup order is the cached <name>_thumb.png, then <name>_thumb.jpg, then the
				// shared def_face_thumb.png.
				String thumbfilepath = Const.sdcardAppDataDir+"/"+PartsSet.FaceTable.get("zdata_"+index)+"_thumb.png";
				String thumbfilepath_jpg = Const.sdcardAppDataDir+"/"+PartsSet.FaceTable.get("zdata_"+index)+"_thumb.jpg";
				String tpath = thumbfilepath;
				boolean fromjpg = false;
				File tfile = new File(thumbfilepath);
				if(tfile.exists()){
					fromjpg = false;
				}else{
					tfile = new File(thumbfilepath_jpg);
					if(tfile.exists()){
						tpath = thumbfilepath_jpg;
						fromjpg = true;
					}else{
						tpath = Const.sdcardAppDataDir+"/"+"def_face"+"_thumb.png";
					}
				}
				File f = new File(tpath);
				
				if(f.exists()){
					
					Bitmap tbmp = BitmapFactory.decodeFile(tpath);
					
					int bmpw = tbmp.getWidth();
					int bmph = tbmp.getHeight();
										
					// Any source that is not exactly 64x64 is rebuilt as if it came from a jpg and
					// written to the png path. The next call then finds a 64x64 png and returns it
					// unchanged.
					if(bmpw!=64||bmph!=64){
						fromjpg = true;
					}
					
					//from jpg
					if(fromjpg){
						int dstsize = 64;
						int i;
						int j;
						float joffset;
						float ioffset;
						float rat;
						// rat is the shorter side divided by 64, so the centred square of the
						// shorter side maps onto the 64x64 output.
						if(bmpw>=bmph){
							rat = ((float)bmph)/dstsize;
						}else{
							rat = ((float)bmpw)/dstsize;
						}

						// inScaled=false keeps the mask at its stored pixel size, so getPixel(i,j)
						// for 0..63 reads mask pixels one-to-one. The mask must therefore be at
						// least 64x64.
						BitmapFactory.Options opt = new BitmapFactory.Options();
						opt.inScaled = false;
						Bitmap abmp = BitmapFactory.decodeResource(sender.getResources(),R.drawable.thumb_alpha,opt);
						
						bitmap = Bitmap.createBitmap(dstsize,dstsize, Bitmap.Config.ARGB_8888);
						
						int x,y;
						
						// The offsets centre the sampled square. For a 200x100 source, rat=1.5625,
						// ioffset=50 and joffset=0, so x runs 50..148 and y runs 0..98 using
						// nearest-neighbour sampling. The clamps keep coordinates inside the
						// source.
						joffset = 0.5f*bmph-0.5f*dstsize*rat;
						ioffset = 0.5f*bmpw-0.5f*dstsize*rat;
						for(j=0;j<dstsize;j++){
							y = (int)(rat*j+joffset);
							if(y<0){
								y=0;
							}else if(y>=bmph){
								y=bmph-1;
							}
							for(i=0;i<dstsize;i++){
								x = (int)(rat*i+ioffset);
								
								if(x<0){
									x=0;
								}else if(x>=bmpw){
									x=bmpw-1;
								}
								int pixel = tbmp.getPixel(x,y);
								// The mask's green channel (bits 8-15) becomes the alpha. The
								// photo's own alpha bits are discarded.
								int apixel = abmp.getPixel(i,j)&0xff00;
								//写真にアルファ値を上位8bitに移動させて加算
								pixel= (pixel&0x00ffffff)+(apixel<<16);
								bitmap.setPixel(i,j,pixel);
							}
						}
						try {
							//png
							FileOutputStream fos;
							try {
								// If the png cannot be opened for writing, the built thumbnail is
								// still returned, just not cached.
								fos = new FileOutputStream(thumbfilepath);
							} catch (Exception e) {
								return bitmap;
							}
							// PNG is lossless, so the quality value 90 has no effect.
							bitmap.compress(Bitmap.CompressFormat.PNG,90,fos);
							try {
								fos.close();
							} catch (Exception e) {
							}
						} catch(NullPointerException e) {
							bitmap = null;
							e.printStackTrace();
						}		
					}else{
						// An existing 64x64 png is returned exactly as decoded.
						bitmap = tbmp;
					}
				}
			} catch(NullPointerException e) {
				bitmap = null;
				e.printStackTrace();
			}
		}
		return bitmap;
	}
	
	private static native void nativeUnzip(String zipPath,String password,String workDir);
	private static native void nativeDecodeDll(String dllPath,String filePath,int dllLen);
	private static native int nativeDecodeDllm(String dllPath, byte dst[],int dllLen);
	//read bitmap once if cache does not reserve bitmap
	public static void setBackgroundToRelativeLayoutVertLong(Activity act, 
			float refheight,int viewid){
		// Only the first call of either cached overload decodes R.drawable.bg and scales it. Later
		// calls reuse PartsSet.commonBackgroundBmp whatever refheight they pass. Example: a
		// 400-pixel-high bg with refheight 800 gives rat 2.0.
		if(PartsSet.commonBackgroundBmp==null){
			Bitmap bmp = BitmapFactory.decodeResource(act.getResources(),R.drawable.bg);
			int bmph = bmp.getHeight();
			float rat = refheight/bmph;
			PartsSet.commonBackgroundBmp = resizeBitmap(bmp,rat);
		}
		RelativeLayout layout = (RelativeLayout)act.findViewById(viewid);
		// The bitmap repeats along both axes, so the scaled height sets the tile size and the
		// layout is filled in both directions.
		BitmapDrawable bmptile = new BitmapDrawable(PartsSet.commonBackgroundBmp);
		bmptile.setTileModeX(Shader.TileMode.REPEAT);
		bmptile.setGravity(Gravity.FILL_VERTICAL);
		bmptile.setTileModeY(Shader.TileMode.REPEAT);
		if(layout==null){
			Log.e("TOOLS","layout is Null");
		}
		layout.setBackgroundDrawable(bmptile);
	}
	/**
	 * Same cached background as the id-based overload, applied to a View the caller already holds.
	 */
	public static void setBackgroundToRelativeLayoutVertLong(Activity act, 
			float refheight,View view){
		if(PartsSet.commonBackgroundBmp==null){
			Bitmap bmp = BitmapFactory.decodeResource(act.getResources(),R.drawable.bg);
			int bmph = bmp.getHeight();
			float rat = refheight/bmph;
			PartsSet.commonBackgroundBmp = resizeBitmap(bmp,rat);
		}
		BitmapDrawable bmptile = new BitmapDrawable(PartsSet.commonBackgroundBmp);
		bmptile.setTileModeX(Shader.TileMode.REPEAT);
		bmptile.setGravity(Gravity.FILL_VERTICAL);
		bmptile.setTileModeY(Shader.TileMode.REPEAT);
		view.setBackgroundDrawable(bmptile);
	}
	/**
	 * Assigning dstbmp only changes the local parameter. Passing null therefore decodes and scales
	 * bmpid on every call; pass a prepared bitmap to reuse it.
	 */
	public static void setBackgroundToRelativeLayoutVertLong(Bitmap dstbmp,int bmpid,Activity act, 
			float refheight,int viewid){
		if(dstbmp==null){
			Bitmap bmp = BitmapFactory.decodeResource(act.getResources(),bmpid);
			int bmph = bmp.getHeight();
			float rat = refheight/bmph;
			dstbmp = resizeBitmap(bmp,rat);
		}
		RelativeLayout layout = (RelativeLayout)act.findViewById(viewid);
		BitmapDrawable bmptile = new BitmapDrawable(dstbmp);
		bmptile.setTileModeX(Shader.TileMode.REPEAT);
		bmptile.setGravity(Gravity.FILL_VERTICAL);
		bmptile.setTileModeY(Shader.TileMode.REPEAT);
		layout.setBackgroundDrawable(bmptile);
	}
	
	//refresh bitmap if cache does not reserve bitmap
	public static void setBackgroundToRelativeLayoutVertLong(Bitmap dstbmp,int bmpid,Activity act, 
			float refheight,View view){
		if(dstbmp==null){
			Bitmap bmp = BitmapFactory.decodeResource(act.getResources(),bmpid);
			int bmph = bmp.getHeight();
			float rat = refheight/bmph;
			dstbmp = resizeBitmap(bmp,rat);
		}
		BitmapDrawable bmptile = new BitmapDrawable(dstbmp);
		bmptile.setTileModeX(Shader.TileMode.REPEAT);
		bmptile.setGravity(Gravity.FILL_VERTICAL);
		bmptile.setTileModeY(Shader.TileMode.REPEAT);
		view.setBackgroundDrawable(bmptile);
	}
	
	/**
	 * Dimensions are rounded to the nearest pixel and clamped to at least 1. Example: width 101 at
	 * rat 0.5 gives 51, and width 300 at rat 0.001 gives 0, raised to 1. Filtering is on for
	 * smooth scaling.
	 */
	public static Bitmap resizeBitmap(Bitmap src,float rat){
		int srcw = src.getWidth();
		int srch = src.getHeight();
		int dstw = (int)(srcw*rat+0.5f);
		int dsth = (int)(srch*rat+0.5f);
		if(dstw<1){
			dstw = 1;
		}
		if(dsth<1){
			dsth = 1;
		}
		return Bitmap.createScaledBitmap(src,dstw,dsth,true);
	}
	
	//bilinear interpolation of the pixel at (fx,fy)
	public static int getInterpo(Bitmap src,float fx,float fy,int sw,int sh){
		// Blends the 2x2 neighbourhood around (fx,fy) with weights taken from the fractional
		// parts. sw and sh are the usable width and height.
		final int wx = 2;
		final int hy = 2;
		int pi[][] = new int[hy][];
		int ai[][] = new int[hy][];
		int ri[][] = new int[hy][];
		int gi[][] = new int[hy][];
		int bi[][] = new int[hy][];
		
		for(int j=0;j<hy;j++){
			pi[j] = new int[wx];
			ri[j] = new int[wx];
			gi[j] = new int[wx];
			bi[j] = new int[wx];
			ai[j] = new int[wx];
		}
		
		// The int cast truncates, so (x0,y0) is the top-left neighbour for non-negative
		// coordinates. At the right or bottom edge x1 or y1 is clamped, which repeats the edge
		// pixel.
		int x0 = (int)fx;
		int x1 = x0+1;
		int y0 = (int)fy;
		int y1 = y0+1;
		
		//α
		float frax = fx-x0;
		float fray = fy-y0;
		
		if(x0>=sw){x0=sw-1;}
		if(x1>=sw){x1=sw-1;}
		if(y0>=sh){y0=sh-1;}
		if(y1>=sh){y1=sh-1;}
		
		int xi[] = new int[wx];
		xi[0] = x0;
		xi[1] = x1;
		int yi[] = new int[hy];
		yi[0] = y0;
		yi[1] = y1;
			
		float fra[][] = new float[hy][];
		for(int j=0;j<hy;j++){fra[j]=new float[wx];}

		// The weights sum to 1. Example: fx=2.25, fy=3.5 gives frax=0.25, fray=0.5 and weights
		// 0.375, 0.125, 0.375, 0.125.
		fra[0][0] = (1.f-frax)*(1.f-fray);
		fra[0][1] = frax*(1.f-fray);
		fra[1][0] = (1.f-frax)*fray;
		fra[1][1] = frax*fray;
		
		float fa = 0.0f;
		float fr = 0.0f;
		float fg = 0.0f;
		float fb = 0.0f;
	
		for(int j=0;j<hy;j++){
			for(int i=0;i<wx;i++){
				pi[j][i] = src.getPixel(xi[i],yi[j]);
				ai[j][i] = (pi[j][i]>>24)&0xff;
				ri[j][i] = (pi[j][i]>>16)&0xff;
				gi[j][i] = (pi[j][i]>>8)&0xff;
				bi[j][i] = (pi[j][i]>>0)&0xff;
				
				fa = fa+fra[j][i]*ai[j][i];
				fr = fr+fra[j][i]*ri[j][i];
				fg = fg+fra[j][i]*gi[j][i];
				fb = fb+fra[j][i]*bi[j][i];
			}
		}
		
		int a;
		int r;
		int g;
		int b;
		// Each channel is capped at 255 and truncated toward zero before repacking into ARGB.
		if(fa>255.f){
			a=255;
		}else{
			a=((int)fa)&0xff;
		}
		if(fr>255.f){
			r=255;
		}else{
			r=((int)fr)&0xff;
		}
		if(fg>255.f){
			g=255;
		}else{
			g=((int)fg)&0xff;
		}
		if(fb>255.f){
			b=255;
		}else{
			b=((int)fb)&0xff;
		}
		//RGB
		return (a<<24)+(r<<16)+(g<<8)+(b<<0);
	}

	/**
	 * One shared buffer. showMemInfo and the no-argument getMemInfo overwrite it and return the
	 * same array, so a caller holding it sees values change on later calls.
	 */
	public static float[] memInfo = new float[4]; 
	public static void showMemInfo(){
		getMemInfo(memInfo);
		Log.e("MEM INFO", "max total used free (kb) : "
				+((int)(memInfo[0]*1.f))+", "
				+((int)(memInfo[1]*1.f))+", "
				+((int)(memInfo[2]*1.f))+", "
				+((int)(memInfo[3]*1.f)));
	}
	public static float[] getMemInfo(){
		getMemInfo(memInfo);
		return memInfo;
	}
	
	/**
	 * result needs at least four slots and is filled as max, total, used, free in KiB. Example: an
	 * 8 MiB total with 2 MiB free gives used = 6144.
	 */
	public static void getMemInfo(float result[]){
		float kb_total;
		float kb_maxm;
		float kb_freem;
		float kb_usedm;
		
		long total;
		long freem;
		long usedm;
		long maxm;
		
		Runtime rtm = Runtime.getRuntime();
		total = rtm.totalMemory();
		freem = rtm.freeMemory();
		usedm = total - freem;
		maxm = rtm.maxMemory();
		
		int kb = 1024;
		
		kb_total = ((float)total)/kb;
		kb_maxm = ((float)maxm)/kb;
		kb_freem = ((float)freem)/kb;
		kb_usedm = ((float)usedm)/kb;
		
		int i = 0;
		result[i++]=kb_maxm;
		result[i++]=kb_total;
		result[i++]=kb_usedm;
		result[i++]=kb_freem;
	}
	
	//get bitmap by url
	public static Bitmap getBitmapFromURL(String aurl) {
		// Returns null when an IOException occurs or the stream is not a decodable image. This is
		// a blocking network call, and Android throws NetworkOnMainThreadException if it runs on
		// the main thread.
		Bitmap bitmap = null;
		HttpURLConnection connection = null;
		try {
			URL url = new URL(aurl);
			connection = (HttpURLConnection) url.openConnection();
			connection.connect(); 
			InputStream is = connection.getInputStream();
			bitmap = BitmapFactory.decodeStream(is);
			is.close();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (connection != null) connection.disconnect();
		}
		return bitmap;
	}

	/**
	 * Only packages exposing an ACTION_MAIN activity are seen. Names match case-insensitively, and
	 * the loop stops at the first match.
	 */
	public static boolean checkInstallation(String refpkg,Activity act){
		boolean ispkgavailable = false;
		
		Intent mainIntent = new Intent(Intent.ACTION_MAIN, null);
		final PackageManager pm = act.getPackageManager();
		List<ResolveInfo> packageList= pm.queryIntentActivities(mainIntent, 0);
		
		for (ResolveInfo ri: packageList) {
			ActivityInfo ai = ri.activityInfo;
			if (ai.packageName.equalsIgnoreCase(refpkg)) {
				ispkgavailable = true;
				break;
			}
		}
		return ispkgavailable;
	}

	public static void unzip(String zippath,String workDir){
		// The native routine receives a null password.
		nativeUnzip(zippath,null,workDir);
	}
	public static void decodeDll(String dllpath,String fpath){
		// A missing file has length 0. The length is narrowed to int before it is passed to native
		// code.
		int dlllen = (int)new File(dllpath).length();
		nativeDecodeDll(dllpath,fpath,dlllen);
	}
	public static int decodeDll(String dllpath,byte dst[]){
		int dlllen = (int)new File(dllpath).length();
		return nativeDecodeDllm(dllpath,dst,dlllen);
	}
	/**
	 * The buffer is sized to the file length, and the native return value is discarded.
	 */
	public static byte[] decodeDll(String dllpath){
		int dlllen = (int)new File(dllpath).length();
		byte dst[] = new byte[dlllen];
		nativeDecodeDllm(dllpath,dst,dlllen);
		return dst;
	}
	
	//decrypt dll files to same folder
	public static void decodeFaceParts(){
		// Each face part's <name>.dll in sdcardAppDataDir is decoded to <name>.tga beside it.
		for(int i=0;i<Const.faceParts.length;i++){
			String dllname = Const.faceParts[i]+".dll";
			String tganame = Const.faceParts[i]+".tga";
			Tools.decodeDll(Const.sdcardAppDataDir+"/"+dllname,Const.sdcardAppDataDir+"/"+tganame);
		}
	}
	//delete decrypted files at exit
	public static void deleteFacePartsAtExit(){
		for(int i=0;i<Const.faceParts.length;i++){
			String tganame = Const.faceParts[i]+".tga";
			File f = new File(Const.sdcardAppDataDir+"/"+tganame);
			// Deletion is only scheduled for when the VM exits; deleteFaceParts removes the files
			// immediately.
			f.deleteOnExit();
		}
	}
	//delete fileparts
	public static void deleteFaceParts(){
		for(int i=0;i<Const.faceParts.length;i++){
			String tganame = Const.faceParts[i]+".tga";
			File f = new File(Const.sdcardAppDataDir+"/"+tganame);
			// The delete result is ignored, so parts that were never decoded are skipped silently.
			f.delete();
		}
	}
	

	//write data to sd cards
	public static void data2sd(byte[] w,String filepath) throws Exception{
		// After a successful close, fos is set to null so the catch block cannot close it again.
		// On failure the stream is closed and the original exception is rethrown.
		FileOutputStream fos = null;
		try{
			fos = new FileOutputStream(filepath);
			fos.write(w);
			fos.close();
			fos = null;
		}catch(Exception e){
			if(fos!=null){
				fos.close();
			}
			throw e;
		}
	}
	/**
	 * Body is identical to data2sd.
	 */
	public static void data2sd_n(byte[] w,String filepath) throws Exception{
		FileOutputStream fos = null;
		try{
			fos = new FileOutputStream(filepath);
			fos.write(w);
			fos.close();
			fos = null;
		}catch(Exception e){
			if(fos!=null){
				fos.close();
			}
			throw e;
		}
	}
	
	public static void  copyFile(File in, File out) throws IOException {
		// If the output cannot be opened, the input channel is closed before the exception
		// propagates. The output file is created or truncated by FileOutputStream.
		FileChannel inChannel = new FileInputStream(in).getChannel();
		FileChannel outChannel;
		try { outChannel = new FileOutputStream(out).getChannel(); }
		catch (IOException e) { inChannel.close(); throw e; }
		try {
			// Copies from offset 0 for the input's full size in a single transferTo call.
			inChannel.transferTo(0, inChannel.size(), outChannel);
		}
		catch (IOException e) {
			throw e;
		}
		finally {
			if (inChannel != null) {inChannel.close();}
			if (outChannel != null) {outChannel.close();}
		}
	}	
	/**
	 * Returns 1 only when it copied the resource and 0 when the file already existed, so an
	 * existing file is never overwritten. raw2file_f always overwrites.
	 */
	public static int raw2file(Context context,int resID,String fileName) throws Exception {
		int b = 0;
		{
			String path = context.getFilesDir().getAbsolutePath()+"/"+fileName;
			File f = new File(path);
			if (f.exists()) {
				//file exists
			}else{
				//read raw resource
				InputStream in  = context.getResources().openRawResource(resID);
				//write to app file
				in2file(context, in, fileName);
				b = 1;
			}
		}
		return b;
	}
	public static void raw2file_f(Context context,int resID,String fileName) throws Exception {
			//read raw resource
			InputStream in  = context.getResources().openRawResource(resID);
			//write to app file
			in2file(context, in, fileName);
	}
	
	/**
	 * Works like raw2file but targets sdcardAppDataDir and reports nothing back.
	 */
	public static void raw2filesd(Context context,int resID,String fileName) throws Exception {
		String path = Const.sdcardAppDataDir+"/"+fileName;
		File f = new File(path);
		if (f.exists()) {
			//file exists
		}else{
			InputStream in  = context.getResources().openRawResource(resID);
			//write to sd card
			in2filesd(context, in, fileName);
		}
	}
	public static void fraw2filesd(Context context,int resID,String fileName) throws Exception {
		InputStream in  = context.getResources().openRawResource(resID);
		//write to sd card
		in2filesd(context, in, fileName);
	}
	
	/**
	 * openFileOutput with MODE_PRIVATE writes into getFilesDir(), the same directory raw2file
	 * checks. This method owns the caller's stream and closes it both on completion and on error.
	 */
	public static void in2file(Context context,InputStream in,String fileName) throws Exception {
		byte[] w = new byte[1024];
		FileOutputStream out = null;
		try {
			out = context.openFileOutput(fileName, Context.MODE_PRIVATE);
			while(true) {
				int size = in.read(w);
				// A read result of 0 or -1 ends the copy. Both streams are closed on that path.
				if(0<size) {
					out.write(w, 0, size);
				} else {
					out.close();
					in.close();
					break;
				}
			}
		} catch(Exception e) {
			try{
				if(in!=null){ in.close(); }
				if(out!=null){ out.close(); }
			}catch(Exception ex){
				
			}
			// Both streams are closed quietly before the original exception is rethrown.
			throw e;
		} finally {
			in = null;
			out = null;
		}
		System.gc();
	}
	/**
	 * Same copy loop as in2file, but writes to a path in sdcardAppDataDir through
	 * FileOutputStream.
	 */
	public static void in2filesd(Context context,InputStream in,String fileName) throws Exception {
		byte[] w = new byte[1024];
		FileOutputStream out = null;
		try {
			String path = Const.sdcardAppDataDir+"/"+fileName;
			out = new FileOutputStream(path);
			while(true) {
				int size = in.read(w);
				if(0<size) {
					out.write(w, 0, size);
				} else {
					out.close();
					in.close();
					break;
				}
			}
		} catch(Exception e) {
			try{
				if(in!=null){ in.close(); }
				if(out!=null){ out.close(); }
			}catch(Exception ex){
				
			}
			throw e;
		} finally {
			in = null;
			out = null;
		}
		System.gc();
	}
	public static Bitmap createCachedBmp(String key_str,int rsc_id,Resources resources){
		// Decodes the resource only when ImageCache reports no image for key_str, then returns
		// whatever the cache holds for that key.
		if(!ImageCache.hasImage(key_str)){
			ImageCache.setImage(key_str,BitmapFactory.decodeResource(resources,rsc_id));
		}
		return ImageCache.getImage(key_str);
	}
	 
	
	 public static String readRawString(int id, Activity act)
	 {
		 String str = null;
		try {
		    InputStream is = act.getResources().openRawResource(id);
	
			// Reads available() bytes in one read and decodes them with the platform default
			// charset. Any exception leaves the result null.
			byte[] b = new byte[is.available()];
			is.read(b);
			str = new String(b);
			is.close();
			is = null;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return str;
	}
	 
	 public static void DeleteRecursive(File fileOrDirectory) {
		    // Depth-first, so a directory's children are deleted before the directory itself.
		    // File.delete fails on a non-empty directory.
		    if (fileOrDirectory.isDirectory()) {
		        for (File child : fileOrDirectory.listFiles()) {
		            DeleteRecursive(child);
		        }
		    }
		    fileOrDirectory.delete();
	 }
	 
	 /**
	  * Piecewise envelope: 0 for t<0 and 1 for t>1. On [0,st) a sine ease-in rises 0→1, with
	  * t=st/2 giving 0.5. On [st,et) it holds at 1. On [et,1] a sine ease-out falls 1→0, giving 1
	  * at t=et and 0 at t=1. et must stay below 1 to avoid dividing by zero.
	  */
	 public static float getWave0(float t,float st,float et){
		
		float res = 0.f;
		
		if(t<0){
			res = 0.f;
		}else if(t>1.f){
			res = 1.f;
		}else if(t<st){
			double x = 0.5*Math.PI;
			x = t/st*2.0*x-x;
			float x_sin = (float) (Math.sin(x));
			res = 0.5f+0.5f*x_sin;
		}else if(t<et){
			res = 1.f;
		}else{
			double x = -0.5*Math.PI;
			x = (t-et)/(1.f-et)*2.0*x+(0.5*Math.PI);
			float x_sin = (float) (Math.sin(x));
			res = 0.5f+0.5f*x_sin;
		}
		return res;
	}
	/**
	 * Same envelope as getWave0 except the rise is sqrt(t/st), which climbs faster early: t=st/4
	 * already gives 0.5.
	 */
	public static float getWave1(float t,float st,float et){
			
		float res = 0.f;
	
		if(t<0){
			res = 0.f;
		}else if(t>1.f){
			res = 1.f;
		}else if(t<st){
			res = (float)Math.sqrt(t/st);
		}else if(t<et){
			res = 1.f;
		}else{
			double x = -0.5*Math.PI;
			x = (t-et)/(1.f-et)*2.0*x+(0.5*Math.PI);
			float x_sin = (float) (Math.sin(x));
			res = 0.5f+0.5f*x_sin;
		}
		return res;
	}

	public static boolean mediaScan2(Activity sender_act,String file_path,String type){
		
		boolean res = true;
		
		String[] paths = {file_path};
		String[] types = {type};
		try{
			// The scan runs asynchronously with no callback, so false means only that scanFile
			// threw synchronously, not that the scan failed.
			MediaScannerConnection.scanFile(sender_act.getApplicationContext(),paths,types,null);
		}catch(Exception e){
			e.printStackTrace();
			res = false;
		}
		return res;
	}
	
	public static String md5(String s) {
		
        try {
        	
            // Create MD5 Hash
            MessageDigest digest = java.security.MessageDigest.getInstance("MD5");
            
            // getBytes uses the platform default charset, so non-ASCII input hashes depend on that
            // charset.
            digest.update(s.getBytes());
            byte messageDigest[] = digest.digest();
            
            // Create Hex String
            StringBuffer hexString = new StringBuffer();
            for (int i=0; i<messageDigest.length; i++) {
            	
            	// Masking with 0xFF turns a signed byte into 0..255, so -1 becomes "ff". Single
            	// digits are zero-padded, so 0x0a becomes "0a", which gives a 32-character
            	// lowercase result.
            	String appendstr = Integer.toHexString(0xFF & messageDigest[i]);
            	
            	if (appendstr.length() == 1) {
            		appendstr = "0"+appendstr;
            	}
		    	hexString.append(appendstr);
            }
            return hexString.toString();
            
        } catch(NoSuchAlgorithmException e) {
        	e.printStackTrace();
        }
        // An empty string is returned only when no MD5 provider exists.
        return "";
	}


}
