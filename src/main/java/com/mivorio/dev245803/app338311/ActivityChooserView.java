/*
 * Shows one image button that, once initialize has added it, pops up a menu listing every activity
 * in the ChooserModel and starts the Intent the model returns for the picked entry. The model is
 * handed over through setDataModel before the button can be clicked, because showTargets reads it
 * directly. updateState enables the button only while the model reports at least one activity, and
 * it runs again after each pick.
 */
package com.mivorio.dev245803.app338311;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.PopupMenu;

/**
 * The share action's view: a button that opens the list of share targets and starts the one
 * picked.
 */
public class ActivityChooserView extends FrameLayout {

	private final ImageButton expandButton;
	/**
	 * Source of the share targets; the menu item ids built from it are its activity indexes.
	 */
	private ChooserModel dataModel;
	private ShareActionProvider provider;

	public ActivityChooserView(Context context) {
		super(context);
		expandButton = new ImageButton(context);
	}

	public void setDataModel(ChooserModel dataModel) {
		this.dataModel = dataModel;
	}

	public void setExpandActivityOverflowButtonDrawable(Drawable drawable) {
		expandButton.setImageDrawable(drawable);
	}

	public void setProvider(ShareActionProvider provider) {
		this.provider = provider;
	}

	/** Adds the button; a click lists the targets. */
	public void initialize() {
		expandButton.setContentDescription(getContext().getString(R.string.activity_chooser_view_see_all));
		expandButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				showTargets();
			}
		});
		addView(expandButton);
	}

	/** The button works only while there is a target to share with. */
	public void updateState() {
		// A null model or a count of zero disables the button, so an empty popup can't be opened.
		expandButton.setEnabled(dataModel != null && dataModel.getActivityCount() > 0);
	}

	private void showTargets() {
		PopupMenu popup = new PopupMenu(getContext(), expandButton);
		Menu menu = popup.getMenu();
		// Each target becomes an item whose id and order are its index in the model, so item i
		// maps back to getActivity(i).
		for (int i = 0; i < dataModel.getActivityCount(); i++) {
			menu.add(0, i, i, dataModel.getActivity(i).loadLabel(getContext().getPackageManager()));
		}
		popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
			@Override
			public boolean onMenuItemClick(MenuItem item) {
				// The item id is the model index given when the menu was built; a null intent
				// starts nothing.
				Intent launchIntent = dataModel.chooseActivity(item.getItemId());
				if (launchIntent != null) {
					getContext().startActivity(launchIntent);
				}
				// The enabled state is worked out again from the model after each pick.
				updateState();
				return true;
			}
		});
		popup.show();
	}
}
