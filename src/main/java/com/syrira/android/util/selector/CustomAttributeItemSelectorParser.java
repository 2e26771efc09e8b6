/*
 * Reads a selector XML resource into a CustomAttributeItemSelector. parseSelector resolves a
 * resource name to an id and opens the XML. parseSelectorXml then walks the pull-parser events and
 * turns each item tag into a pressed/selected key mapped to the value of one chosen custom
 * attribute. isValidResource does the same name lookup, so callers can check a name before parsing
 * it.
 */
package com.syrira.android.util.selector;

import android.content.res.XmlResourceParser;

import com.syrira.android.SyriraApp;
import com.syrira.android.util.constants.XmlNamespaces;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class CustomAttributeItemSelectorParser
{
    private static final String SELECTOR = "selector";
    private static final String ITEM = "item";
    private static final String STATE_PRESSED = "state_pressed";
    private static final String STATE_SELECTED = "state_selected";
    private static final String TRUE = "true";

    public CustomAttributeItemSelector parseSelector(String rid, String customAttributeNamespace, String customAttributeName) throws XmlPullParserException, IOException
    {
        int resId = SyriraApp.getContext().getResources().getIdentifier(rid, null, SyriraApp.getContext().getPackageName());
        XmlResourceParser parser = SyriraApp.getContext().getResources().getXml(resId);
        try {
            return parseSelectorXml(parser, customAttributeNamespace, customAttributeName);
        } finally {
            parser.close();
        }
    }
    
    public CustomAttributeItemSelector parseSelectorXml(XmlResourceParser parser, String customAttributeNamespace, String customAttributeName) throws XmlPullParserException, IOException
    {
        CustomAttributeItemSelector resSelector = null;
        int eventType = parser.getEventType();
        while (eventType != XmlPullParser.END_DOCUMENT)
        {
            String name = parser.getName();
            switch (eventType)
            {
                case XmlPullParser.START_TAG:
                    if (name.equals(SELECTOR))
                    {
                        // A selector tag starts a fresh map; a second selector tag would replace
                        // the one built so far, dropping its items.
                        resSelector = new CustomAttributeItemSelector();
                    }
                    else if (name.equals(ITEM))
                    {
                        // Both flags default to false, so an item with no state attributes, or
                        // with a state set to anything other than "true", maps to the key with
                        // both flags off.
                        boolean pressed = false;
                        boolean selected = false;
                        String fontName = null;
                        for (int i = 0; i < parser.getAttributeCount(); i++)
                        {
                            String ns = parser.getAttributeNamespace(i);
                            String an = parser.getAttributeName(i);
                            String av = parser.getAttributeValue(i);
                            // android pressed state
                            if (ns.equals(XmlNamespaces.NAMESPACE_ANDROID) && an.equals(STATE_PRESSED) && av.equals(TRUE))
                            {
                                pressed = true;
                            }
                            
                            // android selected state
                            if (ns.equals(XmlNamespaces.NAMESPACE_ANDROID) && an.equals(STATE_SELECTED) && av.equals(TRUE))
                            {
                                selected = true;
                            }

                            // custom attribute
                            if (ns.equals(customAttributeNamespace) && an.equals(customAttributeName))
                            {
                                // If the custom attribute appears more than once, the last value
                                // wins; if it is absent, fontName stays null and null is stored.
                                fontName = av;
                            }
                        }

                        CustomAttributeItemKey key = new CustomAttributeItemKey(pressed, selected);
                        // HashMap.put replaces any earlier value, so among items with the same
                        // pressed/selected pair the last one in the file wins; e.g. an item with
                        // only android:state_pressed="true" is stored under the key whose hash is
                        // 1.
                        resSelector.put(key, fontName);
                    }
                    break;
            }
            // Only START_TAG events are acted on; the loop ends once next() reports END_DOCUMENT.
            eventType = parser.next();
        }
        // Null when the document had no selector tag.
        return resSelector;
    }
    
    public static boolean isValidResource(String rid)
    {
        // Returns false when the name resolves to no resource, because getIdentifier yields 0. A
        // name without a package is looked up in the app's package, as in parseSelector.
        int resId = SyriraApp.getContext().getResources().getIdentifier(rid, null, SyriraApp.getContext().getPackageName());
        return resId != 0;
    }
}
