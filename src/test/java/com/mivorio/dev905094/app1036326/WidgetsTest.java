/*
 * Tests the app's custom views. AspectRatioImageView is checked for sizing against an ancestor,
 * and SlidingPanel for reading its duration attribute. SelectiveDividerItemDecoration is checked
 * for gaps and drawing only around holders that ask for a divider. DetachingRecyclerView is
 * checked for dropping its adapter once removed from the window. Private fields are read by
 * reflection where there is no getter. A small shared adapter alternates plain and divider holders
 * by position, giving the decoration test a known pattern.
 */
package com.mivorio.dev905094.app1036326;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.app.Activity;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.ShapeDrawable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import java.lang.reflect.Field;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class WidgetsTest {
    /**
     * JUnit makes a new instance for each test method, so each test gets its own set-up activity.
     */
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    @Test
    public void aspectRatioImageViewFollowsItsRatioWithinItsAncestor() {
        FrameLayout ancestor = new FrameLayout(activity);
        // The ancestor borrows R.id.action_bar only so that the parentId attribute can name an id
        // that exists.
        ancestor.setId(R.id.action_bar);
        ancestor.setLayoutParams(new ViewGroup.LayoutParams(400, 400));
        // aspect="width" with widthRatio 0.5 ties the width to half the ancestor's width; the
        // height then follows the drawable.
        AspectRatioImageView image = new AspectRatioImageView(activity, Robolectric.buildAttributeSet()
                .addAttribute(R.attr.aspect, "width").addAttribute(R.attr.parentId, "@id/action_bar")
                .addAttribute(R.attr.widthRatio, "0.5").build());
        ShapeDrawable drawable = new ShapeDrawable();
        // A 200 by 100 drawable is a 2:1 ratio, so the height is half the width.
        drawable.setIntrinsicWidth(200);
        drawable.setIntrinsicHeight(100);
        image.setImageDrawable(drawable);
        ancestor.addView(image);
        image.measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.AT_MOST));
        // The ancestor's 400 at ratio 0.5 limits the width to 200, so the height is 100, not 150.
        assertEquals(100, image.getMeasuredHeight());
    }

    @Test
    public void slidingPanelReadsItsDuration() throws Exception {
        SlidingPanel panel = new SlidingPanel(activity, Robolectric.buildAttributeSet()
                .addAttribute(R.attr.duration, "750").build());
        // duration is private, so it is read by reflection; the attribute string "750" must come
        // out as the int 750.
        Field duration = SlidingPanel.class.getDeclaredField("duration");
        duration.setAccessible(true);
        assertEquals(750, duration.getInt(panel));
    }

    static class Holder extends RecyclerView.ViewHolder {
        Holder(View view) {
            super(view);
        }
    }

    /**
     * Opts in to a divider; a plain Holder does not implement the listener and gets none.
     */
    static class DividerHolder extends Holder implements SelectiveDividerItemDecoration.DividerVisibilityListener {
        DividerHolder(View view) {
            super(view);
        }

        @Override
        public boolean isDividerEnabled() {
            return true;
        }
    }

    private static RecyclerView.Adapter<Holder> adapter(final int count) {
        return new RecyclerView.Adapter<Holder>() {
            @Override
            public Holder onCreateViewHolder(ViewGroup parent, int viewType) {
                View view = new View(parent.getContext());
                // A fixed 100 by 50 size, so all four rows fit and are laid out in the activity's
                // window.
                view.setLayoutParams(new RecyclerView.LayoutParams(100, 50));
                // getItemViewType gives position % 2, so with four items positions 1 and 3 get
                // DividerHolders and positions 0 and 2 get plain holders.
                return viewType == 1 ? new DividerHolder(view) : new Holder(view);
            }

            @Override
            public void onBindViewHolder(Holder holder, int position) {
            }

            @Override
            public int getItemViewType(int position) {
                return position % 2;
            }

            @Override
            public int getItemCount() {
                return count;
            }
        };
    }

    @Test
    public void dividerDecorationOffsetsOnlyTheHoldersThatAskForADivider() throws Exception {
        DetachingRecyclerView recycler = new DetachingRecyclerView(activity);
        recycler.setLayoutManager(new LinearLayoutManager(activity));
        recycler.setAdapter(adapter(4));
        activity.setContentView(recycler);
        ShadowLooper.idleMainLooper();
        SelectiveDividerItemDecoration decoration = new SelectiveDividerItemDecoration(activity, null, LinearLayoutManager.VERTICAL);
        // The expected gap is the theme's list divider height plus the material padding on both
        // sides.
        int pad = activity.getResources().getDimensionPixelOffset(R.dimen.material_padding);
        TypedArray a = activity.obtainStyledAttributes(new int[]{android.R.attr.listDivider});
        int dividerHeight = a.getDrawable(0).getIntrinsicHeight();
        a.recycle();
        Rect withDivider = new Rect();
        // Passing null for the RecyclerView.State works here, so getItemOffsets does not read the
        // state.
        decoration.getItemOffsets(withDivider, recycler.getChildAt(1), recycler, null);
        Rect without = new Rect();
        decoration.getItemOffsets(without, recycler.getChildAt(2), recycler, null);
        // Item 1 asks for a divider, so its top offset is dividerHeight + 2 * pad; for example, a
        // 1 px divider with 16 px padding gives 33.
        assertEquals(dividerHeight + 2 * pad, withDivider.top);
        // Item 2 is a plain holder and gets no offset on any side.
        assertEquals(new Rect(0, 0, 0, 0), without);
        // Drawn in the gap above the last item, which asks for one.
        recycler.addItemDecoration(decoration);
        // Adding the decoration triggers a new layout; idling applies it before the drawing below.
        ShadowLooper.idleMainLooper();
        // Every divider is drawn with the same drawable, so the bounds left on it afterwards
        // belong to the last one drawn, item 3's.
        decoration.onDraw(new Canvas(), recycler, null);
        Field divider = SelectiveDividerItemDecoration.class.getDeclaredField("divider");
        divider.setAccessible(true);
        Rect bounds = ((Drawable) divider.get(decoration)).getBounds();
        // The divider's bottom edge meets the item's top, and it is exactly dividerHeight tall.
        assertEquals(recycler.getChildAt(3).getTop() - dividerHeight, bounds.top);
        assertEquals(recycler.getChildAt(3).getTop(), bounds.bottom);
    }

    @Test
    public void detachingRecyclerViewLetsGoOfItsAdapter() {
        DetachingRecyclerView recycler = new DetachingRecyclerView(activity);
        recycler.setLayoutManager(new LinearLayoutManager(activity));
        recycler.setAdapter(adapter(2));
        FrameLayout root = new FrameLayout(activity);
        root.addView(recycler);
        // setContentView attaches the recycler to the window, and it keeps its adapter while
        // attached.
        activity.setContentView(root);
        assertNotNull(recycler.getAdapter());
        // Removing it detaches it from the window, which must clear its adapter.
        root.removeView(recycler);
        assertNull(recycler.getAdapter());
    }
}
