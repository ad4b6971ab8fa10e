package com.mivorio.dev245803.app338311;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ContextMenu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ListAdapter;
import android.widget.ListView;

/**
 * List variant whose refresh indicator moves into the list itself. While refreshing, a copy of the
 * loading layout sits in a list header (mode 1), a footer (mode 2) or both (mode 3), in place of
 * the base view's own layout.
 */
public class PullToRefreshListView extends PullToRefreshAdapterViewBase {

	private LoadingLayout headerLayout;
	private LoadingLayout footerLayout;
	
	/**
	 * Inner list that sends empty-view handling to the outer view; setEmptyViewDirect is the route
	 * back to the plain ListView behaviour.
	 */
	final class InternalListView extends ListView implements
			EmptyViewHost {

		public InternalListView(Context context, AttributeSet attrs) {
			super(context, attrs);
		}

		// Hands the empty view to the outer view, which manages it.
		@Override
		public final void setEmptyView(View emptyView) {
			PullToRefreshListView.this.setEmptyView(emptyView);
		}

		@Override
		public final void setEmptyViewDirect(View emptyView) {
			super.setEmptyView(emptyView);
		}

		@Override
		public final ContextMenu.ContextMenuInfo getContextMenuInfo() {
			// Overridden as public so the outer view can return the list's context menu info.
			return super.getContextMenuInfo();
		}
	}

	public PullToRefreshListView(Context context) {
		super(context);

		// Keeps the list scrollable while a refresh runs; every constructor repeats this.
		setDisableScrollingWhileRefreshing(false);
	}

	public PullToRefreshListView(Context context, int mode) {
		super(context, mode);

		setDisableScrollingWhileRefreshing(false);
	}

	public PullToRefreshListView(Context context, AttributeSet attrs) {
		super(context, attrs);

		setDisableScrollingWhileRefreshing(false);
	}

	@Override
	public ContextMenu.ContextMenuInfo getContextMenuInfo() {
		return ((InternalListView) getRefreshableView()).getContextMenuInfo();
	}

	@Override
	public void setReleaseLabel(String releaseLabel) {
		// The list copies exist only for the modes that created them, so each may be null.
		super.setReleaseLabel(releaseLabel);

		if (null != headerLayout) {
			headerLayout.setReleaseLabel(releaseLabel);
		}

		if (null != footerLayout) {
			footerLayout.setReleaseLabel(releaseLabel);
		}
	}

	@Override
	public void setPullLabel(String pullLabel) {
		super.setPullLabel(pullLabel);

		if (null != headerLayout) {
			headerLayout.setPullLabel(pullLabel);
		}

		if (null != footerLayout) {
			footerLayout.setPullLabel(pullLabel);
		}
	}

	@Override
	public void setRefreshingLabel(String refreshingLabel) {
		super.setRefreshingLabel(refreshingLabel);

		if (null != headerLayout) {
			headerLayout.setRefreshingLabel(refreshingLabel);
		}

		if (null != footerLayout) {
			footerLayout.setRefreshingLabel(refreshingLabel);
		}
	}

	@Override
	protected final View createRefreshableView(Context context,
			AttributeSet attrs) {
		ListView lv = new InternalListView(context, attrs);

		// Create Loading Views ready for use later
		int mode = getMode();
		// Header and footer each get their own FrameLayout; the variable is just reused.
		FrameLayout frame = null;
		String pullLabel = context.getString(R.string.pull_to_refresh_pull_label);
		String refreshingLabel = context.getString(R.string.pull_to_refresh_refreshing_label);
		String releaseLabel = context.getString(R.string.pull_to_refresh_release_label);
		if (mode == MODE_PULL_DOWN || mode == MODE_BOTH) {
			frame = new FrameLayout(context);
			headerLayout = new LoadingLayout(context, MODE_PULL_DOWN, releaseLabel, pullLabel,
					refreshingLabel);
			frame.addView(headerLayout, ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.WRAP_CONTENT);
			// Stays GONE until a refresh starts, so an idle list shows no extra row.
			headerLayout.setVisibility(View.GONE);
			lv.addHeaderView(frame);
		}
		if (mode == MODE_PULL_UP || mode == MODE_BOTH) {
			frame = new FrameLayout(context);
			footerLayout = new LoadingLayout(context, MODE_PULL_UP,
					releaseLabel, pullLabel, refreshingLabel);
			frame.addView(footerLayout, ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.WRAP_CONTENT);
			footerLayout.setVisibility(View.GONE);
			lv.addFooterView(frame);
		}

		// Uses the standard list id so code that looks up android.R.id.list finds this view.
		lv.setId(android.R.id.list);
		return lv;
	}

