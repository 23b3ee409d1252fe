/*
 * Binds each playlist position to a row view, reading the title, the description and whether it is
 * the current index from the Playlist on every bind. Each view holder inflates its row once and is
 * reused. It wires the click and context-menu creation to the two listeners with its current
 * adapter position. The adapter keeps no copy of the tracks, so changes to the playlist show only
 * after the adapter is notified. setPlaylist does that with a full refresh.
 */
package unnamed;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.melrarix.muzikamo.AudioItem;
import com.melrarix.muzikamo.Playlist;
import com.melrarix.muzikamo.R;

/**
 * The rows of a playlist: title and description, the current track in bold. A tap plays the row,
 * a long press opens its context menu.
 */
public class TrackListAdapter extends RecyclerView.Adapter<TrackListAdapter.TrackViewHolder> {

    public interface OnTrackClickListener {

        void onTrackClick(int position);
    }

    public interface OnTrackContextMenuListener {

        void onCreateTrackContextMenu(ContextMenu menu, int position);
    }

    private final LayoutInflater inflater;
    private final OnTrackClickListener clickListener;
    private final OnTrackContextMenuListener contextMenuListener;
    /**
     * This field is public and can be assigned directly, but assigning it without setPlaylist
     * skips the refresh.
     */
    public Playlist playlist;

    public TrackListAdapter(Context context, OnTrackClickListener clickListener,
                            OnTrackContextMenuListener contextMenuListener, Playlist playlist) {
        this.inflater = LayoutInflater.from(context);
        this.clickListener = clickListener;
        this.contextMenuListener = contextMenuListener;
        this.playlist = playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        this.notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        // A null playlist gives an empty list, so RecyclerView binds no rows without one.
        return this.playlist != null ? this.playlist.size() : 0;
    }

    @Override
    public TrackViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because the RecyclerView adds the row to the parent itself.
        return new TrackViewHolder(this.inflater.inflate(R.layout.track_list_item, parent, false));
    }

    @Override
    public void onBindViewHolder(TrackViewHolder holder, int position) {
        AudioItem item = this.playlist.getItem(position);
        holder.title.setText(item.title);
        // The typeface is set in both cases because holders are reused, and a row that was once
        // bold would otherwise stay bold.
        holder.title.setTypeface(null, this.playlist.isCurrentIndex(position) ? Typeface.BOLD : Typeface.NORMAL);
        holder.description.setText(item.description);
    }

    final class TrackViewHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener, View.OnCreateContextMenuListener {

        final TextView title;
        final TextView description;

        TrackViewHolder(View itemView) {
            super(itemView);
            this.title = itemView.findViewById(R.id.track_title);
            this.description = itemView.findViewById(R.id.track_description);
            itemView.setOnClickListener(this);
            itemView.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View v) {
            // The position is read at tap time, not at bind time, so the listener gets the row's
            // current position. It can be RecyclerView.NO_POSITION (-1) while a change is pending.
            TrackListAdapter.this.clickListener.onTrackClick(this.getAdapterPosition());
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
            TrackListAdapter.this.contextMenuListener.onCreateTrackContextMenu(menu, this.getAdapterPosition());
        }
    }
}
