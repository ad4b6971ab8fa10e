/*
 * Concrete feed screen on top of YouTubeActivityBase: it builds its own ListView from the
 * youtube_feed layout and gives the base class the feed URL, row layout, list, adapter and the
 * loading and clearing hooks. Taps open the video at the tapped position and long presses share
 * it, both through base-class methods.
 */
package com.mivorio.dev245803.app338311;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

/**
 * The video feed screen: lists the feed's videos, opens one when its row is tapped and shares it
 * on a long press.
 */
public class YouTubeActivity extends YouTubeActivityBase {

	private ListView listView;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.youtube_feed);
		listView = (ListView) findViewById(android.R.id.list);
		listView.setEmptyView(findViewById(android.R.id.empty));
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				openVideo(position);
			}
		});
		listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
				shareVideo(position);
				// Returning true consumes the long press, so no ordinary click follows it.
				return true;
			}
		});
		// The base onCreate runs last, so any hook it calls, such as getListView or
		// setListAdapter, finds listView already set.
		super.onCreate(savedInstanceState);
	}

	@Override
	protected String getFeedUrl() {
		return getString(R.string.youtube_feed_url);
	}

	@Override
	protected void setListAdapter(FeedCursorAdapter adapter) {
		listView.setAdapter(adapter);
	}

	@Override
	protected int getLayoutId() {
		return R.layout.youtube_feed_row;
	}

	@Override
	protected ListView getListView() {
		return listView;
	}

	@Override
	protected FeedCursorAdapter getAdapter() {
		return (FeedCursorAdapter) listView.getAdapter();
	}

	/** The loading indicator stands in for the list until the feed is processed. */
	@Override
	protected void dismissLoading() {
		// Hiding the empty view and detaching it keeps the list from showing the loading indicator
		// again when the feed turns out to be empty.
		findViewById(android.R.id.empty).setVisibility(View.GONE);
		listView.setEmptyView(null);
	}

	@Override
	protected void clearItems() {
		// There is no adapter until the base class installs one, so clearing before then does
		// nothing; a null cursor empties the list, and swapCursor does not close the old cursor.
		if (getAdapter() != null) {
			getAdapter().swapCursor(null);
		}
	}

	@Override
	protected boolean showsRefresh() {
		return true;
	}
}
