/*
 * Runs a GL renderer whose face model and drawing live in native code, with a Java state machine
 * that animates the face and a Java particle overlay drawn on top. Public setters only raise
 * flags; each onDrawFrame services one pending request (init, face reload, character change, item
 * load or removal) or else runs updateAnimation, a native render and the particle pass.
 * updateAnimation is a time-based idle and bite state machine that eases expression gains, head
 * rotation and translation, then pushes them to native code. While recording, each drawn frame's
 * native pose, blink, eye and blood-spawn values and its particle parameters are stored in
 * 512-slot arrays with timestamps. stopVideoRecording then mixes the logged voice events and
 * switches to synthesis, which replays stored frames one per draw call and writes JPEGs or passes
 * YUV frames to a callback. Voices come from a four-slot MediaPlayer pool whose slots carry small
 * integer states.
 */
package com.velvavan.VampireBooth;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaPlayer;
import android.opengl.GLSurfaceView;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.IntBuffer;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Random;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

class DemoRenderer implements GLSurfaceView.Renderer {
    
	static final String ResourcePathPref = "android.resource://com.velvavan.VampireBooth/raw/";
	
	/**
	 * Wall-clock origin in milliseconds; every animation, blood and recording time here is (now -
	 * BaseTime)/1000 seconds. init and setDraw(true) reset it, so time restarts near zero after
	 * each resume.
	 */
	public long BaseTime;
	/**
	 * Time of the previous updateAnimation call in seconds; the difference gives dt, which sets
	 * every decay factor. onSurfaceCreated and setDraw(true) reset it so the first dt after a
	 * pause stays small.
	 */
	private float PrvTime;
	private float PrevTime;
	public AppMain parent;
	/**
	 * Chooses the output path: false renders JPEG frames and has native code build an AVI; true
	 * hands YUV frames to _glRendererCallbackListener, and while recording skips frames closer
	 * than videoCycle to the previous stored one.
	 */
	public boolean videoRecordingForMP4 = false;
	/**
	 * Gates the animate-and-render branch of onDrawFrame; pending requests are still serviced
	 * while it is false. setDraw keeps native pause in step with it, but synthesis toggles the
	 * field directly for single frames.
	 */
	boolean bDraw = true;
	private boolean isJpn;	
	/**
	 * While true, a character change request only clears its flags and drawing does not resume;
	 * the full reload path clears it.
	 */
	public boolean DataLoading = false;
	
	public Resources rsc;	
	public Context ctxt;
	private GL10 gl10i;
	ByteBuffer PixelBuffer;
	
	/**
	 * Four reusable voice players; zomVoiceState[i] tracks slot i's lifecycle and
	 * zomVoiceRecInd[i] the raw resource id it holds (-1 when none).
	 */
	public MediaPlayer zomVoice[] = new MediaPlayer[4];	

	//=================================================================
    //native call
	//=================================================================	
    
	//basic
	private static native void nativeInit(int fpkind);
    private static native void nativeResize(int w, int h);
    private static native void nativeSetNeckTransl(float[] trans);
    private static native void nativeSetNeckRot(float[] rot);
    private static native void nativeSetExprGain(float[] gain);
    private static native void nativeSetEyeClose(float gain);
    private static native void nativeSetBothEyeClose(float degree);
    private static native void nativeRender(int flag);    
    private static native void nativePause(boolean pause);
    private static native void nativeResume();
    public static native void nativeDone();
    private static native void nativeSetUnCnsNeckRotGain(float gain);
    private static native void nativeSetUnCnsExpGain(float gain);
    private static native void nativeBlink(int mode, float alpha);
    private static native void nativeGetExprGain(float[] gains);
    private static native void nativeGetNeckRot(float[] rot);
    private static native void nativeGetNeckTransl(float[] xyz);    

    private static native void nativeSetBlink(float[] alphaL, float[] alphaR);
    private static native void nativeGetBlink(float[] alphaL, float[] alphaR);
    private static native void nativeReloadFace(int factor,String workdir);
    private static native void nativeReloadFaceWithFaceanim(int factor, String workdir, String workdir2, String workdir3, int invisibleHairHige);
    private static native void nativeImposePupilPos(float[]dirs);
    /**
     * Renders one frame; live drawing passes the time since BaseTime in ms and the accelerometer
     * values scaled by 0.1 and then by 1000, and synthesis passes the recorded equivalents.
     */
    private static native void nativeRender2(int flag, int time, int t1, int t2, int t3);
    /**
     * Every float argument is sent as value*1000 truncated to int, both when spawning live and
     * when replaying recorded blood.
     */
    private static native void nativeAddBlood(int type, int scale, int posx, int posy, int vx, int vy, int vlimit, int ptime);
    private static native void nativeRemoveAllBlood();
    private static native void nativeGetFaceScale(float[] scale);
    private static native void nativeGetDrawTeethPosition(float[] teethpos); 
	private static native void nativeGetEyePositions(float[] leftEye, float[] rightEye);
	public static native void nativeCreateDummyHair(String workdir);
	private static native void nativeGetMouthPosition(float[] mouth);
	/**
	 * Receives the buffers built by setHairHige: the hair text, RGB color, and two one-byte mask
	 * images, then the same for hige except that hige has only one mask.
	 */
	public static native void nativeLoadHairHige(int hrtsize, int hrcw, int hrkw, int hrzw, byte[] hrtdata, byte[] hrcdata, byte[] hrkdata, byte[] hrzdata, int hgtsize, int hgcw, int hgkw, byte[] hgtdata, byte[] hgcdata, byte[] hgkdata);
	private static native void nativeGlReadPixels(int x, int y, byte[] data);

	private static native void nativeRemoveHairAndHige();
	private static native void nativeSetLoadFaceParts(int index, int mylayer, int mydrawparts, String workpath);
	private static native void nativeLoadRegisteredFaceParts();
	private static native void nativeRemoveAdditionalFacePartsAtLayer(int mylayer);
	private static native void nativeClearTextures();
	private static native void nativeClearHairHigeLayer();
	
    /**
     * Set by setReloadFaceParts and consumed at the start of the next onDrawFrame, before any
     * other request, so it can run in the same frame as one of them.
     */
    public boolean reloadFacePartsRequest = false;
	public boolean facePartsReloading = false;
	public boolean delayedStopRequest = false;
	/**
	 * Frames to keep drawing after delayedStopRequest; the counter must exceed it, so with 32
	 * drawing stops on the 33rd drawn frame.
	 */
	public int delayedStopDelay = 32;
	private int delayedStopCount = 0;
	
	public int loadAdditionalFacePartsIndex;
	public boolean loadAdditionalFacePartsRequest = false;
	public boolean loadAllAdditionalFacePartsRequest = false;
	public int removeAdditionalFacePartsIndex;
	public boolean removeAdditionalFacePartsRequest = false;
	
	/**
	 * Queues a single item load for the next frame; while a single or full load is pending the
	 * call is dropped, not queued, so callers must wait for the flag to clear.
	 */
	public void loadAdditionalFaceParts(int index){
		if (!loadAdditionalFacePartsRequest && !loadAllAdditionalFacePartsRequest) {
			loadAdditionalFacePartsRequest = true;
			loadAdditionalFacePartsIndex = index;
		}
	}
	/**
	 * Queues removal of the item's layer; a second call before the frame runs is dropped and its
	 * index ignored.
	 */
	public void removeAdditionalFaceParts(int index){
		if (!removeAdditionalFacePartsRequest) {
			removeAdditionalFacePartsRequest = true;
			removeAdditionalFacePartsIndex = index;
		}
	}
	/**
	 * Queues loading every switched-on optional item; dropped while any load request is pending.
	 */
	public void loadAllAdditionalFaceParts(){
		if (!loadAdditionalFacePartsRequest && !loadAllAdditionalFacePartsRequest) {
			loadAllAdditionalFacePartsRequest = true;
		}
	}
	
    /**
     * Ignored while facePartsReloading is set, so no reload is requested from inside a reload.
     */
    public void setReloadFaceParts(){
		if(!facePartsReloading){
			reloadFacePartsRequest = true;
		}
    }

    private boolean makeFaceForItemFlag = false;
    public void setMakeFaceForItemFlag(){
    	makeFaceForItemFlag = true;
    }
    public void unsetMakeFaceForItemFlag(){
    	makeFaceForItemFlag = false;
    }
    
	/**
	 * Creates new blood textures through the GL object saved in onSurfaceCreated;
	 * initBloodTextureRef also empties both particle pools, so any visible blood disappears.
	 */
	public void reinitBloodTexture(){
		initBloodTextureRef(gl10i);
	}
    
    private boolean voiceOn = false;
    private int playingVoiceIndex = 0;
    /**
     * Raw resource ids indexed by playVoice's argument; initSounds fills entries 0 and 1.
     */
    private int[] voiceId = new int[3];
    /**
     * Maps a voice's raw resource id to its wav file name, which makeVideoSound looks up under
     * workDirSV when mixing the video's sound.
     */
    private Hashtable<Integer,String> voiceWavId;
    public void setIsJpn(boolean isjpn){
    	isJpn = isjpn;
    }

    //=================================================================
    //video resource
	//=================================================================
    
    private OnVideoRecordingProgressListener onVideoRecordingProgressListener = null;
    private OnVideoSynthProgressListener onVideoSynthProgressListener = null;
    /**
     * Recording lifecycle: startVideoRecording sets RecordQue, the next drawn frame moves to
     * Recording, stopVideoRecording passes SynthPrepare into Synth, and videoSynthNext returns to
     * None.
     */
    public final int VideoStateNone = 0;
    public final int VideoStateRecordQue = 1;
	public final int VideoStateRecording = 2;
	public final int VideoStatePreview = 3;
	public final int VideoStateSynthPrepare = 4;
	public final int VideoStateSynth = 5;
	public final int VideoStatePlayStart = 6;
	public final int VideoStatePlaying = 7;
    public int videoState = VideoStateNone;
    
	private float videoRecordedDuration;
	
	/**
	 * Capacity of every per-frame recording array; once 512 frames are stored, videoRecordProc
	 * stores no more until the next recording.
	 */
	private int animFrameMaxNum = 512;
	private int videoRecordFrameIndex;
	/**
	 * Seconds since BaseTime when recording began; stored frame times and sound event times are
	 * relative to it.
	 */
	private double videoRecordStartTime;
	/**
	 * Output frame spacing for AVI synthesis, set to 1/12 s by makeVideoSound.
	 */
	private float videoUnitDuration;
	private int videoSynthFrameIndex;
	private int videoRecordedFrameNum;
	/**
	 * Minimum spacing of stored frames in MP4 mode: 1/videoFps, which is 1/12 s, about 0.083 s,
	 * with the default.
	 */
	private double videoCycle;
	
	/**
	 * Snapshot of one recorded frame: the pose, expression and blink that native code held, the
	 * Java-side gaze, and any blood spawn of that frame, so synthesis reproduces the frame without
	 * rerunning updateAnimation.
	 */
	class AnimParams {
		public float[] neckRot = new float[3];
		public float[] neckTrans = new float[3];
		public float[] expression = new float[32];
		public float unCnsExpressGain;
		public float unCnsNeckRotGain;
		public float eyeMoveAmp;
		public float[] eyeMoveDir = new float[2];
		public float[] blinkGain = new float[4];
		public float[] blinkAlpha = new float[4];
		public float hairAlpha, higeAlpha;
		public boolean bloodAdded;
		public float bloodTime, bloodScale, bloodSx, bloodSy, bloodVx, bloodVy, bloodVLimit;
		public float[] bloodAccel = new float[3];
	}
	
	private int animParamMaxNum = animFrameMaxNum;

	private AnimParams[] animParams = new AnimParams[animFrameMaxNum];
	private double[] videoRecordTimeArray = new double[animFrameMaxNum];

	private double videoRecordPrevTime;

	private int bloodMaxNum = 512;
	/**
	 * Scratch buffers that drawParticles refills every frame with one texture id and 80 floats per
	 * drawn particle, in draw order.
	 */
	private float ParticleParamFloatArray[] = new float[bloodMaxNum*84];
	private int ParticleParamIntArray[] = new int[bloodMaxNum*4];	

	/**
	 * Per recorded frame, the particle count, texture ids and float parameters copied from the
	 * scratch buffers; drawParticle0 replays them during synthesis.
	 */
	private float ParticleSavedFloatArray[][] = new float[animFrameMaxNum][];
	private int ParticleSavedTexIdArray[][] = new int[animParamMaxNum][];
	private int ParticleSavedNumArray[] = new int[animParamMaxNum];

	public int drawWidth = 0;
	public int drawHeight = 0;
	
	/**
	 * Bytes inserted between the Y plane and the interleaved chroma in makeFrameImage, also added
	 * to the frame length.
	 */
	public int mPadding = 0;
	
	/**
	 * One reusable particle that drawParticle0 loads with saved parameters; created on the first
	 * videoRecordQueProc.
	 */
	private particle particle0 = null;
	public boolean soundOnVideo = false;
	public GLRendererCallbackListener _glRendererCallbackListener = null;
	public boolean isLowDisplay = false;
	//video resource sound
	private int videoFps = 12;	//for sound
	public String wavName = null;
	private int soundMaxNum = 512;
	/**
	 * Voice start events (resource id, start time in the clip, offset into the wav, wav length)
	 * and stop events (id, time), all in seconds from videoRecordStartTime; videoRecordQueProc
	 * resets both counts.
	 */
	private int VideoSoundId[] = new int[soundMaxNum];
	private float VideoSoundStop[] = new float[soundMaxNum];
	private int VideoSoundEndId[] = new int[soundMaxNum];
	private float VideoSoundStart[] = new float[soundMaxNum];
	private float VideoSoundStartHead[] = new float[soundMaxNum];
	private float VideoSoundDuration[] = new float[soundMaxNum];
	private int VideoSoundNum;
	private int VideoSoundStopNum;
	
	//=================================================================
    //Controller Animation
	//=================================================================
	
	public void setWorkDir(String wrkdir,String innerdir){
		workDirSV = wrkdir;
		workDirFP = wrkdir;
		innerDir = innerdir;
		Log.e("DEMO RENDERER","workdir innerdir : " + workDirSV + " " + innerDir);
	}

	public String bgPath = null;
	public void setBgPath(String bgpath){
		bgPath = bgpath;
	}

	/**
	 * Uploads the three blood images from the work directory into the texture names already in
	 * BloodTexRef, so initBloodTextureRef must have created them; no names are made and particles
	 * stay alive.
	 */
	public void confirmBloodTex(){
		initBloodTextureRef2(gl10i);
	}

