package com.elvaria.sia;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * Shows a playlist as rows in item order, marking the current track as playing or paused. Row
 * clicks and context menus go to the screen through the two listener interfaces.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.ViewHolder> {

    public interface TrackSelectListener {
        void onItemClick(int index);
    }

    public interface TrackContextMenuListener {
        void onCreateItemContextMenu(ContextMenu menu, int index);
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        final TextView titleView;
        final TextView descriptionView;
        final ImageView stateView;

        ViewHolder(View itemView) {
            super(itemView);
            titleView = itemView.findViewById(R.id.row_title);
            descriptionView = itemView.findViewById(R.id.row_description);
            stateView = itemView.findViewById(R.id.row_state);
        }
    }

    private final LayoutInflater inflater;
    private final TrackSelectListener selectListener;
    private final TrackContextMenuListener contextMenuListener;
    private final int rowLayoutResId;
    private Playlist playlist;

    /**
     * The playlist may be null until one is loaded; the list is then empty.
     */
    public PlaylistAdapter(Context context, TrackSelectListener selectListener, TrackContextMenuListener contextMenuListener, Playlist playlist, int rowLayoutResId) {
        this.inflater = LayoutInflater.from(context);
        this.selectListener = selectListener;
        this.contextMenuListener = contextMenuListener;
        this.playlist = playlist;
        this.rowLayoutResId = rowLayoutResId;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        notifyDataSetChanged();
    }

    public AudioItem getItem(int index) {
        return playlist != null ? playlist.getItem(index) : null;
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        final ViewHolder holder = new ViewHolder(inflater.inflate(rowLayoutResId, parent, false));
        // The position is taken when the event comes, as rows are reused for other items.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectListener.onItemClick(holder.getAdapterPosition());
            }
        });
        // A row's own listener fills the window's context menu, so the choices reach the
        // activity's onContextItemSelected without registerForContextMenu.
        holder.itemView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
            @Override
            public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
                contextMenuListener.onCreateItemContextMenu(menu, holder.getAdapterPosition());
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        AudioItem item = getItem(position);
        holder.titleView.setText(item.title != null && item.title.length() != 0 ? item.title : item.uri);
        holder.descriptionView.setText(item.description);
        int iconResId = 0;
        if (playlist.isCurrentIndex(position)) {
            switch (playlist.playerState) {
                case Preparing:
                case Playing:
                    iconResId = android.R.drawable.ic_media_play;
                    break;
                case Paused:
                    iconResId = android.R.drawable.ic_media_pause;
                    break;
                default:
                    break;
            }
        }
        // INVISIBLE keeps the rows aligned whether marked or not.
        if (iconResId != 0) {
            holder.stateView.setImageResource(iconResId);
            holder.stateView.setVisibility(View.VISIBLE);
        } else {
            holder.stateView.setVisibility(View.INVISIBLE);
        }
    }
}
