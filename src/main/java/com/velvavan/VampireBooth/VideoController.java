/*
 * Records the display screen's animation as an MP4. startRecording registers this object as the
 * renderer's frame listener and starts recording. The encoder and muxer are created on the first
 * frame, when its size is known. Every frame is queued and then drained, and the end-of-stream
 * frame releases everything and calls the listener. The sound track is written whole as soon as
 * the muxer starts.
 */
package com.velvavan.VampireBooth;

import android.content.res.AssetFileDescriptor;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.util.Log;

import java.io.FileInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * The MP4 recorder of the display screen (API 18 and above). It starts and stops the renderer's
 * recording; the renderer then hands it each made frame as NV12 bytes, which are encoded to H.264
 * and written with MediaMuxer to mp4Path, with the given AAC sample as the sound track. The file is
 * finished before the last frame's call returns.
 */
public class VideoController implements DemoRenderer.GLRendererCallbackListener {

	public interface VideoGenCallbackListener {
		void callbackVideoGenFinished();
	}

	private static final String TAG = "VideoController";
	private static final int FRAME_RATE = 12;
	/**
	 * 10 ms: how long one wait for encoder output may last before drain checks again or returns.
	 */
	private static final long TIMEOUT_US = 10000;

	public String mp4Path = null;

	private DemoRenderer renderer;
	private VideoGenCallbackListener listener;
	private AssetFileDescriptor aacFd;
	private MediaCodec encoder;
	private MediaMuxer muxer;
	/**
	 * -1 until the encoder reports its output format. No video sample is written before then, and
	 * release stops the muxer only once it has been started.
	 */
	private int videoTrack = -1;
	private final MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();

	public void startRecording(DemoGLSurfaceView view, AssetFileDescriptor afd, VideoGenCallbackListener cb) {
		renderer = view.mRenderer;
		listener = cb;
		aacFd = afd;
		mp4Path = Const.sdcardAppWorkDir + "/zbmov.mp4";
		renderer._glRendererCallbackListener = this;
		renderer.startVideoRecording();
	}

	public void stopRecording() {
		renderer.stopVideoRecording();
	}

	@Override
	public void callbackGLRendererVideoFrameImage(int srcMovWidth, int srcMovHeight, int outLen, double duration, byte[] outData, boolean isEos) {
		try {
			if (null == encoder) startEncoder(srcMovWidth, srcMovHeight, outLen);
			// A timeout of -1 waits until an input buffer is free.
			int in = encoder.dequeueInputBuffer(-1);
			ByteBuffer buf = encoder.getInputBuffer(in);
			buf.clear();
			buf.put(outData, 0, outLen);
			// The frame time arrives in seconds and the codec takes microseconds: 0.5 s becomes
			// 500000.
			encoder.queueInputBuffer(in, 0, outLen, (long) (duration * 1000000),
					isEos ? MediaCodec.BUFFER_FLAG_END_OF_STREAM : 0);
			drain(isEos);
		} catch (IOException e) {
			Log.e(TAG, "recording failed", e);
			release();
		}
		// release only frees what is still held, so it runs safely even after the failure path has
		// already released.
		if (isEos) {
			release();
			if (null != listener) listener.callbackVideoGenFinished();
		}
	}