	private void initBloodTextureRef2(GL10 gl){
		Log.e("BLOOD TEX","initBloodTextureRef");
		Log.e("BLOOD TEX","initBloodTextureRef");
		Log.e("BLOOD TEX","initBloodTextureRef");

		Bitmap bmp0 = BitmapFactory.decodeFile(workDirFP + "blood00.png");
		int w = bmp0.getWidth();
		int h = bmp0.getHeight();
		Log.e("GL"," w, h is " + w + " " + h);
		ByteBuffer bb0 = ByteBuffer.allocateDirect(w*h*4);
		bb0.order(ByteOrder.nativeOrder());
		IntBuffer ib0 = bb0.asIntBuffer();
		// getPixel yields ARGB ints; swapping the R and B bytes makes a little-endian buffer hold
		// R,G,B,A in memory as GL_RGBA expects. Example: 0xFF112233 becomes 0xFF332211, stored as
		// bytes 11 22 33 FF.
		for(int j=0;j<h;++j){
			for(int i=0;i<w;++i){
				int iread = bmp0.getPixel(i, j);
				int iread0 = (iread>>0)&0xff;
				int iread1 = (iread>>8)&0xff;
				int iread2 = (iread>>16)&0xff;
				int iread3 = (iread>>24)&0xff;
				iread = (iread3<<24) + (iread0<<16) + (iread1<<8) + iread2;	//ARGB to ABGR
				ib0.put(iread);
			}
		}
		// put advanced the IntBuffer view's own position; both are rewound so glTexImage2D reads
		// from the first pixel.
		ib0.position(0);
		bb0.position(0);
		gl.glBindTexture(GL10.GL_TEXTURE_2D, BloodTexRef[0]);
		gl.glTexImage2D(GL10.GL_TEXTURE_2D, 0, GL10.GL_RGBA, w, h, 0, GL10.GL_RGBA, GL10.GL_UNSIGNED_BYTE, bb0);
		// With no mipmaps uploaded, the default minification filter would need a mip chain; LINEAR
		// makes the single level usable.
		gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_LINEAR);
		gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER, GL10.GL_LINEAR);

		// Same conversion and upload for the second image into BloodTexRef[1].
		Bitmap bmp1 = BitmapFactory.decodeFile(workDirFP + "blood01.png");
		w = bmp1.getWidth();
		h = bmp1.getHeight();
		Log.e("GL"," w, h is " + w + " " + h);
		ByteBuffer bb1 = ByteBuffer.allocateDirect(w*h*4);
		bb1.order(ByteOrder.nativeOrder());
		IntBuffer ib1 = bb1.asIntBuffer();
		for(int j=0;j<h;++j){
			for(int i=0;i<w;++i){
				int iread = bmp1.getPixel(i, j);
				int iread0 = (iread>>0)&0xff;
				int iread1 = (iread>>8)&0xff;
				int iread2 = (iread>>16)&0xff;
				int iread3 = (iread>>24)&0xff;
				iread = (iread3<<24) + (iread0<<16) + (iread1<<8) + iread2;
				ib1.put(iread);
			}
		}
		ib1.position(0);
		bb1.position(0);
		gl.glBindTexture(GL10.GL_TEXTURE_2D, BloodTexRef[1]);
		gl.glTexImage2D(GL10.GL_TEXTURE_2D, 0, GL10.GL_RGBA, w, h, 0, GL10.GL_RGBA, GL10.GL_UNSIGNED_BYTE, bb1);
		gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_LINEAR);
		gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER, GL10.GL_LINEAR);

		// Same again for the third image into BloodTexRef[2].
		Bitmap bmp2 = BitmapFactory.decodeFile(workDirFP + "blood02.png");
		w = bmp2.getWidth();
		h = bmp2.getHeight();
		Log.e("GL"," w, h is " + w + " " + h);
		ByteBuffer bb2 = ByteBuffer.allocateDirect(w*h*4);
		bb2.order(ByteOrder.nativeOrder());
		IntBuffer ib2 = bb2.asIntBuffer();
		for(int j=0;j<h;++j){
			for(int i=0;i<w;++i){
				int iread = bmp2.getPixel(i, j);
				int iread0 = (iread>>0)&0xff;
				int iread1 = (iread>>8)&0xff;
				int iread2 = (iread>>16)&0xff;
				int iread3 = (iread>>24)&0xff;
				iread = (iread3<<24) + (iread0<<16) + (iread1<<8) + iread2;
				ib2.put(iread);
			}
		}
		ib2.position(0);
		bb2.position(0);
		gl.glBindTexture(GL10.GL_TEXTURE_2D, BloodTexRef[2]);
		gl.glTexImage2D(GL10.GL_TEXTURE_2D, 0, GL10.GL_RGBA, w, h, 0, GL10.GL_RGBA, GL10.GL_UNSIGNED_BYTE, bb2);
		gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_LINEAR);
		gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER, GL10.GL_LINEAR);

		Log.e("BLOOD TEX","Blood Texture reference id " + BloodTexRef[0] + " " + BloodTexRef[1] + " " + BloodTexRef[2]);
	}

	/**
	 * Creates new texture names for the three blood images from raw resources, deleting the
	 * previous ones. Both particle pools are emptied first, so every live particle disappears. All
	 * GL calls need the renderer thread's current context.
	 */
	private void initBloodTextureRef(GL10 gl){
		Log.e("BLOOD TEX","initBloodTextureRef");
		Log.e("BLOOD TEX","initBloodTextureRef");
		Log.e("BLOOD TEX","initBloodTextureRef");

		// The pools hold particles bound to the old texture names, so they are emptied before
		// those names are deleted.
		for(int i=0;i<BL_MAX;++i){
			ParticleArray[i] = null;
			BloodArray[i] = null;
		}

		// The first call finds 0 and skips deletion; later calls free the three old names first,
		// so repeated reloads do not pile up textures.
		if(BloodTexRef[0] != 0) gl.glDeleteTextures(3, BloodTexRef, 0);
		int[] tmptex = new int[3];
		InputStream is = rsc.openRawResource(R.raw.blood00_png);
		Bitmap bmp0 = BitmapFactory.decodeStream(is);
		// The bitmap is already decoded, so close failures are ignored.
		try{ is.close(); }catch(Exception e){ }
		int w = bmp0.getWidth();
		int h = bmp0.getHeight();
		Log.e("GL"," w, h is " + w + " " + h);
		ByteBuffer bb0 = ByteBuffer.allocateDirect(w*h*4);
		bb0.order(ByteOrder.nativeOrder());
		IntBuffer ib0 = bb0.asIntBuffer();
		for(int j=0;j<h;++j){
			for(int i=0;i<w;++i){
				int iread = bmp0.getPixel(i, j);
				int iread0 = (iread>>0)&0xff;
				int iread1 = (iread>>8)&0xff;
				int iread2 = (iread>>16)&0xff;
				int iread3 = (iread>>24)&0xff;
				iread = (iread3<<24) + (iread0<<16) + (iread1<<8) + iread2;	//ARGB to ABGR
				ib0.put(iread);
			}
		}
		ib0.position(0);
		bb0.position(0);
		// tmptex is reused for each image; its single generated name is copied out at once.
		gl.glGenTextures(1, tmptex, 0);
		BloodTexRef[0] = tmptex[0];
		gl.glBindTexture(GL10.GL_TEXTURE_2D, BloodTexRef[0]);
		gl.glTexImage2D(GL10.GL_TEXTURE_2D, 0, GL10.GL_RGBA, w, h, 0, GL10.GL_RGBA, GL10.GL_UNSIGNED_BYTE, bb0);
		gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_LINEAR);
		gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER, GL10.GL_LINEAR);

		is = rsc.openRawResource(R.raw.blood01_png);
		Bitmap bmp1 = BitmapFactory.decodeStream(is);
		try{ is.close(); }catch(Exception e){ }
		w = bmp1.getWidth();
		h = bmp1.getHeight();
		Log.e("GL"," w, h is " + w + " " + h);
		ByteBuffer bb1 = ByteBuffer.allocateDirect(w*h*4);
		bb1.order(ByteOrder.nativeOrder());
		IntBuffer ib1 = bb1.asIntBuffer();
		for(int j=0;j<h;++j){
			for(int i=0;i<w;++i){
				int iread = bmp1.getPixel(i, j);
				int iread0 = (iread>>0)&0xff;
				int iread1 = (iread>>8)&0xff;
				int iread2 = (iread>>16)&0xff;
				int iread3 = (iread>>24)&0xff;
				iread = (iread3<<24) + (iread0<<16) + (iread1<<8) + iread2;
				ib1.put(iread);
			}
		}
		ib1.position(0);
		bb1.position(0);
		gl.glGenTextures(1, tmptex, 0);
		BloodTexRef[1] = tmptex[0];
		gl.glBindTexture(GL10.GL_TEXTURE_2D, BloodTexRef[1]);
		gl.glTexImage2D(GL10.GL_TEXTURE_2D, 0, GL10.GL_RGBA, w, h, 0, GL10.GL_RGBA, GL10.GL_UNSIGNED_BYTE, bb1);
		gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_LINEAR);
		gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER, GL10.GL_LINEAR);

		is = rsc.openRawResource(R.raw.blood02_png);
		Bitmap bmp2 = BitmapFactory.decodeStream(is);
		try{ is.close(); }catch(Exception e){ }
		w = bmp2.getWidth();
		h = bmp2.getHeight();
		Log.e("GL"," w, h is " + w + " " + h);
		ByteBuffer bb2 = ByteBuffer.allocateDirect(w*h*4);
		bb2.order(ByteOrder.nativeOrder());
		IntBuffer ib2 = bb2.asIntBuffer();
		for(int j=0;j<h;++j){
			for(int i=0;i<w;++i){
				int iread = bmp2.getPixel(i, j);
				int iread0 = (iread>>0)&0xff;
				int iread1 = (iread>>8)&0xff;
				int iread2 = (iread>>16)&0xff;
				int iread3 = (iread>>24)&0xff;
				iread = (iread3<<24) + (iread0<<16) + (iread1<<8) + iread2;
				ib2.put(iread);
			}
		}
		ib2.position(0);
		bb2.position(0);
		gl.glGenTextures(1, tmptex, 0);
		BloodTexRef[2] = tmptex[0];
		gl.glBindTexture(GL10.GL_TEXTURE_2D, BloodTexRef[2]);
		gl.glTexImage2D(GL10.GL_TEXTURE_2D, 0, GL10.GL_RGBA, w, h, 0, GL10.GL_RGBA, GL10.GL_UNSIGNED_BYTE, bb2);
		gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_LINEAR);
		gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER, GL10.GL_LINEAR);

		Log.e("BLOOD TEX","Blood Texture reference id " + BloodTexRef[0] + " " + BloodTexRef[1] + " " + BloodTexRef[2]);
	}
	
    private void initSounds(){
    	// Registers the two voice resources with the wav names makeVideoSound needs, then marks
    	// all four player slots empty (state 0, resource -1).
    	voiceWavId = new Hashtable<Integer,String>(3);
    	voiceId[0] = R.raw.a5_10326;
    	voiceId[1] = R.raw.a5_13413;
    	String wid = "a5_10326.wav";
    	voiceWavId.put(voiceId[0], wid);
    	wid = "a5_13413.wav";
    	voiceWavId.put(voiceId[1], wid);
		for(int i=0;i<4;++i){
			zomVoice[i] = null;
			zomVoiceState[i] = 0;
			zomVoiceRecInd[i] = -1;
		}
    }
    
    public void setVideoRecordingProgressListener(OnVideoRecordingProgressListener listener) {
    	onVideoRecordingProgressListener = listener;
    }
    public void setVideoSynthProgressListener(OnVideoSynthProgressListener listener) {
    	onVideoSynthProgressListener = listener;
    }

	
	/**
	 * Only arms recording; the start time and the snapshot of already-playing voices are taken by
	 * videoRecordQueProc on the next drawn frame, so times line up with rendered frames.
	 */
	public void startVideoRecording(){
		videoCycle = 1.0 / (double)videoFps;
		videoRecordFrameIndex = 0;
		videoState = VideoStateRecordQue;		
	}
	
	/**
	 * Freezes the frame count, builds the sound track, then prepares file names, then enters Synth
	 * with counters reset. Needs at least one stored frame, since makeVideoSound reads the last
	 * timestamp.
	 */
	public void stopVideoRecording(){
		videoRecordedFrameNum = videoRecordFrameIndex;
		onVideoRecordingProgressListener = null;
		videoState = VideoStateSynthPrepare;
		bDraw = false;
		Log.e("VIDEO","makeVideSound begins");
		makeVideoSound();
		Log.e("VIDEO","prepareMakingJpgArra begins");
		prepareMakingJpgArray();
		videoState = VideoStateSynth;
		videoSynthFrameIndex = 0;
		videoSynthUsedNum = 0;
		videoSynthFinished = false;
		// Live blood is cleared so replay starts empty; prevSynthIndex -1 makes the first
		// videoSynthProc respawn blood from frame 0 on.
		nativeRemoveAllBlood();
		prevSynthIndex = -1;
		bDraw = true;
		
	}

	/**
	 * Drops synthesis and resumes drawing and native animation; frame files already written stay
	 * on disk.
	 */
	public void cancelVideoSynth(){
		videoState = VideoStateNone;
		bDraw = true;
		nativeResume();
	}
	
	/**
	 * The clip length is last minus first stored timestamp; frames at 0.0 s and 4.5 s give 4.5 s,
	 * sent to native code in 1024ths as 4608.
	 */
	private void makeVideoSound(){
		if(VideoSoundNum == 0){
			soundOnVideo = false;
		}else{
			soundOnVideo = true;
		}
		float duration = (float)(videoRecordTimeArray[videoRecordedFrameNum-1] - videoRecordTimeArray[0]);
		videoRecordedDuration = duration;
		
		int fps = 12;
		float unitduration = 1.0f / (float)fps;
		videoFps = fps;
		videoUnitDuration = unitduration;
		
		// The generator is initialised even without sound, since videoSynthNext later builds the
		// video through it.
		nativeVideoGenInit(fps,Const.sdcardAppWorkDir);
		
		// Sound is 8-bit at 22050 Hz; videoSynthNext passes the same rate and sample size to the
		// video init.
		if(soundOnVideo){
			int iduration = (int)(1024.0f*duration);
			int sbit = 8;
			int srate = 22050;
			float[] startparam = new float[3];
			float[] stopparam = new float[2];
			
			nativeVideoGenSoundInit(iduration,sbit,srate,VideoSoundNum,VideoSoundStopNum);
			int i;
			// Each start event passes its wav path and timing; the id is used as the key into
			// voiceWavId.
			for(i=0;i<VideoSoundNum;++i){
				int idx = VideoSoundId[i];				
				String widx = voiceWavId.get(idx);
				String fpath = workDirSV + widx;
				nativeVideoGenSoundStartIdAndNameAtIndex(i, idx, fpath);
				startparam[0] = VideoSoundStart[i];
				startparam[1] = VideoSoundStartHead[i];
				startparam[2] = VideoSoundDuration[i];
				nativeVideoGenSoundStartParamsAtIndex(i, startparam);				
			}
			// Stop events cut the matching voice at their time, so a voice paused during recording
			// stops in the mix too.
			if(VideoSoundStopNum > 0){
				for(i=0;i<VideoSoundStopNum;++i){					
					stopparam[0] = VideoSoundEndId[i];
					stopparam[1] = VideoSoundStop[i];
					nativeVideoGenSoundStopParamsAtIndex(i, stopparam);
				}
			}
			Log.e("VIDEO GEN","nativeVideoGenSoundProc begins");
			nativeVideoGenSoundProc();
			
			Log.e("VIDEO GEN","nativeVideoGenSoundProc done");
		}
	}	
	
	public String getSavedVideoTmpName(){
		return SaveVideoTmpName;
	}
	public String getSavedVideoName(){
		return SaveVideoName;
	}

    
	private String SaveVideoTmpName;
	private String SaveVideoName;
	private float ScrnVideoSizeRatio;
	private int videoSynthRealIndex;
	private float VideoW,VideoH;
	private String JpgArraySuffix;
    
	/**
	 * Chooses the output directory (the data directory when external storage is not mounted) and
	 * the file names, and sizes video frames to 240 rows with the screen's aspect.
	 */
	private void prepareMakingJpgArray(){
		File fout;
		if( !Environment.getExternalStorageState().equals(
	        Environment.MEDIA_MOUNTED))
		{
			fout = Environment.getDataDirectory();
			//application's data
		}else
		{
			fout = new File(Const.sdcardAppSnapshotDir);
			fout.mkdirs();
		}		
		Date d = new Date();
		// The temp AVI name is fixed, so each synthesis overwrites the previous temp file; the
		// final name carries the timestamp.
		SaveVideoTmpName = fout.getAbsolutePath() + "/zbmov.avi";
		SaveVideoName = fout.getAbsolutePath() + "/zbmov-";

		// Date.getYear counts from 1900 and getMonth from 0, hence the corrections; the title
		// reads yyyyMMdd-HHmmss.
		String SaveVideoTitle = 
			String.format("%4d%02d%02d-%02d%02d%02d",	
							d.getYear()+1900,d.getMonth()+1 ,d.getDate(),
							d.getHours(),d.getMinutes(),d.getSeconds());

		SaveVideoName += SaveVideoTitle + ".avi";
		
		File sddataworkdir = new File(Const.sdcardAppWorkDir);
		sddataworkdir.mkdir();
		
		JpgArraySuffix = null;
		// Frame i is written as this prefix plus i plus ".jpg", e.g. zbimg7.jpg for frame 7.
		JpgArraySuffix = Const.sdcardAppWorkDir + "/zbimg";
		
		Log.e("PREPARE MAKING AVI",ScrnX + " " + ScrnY + " " + JpgArraySuffix + ", " + SaveVideoTmpName);		
		// Example: a 480x800 screen gives ratio 800/240 = 3.33 and VideoW = 480/3.33 = 144.
		VideoH = 240.0f;
		ScrnVideoSizeRatio = ScrnY / VideoH;
		VideoW = ScrnX / ScrnVideoSizeRatio;
	}
	
	private int prevSynthIndex = -1;
	
	private boolean videoSynthFinished = false;
	private int videoSynthUsedNum = 0;
	/**
	 * Ends synthesis. In AVI mode it deletes any previous temp AVI, has native code assemble
	 * videoSynthUsedNum JPEG frames, with the mixed sound when soundOnVideo, into
	 * SaveVideoTmpName, then deletes the frame files; in both modes drawing resumes.
	 */
	public void videoSynthNext(){
		Log.e("DEMO RENDERER","videoSynthNext");
		if(!videoRecordingForMP4){
			File svfile = new File(SaveVideoTmpName);
			if( svfile.exists() ){
					svfile.delete();
			}
			System.gc();
			// output sequence graphic and generate movie
			Log.e("DEMO RENDERER","videoSynthNext calling nativeVideoGenVideoInit");
			nativeVideoGenVideoInit(videoSynthUsedNum,1,22050,8,(int)VideoW,(int)VideoH,
									SaveVideoTmpName, JpgArraySuffix);
			Log.e("VIDEO SYNTH NEXT","video synth next");
			int soundon = soundOnVideo ? 1 : 0;
			Log.e("DEMO RENDERER","videoSynthNext calling nativeVideoGenVideoProc");
			nativeVideoGenVideoProc( soundon );

			Log.e("DEMO RENDREER","deleting Jpegs");
			deleteJpgs();
			
		}
		videoSynthFinished = true;
		videoState = VideoStateNone;
		bDraw = true;
	}
	
	/**
	 * Also sets videoRecordedFrameNum. Divides the frame count by the last frame's time since
	 * recording start, e.g. 60 frames with the last at 5.0 s gives 12; needs at least one frame.
	 */
	public int getAverageFps(){
		videoRecordedFrameNum = videoRecordFrameIndex;
		double allduration = videoRecordTimeArray[videoRecordedFrameNum - 1];
		return (int)((double)videoRecordedFrameNum / allduration);
	}
	
	/**
	 * Deletes frame files by the name pattern makeJpegAndSave uses, for numbers 1 through
	 * videoSynthFrameIndex-1; files that do not exist are skipped.
	 */
	private void deleteJpgs(){
		String fname;
		for(int i=1;i<videoSynthFrameIndex;++i){
			fname = JpgArraySuffix + i + ".jpg";
			File afile = new File(fname);
			if( afile.exists() ){
				Log.e("SYNTH MOVIE","deleting " + fname);
				afile.delete();
			}
		}
	}
	
	public void removeHairAndHige(){
		nativeRemoveHairAndHige();
	}
	
	private OnImageCreatedListener onImageCreatedListener = null;
	public void setOnImageCreatedListener(OnImageCreatedListener listener) {
		onImageCreatedListener = listener;
	}
	
	private OnFaceLoadedListener onFaceLoadedListener = null;
	public void setOnFaceLoadedListener(OnFaceLoadedListener listener) {
		onFaceLoadedListener = listener;
	}
	
	private OnZombieChangedListener onZombieChangedListener = null;
	public void setOnZombieChangedListener(OnZombieChangedListener listener) {
		onZombieChangedListener = listener;
	}

	private String innerDir;
	private String workDirFP,workDirSV;

	/**
	 * Receives each MP4-mode frame: screen width and height, byte count, time since the first
	 * stored frame in seconds, the YUV bytes, and whether it is the last frame.
	 */
	public interface GLRendererCallbackListener{
		public void callbackGLRendererVideoFrameImage(int srcMovWidth,int srcMovHeight,int outLen,double duration,byte[] outData,boolean isEos);
	}
	
	int age = 100;
	int rot = 0;
	boolean forFlip = false;
	boolean revFlip = false;
	boolean hgEnable = false;
	boolean sekiMode = false;
	boolean playSound = false;
	boolean flipView = false;
	boolean capJava = false;

	public boolean reloadFlag = false;
	public boolean changeZombieFlag = false;
	public boolean TouchOn = false;
	public boolean TouchOff = false;
	public boolean TouchMove = false;
	public boolean Touching = false;
	public boolean DrawModeStatic = false;
	
	/**
	 * Capacity of each particle pool; addParticle drops a new particle when its pool has no empty
	 * slot.
	 */
	private static int BL_MAX = 512;

	private int ParticleArrayNum = BL_MAX;
	private int BloodArrayNum = BL_MAX;
	private particle[] ParticleArray = new particle[BL_MAX];
	private particle[] BloodArray = new particle[BL_MAX];
	private int[] BloodTexRef = new int[3];
	private int ParticleCount = 0;
	
	/**
	 * Touch point, compared directly with mouthPos and eyeCenPos after convPosToTouchScreen2 has
	 * converted those, so it must be in the same normalized units.
	 */
	public float TouchX,TouchY;
	private float MouthX,MouthY;
	public float ScrnX,ScrnY;
	private float ExprOffX = 80.0f;
	private float ExprOffY = 0.0f;
	private boolean OnOperation = false;
	private float OperationStartTime = 0.0f;
	/**
	 * Set by the press animation and cleared by the release animation; while true, a new TouchOn
	 * does not restart the press animation.
	 */
	private boolean AnimOn1 = false;
	private boolean AnimOn2 = false;
	public boolean histeresisExcited = false;
	public float TouchMoveStartTime;
	public float TouchMovePrevTime;
	public int shakeCount = -1;
	
	private float RotXPrev = 0.0f;
	private float RotYPrev = 0.0f;
	private float RotZPrev = 0.0f;
	
	private float TraXPrev = 0.0f;
	private float TraYPrev = 0.0f;
	private float TraZPrev = 0.0f;
	
	public String ThumbPathToMade = null;
	
	private float EyeDirWeight = 0.0f;
	private float[] ExprGain = new float[32];
	private float ExprImposeGain = 1.0f;
	private float Fuel = 0.0f;
	private float FaceScale = 1.0f;
	private boolean ExprShrdrOn = false;
	private boolean ExprShrdrLeft;
	private float ExprShrdrCycle;
	private float ExprShrdrAmp;
	private float ExprShrdrStart;
	private boolean ExprScaryEyeOn = false;
	private float ExprScaryEyeCycle;
	private float ExprScaryEyeStart;
	private boolean OnOperationPrev = false;
	private int biteFollowType;
	private Random RndGen = new Random();
	private float RndAnimPeriod1, RndAnimPeriodH1;
	private float RndAnimPeriod2, RndAnimPeriodH2;
	private long RndAnimStart1, RndAnimStart2;
	private boolean RndAnimOn1 = false;
	private boolean RndAnimOn2 = false;
	private boolean RndAnim2SoundToBeStart = false;
	private long AnimStart1;
	private float AnimPeriod1, AnimPeriodH1;
	private float AnimExPeriod1, AnimExPeriod2;
	private long AnimExStart1, AnimExStart2;
	private boolean AnimExOn1, AnimExOn2;
	private boolean NeckVibOn = false;	
	private float EyeDirX = 0.0f;
	private float EyeDirY = 0.0f;
	private int[] RndAnimArg1 = new int[128];
	private float[] RndAnimArgF1 = new float[128];
	
	private float[] crz_gain = new float[4];
	
	int unCnsSoundState = 0;
	float unCnsSoundGain = 0.0f;
	private float unCnsSoundStart;
	/**
	 * Running seed; RndGen is reseeded from it several times per frame, and time and random draws
	 * are fed back into it, so the sequence depends on frame history.
	 */
	private int Seed = 103;
		
	private float mouthPos[] = new float[2];
	private float lEyePos[] = new float[2];
	private float rEyePos[] = new float[2];
    private float eyeCenPos[] = new float[2];
	
    private float prevRot[] = new float[3];
    private float prevTran[] = new float[3];
    private float currRot[] = new float[3];
    private float currTran[] = new float[3];
    private int animationState = 0;
    private int biteState = 0;
    private float biteStateChangedTime;
    private float biteStateDuration;
    private boolean biteDirIsRight = true;
    /**
     * 64 randoms drawn at each bite-state change and reused every frame of that state, so an
     * episode keeps the same amplitudes and timings throughout.
     */
    private float[] f_rand_array = new float[64];
    private float recBloodTime;
    private boolean recBloodAdded = false;
    private float recBloodScale, recBloodSx, recBloodSy, recBloodVx, recBloodVy, recBloodVLimit;
    private float[] recBloodAccel = new float[3];
    private int catchState0 = 0;
    private float catchState0ChangedTime;
    private float catchState0Duration;
    private float[] c0_f_rand_array = new float[64];
    private float idleState0ChangedTime;
    private float idleState0Duration;
    private int idleState0 = 0;
    private float idleState1ChangedTime;
    private float idleState1Duration;
    private int idleState1 = 0;
    private float idleState2ChangedTime;
    private float idleState2Duration;
    private int idleState2 = 0;
    private float idleState3ChangedTime;
    private float idleState3Duration;
    private int idleState3 = 0;
    private float idleState14ChangedTime;
    private float idleState14Duration;
    private int idleState14 = 0;
    private float idleState15ChangedTime;
    private float idleState15Duration;
    private int idleState15 = 0;
    private float idleState16ChangedTime;
    private float idleState16Duration;
    private int idleState16 = 0;
    private float[] i0_f_rand_array = new float[64];
    private float[] i1_f_rand_array = new float[64];
    private float[] i2_f_rand_array = new float[64];
    private float[] i3_f_rand_array = new float[64];
    private float[] i14_f_rand_array = new float[64];
    private float[] i15_f_rand_array = new float[64];
    private float[] i16_f_rand_array = new float[64];
    private float mouWidth;
    private float biteStateCatchStageStart;
    private int biteStateCatchStageNum = 60;
    private int biteStateCatchCurrentStage = 0;
    private float[] biteStateCatchStageDurations = new float[biteStateCatchStageNum];
    private boolean rot3right = false;
    private float[] exprGain = new float[32];
    private float unCnsExprGain;
    private float unCnsNeckRotGain = 0.0f;
    /**
     * Left and right mouth-corner positions mapped from the native teeth points; their distance
     * sets mouWidth and the spread of blood spawns.
     */
    private float[] currLMouPos = new float[2];
    private float[] currRMouPos = new float[2];
    /**
     * Mouth position captured on the first updateAnimation after onSurfaceCreated; blood spawn
     * points are placed relative to it.
     */
    private float[] initialMouthPosition = new float[2];
    private boolean initialMouthGet = false;
    private float expr0 = 0.0f;
    private float expr1 = 0.0f;
    private float expr2 = 0.0f;
    private float expr3 = 0.0f;
    private float expr11 = 0.0f;
    private float expr12 = 0.0f;
    private float expr12p = 0.0f;
    private float expr13 = 0.0f;
    private float expr14 = 0.0f;
    private float expr15 = 0.0f;
    private float expr16 = 0.0f;
    private float expr12div;
    private int followPattern = 0;
    
    private boolean idleState0AtStart = false;
    
    private final float DEF_ZERO = 0.001f;
    /**
     * 1.0 marks "not yet computed"; the first use replaces it with ln(0.001), about -6.91.
     */
    private float logDefZero = 1.0f;
    
	public int pathMode = 1;
	public boolean ThumbNeedsToBeMade = false;
	public boolean ThumbNeedsToBeMade2 = false;
	/**
	 * After a thumbnail request, the readback waits until PipelineCount exceeds this, i.e. the
	 * 10th frame after the request moves to ThumbNeedsToBeMade2, so the new face has been drawn.
	 */
	private int PipelineDelay = 8;
	private int PipelineCount = 0;

	private boolean reloadFacePartsRequestPrepare = false;
	private int reloadFacePartsRequestPrepareCount = 0;

	/**
	 * Called from onDrawFrame when initRequest is set. Resets the time origin and native state,
	 * empties the sound slots, allocates all AnimParams, and re-sends the current bDraw so native
	 * pause matches it.
	 */
	public void init(int mode){
		BaseTime = System.currentTimeMillis();
		int fpkind = mode;
		Log.e("M RENDERER","init called !");

		nativeInit(fpkind);
		initSounds();
		initAnimParam();
		setDraw(bDraw);
		for(int i=0;i<32;++i)	{
			ExprGain[i] = 0.0f;
		}
		PrevTime = (float)(System.currentTimeMillis() - BaseTime) / 1000.0f;
	}
	
	private void initAnimParam() {
		// 512 matches animFrameMaxNum, the length of animParams.
		for ( int i=0; i<512; ++i) animParams[i] = new AnimParams();
	}
	
	DemoRenderer() {		
	}

	private boolean initRequest = false;
	/**
	 * Defers init to the next onDrawFrame; that frame does only init and services no other
	 * request.
	 */
	public void setInitRequest(int mode) {
		pathMode = mode;
		initRequest = true;
	}
	
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
    	// Saved for every later GL call made outside the callbacks: texture setup, pixel readback
    	// and particle drawing.
    	gl10i = gl;
    	
		Log.e("DEMO RENDERER","onSurfaceCreated");
    	
		long currtime = System.currentTimeMillis();
		long ltime = currtime - BaseTime;
		PrvTime = (float)ltime / 1000.0f;
		
		// Makes the next updateAnimation capture a fresh resting mouth position for blood
		// placement.
		initialMouthGet = false;
    }
    
    public void onSurfaceChanged(GL10 gl, int w, int h) {
    	nativeResize(w, h);
		// The surface size is the readback size for captures, thumbnails and video frames.
		ScrnX = w;
		ScrnY = h;
		drawWidth = w;
		drawHeight = h;
		count = 0;
    }
    
    /**
     * Counts the queued, recording and synthesis phases as busy.
     */
    public boolean isRecording() {
    	return (videoState == VideoStateRecording) || (videoState == VideoStateRecordQue) ||
    			(videoState == VideoStateSynthPrepare) || (videoState == VideoStateSynth);
    }
    
    /**
     * Serves at most one request per call in a fixed order: init; otherwise the face-part reload,
     * which may run alongside one of the rest, then full reload, character change, item removal,
     * single load, full item load, and only when none of these is pending, drawing.
     */
    public void onDrawFrame(GL10 gl) {

    	if ( initRequest ) {
			Log.e("DEMO RENDERER","init begin");
			init( pathMode );
			Log.e("DEMO RENDERER","init finished");
			initRequest = false;
    	} else {
	    		if(reloadFacePartsRequest){
	            	reloadFacePartsRequest = false;
	            	facePartsReloading = true;
	            	setFaceParts();	//face reloading
	        		facePartsReloading = false;
	        		parent.reloadFacePartsFinished();
	            }
	    		// Full reload: native face with bgPath and faceanim.txt, then face parts, then
	    		// blood textures, which also clears particles, then drawing resumes and parent is
	    		// told.
	    		if(reloadFlag){
	    			reloadFlag = false;
	    			
	    			String faceanimpath = Const.sdcardAppDataDir + "/faceanim.txt";
	    			Log.e("NATIVE RELOAD FACE","bgpath = " + bgPath);
	    			nativeReloadFaceWithFaceanim(pathMode,bgPath,null,faceanimpath,0);

	    			setFaceParts();
	    			
	    			if ( changeZombieFlag ) {
	    				changeZombieFlag = false;
	    				histeresisExcited = false;
	    				shakeCount = -1;
	    			}
    				
	    			reinitBloodTexture();
	    			
	    			DataLoading = false;
	    			
	    			setDraw(true);
	    			parent.reloadFaceFinished();
		    	}
	    		else if( changeZombieFlag ) {
	    			// While data is loading only the flags are cleared; otherwise drawing resumes,
	    			// a thumbnail is scheduled, and the one-shot listener fires and is removed.
	    			if ( DataLoading ) {
	    				changeZombieFlag = false;
	        			histeresisExcited = false;
	        			shakeCount = -1;
	    			} else {
	    				changeZombieFlag = false;
	    				setDraw(true);
	        			histeresisExcited = false;
	        			shakeCount = -1;	
	        			ThumbNeedsToBeMade = true;
	                	if(onZombieChangedListener != null) {
	        				onZombieChangedListener.onZombieChanged();
	        				onZombieChangedListener = null;
	        			}
	    			}
	    		} else if(removeAdditionalFacePartsRequest){
	    			// Looks up the item's layer id in its dictionary; native code removes what
	    			// that layer holds.
	    			HashMap<String, Object> dict = PartsSet.itemDictionaryArray.get(removeAdditionalFacePartsIndex);
	    			int layer = (Integer)dict.get("KeyItemDicLayerID");
	    			nativeRemoveAdditionalFacePartsAtLayer(layer);
	    			removeAdditionalFacePartsRequest = false;
	    		} else if(loadAdditionalFacePartsRequest){
	    			// Registers the single item in slot 0 and loads it at once from its folder
	    			// under items_dll.
	    			String loadpath = Const.workDir + "items_dll" + "/" + PartsSet.itemNames[loadAdditionalFacePartsIndex] + "/";
	    			HashMap<String, Object> dict = PartsSet.itemDictionaryArray.get(loadAdditionalFacePartsIndex);
	    			int layer = (Integer)dict.get("KeyItemDicLayerID");
	    			int dkind = (Integer)dict.get("KeyItemDicDrawPartsKind");
	    			nativeSetLoadFaceParts(0,layer,dkind,loadpath);
	    			nativeLoadRegisteredFaceParts();
	    			loadAdditionalFacePartsRequest = false;
	    		} else if(loadAllAdditionalFacePartsRequest){
	    			int loadindex = 0;
	    			// Entries 0 to 2 are the eye, teeth and skin parts that setFaceParts always
	    			// registers; here only switched-on optional items are registered, in
	    			// consecutive slots, and the native load is skipped when none is on.
	    			for(int i=3;i<PartsSet.allItemNum;++i){
	    				if(PartsSet.currentItemsOnOff[i] == 1){	//loading items_dll
	    					String loadpath = Const.workDir + "items_dll" + "/" + PartsSet.itemNames[i] + "/";
	    					HashMap<String, Object> dict = PartsSet.itemDictionaryArray.get(i);
	    					int layer = (Integer)dict.get("KeyItemDicLayerID");
	    					int dkind = (Integer)dict.get("KeyItemDicDrawPartsKind");
	    					nativeSetLoadFaceParts(loadindex,layer,dkind,loadpath);
	    					++loadindex;
	    				}
	    			}
	    			if ( loadindex > 0 ) nativeLoadRegisteredFaceParts();
	    			loadAllAdditionalFacePartsRequest = false;
	    		} else if (bDraw){
					// The delayed stop counts only drawn frames, so it does not advance while
					// requests are being serviced.
					if ( delayedStopRequest ) {
						++delayedStopCount;
						if ( delayedStopCount > delayedStopDelay ) {
							delayedStopCount = 0;
							delayedStopRequest = false;
							bDraw = false;
						}
					}
		    		int videoSynthRtn = 0;
		    		// Live path: sound states are polled, the animation advances, the frame is
		    		// rendered, then particles are drawn and recorded.
		    		if(videoState != VideoStateSynth){
						updateSoundState();
						updateAnimation();
						int ipressure = 0;
						long currtime = System.currentTimeMillis();
						long ltime = currtime - BaseTime;
						// Kept so videoRecordProc stores the same time this frame used, and
						// synthesis can pass it back to nativeRender2.
						recBloodTime = (float)ltime * 0.001f;
						recBloodAccel[0] = acclX;
						recBloodAccel[1] = acclY;
						recBloodAccel[2] = acclZ;
						// Acceleration is scaled by 0.1 and sent in thousandths, with x and y
						// negated; acclX = 9.8 becomes -980.
						nativeRender2( ipressure, (int)ltime, (int)(-acclX*0.1f*1000.0f), (int)(-acclY*0.1f*1000.0f), (int)(acclZ*0.1f*1000.0f));
						postDrawProcess();
		    		}else{
		    			// Synthesis path: bDraw is turned off for this frame and
		    			// videoSynthPostProc turns it back on after the readback, so the branch
		    			// runs again on the next frame.
		    			bDraw = false;
		    			if(!videoRecordingForMP4){
		    				videoSynthRtn = videoSynthProc();
		    			}else{
		    				videoSynthRtn = videoSynthProcForMp4();
		    			}
	    				postDrawProcess();
		    		}
		    		
					// Runs after rendering, so recording captures the pose just drawn and
					// synthesis reads back the frame just rendered.
					if ( videoState == VideoStateRecordQue){
						videoRecordQueProc();
					}else if ( videoState == VideoStateRecording){
						videoRecordProc();
					}else if ( videoState == VideoStateSynth){
						videoSynthPostProc(videoSynthRtn);
					}
	    		}
    	}
    }
    
    /**
     * Logs a voice start at the current clip time with no head offset and the player's full
     * length; called only while Recording.
     */
    private void recordSoundStart(int idx,int mpindex){
    	long currtime = System.currentTimeMillis();
		long ltime = currtime - BaseTime;
		float videotimint = (float)((double)ltime/1000.0 - videoRecordStartTime);
		VideoSoundId[VideoSoundNum] = idx;
		VideoSoundStart[VideoSoundNum] = videotimint;
		VideoSoundStartHead[VideoSoundNum] = 0.0f;
		VideoSoundDuration[VideoSoundNum] = (float)zomVoice[mpindex].getDuration()/1000.0f;
		VideoSoundNum++;
    }
    /**
     * Logs a stop at the current clip time for the resource id idx.
     */
    private void recordSoundStop(int idx){
    	long currtime = System.currentTimeMillis();
		long ltime = currtime - BaseTime;
		float videotimint = (float)((double)ltime/1000.0 - videoRecordStartTime);
		VideoSoundStop[VideoSoundStopNum] = videotimint;
		VideoSoundEndId[VideoSoundStopNum] = idx;
		VideoSoundStopNum++;
    }
    /**
     * Logs voices already playing when recording starts as events at clip time near zero, with the
     * current playback position as head offset; a 2.0 s clip at 0.7 s gives head 0.7 and duration
     * 2.0.
     */
    private void videoSoundSearchPlaying(){
    	int idx;
    	long currtime = System.currentTimeMillis();
		long ltime = currtime - BaseTime;
		float videotimint = (float)((double)ltime/1000.0 - videoRecordStartTime);
    	for(int i=0;i<4;++i){
    		if(zomVoice[i] != null){
    			boolean playing = zomVoice[i].isPlaying();
    			if(playing){
    				idx = zomVoiceRecInd[i];
    				VideoSoundId[VideoSoundNum] = idx;
    				VideoSoundStart[VideoSoundNum] = videotimint;
    				VideoSoundStartHead[VideoSoundNum] = (float)zomVoice[i].getCurrentPosition()/1000.0f;
    				VideoSoundDuration[VideoSoundNum] = (float)zomVoice[i].getDuration()/1000.0f;
        			VideoSoundNum++;
    			}
    		}
    	}
    }
    /**
     * Called on the first drawn frame after startVideoRecording; moves to Recording at once, so
     * the same frame's drawParticles has already run with the old state and stores nothing.
     */
    private void videoRecordQueProc(){
		videoState = VideoStateRecording;
		// prepare to record
		if ( particle0 == null ) { 
			particle0 = new particle();
			particle0.init_0();
		}
		
		videoRecordFrameIndex = 0;
		
		long currtime = System.currentTimeMillis();
		long ltime = currtime - BaseTime;
		videoRecordStartTime = (double)ltime/1000.0;
		videoRecordPrevTime = 0.0;
		
		VideoSoundNum = 0;
		VideoSoundStopNum = 0;
		videoSoundSearchPlaying();
    }
    /**
     * Stores one frame per call up to 512; rindex equals the frame index because it is below the
     * cap.
     */
    private void videoRecordProc(){
		if(videoRecordFrameIndex < animFrameMaxNum){
			int rindex = videoRecordFrameIndex % animFrameMaxNum;
			
			long currtime = System.currentTimeMillis();
			long ltime = currtime - BaseTime;
			double duration = (double)ltime/1000.0 - videoRecordStartTime;
			
			// In MP4 mode a frame closer than videoCycle to the previous stored one is skipped, so
			// stored frames are at least 1/12 s apart; AVI mode stores every frame.
			if (videoRecordFrameIndex != 0) {
				double dduration = duration - videoRecordPrevTime;
				if(dduration < (1.0 * videoCycle)){
					if(videoRecordingForMP4){
						return;
					}
				}
			}
			
			videoRecordTimeArray[rindex] = duration;
			
			// Reads back what native code holds after this frame's updates, so replay sets the
			// same values.
			nativeGetNeckRot(animParams[rindex].neckRot);
			
			nativeGetNeckTransl(animParams[rindex].neckTrans);

			nativeGetExprGain(animParams[rindex].expression);
			
			// Stored as zero so replay adds no extra unconscious motion on top of the recorded
			// pose.
			animParams[rindex].unCnsExpressGain = 0.0f;

			animParams[rindex].unCnsNeckRotGain = 0.0f;
			
			// Same scaling of gaze that updateAnimation sends to nativeImposePupilPos, so replay
			// passes these values straight through.
			animParams[rindex].eyeMoveAmp = EyeDirWeight;
			animParams[rindex].eyeMoveDir[0] = EyeDirX*0.2f;
			animParams[rindex].eyeMoveDir[1] = EyeDirY*0.15f;
			
			nativeGetBlink(animParams[rindex].blinkGain,animParams[rindex].blinkAlpha);
			
			// recBlood* were written by updateAnimation in this frame; bloodAdded is false on
			// frames with no spawn.
			animParams[rindex].bloodAdded = recBloodAdded;
			animParams[rindex].bloodTime = recBloodTime;
			animParams[rindex].bloodScale = recBloodScale;
			animParams[rindex].bloodSx = recBloodSx;
			animParams[rindex].bloodSy = recBloodSy;
			animParams[rindex].bloodVx = recBloodVx;
			animParams[rindex].bloodVy = recBloodVy;
			animParams[rindex].bloodVLimit = recBloodVLimit;
			for(int i=0;i<3;++i) animParams[rindex].bloodAccel[i] = recBloodAccel[i];
			
			Log.e("VIDEO RECORD"," # " + videoRecordFrameIndex);
			videoRecordFrameIndex++;

			if (videoRecordFrameIndex != 0){
				videoRecordPrevTime = duration;
			}
			if(!videoRecordingForMP4){
				if(onVideoRecordingProgressListener != null)
					onVideoRecordingProgressListener.onProgress( videoRecordFrameIndex, (float)duration );
			}else{	//to mp4
				if(onVideoRecordingProgressListener != null){
					onVideoRecordingProgressListener.onProgress( videoRecordFrameIndex, (float)duration );
				}
			}
		}
    }
    /**
     * Resamples stored frames at fixed steps: output frame k targets k*videoUnitDuration and uses
     * the first stored frame at or after it. At 12 fps, k = 3 targets 0.25 s; with stored times
     * 0.0, 0.1, 0.2, 0.3 it picks index 3.
     */
    private int videoSynthProc(){	//return video synthed frame num

    	int sindex = 0;
    	float rtim = videoUnitDuration * videoSynthFrameIndex;
    	
    	boolean found = false;
    	for(int i=0;i<videoRecordedFrameNum;++i){
    		float tim = (float)(videoRecordTimeArray[i]-videoRecordTimeArray[0]);	// normalize start time to zero
    		if(tim >= rtim){
    			found = true;
    			sindex = i;
    			break;
    		}
    	}
    	
    	if(found){
    		// Blood spawns from every stored frame passed since the previous pick are replayed, so
    		// none is lost when several stored frames fall in one output step.
    		for(int i=prevSynthIndex+1;i<=sindex;++i){
    			if(animParams[i].bloodAdded)
    				nativeAddBlood(0, (int)(animParams[i].bloodScale*1000.0f), (int)(animParams[i].bloodSx*1000.0f), (int)(animParams[i].bloodSy*1000.0f), (int)(animParams[i].bloodVx*1000.0f), (int)(animParams[i].bloodVy*1000.0f),(int)(animParams[i].bloodVLimit*1000.0f),(int)(animParams[i].bloodTime*1000.0f));
    		}
    		
        	prevSynthIndex = sindex;
        	videoSynthRealIndex = sindex;
    		
        	nativeSetUnCnsNeckRotGain(animParams[sindex].unCnsNeckRotGain);
        	nativeSetUnCnsExpGain(animParams[sindex].unCnsExpressGain);

    		nativeSetNeckRot(animParams[sindex].neckRot);
    		nativeSetNeckTransl(animParams[sindex].neckTrans);
        	nativeSetExprGain(animParams[sindex].expression);
    		
    		nativeSetBlink(animParams[sindex].blinkGain,animParams[sindex].blinkAlpha);
    		float[] eyedir = new float[3];
    		eyedir[0] = animParams[sindex].eyeMoveDir[0];
    		eyedir[1] = animParams[sindex].eyeMoveDir[1];
    		eyedir[2] = animParams[sindex].eyeMoveAmp;
    		nativeImposePupilPos(eyedir);

    		int ipressure = 0;
    		nativeRender2( ipressure, (int)(animParams[sindex].bloodTime*1000.0f), (int)(animParams[sindex].bloodAccel[0]*-0.1f*1000.0f), (int)(animParams[sindex].bloodAccel[1]*-0.1f*1000.0f), (int)(animParams[sindex].bloodAccel[2]*0.1f*1000.0f));
    		// Counts rendered output frames; videoSynthNext passes this count to the video init.
    		videoSynthUsedNum++;
    	}
		Log.e("VIDEO SYNTH"," ## " + videoSynthFrameIndex);
    	videoSynthFrameIndex++;

    	// Returns the percent of stored frames consumed, e.g. index 30 of 60 gives 50, or -1 when
    	// no stored frame reaches the target time or the output count reaches the stored count or
    	// 512; -1 ends synthesis.
    	int rtnfrm = -1;
    	if(videoSynthFrameIndex < videoRecordedFrameNum){
	    	if(videoSynthFrameIndex < animFrameMaxNum){
	    		if(!found){
	    			rtnfrm = -1;
	    		}else{
	    			rtnfrm = (int)((float)sindex / (float)videoRecordedFrameNum * 100.0f);
	    		}
	    	}
    	}
    	if(rtnfrm >= 0 && onVideoSynthProgressListener != null)
			onVideoSynthProgressListener.onProgress(rtnfrm);
    	return rtnfrm;
    }
    /**
     * Replays stored frames one to one, since MP4 recording already spaced them by videoCycle; the
     * frame's own timestamp goes to the callback. Returns the index used, or -1 once the next
     * index reaches the stored count or 512.
     */
    private int videoSynthProcForMp4(){	//return video synthed frame num
    	int sindex = videoSynthFrameIndex;
    	int i = sindex;
    	{
    		if(animParams[i].bloodAdded)
    			nativeAddBlood(0, (int)(animParams[i].bloodScale*1000.0f), (int)(animParams[i].bloodSx*1000.0f), (int)(animParams[i].bloodSy*1000.0f), (int)(animParams[i].bloodVx*1000.0f), (int)(animParams[i].bloodVy*1000.0f),(int)(animParams[i].bloodVLimit*1000.0f),(int)(animParams[i].bloodTime*1000.0f));
    		
        	prevSynthIndex = sindex;
        	videoSynthRealIndex = sindex;
    		
        	nativeSetUnCnsNeckRotGain(animParams[sindex].unCnsNeckRotGain);
        	nativeSetUnCnsExpGain(animParams[sindex].unCnsExpressGain);

    		nativeSetNeckRot(animParams[sindex].neckRot);
    		nativeSetNeckTransl(animParams[sindex].neckTrans);
        	nativeSetExprGain(animParams[sindex].expression);
    		
    		nativeSetBlink(animParams[sindex].blinkGain,animParams[sindex].blinkAlpha);
    		float[] eyedir = new float[3];
    		eyedir[0] = animParams[sindex].eyeMoveDir[0];
    		eyedir[1] = animParams[sindex].eyeMoveDir[1];
    		eyedir[2] = animParams[sindex].eyeMoveAmp;
    		nativeImposePupilPos(eyedir);

    		int ipressure = 0;
    		nativeRender2( ipressure, (int)(animParams[sindex].bloodTime*1000.0f), (int)(animParams[sindex].bloodAccel[0]*-0.1f*1000.0f), (int)(animParams[sindex].bloodAccel[1]*-0.1f*1000.0f), (int)(animParams[sindex].bloodAccel[2]*0.1f*1000.0f));
    	}

    	videoSynthFrameIndex++;

    	int rtnfrm = -1;
    	if(videoSynthFrameIndex < videoRecordedFrameNum){
	    	if(videoSynthFrameIndex < animFrameMaxNum){
	    		rtnfrm = sindex;
	    	}
    	}
    	if(rtnfrm >= 0 && onVideoSynthProgressListener != null) {
    		// Progress in percent of stored frames, e.g. index 45 of 90 gives 50.
    		float rat = (float)rtnfrm / (float)videoRecordedFrameNum * 100.0f;
			onVideoSynthProgressListener.onProgress((int)rat);
    	}
    	return rtnfrm;
    }
    /**
     * Reads back the frame just rendered; the proc already advanced videoSynthFrameIndex, so the
     * index passed is the one just produced. A negative result still saves that frame before
     * videoSynthNext finishes, and the listener gets -1 and is cleared.
     */
    private void videoSynthPostProc(int videoSynthResult){
	    	boolean iseos;
    		if(!videoSynthFinished){
    			bDraw = false;
    			if(!videoRecordingForMP4){
					makeJpegAndSave((videoSynthFrameIndex-1+animFrameMaxNum)%animFrameMaxNum);
		    		bDraw = true;			
					if(videoSynthResult<0){
						videoSynthNext();
						if(onVideoSynthProgressListener != null)
							onVideoSynthProgressListener.onProgress(-1);
						onVideoSynthProgressListener = null;
					}
				}else{	//to mp4
					iseos = false;
					if(videoSynthResult<0){
						iseos = true;
					}
	    			makeFrameImage((videoSynthFrameIndex-1+animFrameMaxNum)%animFrameMaxNum,iseos);//for callback data
		    		bDraw = true;
					if(videoSynthResult<0){
						videoSynthNext();
						if(onVideoSynthProgressListener != null)
							onVideoSynthProgressListener.onProgress(-1);
						onVideoSynthProgressListener = null;
					}
				}
			}
    }
    int count = 0;
    
    /**
     * Reads back the screen and converts it to a 4:2:0 frame: a full-size Y plane, then U and V
     * bytes alternating after it (plus mPadding), one chroma pair per 2x2 block, taken from the
     * left pixel of each pair on even rows.
     */
    private void makeFrameImage(int index,boolean iseos){
    	int sw = (int)ScrnX;
		int sh = (int)ScrnY;
		int vw = (int)VideoW;
		int vh = (int)VideoH;
		int[] ib = new int[sw * sh];
		IntBuffer ibuffer = IntBuffer.wrap(ib);
		ibuffer.position(0);
		// On a little-endian device each int read back holds bytes R,G,B,A as 0xAABBGGRR, so red
		// is the low byte and blue sits at bits 16 to 23.
		gl10i.glReadPixels(0, 0, sw, sh, GL10.GL_RGBA, GL10.GL_UNSIGNED_BYTE, ibuffer);
		ibuffer.position(0);
    	
		int width = sw;
		int height = sh;
		int imglen = width * height;

		int upos = imglen;
		int vpos = 0;
		
		int dw,dh;
		// Odd widths are rounded up for sizing. Example for 480x800: 480*800 = 384000 Y bytes, and
		// /2*3 gives 576000 in all, leaving 192000 for chroma.
		if(( width  & 1 ) != 0 ){
			dw = width + 1;
		}else{
			dw = width;
		}
		dh = height;
		
		int yuvlen = (dw*dh)/2*3;
		
		yuvlen += mPadding;	//add padding 
		
		if(( height & 1 ) != 0 ){
			yuvlen += (dw*2);
		}
		
		Log.e("makeFrameImage", "imglen = " + imglen + " , yuvlen = " + yuvlen);
		
		byte[] dst = new byte[yuvlen];
		int x,y;
		int dval;
		int value = 0;
		int saddr;
		int saddr0;		
		int uval,vval;
		int ivalue;
		int b,g,r;
		upos += mPadding;	//add padding
		vpos = upos + 1;
		saddr = 0;
		// GL rows run bottom to top; starting at the last row and stepping back by width writes
		// the Y plane top to bottom.
		saddr0 = (height-1)*width;
		for(y=0;y<height;++y){
			saddr = saddr0;
			if((y % 2) == 0){
				for(x=0;x<width;x+=2){
					//y0,u,v
					ivalue = ib[saddr];
					saddr++;
					b = (ivalue>>16)&0xff;
					g = (ivalue>>8)&0xff;
					r = (ivalue)&0xff;
					// Fixed-point luma with weights scaled by 256: white (255,255,255) gives
					// 220*255>>8 = 219, stored as 16+219 = 235.
					dval = (66*r + 129*g + 25*b) >> 8 ;
					dst[value] = (byte)(16+dval);
					value++;					
					//u
					uval = (-38*r - 74*g + 112*b) >> 8 ;
					dst[upos] = (byte)(128+uval);
					upos+=2;
					//v
					vval = (112*r - 94*g - 18*b) >> 8 ;
					dst[vpos] = (byte)(128+vval);
					vpos+=2;					
					//y1
					ivalue = ib[saddr];
					saddr++;
					b = (ivalue>>16)&0xff;
					g = (ivalue>>8)&0xff;
					r = (ivalue)&0xff;
					dval = (66*r + 129*g + 25*b) >> 8 ;
					dst[value] = (byte)(16+dval);
					value++;
				}
			}else{
				for(x=0;x<width;++x){
					//y0
					ivalue = ib[saddr];
					saddr++;
					b = (ivalue>>16)&0xff;
					g = (ivalue>>8)&0xff;
					r = (ivalue)&0xff;
					dval = (66*r + 129*g + 25*b) >> 8 ;
					dst[value] = (byte)(16+dval);
					value++;
				}
				
			}
			saddr0 -= width;
		}
    	// Seconds from the first stored frame to this one, passed with the frame.
    	double duration = videoRecordTimeArray[index] - videoRecordTimeArray[0];
		_glRendererCallbackListener.callbackGLRendererVideoFrameImage(width,height,yuvlen,duration,dst,iseos);
    	
    	// For stored frame 0, a JPEG at video size is also written under the same name pattern as
    	// makeJpegAndSave.
    	if(index == 0){	//first image only
    		int col;
			ibuffer.position(0);
    		Bitmap bmp0 = Bitmap.createBitmap(ib, sw, sh, Bitmap.Config.ARGB_8888);
    		Bitmap bmp1 = Bitmap.createScaledBitmap(bmp0, vw, vh, true);
    		Bitmap bmp2 = Bitmap.createBitmap(vw, vh, Bitmap.Config.ARGB_8888);
    		for(y=0;y<vh;++y){
    			for(x=0;x<vw;++x){
    				col = bmp1.getPixel(x, y);
    				r = (col>>16)&0xff;
    				b = (col>> 0)&0xff;
    				// The ints are read as ARGB but hold A,B,G,R from GL, so bits 16 to 23 hold
    				// red and the low byte holds blue; the two are swapped back and alpha forced
    				// opaque.
    				value = col & 0xff00;
    				value |= (b<<16);
    				value |= r;
    				value |= 0xff000000;
    				// Written at vh-1-y to flip GL's bottom-up rows.
    				bmp2.setPixel(x, vh-1-y, value);
    			}
    		}
    		
			String fname;
			fname = JpgArraySuffix + index + ".jpg";
			File afile = new File(fname);
			if( afile.exists() ){
				afile.delete();
			}
			System.gc();

			FileOutputStream fos;
			try{
				fos = new FileOutputStream(fname);
			}catch(Exception e){
				//file creation error
				return;
			}
			

			bmp2.compress(Bitmap.CompressFormat.JPEG, 90, fos);

			try{
				fos.close();
			}catch(Exception e){
			}
    	}
    }
    /**
     * Writes one AVI-mode frame as a JPEG at VideoW x VideoH, quality 90, named by output frame
     * number; if the file cannot be opened the frame is skipped.
     */
    private void makeJpegAndSave(int index){
    	int sw = (int)ScrnX;
		int sh = (int)ScrnY;
		int vw = (int)VideoW;
		int vh = (int)VideoH;
		int[] ib = new int[sw * sh];
		IntBuffer ibuffer = IntBuffer.wrap(ib);
		gl10i.glReadPixels(0, 0, sw, sh, GL10.GL_RGBA, GL10.GL_UNSIGNED_BYTE, ibuffer);

    	int x,y;
		int r, b;
		int col,dcol;
    	Bitmap bmp0 = Bitmap.createBitmap(ib, sw, sh, Bitmap.Config.ARGB_8888);
    	Bitmap bmp1 = Bitmap.createScaledBitmap(bmp0, vw, vh, true);
		Bitmap bmp2 = Bitmap.createBitmap(bmp1);
		// Same channel swap, opacity and vertical flip as in makeFrameImage's first-frame image.
		for(y=0;y<vh;++y){
			for(x=0;x<vw;++x){
				col = bmp1.getPixel(x, y);
				r = (col>>16)&0xff;
				b = (col>> 0)&0xff;
				dcol = col & 0xff00;
				dcol |= (b<<16);
				dcol |= r;
				dcol |= 0xff000000;
				bmp2.setPixel(x, vh-1-y, dcol);
			}
		}

		String fname = JpgArraySuffix + index + ".jpg";
		
		File afile = new File(fname);
		if( afile.exists() ){
			afile.delete();
		}
		System.gc();
		FileOutputStream fos;
		try{
			fos = new FileOutputStream(fname);
		}catch(Exception e){
			return;
		}
		bmp2.compress(Bitmap.CompressFormat.JPEG, 90, fos);
		try{
			fos.close();
		}catch(Exception e){
		}
    }

	/**
	 * Keeps native pause in step with bDraw. Resuming restarts the time origin, so
	 * updateAnimation's time starts near zero and the start-of-time idle eye-close case runs
	 * again; any pending delayed stop is dropped.
	 */
	public void setDraw(boolean b) {
		bDraw = b;	
		
		nativePause(!bDraw);
		
		if ( b ) {
			BaseTime = System.currentTimeMillis();
			long currtime = System.currentTimeMillis();
			long ltime = currtime - BaseTime;
			PrvTime = (float)ltime / 1000.0f;
		}
		
		delayedStopRequest = false;
		delayedStopCount = 0;
	}
	
	public void resumeDraw() {
		nativeResume();
	}

	public void surfaceDestroyed(GL10 gl) {

	}

	public void onPause() {

	}
    
	public void clearTextures() {
		nativeClearTextures();
	}	
	
    /**
     * Clears the hair/hige layer, registers the three fixed parts (items 0, 1 and 2 with
     * layer/kind 0/0, 0/1 and 2/3), then every switched-on optional item in consecutive slots, and
     * loads them in one native call.
     */
    public void setFaceParts(){
    	 nativeClearHairHigeLayer();

    	 int regindex = 0;

    	 String eyedir = Const.workDir + "items_dll" + "/" + PartsSet.itemNames[0] + "/";
    	 int layer = 0;
    	 int dkind = 0;
    	 nativeSetLoadFaceParts(regindex,layer,dkind,eyedir);
    	 ++regindex;

     	 String teethdir = Const.workDir + "items_dll" + "/" + PartsSet.itemNames[1] + "/";
     	 layer = 0;
     	 dkind = 1;
     	 nativeSetLoadFaceParts(regindex,layer,dkind,teethdir);
     	 ++regindex;

    	 String skindir = Const.workDir + "items_dll" + "/" + PartsSet.itemNames[2] + "/";
    	 layer = 2;
    	 dkind = 3;
    	 nativeSetLoadFaceParts(regindex,layer,dkind,skindir);
    	 ++regindex;
    	 
    	 for(int i=3;i<PartsSet.allItemNum;++i){
			 if(PartsSet.currentItemsOnOff[i] == 1){	//loading items_dll
				 String dirpath = Const.workDir + "items_dll" + "/" + PartsSet.itemNames[i] + "/";
				 
				 HashMap<String, Object> dict = PartsSet.itemDictionaryArray.get(i);
				 layer = (Integer)dict.get("KeyItemDicLayerID");
				 dkind = (Integer)dict.get("KeyItemDicDrawPartsKind");
				 nativeSetLoadFaceParts(regindex,layer,dkind,dirpath);
				 ++regindex;
			 }
    	 }
    	 
    	 nativeLoadRegisteredFaceParts();
     }

	/**
	 * Unpacks the chosen hair and hige archives, turns their images into the byte layouts native
	 * code takes, deletes the extracted files, and passes everything to nativeLoadHairHige.
	 */
	public void setHairHige(String workdir, int hairindex, int higeindex){
		Log.e("CRASH","SET HAIR HIGE " + hairindex + " " + higeindex);
		String hrdirname;
		// Pads the index to five digits: 7 gives hair00007, 12 gives hair00012; an index of 100 or
		// more gives six.
		if(hairindex < 10){
			hrdirname = "hair0000" + hairindex;
		}else{
			hrdirname = "hair000" + hairindex;
		}
		String hairdir = workdir + "hair";
		String higedir = workdir + "hige";
		String hairzippath = workdir + "hair.zip";
		String higezippath = workdir + "hige.zip";
		
		File hairdirfile = new File(hairdir);
		File higedirfile = new File(higedir);
		if(!hairdirfile.exists()){
			hairdirfile.mkdir();
		}
		if(!higedirfile.exists()){
			higedirfile.mkdir();
		}
		
		Log.e("HAIRHIGE","hairdir = " + hairdir);
		Log.e("HAIRHIGE","higedir = " + higedir);
		
		int hafilen = (int)(new File(workdir + hrdirname + ".dll")).length();
		
		//decodedll & extract to workdir, this zip file should be erased soon
		nativeDecodeDll(workdir + hrdirname + ".dll",hairzippath,hafilen);
		nativeUnzip(hairzippath, null, hairdir);
		//erase zip file
		File hafi = new File(workdir + "hair.zip");
		if(hafi.exists()){hafi.delete();}

		hairdir = hairdir + "/" + "hair";
		Bitmap hrcbmp = BitmapFactory.decodeFile(hairdir + "/" + "hairc.jpg");
		int hrcw = hrcbmp.getWidth();
		int hrch = hrcbmp.getHeight();
		int hrcdata[] = new int[hrcw*hrch];
		hrcbmp.getPixels(hrcdata, 0, hrcw, 0, 0, hrcw, hrch);
		hrcbmp = null;
		System.gc();
    	// Color becomes bottom-up RGB bytes: output row j is bitmap row h-1-j, three bytes per
    	// pixel.
    	byte hrcdata2[] = new byte[hrcw*hrch*3];	
    	for(int j=0;j<hrch;++j){
			for(int i=0;i<hrcw;++i){
				int addr = j*hrcw+i;
				int iaddr = (hrch-j-1)*hrcw+i;
				int idata = hrcdata[iaddr];
				hrcdata2[addr*3+0] = (byte)((idata>>16)&0xff);
				hrcdata2[addr*3+1] = (byte)((idata>>8)&0xff);
				hrcdata2[addr*3+2] = (byte)((idata>>0)&0xff);
			}
    	}
    	hrcdata = null;
		System.gc();

		Bitmap hrkbmp = BitmapFactory.decodeFile(hairdir + "/" + "hairk.jpg");
		int hrkw = hrkbmp.getWidth();
		int hrkh = hrkbmp.getHeight();
		int hrkdata[] = new int[hrkw*hrkh];
		hrkbmp.getPixels(hrkdata, 0, hrkw, 0, 0, hrkw, hrkh);
		hrkbmp = null;
		System.gc();
    	byte hrkdata2[] = new byte[hrkw*hrkh];	
    	// Keeps only the green channel as one byte per pixel, flipped the same way; indexing uses
    	// hrcw and hrch, so this image must share the color image's size.
    	for(int j=0;j<hrch;++j){
			for(int i=0;i<hrcw;++i){
				int addr = j*hrcw+i;
				int iaddr = (hrch-j-1)*hrcw+i;
				hrkdata2[addr] = (byte)((hrkdata[iaddr]>>8)&0xff);
			}
    	}
    	hrkdata = null;
		System.gc();

		Bitmap hrzbmp = BitmapFactory.decodeFile(hairdir + "/" + "hairz.jpg");
		int hrzw = hrzbmp.getWidth();
		int hrzh = hrzbmp.getHeight();
		int hrzdata[] = new int[hrzw*hrzh];
		hrzbmp.getPixels(hrzdata, 0, hrzw, 0, 0, hrzw, hrzh);
		hrzbmp = null;
		System.gc();
    	byte hrzdata2[] = new byte[hrzw*hrzh];	
    	// Same single-channel flip for the third hair image, also indexed with the color image's
    	// size.
    	for(int j=0;j<hrch;++j){
			for(int i=0;i<hrcw;++i){
				int addr = j*hrcw+i;
				int iaddr = (hrch-j-1)*hrcw+i;
				hrzdata2[addr] = (byte)((hrzdata[iaddr]>>8)&0xff);
			}
    	}
    	hrzdata = null;
		System.gc();
		
		byte hrtdata[] = null;
		int hrtsize = 0;
		try{
			// The text is read whole into a buffer sized by the file; on failure the buffer stays
			// null with size 0 and loading goes on.
			FileInputStream fis = new FileInputStream(hairdir+"/"+"edpr11.txt");
			hrtsize = (int)fis.getChannel().size();
			hrtdata = new byte[hrtsize];
			fis.read(hrtdata);
			fis.close();
		}
		catch(Exception e){
			e.printStackTrace();
		}
		

		File hafi1 = new File(hairdir + "/" + "hairc.jpg");
		if(hafi1.exists()){hafi1.delete();}
		File hafi2 = new File(hairdir + "/" + "hairk.jpg");
		if(hafi2.exists()){hafi2.delete();}
		File hafi3 = new File(hairdir + "/" + "hairz.jpg");
		if(hafi3.exists()){hafi3.delete();}
		File hafi4 = new File(hairdir + "/" + "edpr11.txt");
		if(hafi4.exists()){hafi4.delete();}
		// File.delete removes a directory only when it is empty, so this comes after its four
		// files are deleted.
		File hafi5 = new File(hairdir);
		if(hafi5.exists()){hafi5.delete();}
		
		String hgdirname;
		// Same five-digit naming, decoding and extraction for the hige archive.
		if(higeindex < 10){
			hgdirname = "hige0000" + higeindex;
		}else{
			hgdirname = "hige000" + higeindex;
		}
		
    	int hifilen = (int)(new File(workdir + hgdirname + ".dll")).length();
    	
    	//decodedll & extract to workdir, this zip file should be erased soon
		nativeDecodeDll(workdir + hgdirname + ".dll",higezippath,hifilen);
		nativeUnzip(higezippath, null, higedir);
		File hifi = new File(workdir + "hige.zip");
		//erase soon
		if(hifi.exists()){hifi.delete();}

		higedir = higedir + "/" + "hige"; 
		Bitmap hgcbmp = BitmapFactory.decodeFile(higedir + "/" + "higec.jpg");
		int hgcw = hgcbmp.getWidth();
		int hgch = hgcbmp.getHeight();
		int hgcdata[] = new int[hgcw*hgch];
		hgcbmp.getPixels(hgcdata, 0, hgcw, 0, 0, hgcw, hgch);
		hgcbmp = null;
		System.gc();
    	byte hgcdata2[] = new byte[hgcw*hgch*3];	
    	for(int j=0;j<hgch;++j){
			for(int i=0;i<hgcw;++i){
				int addr = j*hgcw+i;
				int iaddr = (hgch-j-1)*hgcw+i;
				int idata = hgcdata[iaddr];
				hgcdata2[addr*3+0] = (byte)((idata>>16)&0xff);
				hgcdata2[addr*3+1] = (byte)((idata>>8)&0xff);
				hgcdata2[addr*3+2] = (byte)((idata>>0)&0xff);
			}
    	}
    	hgcdata = null;
		System.gc();
		

		Bitmap hgkbmp = BitmapFactory.decodeFile(higedir + "/" + "higek.jpg");
		int hgkw = hgkbmp.getWidth();
		int hgkh = hgkbmp.getHeight();
		int hgkdata[] = new int[hgkw*hgkh];
		hgkbmp.getPixels(hgkdata, 0, hgkw, 0, 0, hgkw, hgkh);
		hgkbmp = null;
		System.gc();
    	byte hgkdata2[] = new byte[hgkw*hgkh];	
    	// Hige mask uses the hige color image's size, like the hair masks.
    	for(int j=0;j<hgch;++j){
			for(int i=0;i<hgcw;++i){
				int addr = j*hgcw+i;
				int iaddr = (hgch-j-1)*hgcw+i;
				hgkdata2[addr] = (byte)((hgkdata[iaddr]>>8)&0xff);
			}
    	}
    	hgkdata = null;
		System.gc();
		
		byte hgtdata[] = null;
		int hgtsize = 0;
		try{
			FileInputStream fis = new FileInputStream(higedir+"/"+"edpr12.txt");
			hgtsize = (int)fis.getChannel().size();
			hgtdata = new byte[hgtsize];
			fis.read(hgtdata);
			fis.close();
		}
		catch(Exception e){
			e.printStackTrace();
		}
		
		//erase
		File hafi6 = new File(higedir + "/" + "higec.jpg");
		if(hafi6.exists()){hafi6.delete();}
		File hafi7 = new File(higedir + "/" + "higek.jpg");
		if(hafi7.exists()){hafi7.delete();}
		File hafi8 = new File(higedir + "/" + "edpr12.txt");
		if(hafi8.exists()){hafi8.delete();}
		File hafi9 = new File(higedir);
		if(hafi9.exists()){hafi9.delete();}

		Log.e("CRASH","nativeLoadHairHige going to call");
		Log.e("CRASH","workdir = " + workdir);
		Log.e("CRASH","image size : " + hrcw + " " + hgcw);
		
		nativeLoadHairHige(hrtsize,hrcw,hrkw,hrzw,hrtdata,hrcdata2,hrkdata2,hrzdata2,hgtsize,hgcw,hgkw,hgtdata,hgcdata2,hgkdata2);

		Log.e("CRASH","nativeLoadHairHige finished");
		
		System.gc();
    }

	/**
	 * Slot states: 0 empty, 1 player created, 2 started, 3 finished, 4 paused by stopAllVoices;
	 * getSoundAvailableIndex also treats 5 as reusable.
	 */
	private int zomVoiceState[] = new int[4];
	private int zomVoiceRecInd[] = new int[4];
	
	/**
	 * Polls started players once per drawn frame and marks finished ones 3, so
	 * getSoundAvailableIndex may reuse them.
	 */
	private void updateSoundState(){
		boolean playing;
		for(int i=0;i<4;++i){
			if(zomVoiceState[i] != 0){
				if(zomVoice[i] != null){
					if(zomVoiceState[i] == 2){
						playing = zomVoice[i].isPlaying();
						if(playing == false){
			    			zomVoiceState[i] = 3;	//just released
			    		}
	    			}
	    		}
			}
		}
	}
	/**
	 * Pauses and rewinds every playing voice; while recording it logs a stop event so the mixed
	 * track cuts the voice at the same time.
	 */
	public void stopAllVoices(){
		boolean playing;
		for(int i=0;i<4;++i){
			if(zomVoiceState[i] != 0){
				if(zomVoice[i] != null){
					if(zomVoiceState[i] == 2){
						playing = zomVoice[i].isPlaying();
						if(playing == true){
	    					zomVoice[i].pause();
	    					zomVoice[i].seekTo(0);
	    					zomVoiceState[i] = 4;	//paused
	    					if(videoState == VideoStateRecording){
	    						recordSoundStop(zomVoiceRecInd[i]);
	    					}
			    		}else{
			    			zomVoiceState[i] = 3;	//just released
			    		}
	    			}
	    		}
			}
		}
		voiceOn = false;
	}
	
	private float FRand(){
		return RndGen.nextFloat();
	}
	private float sinf(double x){
		return (float)Math.sin(x);
	}
	private float cosf(double x){
		return (float)Math.cos(x);
	}
	private float sqrtf(double x){
		return (float)Math.sqrt(x);
	}
	private void TriggAnimEx1(){
	}
	/**
	 * Returns a slot with a fresh player for recind, or -1. Refuses if that resource is already
	 * playing in any slot, so a voice never overlaps itself; prefers an empty slot, then a
	 * finished, paused or errored one.
	 */
	private int getSoundAvailableIndex(int recind){
		boolean playing;
		for(int i=0;i<4;++i){
			int idx = zomVoiceRecInd[i];
			if(idx == recind){	//same voice
				if(zomVoice[i] != null){
					playing = zomVoice[i].isPlaying();
					if(playing){
						Log.e("getSound", "same playing");
						return -1;	//not available
					}
				}else{	//for safety
					// A slot pointing at this resource with no player is reset to empty so the
					// next loop can reuse it.
					zomVoiceState[i] = 0;
				}
			}
		}
		
		for(int i=0;i<4;++i){
			int stt = zomVoiceState[i];
			if(stt == 0){	//nothing, create media player
				try{
					if(zomVoice[i] != null) zomVoice[i].release();
					// MediaPlayer.create returns null when creation fails; playVoice checks for
					// that and returns false.
					zomVoice[i] = MediaPlayer.create(ctxt, recind);
					zomVoiceRecInd[i] = recind;
					zomVoiceState[i] = 1;	//resource prepared
					Log.e("SND","FROM NOTHING  " + i);
					return i;
				}catch(Exception e){
					Log.e("SND", "excepton return");
					e.printStackTrace();
					return -1;
				}
			}
		}

		for(int i=0;i<4;++i){
			int stt = zomVoiceState[i];
			if(stt == 4 || stt == 3 || stt == 5 ){	//stopped, just released, error
				try{
					if(zomVoice[i] == null){
						zomVoice[i] = MediaPlayer.create(ctxt, recind);
						zomVoiceRecInd[i] = recind;
						zomVoiceState[i] = 1;	//resources prepared
						Log.e("SND","FROM NULL but not NOTHING");
					}else{	//stop and reuse
						zomVoice[i].stop();
						zomVoice[i].release();
						zomVoice[i] = null;
						zomVoice[i] = MediaPlayer.create(ctxt, recind);
						zomVoiceRecInd[i] = recind;
						zomVoiceState[i] = 1;	//resource prepared
						Log.e("SND","FROM NOT NULL and not NOTHING");
					}
					return i;
				}catch(Exception e){
					Log.e("get sound", "exception return");
					return -1;
				}
			}
		}
		Log.e("get sound", "return at end");
		return -1;
	}
	private void TriggAnimEx2(){
	}
	/**
	 * Smooth envelope over normalized time: half-cosine rise from 0 to 1 over [0, ts), 1 until te,
	 * half-cosine fall to 0 at 1.0. With ts 0.2 and te 0.7, t 0.1 gives 0.5 and t 0.85 gives 0.5.
	 */
	private float getCDWave(float time){
		float pi = 3.14159265358f;		
		float ts = 0.2f;
		float te = 0.7f;		
		float val;
		if(time < ts){
			val = 0.5f + sinf(-0.5 * pi + pi * 1.0 * time/ts ) * 0.5f;
		}else if(time < te){
			val = 1.0f;
		}else{
			val = 0.5f + sinf( 0.5 * pi + pi * 1.0 * (time-te)/(1.0-te) ) * 0.5f;
		}
		if(val<0.0f) val = 0.0f;
		else if(val>1.0f) val=1.0f;
		return val;
	}
	/**
	 * Same envelope with caller-chosen rise end ts and fall start te.
	 */
	private float getCDWaveSE(float time, float ts, float te){
		float pi = 3.14159265358f;
		float val;
		if(time < ts){
			val = 0.5f + sinf(-0.5 * pi + pi * 1.0 * time/ts ) * 0.5f;
		}else if(time < te){
			val = 1.0f;
		}else{
			val = 0.5f + sinf( 0.5 * pi + pi * 1.0 * (time-te)/(1.0-te) ) * 0.5f;
		}
		if(val<0.0f) val = 0.0f;
		else if(val>1.0f) val=1.0f;
		return val;
	}
	/**
	 * Rise-only form: half-cosine up to 1 at ts, then held at 1.
	 */
	private float getCDWaveS(float time, float ts){
		float pi = 3.14159265358f;	
		float val;
		if(time < ts){
			val = 0.5f + sinf(-0.5 * pi + pi * 1.0 * time/ts ) * 0.5f;
		}else{
			val = 1.0f;
		}
		if(val<0.0f) val = 0.0f;
		else if(val>1.0f) val=1.0f;
		return val;
	}
	/**
	 * Fall-only form: 1 until te, then half-cosine down to 0 at 1.0.
	 */
	private float getCDWaveE(float time, float te){
		float pi = 3.14159265358f;		
		float val;
		if(time < te){
			val = 1.0f;
		}else{
			val = 0.5f + sinf( 0.5 * pi + pi * 1.0 * (time-te)/(1.0-te) ) * 0.5f;
		}
		if(val<0.0f) val = 0.0f;
		else if(val>1.0f) val=1.0f;
		return val;
	}
	/**
	 * One animation step, called once per drawn frame in live mode. It reads native teeth, mouth
	 * and eye positions, eases gains and pose with dt-based factors, runs the idle and bite state
	 * machine, and sends expression, neck rotation, translation and gaze to native code.
	 */
	private void updateAnimation() {
		// Cleared each frame so a blood spawn is recorded only on frames where the holding state
		// adds one.
		recBloodAdded = false;
		RndGen.setSeed(Seed++);
		float draw_size = parent.screenHeight;

		float def_width = 320;
		// Reference frame: width 320, height 320 times the parent's height/width ratio; xoff
		// centres the width within the height.
		float def_height = (parent.screenHeight/parent.screenWidth) * def_width;

		float[] mgains = new float[8];
		int[] is = {5,6,7, 10,11, 13,14,15};
		for(int i=0;i<is.length;++i) mgains[i] = 0.0f;

		float uncnsExprgainMax = 0.1f;
		float unCnsNeckRotGainMax = 0.1f;

		long currtime = System.currentTimeMillis();
		long ltime = currtime - BaseTime;
		float time = (float)ltime / 1000.0f;

		// Seconds since the previous call; every momentToZero factor depends on it, so easing
		// speed does not change with frame rate.
		float dt = time - PrvTime;
		
		PrvTime = time;
		
		//offset according to draw buffer size
		float xoff = 0.5f*(def_height-def_width);
		float yoff = ExprOffY;

		float[] dtpos0 = new float[2];
		float[] dtpos1 = new float[2];
		float[] dtpos2 = new float[2];
		float[] mpos = new float[2];
		float[] ftmp = new float[6];
/////////////////DRAW TEETHS
		nativeGetDrawTeethPosition(ftmp);
		dtpos0[0] = ftmp[0];
		dtpos0[1] = ftmp[1];
		dtpos1[0] = ftmp[2];
		dtpos1[1] = ftmp[3];
		dtpos2[0] = ftmp[4];
		dtpos2[1] = ftmp[5];
		
///////////////MOUTH POSITION
		nativeGetMouthPosition(mpos);
		MouthX = mpos[0];
		MouthY = mpos[1];
    	// The first mouth position after onSurfaceCreated is kept as the anchor for blood spawn
    	// points.
    	if(!initialMouthGet){
    		initialMouthGet = true;
    		initialMouthPosition[0] = MouthX;
    		initialMouthPosition[1] = MouthY;
    		Log.e("initial",mpos[0] + ", " + mpos[1]);
    	}
		MouthX = ((ScrnY-xoff)* MouthX + xoff)/ScrnY;
		MouthY = ((ScrnY-yoff)* MouthY + yoff)/ScrnY;				
		
		
		float tou_x, tou_y;
		// Moves the touch into the same frame as the converted mouth and eye positions, with a
		// fixed 35-unit upward correction in y.
		tou_x = TouchX + 0.5f*(draw_size - def_width)/def_width;//touch pos correction
		tou_y = TouchY - 35.0f / def_height;//touch pos correction
		tou_x *= def_width/draw_size;
		tou_y *= def_height/draw_size;
		tou_x -= xoff/def_width;
		tou_y -= yoff/draw_size;
		
		//teeth pos correction
		float cwei = 0.65f;
		
		// Each mouth corner is 65% the centre teeth point and 35% a side point, mapped from -1..1
		// into 0.25..0.75 around 0.5.
		currLMouPos[0] = 0.5f + 0.25f * (dtpos0[0]*cwei+(1.0f-cwei)*dtpos1[0]);
		currLMouPos[1] = 0.5f + 0.25f * (dtpos0[1]*cwei+(1.0f-cwei)*dtpos1[1]);
		currRMouPos[0] = 0.5f + 0.25f * (dtpos0[0]*cwei+(1.0f-cwei)*dtpos2[0]);
		currRMouPos[1] = 0.5f + 0.25f * (dtpos0[1]*cwei+(1.0f-cwei)*dtpos2[1]);
		
		float mwx = currRMouPos[0]-currLMouPos[0];
		float mwy = currRMouPos[1]-currLMouPos[1];
		mouWidth = (float)Math.sqrt(mwx*mwx+mwy*mwy);
		
		
		// Fetched again and converted in place; mouthPos and eyeCenPos are what all touch
		// comparisons below use.
		nativeGetMouthPosition(mouthPos);
		
		convPosToTouchScreen2(mouthPos,xoff,yoff,def_width,def_height);
		
		nativeGetEyePositions( lEyePos, rEyePos);
		
		convPosToTouchScreen2(lEyePos,xoff,yoff,def_width,def_height);
		convPosToTouchScreen2(rEyePos,xoff,yoff,def_width,def_height);
		
		eyeCenPos[0] = 0.5f * (lEyePos[0] + rEyePos[0]);
		eyeCenPos[1] = 0.5f * (lEyePos[1] + rEyePos[1]);

		float pi = 3.141592f;
		float addRotX = 0.0f;
		float addRotY = 0.0f;
		float addRotZ = 0.0f;
		float[] setRot = new float[3];
		float addTraX = 0.0f;
		float addTraY = 0.0f;
		float addTraZ = 0.0f;
		float[] setTran = new float[3];

		float sx = 0.0f;

		int bsprev = biteState;
		boolean stchanged = false;

		float[] eyedir = new float[3];

		float rotzmo, trazmo;
		float maxrotz, maxtraz;

		eyedir[0] = 0.0f;
		eyedir[1] = 0.0f;


		RndGen.setSeed(Seed++);

		// Starts from the native gains so slots not set below keep native values.
		nativeGetExprGain(exprGain);

		float moment;
    
	    // When touched, the unconscious gains decay toward 0; when idle, they ease toward 0.1.
	    if(Touching){	//active touch
        	moment = momentToZeroForDurationWithCycleTime(1.0f, dt);
        	unCnsExprGain *= moment;
        	unCnsNeckRotGain *= moment;
        }else{//idling, gradually getting active
        	moment = momentToZeroForDurationWithCycleTime(1.0f, dt);
        	unCnsExprGain = unCnsExprGain*moment+(1.0f-moment)*uncnsExprgainMax;
        	unCnsNeckRotGain = unCnsNeckRotGain*moment+(1.0f-moment)*unCnsNeckRotGainMax;	
        }

/////////////////////////////////////////
		float stateduration;
		float stateprogress;
    // Time in the current bite state and its fraction of the state's planned duration.
    stateduration = time - biteStateChangedTime;
    stateprogress = stateduration / biteStateDuration;
	// animationState 0 is the normal interactive mode; 5 is handled after this block.
	if(animationState == 0){
		if(biteState == 0){	//normal state
			float rotx = 0.0f;
			float roty = 0.0f;
			float rotz = 0.0f;
		    if(Touching){	//active touch
	    		moment = momentToZeroForDurationWithCycleTime(1.0f, dt);
	    		// The head tilts toward the touch: the offset from the mouth times 30, with the x
	    		// offset driving rotation about y with opposite sign.
	    		rotx = (TouchY - mouthPos[1])*30.0f;
	    		roty = -(TouchX - mouthPos[0])*30.0f;
		        EyeDirWeight = EyeDirWeight*moment+(1.0f-moment)*1.0f;
		        float edx = (TouchX - eyeCenPos[0])*1.0f;
		        float edy = (TouchY - eyeCenPos[1])*1.0f;
		        EyeDirX = edx;
		        EyeDirY = edy;
				expr15 *= moment;
				expr16 *= moment;
				expr14 *= moment;
		    }else{
				// Time feeds the seed so idle randomness differs between runs and frames.
				Seed += (int)(time*1000.0f);
				RndGen.setSeed( Seed );
				
		    	moment = momentToZeroForDurationWithCycleTime(1.0f, dt);
		    	unCnsExprGain = unCnsExprGain*moment+(1.0f-moment)*uncnsExprgainMax;	
		    	unCnsNeckRotGain = unCnsNeckRotGain*moment+(1.0f-moment)*1.0f;

		    	EyeDirWeight *= moment;
		    	
				if(idleState0 == 0){	//eye open
					expr0 *= (1.0f - 0.1f);
					if(idleState3 == 1 && rot3right){
						// (nextInt & 0x3fff) < 255 fires with chance 255/16384, about 1.6% per
						// frame; only after an idle turn to the right.
						if( (RndGen.nextInt()&0x3fff) < 255 ){
							idleState0 = 1;
							idleState0Changed(1,time);					
						}
					}else if(time < 0.5f){
						idleState0 = 1;
						idleState0Changed(1,time);					
					}

				}else{//// eye close
					
					if(time-idleState0ChangedTime >= idleState0Duration){
						idleState0 = 0;
						idleState0Changed(0,time);
						expr0 = (float)(expr0 * 0.9);
					}else{		
						float stp0 = (time-idleState0ChangedTime)/idleState0Duration;
						float curp0 = expr0;
						float nextp0 = getCDWaveS(stp0,0.350f+0.3f*i0_f_rand_array[15]);
						// Low-pass toward the target: 10% of it per frame, with the target scaled
						// by 0.5 to 1.0 from the episode's randoms.
						expr0 = (1.0f-0.1f)*curp0+0.1f*nextp0*(0.5f+0.5f*i0_f_rand_array[2]);
						
						if(idleState0AtStart){//initial
							float locm = 1.0f*moment;
							expr15 = expr15*locm+(1.0f-locm)*(0.14f+0.15f*i0_f_rand_array[17]);
						}else{
							if(idleState14 == 0){
								expr14 *= moment;
								expr15 *= moment;
								expr16 *= moment;
							}
						}
					}
				}
				
				if(idleState3 == 0){
					expr3 *= moment;
					EyeDirWeight *= moment;
					// Starts an idle head turn with chance 511/65536, about 0.8% per frame.
					if( (RndGen.nextInt()&0xffff) < 511 ){
						idleState3 = 1;
						idleState3Changed(1,time);					
					}
				}else{
					if(time-idleState3ChangedTime >= idleState3Duration){
						idleState3 = 0;
						idleState3Changed(0,time);
						expr3 *= moment;
					}else{
						float stp3 = (time-idleState3ChangedTime)/idleState3Duration;
						expr3 = 0.9f*expr3 + 0.1f*getCDWaveSE(stp3,0.15f,0.75f)*(0.4f+0.4f*i3_f_rand_array[2]);
																		
						// 70% of turn episodes go right, the rest left, with matching signs on z
						// and y.
						if(i3_f_rand_array[3] < 0.7f){
							rot3right = true;
							rotz = (5.0f+5.0f*i3_f_rand_array[4])*getCDWaveSE(stp3,0.20f,0.85f);
							roty = (7.0f+9.0f*i3_f_rand_array[5])*getCDWaveSE(stp3,0.15f,0.75f);
						}else{
							rot3right = false;
							rotz = -(5.0f+5.0f*i3_f_rand_array[4])*getCDWaveSE(stp3,0.20f,0.85f);
							roty = -(7.0f+9.0f*i3_f_rand_array[5])*getCDWaveSE(stp3,0.15f,0.75f);
						}
						rotx = -(0.0f+7.0f*i3_f_rand_array[6])*getCDWaveSE(stp3,0.15f,0.75f);

				        EyeDirWeight = EyeDirWeight*moment+(1.0f-moment)*1.0f;
				        float ExprEyeMoX = 0.04f;
				        float ExprEyeMoY = 0.04f;
				        // Gaze follows the idle turn: roty 10 gives EyeDirX 0.4.
				        float edx = roty * ExprEyeMoX;
				        float edy = -rotx * ExprEyeMoY;
				        EyeDirX = edx;
				        EyeDirY = edy;

					}
				}
				
				if( idleState14 == 0 ){
					Seed += (int)(time*1000.0f);
					RndGen.setSeed( Seed );
					if( idleState0 == 0 ){
						expr14 *= moment;
						expr15 *= moment;
						expr16 *= moment;
					}
					if(idleState0 == 1){
						// A mouth-expression episode starts with 255/16384, about 1.6% per frame,
						// while the eyes are closed, and 255/65536, about 0.4%, while open.
						if( (RndGen.nextInt()&0x3fff) < 255 ){
							idleState14 = 1;
							idleState14Changed(1,time);					
						}	
					}else{
						if( (RndGen.nextInt()&0xffff) < 255 ){
							idleState14 = 1;
							idleState14Changed(1,time);					
						}
					}
				}else{
					if(time-idleState14ChangedTime >= idleState14Duration){
						idleState14 = 0;
						idleState14Changed(0,time);
					}else{
						float stp14 = (time-idleState14ChangedTime)/idleState14Duration;
						if(i14_f_rand_array[0] < 0.3){
							expr13 = (0.3f+0.5f*i14_f_rand_array[1])*getCDWaveS(stp14,0.3f+0.5f*i14_f_rand_array[2]);
						}else if(i14_f_rand_array[0] < 0.7){
							expr14 = (0.2f+0.3f*i14_f_rand_array[1])*getCDWaveS(stp14,0.3f+0.5f*i14_f_rand_array[2]);
						}else{
							expr14 = (0.2f+0.3f*i14_f_rand_array[1])*getCDWaveS(stp14,0.3f+0.5f*i14_f_rand_array[2]);
						}
					}
				}
				
			}
			
			/////HEAD ROTATION		
			moment = momentToZeroForDurationWithCycleTime(1.0f, dt);
			// Exponential smoothing toward this frame's target rotation; with factor m, the new
			// value is m*current + (1-m)*target.
			currRot[0] = currRot[0]*moment + (1.0f - moment)*rotx;
			currRot[1] = currRot[1]*moment + (1.0f - moment)*roty;
			currRot[2] = currRot[2]*moment + (1.0f - moment)*rotz;

			// Fixed per-frame decay of 5% for the remaining gains, independent of dt.
			moment = 0.95f;
			
			expr11 *= moment;
			expr12 *= moment;
			expr12p *= moment;
			expr13 *= moment;
			expr14 *= moment;
			expr2 *= moment;
		}else{
			float trax, tray;
			// Rising bite: the head moves toward the touch and turns toward the bite side while
			// mouth expressions build.
			if(biteState == 1){//touch in rising
				float st,tst,tet,et;
				float rotamp;
				
				moment = momentToZeroForDurationWithCycleTime(biteStateDuration, dt);

				if(Touching){	//active touch
					if(f_rand_array[5] < 0.3){
						expr16 = 0.8f*expr16+0.1f*getCDWaveS(stateprogress,0.5f);
						expr14 = 0.8f*expr14+0.2f*getCDWaveSE(stateprogress,0.15f,0.75f);
					}else if(f_rand_array[5] < 0.7){
						expr16 = 0.8f*expr16+0.1f*getCDWaveS(stateprogress,0.5f);
						expr14 = 0.8f*expr14+0.2f*getCDWaveSE(stateprogress,0.15f,0.75f);
					}else{
						expr15 = 0.8f*expr15+0.1f*getCDWaveS(stateprogress,0.5f);
						expr14 = 0.8f*expr14+0.2f*getCDWaveSE(stateprogress,0.15f,0.75f);
					}
					if(f_rand_array[6] < 0.5){
						followPattern = 0;
						float locm = 0.8f;
						expr2 = locm * expr2 + (1.0f-locm) * 1.0f * getCDWaveS(stateprogress,0.1f);
					}else{
						followPattern = 1;
						float locm = 0.8f;
						expr11 = locm * expr11 + (1.0f-locm) * 1.0f * getCDWaveS(stateprogress,0.05f);
					}
				}else{
					float mom01 = 0.9f + 0.09f * f_rand_array[11];
					expr14 *= mom01;
					expr15 *= mom01;
					expr16 *= mom01;
					expr2 *= mom01;
				}
				
				expr3 *= 0.9f;
				
				// Forced to 0 here, overriding the random value drawn in biteStateChanged, so the
				// branch below runs.
				biteFollowType = 0;
				if(biteFollowType == 0){//close eye follow type
					
					nativeSetBothEyeClose(-1.50f);	//full open
					
					// Timing points in progress units (fractions of biteStateDuration) drawn from
					// the episode's randoms.
					st = 0.01f + 0.04f*f_rand_array[0];
					tst = 0.15f + st + 0.13f*f_rand_array[1];
					tet = 0.20f + tst + 0.15f*f_rand_array[2];
					et = 0.30f + tet + 0.20f*f_rand_array[3];
					
					// Factor 1 holds translation until progress passes tst; after that it eases
					// toward the touch.
					if(stateprogress <= tst){
						moment = 1.0f;
					}
					else{
						moment = momentToZeroForDurationWithCycleTime(biteStateDuration-tet, dt);
					}
					trax = TouchX - mouthPos[0];
					tray = TouchY - mouthPos[1];
					// Translation aims at 85% of the offset from mouth to touch.
					trax *= 0.85;
					tray *= 0.85;
					
					currTran[0] = currTran[0]*moment + (1.0f - moment)*trax;
					currTran[1] = currTran[1]*moment + (1.0f - moment)*tray;
					
					st = 0.10f + 0.10f*f_rand_array[9];
					et = 0.7f + 0.25f*f_rand_array[10];
					if(biteDirIsRight){
						// Amplitude is the remaining distance from the current z rotation to a 15
						// to 35 target, clamped at 0 so the head never turns back; target 25 with
						// currRot[2] 10 adds up to 15.
						rotamp = 15.0f + 20.0f*f_rand_array[11];
						rotamp -= currRot[2];
						if(rotamp<0.0f) rotamp = 0.0f;
					}else{
						rotamp = -(15.0f + 20.0f*f_rand_array[11]);
						rotamp -= currRot[2];
						if(rotamp>0.0f) rotamp = 0.0f;
					}
					// Additions are rebuilt each frame and not accumulated into currRot until the
					// state changes.
					addRotZ += getSlope(2/*type*/,stateprogress,st,et)*rotamp;
				
					st = 0.3f + 0.2f*f_rand_array[20];
					et = 0.85f + 0.10f*f_rand_array[21];
					if(biteDirIsRight){
						rotamp = 5.0f + 5.0f*f_rand_array[11];
						rotamp -= currRot[1];
						if(rotamp<0.0f) rotamp = 0.0f;
					}else{
						rotamp = -(5.0f + 5.0f*f_rand_array[11]);
						rotamp -= currRot[1];
						if(rotamp>0.0f) rotamp = 0.0f;
					}
					addRotY += getSlope(2/*type*/,stateprogress,st,et)*rotamp;
					
					st = 0.2f + 0.2f*f_rand_array[14];
					et = 0.15f + st + 0.15f*f_rand_array[15];
					
					// Forward push of 0.04 to 0.11 less the current z translation, eased in with a
					// square-root ramp.
					rotamp = (0.04f+0.07f*f_rand_array[16]);
					rotamp -= currTran[2];
					if(rotamp<0.0f) rotamp = 0.0f;

					addTraZ += getSlope(3/*type*/,stateprogress,st,et)*rotamp;
					
				}else if( biteFollowType == 1){
					
				}else if( biteFollowType == 2){
					
				}else if( biteFollowType == 3){
					
				}else if( biteFollowType == 4){
					
				}else if( biteFollowType == 5){
					
				}
							
			}else if(biteState == 2){//touch in holding
	     		// Holding bite: expressions jitter, the head rocks, short catch episodes add a
	     		// bigger nod, and a blood drop spawns every frame.
	     		float c0stateduration = (time-catchState0ChangedTime);
	     		float c0stateprogress = (c0stateduration /catchState0Duration);
				
				moment = momentToZeroForDurationWithCycleTime(0.500f, dt);
				float m00 = 0.95f;	//dashpot
				
				if(f_rand_array[6] < 0.5f){
					expr15 = expr15*m00 + (1.0f-m00)*(0.05f+f_rand_array[7]*0.1f+0.25f*RndGen.nextFloat());
					expr16 = expr16*m00 + (1.0f-m00)*(0.05f+f_rand_array[8]*0.05f+0.25f*RndGen.nextFloat());
					if(RndGen.nextFloat() < 0.1){
						expr15 *= (1.0f*m00);
						expr16 *= (1.0f*m00);
					}
				}else{
					expr14 = expr14*m00 + (1.0f-m00)*(0.55f+f_rand_array[8]*0.15f+0.25f*RndGen.nextFloat());
					expr15 *= m00;
					expr16 *= m00;
				}
				if(followPattern == 0){
					float locm = 0.8f;
					expr2 = expr2*locm + (1.0f-locm)*(0.7f+f_rand_array[9]*0.15f+0.15f*RndGen.nextFloat());
					expr11 *= m00;
				}else{
					float locm = 0.8f;
					expr2 *= m00;
					expr11 = expr11*locm + (1.0f-locm)*(0.7f+f_rand_array[9]*0.15f+0.15f*RndGen.nextFloat());
				}

				trax = TouchX - mouthPos[0];
				tray = TouchY - mouthPos[1];
				trax *= 0.85;
				tray *= 0.85;
				
				currTran[0] = currTran[0]*moment + (1.0f - moment)*trax;
				currTran[1] = currTran[1]*moment + (1.0f - moment)*tray;
		
				// Rocking at 0.4 to 0.7 Hz with amplitude 0.7 to 1.4, phase from the episode's
				// randoms.
				float rotfreq = 2.0f*pi*(0.4f+0.3f*f_rand_array[0]);
				float rotphase = 2.0f*pi*f_rand_array[1];
				float rotamp = (1.0f+1.0f*f_rand_array[2])*0.7f;

				float rotval1 = sinf( rotfreq*time + rotphase )*rotamp;
						
				addRotX += rotval1;
				float mdistx,mdisty;
				mdistx = currLMouPos[0]-currRMouPos[0];
				mdisty = currLMouPos[1]-currRMouPos[1];
				float mdist = sqrtf(mdistx*mdistx + mdisty*mdisty)*0.5f;
						
				float adrx = addRotX;
				// During a catch the nod follows a peak envelope with random sign and is applied
				// with 1.5 gain minus 0.5.
				if(catchState0 == 1){
					float st = 0.1f+0.1f*c0_f_rand_array[0];
					float et = 0.9f-0.1f*c0_f_rand_array[1];
					float tst = 0.4f+0.1f*c0_f_rand_array[2];
					float tet = 0.5f+0.1f*c0_f_rand_array[3];
					float addrotx0 = getPeak(2/*type*/,c0stateprogress,st,tst,tet,et)*(-1.0f+2.0f*c0_f_rand_array[4]);
					addRotX += addrotx0 * 1.5 - 0.5;	//overshoots
					adrx = 0.5f+0.5f*adrx + 0.5f*addrotx0;
				}

				expr12 = adrx;	//mouth opening follows the head rotation
				if(expr12 < 0.0f){expr12 = 0.0f;}
				else if(expr12 > 1.0f){expr12 = 1.0f;}

				// expr12p holds last frame's mouth opening, set after the state machine, so divp
				// and expr12div are the previous and current per-frame changes.
				float divp = expr12div;
				expr12div = expr12 - expr12p;
				
				//voice when the mouth starts opening again
				if(divp <= 0.0f && expr12div > 0.0f){
    				playVoice(0);
				}

				if(catchState0 == 0){
					// A catch starts on average once per 2 s and ends after catchState0Duration,
					// 0.4 to 1.2 s.
					float probability = probabilityOnceForDurationWithCycleTime(2.00f, dt);
					if(probability > RndGen.nextFloat()){
						catchState0 = 1;
						catchState0Changed(1,time, eyeCenPos, mouthPos);
					}
				}else if(catchState0 == 1 && c0stateduration >= catchState0Duration){
					catchState0 = 0;
					catchState0Changed(0,time, eyeCenPos, mouthPos);
				}
								
				Seed += (int)(sx*1134.0);
				RndGen.setSeed( Seed );
				if(catchState0 != 1){
					probabilityOnceForDurationWithCycleTime(0.1f, dt);
				}
					
				//add blood texture
				Seed += (int)(sx*9324.0);
				RndGen.setSeed( Seed );
				
				Seed += (int)(sx*7651.0);
				RndGen.setSeed( Seed );
				float lrthres;
				// A draw above lrthres puts the drop on the left side: 25% when biting to the
				// right, 75% otherwise.
				if ( biteDirIsRight ) lrthres =0.75f;
				else lrthres =0.25f;

				float sxrange = 0.58f;
				float hmxrange = 0.9f;
				float syrange = 0.003f;
				float sy;
				
				if(RndGen.nextFloat() > lrthres){
					// Left-side drops land 0.32 to 0.9 half-mouth-widths left of the anchor, and y
					// at most 0.003 below it.
					sx = initialMouthPosition[0]-hmxrange*mdist+RndGen.nextFloat()*sxrange*mdist;
					Seed += (int)(sx*1234.0);
					RndGen.setSeed( Seed );

					sy = initialMouthPosition[1]+RndGen.nextFloat()*syrange;
					Seed += (int)(sx*5678.0);
					RndGen.setSeed( Seed );
				}else{
					sx = initialMouthPosition[0]+hmxrange*mdist-RndGen.nextFloat()*sxrange*mdist;
					Seed += (int)(1234f*sx);
					RndGen.setSeed( Seed );

					sy = initialMouthPosition[1]+RndGen.nextFloat()*syrange;
					Seed += (int)(5678f*sx);
					RndGen.setSeed( Seed );
				}
				
				float coran = 0.0f;
				float vx = coran*(-1.0f+2.0f*RndGen.nextFloat());
				float vy = coran*(-1.0f+2.0f*RndGen.nextFloat());
				
				Seed += (int)(sx*1717.0);
				RndGen.setSeed( Seed );
				
				// Drop scale 0.005 to 0.012; both velocity components are zero since coran is 0.
				float scale = 0.005f + 0.007f*RndGen.nextFloat();
				
				Seed += (int)(sx*1719.0);
				RndGen.setSeed( Seed );

				Seed += 129;
				RndGen.setSeed( Seed );

				float vlimit;
				
				// 80% of drops get a speed limit of 1 to 21, the rest 2 to 72.
				if(0.8 > RndGen.nextFloat()){
					Seed += 129;
					RndGen.setSeed( Seed );
					
					vlimit = 1.0f+20.0f*RndGen.nextFloat();
				}else{
					Seed += 111;
					RndGen.setSeed( Seed );
					
					vlimit = 2.0f+70.0f*RndGen.nextFloat();
				}
				
				// Also kept in recBlood* so videoRecordProc stores it and synthesis respawns the
				// same drop.
				recBloodAdded = true;
				recBloodScale = scale;
				recBloodSx = sx;
				recBloodSy = sy;
				recBloodVx = vx;
				recBloodVy = vy;
				recBloodVLimit = vlimit;
				nativeAddBlood(0, (int)(1000.0f*scale), (int)(1000.0f*sx), (int)(1000.0f*sy), (int)(1000.0f*vx), (int)(1000.0f*vy), (int)(1000.0f*vlimit), (int)(1000.0f*time));
				
			}else if(biteState == 3){
				// States 3 and 4 let the head return to rest and fade the mouth expressions before
				// going back to 0.
				moment = momentToZeroForDurationWithCycleTime(biteStateDuration, dt);
				for(int i=0;i<3;++i){
					currRot[i] *= moment;
					currTran[i] *= moment;
				}

				moment = 0.95f;
				expr12 *= moment;
				expr12p *= moment;
				expr13 *= moment;
				expr14 *= moment;
				expr15 *= moment;
				expr16 *= moment;
				expr11 *= moment;
			}else if(biteState == 4){
				moment = momentToZeroForDurationWithCycleTime(biteStateDuration, dt);
				
				for(int i=0;i<3;++i){
					currRot[i] *= moment;
					currTran[i] *= moment;
				}

				moment = 0.95f;
				expr12 *= moment;
				expr12p *= moment;
				expr13 *= moment;
				expr14 *= moment;
				expr15 *= moment;
				expr16 *= moment;
				expr11 *= moment;
			
			}
		}

		//bite state transitions
		if(Touching){
			if(biteState != 2){
		        EyeDirWeight = EyeDirWeight*moment+(1.0f-moment)*1.0f;
		        float edx = (TouchX - eyeCenPos[0])*1.0f;
		        float edy = (TouchY - eyeCenPos[1])*1.0f;
		        EyeDirX = edx;
		        EyeDirY = edy;
			}
			RndGen.setSeed( ++Seed );
			Seed += RndGen.nextInt()&0xff;
			if(inBiteArea(TouchX, TouchY, eyeCenPos, mouthPos)){
				if(biteState == 0){
					stchanged = true;
					biteState = 1;
					biteStateChanged(1, time, eyeCenPos, mouthPos);
					Seed += RndGen.nextInt();
				}else if(biteState == 1){
					if(stateduration >= biteStateDuration){
						stchanged = true;
						biteState = 2;
						biteStateChanged(2, time, eyeCenPos, mouthPos);
						playVoice(1);
					}
				}else if(biteState == 2){
					if(stateduration >= biteStateDuration){
						stchanged = true;
						biteState = 3;
						biteStateChanged(3, time, eyeCenPos, mouthPos);
					}
				}else if(biteState == 3){
					if(stateduration >= biteStateDuration){
						stchanged = true;
						biteState = 0;
						biteStateChanged(0, time, eyeCenPos, mouthPos);
					}else{
						stchanged = true;
						biteState = 1;
						biteStateChanged(1, time, eyeCenPos, mouthPos);
					}
				}else if(biteState == 4){
					if(stateduration >= biteStateDuration){
						stchanged = true;
						biteState = 0;
						biteStateChanged(0, time, eyeCenPos, mouthPos);
					}else{
						stchanged = true;
						biteState = 1;
						biteStateChanged(1, time, eyeCenPos, mouthPos);
					}
				}
			}else if(biteState == 2){
				stchanged = true;
				biteState = 3;
				biteStateChanged(3, time, eyeCenPos, mouthPos);
			}else if(biteState == 1){
				if(stateduration >= biteStateDuration){
					stchanged = true;
					biteState = 4;
					biteStateChanged(4, time, eyeCenPos, mouthPos);
				}
			}else if(biteState == 3){
				stateduration = time - biteStateChangedTime;
				if(stateduration >= biteStateDuration){
					stchanged = true;
					biteState = 0;
					biteStateChanged(0, time, eyeCenPos, mouthPos);
				}
			}else if(biteState == 4){
				stateduration = time - biteStateChangedTime;
				if(stateduration >= biteStateDuration){
					stchanged = true;
					biteState = 0;
					biteStateChanged(0, time, eyeCenPos, mouthPos);
				}
			}
		}else if(biteState == 2){
			stchanged = true;
			biteState = 3;
			biteStateChanged(3, time, eyeCenPos, mouthPos);
		}else if(biteState == 1){
			if(stateduration >= biteStateDuration){
				stchanged = true;
				biteState = 4;
				biteStateChanged(4, time, eyeCenPos, mouthPos);
			}
		}else if(biteState == 3){
			stateduration = time - biteStateChangedTime;
			if(stateduration >= biteStateDuration){
				stchanged = true;
				biteState = 0;
				biteStateChanged(0, time, eyeCenPos, mouthPos);
			}
		}else if(biteState == 4){
			stateduration = time - biteStateChangedTime;
			if(stateduration >= biteStateDuration){
				stchanged = true;
				biteState = 0;
				biteStateChanged(0, time, eyeCenPos, mouthPos);
			}
		}
	}else if(animationState == 5){//when shake
		// Shake mode fixes slot 17 at 0.5, zeroes the unconscious gains and sets eye closure to 0.
		exprGain[17] = 0.50f;
		unCnsExprGain = 0.0f;//reduce influence from weak affection
		unCnsNeckRotGain = 0.0f;
		nativeSetBothEyeClose(0.0f);
	}
	
	// Only these slots are overwritten; expr12 goes to slot 10 and expr11 to slot 11.
	exprGain[0] = expr0;
	exprGain[1] = expr1;
	exprGain[2] = expr2;
	exprGain[3] = expr3;
	exprGain[10] = expr12;
	exprGain[11] = expr11;
	exprGain[13] = expr13;
	exprGain[14] = expr14;
	exprGain[15] = expr15;
	exprGain[16] = expr16;		

	expr12p = expr12;
 	
	// Pose sent this frame: smoothed base plus this frame's additions.
	setRot[0] = currRot[0] + addRotX;
	setRot[1] = currRot[1] + addRotY;
	setRot[2] = currRot[2] + addRotZ;
	// Rotation past ±20 is pulled back 1% per frame, not clipped: 30 becomes 29.9. It acts on
	// currRot after setRot is built, so it shows next frame.
	maxrotz = 20.0f;
	rotzmo = 0.99f;
	if(currRot[2] < -maxrotz) {
		currRot[2] = currRot[2]*rotzmo + (1.0f-rotzmo)*-maxrotz;
	}
	if(currRot[2] >  maxrotz) {
		currRot[2] = currRot[2]*rotzmo + (1.0f-rotzmo)*maxrotz;
	}
	setTran[0] = currTran[0] + addTraX;
	setTran[1] = currTran[1] + addTraY;
	setTran[2] = currTran[2] + addTraZ;
	maxtraz = 0.11f;
	trazmo = 0.99f;
	if(currTran[2] > maxtraz){
		currTran[2] = currTran[2]*trazmo + (1.0f-trazmo)*maxtraz;
	}
	
	// Fixed 0.10 gains are sent every frame.
	nativeSetUnCnsExpGain(0.10f);
	nativeSetUnCnsNeckRotGain(0.10f);
	nativeSetExprGain(exprGain);
	nativeSetNeckRot(setRot);
	nativeSetNeckTransl(setTran);
	
	for(int i=0;i<3;++i){
		prevRot[i] = currRot[i];
		prevTran[i] = currTran[i];
	}
	// When leaving state 1, the additions are folded into the base pose, so the next state starts
	// where the head is and does not jump back.
	if(stchanged){
		if(bsprev == 1){
			for(int i=0;i<3;++i){
				currRot[i] = setRot[i];
				currTran[i] = setTran[i];
			}
		}
	}

	// Gaze scaled by 0.2 and 0.15; videoRecordProc stores the same scaling.
	eyedir[0] = EyeDirX*0.2f;
	eyedir[1] = EyeDirY*0.15f;
	float eyedirweight = EyeDirWeight;
	eyedir[2] = eyedirweight;
	
	nativeImposePupilPos(eyedir);
	}
    
    /**
     * Plays voiceId[index] in a free slot; returns false when no slot or player is available.
     * Starts are logged only while Recording, so the video mix matches.
     */
    private boolean playVoice(int index){
    	int recind = voiceId[index];
    	int aind = getSoundAvailableIndex(recind);
    	if(aind >= 0 && aind < 4){
        	if(zomVoice[aind] != null){
        		zomVoice[aind].start();
        		zomVoiceState[aind] = 2;//running
        		if(videoState == VideoStateRecording){
        			recordSoundStart(zomVoiceRecInd[aind],aind);
        		}
        		return true;
        	}else{
        		return false;
        	}
    	}else{
    		return false;
    	}
    }

    /**
     * Bite region around the mouth with radius 1.5 times the eye-centre-to-mouth distance. Touches
     * within about 65.6 degrees of vertical need |dy| under radius/sqrt(1+2.2²), about
     * 0.414*radius; flatter ones need distance under radius. Radius 0.3 gives a band of 0.124.
     */
    private boolean inBiteArea(float tx, float ty, float[] ecpos, float[] mpos){
    	float scalefactor = 1.5f;
    	float abstanthres = 2.2f;
    	float mx = mpos[0];
    	float my = mpos[1];
    	float scdx,scdy,scale,radius,abscosthres,adythres;
    	float dx,dy,adx,ady,abstan;
    	
    	scdx = ecpos[0] - mpos[0];
    	scdy = ecpos[1] - mpos[1];
    	scale = (float)Math.sqrt(scdx*scdx + scdy*scdy);
    	radius = scale * scalefactor;
    	
    	abscosthres = (1.0f/(float)Math.sqrt(1.0f+abstanthres*abstanthres));
    	adythres = radius * abscosthres;
    	dx = tx - mx;
    	dy = ty - my;
    	adx = Math.abs(dx);
    	ady = Math.abs(dy);
    	// Touches level with the mouth skip the ratio and only check horizontal distance.
    	if(ady < 0.001){
    		return adx < radius;
    	}
    	abstan = adx / ady;
    	boolean flatarea = (abstan < abstanthres);
    	if( flatarea ){
    		return ( ady < adythres );
    	}else{
    		float dist = sqrtf( dx * dx + dy * dy);
    		return (dist < radius);
    	}
    }
    
    /**
     * Stores the change time, redraws the 64 per-episode randoms, and sets the new state's
     * duration: state 1 0.45 to 0.6 s or 0.5 to 1.25 s, state 2 5 to 10 s, states 3 and 4 1 to 1.5
     * s; state 0 keeps the old duration.
     */
    private void biteStateChanged(int state, float tim, float[] eye_center_pos, float[] mou_pos){
    	RndGen.setSeed( Seed += RndGen.nextInt() );
    	
    	biteStateChangedTime = tim;
    	for(int i=0;i<64;++i){
    		f_rand_array[i] = RndGen.nextFloat();
    	}


    	if(state == 1){
    		if(RndGen.nextFloat() > 0.5f){
    			biteStateDuration = 0.45f + 0.15f * RndGen.nextFloat();
    		}else{
    			biteStateDuration = 0.5f + 0.75f * RndGen.nextFloat();
    		}
    		biteFollowType = RndGen.nextInt();
    		biteFollowType &= 7;
    		// The bite side follows whether the touch is right or left of the mouth.
    		if( TouchX >= mou_pos[0]){
    			biteDirIsRight = true;
    		}else{
    			biteDirIsRight = false;
    		}
    	}else if(state == 3){
    		biteStateDuration = 1.0f
    				+ 0.5f * RndGen.nextFloat();
    		catchState0 = 0;
    	}else if(state == 2){
    		biteStateDuration = 5.0f
    				+ 5.0f * RndGen.nextFloat();
    		biteStateCatchStageStart = tim;
    		biteStateCatchCurrentStage = 0;
    		for(int i=0;i<biteStateCatchStageNum;++i){
    			biteStateCatchStageDurations[i] = 0.4f + 1.5f * RndGen.nextFloat();//0.4 - 1.9
    		}		
    	}else if(state == 0){
    		catchState0 = 0;
    	}else if(state == 4){
	    		biteStateDuration = 1.0f
	    				+ 0.5f * RndGen.nextFloat();
	    		catchState0 = 0;

    	}
    }
    
    private void convPosToTouchScreen(float[] pt2d, float xoff, float yoff, float dfw, float dfh){
		pt2d[0] = ((dfh-xoff)* pt2d[0] + xoff - 0.5f*(dfh-dfw))/dfw;
		pt2d[1] = ((dfh-yoff)* pt2d[1] + yoff )/dfh;
    }
    /**
     * x is shifted by xoff in def_height units and stretched by def_height/def_width; dfh/dfh is
     * 1, so y is only shifted by yoff.
     */
    private void convPosToTouchScreen2(float[] pt2d, float xoff, float yoff, float dfw, float dfh){
		pt2d[0] = (pt2d[0] - xoff/dfh)* dfh/dfw;
		pt2d[1] = (pt2d[1] - yoff/dfh)* dfh/dfh;
    }
    /**
     * Per-frame chance that averages one event per duration: 2.0 s at dt 1/60 gives about 0.0083.
     */
    private float probabilityOnceForDurationWithCycleTime(float duration, float cycle){
    	return cycle/duration;
    }
    /**
     * exp(ln 0.001 / n): multiplying by this n times leaves 0.001; n 300 gives about 0.9772.
     */
    private float momentToZeroForSpecifiedIteration(int n){
		if(logDefZero == 1.0){
			logDefZero = (float)Math.log(DEF_ZERO);
		}
		float lnm = logDefZero / (float)n;//momentum reduction
		return (float)Math.exp(lnm);
    }
    /**
     * Per-frame decay that leaves 0.001 after five times the frames in duration, so about a
     * quarter after duration itself. 1 s at dt 1/60 gives n 60 and factor 0.9772; 60 frames leave
     * 0.25. A near-zero dt gives nearly 1.
     */
    private float momentToZeroForDurationWithCycleTime(float duration, float cycletime){
		float m;
		if(cycletime < 0.000001f){
			m = 0.9999999f;
		}else{
			int n = (int)(duration/cycletime + 0.5);//iteration
			if(n <= 0) n = 1;
			m = momentToZeroForSpecifiedIteration(n*5);
		}
		return m;
    }
    
	/**
	 * Redraws the catch randoms; a start picks 0.4 to 1.2 s, and an end keeps the old duration.
	 */
	private void catchState0Changed(int state, float tim, float[] eye_center_pos, float[] mou_pos){
    	RndGen.setSeed( Seed += RndGen.nextInt() );
    	
    	catchState0ChangedTime = tim;
    	for(int i=0;i<64;++i){
    		c0_f_rand_array[i] = RndGen.nextFloat();
    	}
    
    	if(state == 0){
    		
    	}else if(state == 1){
    		catchState0Duration = 0.4f+0.8f*RndGen.nextFloat();//0.4 to 1.2
    	}else{
    		
    	}
    }
    
	/**
	 * Redraws the eye episode's randoms and picks its duration: 5 to 9 s when time is under 1 s;
	 * otherwise by the low byte of nextInt, 25% 5 to 9 s, 25% 1 to 1.5 s, 50% 2 to 4 s.
	 */
	private void idleState0Changed(int state, float tim){
    	RndGen.setSeed( Seed++ );
    	idleState0ChangedTime = tim;
    	for(int i=0;i<64;++i){
    		i0_f_rand_array[i] = RndGen.nextFloat();
    	}
    	if(tim < 1.0f){//first time
    		idleState0AtStart = true;
    		idleState0Duration = RndGen.nextFloat() * 4.0f + 5.0f;//5 - 9sec
    	}else{
    		idleState0AtStart = false;
    		int rnd = RndGen.nextInt();
    		rnd &= 0xff;
    		if(rnd < 64){
    			idleState0Duration = RndGen.nextFloat() * 4.0f + 5.0f;
    		}else if(rnd < 128){
    			idleState0Duration = 0.50f*RndGen.nextFloat()+1.0f;
    		}else{
    			idleState0Duration = 2.0f*RndGen.nextFloat()+2.0f;//2 to 4
    		}
    	}
    }
	
	/**
	 * Same duration mix as idleState0Changed without the first-time case; idleState3Changed and
	 * idleState14Changed below work the same way.
	 */
	private void idleState1Changed(int state, float tim){
    	RndGen.setSeed( Seed++ );
    	idleState1ChangedTime = tim;
    	for(int i=0;i<64;++i){
    		i1_f_rand_array[i] = RndGen.nextFloat();
    	}
    	int rnd = RndGen.nextInt();
    	rnd &= 0xff;
    	if(rnd < 64){
    		idleState1Duration = 5.0f+4.0f*RndGen.nextFloat();//5 to 9
    	}else if(rnd < 128){
    		idleState1Duration = 1.0f+0.5f*RndGen.nextFloat();//1 to 1.5
    	}else{
    		idleState1Duration = 2.0f*RndGen.nextFloat()+2.0f;//2 to 4
    	}
    }
	private void idleState2Changed(int state, float tim){
    	RndGen.setSeed( Seed++ );
    	idleState2ChangedTime = tim;
    	for(int i=0;i<64;++i){
    		i2_f_rand_array[i] = RndGen.nextFloat();
    	}
    	int rnd = RndGen.nextInt();
    	rnd &= 0xff;
    	if(rnd < 64){
    		idleState2Duration = 5.0f+4.0f*RndGen.nextFloat();//5 to 9
    	}else if(rnd < 128){
    		idleState2Duration = 1.0f+0.5f*RndGen.nextFloat();//1 to 1.5
    	}else{
    		idleState2Duration = 2.0f*RndGen.nextFloat()+2.0f;//2 to 4
    	}
    }
	private void idleState3Changed(int state, float tim){
    	RndGen.setSeed( Seed++ );
    	idleState3ChangedTime = tim;
    	for(int i=0;i<64;++i){
    		i3_f_rand_array[i] = RndGen.nextFloat();
    	}
    	int rnd = RndGen.nextInt();
    	rnd &= 0xff;
    	if(rnd < 64){
    		idleState3Duration = 5.0f+4.0f*RndGen.nextFloat();//5 to 9
    	}else if(rnd < 128){
    		idleState3Duration = 1.0f+0.5f*RndGen.nextFloat();//1 to 1.5
    	}else{
    		idleState3Duration = 2.0f*RndGen.nextFloat()+2.0f;//2 to 4
    	}
    }
	private void idleState14Changed(int state, float tim){
    	RndGen.setSeed( Seed++ );
    	idleState14ChangedTime = tim;
    	for(int i=0;i<64;++i){
    		i14_f_rand_array[i] = RndGen.nextFloat();
    	}
    	int rnd = RndGen.nextInt();
    	rnd &= 0xff;
    	if(rnd < 64){
    		idleState14Duration = 5.0f+4.0f*RndGen.nextFloat();//5 to 9
    	}else if(rnd < 128){
    		idleState14Duration = 1.0f+0.5f*RndGen.nextFloat();//1 to 1.5
    	}else{
    		idleState14Duration = 2.0f*RndGen.nextFloat()+2.0f;//2 to 4
    	}
    }
	private void idleState15Changed(int state, float tim){
    	RndGen.setSeed( Seed++ );
    	idleState15ChangedTime = tim;
    	for(int i=0;i<64;++i){
    		i15_f_rand_array[i] = RndGen.nextFloat();
    	}
    	int rnd = RndGen.nextInt();
    	rnd &= 0xff;
    	if(rnd < 64){
    		idleState15Duration = 5.0f+4.0f*RndGen.nextFloat();//5 to 9
    	}else if(rnd < 128){
    		idleState15Duration = 1.0f+0.5f*RndGen.nextFloat();//1 to 1.5
    	}else{
    		idleState15Duration = 2.0f*RndGen.nextFloat()+2.0f;//2 to 4
    	}
    }
	private void idleState16Changed(int state, float tim){
    	RndGen.setSeed( Seed++ );
    	idleState16ChangedTime = tim;
    	for(int i=0;i<64;++i){
    		i16_f_rand_array[i] = RndGen.nextFloat();
    	}
    	int rnd = RndGen.nextInt();
    	rnd &= 0xff;
    	if(rnd < 64){
    		idleState16Duration = 5.0f+4.0f*RndGen.nextFloat();//5 to 9
    	}else if(rnd < 128){
    		idleState16Duration = 1.0f+0.5f*RndGen.nextFloat();//1 to 1.5
    	}else{
    		idleState16Duration = 2.0f*RndGen.nextFloat()+2.0f;//2 to 4
    	}
    }
    
	/**
	 * Inverted parabola, 1 at the middle of [ts, te] and 0 at both ends, clamped; ts 0.2 and te
	 * 0.6 give 0.75 at 0.3.
	 */
	private float getPulseSE(float time, float ts, float te){//start and end
		
		float subsqr = ts-te;
		subsqr *= subsqr;
		float coef = 4.0f/subsqr;
		
		float xfact = time - ((ts+te)*0.5f);
		xfact *= xfact;
		float y = 1.0f-coef*xfact;
		if(y<0.0f){ y = 0.0f; }else if(y>1.0f){ y = 1.0f; }
		
		return y;
	}
    /**
     * Rising half of a 0.5-wide pulse starting at ts, then held at 1 from its centre; the centre
     * is capped at 1.
     */
    private float getPulseS(float time, float ts){//start only
		float te = ts+0.5f;
		float tc = 0.5f*(ts+te);
		if(tc>1.0f){
			tc = 1.0f;
			te = ts+2.0f*(tc-ts);
		}
		
		float subsqr = ts-te;
		subsqr *= subsqr;
		float coef = 4.0f/subsqr;
		
		float xfact = time - ((ts+te)*0.5f);
		xfact *= xfact;
		float y = 1.0f-coef*xfact;
		if(y<0.0f){ y = 0.0f; }else if(y>1.0f){ y = 1.0f; }
		
		if(time>=tc) y = 1.0f;
		
		return y;
    }
    /**
     * Mirror of getPulseS: 1 up to the centre, then the falling half ending at te; the centre is
     * floored at 0.
     */
    private float getPulseE(float time, float te){//end only
		float ts = te-0.5f;
		float tc = 0.5f*(ts+te);
		if(tc<0.0f){
			tc = 0.0f;
			ts = te-2.0f*(te-tc);
		}
		
		float subsqr = ts-te;
		subsqr *= subsqr;
		float coef = 4.0f/subsqr;
		
		float xfact = time - ((ts+te)*0.5f);
		xfact *= xfact;
		float y = 1.0f-coef*xfact;
		if(y<0.0f){ y = 0.0f; }else if(y>1.0f){ y = 1.0f; }
		
		if(time<=tc) y = 1.0f;
		
		return y;
    }
    private float getPulseSqrSE(float time, float ts, float te){//square pulse between start and end
    	if((time < ts) || (time > te)){		return 0.0f;	}
    	return 1.0f;
    }
    /**
     * Half-cosine ease from 0 before stt to 1 after edt.
     */
    private float getCurve01_0(float t,float stt,float edt){
    	float f = 1.0f;
    	if(t < stt){
    		f = 0.0f;
    	}else if(t > edt){
    		f = 1.0f;
    	}else{
    		float pi = 3.141592f;
    		float dur = (t-stt)/(edt-stt);
    		f = 0.5f + sinf( -0.5f * pi + 1.0f * pi * dur)*0.5f;
    	}
    	return f;
    }
    /**
     * Mirror of getCurve01_0, from 1 down to 0.
     */
    private float getCurve10_0(float t,float stt,float edt){
    	float f = 1.0f;
    	if(t < stt){
    		f = 1.0f;
    	}else if(t > edt){
    		f = 0.0f;
    	}else{
    		float pi = 3.141592f;
    		float dur = (t-stt)/(edt-stt);
    		f = 0.5f + sinf( 0.5f * pi - 1.0f * pi * dur)*0.5f;
    	}
    	return f;
    }
    /**
     * Zero outside (0, 1); rises to 1 by stt, holds until edt, falls to 0 at 1.
     */
    private float getCurve010_0(float t,float stt,float edt){
    	float f = 0.0f;
    	if((t <= 0.0f)||(t >= 1.0f)){
    		f = 0.0f;
    	}else{
    		float pi = 3.141592f;
    		if(t < stt){
    			float dur = (t)/(stt);
    			f = 0.5f + sinf( -0.5f * pi + 1.0f * pi * dur)*0.5f;
    			}
    		else if(t < edt){
    			f = 1.0f;
    		}else{
    			float dur = (t-edt)/(1.0f-edt);
	    		f = 0.5f + sinf( 0.5f * pi - 1.0f * pi * dur)*0.5f;
    		}
    	}
    	return f;
    }
    /**
     * 0 before sp and 1 after ep; between them type 0 is quadratic, 1 linear, 2 a sine ease, any
     * other a square root. At the midpoint these give 0.25, 0.5, 0.5 and 0.707.
     */
    private float getSlope(int type, float point, float sp, float ep){
		float sl;
		if(point <= sp){	sl = 0.0f;
		}else if(point >= ep){	sl = 1.0f;
		}else{
			float pi = 3.1415926535f;
	    	if(type==0){
				sl = (point-sp)/(ep-sp);
				sl = sl * sl;
			}else if(type==1){
				sl = (point-sp)/(ep-sp);
			}else if(type==2){
				sl = 0.5f + sinf( (point-(sp+ep)*0.5f)/(ep-sp)*pi )*0.5f;
			}else{
				sl = sqrtf((point-sp)/(ep-sp));
			}
			if(sl<0.0f){
				sl = 0.0f;
			}else if(sl>1.0f){
				sl = 1.0f;
			}
		}
    	return sl;
    }
    /**
     * Rises over [sp, tsp], is 1 on [tsp, tep], falls over [tep, ep]; the falling side maps tep to
     * 1 and ep to 0 before applying the ramp type.
     */
    private float getPeak(int type, float point, float sp, float tsp, float tep, float ep){
    	float sl = 0.0f;
    	if(point <= sp){
    		
    	}else if(point >= ep){
    		
    	}else if((point >= tsp) && (point <= tep)){
    		sl = 1.0f;
    	}else{
    		if(point <= tsp){
    			sl = getSlope(type,(point-sp)/(tsp-sp),0.0f,1.0f);
    		}else{
    			sl = getSlope(type,(point-ep)/(tep-ep),0.0f,1.0f);
    		}
    		if(sl<0.0){
    			sl = 0.0f;
    		}else if(sl>1.0){
    			sl = 1.0f;
    		}
    	}
    	return sl;
    }
    private void beforeDrawProcess(){
		//ThumbNeedsToBeMade first, then ThumbNeedsToBeMade2 waits for the pipeline before making the thumbnail
		if(ThumbNeedsToBeMade){
			ThumbNeedsToBeMade = false;
			ThumbNeedsToBeMade2 = true;
			PipelineCount = 0;
		}else if(ThumbNeedsToBeMade2){
			if(PipelineCount > PipelineDelay){
				ThumbNeedsToBeMade2 = false;
				makeThumbnailByName(ThumbPathToMade);
			}
			PipelineCount++;
		}
    }
    /**
     * During synthesis it only replays the saved particles at index videoSynthFrameIndex-1.
     * Otherwise it draws and records live particles, serves a capture request after them, advances
     * the thumbnail wait, and starts touch animations flagged since the previous frame.
     */
    private void postDrawProcess(){
    	if(videoState == VideoStateSynth){
    		drawParticle0((videoSynthFrameIndex-1+animFrameMaxNum)%animFrameMaxNum);
    	}else{
			drawParticles();
    		if(makeCaptureImageRequest){
    	    	makeCaptureImageRequest = false;
    			Bitmap abmp = doMakeCaptureImage();
    	    	parent.captureImageCreated(abmp);
    		}
			
			//ThumbNeedsToBeMade first, then ThumbNeedsToBeMade2 waits for the pipeline before making the thumbnail
			if(ThumbNeedsToBeMade){
				ThumbNeedsToBeMade = false;
				ThumbNeedsToBeMade2 = true;
				PipelineCount = 0;
			}else if(ThumbNeedsToBeMade2){
				if(PipelineCount > PipelineDelay){
					ThumbNeedsToBeMade2 = false;
					makeThumbnailByName(ThumbPathToMade);
				}
				PipelineCount++;
			}
    	

    		if(TouchOn){
    			TouchOn = false;
    			if(AnimOn1==false){
    				SingleTouchAnimation();
    			}
    		}
    		if(TouchOff){
    			TouchOff = false;
    			SingleTouchReleaseAnimation();
    		}
    	}
    }
    /**
     * Maps a 0..1 position to -1..1, scales it by 480/320, and offsets it randomly: mode 0 in a
     * flattened ellipse, angle in [0, π) negated 7 times in 8; other modes within ±0.35π
     * (2.1991143 is 0.7π), turned by π half the time, radius 0 with chance 15/256.
     */
    private void addParticle(float x,float y, int mode,float fscale){
    	float fx,fy;
    	float wholescale = fscale / 0.141f;
    	fx = 2.0f*(x-0.5f);
    	fy = 2.0f*(y-0.5f);
    	float rad,angl;
    	float rx,ry;
    	fx = 480.0f*fx/320.0f;
    	fy = 480.0f*fy/320.0f;
    	
    	if(mode == 0){
    		float rad0 = 0.1f + 0.1f*FRand();
    		rad = rad0 * FRand();
        	angl = 3.141592f * FRand();
        	if(RndGen.nextInt(0x100) < 0x20){   }else{angl = -angl;}
        	rx = fx + 1.5f * rad * cosf(angl) * wholescale;
        	ry = fy + 0.75f * rad * sinf(angl) * wholescale;
    	}else{
    		if(RndGen.nextInt(0x100) < 0x0f){rad = 0.0f;
    		}else{
        		rad = 0.1f + 0.05f*FRand();
        		rad = rad + 0.35f*FRand();
    		}
        	angl = 2.1991143f*FRand()-1.0995572f;
        	if(RndGen.nextInt(0x100) < 0x80){   angl = angl + 3.141592f;}
        	rx = fx + 1.2f * rad * cosf(angl) * wholescale;
        	ry = fy + 1.0f * rad * sinf(angl) * wholescale;
    	}
    	particle pti = new particle();
    	pti.init(rx,ry,0.0f,rad,angl,BloodTexRef,mode,fscale);
    	// Mode 0 goes to ParticleArray, others to BloodArray, each in its first empty slot.
    	if(mode == 0){
	    	for(int i=0;i<ParticleArrayNum;++i){
	    		if(ParticleArray[i] == null){
	    			ParticleArray[i] =  pti;
	    			break;
	    		}
	    	}
    	}else{
    		for(int i=0;i<BloodArrayNum;++i){
	    		if(BloodArray[i] == null){
	    			BloodArray[i] =  pti;
	    			break;
	    		}
    		}
    	}
    }
    
    /**
     * Replays saved particles through particle0: each saved texture id and 80 floats are loaded
     * and updateShape0 rebuilds its buffers. Needs particle0 from videoRecordQueProc and saved
     * arrays for frmindex.
     */
    private void drawParticle0(int frmindex){
    	int num,j,texid;
    	int i;
  
		gl10i.glMatrixMode(GL10.GL_MODELVIEW);
		gl10i.glLoadIdentity();


    	gl10i.glEnable(GL10.GL_TEXTURE_2D);

        // Standard alpha blending with depth test and culling off, the same state as
        // drawParticles, so replayed particles match the live ones.
        gl10i.glBlendFunc(GL10.GL_SRC_ALPHA,GL10.GL_ONE_MINUS_SRC_ALPHA);
    	gl10i.glEnable(GL10.GL_BLEND);

    	gl10i.glDisable(GL10.GL_DEPTH_TEST);
    	gl10i.glDisable(GL10.GL_CULL_FACE); 

		num = ParticleSavedNumArray[frmindex];
		for(j=0;j<num;++j){
			texid = ParticleSavedTexIdArray[frmindex][j*1+0];
			particle0.ParamSaveInt[0] = texid;
    		for(i=0;i<80;++i){
    			particle0.ParamSaveFloat[i] = ParticleSavedFloatArray[frmindex][j*80+i];
    		}
    		particle0.updateShape0();

    		gl10i.glBindTexture(GL10.GL_TEXTURE_2D, particle0.TextureID);

    		gl10i.glVertexPointer(2, GL10.GL_FLOAT, 0, particle0.vertices_buffer);
    		gl10i.glEnableClientState(GL10.GL_VERTEX_ARRAY);
    		gl10i.glTexCoordPointer(2, GL10.GL_FLOAT, 0, particle0.texture_buffer);
    		gl10i.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);            
    		gl10i.glColorPointer(4,GL10.GL_UNSIGNED_BYTE,0,particle0.colors_buffer);
			gl10i.glEnableClientState(GL10.GL_COLOR_ARRAY);

    		// Each particle is a 10-vertex triangle fan.
    		gl10i.glDrawArrays( GL10.GL_TRIANGLE_FAN, 0, 10 );
		}

    }
    /**
     * Draws and ages every live particle; a non-zero updateShape result means it expired, and its
     * slot is freed. Each drawn particle's 1 int and 80 floats are copied. During recording, they
     * are stored, while slots are left, under videoRecordFrameIndex, the slot videoRecordProc fills
     * next in the same onDrawFrame call, and drawParticle0 replays them later.
     */
    private void drawParticles(){
    	int j,texid;
    	float gravx, gravy;
    	int rtn;

    	// The scratch count restarts every frame; gravity is passed as zero to every update.
    	ParticleCount = 0;
    	gravx = 0.0f;
		gravy = 0.0f;
    	
		gl10i.glMatrixMode(GL10.GL_MODELVIEW);
		gl10i.glLoadIdentity();


    	gl10i.glEnable(GL10.GL_TEXTURE_2D);

        gl10i.glBlendFunc(GL10.GL_SRC_ALPHA,GL10.GL_ONE_MINUS_SRC_ALPHA);
    	gl10i.glEnable(GL10.GL_BLEND);

    	gl10i.glDisable(GL10.GL_DEPTH_TEST);
    	gl10i.glDisable(GL10.GL_CULL_FACE); 

		// ParticleArray is drawn before BloodArray, so blood particles overlay the others.
		for(int i=0;i<ParticleArrayNum;++i){
			if(ParticleArray[i] != null){
				particle pti = ParticleArray[i];
				rtn = pti.updateShape( pti.BloodMode, pti.TextureIndex, gravx, gravy);
				if(rtn == 0){
					texid = ParticleArray[i].TextureID;
					gl10i.glBindTexture(GL10.GL_TEXTURE_2D, texid);


					gl10i.glVertexPointer(2, GL10.GL_FLOAT, 0, pti.vertices_buffer);
					gl10i.glEnableClientState(GL10.GL_VERTEX_ARRAY);    
					gl10i.glTexCoordPointer(2, GL10.GL_FLOAT, 0, pti.texture_buffer);
					gl10i.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);            
					gl10i.glColorPointer(4,GL10.GL_UNSIGNED_BYTE,0,pti.colors_buffer);
					gl10i.glEnableClientState(GL10.GL_COLOR_ARRAY);

					gl10i.glDrawArrays( GL10.GL_TRIANGLE_FAN, 0, 10 );

					ParticleParamIntArray[ParticleCount*1+0] = ParticleArray[i].ParamSaveInt[0];
					for(j=0;j<80;++j){
						ParticleParamFloatArray[ParticleCount*80+j] = ParticleArray[i].ParamSaveFloat[j];
					}
					++ParticleCount;


				}else{
					ParticleArray[i] = null;
				}
			}
		}
		for(int i=0;i<BloodArrayNum;++i){
			if(BloodArray[i] != null){
				particle pti = BloodArray[i];
				rtn = pti.updateShape( pti.BloodMode, pti.TextureIndex, gravx, gravy);
				if(rtn == 0){
					texid = BloodArray[i].TextureID;
					gl10i.glBindTexture(GL10.GL_TEXTURE_2D, texid);


					gl10i.glVertexPointer(2, GL10.GL_FLOAT, 0, pti.vertices_buffer);
					gl10i.glEnableClientState(GL10.GL_VERTEX_ARRAY);    
					gl10i.glTexCoordPointer(2, GL10.GL_FLOAT, 0, pti.texture_buffer);
					gl10i.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);            
					gl10i.glColorPointer(4,GL10.GL_UNSIGNED_BYTE,0,pti.colors_buffer);
					gl10i.glEnableClientState(GL10.GL_COLOR_ARRAY);

					gl10i.glDrawArrays( GL10.GL_TRIANGLE_FAN, 0, 10 );

					ParticleParamIntArray[ParticleCount*1+0] = BloodArray[i].ParamSaveInt[0];
					for(j=0;j<80;++j){
						ParticleParamFloatArray[ParticleCount*80+j] = BloodArray[i].ParamSaveFloat[j];
					}
					++ParticleCount;

				}else{
					BloodArray[i] = null;
				}
			}
		}
		if(videoState == VideoStateRecording && videoRecordFrameIndex < animParamMaxNum){
			int index = videoRecordFrameIndex % animParamMaxNum;
			ParticleSavedNumArray[index] = ParticleCount;
			ParticleSavedTexIdArray[index] = null;
			ParticleSavedFloatArray[index] = null;
			// Arrays are sized to the count each time, so a frame with no particles stores empty
			// arrays and replays nothing.
			ParticleSavedTexIdArray[index] = new int[ParticleCount*1];
			ParticleSavedFloatArray[index] = new float[ParticleCount*80];
			for(j=0;j<ParticleCount;++j){
				ParticleSavedTexIdArray[index][j*1+0] = ParticleParamIntArray[j*1+0];
				for(int i=0;i<80;++i){
					ParticleSavedFloatArray[index][j*80+i] = ParticleParamFloatArray[j*80+i];
				}
			}
		}
    }

    private boolean makeCaptureImageRequest = false;
    /**
     * Only raises a flag; postDrawProcess reads the pixels on the next live frame, after particles
     * are drawn, and hands the bitmap to parent.
     */
    public void makeCaptureImage() {
    	makeCaptureImageRequest = true;
    }
    Bitmap bmpD;
    /**
     * Reads the screen into a direct buffer in native order, where each pixel is R,G,B,A from the
     * bottom row up, then repacks it as opaque ARGB with rows flipped.
     */
    public Bitmap doMakeCaptureImage() {
    	Log.e("DEMO RENDERER","DO MAKE CAPTURE IMAGE");
		int sw = (int)ScrnX;
		int sh = (int)ScrnY;
		Log.e("DEMO RENDERER",sw + " x " + sh);
		ByteBuffer dbuffer = ByteBuffer.allocateDirect(sw*sh*4);
		dbuffer.order(ByteOrder.nativeOrder());
		dbuffer.position(0);
		gl10i.glReadPixels(0, 0, sw, sh, GL10.GL_RGBA, GL10.GL_UNSIGNED_BYTE, dbuffer);
		dbuffer.position(0);
		byte[] data = new byte[sw*sh*4];
		dbuffer.get(data);
		
		Bitmap bmp0 = Bitmap.createBitmap(sw,sh,Bitmap.Config.ARGB_8888);

		int icol, r, g, b;
		for(int j=0;j<sh;++j){
			for(int i=0;i<sw;++i){
				int addr = ((j*sw)+i)*4;
				r = data[addr+0]&0xff;
				g = data[addr+1]&0xff;
				b = data[addr+2]&0xff;
				icol = (0xff<<24) + (r<<16) + (g<<8) + (b<<0);
				bmp0.setPixel(i, (sh-1-j), icol);
			}
		}
		
		return bmp0;
	}
    
    /**
     * Samples a 64x64 square at the screen centre by nearest neighbour with step width/64; a
     * 480x800 screen gives step 7.5, rows 160 to 632 and the full width. Rows are flipped and
     * alpha comes from a mask image.
     */
    private void makeThumbnailByName(String thumbname) {
    	{
		
		int sizex = (int)ScrnX;
		int sizey = (int)ScrnY;
		int offx = 0;
		int offy = 0;
			
		ByteBuffer dbuffer = ByteBuffer.allocateDirect(sizex*sizey*4);
			dbuffer.order(ByteOrder.nativeOrder());
		dbuffer.position(0);
		gl10i.glReadPixels(offx, offy, sizex, sizey, GL10.GL_RGBA, GL10.GL_UNSIGNED_BYTE, dbuffer);
		dbuffer.position(0);
		byte[] data0 = new byte[sizex*sizey*4];
		dbuffer.get(data0);
		    
			int w = 64;
		int h = 64;

		float rat = (float)sizex / (float)w;
		int r,g,b;
		int icol,ix,iy,addr;
		int bps = 4;
	    byte[] data1 = new byte[w*h*bps];

		for(int j=0;j<h;++j){
			float fy = 0.5f*sizey - 0.5f*h*rat + ((float)j)*rat;
			iy = (int)(0.5f+fy);
			// Row indices are clamped to the image; a short wide screen would otherwise sample
			// above or below it.
			if(iy<0){ iy = 0; }else if(iy>=sizey){ iy=sizey-1; }
			for(int i=0;i<w;++i){
				float fx = 0.5f*sizex - 0.5f*w*rat + ((float)i)*rat;
				ix = (int)(0.5f+fx);
				if(ix<0){ ix = 0; }else if(ix>sizex){ ix=sizex-1; }
				addr = ((iy*sizex)+ix)*4;
				r = data0[addr+0]&0xff;
				g = data0[addr+1]&0xff;
				b = data0[addr+2]&0xff;

				int alpha = 0xff;

				int addr0 = ((63-j)*w+i)*bps;
				data1[addr0+0] = (byte)r;
				data1[addr0+1] = (byte)g;
				data1[addr0+2] = (byte)b;
				data1[addr0+3] = (byte)alpha;
			}
		}


		Bitmap bmp0 = Bitmap.createBitmap(w,h,Bitmap.Config.ARGB_8888);
		BitmapFactory.Options opt = new BitmapFactory.Options();
		opt.inScaled = false;
		Bitmap bmp1 = BitmapFactory.decodeResource(parent.getResources(),R.drawable.thumb_alpha, opt);
		for(int j=0;j<h;++j){
				for(int i=0;i<w;++i){
					addr = ((j*w)+i)*4;
					r = data1[addr+0]&0xff;
					g = data1[addr+1]&0xff;
					b = data1[addr+2]&0xff;

					// Reads the mask's green channel as alpha.
					icol = (bmp1.getPixel(i, j)>>8)&0xff;	//alpha taken from the mask image

					icol = (icol<<24) + (r<<16) + (g<<8) + (b<<0);

					bmp0.setPixel(i,j,icol);
				}
			}

		FileOutputStream fos;

			try{
			fos = new FileOutputStream(thumbname);
			}catch(Exception e){
				return;
			}

		// PNG is lossless, so the quality argument has no effect.
		bmp0.compress(Bitmap.CompressFormat.PNG, 90, fos);

			try{
				fos.close();
			}catch(Exception e){
			}
    	}
	}
    
    /**
     * Starts the press animation with a 0.05 to 0.1 s period and, unless the touch is moving,
     * fresh random arguments.
     */
    private void SingleTouchAnimation(){
    	AnimOn1 = true;
    	AnimOn2 = false;
		AnimStart1 = System.currentTimeMillis();
		AnimPeriod1 = FRand() * 0.05f + 0.05f;
		AnimPeriodH1 = AnimPeriod1 * 0.5f;
		if ( TouchMove ) {
			;
		} else {
			for ( int i=0; i<128; ++i ) {
				RndAnimArg1[i] = RndGen.nextInt(16);
				RndAnimArgF1[i] = FRand();
			}
		}
    }
    /**
     * Starts the release animation with a 0.4 to 0.7 s period and fresh arguments, and ends the
     * press animation.
     */
    private void SingleTouchReleaseAnimation(){
    	AnimOn1 = false;
		AnimOn2 = true;
		AnimStart1 = System.currentTimeMillis();
		AnimPeriod1 = 0.400f + 0.300f*FRand();
		
		AnimPeriodH1 = AnimPeriod1 * 0.5f;

		NeckVibOn = false;

		for ( int i=0; i<128; ++i ) {
			RndAnimArg1[i] = RndGen.nextInt(16);
			RndAnimArgF1[i] = FRand();
		}

    }
    /**
     * Reads all 32 native gains, changes one, writes them back; indices outside 0 to 31 are
     * ignored.
     */
    private void setExpressionAtIndex(int index, float value) {
		if ( index < 0 ) return;
		if ( index >= 32 ) return;
		float[] expr = new float[32];
		nativeGetExprGain(expr);
		expr[index] = value;
		nativeSetExprGain(expr);
	} 
    /**
     * Random animation 1: period 1 to 2 s, second period 0.7 to 1.4 s, with fresh arguments and
     * neck vibration on.
     */
    private void RndAnimStart1f(){
		RndAnimOn1 = true;
		RndAnimPeriod1 = FRand() * 1.000f + 1.000f;
		RndAnimPeriodH1 = FRand() *  0.700f + 0.700f;
		RndAnimStart1 = System.currentTimeMillis();
		for ( int i=0; i<128; ++i ) {
			RndAnimArg1[i] = RndGen.nextInt(16);
			RndAnimArgF1[i] = FRand();
		}
		NeckVibOn = true;
    }
    /**
     * Stops all voices, then picks one of two variants with equal chance: period 0.7 to 1.2 s with
     * head part 30 to 70% of it, or period 2.5 to 4 s with head part (0.3 - 0.5r) of it; sound is
     * flagged to start.
     */
    private void RndAnimStart2f(){
		RndAnimOn2 = true;
		stopAllVoices();
		RndAnimPeriod2 = FRand() * 0.500f + 0.700f;
		RndAnimPeriodH2 = RndAnimPeriod2 * (0.400f*FRand() + 0.300f);
		RndAnimStart2 = System.currentTimeMillis();
		for ( int i=0; i<128; ++i ) {
			RndAnimArg1[i] = RndGen.nextInt(16);
			RndAnimArgF1[i] = FRand();
		}
		int rnd = RndGen.nextInt(2);
		if ( rnd == 0 ) {
			RndAnimArg1[0] = 0;
			RndAnimPeriod2 = FRand() * 0.500f + 0.700f;
			RndAnimPeriodH2 = RndAnimPeriod2 * (0.400f*FRand() + 0.300f);
		} else {
			RndAnimArg1[0] = 1;
			RndAnimPeriod2 = FRand() * 1.500f + 2.500f;
			RndAnimPeriodH2 = RndAnimPeriod2 * (1.000f-(0.500f*FRand() + 0.700f));
		}
		NeckVibOn = false;
		RndAnim2SoundToBeStart = true;
    }
	
	/**------------------------------------------------
    * ACCELEROMETER
    -------------------------------------------------*/
	
	public float acclX=0, acclY=0, acclZ=0;
	
	//JNI
	
	private static native void nativeAnimate(float dt);
	/**
	 * Generator order: nativeVideoGenInit, then for sound nativeVideoGenSoundInit, per-event
	 * parameters and nativeVideoGenSoundProc (makeVideoSound), later nativeVideoGenVideoInit and
	 * nativeVideoGenVideoProc (videoSynthNext); nativeDecodeDll and nativeUnzip unpack archives in
	 * setHairHige.
	 */
	private static native void nativeUnzip(String fpath,String tmp,String dpath);
	private static native void nativeVideoGenVideoInit(int numframes,int numsounds,int bitrate,int samplebyte,int drawwidth,int drawheight,String outdir,String dirjpeg);
	private static native void nativeVideoGenSoundStartIdAndNameAtIndex(int index,int idx,String fname);
	private static native void nativeVideoGenSoundStartParamsAtIndex(int index,float[]params);
	private static native void nativeVideoGenSoundStopParamsAtIndex(int index,float[]params);
	private static native void nativeVideoGenVideoProc(int sound);
	private static native void nativeVideoGenInit(int mframeinc,String destpath);
	private static native void nativeVideoGenSoundInit(int duration, int bitpersample, int rate, int soundnum,int soundstop);
	private static native void nativeVideoGenSoundProc();
	private static native void nativeDecodeDll(String dllpath,String upzippath,int dllsize);
	private static native void nativeVideoGenSoundFinish();
}
