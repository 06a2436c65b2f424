/*
 * Adapts a list of Msg objects into chat rows. A message is shown on the left with the doctor icon
 * when its sender is the doctor, and on the right with the user icon when the sender is the
 * member. Rows are recycled through a ViewHolder stored as the view's tag. Message text is
 * rendered as HTML, and each icon is loaded from a local file, which is downloaded first when it
 * is not already on disk.
 */
package com.jalribex.bxt;

import android.content.Context;
import android.text.Html;
import android.text.Spanned;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jalribex.bxt.entity.Msg;
import com.jalribex.bxt.util.Const;
import com.jalribex.bxt.util.HttpUtil;
import com.jalribex.bxt.util.HttpUtilListener;
import com.jalribex.bxt.util.ImageLoader;
import com.jalribex.bxt.util.Utils;

import java.io.File;

public class MessageAdapter extends ArrayAdapter<Msg> {
	private int resourceId;
	private ImageLoader imageLoader;
	private String doctorIcon;
	private String userIcon;

	/**
	 * Holds the looked-up child views so a recycled row does not have to call findViewById again.
	 */
	class ViewHolder {
		LinearLayout leftMsgLayout;
		LinearLayout rightMsgLayout;
		ImageView leftIcon;
		ImageView rightIcon;
		TextView leftMsg;
		TextView rightMsg;
	}

	public MessageAdapter(Context context, int textViewResourceId, String doctorIcon, String userIcon) {
		super(context, textViewResourceId);
		try {
			resourceId = textViewResourceId;
			this.doctorIcon = doctorIcon;
			this.userIcon = userIcon;
			this.imageLoader = new ImageLoader(context, 0, 0, false);
		} catch (Exception ex) {
			Log.e("MessageAdapter", ex.getMessage(), ex);
		}
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Msg msg = getItem(position);
		View view;
		ViewHolder viewHolder;
		// A new row is inflated only when there is no recycled view to reuse.
		if (convertView == null) {
			view = LayoutInflater.from(getContext()).inflate(resourceId, null);
			viewHolder = new ViewHolder();
			viewHolder.leftMsgLayout = (LinearLayout) view.findViewById(R.id.left_msg_layout);
			viewHolder.rightMsgLayout = (LinearLayout) view.findViewById(R.id.right_msg_layout);
			viewHolder.leftIcon = (ImageView) view.findViewById(R.id.left_icon);
			viewHolder.rightIcon = (ImageView) view.findViewById(R.id.right_icon);
			viewHolder.leftMsg = (TextView) view.findViewById(R.id.left_msg);
			viewHolder.rightMsg = (TextView) view.findViewById(R.id.right_msg);
			view.setTag(viewHolder);
		} else {
			view = convertView;
			viewHolder = (ViewHolder) view.getTag();
		}
		String tip = msg.getMessage().trim();
		int uid = msg.getUserId();
		int did = msg.getDocId();
		int mid = msg.getMemId();
		Spanned html = Html.fromHtml(tip);
		// A message from the doctor takes the left side. If the doctor and member ids are equal,
		// the left branch wins. If the sender matches neither, both branches are skipped and a
		// recycled row keeps its previous content.
		if (uid == did) {
			viewHolder.rightMsgLayout.setVisibility(View.GONE);
			viewHolder.leftMsgLayout.setVisibility(View.VISIBLE);
			viewHolder.leftMsg.setText(html);
			loadIcon(doctorIcon, viewHolder.leftIcon);
		} else if (uid == mid) {
			viewHolder.leftMsgLayout.setVisibility(View.GONE);
			viewHolder.rightMsgLayout.setVisibility(View.VISIBLE);
			viewHolder.rightMsg.setText(html);
			loadIcon(userIcon, viewHolder.rightIcon);
		}
		return view;
	}

	/**
	 * Clears the image loader's state through its clearEx and then empties the adapter's items.
	 */
	public void clearEx() {
		try {
			if (imageLoader != null) {
				imageLoader.clearEx();
			}
			clear();
		} catch (Exception ex) {
			Log.e("MessageAdapter", ex.getMessage(), ex);
		}
	}

	private void loadIcon(String headIcon, final ImageView iv) {
		if (!Utils.isEmpty(headIcon)) {
			// The server host is stripped so the path is relative, for example SERVER_HOST +
			// "/img/a.png" becomes "/img/a.png", which Utils.toFileName turns into a local file
			// path.
			String url = headIcon.replace(Const.SERVER_HOST, "");
			final String fileName = Utils.toFileName(url);
			File file = new File(fileName);
			// Files already on disk are loaded directly; otherwise the image is downloaded to
			// fileName and loaded from there when the download finishes.
			if (file.exists()) {
				imageLoader.loadFile(iv, fileName);
			} else {
				HttpUtil.doDownload(getContext(), "", url, fileName, new HttpUtilListener() {
					@Override
					public void onFinish(String response) {
						imageLoader.loadFile(iv, fileName);
					}

					@Override
					public void onError(Exception ex) {
						// A failed download is only logged, and the ImageView is left as it was.
						Log.e("MessageAdapter", ex.getMessage(), ex);
					}
				});

			}
		}
	}
}
