/*
 * Parcelable article record. The Parcel constructor and writeToParcel must read and write the
 * fields in the same order, booleans as 1 or 0 and tags last; otherwise unparcelled items get
 * shifted values. The media getters wrap the single video and audio URLs as IMedia lists.
 */
package com.lorvivio.android.reader.api.provider;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import java.net.URLConnection;
import java.util.ArrayList;
import java.util.List;

/**
 * Base item (article) model of the reader API. Media fields hold the URL of the item's image,
 * video and audio; tags are the labels (or sharers) the item came with.
 */
public class IItem implements Parcelable {

	public long id;
	public String uid;
	public String title;
	public String content;
	public String author;
	public String link;
	public String image;
	public String video;
	public String audio;
	public long publishedTime;
	public long updatedTime;
	public long readTime;
	public boolean read;
	public boolean starred;

	/**
	 * Created here and never reassigned, so getTags hands out the live list that callers fill and
	 * clearTags empties.
	 */
	private ArrayList<String> tags = new ArrayList<String>();

	public IItem() {}

	protected IItem(Parcel in) {
		id = in.readLong();
		uid = in.readString();
		title = in.readString();
		content = in.readString();
		author = in.readString();
		link = in.readString();
		image = in.readString();
		video = in.readString();
		audio = in.readString();
		publishedTime = in.readLong();
		updatedTime = in.readLong();
		readTime = in.readLong();
		read = in.readInt() == 1;
		starred = in.readInt() == 1;
		// Appends to the list created at the declaration, which exists before this constructor
		// body runs.
		in.readStringList(tags);
	}

	/**
	 * The first image added becomes the item's image (its thumbnail); later ones are ignored.
	 */
	public void addImage(String src, String mimeType) {
		// mimeType is not used. An empty or null image counts as unset, so an empty string stored
		// earlier is replaced too.
		if (TextUtils.isEmpty(image))
			image = src;
	}

	public String getThumbnail() {
		return image;
	}

	public List<IMedia> getAudios() {
		return toMedia(audio, "audio/*");
	}

	public List<IMedia> getVideos() {
		return toMedia(video, "video/*");
	}

	/**
	 * The mime type comes from the file name where it tells one, else the general type is used.
	 */
	private static List<IMedia> toMedia(String source, String generalType) {
		// Always a new list: empty when source is null or empty, otherwise holding one IMedia.
		List<IMedia> media = new ArrayList<IMedia>();
		if (!TextUtils.isEmpty(source)) {
			String mimeType = URLConnection.guessContentTypeFromName(source);
			media.add(new IMedia(source, mimeType != null ? mimeType : generalType));
		}
		return media;
	}

	public List<String> getTags() {
		return tags;
	}

	public void clearTags() {
		tags.clear();
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeLong(id);
		dest.writeString(uid);
		dest.writeString(title);
		dest.writeString(content);
		dest.writeString(author);
		dest.writeString(link);
		dest.writeString(image);
		dest.writeString(video);
		dest.writeString(audio);
		dest.writeLong(publishedTime);
		dest.writeLong(updatedTime);
		dest.writeLong(readTime);
		dest.writeInt(read ? 1 : 0);
		dest.writeInt(starred ? 1 : 0);
		dest.writeStringList(tags);
	}

	public static final Parcelable.Creator<IItem> CREATOR = new Parcelable.Creator<IItem>() {
		public IItem createFromParcel(Parcel in) {
			return new IItem(in);
		}

		public IItem[] newArray(int size) {
			return new IItem[size];
		}
	};
}
