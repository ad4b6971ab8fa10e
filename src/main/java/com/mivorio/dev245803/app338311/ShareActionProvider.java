/*
 * Supplies a share menu entry backed by a ChooserModel that every method looks up again through
 * ChooserModel.get with the current context and history file name. onCreateActionView wraps that
 * model in an ActivityChooserView. onPrepareSubMenu rebuilds a submenu of share targets each time
 * it runs. Item clicks ask the model for a launch intent and start it. setIntent hands the share
 * intent to the model, while setShareTargetListener and setHistoryFileName attach a change
 * listener to whichever model the current file name selects.
 */
package com.mivorio.dev245803.app338311;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;
import android.view.View;

import com.actionbarsherlock.view.ActionProvider;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.view.SubMenu;

public class ShareActionProvider extends ActionProvider {

	public interface ShareTargetListener {
		public boolean onShareTarget();
	}

	private final Context context;
	/**
	 * Number of targets listed directly in the submenu before a "see all" entry is added; with 6
	 * activities, 4 appear inline and the other 2 are reached only through that entry.
	 */
	private int maxInlineItems = 4;
	private ShareTargetListener shareTargetListener;
	private final ItemClickListener itemClickListener = new ItemClickListener();
	/**
	 * Key passed to every ChooserModel.get call, so changing it through setHistoryFileName
	 * switches all later lookups to another model.
	 */
	private String historyFileName = "share_history.xml";
	/**
	 * Created lazily, and only once a share target listener has been set; after that the same
	 * instance is reused.
	 */
	private ChooserModel.ChangeListener chooseActivityListener;

	public ShareActionProvider(Context context) {
		super(context);
		this.context = context;
	}

	@Override
	public View onCreateActionView() {
		ChooserModel dataModel = ChooserModel.get(context, historyFileName);
		ActivityChooserView activityChooserView = new ActivityChooserView(
				context);
		activityChooserView.setDataModel(dataModel);

		TypedValue outTypedValue = new TypedValue();
		context.getTheme().resolveAttribute(R.attr.actionModeShareDrawable,
				outTypedValue, true);
		Drawable expandActivityOverflowButtonDrawable = context.getResources()
				.getDrawable(outTypedValue.resourceId);
		activityChooserView
				.setExpandActivityOverflowButtonDrawable(expandActivityOverflowButtonDrawable);
		activityChooserView.setProvider(this);
		activityChooserView.initialize();
        activityChooserView.updateState();
		return activityChooserView;
	}

	@Override
	public boolean hasSubMenu() {
		return true;
	}

	@Override
	public void onPrepareSubMenu(SubMenu subMenu) {
		// The framework calls this before each display of the submenu, so clearing first keeps
		// entries from piling up across openings.
		subMenu.clear();

		ChooserModel dataModel = ChooserModel.get(context, historyFileName);
		PackageManager packageManager = context.getPackageManager();

		final int activityCount = dataModel.getActivityCount();
		// For example, 2 activities give collapseAt 2 and no "see all" entry, while 7 give
		// collapseAt 4 and a "see all" submenu at index 4.
		final int collapseAt = Math.min(activityCount, maxInlineItems);

		for (int i = 0; i < collapseAt; i++) {
			ResolveInfo activity = dataModel.getActivity(i);
			// The item id is the model index, because ItemClickListener passes getItemId straight
			// to chooseActivity; any renumbering here would launch the wrong target.
			subMenu.add(0, i, i,
					activity.loadLabel(packageManager))
					.setIcon(activity.loadIcon(packageManager))
					.setOnMenuItemClickListener(itemClickListener);
		}

		if (collapseAt < activityCount) {
			SubMenu seeMoreSubMenu = subMenu.addSubMenu(0, collapseAt,
					collapseAt, context
							.getString(R.string.activity_chooser_view_see_all));
			// The nested submenu lists every activity from index 0, including those already shown
			// inline, with the same ids.
			for (int i = 0; i < activityCount; i++) {
				ResolveInfo activity = dataModel.getActivity(i);
				seeMoreSubMenu
						.add(0, i, i, activity.loadLabel(packageManager))
						.setIcon(activity.loadIcon(packageManager))
						.setOnMenuItemClickListener(itemClickListener);
			}
		}
	}

	public final void setShareTargetListener(ShareTargetListener listener) {
		shareTargetListener = listener;
		// Attaches the change listener to the current model.
		setHistoryFileName(historyFileName);
	}

	public final void setHistoryFileName(String historyFileName) {
		this.historyFileName = historyFileName;
		// Only with a share target listener present is the model for the new name fetched and
		// given the change listener.
		if (shareTargetListener != null) {
			if (chooseActivityListener == null) {
				chooseActivityListener = new ChooseActivityListener();
			}
			ChooserModel dataModel = ChooserModel.get(context,
					this.historyFileName);
			dataModel.setChangeListener(chooseActivityListener);
		}
	}

	public final void setIntent(Intent intent) {
		ChooserModel dataModel = ChooserModel.get(context, historyFileName);
		dataModel.setIntent(intent);
	}

	private final class ChooseActivityListener implements
			ChooserModel.ChangeListener {
		@Override
		public final boolean onChanged() {
			boolean handled = false;
			// Reports false when no listener is set, otherwise whatever the listener returns.
			if (shareTargetListener != null) {
				handled = shareTargetListener.onShareTarget();
			}
			return handled;
		}
	}

	private final class ItemClickListener implements
			MenuItem.OnMenuItemClickListener {

		@Override
		public final boolean onMenuItemClick(MenuItem item) {
			ChooserModel dataModel = ChooserModel.get(context,
					historyFileName);
			// A null launch intent starts nothing, yet the click is still reported as handled.
			Intent launchIntent = dataModel.chooseActivity(item.getItemId());
			if (launchIntent != null) {
				context.startActivity(launchIntent);
			}
			return true;
		}
	}

}
