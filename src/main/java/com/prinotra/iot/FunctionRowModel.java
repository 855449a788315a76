/*
 * Holds a resource id and a slash-separated label split into group, function name and add flag;
 * instances sort by label ignoring case.
 */
package com.prinotra.iot;

public class FunctionRowModel implements Comparable<Object> {
	public int resid;
	public String label;
	public String groupName;
	public String functionName;
	public boolean canAdd;
	
	public FunctionRowModel(int rId, String label) {
		super();
		this.resid = rId;
		this.label = label;
		// Each part is parsed separately, so "Motor/Speed" leaves canAdd false and a label without
		// slashes leaves functionName null.
		try{ this.groupName = label.split("/")[0];}catch(Exception e){}
		try{ this.functionName = label.split("/")[1];}catch(Exception e){}
		try{ this.canAdd = Boolean.parseBoolean(label.split("/")[2]);}catch(Exception e){ this.canAdd = false;}
	}
	
	@Override
	public int compareTo(Object another) {
		String s1 = label;
		String s2 = ((FunctionRowModel)another).label;
		return s1.compareToIgnoreCase(s2);
	}
}
