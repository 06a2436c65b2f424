/*
 * Receives raw characteristic data from BleTool on the GATT callback thread.
 */
package com.jalribex.bxt.util;

public interface BleNotifyListener {
	void onNotify(Object data);
}
