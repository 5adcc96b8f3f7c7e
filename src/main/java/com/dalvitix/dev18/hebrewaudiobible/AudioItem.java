package com.dalvitix.dev18.hebrewaudiobible;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist: where it plays from, what kind of source it is and the text shown for
 * it. The source is an asset path, a file path or a URL, as the type says.
 */
public class AudioItem implements Parcelable
{
	/**
	 * The kinds of track that the sections' track_types arrays name, by their lower-case names:
	 * "asset", "file", "url", "stream" (a live stream) and "playlist" (a remote playlist file that
	 * the playlist manager expands into its entries).
	 */
	public enum Type
	{
		ASSET, FILE, URL, STREAM, PLAYLIST;

		public boolean isLiveStream()
		{
			return this == STREAM;
		}

		/** The type that a track_types entry names; an unknown name is a plain file. */
		public static Type fromName(String name)
		{
			for (Type type : values())
			{
				if (type.name().equalsIgnoreCase(name != null ? name.trim() : ""))
				{
					return type;
				}
			}
			return FILE;
		}
	}

	private static final AudioItem EMPTY = new AudioItem("", "", "", Type.FILE);

	public String title;
	public String description;
	public String source;
	public Type type;
	public String artist;
	public String album;
	public String year;
	public String shoutcast;

	public AudioItem(String title, String description, String source, Type type)
	{
		this.title = title;
		this.description = description;
		this.source = source;
		this.type = type;
	}

	/** The item that stands for no track. */
	public static AudioItem empty()
	{
		return EMPTY;
	}

	/** True when both are null or name the same source of the same type. */
	public static boolean areSame(AudioItem a, AudioItem b)
	{
		return a == null ? b == null : a.isSameItem(b);
	}

	public boolean isSameItem(AudioItem other)
	{
		return other != null && type == other.type && source != null && source.equals(other.source);
	}

	public boolean isAsset()
	{
		return type == Type.ASSET;
	}

	/** A track played from the network: a remote file or a live stream. */
	public boolean isUrl()
	{
		return type == Type.URL || type == Type.STREAM;
	}

	/** Only remote files can be downloaded to the cache. */
	public boolean isDownloadable()
	{
		return type == Type.URL;
	}

	@Override
	public int describeContents()
	{
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags)
	{
		out.writeString(title);
		out.writeString(description);
		out.writeString(source);
		out.writeString(type.name());
		out.writeString(artist);
		out.writeString(album);
		out.writeString(year);
		out.writeString(shoutcast);
	}

	public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>()
	{
		@Override
		public AudioItem createFromParcel(Parcel in)
		{
			AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), Type.valueOf(in.readString()));
			item.artist = in.readString();
			item.album = in.readString();
			item.year = in.readString();
			item.shoutcast = in.readString();
			return item;
		}

		@Override
		public AudioItem[] newArray(int size)
		{
			return new AudioItem[size];
		}
	};
}
