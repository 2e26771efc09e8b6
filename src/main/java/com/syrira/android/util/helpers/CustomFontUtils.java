/*
 * Applies a font from the app's assets to a TextView. The name it is given is either a font file
 * under fonts/ or a res/…xml selector path. setCustomFont reads the view's pressed and selected
 * state into a key. getFontDescriptor resolves the name to an asset name, going through
 * loadFontSelector and the parsed selector when the name is a selector path. loadAndSetTypeFace
 * then loads that asset and sets it on the view. The returned descriptor holds the chosen asset
 * name and the parsed selector, which is null for a plain asset name.
 */
package com.syrira.android.util.helpers;

import android.content.Context;
import android.graphics.Typeface;
import android.util.Log;
import android.widget.TextView;

import com.syrira.android.SyriraApp;
import com.syrira.android.util.constants.XmlNamespaces;
import com.syrira.android.util.selector.CustomAttributeItemKey;
import com.syrira.android.util.selector.CustomAttributeItemSelector;
import com.syrira.android.util.selector.CustomAttributeItemSelectorParser;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParserException;

public class CustomFontUtils {

    private static final String EXTENSION_XML = ".xml";
    private static final String PATH_RES = "res/";
    private static final String CUSTOM_FONT = "customFont";
    private static final String TAG = "CustomFontUtils";

    /**
     * The font is picked for the view's state at the moment of this call, so a later press or
     * selection does not change it here. setCustomFont does not read whether the typeface was
     * actually set.
     */
    public static CustomFontDescriptor setCustomFont(Context ctx, TextView view, String assetNameOrSelectorName){
        CustomAttributeItemKey customAttributeItemKey = new CustomAttributeItemKey(view.isPressed(),  view.isSelected());
        CustomFontDescriptor customFontDescriptor = CustomFontUtils.getFontDescriptor(assetNameOrSelectorName, customAttributeItemKey);
        
        CustomFontUtils.loadAndSetTypeFace(ctx, view, customFontDescriptor.assetName);
        return customFontDescriptor;
    }

    public static class CustomFontDescriptor {
        public String assetName;
        public CustomAttributeItemSelector selector;
    }

    private static boolean isSelectorName(String assetNameOrSelectorName) {
        // res/drawable/title_font.xml
        return assetNameOrSelectorName.startsWith(PATH_RES) && assetNameOrSelectorName.endsWith(EXTENSION_XML);
    }

    public static CustomFontDescriptor getFontDescriptor(String assetNameOrSelectorName, CustomAttributeItemKey customAttributeItemKey) {
        CustomFontDescriptor customFontDescriptor = new CustomFontDescriptor();

        if (isSelectorName(assetNameOrSelectorName)){
            // For res/drawable/title_font.xml this gives the package name, a colon, then
            // drawable/title_font.xml, and the next line strips the .xml.
            String packagePath = assetNameOrSelectorName.replaceFirst(PATH_RES, SyriraApp.getContext().getPackageName() + ":");
            String fontSelectorId = packagePath.replace(EXTENSION_XML, "");
            customFontDescriptor.selector = CustomFontUtils.loadFontSelector(fontSelectorId);
            // A selector that failed to load gives no font, and the view keeps its typeface.
            customFontDescriptor.assetName = customFontDescriptor.selector == null ? null
                    : customFontDescriptor.selector.get(customAttributeItemKey);
        }else{
            customFontDescriptor.assetName = assetNameOrSelectorName;
            customFontDescriptor.selector = null;
        }

        return customFontDescriptor;
    }

    private static CustomAttributeItemSelector loadFontSelector(String fontSelectorId){
        CustomAttributeItemSelectorParser selectorParser = new CustomAttributeItemSelectorParser();

        CustomAttributeItemSelector fontSelector = null;
        // On an XML or I/O failure the stack trace is printed and null is returned. Other
        // exceptions reach the caller.
        try {
            fontSelector = selectorParser.parseSelector(fontSelectorId, XmlNamespaces.NAMESPACE_SYRIRA, CUSTOM_FONT);
        } catch (XmlPullParserException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return fontSelector;
    }

    private static boolean loadAndSetTypeFace(Context ctx, TextView view, String assetName) {
        Typeface tf;

        try {
            // Any failure here, including a name with no matching asset under fonts/, leaves the
            // view's typeface untouched and returns false.
            tf = Typeface.createFromAsset(ctx.getAssets(), "fonts/"+assetName);
        } catch (Exception ex){
            Log.e(TAG, "Failed to render typeface "+assetName);
            ex.printStackTrace();
            return false;
        }

        view.setTypeface(tf);

        return true;
    }
}
