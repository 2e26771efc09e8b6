/*
 * EditText that applies the font named by the customFont attribute through CustomFontUtils and
 * keeps the descriptor it returns. On each drawable state change it looks up the font for the
 * current pressed/selected state in that descriptor's selector and reapplies it when it differs
 * from the font in use.
 */
package com.syrira.android.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.EditText;
import android.widget.TextView;

import com.syrira.android.phoenix.R;
import com.syrira.android.util.helpers.CustomFontUtils;
import com.syrira.android.util.selector.CustomAttributeItemKey;

public class EditTextEx extends EditText
{
    private CustomFontUtils.CustomFontDescriptor customFontDescriptor;
    
    public EditTextEx(Context context)
    {
        // Without attributes no descriptor is created, so drawableStateChanged never swaps fonts.
        super(context);
    }

    public EditTextEx(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        setCustomFont(context, this, attrs);
    }

    public EditTextEx(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        setCustomFont(context, this, attrs);
    }

    public void setCustomFont(Context ctx, TextView tv, AttributeSet attrs)
    {
        TypedArray a = ctx.obtainStyledAttributes(attrs, R.styleable.EditTextEx);
        // It is null when the attribute is absent.
        String tf = a.getString(R.styleable.EditTextEx_customFont);
        customFontDescriptor = CustomFontUtils.setCustomFont(ctx, tv, tf);
        a.recycle();
    }
    
    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();
        if (customFontDescriptor != null && customFontDescriptor.selector != null)
        {
            CustomAttributeItemKey key = new CustomAttributeItemKey(isPressed(), isSelected());
            String af = customFontDescriptor.selector.get(key);
            // Skips states with no font mapped and avoids reloading the font already applied;
            // assetName is updated first so that later state changes compare against the new font.
            if (af != null && !af.equals(customFontDescriptor.assetName))
            {
                customFontDescriptor.assetName = af;
                CustomFontUtils.setCustomFont(getContext(), this, af);
            }
        }
    }

}
