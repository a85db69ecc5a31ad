package com.selritra.OST.Naruto.Shippuden;

import android.os.Parcel;
import android.os.Parcelable;

/** One track of a playlist: where its audio is and what it is called. */
public class AudioItem implements Parcelable {

	/** Where a track's audio comes from, named by the words of the track types array. */
	public enum Source {
		ASSET("asset"), REMOTE("remote"), LIVE("live");

		public final String type;

		Source(String type) {
			this.type = type;
		}

		public boolean isLive() {
			return this == LIVE;
		}

		/** The source a track type word names; an unknown word is an asset. */
		public static Source fromType(String type) {
			for (Source source : values()) {
				if (source.type.equalsIgnoreCase(type == null ? "" : type.trim())) {
					return source;
				}
			}
			return ASSET;
		}
	}

	public String uri = "";
	public String title = "";
	public String artist = "";
	public String album = "";
	public String year = "";
	public String description = "";
	public Source source = Source.ASSET;

	public AudioItem() {
	}

	public AudioItem(String uri, String title, String description, Source source) {
		this.uri = uri;
		this.title = title;
		this.description = description;
		this.source = source;
	}

	public static AudioItem empty() {
		return new AudioItem();
	}

	public boolean isAsset() {
		return source == Source.ASSET;
	}

	/** Remote files and live streams are reached by URL. */
	public boolean isRemote() {
		return source != Source.ASSET;
	}

	/** Only a remote file can be downloaded into the cache. */
	public boolean isCacheable() {
		return source == Source.REMOTE;
	}

	/** The URI trimmed, without a trailing slash; "" for null. */
	public static String normalizeUri(String uri) {
		String result = uri == null ? "" : uri.trim();
		while (result.endsWith("/")) {
			result = result.substring(0, result.length() - 1);
		}
		return result;
	}

	/** Whether both items are there and name the same audio. */
	public static boolean isSame(AudioItem a, AudioItem b) {
		return a != null && b != null && normalizeUri(a.uri).equalsIgnoreCase(normalizeUri(b.uri));
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		if (!(o instanceof AudioItem)) {
			return false;
		}
		AudioItem other = (AudioItem) o;
		return ObjectUtils.equal(uri, other.uri) && ObjectUtils.equal(title, other.title)
				&& ObjectUtils.equal(artist, other.artist) && ObjectUtils.equal(album, other.album)
				&& ObjectUtils.equal(year, other.year) && ObjectUtils.equal(description, other.description)
				&& source == other.source;
	}

	@Override
	public int hashCode() {
		return normalizeUri(uri).toLowerCase().hashCode();
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeString(uri);
		out.writeString(title);
		out.writeString(artist);
		out.writeString(album);
		out.writeString(year);
		out.writeString(description);
		out.writeString(source.name());
	}

	public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
		@Override
		public AudioItem createFromParcel(Parcel in) {
			AudioItem item = new AudioItem();
			item.uri = in.readString();
			item.title = in.readString();
			item.artist = in.readString();
			item.album = in.readString();
			item.year = in.readString();
			item.description = in.readString();
			item.source = Source.valueOf(in.readString());
			return item;
		}

		@Override
		public AudioItem[] newArray(int size) {
			return new AudioItem[size];
		}
	};
}
