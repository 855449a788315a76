/*
 * Holds one media row with its file path, its own density (320 by default) and a bitmap. It can
 * decode that bitmap either at its own density or scaled to a target density, and it sorts rows by
 * zero-padded item number.
 */
package com.prinotra.iot;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

public class MediaRowModel implements Comparable<Object> {

	int id;
	int itemNo;
	String path;
	String fileName;
	String etc;
	Bitmap bitmap;
	int dpi = 320;
	String type;
	String description;
	MediaRowModel(int id, int itemNo, String path, String fileName, String type, int dpi, String description, String etc) {
		this.id = id;
		this.itemNo = itemNo;
		this.path = path;
		this.fileName = fileName;
		this.type = type;
		this.dpi = dpi;
		this.description = description;
		this.etc = etc;
	}

	/**
	 * Any previous bitmap is recycled before decoding. Any exception leaves bitmap null.
	 */
	public void setBitmap() {
		try {
			if (bitmap != null) {
				bitmap.recycle();
			}
			bitmap = BitmapFactory.decodeFile(path);
		} catch (Exception e) {
			bitmap = null;
		}
	}

	public void setBitmap(int dpi) {
		try {
			if (bitmap != null) {
				bitmap.recycle();
			}
			if(dpi != this.dpi) {
				// The factor is rounded down to one decimal. For example, 240/320 = 0.75 becomes
				// 0.7, so a 200x100 image is scaled to 140x70; 480/320 gives 1.5. If decoding
				// fails, temp is null and the resulting exception sets bitmap to null.
				float density = (float)dpi / (float)this.dpi;
				density = (float)Math.floor(density * 10f) / 10f;
				Bitmap temp = BitmapFactory.decodeFile(path);
				bitmap = Bitmap.createScaledBitmap(temp, (int)(temp.getWidth()*density), (int)(temp.getHeight()*density), true);
				// At a factor of 1.0 the scaled bitmap is temp itself, which must then be kept.
				if (bitmap != temp)
					temp.recycle();
			} else {
				bitmap = BitmapFactory.decodeFile(path);
			}
		} catch (Exception e) {
			bitmap = null;
		}
	}

	@Override
	public int compareTo(Object another) {
		String id = String.format("%03d", itemNo);
		String anotherId = String.format("%03d", ((MediaRowModel)another).itemNo);
		return id.compareToIgnoreCase(anotherId);
	}

}
