/*
 * A LinearLayout that reads a duration from its SlidingPanel styleable attributes, using 300 when
 * the attribute is absent, and loads the fade animation resource at construction. Its animation
 * listener sets the panel to GONE when an animation it is attached to ends. SavedState carries a
 * visibility int through a Parcel after the superclass state.
 */
package com.mivorio.dev905094.app1036326;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;

public class SlidingPanel extends LinearLayout {
    private int duration = 300;
    private boolean animating = false;
    private Animation fadeAnimation = null;

    public SlidingPanel(Context context, AttributeSet attrs) {
        super(context, attrs);

        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.SlidingPanel, 0, 0);
        duration = a.getInt(R.styleable.SlidingPanel_duration, 300);
        a.recycle();

        fadeAnimation = AnimationUtils.loadAnimation(context, R.anim.fade);
    }

    @SuppressWarnings("unused")
    Animation.AnimationListener animationListener = new Animation.AnimationListener() {
        public final void onAnimationStart(Animation animation) { }

        public final void onAnimationEnd(Animation animation) {
            setVisibility(GONE);
        }

        public final void onAnimationRepeat(Animation animation) { }
    };

    /**
     * writeToParcel writes the superclass state and then visibility, and the Parcel constructor
     * reads them in the same order. Both orders must be changed together.
     */
    static class SavedState extends BaseSavedState {
        int visibility;

        SavedState(Parcel in) {
            super(in);
            visibility = in.readInt();
        }

        @Override
        public void writeToParcel(Parcel out, int flags) {
            super.writeToParcel(out, flags);
            out.writeInt(visibility);
        }

        /**
         * Parcelable requires this static CREATOR to rebuild SavedState instances and arrays from
         * a Parcel.
         */
        public static final Parcelable.Creator<SavedState> CREATOR = new Parcelable.Creator() {
            public SavedState createFromParcel(Parcel in) { return new SavedState(in); }
            public SavedState[] newArray(int size) { return new SavedState[size]; }
        };
    }

}
