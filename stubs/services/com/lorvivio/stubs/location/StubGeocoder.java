package com.lorvivio.stubs.location;

import android.location.Address;
import android.location.Geocoder;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Stands for: the device's geocoding service (android.location.Geocoder backed by the network geocoder), as a
 * Robolectric shadow (@Config(shadows = StubGeocoder.class)). Every Geocoder the app makes answers a reverse
 * lookup with the country the test put at that place (put), the nearest one within one degree, else
 * nothing; Robolectric's own shadow only answers for the instance a test holds.
 */
@Implements(Geocoder.class)
public class StubGeocoder {

	private static final List<double[]>	places		= new ArrayList<double[]>();
	private static final List<String>	countries	= new ArrayList<String>();

	/** Puts a country (ISO code, e.g. "DE") at latitude/longitude. */
	public static synchronized void put(double latitude, double longitude, String countryCode) {
		places.add(new double[] { latitude, longitude });
		countries.add(countryCode);
	}

	@Implementation
	protected static boolean isPresent() {
		// Always true here, whereas Geocoder.isPresent reports whether the device has a geocoding
		// backend.
		return true;
	}

	@Implementation
	protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) throws IOException {
		// At most one Address comes back here, and out-of-range coordinates pass, where Geocoder
		// throws IllegalArgumentException.
		List<Address> found = new ArrayList<Address>();
		synchronized (StubGeocoder.class) {
			int best = -1;
			double bestDistance = 1;
			for (int i = 0; i < places.size(); i++) {
				double d = Math.max(Math.abs(places.get(i)[0] - latitude), Math.abs(places.get(i)[1] - longitude));
				if (d <= bestDistance) {
					best = i;
					bestDistance = d;
				}
			}
			if (best >= 0 && maxResults > 0) {
				Address a = new Address(Locale.ROOT);
				a.setLatitude(places.get(best)[0]);
				a.setLongitude(places.get(best)[1]);
				a.setCountryCode(countries.get(best));
				found.add(a);
			}
		}
		return found;
	}
}
