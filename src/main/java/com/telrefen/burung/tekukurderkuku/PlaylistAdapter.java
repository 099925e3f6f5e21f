/*
 * Binds a Playlist to RecyclerView rows: getItemCount and onBindViewHolder read the playlist held
 * in the playlist field, and setPlaylist swaps it and redraws every row. Each RowHolder registers
 * itself once, when created, as its row's click and context-menu listener. On an event it passes
 * the row's current adapter position to the matching listener interface, so whoever owns the
 * adapter decides what a tap or long press does.
 */
package com.telrefen.burung.tekukurderkuku;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * One row per playlist item showing its title, the current track marked. A tap plays the row
 * through ItemClickListener; a long press opens the context menu built by ItemContextListener.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.RowHolder> {

    public interface ItemClickListener {
        void onItemClick(int index);
    }

    public interface ItemContextListener {
        void onCreateItemContextMenu(ContextMenu menu, int index);
    }

    private final LayoutInflater inflater;
    private final ItemClickListener clickListener;
    private final ItemContextListener contextListener;
    /**
     * May be null, which shows no rows. It has package access, so it can be assigned without
     * setPlaylist, and then no redraw is requested.
     */
    Playlist playlist;

    public PlaylistAdapter(Context context, ItemClickListener clickListener, ItemContextListener contextListener,
                           Playlist playlist) {
        this.inflater = LayoutInflater.from(context);
        this.clickListener = clickListener;
        this.contextListener = contextListener;
        this.playlist = playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // Rebinds every visible row, since both the list and its current track may differ.
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new RowHolder(inflater.inflate(R.layout.playlist_row, parent, false));
    }

    @Override
    public void onBindViewHolder(RowHolder holder, int position) {
        holder.title.setText(playlist.getItem(position).title);
        // INVISIBLE keeps the indicator's space in the layout, unlike GONE.
        holder.indicator.setVisibility(playlist.isCurrentAt(position) ? View.VISIBLE : View.INVISIBLE);
    }

    class RowHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener, View.OnCreateContextMenuListener {

        final TextView title;
        final View indicator;

        RowHolder(View row) {
            super(row);
            title = (TextView) row.findViewById(R.id.row_title);
            indicator = row.findViewById(R.id.row_indicator);
            // The listeners stay attached while the holder is reused for other rows, so the index
            // is read when the event fires, not when the row was bound.
            row.setOnClickListener(this);
            row.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View view) {
            clickListener.onItemClick(getAdapterPosition());
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
            contextListener.onCreateItemContextMenu(menu, getAdapterPosition());
        }
    }
}
