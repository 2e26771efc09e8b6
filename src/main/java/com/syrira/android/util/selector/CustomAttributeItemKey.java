/*
 * Value key for a selector entry, built from the pressed and selected flags so that equal flag
 * pairs find the same map slot.
 */
package com.syrira.android.util.selector;

public class CustomAttributeItemKey
{
    private boolean pressed = false;
    private boolean selected = false;
    
    public CustomAttributeItemKey(boolean pressed, boolean selected)
    {
        super();
        this.pressed = pressed;
        this.selected = selected;
    }

    @Override
    public boolean equals(Object obj)
    {
        return obj != null && obj.getClass() == getClass() && hashCode() == ((CustomAttributeItemKey)obj).hashCode();
    }

    @Override
    public int hashCode()
    {
        // Packs pressed as bit value 1 and selected as bit value 2, giving 0 to 3 with one value
        // per flag pair; equals relies on this, e.g. both true gives 3.
        int res = 0;
        if (pressed)
            res |= 1;
        if (selected)
            res |= 2;
        return res;
    }

}
