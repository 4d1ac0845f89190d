/*
 * Parcelable pair of a media URL and its mime type, built by IItem's media getters. writeToParcel
 * and the Parcel constructor must keep source before mimeType.
 */
package com.lorvivio.android.reader.api.provider;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Media enclosure of an item: where it is and what kind of file it is.
 */
public class IMedia implements Parcelable {

	public String source;
	public String mimeType;

	/**
	 * Leaves both fields null.
	 */
	public IMedia() {}

	public IMedia(String source, String mimeType) {
		this.source = source;
		this.mimeType = mimeType;
	}

	protected IMedia(Parcel in) {
		source = in.readString();
		mimeType = in.readString();
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(source);
		dest.writeString(mimeType);
	}

	public static final Parcelable.Creator<IMedia> CREATOR = new Parcelable.Creator<IMedia>() {
		public IMedia createFromParcel(Parcel in) {
			return new IMedia(in);
		}

		public IMedia[] newArray(int size) {
			return new IMedia[size];
		}
	};
}
