/*
 * A single no-argument callback that implementers get when face loading finishes.
 */
package com.velvavan.VampireBooth;

/**
 * フェイス仕込み時に正常に完了した時のみに発行されるイベント
 */

interface OnFaceLoadedListener{
	public void onFaceLoaded();
}
