/*
 * Called by BleTool on the main thread when an established link drops.
 */
package com.jalribex.bxt.util;

public interface BleDisconnectListener {
	void onDisconnect(String msg);
}
