package com.mivorio.dev905094.app1036326;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.ShapeDrawable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.View.MeasureSpec;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class WidgetsTest {
    private final Context context = Robolectric.setupActivity(Activity.class);

    @Test
    public void aspectRatioImageViewTakesItsHeightFromTheWidthItsAncestorAllows() {
        FrameLayout ancestor = new FrameLayout(context);
        ancestor.setId(R.id.contentAdLayout);
        ancestor.setLayoutParams(new ViewGroup.LayoutParams(400, 400));
        AspectRatioImageView image = new AspectRatioImageView(context, Robolectric.buildAttributeSet()
                .addAttribute(R.attr.aspect, "width")
                .addAttribute(R.attr.widthRatio, "0.5")
                .addAttribute(R.attr.parentId, "@id/contentAdLayout").build());
        ShapeDrawable drawable = new ShapeDrawable();
        drawable.setIntrinsicWidth(200);
        drawable.setIntrinsicHeight(100);
        image.setImageDrawable(drawable);
        ancestor.addView(image);
        image.measure(MeasureSpec.makeMeasureSpec(400, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(400, MeasureSpec.AT_MOST));
        // The ancestor's 400 times 0.5 limits the width to 200, so a 2:1 drawable is 100 high.
        assertEquals(100, image.getMeasuredHeight());
    }

    @Test
    public void slidingPanelReadsItsDuration() {
        SlidingPanel panel = new SlidingPanel(context, Robolectric.buildAttributeSet().addAttribute(R.attr.duration, "150").build());
        assertEquals(150, (int) ReflectionHelpers.getField(panel, "duration"));
        assertEquals(300, (int) ReflectionHelpers.getField(new SlidingPanel(context, null), "duration"));
    }

    static class Holder extends RecyclerView.ViewHolder {
        Holder(View view) {
            super(view);
        }
    }

    static class DividerHolder extends Holder implements SelectiveDividerItemDecoration.DividerVisibilityListener {
        DividerHolder(View view) {
            super(view);
        }

        @Override
        public boolean isDividerEnabled() {
            return true;
        }
    }

    static class Adapter extends RecyclerView.Adapter<Holder> {
        @Override
        public int getItemViewType(int position) {
            return position == 1 ? 1 : 0;
        }

        @Override
        public Holder onCreateViewHolder(ViewGroup parent, int viewType) {
            View row = new View(parent.getContext());
            row.setLayoutParams(new RecyclerView.LayoutParams(100, 10));
            return viewType == 1 ? new DividerHolder(row) : new Holder(row);
        }

        @Override
        public void onBindViewHolder(Holder holder, int position) {
        }

        @Override
        public int getItemCount() {
            return 3;
        }
    }

    @Test
    public void dividerDecorationOffsetsOnlyTheHoldersThatAskForADivider() {
        RecyclerView list = new RecyclerView(context);
        list.setLayoutManager(new LinearLayoutManager(context));
        list.setAdapter(new Adapter());
        list.measure(MeasureSpec.makeMeasureSpec(100, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(100, MeasureSpec.EXACTLY));
        list.layout(0, 0, 100, 100);
        SelectiveDividerItemDecoration decoration = new SelectiveDividerItemDecoration(context, null, LinearLayoutManager.VERTICAL);
        int divider = context.obtainStyledAttributes(new int[]{android.R.attr.listDivider}).getDrawable(0).getIntrinsicHeight();
        int padding = context.getResources().getDimensionPixelOffset(R.dimen.material_padding);
        Rect first = new Rect();
        decoration.getItemOffsets(first, list.getChildAt(1), list, null);
        assertEquals(new Rect(0, divider + 2 * padding, 0, 0), first);
        Rect last = new Rect();
        decoration.getItemOffsets(last, list.getChildAt(2), list, null);
        assertEquals(new Rect(0, 0, 0, padding), last);
    }

    @Test
    public void detachingRecyclerViewLetsGoOfItsAdapter() {
        Activity activity = (Activity) context;
        DetachingRecyclerView list = new DetachingRecyclerView(activity);
        activity.setContentView(list);
        list.setAdapter(new Adapter());
        ((ViewGroup) list.getParent()).removeView(list);
        assertNull(list.getAdapter());
    }
}
