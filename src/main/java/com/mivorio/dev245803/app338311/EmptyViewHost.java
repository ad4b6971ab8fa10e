package com.mivorio.dev245803.app338311;

import android.view.View;

/**
 * A list whose empty view is managed by the view around it; setEmptyViewDirect gives the list the
 * view to toggle.
 */
public interface EmptyViewHost {
	void setEmptyViewDirect(View emptyView);
}
