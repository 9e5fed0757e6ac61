/*
 * An ImageView that colours its drawable through a colour filter picked from a ColorStateList by
 * the current drawable state. The tint comes from the tint attribute in the constructors, or from
 * setImageTint at runtime. drawableStateChanged reapplies it so stateful lists follow pressed or
 * focused changes.
 */
package com.telbevex.Sridevi;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.support.v7.widget.TintTypedArray;
import android.util.AttributeSet;
import android.widget.ImageView;

public class TintableImageView extends ImageView
{
	/**
	 * SRC_IN keeps the drawable's alpha shape and replaces its colour with the tint.
	 */
	private PorterDuff.Mode tintMode = PorterDuff.Mode.SRC_IN;
    private ColorStateList tintList;
    
    private void applyTint()
    {
        if (tintList == null)
        {
            return;
        }
        
        // If no state in the list matches, the fallback 0 gives a fully transparent colour.
        setColorFilter(tintList.getColorForState(getDrawableState(), 0), tintMode);
    }
	
    private void loadAttributes(Context context, AttributeSet attributeSet, int defStyle)
    {
        // A Resources.NotFoundException during lookup is swallowed, which leaves tintList at its
        // earlier value.
        try
        {
            if (context == null)
            {
                return;
            }
            
            TintTypedArray typedArray = TintTypedArray.obtainStyledAttributes(context, attributeSet, R.styleable.TintableImageView, defStyle, 0);
			// A result of 0 means the attribute is not a resource reference, so the else branch
			// reads an inline colour.
			int colorListResId = typedArray.getResourceId(R.styleable.TintableImageView_tint, 0);
            
            if (colorListResId != 0)
            {
                tintList = android.support.v7.content.res.AppCompatResources.getColorStateList(context, colorListResId);
            }
            else
            {
                // Returns null when the attribute is unset, and applyTint then leaves the image
                // unfiltered.
                tintList = typedArray.getColorStateList(R.styleable.TintableImageView_tint);
            }
            
            typedArray.recycle();
            applyTint();
        }
        catch (Resources.NotFoundException e)
        {
            /* Ignore */
        }
    }
	
    public TintableImageView(Context context, AttributeSet attributeSet)
    {
        super(context, attributeSet);
        loadAttributes(context, attributeSet, 0);
    }
    
    public TintableImageView(Context context, AttributeSet attributeSet, int defStyle)
    {
        super(context, attributeSet, defStyle);
        loadAttributes(context, attributeSet, defStyle);
    }
    
    public final void setImageTint(ColorStateList tintList, PorterDuff.Mode tintMode)
    {
        this.tintList = tintList;
        this.tintMode = tintMode;
        
        if (tintList != null)
        {
            super.setColorFilter(tintList.getColorForState(getDrawableState(), 0), tintMode);
            // Forces a redraw so the new filter shows at once.
            invalidate();
        }
        else
        {
            // Passing a null list removes any previous tint.
            super.clearColorFilter();
        }
    }
    
    @Override
    protected void drawableStateChanged()
    {
        super.drawableStateChanged();
        
        // Only stateful lists change colour with state, so fixed tints skip the reapply.
        if (tintList != null && tintList.isStateful())
        {
            applyTint();
        }
    }
}
