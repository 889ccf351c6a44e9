/*
 * A single no-argument callback; the event carries no data about what changed.
 */
package com.velvavan.VampireBooth;

/**
 *  ゾンビの変更、追加、復活等ゾンビの生成時になんらかの変化があった時に発行されるイベント
 */

interface OnZombieChangedListener {
	public void onZombieChanged();
}
