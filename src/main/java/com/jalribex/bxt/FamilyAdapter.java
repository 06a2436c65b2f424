/*
 * Turns a list of User objects into family rows showing a name, a head icon and a delete button.
 * Rows are recycled through a ViewHolder stored as the view tag. An icon is shown from a local
 * file when one exists; otherwise it is downloaded first and then loaded through the shared
 * ImageLoader. Clicks go to the Context, which must implement View.OnClickListener, with the row's
 * User as the view tag.
 */
package com.jalribex.bxt;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalribex.bxt.entity.User;
import com.jalribex.bxt.util.Const;
import com.jalribex.bxt.util.HttpUtil;
import com.jalribex.bxt.util.HttpUtilListener;
import com.jalribex.bxt.util.ImageLoader;
import com.jalribex.bxt.util.Utils;

import java.io.File;
import java.util.List;

public class FamilyAdapter extends ArrayAdapter<User> {

	private static String TAG = "FamilyAdapter";
	private int resourceId = 0;
	private int userId = 0;
	private ImageLoader imageLoader;

	public FamilyAdapter(Context context, int resource, List<User> objects, int userId) {
		super(context, resource, objects);
		try {
			this.resourceId = resource;
			this.userId = userId;
			this.imageLoader = new ImageLoader(context, 0, 0, false);
		} catch (Exception ex) {
			Log.e(TAG, ex.getMessage(), ex);
		}
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = null;

		try {
			final User obj = getItem(position);
			final ViewHolder vhr;

			if (convertView == null) {

				// 还原成View
				view = LayoutInflater.from(getContext()).inflate(resourceId, null);

				vhr = new ViewHolder();
				vhr.divUserInfo = (ViewGroup) view.findViewById(R.id.divUserInfo);
				vhr.imgUserIcon = (ImageView) view.findViewById(R.id.imgUserIcon);
				vhr.tvUserName = (TextView) view.findViewById(R.id.tvUserName);
				vhr.btnUserDel = (Button) view.findViewById(R.id.btnUserDel);
				
				view.setTag(vhr);
			} else {
				view = convertView;
				vhr = (ViewHolder) view.getTag();
			}
			
			// The row whose id equals the owning userId hides its delete button; a recycled row
			// must have its visibility reset both ways.
			if(obj.getId()==userId){
				vhr.btnUserDel.setVisibility(View.GONE);
			}else{
				vhr.btnUserDel.setVisibility(View.VISIBLE);
			}
			
			final String name = obj.getName();
			final String headIcon = obj.getHeadIcon();

			vhr.tvUserName.setText(name);
			
			if (!Utils.isEmpty(headIcon)) {
				// Stripping Const.SERVER_HOST leaves a relative path, which serves both as the
				// download URL and as the input for the local file name.
				final String url = headIcon.replace(Const.SERVER_HOST, "");
				final String fileName = Utils.toFileName(url);
				File file = new File(fileName);
				if (file.exists()) {

					imageLoader.loadFile(vhr.imgUserIcon, fileName);

				} else {
					
					final ViewHolder holder = vhr;
					
					HttpUtil.doDownload(getContext(), "加载头像", url, fileName, new HttpUtilListener() {
						@Override
						public void onFinish(String response) {
							// 获取图片显示到界面
							if (holder.divUserInfo.getTag() == obj) {
								imageLoader.loadFile(holder.imgUserIcon, fileName);
							}
						}

						@Override
						public void onError(Exception ex) {
							Log.e(TAG, ex.getMessage(), ex);
						}
					});
				}
			} else {
				vhr.imgUserIcon.setImageResource(R.drawable.placeholder_head);
			}
			
			vhr.divUserInfo.setOnClickListener((View.OnClickListener) getContext());
			vhr.divUserInfo.setTag(obj);
			
			vhr.btnUserDel.setOnClickListener((View.OnClickListener) getContext());
			vhr.btnUserDel.setTag(obj);
			
		} catch (Exception ex) {
			Log.e(TAG, ex.getMessage(), ex);
		}
		return view;
	}

	/**
	 * Calls the loader's clearEx, then empties the list backing the adapter, which is the same
	 * list the caller passed in.
	 */
	public void clearEx() {
		try {
			if (imageLoader != null) {
				imageLoader.clearEx();
			}
			this.clear();
		} catch (Exception ex) {
			Log.e(TAG, ex.getMessage(), ex);
		}
	}

	class ViewHolder {
		ViewGroup divUserInfo;
		ImageView imgUserIcon;
		TextView tvUserName;
		Button btnUserDel;
	}

}
