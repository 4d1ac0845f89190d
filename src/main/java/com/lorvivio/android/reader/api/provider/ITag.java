/*
 * Parcelable tag record whose fields travel through a parcel in declaration order. The Parcel
 * constructor must mirror writeToParcel exactly, since a parcel carries no field names.
 */
package com.lorvivio.android.reader.api.provider;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Base tag (folder or label) model of the reader API. type tells the kind of tag; 0 means
 * "not given". sortid is the service's sort key; null means "not given".
 */
public class ITag implements Parcelable {

	public long id;
	public String uid;
	public String label;
	public String sortid;
	public int type;
	public int unreadCount;

	public ITag() {}

	protected ITag(Parcel in) {
		id = in.readLong();
		uid = in.readString();
		label = in.readString();
		sortid = in.readString();
		// type and unreadCount are both ints, so swapping their order here would not fail; it
		// would silently exchange the two values.
		type = in.readInt();
		unreadCount = in.readInt();
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeLong(id);
		dest.writeString(uid);
		dest.writeString(label);
		dest.writeString(sortid);
		dest.writeInt(type);
		dest.writeInt(unreadCount);
	}

	public static final Parcelable.Creator<ITag> CREATOR = new Parcelable.Creator<ITag>() {
		public ITag createFromParcel(Parcel in) {
			return new ITag(in);
		}

		public ITag[] newArray(int size) {
			return new ITag[size];
		}
	};
}
