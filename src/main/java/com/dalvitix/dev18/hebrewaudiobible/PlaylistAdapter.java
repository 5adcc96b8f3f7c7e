/*
 * Binds the rows of a RecyclerView to a Playlist that may be null, or may be swapped later through
 * setPlaylist, which redraws every row. Each bind reads the item at the row's position from the
 * playlist and looks up its cache state again, so the bold title and the cache line change only
 * when a row is rebound. Row holders pass clicks and context-menu creation on to the two
 * listeners, with their current adapter position.
 */
package com.dalvitix.dev18.hebrewaudiobible;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * The rows of an audio section's list: each track's title and description, the current track in
 * bold, and where the row has a line for it, the track's state in the audio cache. A click plays the track; a long press opens its context menu, which the section fills.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.TrackViewHolder>
{
	public interface ContextMenuListener
	{
		void populateContextMenu(ContextMenu menu, int position);
	}

	public interface ItemClickListener
	{
		void onTrackSelected(int position);
	}

	private final LayoutInflater inflater;
	private final ContextMenuListener contextMenuListener;
	private final ItemClickListener itemClickListener;
	private final int rowLayoutId;
	private Playlist playlist;

	public PlaylistAdapter(Context context, ContextMenuListener contextMenuListener, ItemClickListener itemClickListener,
			Playlist playlist, int rowLayoutId)
	{
		this.inflater = LayoutInflater.from(context);
		this.contextMenuListener = contextMenuListener;
		this.itemClickListener = itemClickListener;
		this.playlist = playlist;
		this.rowLayoutId = rowLayoutId;
	}

	public void setPlaylist(Playlist playlist)
	{
		this.playlist = playlist;
		notifyDataSetChanged();
	}

	public Object getItem(int position)
	{
		// Null while no playlist is set.
		return playlist != null ? playlist.getItem(position) : null;
	}

	@Override
	public int getItemCount()
	{
		return playlist != null ? playlist.size() : 0;
	}

	@Override
	public TrackViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
	{
		return new TrackViewHolder(inflater.inflate(rowLayoutId, parent, false));
	}

	@Override
	public void onBindViewHolder(TrackViewHolder holder, int position)
	{
		AudioItem item = playlist.getItem(position);
		holder.title.setText(item.title);
		// Only the playlist's current index is bold, and a change of that index shows only after
		// the affected rows are rebound.
		holder.title.setTypeface(null, playlist.isCurrentIndex(position) ? Typeface.BOLD : Typeface.NORMAL);
		holder.description.setText(item.description);
		// A null or empty description is hidden rather than shown as a blank line.
		holder.description.setVisibility(item.description != null && item.description.length() > 0 ? View.VISIBLE : View.GONE);
		// Null when the row layout has no R.id.cache_state view, so such layouts skip the cache
		// line.
		if (holder.cacheState != null)
		{
			int state = getCacheStateText(item);
			// The text is cleared as well, so a recycled row keeps no earlier track's state.
			holder.cacheState.setText(state != 0 ? holder.cacheState.getContext().getString(state) : "");
			holder.cacheState.setVisibility(state != 0 ? View.VISIBLE : View.GONE);
		}
	}

	/** The track's state in the app's audio cache (the file the sections make current), 0 for none. */
	private static int getCacheStateText(AudioItem item)
	{
		AudioCacheMap cache = AudioCacheService.getCacheMap(AudioCacheService.SECTIONS_CACHE_FILE);
		// No cache map, or one that reports the source as not loaded, gives no cache line.
		if (cache == null || !cache.isLoaded(item.source))
		{
			return 0;
		}
		// A file already in the cache shows as downloaded before its status is checked.
		if (cache.isInCache(item.source))
		{
			return R.string.cache_state_downloaded;
		}
		switch (cache.getStatus(item.source))
		{
			case QUEUED: return R.string.cache_state_queued;
			case DOWNLOADING: return R.string.status_downloading;
			case ERROR: return R.string.cache_state_error;
			// Any other status shows no line.
			default: return 0;
		}
	}

	class TrackViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnCreateContextMenuListener
	{
		final TextView title;
		final TextView description;
		final TextView cacheState;

		TrackViewHolder(View row)
		{
			super(row);
			title = (TextView) row.findViewById(R.id.title);
			description = (TextView) row.findViewById(R.id.description);
			cacheState = (TextView) row.findViewById(R.id.cache_state);
			row.setOnClickListener(this);
			row.setOnCreateContextMenuListener(this);
		}

		@Override
		public void onClick(View view)
		{
			// getAdapterPosition may be RecyclerView.NO_POSITION (-1) while an update is pending,
			// and it reaches the listener unchanged.
			itemClickListener.onTrackSelected(getAdapterPosition());
		}

		@Override
		public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo)
		{
			contextMenuListener.populateContextMenu(menu, getAdapterPosition());
		}
	}
}
