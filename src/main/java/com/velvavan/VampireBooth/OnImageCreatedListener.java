package com.velvavan.VampireBooth;

import android.graphics.Bitmap;

/**
 * 画像の生成が完了した時に発行されるイベント
 * @param src 生成された画像
 */

interface OnImageCreatedListener{
	/**
	 * The bitmap is passed as-is; this interface sets no recycling rule.
	 */
	public void onImageCreated(Bitmap src);
}
