package com.selritra.OST.Naruto.Shippuden;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/** The rows of a playlist: each track's title, and the playback state on the list's active row. */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.ViewHolder> {

	public interface ItemClickListener {
		void onItemClick(int position);
	}

	public interface ContextMenuListener {
		void onCreateContextMenu(ContextMenu menu, int position);
	}

	static class ViewHolder extends RecyclerView.ViewHolder {
		final TextView title;
		final TextView state;

		ViewHolder(View itemView) {
			super(itemView);
			title = itemView.findViewById(R.id.item_title);
			state = itemView.findViewById(R.id.item_state);
		}
	}

	private final Context context;
	private final ItemClickListener itemClickListener;
	private final ContextMenuListener contextMenuListener;
	Playlist playlist;

	public PlaylistAdapter(Context context, ItemClickListener itemClickListener,
			ContextMenuListener contextMenuListener, Playlist playlist) {
		this.context = context;
		this.itemClickListener = itemClickListener;
		this.contextMenuListener = contextMenuListener;
		this.playlist = playlist;
	}

	public void setPlaylist(Playlist playlist) {
		this.playlist = playlist;
		notifyDataSetChanged();
	}

	@Override
	public int getItemCount() {
		return playlist == null ? 0 : playlist.size();
	}

	@Override
	public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		View row = LayoutInflater.from(context).inflate(R.layout.audio_list_item, parent, false);
		final ViewHolder holder = new ViewHolder(row);
		// The position is read when the event comes, so rows moved since binding report the right one.
		row.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				itemClickListener.onItemClick(holder.getAdapterPosition());
			}
		});
		// Setting the listener makes the row long-clickable; a long press then opens the activity's
		// context menu, whose choices reach its onContextItemSelected.
		row.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
			@Override
			public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
				contextMenuListener.onCreateContextMenu(menu, holder.getAdapterPosition());
			}
		});
		return holder;
	}

	@Override
	public void onBindViewHolder(ViewHolder holder, int position) {
		AudioItem item = playlist.getItem(position);
		holder.title.setText(item != null ? item.title : "");
		boolean active = playlist.isActive(position);
		holder.itemView.setActivated(active);
		int stateText = active ? stateText(playlist.state) : 0;
		if (stateText != 0) {
			holder.state.setText(stateText);
			holder.state.setVisibility(View.VISIBLE);
		} else {
			holder.state.setVisibility(View.GONE);
		}
	}

	/** The label of a playback state; 0 when stopped, which shows only as the active row's highlight. */
	private static int stateText(AudioService.PlaybackState state) {
		if (state == AudioService.PlaybackState.Preparing) {
			return R.string.playback_state_preparing;
		}
		if (state == AudioService.PlaybackState.Playing) {
			return R.string.playback_state_playing;
		}
		if (state == AudioService.PlaybackState.Paused) {
			return R.string.playback_state_paused;
		}
		return 0;
	}
}