	@Override
	protected void setRefreshingInternal(boolean doScroll) {
		// An empty list shows no header or footer row, so the base view's own layout is used.
		ListAdapter adapter = ((ListView) refreshableView).getAdapter();
		if (null == adapter || adapter.isEmpty()) {
			super.setRefreshingInternal(doScroll);
			return;
		}

		// Otherwise passes false; scrolling for this subclass is done below instead.
		super.setRefreshingInternal(false);

			LoadingLayout originalLoadingLayout, listViewLoadingLayout;

			int selection, scrollToY;

			switch (getCurrentMode()) {
			case MODE_PULL_UP:
				originalLoadingLayout = getFooterLayout();
				listViewLoadingLayout = footerLayout;
				// getCount includes header and footer views, so the last position is the footer
				// frame.
				selection = ((ListView) refreshableView).getCount() - 1;
				// We need to scroll down for the bottom refresh
				scrollToY = getScrollY() - getHeaderHeight();
				break;
			default:
				originalLoadingLayout = getHeaderLayout();
				listViewLoadingLayout = headerLayout;
				selection = 0;
				// We need to scroll up for the top refresh
				scrollToY = getHeaderHeight() + getScrollY();
				break;
			}

			if (doScroll) {
				// Set the Selected Position
				setHeaderScroll(scrollToY);
			}

			// This will cause the Original LoadingLayout to be hidden
			originalLoadingLayout.setVisibility(View.INVISIBLE);

			// Make sure the ListView Loading View is visible
			listViewLoadingLayout.setVisibility(View.VISIBLE);

			listViewLoadingLayout.refreshing();

			// The swap to the list's copy happens first, then the list jumps to the edge row and
			// animates back to scroll 0.
			if (doScroll) {
				// And finally, call setSelection to reset the scroll position
				((ListView) refreshableView).setSelection(selection);

				// Smooth Scroll to position
				smoothScrollTo(0);
			}
	}

	@Override
	protected final void onReset() {
		// Undoes setRefreshingInternal in reverse order: show the original layout, move the scroll
		// if the list is at the matching edge, hide the list copy.
		final int headerHeight = getHeaderHeight();
		final LoadingLayout originalLoadingLayout, listViewLoadingLayout;

		boolean doScroll;
		int scrollTo;
		switch (getCurrentMode()) {
		case MODE_PULL_UP:
			originalLoadingLayout = getFooterLayout();
			listViewLoadingLayout = footerLayout;
			scrollTo = headerHeight;
			doScroll = isReadyForPullUp();
			break;
		default:
			originalLoadingLayout = getHeaderLayout();
			listViewLoadingLayout = headerLayout;
			scrollTo = -headerHeight;
			doScroll = isReadyForPullDown();
			break;
		}

		// Always show the original LoadingLayout
		originalLoadingLayout.setVisibility(View.VISIBLE);

		if (doScroll) {
			// Finally move the scroll to the correct position
			setHeaderScroll(scrollTo);
		}

		// Hide the ListView Header/Footer
		listViewLoadingLayout.setVisibility(View.GONE);

		// Runs last so the base reset happens after the layouts are swapped back.
		super.onReset();
	}

}
