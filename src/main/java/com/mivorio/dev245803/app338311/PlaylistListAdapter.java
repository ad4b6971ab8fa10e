package com.mivorio.dev245803.app338311;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

/**
 * Shows a playlist's tracks, one row each with the title and description; the current track is
 * marked in bold.
 */
public class PlaylistListAdapter extends BaseAdapter {

    private final LayoutInflater inflater;
    private final int layoutId;
    private Playlist playlist;

    public PlaylistListAdapter(Context context, Playlist playlist, int layoutId) {
        this.inflater = LayoutInflater.from(context);
        this.playlist = playlist;
        this.layoutId = layoutId;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public Object getItem(int position) {
        return playlist.getItem(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView != null ? convertView : inflater.inflate(layoutId, parent, false);
        AudioItem item = playlist.getItem(position);
        TextView title = (TextView) row.findViewById(android.R.id.text1);
        TextView description = (TextView) row.findViewById(android.R.id.text2);
        title.setText(item.getTitle());
        title.setTypeface(null, playlist.isCurrentIndex(position) ? Typeface.BOLD : Typeface.NORMAL);
        description.setText(item.getDescription());
        return row;
    }
}
