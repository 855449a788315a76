/*
 * Holds one text-list row and orders rows by item number. compareTo zero-pads both numbers to
 * three digits before comparing the strings, so 7 ("007") sorts before 12 ("012").
 */
package com.prinotra.iot;

import android.graphics.Color;

public class TextRowModel implements Comparable<Object>
{
    int id;
    int itemNo;
    String text;
    String type;
    String etc;
    int color;
    
    TextRowModel(int id, int itemNo, String text, String type, String etc) {
    	this.id = id;
    	this.itemNo = itemNo;
    	this.text = text;
    	this.type = type;
    	this.etc = etc;
    	color = Color.LTGRAY;
    }
    
	public int compareTo(Object obj) {
		String id1 = String.format("%03d", itemNo);
		String id2 = String.format("%03d", ((TextRowModel)obj).itemNo);
		
		return id1.compareToIgnoreCase(id2);
	}
}
