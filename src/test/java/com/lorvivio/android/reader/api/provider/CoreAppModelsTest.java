/*
 * Round-trips the models IItem, ISubscription and ITag through an Android Parcel and compares each
 * copy with the values that were set. The roundTrip helper writes with writeToParcel, rewinds, and
 * reads back through the class's CREATOR, so a field written in a different order from the one
 * read back shows up as a wrong value here.
 */
package com.lorvivio.android.reader.api.provider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

/**
 * The models an extension hands over through IReaderExtension survive the parcel.
 */
@RunWith(RobolectricTestRunner.class)
public class CoreAppModelsTest {

	/**
	 * setDataPosition(0) is needed because writing leaves the position at the end, where reading
	 * would find no data; the finally block returns the parcel to the pool even when reading
	 * throws.
	 */
	private static <T> T roundTrip(android.os.Parcelable p, android.os.Parcelable.Creator<T> creator) {
		Parcel parcel = Parcel.obtain();
		try {
			p.writeToParcel(parcel, 0);
			parcel.setDataPosition(0);
			return creator.createFromParcel(parcel);
		} finally {
			parcel.recycle();
		}
	}

	@Test
	public void itemSurvivesParcel() {
		IItem item = new IItem();
		item.id = 7;
		item.uid = "item/7";
		item.title = "Title";
		item.link = "http://example.com/7";
		// The audio is a bare URL; after the round trip the test expects an audio entry with that
		// source and the mime type "audio/mpeg", although no type was given.
		item.audio = "http://example.com/show.mp3";
		item.updatedTime = 1234;
		item.starred = true;
		// Two images are added, and the thumbnail expected afterwards is the first one, a.png.
		item.addImage("http://example.com/a.png", "image/png");
		item.addImage("http://example.com/b.png", "image/png");
		item.getTags().add("user/label/news");

		IItem copy = roundTrip(item, IItem.CREATOR);

		assertEquals("item/7", copy.uid);
		assertEquals("Title", copy.title);
		assertEquals(1234, copy.updatedTime);
		// read was never set, so it must come back false next to starred true.
		assertTrue(copy.starred && !copy.read);
		assertEquals("http://example.com/a.png", copy.getThumbnail());
		assertEquals(Arrays.asList("user/label/news"), copy.getTags());
		assertEquals("http://example.com/show.mp3", copy.getAudios().get(0).source);
		assertEquals("audio/mpeg", copy.getAudios().get(0).mimeType);
		// No video was added, so the copy must give an empty list, not null, which would make
		// isEmpty throw.
		assertTrue(copy.getVideos().isEmpty());
	}

	@Test
	public void subscriptionAndTagSurviveParcel() {
		ISubscription sub = new ISubscription();
		sub.uid = "feed/http://example.com/rss";
		sub.title = "Example";
		sub.newestItemTime = 99;
		sub.tags.add("user/label/folder");
		ISubscription subCopy = roundTrip(sub, ISubscription.CREATOR);
		assertEquals(sub.uid, subCopy.uid);
		assertEquals(99, subCopy.newestItemTime);
		assertEquals(sub.tags, subCopy.tags);
		// sortid was never set, and null must survive the parcel as null.
		assertEquals(null, subCopy.sortid);

		ITag tag = new ITag();
		tag.uid = "user/label/folder";
		tag.label = "folder";
		tag.type = 1;
		ITag tagCopy = roundTrip(tag, ITag.CREATOR);
		assertEquals("folder", tagCopy.label);
		assertEquals(1, tagCopy.type);
	}
}
