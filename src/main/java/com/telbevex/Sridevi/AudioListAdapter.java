/*
 * Binds a Playlist to RecyclerView rows. The screen swaps data through setPlaylist, which rebinds
 * every row. A row's highlight and icon come from the playlist's current index and playbackState
 * at the moment it is bound. Listeners get adapter positions, not items, so callers look the item
 * up with getItem.
 */
package com.telbevex.Sridevi;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.v4.view.ViewCompat;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * Shows a playlist, one row per item: title, description and a state icon (playing or paused) on
 * the playlist's current row, which is also highlighted. A tap reports the row position to the
 * click listener; a long press builds the row's context menu through the context-menu listener.
 * The row layout holds the ids title, description and state_icon.
 */
public class AudioListAdapter extends RecyclerView.Adapter<AudioListAdapter.RowHolder> {

    /**
     * Gets the row's adapter position, which may be RecyclerView.NO_POSITION (-1) while the row's
     * removal is still pending.
     */
    public interface PlaylistItemListener {
        void onItemClick(int position);
    }

    public interface ContextMenuListener {
        void onCreateItemContextMenu(ContextMenu menu, int position);
    }

    private final PlaylistItemListener itemListener;
    private final ContextMenuListener contextMenuListener;
    private final LayoutInflater inflater;
    private final int rowLayout;
    private final int highlightColor;
    /**
     * Not final, because setPlaylist replaces it; null shows zero rows.
     */
    private Playlist playlist;

    public AudioListAdapter(
            Context context,
            PlaylistItemListener itemListener,
            ContextMenuListener contextMenuListener,
            Playlist playlist,
            int rowLayout) {
        this.itemListener = itemListener;
        this.contextMenuListener = contextMenuListener;
        this.playlist = playlist;
        this.rowLayout = rowLayout;
        inflater = LayoutInflater.from(context);
        // Read once from the theme here, so the adapter does not follow later theme changes.
        highlightColor = ThemeResolver.getAttributeColor(context, R.attr.colorControlHighlight);
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // Refreshes everything, since the new playlist may change any row's text, highlight or
        // icon.
        notifyDataSetChanged();
    }

    /** The item at position, null when there is none. */
    public AudioItem getItem(int position) {
        return playlist != null ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new RowHolder(inflater.inflate(rowLayout, parent, false));
    }

    @Override
    public void onBindViewHolder(RowHolder holder, int position) {
        AudioItem item = getItem(position);

        holder.title.setText(item != null ? item.title : "");
        String description = item != null ? item.description : null;
        holder.description.setText(description);
        holder.description.setVisibility(
                description != null && description.length() > 0 ? View.VISIBLE : View.GONE);

        // Bind only runs when getItemCount is above zero, so the playlist is non-null here.
        boolean current = playlist.isCurrentIndex(position);

        if (current) {
            holder.itemView.setBackgroundColor(highlightColor);
        } else {
            // Rows are recycled, so the background saved at inflation is put back; without this, a
            // row that was once current would keep the highlight.
            ViewCompat.setBackground(holder.itemView, holder.background);
        }

        // Zero clears the image. Every non-current row gets no icon, and so does the current row
        // in any state other than the three checked below.
        int icon = 0;

        if (current && playlist.playbackState == AudioService.PlaybackState.Paused) {
            icon = R.drawable.ic_state_paused;
        } else if (current && (playlist.playbackState == AudioService.PlaybackState.Playing
                || playlist.playbackState == AudioService.PlaybackState.Preparing)) {
            // Preparing counts as playing, so the icon appears as soon as a track is started.
            icon = R.drawable.ic_state_playing;
        }

        holder.stateIcon.setImageResource(icon);
    }

    final class RowHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener, View.OnCreateContextMenuListener {
        final TextView title;
        final TextView description;
        final ImageView stateIcon;
        final Drawable background;

        RowHolder(View row) {
            super(row);
            title = row.findViewById(R.id.title);
            description = row.findViewById(R.id.description);
            stateIcon = row.findViewById(R.id.state_icon);
            // Captured before any bind changes the background, so onBindViewHolder can restore it.
            background = row.getBackground();
            row.setOnClickListener(this);
            row.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View v) {
            // The position is read at click time rather than at bind time, so it stays right after
            // rows move or are inserted.
            itemListener.onItemClick(getAdapterPosition());
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
            contextMenuListener.onCreateItemContextMenu(menu, getAdapterPosition());
        }
    }
}
