/*
 * A LinearLayout that reads its fade duration from the slideDuration XML attribute and loads the
 * fade animation resource with that duration. A listener on the animation sets the panel to GONE
 * when the fade ends. A nested SavedState carries a single int through a Parcel.
 */
package com.telbevex.Sridevi;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;

public class SlidingPanel extends LinearLayout {
    /**
     * Duration in milliseconds handed to the fade animation. It is replaced by the slideDuration
     * attribute when that attribute is set.
     */
    private int duration = 300;
    private boolean animating = false; 
    private Animation fadeAnimation = null;
    
    // Hides the panel once an animation finishes
    Animation.AnimationListener animationListener = new Animation.AnimationListener() {

        @Override
        public final void onAnimationStart(Animation animation) {
        }
        @Override
        public final void onAnimationEnd(Animation animation) {
            // Runs only after the animation ends, so the fade plays in full before GONE removes
            // the panel from layout and frees its space.
            setVisibility(View.GONE);
        }
        @Override
        public final void onAnimationRepeat(Animation animation) {
        }
    };
    
    public SlidingPanel(Context context, AttributeSet attrs) {
        super(context, attrs);
        
        TypedArray t = context.obtainStyledAttributes(attrs, R.styleable.SlidingPanel, 0, 0);
        // The fallback of 300 matches the field default, so an unset attribute keeps the same
        // duration.
        duration = t.getInt(R.styleable.SlidingPanel_slideDuration, 300);
        // Recycling returns the array to the framework; the duration has already been copied out,
        // so nothing reads t afterwards.
        t.recycle();
        
        fadeAnimation = AnimationUtils.loadAnimation(context, R.anim.fade);
        // Overrides whatever duration the fade resource itself declares, so the XML attribute
        // decides the timing.
        fadeAnimation.setDuration(duration);
        fadeAnimation.setAnimationListener(animationListener);
    }
    
    /**
     * The constructor must read fields in the same order writeToParcel writes them: superclass
     * state first, then value.
     */
    static class SavedState extends BaseSavedState {
        int value;
 
        private SavedState(Parcel in) {
            super(in);
            value = in.readInt();
        }
 
        @Override
        public void writeToParcel(Parcel out, int flags) {
        	super.writeToParcel(out, flags);
            out.writeInt(value);
        }
 
        /**
         * Android's Parcelable contract uses this CREATOR to rebuild SavedState from a Parcel,
         * including arrays of them.
         */
        public static final Parcelable.Creator<SavedState> CREATOR
                = new Parcelable.Creator<SavedState>() {
            @Override
            public SavedState createFromParcel(Parcel in) {
                return new SavedState(in);
            }
 
            @Override
            public SavedState[] newArray(int size) {
                return new SavedState[size];
            }
        };
    }
}
