/*
 * Caches the item-number, text and etc views of one list row. Each view is looked up in the row
 * view on first request and reused after that, so recycled rows avoid repeated findViewById calls.
 */
package com.prinotra.iot;

import android.view.View;
import android.widget.TextView;

class TextRowWrapper {
	TextView itemNo;
	TextView text;
	TextView etc;
    View base; 

    TextRowWrapper(View base)
    {
        this.base=base; 
    } 
    
    public TextView getItemNo()
    {
        if (itemNo == null)
        {
        	itemNo = (TextView)base.findViewById(R.id.itemNo);
        }
            
        return itemNo;
    }
    
    public TextView getText()
    {
        if (text == null)
        {
            text = (TextView)base.findViewById(R.id.text);
        }
            
        return text;
    }
    
    public TextView getEtc()
    {
        if (etc == null)
        {
            etc = (TextView)base.findViewById(R.id.etc);
        }
            
        return etc;
    }
}
