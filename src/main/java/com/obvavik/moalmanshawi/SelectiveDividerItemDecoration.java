/*
 * Adds spacing and a theme list divider to the items of a RecyclerView laid out by a vertical or
 * horizontal linear layout, with the divider shown only on the items that ask for it. The
 * constructor reads the divider drawable and one padding size once. getItemOffsets reserves room
 * around each item, and onDraw paints the divider at the leading edge of each chosen child after
 * the first. Both ask isDividerVisible, which lets a view holder that implements DividableChild
 * decide for its own item and otherwise uses dividerByDefault.
 */
package com.obvavik.moalmanshawi;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;

public class SelectiveDividerItemDecoration extends RecyclerView.ItemDecoration {
	/**
	 * dividerPadding is added after the divider's own size in the reserved offset. spacing goes
	 * before the first content item and after the last item. The constructor sets both to the same
	 * dimension.
	 */
	private int dividerPadding;
	private int spacing;
	private Drawable divider;
	private int orientation;
	/**
	 * When true, position 0 is treated as a header, so the leading spacing goes on position 1
	 * instead.
	 */
	private boolean hasHeader;
	/**
	 * Answer for view holders that do not implement DividableChild.
	 */
	private boolean dividerByDefault;

	public SelectiveDividerItemDecoration(Context context, AttributeSet attrs, int orientation) {
		// The array has one attribute, so the drawable is at index 0, and it must be read before
		// recycle releases the TypedArray.
		TypedArray a = context.obtainStyledAttributes(attrs, new int[]{android.R.attr.listDivider});
		divider = a.getDrawable(0);
		a.recycle();

		// Only the two LinearLayoutManager constants are accepted; any other value throws before
		// any field but divider is set.
		if (orientation != LinearLayoutManager.VERTICAL && orientation != LinearLayoutManager.HORIZONTAL) {
			throw new IllegalArgumentException("invalid orientation");
		}
		this.orientation = orientation;

		hasHeader = true;

		spacing = dividerPadding = context.getResources().getDimensionPixelOffset(R.dimen.material_padding);
	}

	private boolean isDividerVisible(final View view, final RecyclerView parent) {
		RecyclerView.ViewHolder holder = parent.getChildViewHolder(view);
		if (holder instanceof DividableChild) {
			return ((DividableChild) holder).isDividerEnabled();
		}

		return dividerByDefault;
	}

	@Override
	public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
		// This is the layout position, not the child index that onDraw loops over.
		int position = parent.getChildLayoutPosition(view);
		parent.getAdapter().getItemCount();
		int top = 0, bottom = 0;
		// The else-if means an item that is both first and last gets only the leading spacing. For
		// example, with a header and two items, position 1 gets top = spacing and bottom = 0.
		if (position == (hasHeader ? 1 : 0)) {
			top = spacing;
		} else if (position == parent.getAdapter().getItemCount() - 1) {
			bottom = spacing;
		}
		// Position 0 never reserves divider room. With a 2 px divider, 16 px spacing and 16 px
		// padding, position 1 under a header gets a leading offset of 2 + 16 + 16 = 34.
		if (position > 0 && isDividerVisible(view, parent)) {
			if (orientation == LinearLayoutManager.VERTICAL) {
				outRect.set(0, divider.getIntrinsicHeight(), 0, 0);
				outRect.set(0, divider.getIntrinsicHeight() + top + dividerPadding, 0, bottom);
			} else {
				// In horizontal mode, top and bottom stand for the left and right offsets, and the
				// divider's width replaces its height.
				outRect.set(divider.getIntrinsicWidth(), 0, 0, 0);
				outRect.set(divider.getIntrinsicWidth() + top + dividerPadding, 0, bottom, 0);
			}
		} else {
			// Without a divider, only the spacing computed above is applied.
			if (orientation == LinearLayoutManager.VERTICAL) {
				outRect.set(0, top, 0, bottom);
			} else {
				outRect.set(top, 0, bottom, 0);
			}
		}
	}

	@Override
	public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
		// Vertical mode draws horizontal lines that span the parent's width inside its padding.
		if (orientation == LinearLayoutManager.VERTICAL) {
			int left = parent.getPaddingLeft();
			int right = parent.getWidth() - parent.getPaddingRight();

			final int childCount = parent.getChildCount();
			final int dividerHeight = divider.getIntrinsicHeight();

			// The loop starts at child index 1, so the first attached child never gets a line,
			// whatever its adapter position.
			for (int i = 1; i < childCount; i++) {
				final View child = parent.getChildAt(i);
				if (isDividerVisible(child, parent)) {
					final RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();
					// Adding 0.5 before truncating rounds a positive translation to the nearest
					// pixel, so 2.6 becomes 3 and the line follows an animating item.
					final int translationOffset = (int) (0.5f + child.getTranslationY());
					// The line starts at the outer edge of the child's top margin and extends
					// dividerHeight pixels down from there.
					final int top = child.getTop() - params.topMargin + translationOffset;
					final int bottom = top + dividerHeight;
					divider.setBounds(left, top, right, bottom);
					divider.draw(c);
				}
			}
		} else { //horizontal
			// Horizontal mode mirrors this with vertical lines that span the parent's height
			// inside its padding.
			int top = parent.getPaddingTop();
			int bottom = parent.getHeight() - parent.getPaddingBottom();

			final int childCount = parent.getChildCount();
			final int dividerWidth = divider.getIntrinsicWidth();

			for (int i = 1; i < childCount; i++) {
				final View child = parent.getChildAt(i);
				if (isDividerVisible(child, parent)) {
					final RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();
					final int translationOffset = (int) (0.5f + child.getTranslationX());
					final int left = child.getLeft() - params.leftMargin + translationOffset;
					final int right = left + dividerWidth;
					divider.setBounds(left, top, right, bottom);
					divider.draw(c);
				}
			}
		}
	}



	/**
	 * A view holder implements this to switch its own divider. getItemOffsets and onDraw both call
	 * it, so the answer should stay the same between layout and drawing.
	 */
	public interface DividableChild {
		boolean isDividerEnabled();
	}

}
