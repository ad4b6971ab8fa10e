/*
 * Base activity for a list of feed videos, where subclasses supply the feed URL, list view,
 * adapter and layout. onCreate and onResume call updateFeed, which finds or creates the channel
 * row and decides from its last_update whether a refresh is due. When one is due, it registers a
 * response receiver, blanks last_update and starts YouTubeService. The response receiver reloads
 * the item cursor into the adapter, stamps last_update and unregisters itself, while a start
 * receiver shows the refresh spinner. onPause unregisters both receivers, hides progress and stops
 * the service, and openVideo and shareVideo read video_id from the cursor row at a list position.
 */
package com.mivorio.dev245803.app338311;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;

import java.util.Calendar;
import java.util.Date;
import java.util.List;

abstract public class YouTubeActivityBase extends SherlockActivity {
	
	public enum ContentOpenMode {
		SHOW_YOUTUBE_CONTENT,
		OPEN_LINK_IN_APP,
		OPEN_LINK_IN_BROWSER
	}
	
	/**
	 * This screen's feed, set in onCreate. Both receivers match incoming URLs against it.
	 */
	private String feedUrl;

	/**
	 * Non-null only while an update is in flight; updateFeed does nothing while it is set, so two
	 * updates never overlap.
	 */
	private YouTubeResponseReceiver responseReceiver;
	
	private YouTubeStartReceiver startReceiver;
	
	private MenuItem refreshItem;
	/**
	 * Records a showProgress call that arrived before the options menu existed, so
	 * onCreateOptionsMenu can replay it.
	 */
	private boolean refreshPending;
	
	private Cursor rssCursor = null;
	
	/**
	 * Stays -1 until updateFeed finds the channel row. Because onCreate calls updateFeed before
	 * loadCursor, the item query then uses the real id, or channel_id -1 if no row was found.
	 */
	private long channelId = -1;
	
	/**
	 * -1 means unset, and onCreate replaces it with the default style; because the field is
	 * package-visible, a subclass can assign it before super.onCreate.
	 */
	int actionBarStyle = -1;
	
