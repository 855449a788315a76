/*
 * In-memory copy of one row of the app table plus its lazily loaded icon; rows sort by item
 * number.
 */
package com.prinotra.iot;

import android.graphics.drawable.Drawable;

public class AppRowModel implements Comparable<Object>{
	Drawable icon;
    int id;
    int itemNo;
    String title;
    String packageName;
    String etc;
    
    AppRowModel(int id, int itemNo, String title, String packageName, String etc) {
        this.id = id;
        this.itemNo = itemNo;
        this.title = title;
        this.packageName = packageName;
        this.etc = etc;
    }
    
    /**
     * Zero-padding to three digits makes string order match numeric order for 0 to 999, e.g. 9
     * becomes "009" and sorts before "012".
     */
    @Override
    public int compareTo(Object another) {
    	String value1 = String.format("%03d", this.itemNo);
    	String value2 = String.format("%03d", ((AppRowModel)another).itemNo);
    	
    	return value1.compareToIgnoreCase(value2);
    }
}
