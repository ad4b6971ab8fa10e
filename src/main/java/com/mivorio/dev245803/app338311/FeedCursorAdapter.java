/*
 * Binds feed item rows from a cursor. Each row is inflated from the layout id given at
 * construction, and its text1 and text2 views get the cursor's title and pubdate columns.
 */
package com.mivorio.dev245803.app338311;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.ListView;
import android.widget.TextView;

/**
 * Shows a feed's items, one row each with the video's title and publication date.
 */
public class FeedCursorAdapter extends CursorAdapter {

    private final int layoutId;

    public FeedCursorAdapter(Context context, Cursor cursor, ListView listView, int layoutId) {
        // Flags 0: the adapter neither requeries nor registers a content observer, so changes show
        // only when a new cursor is swapped in.
        super(context, cursor, 0);
        this.layoutId = layoutId;
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        // With attachToRoot false, the list attaches the row itself while the parent's layout
        // params still apply.
        return LayoutInflater.from(context).inflate(layoutId, parent, false);
    }

    /**
     * getColumnIndexOrThrow throws IllegalArgumentException if the cursor has no title or pubdate
     * column, so the query's projection must include both.
     */
    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        ((TextView) view.findViewById(android.R.id.text1)).setText(cursor.getString(cursor.getColumnIndexOrThrow("title")));
        ((TextView) view.findViewById(android.R.id.text2)).setText(cursor.getString(cursor.getColumnIndexOrThrow("pubdate")));
    }
}
