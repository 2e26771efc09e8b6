/*
 * Produces a gallery opener as a native view or as HTML, and the full gallery list as HTML. The
 * HTML versions start from template files under assets/html and replace comment markers with
 * HTML-escaped gallery values. The list HTML puts one filled item template per gallery item into
 * the container template's gallery marker. Templates are read from the assets again on each use.
 */
package com.syrira.android.presenter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.syrira.android.model.pojo.GalleryInfo;
import com.syrira.android.phoenix.R;
import com.syrira.android.util.helpers.StringUtil;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.IOException;
import java.io.InputStream;

public class GalleryBuilder
{
    /**
     * Comment-style markers that the asset templates are expected to contain.
     */
    public static final String PLACEHOLDER_TITLE = "<!--TITLE-->";
    public static final String PLACEHOLDER_IMG_SRC = "<!--IMG-->";
    public static final String PLACEHOLDER_CAPTION = "<!--CAPTION-->";
    public static final String PLACEHOLDER_CREDIT = "<!--CREDIT-->";
    public static final String PLACEHOLDER_GALLERY = "<!--GALLERY-->";
    public static final String PLACEHOLDER_ID = "<!--GALLERYID-->";

    private Context context;
    private GalleryInfo gallery;

    public GalleryBuilder(Context context, GalleryInfo gallery)
    {
        this.context = context;
        this.gallery = gallery;
    }

    /**
     * Needs at least one gallery item, because the first item's image is the thumbnail; the
     * thumbnail, open button and expand button share one click listener.
     */
    public View createOpener(ViewGroup container, View.OnClickListener listener)
    {
        LayoutInflater inflater = LayoutInflater.from(context);
        View v = inflater.inflate(R.layout.view_gallery_opener, container, false);
        v.setVisibility(View.VISIBLE);

        // thumbnail
        ImageView thumbnail = (ImageView)v.findViewById(R.id.gallery_thumbnail);
        String url = gallery.getItems()[0].getImageUrl();
        ImageLoader.getInstance().displayImage(url, thumbnail);

        // title
        TextView titleText = (TextView)v.findViewById(R.id.gallery_title);
        titleText.setText(gallery.getTitle());

        // click
        thumbnail.setOnClickListener(listener);

        v.findViewById(R.id.gallery_open_button).setOnClickListener(listener);
        v.findViewById(R.id.gallery_expand_button).setOnClickListener(listener);

        return v;
    }

    public StringBuilder createOpenerHtml()
    {
        // container
        StringBuilder builder = new StringBuilder(loadHtml("gallery_opener.html"));
        StringUtil.replace(builder, PLACEHOLDER_TITLE, escapeHtml(gallery.getTitle()));
        StringUtil.replace(builder, PLACEHOLDER_IMG_SRC, escapeHtml(gallery.getItems()[0].getImageUrl()));
        // The id is a number, so it is not escaped, and it is the one marker filled with
        // replaceAll.
        StringUtil.replaceAll(builder, PLACEHOLDER_ID, Integer.toString(gallery.getId()));

        return builder;
    }

    public StringBuilder createListHtml()
    {
        // container
        StringBuilder galleryBuilder = new StringBuilder(loadHtml("gallery_container.html"));

        // items
        StringBuilder itemsBuilder = new StringBuilder();
        // Items are appended in the order of getItems.
        for (GalleryInfo.Item item : gallery.getItems())
        {
            itemsBuilder.append(createItem(item));
        }

        StringUtil.replace(galleryBuilder, PLACEHOLDER_GALLERY, itemsBuilder.toString());

        return galleryBuilder;
    }

    private StringBuilder createItem(GalleryInfo.Item item)
    {
        StringBuilder builder = new StringBuilder(loadHtml("gallery_item.html"));
        StringUtil.replace(builder, PLACEHOLDER_TITLE, escapeHtml(item.getTitle()));
        StringUtil.replace(builder, PLACEHOLDER_IMG_SRC, escapeHtml(item.getImageUrl()));
        StringUtil.replace(builder, PLACEHOLDER_CAPTION, escapeHtml(item.getDescription()));
        StringUtil.replace(builder, PLACEHOLDER_CREDIT, escapeHtml(item.getCredit()));

        return builder;
    }

    private static String escapeHtml(String text)
    {
        // Null stays null instead of being encoded.
        return text == null ? null : TextUtils.htmlEncode(text);
    }

    /**
     * Reads the asset into a String using the platform default charset; on IOException the stack
     * trace is printed and null is returned, and the stream is closed in every case where it was
     * opened.
     */
    private String loadHtml(String assetName)
    {
        InputStream in = null;

        try
        {
            in = context.getAssets().open("html/" + assetName);
            byte[] data = new byte[in.available()];
            in.read(data);
            return new String(data);
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
        finally
        {
            if (in != null)
            {
                try {
                    in.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        return null;
    }

}
