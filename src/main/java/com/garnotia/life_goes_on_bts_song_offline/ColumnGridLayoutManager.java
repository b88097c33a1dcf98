package com.garnotia.life_goes_on_bts_song_offline;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

/**
 * On tablets, picks the column count whose width is closest to the screen width divided by the
 * base span count; elsewhere the base count is kept.
 */
public class ColumnGridLayoutManager extends GridLayoutManager
{
	protected WeakReference<RecyclerView> recyclerViewRef = new WeakReference<>(null);
	protected int columns;

	public ColumnGridLayoutManager(Context context, int columns) {
		super(context, columns);
	}

	// Picks the number of columns whose width is closest to a screen-dependent width,
	// based on the current layout width
	protected final int computeSpanCount(int spanCount) {
		int columns = spanCount;
		final RecyclerView recyclerView = recyclerViewRef.get();
		if (recyclerView == null) {
			return columns;
		}
		// Updating the grid columns has to be delayed for when the recycler view's width can be
		// measured for the first time.
		if (recyclerView.getWidth() == 0) {
			// A width of 0 means not yet laid out; the listener removes itself after the first
			// layout and computes again.
			recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(
					new GlobalLayoutListener(recyclerView)
			);
			return columns;
		}

		// Compute the number of columns only if the screen is at least tablet size.
		Context context = recyclerView.getContext();

		if (DisplayUtils.isTablet(context)) {
			int recyclerViewWidth = recyclerView.getWidth();
			// Example: a 1200 px screen with 3 columns gives a 400 px target; a 1600 px wide view
			// tries 533, 400 and 320 px, and keeps 4 columns.
			int minColumnSize = DisplayUtils.getScreenWidth(context) / columns;

			int matchColumns = columns;
			int minColumnWidthDifference = Integer.MAX_VALUE;
			int previousColumnWidthDifference = Integer.MAX_VALUE;
			// Tries from the base count up to 8 more columns, never fewer.
			for (int i = 0; i < 9; i++) {
				int matchColumnWidth = recyclerViewWidth / (columns + i);
				// Keep the column configuration that yields a column size closer to the target value
				int columnWidthDifference = Math.abs(matchColumnWidth - minColumnSize);
				if (columnWidthDifference < minColumnWidthDifference) {
					minColumnWidthDifference = columnWidthDifference;
					matchColumns = columns + i;

				} else if (columnWidthDifference > previousColumnWidthDifference) {
					// Exit when the difference started growing again
					break;
				}
				previousColumnWidthDifference = columnWidthDifference;
			}
			columns = matchColumns;

		} else {
			recyclerView.getWidth();
		}

		return columns;
	}

	// Recompute the number of columns now that the recycler view is available
	@Override
	public void onAttachedToWindow(RecyclerView recyclerView)
	{
		super.onAttachedToWindow(recyclerView);
		this.recyclerViewRef = new WeakReference<>(recyclerView);
		super.setSpanCount(computeSpanCount(this.columns));
	}

	@Override
	public void onDetachedFromWindow(RecyclerView view, RecyclerView.Recycler recycler)
	{
		super.onDetachedFromWindow(view, recycler);
		this.recyclerViewRef = new WeakReference<>(null);
	}

	/**
	 * Keeps the span count, so it can be used as the base when the number of columns is computed.
	 */
	@Override
	public void setSpanCount(int spanCount) {
		super.setSpanCount(spanCount);
		// The computed count is set through super, so it never becomes the base.
		this.columns = spanCount;
	}

	protected final class GlobalLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener
	{
		private RecyclerView recyclerView;

		public GlobalLayoutListener(RecyclerView recyclerView) {
			this.recyclerView = recyclerView;
		}

		@Override public final void onGlobalLayout() {
			final View view = this.recyclerView;
			// removeOnGlobalLayoutListener exists only from API 16.
			if (Build.VERSION.SDK_INT < 16) {
				//noinspection deprecation
				view.getViewTreeObserver().removeGlobalOnLayoutListener(this);
			} else {
				view.getViewTreeObserver().removeOnGlobalLayoutListener(this);
			}
			ColumnGridLayoutManager.super.setSpanCount(computeSpanCount(ColumnGridLayoutManager.this.columns));
		}
	}
}
