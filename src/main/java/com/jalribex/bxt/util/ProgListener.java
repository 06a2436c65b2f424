/*
 * Callback that ProgTool runs when the user cancels its progress dialog.
 */
package com.jalribex.bxt.util;

public interface ProgListener {
	void onCancel();
}
