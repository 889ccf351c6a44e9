package com.velvavan.VampireBooth;

/**
 *  動画処理の進捗を通知するイベント
 * @param progress 進捗
 */

interface OnVideoSynthProgressListener {
	/**
	 * This interface does not fix the scale of progress.
	 */
	public void onProgress(int progress);
}