	private void startEncoder(int width, int height, int len) throws IOException {
		MediaFormat format = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, width, height);
		format.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar);
		// For example, a 480x480 frame gives 480*480*4 = 921600 bits per second.
		format.setInteger(MediaFormat.KEY_BIT_RATE, width * height * 4);
		format.setInteger(MediaFormat.KEY_FRAME_RATE, FRAME_RATE);
		format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 1);
		// Each input buffer must hold a whole frame of outLen bytes.
		format.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, len);
		encoder = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_VIDEO_AVC);
		encoder.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
		encoder.start();
		muxer = new MediaMuxer(mp4Path, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
	}

	/** Writes what the encoder has made; at the end of the stream, waits for all of it. */
	private void drain(boolean toEnd) throws IOException {
		while (true) {
			int out = encoder.dequeueOutputBuffer(info, TIMEOUT_US);
			// Mid-stream, drain returns as soon as nothing is ready. At the end of the stream it
			// keeps waiting until the end-of-stream buffer comes out.
			if (out == MediaCodec.INFO_TRY_AGAIN_LATER) {
				if (!toEnd) return;
			} else if (out == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
				// The muxer can start only after both tracks are added, and the video format is
				// known only now. The whole sound track is written at that point.
				videoTrack = muxer.addTrack(encoder.getOutputFormat());
				byte[] aac = aacBytes();
				int audioTrack = muxer.addTrack(aacFormat(aac));
				muxer.start();
				writeAac(audioTrack, aac);
			} else if (out >= 0) {
				ByteBuffer data = encoder.getOutputBuffer(out);
				// Codec-config buffers are skipped because their data is already in the track
				// format added above.
				if ((info.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) == 0 && info.size > 0 && videoTrack >= 0) {
					data.position(info.offset);
					data.limit(info.offset + info.size);
					muxer.writeSampleData(videoTrack, data, info);
				}
				encoder.releaseOutputBuffer(out, false);
				if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) return;
			}
		}
	}

	//-- the AAC sample: ADTS frames, each a 7-byte header (9 with CRC) and 1024 samples

	private byte[] aacBytes() throws IOException {
		byte[] all = new byte[(int) aacFd.getLength()];
		FileInputStream in = aacFd.createInputStream();
		int n = 0;
		while (n < all.length) {
			int r = in.read(all, n, all.length - n);
			if (r < 0) break;
			n += r;
		}
		in.close();
		return all;
	}

	private static final int[] AAC_RATES = { 96000, 88200, 64000, 48000, 44100, 32000, 24000, 22050, 16000, 12000, 11025, 8000, 7350 };

	private static MediaFormat aacFormat(byte[] h) {
		// From the ADTS header: the 2-bit profile plus 1 is the AAC object type, 4 bits give the
		// sample-rate index, and the 3-bit channel count spans bytes 2 and 3.
		int profile = ((h[2] >> 6) & 3) + 1;
		int rateIndex = (h[2] >> 2) & 15;
		int channels = ((h[2] & 1) << 2) | ((h[3] >> 6) & 3);
		MediaFormat format = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, AAC_RATES[rateIndex], channels);
		// The AudioSpecificConfig is 5 bits of object type, 4 of rate index and 4 of channels. For
		// example, AAC-LC (2), 44100 Hz (index 4) and stereo give 0x12 0x10.
		byte[] csd = { (byte) ((profile << 3) | (rateIndex >> 1)), (byte) (((rateIndex & 1) << 7) | (channels << 3)) };
		format.setByteBuffer("csd-0", ByteBuffer.wrap(csd));
		return format;
	}

	private void writeAac(int track, byte[] all) {
		int rate = AAC_RATES[(all[2] >> 2) & 15];
		MediaCodec.BufferInfo ai = new MediaCodec.BufferInfo();
		int pos = 0;
		for (int frame = 0; pos + 7 <= all.length; frame++) {
			// A protection_absent bit of 0 means a CRC follows, which makes the header 9 bytes.
			int header = (all[pos + 1] & 1) == 0 ? 9 : 7;
			// The 13-bit frame length, header included, spans bytes 3 to 5.
			int len = ((all[pos + 3] & 3) << 11) | ((all[pos + 4] & 0xff) << 3) | ((all[pos + 5] & 0xff) >> 5);
			if (len <= header || pos + len > all.length) break;
			// Each frame carries 1024 samples, so at 44100 Hz frame 1 starts at 1024*1000000/44100
			// = 23219 µs. A bad length ends the track early.
			ai.set(0, len - header, frame * 1024L * 1000000 / rate, MediaCodec.BUFFER_FLAG_KEY_FRAME);
			muxer.writeSampleData(track, ByteBuffer.wrap(all, pos + header, len - header), ai);
			pos += len;
		}
	}

	private void release() {
		if (null != encoder) {
			encoder.stop();
			encoder.release();
			encoder = null;
		}
		if (null != muxer) {
			// A muxer that never started is released without being stopped, since stop is allowed
			// only after start.
			if (videoTrack >= 0) muxer.stop();
			muxer.release();
			muxer = null;
		}
		videoTrack = -1;
	}
}