	protected abstract String getFeedUrl();
	protected abstract void setListAdapter(FeedCursorAdapter adapter);
	protected abstract int getLayoutId();
	protected abstract ListView getListView();
	protected abstract FeedCursorAdapter getAdapter();
	protected abstract void dismissLoading();
	protected abstract void clearItems();
	protected abstract boolean showsRefresh();
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		feedUrl = getFeedUrl();
		if (actionBarStyle == -1) {
			actionBarStyle = ActionBarHelper.getDefaultStyle(this);
		}
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			ActionBarHelper.configure(actionBar, false, showsRefresh());
			ActionBarHelper.applyStyle(this, actionBar, actionBarStyle);
		}
		
		registerStartReceiver();
		
		updateFeed(false);
		
		// Without a feed URL no cursor or adapter is created, so the list is left without an
		// adapter.
		if (feedUrl != null && !feedUrl.equals("")) {
			loadCursor();
			FeedCursorAdapter rssItemsAdapter = new FeedCursorAdapter(this, rssCursor, getListView(), getLayoutId());
			setListAdapter(rssItemsAdapter);
		}
		
		LinearLayout contentLayout = (LinearLayout)findViewById(R.id.contentLayout);
		ActivityTracker.setupBanner(this, contentLayout);
		
		Session.start(this);
	}
	
	protected final void unregisterResponseReceiver(){
		if(responseReceiver != null){
			this.unregisterReceiver(responseReceiver);
			responseReceiver = null;
		}
	}
	
	private void registerStartReceiver() {
		// Guarded so the calls from both onCreate and onResume register the receiver only once
		// until onPause clears it.
		if (startReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.mivorio.dev245803.app338311.intent.action.FEED_STARTING");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			startReceiver = new YouTubeStartReceiver();
			this.registerReceiver(startReceiver, intentFilter);
		}
	}
	
	public final void updateFeed(boolean force){
		if (responseReceiver == null) {
			if (feedUrl == null || feedUrl.equals("")) {
				return;
			}
			
			boolean doUpdate = false;
			ContentResolver resolver = this.getContentResolver();
			
			// Is channel entry in database
			ContentValues values = new ContentValues();
			values.put("title", feedUrl);
			values.put("link", feedUrl);
			// The channel id is taken from the Uri returned by this insert, and that Uri is then
			// queried to read the row.
			Uri channelUri = resolver.insert(FeedContract.Channels.URI, values);
			String currentTime = DateFormats.now();
			
			Cursor channelCursor = resolver.query(channelUri, null, null, null, null);
			
			// A null or empty cursor leaves doUpdate false, so no refresh starts.
			if (channelCursor != null && channelCursor.moveToFirst()) {
				channelId = ContentUris.parseId(channelUri);
				doUpdate = true;
				// Load date of last load from db
				if(!force){
					int colIndex = channelCursor.getColumnIndexOrThrow("last_update"); 
					String oldTime = channelCursor.getString(colIndex);
					if(oldTime != null && !oldTime.equals("")){
						Date oldTimeDate = DateFormats.parse(oldTime);
						if(oldTimeDate != null){
							Calendar originalCalendar = Calendar.getInstance();
							originalCalendar.setTime(oldTimeDate);
							// For example, a last_update of 10:00 becomes 10:05. At 10:03 the
							// comparison is positive and no update runs, but at 10:06 it is
							// negative and the update runs. An unparsable current time leaves the
							// value at -1, which also triggers an update, as does an empty or
							// unparsable last_update.
							originalCalendar.add(Calendar.MINUTE, 5);
							oldTimeDate = originalCalendar.getTime();
							int datesCompared = -1;
							Date nowDate = DateFormats.parse(currentTime);
							if(oldTimeDate != null && nowDate != null){
								datesCompared = oldTimeDate.compareTo(nowDate);
							}								
							doUpdate = datesCompared < 0;
						}
					}
				}
				channelCursor.close();
			}
			
			if(doUpdate){
				if(!force){
					// Only automatic refreshes empty the list first; a forced refresh keeps the
					// current items visible.
					clearItems();
				}
				
				IntentFilter intentFilter = new IntentFilter("com.mivorio.dev245803.app338311.intent.action.FEED_PROCESSED");
				intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
				
				responseReceiver = new YouTubeResponseReceiver();
	
				// Registers the YouTubeResponseReceiver and its intent filters
				this.registerReceiver(responseReceiver, intentFilter);
				
				// Mark items from this feed as being in the process of updating
				values = new ContentValues();
				values.put("last_update", "");
				// Blanking last_update marks the update in progress and guarantees that the next
				// age check refreshes again if no response ever arrives.
				resolver.update(FeedContract.Channels.URI, values, "_id=?", new String[] { ""+channelId });
				
				Intent feedUpdate = new Intent(this, YouTubeService.class);
				feedUpdate.putExtra("URL", feedUrl);
				feedUpdate.putExtra("CHANNEL_ID", channelId);
				feedUpdate.putExtra("REMOVE_ITEMS_NOT_IN_FEED", false);
				startService(feedUpdate);
			}
			else{
				unregisterResponseReceiver();
			}
		}
	}
	
	public final void openVideo(int position){
		// Negative positions are ignored. Any other position must be a valid row of rssCursor.
		if (position >= 0) {
			rssCursor.moveToPosition(position);
			
			String altUrl = "";
			String videoIdUrl = "";
			Intent internalVideoPlayerIntent = null;
			
			// Get the current item
			int videoIdIndex = rssCursor.getColumnIndexOrThrow("video_id"); 
			String videoId = rssCursor.getString(videoIdIndex);
			if(videoId != null && !videoId.equals("")){
				altUrl = "http://www.youtube.com/watch?v="+videoId;
				// Construct the uri to play video over the youtube app
				videoIdUrl = "vnd.youtube:"+videoId;
				internalVideoPlayerIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(videoIdUrl));
				internalVideoPlayerIntent.putExtra("VIDEO_ID", videoId);
				PackageManager packageManager = getPackageManager();
				List<ResolveInfo> list = packageManager.queryIntentActivities(internalVideoPlayerIntent, PackageManager.MATCH_DEFAULT_ONLY);
				if(list.size() == 0){
					internalVideoPlayerIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(altUrl));
				}
			}
			else if(altUrl != null && !altUrl.equals("")){
				internalVideoPlayerIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(altUrl));
			}
			
			if (internalVideoPlayerIntent != null) {
				try {
					startActivity(internalVideoPlayerIntent);
				}
				catch(ActivityNotFoundException ex){
					// If the launch still fails, it retries once with the watch URL, and any error
					// from that retry is swallowed.
					try{
						Intent webPlayerIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(altUrl));
						startActivity(webPlayerIntent);
					} catch(Exception e1){
			    		// do nothing
			    	}
				}
			}
		}
    }
	
	private void loadCursor() {
		ContentResolver resolver = this.getContentResolver();
		
		// Get the links for this feed
		String[] projection = new String[] { 
	    		"_id",
	    		"title",
	    		"video_id",
	    		"description",
	    		"pubdate",
	    		"thumb"
		};
		
		String channelIdStr = Long.toString(channelId);
		String where = "channel_id = ?";
		String orderBy = null;
		String[] selectionArgs = new String[] { channelIdStr };
		// The old cursor is released from activity management and deactivated before the new
		// query, so only the current cursor is managed.
		if (rssCursor != null) {
			stopManagingCursor(rssCursor);
	        rssCursor.deactivate();
	        rssCursor = null;
		}
		rssCursor = resolver.query(FeedContract.RssItems.URI, projection, where, selectionArgs, orderBy);
		startManagingCursor(rssCursor);
	}

	@Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog;

        switch (id)
        {
        // Dialog id 0 is built by DialogFactory, and every other id goes to the default handling.
        case 0:
            dialog = DialogFactory.createDialog(this);
            break;
        default:
            dialog = super.onCreateDialog(id);
            break;
        }

        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);
    }

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
        getSupportMenuInflater().inflate(R.menu.default_options_menu, menu);
        refreshItem = menu.findItem(R.id.refresh);
        // Replays a progress request that arrived before the refresh item existed.
        if (refreshPending) {
            showProgress();
        }
        return super.onCreateOptionsMenu(menu);
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
    	boolean rtn = true;
        switch (item.getItemId()) {
        case R.id.refresh:
			// The forced update is ignored while another update is already in flight.
			updateFeed(true);
			break;
        default:
			// ActionBarHelper gets the first chance at every other item, and only unhandled items
			// reach the superclass.
			if (ActionBarHelper.handleItem(this, item)) {
				return true;
			}
			rtn = super.onOptionsItemSelected(item);
        }
        return rtn;
    }
	
	@Override
	protected void onStart() {
		super.onStart();
		ActivityTracker.trackStart(this);
		ActionBarHelper.applyStyle(getSupportActionBar(), actionBarStyle);
	}

	@Override
	protected void onStop() {
		super.onStop();
		ActivityTracker.trackStop(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		ActivityTracker.trackResume(this);
		// Re-registers the receiver that onPause removed, and updateFeed re-checks the feed's age.
		registerStartReceiver();
		updateFeed(false);
	}

	@Override
	public void onBackPressed() {
		ActivityTracker.trackBackPress(this);
		super.onBackPressed();
	}

	@Override
	protected void onDestroy() {
		ActivityTracker.trackDestroy(this);
		super.onDestroy();
	}
	
	@Override
	protected void onPause() {
		ActivityTracker.trackPause(this);
		super.onPause();
		
		if (startReceiver != null) {
			this.unregisterReceiver(startReceiver);
			startReceiver = null;
		}
		
		unregisterResponseReceiver();
		
		hideProgress();
		
		// Stop the service when we are no longer in focus
		Intent feedUpdate = new Intent(this, YouTubeService.class);
		// Stopping the service here can abandon an update while last_update is still blank, so the
		// next resume refreshes again.
		this.stopService(feedUpdate);
	}
	
	public class YouTubeStartReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String urlStr = intent.getStringExtra("URL");
			// Only broadcasts carrying this screen's feed URL show the spinner.
			if (urlStr != null && urlStr.equals(feedUrl)) {
				showProgress();
			}
		}
	}
	
	protected final void showProgress() {
		// Before the menu exists there is no item to animate, so the request is only remembered
		// through refreshPending.
		if (refreshItem != null) {
			refreshItem.setActionView(R.layout.actionbar_indeterminate_progress);
			refreshPending = false;
		}
		else {
			refreshPending = true;
		}
	}
	
	protected final void hideProgress() {
		if (refreshItem != null) {
			refreshItem.setActionView(null);
		}
		// Also lets the subclass dismiss its own loading indicator, whether or not a refresh item
		// exists.
		dismissLoading();
		refreshPending = false;
	}
	
	public class YouTubeResponseReceiver extends BroadcastReceiver {
		
		@Override
		public void onReceive(Context context, Intent intent) {
			
			String urlStr = intent.getStringExtra("URL");
			boolean starting = intent.getBooleanExtra("STARTING", false);
			
			if(intent.getAction().equals("com.mivorio.dev245803.app338311.intent.action.FEED_STARTING")){
				showProgress();
			} else if (urlStr != null && urlStr.equals(feedUrl)) {
				// For this feed, STARTING true shows the spinner; otherwise the update is treated
				// as finished.
				if (starting) {
					showProgress();
				}
				else {
					// Finishing hides progress, swaps the fresh cursor into the adapter, and
					// unregisters this receiver so updateFeed can run again. It then stamps
					// last_update with the current time, which restarts the five-minute window.
					hideProgress();
					loadCursor();
					FeedCursorAdapter adapter = getAdapter();
					if (adapter != null) {
						adapter.changeCursor(rssCursor);
						adapter.notifyDataSetChanged();
					}
					unregisterResponseReceiver();
					
					String currentTime = DateFormats.now();
					ContentResolver resolver = YouTubeActivityBase.this.getContentResolver();
					ContentValues values = new ContentValues();
					values.put("last_update", currentTime);
					resolver.update(FeedContract.Channels.URI, values, "_id=?", new String[] { ""+channelId });
				}
			}
		}
	}
	
    public final void shareVideo(int position){
    	if (position >= 0) {
			rssCursor.moveToPosition(position);
			
			Intent sendIntent = new Intent(Intent.ACTION_SEND);
			sendIntent.setType("text/plain");
			
			int videoIdIndex = rssCursor.getColumnIndexOrThrow("video_id"); 
			String videoUrl = rssCursor.getString(videoIdIndex);
			videoUrl = "http://www.youtube.com/watch?v=" + videoUrl;
			if(!videoUrl.equals("")){
				videoUrl += ": ";
			}
			
			sendIntent.putExtra(Intent.EXTRA_TEXT, videoUrl);
			
			startActivity(Intent.createChooser(sendIntent, getString(R.string.share_using)));
    	}
    }
	
}
