/*
 * Holds the values parsed from a selector resource, keyed by pressed/selected state; callers fill
 * it with put and read it with get.
 */
package com.syrira.android.util.selector;

import java.util.HashMap;

public class CustomAttributeItemSelector
{
    HashMap<CustomAttributeItemKey, String> map = null;
    
    public CustomAttributeItemSelector()
    {
        super();
        map = new HashMap<CustomAttributeItemKey, String>();
    }

    /**
     * Returns null for a state that was never put, and also for an item that was put without the
     * custom attribute.
     */
    public String get(CustomAttributeItemKey key)
    {
        return map.get(key);
    }
    
    public void put(CustomAttributeItemKey key, String value)
    {
        map.put(key, value);
    }

}
