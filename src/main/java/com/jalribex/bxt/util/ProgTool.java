/*
 * Shows one progress dialog whose message changes with each update call. The dialog is built on
 * the first update and reused until close.
 */
package com.jalribex.bxt.util;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;

/**
 * 进度对话框；取消时调用ProgListener.onCancel
 */
public class ProgTool {
	private final Context context;
	private final String title;
	private final ProgListener listener;
	private ProgressDialog dialog = null;

	public ProgTool(Context context, String title, ProgListener listener) {
		this.context = context;
		this.title = title;
		this.listener = listener;
	}

	public void update(String msg) {
		if (dialog == null) {
			dialog = new ProgressDialog(context);
			dialog.setTitle(title);
			// The back button cancels the dialog and triggers the listener, but a touch outside it
			// does not.
			dialog.setCancelable(true);
			dialog.setCanceledOnTouchOutside(false);
			dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				public void onCancel(DialogInterface d) {
					if (listener != null) {
						listener.onCancel();
					}
				}
			});
		}
		dialog.setMessage(msg);
		if (!dialog.isShowing()) {
			dialog.show();
		}
	}

	public void hide() {
		if (dialog != null && dialog.isShowing()) {
			dialog.dismiss();
		}
	}

	/**
	 * Dropping the dialog makes the next update build a new one.
	 */
	public void close() {
		hide();
		dialog = null;
	}
}
