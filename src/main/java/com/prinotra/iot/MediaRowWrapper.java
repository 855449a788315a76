/*
 * Keeps one list row view and finds its number label, thumbnail and file name children on first
 * request, caching each so later calls skip the view search.
 */
package com.prinotra.iot;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

class MediaRowWrapper {
    View base;
    TextView itemNo = null;
    ImageView thumbnailImage = null;
    TextView fileName = null;

    MediaRowWrapper(View base){
        this.base = base;

    }

    public TextView getItemNo(){
        // Null means not yet found; an id missing from the layout stays null and is searched again
        // on every call.
        if(itemNo == null) {
            itemNo = (TextView)base.findViewById(R.id.itemNo);
        }
        return itemNo;
    }

    public ImageView getThumbnailImage(){
        if(thumbnailImage == null) {
            thumbnailImage = (ImageView)base.findViewById(R.id.thumbnailImage);
        }
        return thumbnailImage;
    }

    public TextView getFileName(){
        if(fileName == null) {
            fileName = (TextView)base.findViewById(R.id.fileName);
        }
        return fileName;
    }
}
