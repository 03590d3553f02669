package com.mivorio.dev905094.app1036326;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

/**
 * Automatically detaches the adapter from this {@link RecyclerView}
 * when this view becomes detached from the window.
 */
public class DetachingRecyclerView extends RecyclerView {

    public DetachingRecyclerView(final Context context) {
        super(context);
    }

    public DetachingRecyclerView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }

    public DetachingRecyclerView(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Passing null with removal true drops the adapter and recycles its views once the view
        // leaves the window, so the adapter no longer holds this view or its holders.
        swapAdapter(null, true);
    }
}
