package com.mivorio.dev245803.app338311;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

/**
 * The activities that can take an intent, the most chosen first. There is one model per history
 * file; each choice is counted in that file in the app's files.
 */
public class ChooserModel {

	/** Told of each choice; returns true when it handled the choice itself, so nothing is launched. */
	public interface ChangeListener {
		boolean onChanged();
	}

	private static final Map<String, ChooserModel> models = new HashMap<String, ChooserModel>();

	private final Context context;
	private final String historyFileName;
	private final Properties history = new Properties();
	private final List<ResolveInfo> activities = new ArrayList<ResolveInfo>();
	private Intent intent;
	private ChangeListener changeListener;

	private ChooserModel(Context context, String historyFileName) {
		this.context = context.getApplicationContext();
		this.historyFileName = historyFileName;
		try {
			InputStream in = this.context.openFileInput(historyFileName);
			try {
				history.loadFromXML(in);
			} finally {
				in.close();
			}
		} catch (FileNotFoundException e) {
			// No choice has been made yet.
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public static ChooserModel get(Context context, String historyFileName) {
		synchronized (models) {
			ChooserModel model = models.get(historyFileName);
			if (model == null) {
				model = new ChooserModel(context, historyFileName);
				models.put(historyFileName, model);
			}
			return model;
		}
	}

	public void setChangeListener(ChangeListener changeListener) {
		this.changeListener = changeListener;
	}

	/** Looks up the activities that can take the intent. */
	public void setIntent(Intent intent) {
		this.intent = intent;
		activities.clear();
		if (intent != null) {
			activities.addAll(context.getPackageManager().queryIntentActivities(intent, 0));
		}
		sort();
	}

	public int getActivityCount() {
		return activities.size();
	}

	public ResolveInfo getActivity(int index) {
		return activities.get(index);
	}

	/**
	 * Counts the choice of the activity at the index and returns the intent that starts it, or null
	 * when the change listener handled the choice.
	 */
	public Intent chooseActivity(int index) {
		if (intent == null || index < 0 || index >= activities.size()) return null;
		ResolveInfo chosen = activities.get(index);
		String key = key(chosen);
		history.setProperty(key, String.valueOf(count(key) + 1));
		saveHistory();
		sort();
		if (changeListener != null && changeListener.onChanged()) return null;
		return new Intent(intent).setComponent(ComponentName.unflattenFromString(key));
	}

	private int count(String key) {
		return Integer.parseInt(history.getProperty(key, "0"));
	}

	private static String key(ResolveInfo info) {
		return new ComponentName(info.activityInfo.packageName, info.activityInfo.name).flattenToString();
	}

	/** Most chosen first; ties keep the PackageManager's order. */
	private void sort() {
		Collections.sort(activities, new Comparator<ResolveInfo>() {
			@Override
			public int compare(ResolveInfo a, ResolveInfo b) {
				return count(key(b)) - count(key(a));
			}
		});
	}

	private void saveHistory() {
		try {
			OutputStream out = context.openFileOutput(historyFileName, Context.MODE_PRIVATE);
			try {
				history.storeToXML(out, null);
			} finally {
				out.close();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
