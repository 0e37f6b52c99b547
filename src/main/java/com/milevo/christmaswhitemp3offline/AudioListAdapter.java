/*
 * Binds each RecyclerView row to the Playlist item at its position, showing the title, the
 * description when the row layout has that view, and a state label only on the row at the list's
 * current index. Clicks and context-menu requests are passed to the two listeners with the
 * holder's adapter position read at that moment. setPlaylist swaps the list and redraws all rows.
 * The label follows playlist.state, which AudioService sets on every state change.
 */
package com.milevo.christmaswhitemp3offline;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/** Rows of a playlist: title, optional description and a play/pause marker on the current track. */
public class AudioListAdapter extends RecyclerView.Adapter<AudioListAdapter.ViewHolder> {

    public interface ItemClickListener {
        void onTrackClicked(int index);
    }

    public interface ContextMenuListener {
        void populateContextMenu(ContextMenu menu, int index);
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        final TextView title;
        final TextView description;
        final TextView state;

        ViewHolder(View itemView) {
            super(itemView);
            title = (TextView) itemView.findViewById(R.id.row_title);
            description = (TextView) itemView.findViewById(R.id.row_description);
            state = (TextView) itemView.findViewById(R.id.row_state);
        }
    }

    private final LayoutInflater inflater;
    private final ItemClickListener itemClickListener;
    private final ContextMenuListener contextMenuListener;
    /**
     * Layout inflated for each row; it needs row_title and row_state, while row_description may be
     * absent.
     */
    private final int rowLayout;
    private Playlist playlist;

    public AudioListAdapter(Context context, ItemClickListener itemClickListener,
            ContextMenuListener contextMenuListener, Playlist playlist, int rowLayout) {
        this.inflater = LayoutInflater.from(context);
        this.itemClickListener = itemClickListener;
        this.contextMenuListener = contextMenuListener;
        this.playlist = playlist;
        this.rowLayout = rowLayout;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        notifyDataSetChanged();
    }

    /** The AudioItem at index, null when there is none. */
    public Object getItem(int index) {
        // Returns null instead of failing when no list is set.
        return playlist == null ? null : playlist.getItem(index);
    }

    @Override
    public int getItemCount() {
        // With no list there are zero rows, so onBindViewHolder is never reached without a
        // playlist.
        return playlist == null ? 0 : playlist.size();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        final ViewHolder holder = new ViewHolder(inflater.inflate(rowLayout, parent, false));
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The position is read at click time, so it stays right after rows are rebound;
                // during a removal it can be RecyclerView.NO_POSITION, which is passed on
                // unchanged.
                itemClickListener.onTrackClicked(holder.getAdapterPosition());
            }
        });
        // The menu is the window's context menu, so selections reach Activity.onContextItemSelected.
        holder.itemView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
            @Override
            public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
                contextMenuListener.populateContextMenu(menu, holder.getAdapterPosition());
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int index) {
        // Safe to dereference here because getItemCount returns 0 while playlist is null.
        AudioItem item = playlist.getItem(index);
        // Holders are reused, so non-current rows must have their label and activated state
        // cleared on every bind.
        boolean current = index == playlist.getCurrentIndex();
        holder.title.setText(item.title);
        // The null check covers row layouts without row_description.
        if (holder.description != null) {
            holder.description.setText(item.description);
        }
        holder.state.setText(current ? stateText(playlist.state) : "");
        // Activated lets the row's background drawable mark the current track.
        holder.itemView.setActivated(current);
    }

    private CharSequence stateText(AudioService.PlaybackState state) {
        switch (state) {
            // Preparing shows the same label as Playing, so the row reacts as soon as a track is
            // requested.
            case Playing:
            case Preparing:
                return inflater.getContext().getString(R.string.track_playing);
            case Paused:
                return inflater.getContext().getString(R.string.track_paused);
            // Stopped gives an empty label.
            default:
                return "";
        }
    }
}
