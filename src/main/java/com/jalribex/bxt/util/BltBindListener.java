/*
 * Callback that receives a BltTool instance.
 */
package com.jalribex.bxt.util;

public interface BltBindListener {
	void onBind(BltTool bltTool);
}
