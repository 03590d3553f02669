/*
 * Shows a Playlist as RecyclerView rows, one per track, each inflated from the given row layout.
 * Titles and the current index are read straight from the playlist on every bind, so after it
 * changes, setPlaylist or another notify call is needed before rows redraw. Taps and long presses
 * go out through the two listeners with the row's adapter position, which is the track's index in
 * the playlist.
 */
package com.mivorio.dev905094.app1036326;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * The rows of a playlist: each shows its track's title, the current track in bold. A tap goes to
 * the click listener; a long press opens a context menu that the context-menu listener fills.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.ViewHolder> {
    public interface PlaylistItemClickListener {
        void onPlaylistItemClick(int position);
    }

    public interface PlaylistContextMenuListener {
        void onCreateTrackContextMenu(ContextMenu menu, int index);
    }

    private final LayoutInflater inflater;
    private final PlaylistItemClickListener clickListener;
    private final PlaylistContextMenuListener contextMenuListener;
    private final int rowLayout;
    private Playlist playlist;

    public PlaylistAdapter(Context context, PlaylistItemClickListener clickListener,
            PlaylistContextMenuListener contextMenuListener, Playlist playlist, int rowLayout) {
        this.inflater = LayoutInflater.from(context);
        this.clickListener = clickListener;
        this.contextMenuListener = contextMenuListener;
        this.playlist = playlist;
        this.rowLayout = rowLayout;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        notifyDataSetChanged();
    }

    public AudioItem getItem(int position) {
        // Gives null for a null playlist or an out-of-range position instead of throwing.
        return playlist != null && position >= 0 && position < playlist.size() ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount() {
        // A null playlist shows no rows, so onBindViewHolder is never called without one.
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(inflater.inflate(rowLayout, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // The row layout's root view must itself be a TextView, or this cast throws.
        TextView title = (TextView) holder.itemView;
        title.setText(getItem(position).title);
        // Only the current track is bold; a current index of -1 leaves every row plain.
        title.setTypeface(playlist.isCurrentIndex(position) ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT);
    }

    class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnCreateContextMenuListener {
        ViewHolder(View row) {
            super(row);
            row.setOnClickListener(this);
            row.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View v) {
            // getAdapterPosition can be NO_POSITION (-1) while an update is pending, and that
            // value is passed on unchanged.
            clickListener.onPlaylistItemClick(getAdapterPosition());
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
            contextMenuListener.onCreateTrackContextMenu(menu, getAdapterPosition());
        }
    }
}
