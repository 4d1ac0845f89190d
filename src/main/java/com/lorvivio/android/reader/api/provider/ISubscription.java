/*
 * Parcelable feed record. The Parcel constructor reads the fields in exactly the order
 * writeToParcel writes them, folder list last, so any new field must be added to both at the same
 * position.
 */
package com.lorvivio.android.reader.api.provider;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

/**
 * Base subscription (feed) model of the reader API. sortid is the service's sort key; null means
 * "not given". tags are the uids of the folders the feed is in.
 */
public class ISubscription implements Parcelable {

	public long id;
	public String uid;
	public String title;
	public String htmlUrl;
	public String icon;
	public String sortid;
	public int unreadCount;
	public long newestItemTime;

	/**
	 * Public and created at declaration, so the Parcel constructor can read into it and callers
	 * can add folder uids directly. clearTags empties it rather than replacing it.
	 */
	public List<String> tags = new ArrayList<String>();

	public ISubscription() {}

	protected ISubscription(Parcel in) {
		id = in.readLong();
		uid = in.readString();
		title = in.readString();
		htmlUrl = in.readString();
		icon = in.readString();
		sortid = in.readString();
		unreadCount = in.readInt();
		newestItemTime = in.readLong();
		in.readStringList(tags);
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
		dest.writeString(htmlUrl);
		dest.writeString(icon);
		dest.writeString(sortid);
		dest.writeInt(unreadCount);
		dest.writeLong(newestItemTime);
		dest.writeStringList(tags);
	}

	public static final Parcelable.Creator<ISubscription> CREATOR = new Parcelable.Creator<ISubscription>() {
		public ISubscription createFromParcel(Parcel in) {
			return new ISubscription(in);
		}

		public ISubscription[] newArray(int size) {
			return new ISubscription[size];
		}
	};
}
