/*
 * Decodes images from drawable names or file paths and sets them on ImageView widgets, optionally
 * scaling them to a fixed size. Every decoded bitmap passes through keep, which scales it, records
 * it for clearEx and stores it under its key. The cache flag only decides whether that map is read
 * before decoding. clearEx recycles everything recorded and empties both collections.
 */
package com.jalribex.bxt.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

/**
 * 图片加载：按drawable名称或文件加载到ImageView；width、height大于0时缩放；cache时同名图片只解码一次
 */
public class ImageLoader {
	private final Context context;
	private final int width;
	private final int height;
	private final boolean cache;
	/**
	 * Keyed by drawable name or file path. It is written on every decode but read only when cache
	 * is true.
	 */
	private final Hashtable<String, Bitmap> cached = new Hashtable<String, Bitmap>();
	/**
	 * Holds every bitmap kept, including repeats decoded again when cache is false, so that
	 * clearEx can recycle each one.
	 */
	private final List<Bitmap> bitmaps = new ArrayList<Bitmap>();

	public ImageLoader(Context context, int width, int height, boolean cache) {
		this.context = context;
		this.width = width;
		this.height = height;
		this.cache = cache;
	}

	public void loadRes(ImageView iv, String resName) {
		Bitmap bmp = cache ? cached.get(resName) : null;
		if (bmp == null) {
			// getIdentifier looks the name up among the drawable resources of this app's package
			// and returns 0 when nothing matches.
			int resId = context.getResources().getIdentifier(resName, "drawable", context.getPackageName());
			bmp = keep(resName, BitmapFactory.decodeResource(context.getResources(), resId));
		}
		// Unlike loadFile, a failed decode still reaches the view here, as null.
		iv.setImageBitmap(bmp);
	}

	public void loadFile(ImageView iv, String fileName) {
		Bitmap bmp = cache ? cached.get(fileName) : null;
		if (bmp == null) {
			bmp = keep(fileName, BitmapFactory.decodeFile(fileName));
		}
		if (bmp != null) {
			iv.setImageBitmap(bmp);
		}
	}

	public Bitmap getBitmap(ImageView iv) {
		Drawable drawable = iv.getDrawable();
		// Returns null when the view holds no drawable, or holds one that is not bitmap-backed.
		return drawable instanceof BitmapDrawable ? ((BitmapDrawable) drawable).getBitmap() : null;
	}

	/**
	 * 释放加载过的图片
	 */
	public void clearEx() {
		for (Bitmap bmp : bitmaps) {
			bmp.recycle();
		}
		bitmaps.clear();
		cached.clear();
	}

	private Bitmap keep(String key, Bitmap bmp) {
		if (bmp != null) {
			if (width > 0 && height > 0) {
				// Scales to exactly width by height and ignores the aspect ratio: a 200x100 image
				// with 80 and 80 becomes 80x80.
				bmp = Bitmap.createScaledBitmap(bmp, width, height, true);
			}
			bitmaps.add(bmp);
			cached.put(key, bmp);
		}
		return bmp;
	}
}
