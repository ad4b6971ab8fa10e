package com.mivorio.dev245803.app338311;

import android.content.Context;
import android.view.Gravity;
import android.widget.TextView;

/**
 * The row above (mode 1) or below (mode 2) a pull-to-refresh list that tells the listener to
 * pull, to release, or that the list is refreshing.
 */
public class LoadingLayout extends TextView {

	private String releaseLabel;
	private String pullLabel;
	private String refreshingLabel;
	/** Which label shows: 0 pull, 1 release, 2 refreshing. */
	private int state;

	public LoadingLayout(Context context, int mode, String releaseLabel, String pullLabel, String refreshingLabel) {
		super(context);
		this.releaseLabel = releaseLabel;
		this.pullLabel = pullLabel;
		this.refreshingLabel = refreshingLabel;
		int padding = (int) (16 * context.getResources().getDisplayMetrics().density);
		setPadding(padding, padding, padding, padding);
		setGravity(Gravity.CENTER);
		pullToRefresh();
	}

	private void show(int state) {
		this.state = state;
		setText(state == 0 ? pullLabel : state == 1 ? releaseLabel : refreshingLabel);
	}

	public void pullToRefresh() {
		show(0);
	}

	public void releaseToRefresh() {
		show(1);
	}

	public void refreshing() {
		show(2);
	}

	public void reset() {
		pullToRefresh();
	}

	public void setPullLabel(String pullLabel) {
		this.pullLabel = pullLabel;
		show(state);
	}

	public void setReleaseLabel(String releaseLabel) {
		this.releaseLabel = releaseLabel;
		show(state);
	}

	public void setRefreshingLabel(String refreshingLabel) {
		this.refreshingLabel = refreshingLabel;
		show(state);
	}
}
