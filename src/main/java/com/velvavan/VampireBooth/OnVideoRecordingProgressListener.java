package com.velvavan.VampireBooth;

/**
 *  録画中に発行されるイベント
 * @param frameindex ：その時点までにファイルに書き出したフレームの数を入れて返す。
 * @param videoPresentationTime ：動画としてエンコードした時間（秒）、を入れて返す。
 *
 */

interface OnVideoRecordingProgressListener{
	/**
	 * Both values are totals up to now; the time is in seconds.
	 */
	public void onProgress(int frameindex,float videoPresentationTime);
}
