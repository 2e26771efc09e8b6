/*
 * Compact preview of a gallery that shows its title and the first item's image as a thumbnail. The
 * thumbnail and the open and expand buttons all start GalleryActivity, passing the stored
 * GalleryInfo as an extra. setGallery stores the gallery and then refreshes the preview.
 */
package com.syrira.android.view;

import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.syrira.android.model.pojo.GalleryInfo;
import com.syrira.android.phoenix.R;
import com.syrira.android.presenter.activity.GalleryActivity;
import com.nostra13.universalimageloader.core.ImageLoader;

public class GalleryOpenerView extends FrameLayout {
    private ImageView thumbnail;
    private TextView titleText;
    private GalleryInfo gallery;
    
    /**
     * Shared by the thumbnail and both buttons. It reads gallery at click time, so it sends
     * whatever setGallery last stored, possibly null, under KEY_GALLERY_INFO.
     */
    private final View.OnClickListener onClick = new View.OnClickListener() {
        
        @Override
        public void onClick(View v) {
            Context c = v.getContext();
            // The activity is started only when the clicked view has a context.
            if (c != null) {
                Intent i = new Intent(c, GalleryActivity.class);
                i.putExtra(GalleryActivity.KEY_GALLERY_INFO, gallery);
                c.startActivity(i);
            }
        }
    };

    public GalleryOpenerView(Context context) {
        super(context);
        init(context,null);
    }

    public GalleryOpenerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context,attrs);
    }

    public GalleryOpenerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context,attrs);
    }
    
    private void init(Context context, AttributeSet attrs) {
        // The onClick field is initialised before the constructor body runs, so it is ready to be
        // attached here.
        View v = inflate(context, R.layout.view_gallery_opener, this);
        thumbnail = (ImageView)v.findViewById(R.id.gallery_thumbnail);
        titleText = (TextView)v.findViewById(R.id.gallery_title);
        
        thumbnail.setOnClickListener(onClick);
        v.findViewById(R.id.gallery_open_button).setOnClickListener(onClick);
        v.findViewById(R.id.gallery_expand_button).setOnClickListener(onClick);
    }
    
    public void setGallery(GalleryInfo gi) {
        gallery = gi;
        onGalleryChange();
    }
    
    private void onGalleryChange() {
        // A null gallery leaves the previous thumbnail and title in place rather than clearing
        // them.
        if (gallery != null) {
        	GalleryInfo.Item[] items = gallery.getItems();
        	// With no items, the thumbnail is left unchanged but the title is still set; otherwise
        	// item 0's image URL is loaded through the shared ImageLoader instance.
        	if(items != null && items.length>0){
	            String url = gallery.getItems()[0].getImageUrl();
	            ImageLoader.getInstance().displayImage(url, thumbnail);
        	}
            titleText.setText(gallery.getTitle());
        }
    }
}
