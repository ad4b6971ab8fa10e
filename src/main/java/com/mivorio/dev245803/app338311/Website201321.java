/*
 * Reads a URL from a string resource through the application context and opens it with
 * WebViewLauncher, doing nothing when the string is empty.
 */
package com.mivorio.dev245803.app338311;

import android.content.Context;
import android.content.res.Resources;

public class Website201321 {
	public void runIntent(Context context){
		Context appContext = context.getApplicationContext();
		Resources resources = appContext.getResources();

		// collect the intent data
		String url = resources.getString(R.string.Website201321_webview_content);

		if(url != null && !url.equals("")){
			WebViewLauncher.launch(context, url);
		}
	}
}
