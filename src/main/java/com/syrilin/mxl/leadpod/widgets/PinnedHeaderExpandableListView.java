package com.syrilin.mxl.leadpod.widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;

/**
 * An ExpandableListView that draws the header of the group at the top of the list pinned above
 * the rows. When the next group's header scrolls up to it, the pinned header is pushed up out of
 * the way. The adapter fills the header in through PinnedHeaderAdapter; the adapter's scroll
 * listener calls configureHeaderView.
 */
public class PinnedHeaderExpandableListView extends ExpandableListView {

	private View mHeaderView;
	private boolean mHeaderViewVisible;
	private int mHeaderViewWidth;
	private int mHeaderViewHeight;

	public PinnedHeaderExpandableListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setPinnedHeaderView(View view) {
		mHeaderView = view;
		requestLayout();
	}

	/**
	 * Fills in and places the pinned header for the group holding the first visible row, or hides
	 * it when the list has no groups.
	 */
	public void configureHeaderView(int firstVisibleItem) {
		if (mHeaderView == null) {
			return;
		}
		ExpandableListAdapter adapter = getExpandableListAdapter();
		int group = getPackedPositionGroup(getExpandableListPosition(firstVisibleItem));
		if (!(adapter instanceof PinnedHeaderAdapter) || adapter.getGroupCount() == 0 || group < 0) {
			mHeaderViewVisible = false;
			return;
		}
		int y = 0;
		int alpha = 255;
		// The next row is a group header: once its top reaches the pinned header's bottom, the
		// pinned header moves up with it.
		long next = getExpandableListPosition(firstVisibleItem + 1);
		View nextView = getChildAt(firstVisibleItem + 1 - getFirstVisiblePosition());
		if (getPackedPositionType(next) == PACKED_POSITION_TYPE_GROUP && nextView != null
				&& mHeaderViewHeight > 0 && nextView.getTop() < mHeaderViewHeight) {
			y = nextView.getTop() - mHeaderViewHeight;
			alpha = 255 * (mHeaderViewHeight + y) / mHeaderViewHeight;
		}
		((PinnedHeaderAdapter) adapter).configurePinnedHeader(mHeaderView, group, alpha);
		mHeaderView.measure(MeasureSpec.makeMeasureSpec(mHeaderViewWidth, MeasureSpec.EXACTLY),
				MeasureSpec.makeMeasureSpec(mHeaderViewHeight, MeasureSpec.EXACTLY));
		mHeaderView.layout(0, y, mHeaderViewWidth, mHeaderViewHeight + y);
		mHeaderViewVisible = true;
		invalidate();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		if (mHeaderView != null) {
			measureChild(mHeaderView, widthMeasureSpec, heightMeasureSpec);
			mHeaderViewWidth = mHeaderView.getMeasuredWidth();
			mHeaderViewHeight = mHeaderView.getMeasuredHeight();
		}
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		if (mHeaderView != null) {
			mHeaderView.layout(0, 0, mHeaderViewWidth, mHeaderViewHeight);
			configureHeaderView(getFirstVisiblePosition());
		}
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);
		if (mHeaderViewVisible) {
			drawChild(canvas, mHeaderView, getDrawingTime());
		}
	}

	/**
	 * Implemented by the list's adapter to show the given group in the pinned header; alpha runs
	 * from 255 down to 0 while the header is pushed out.
	 */
	public interface PinnedHeaderAdapter {
		void configurePinnedHeader(View header, int groupPosition, int alpha);
	}
}
