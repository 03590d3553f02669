/*
 * Adds spacing and a themed divider between the items of a linear RecyclerView, letting each view
 * holder opt in or out. getItemOffsets reserves a gap before each qualifying item: the divider's
 * thickness plus divider padding, with extra edge padding at the first item after the header and
 * at the last item. onDraw then paints the divider inside that gap. Both methods apply the same
 * position > 0 and shouldDrawDivider test, so space is reserved exactly where a divider is drawn.
 * The orientation is fixed at construction and decides whether gaps are vertical or horizontal.
 */
package com.mivorio.dev905094.app1036326;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;

@SuppressWarnings({"unused", "WeakerAccess"})
public class SelectiveDividerItemDecoration extends RecyclerView.ItemDecoration {
  // Fallback used by shouldDrawDivider when a holder does not implement DividerVisibilityListener.
  private boolean defaultDivider;
  private Drawable divider;
  private int orientation;
  private boolean hasHeader;
  private int dividerPadding;
  private int edgePadding;


  // View holders implement this to switch their own divider on or off, overriding defaultDivider.
  public interface DividerVisibilityListener {
    boolean isDividerEnabled();
  }

  // Takes the divider from the theme's listDivider attribute. It throws IllegalArgumentException
  // unless orientation is LinearLayoutManager.VERTICAL or HORIZONTAL. With hasHeader true,
  // position 0 counts as a header, so edge padding goes to position 1. Both paddings start from
  // the same dimension.
  public SelectiveDividerItemDecoration(Context context, AttributeSet attrs, int orientation) {
    final TypedArray a = context.obtainStyledAttributes(attrs, new int[]{android.R.attr.listDivider});
    divider = a.getDrawable(0);
    a.recycle();
    if (orientation != LinearLayoutManager.VERTICAL && orientation != LinearLayoutManager.HORIZONTAL) {
      throw new IllegalArgumentException("invalid orientation");
    }
    this.orientation = orientation;
    hasHeader = true;
    dividerPadding = context.getResources().getDimensionPixelOffset(R.dimen.material_padding);
    edgePadding = dividerPadding;
  }

  // Resolves the holder for the child view and asks it first, so a per-item choice always wins
  // over defaultDivider.
  private boolean shouldDrawDivider(final View view, final RecyclerView parent) {
    final RecyclerView.ViewHolder holder = parent.getChildViewHolder(view);
    if (holder instanceof DividerVisibilityListener) return ((DividerVisibilityListener) holder).isDividerEnabled();
    return defaultDivider;
  }

  @Override
  public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
    boolean drawDivider;
    int position = parent.getChildLayoutPosition(view);
    int itemCount = parent.getAdapter().getItemCount();
    int start = 0;
    int end = 0;

    // With a header, the first real item is position 1, so leading edge padding lands there rather
    // than on the header.
    int headerOffset = (hasHeader ? 1 : 0);
    if (position == headerOffset) {
      start = edgePadding;
    } else if (position == parent.getAdapter().getItemCount() - 1) {
      end = edgePadding;
    }
    // Position 0 never gets a divider, whatever the holder reports.
    drawDivider = position > 0 && shouldDrawDivider(view, parent);
    if (drawDivider) {
      // Example, vertical with a 2 px divider and both paddings at 16 px: position 1 gets start 16
      // + 16 = 32, so its top offset is 2 + 32 = 34 and its bottom offset is 0.
      start += dividerPadding;
      if (orientation == LinearLayoutManager.VERTICAL) {
        outRect.set(0, divider.getIntrinsicHeight(), 0, 0);
        outRect.set(0, divider.getIntrinsicHeight() + start, 0, end);
      } else {
        outRect.set(divider.getIntrinsicWidth(), 0, 0, 0);
        outRect.set(divider.getIntrinsicWidth() + start, 0, end, 0);
      }
    } else {
      if (orientation == LinearLayoutManager.VERTICAL) outRect.set(0, start, 0, end);
      else outRect.set(start, 0, end, 0);
    }

  }

  @Override
  public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
    // Each orientation assigns only some of these, so all start at zero
    int left = 0, right = 0, top = 0, bottom = 0, dividerSize = 0;
    boolean drawDivider;

    final int childCount = parent.getChildCount();
    // Vertical dividers span the parent's width inside its left and right padding, and horizontal
    // ones span its height inside its top and bottom padding. Only the cross-axis bounds are fixed
    // here, and each child sets the rest.
    if (orientation == LinearLayoutManager.VERTICAL) {
      left = parent.getPaddingLeft();
      right = parent.getWidth() - parent.getPaddingRight();
      dividerSize = divider.getIntrinsicHeight();
    } else {
      top = parent.getPaddingTop();
      bottom = parent.getHeight() - parent.getPaddingBottom();
      dividerSize = divider.getIntrinsicWidth();
    }

    // The item at position 0 draws no divider, matching the position > 0 rule in getItemOffsets.
    for (int i = 0; i < childCount; i++) {
      final View child = parent.getChildAt(i);
      // Repeats the getItemOffsets test so a divider is only painted into a gap that was reserved
      // for it.
      drawDivider = parent.getChildLayoutPosition(child) > 0 && shouldDrawDivider(child, parent);
      if (!drawDivider) continue;
      final RecyclerView.LayoutParams params = (RecyclerView.LayoutParams)
          child.getLayoutParams();
      if (orientation == LinearLayoutManager.VERTICAL) {
        // The divider fills the end of the gap reserved above the child. Adding 0.5 before the int
        // cast rounds a positive translation to the nearest pixel, so it follows animated items.
        final int topP = child.getTop() - params.topMargin - dividerSize + (int) (child.getTranslationY() + 0.5f);
        final int bottomP = topP + dividerSize;
        divider.setBounds(left, topP, right, bottomP);
        divider.draw(c);
      } else {
        // Mirrors the vertical case along the x axis, using the left margin and translationX.
        final int leftP = child.getLeft() - params.leftMargin - dividerSize + (int) (child.getTranslationX() + 0.5f);
        final int rightP = leftP + dividerSize;
        divider.setBounds(leftP, top, rightP, bottom);
        divider.draw(c);
      }
    }
  }
}
