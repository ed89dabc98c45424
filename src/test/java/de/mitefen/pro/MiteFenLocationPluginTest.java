/*
 * Tests the location plugin's reverseGeocode and its appStateChange event. A Robolectric shadow
 * replaces Geocoder, so each test decides whether a geocoder is present and which addresses it
 * returns. All state is static and reset in start before the activity is built. The calls travel
 * through WebPage exactly as the page would send them.
 */
package de.mitefen.pro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.location.Address;
import android.location.Geocoder;
import android.os.Build;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * The host's part: {@link GeocodingService} stands in for the device's geocoding service.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = MiteFenLocationPluginTest.GeocodingService.class)
public class MiteFenLocationPluginTest {
	/** Every Geocoder answers from one list, since the plugin makes a new Geocoder for each call. */
	@Implements(Geocoder.class)
	public static class GeocodingService {
		/**
		 * Static, because every Geocoder the plugin creates gets its own shadow instance and all
		 * of them must see the same answer.
		 */
		static boolean present;
		static List<Address> matches;

		@Implementation
		protected static boolean isPresent() {
			return present;
		}

		@Implementation(minSdk = Build.VERSION_CODES.TIRAMISU)
		protected void getFromLocation(double latitude, double longitude, int maxResults, Geocoder.GeocodeListener listener) {
			// Honours maxResults as the real service does; Math.min keeps subList in range when
			// fewer matches exist, e.g. maxResults 1 with 2 matches gives only the first. The
			// listener overload exists only from TIRAMISU on, hence the minSdk.
			listener.onGeocode(matches.subList(0, Math.min(maxResults, matches.size())));
		}
	}

	private ActivityController<MainActivity> controller;
	private WebPage page;

	@Before
	public void start() {
		// Reset before the activity exists, so no value from an earlier test is seen by the new
		// plugin.
		GeocodingService.present = true;
		GeocodingService.matches = new ArrayList<>();
		controller = Robolectric.buildActivity(MainActivity.class).setup();
		page = new WebPage(controller.get());
	}

	private static Address address(String... lines) {
		Address address = new Address(Locale.GERMANY);
		for (int index = 0; index < lines.length; index++) address.setAddressLine(index, lines[index]);
		return address;
	}

	private JSONObject reverseGeocode(Object lat, Object lon) throws Exception {
		return page.call("MiteFenLocation", "reverseGeocode", new JSONObject().put("lat", lat).put("lon", lon));
	}

	@Test
	public void reverseGeocodeAnswersTheFirstLineOfTheFirstMatch() throws Exception {
		GeocodingService.matches.add(address("Unter den Linden 1, 10117 Berlin", "Deutschland"));
		GeocodingService.matches.add(address("Pariser Platz"));
		JSONObject answer = reverseGeocode(52.517, 13.389);
		assertTrue(answer.getBoolean("success"));
		assertEquals("Unter den Linden 1, 10117 Berlin", answer.getJSONObject("data").getString("address"));
	}

	@Test
	public void reverseGeocodeAnswersEmptyWithoutMatchOrGeocoder() throws Exception {
		// Three empty cases in turn: no matches, a match with no address line, and a match with a
		// line while isPresent is false, which shows presence is checked before any lookup.
		assertEquals("", reverseGeocode(0, 0).getJSONObject("data").getString("address"));
		GeocodingService.matches.add(address());
		assertEquals("", reverseGeocode(0, 0).getJSONObject("data").getString("address"));
		GeocodingService.present = false;
		GeocodingService.matches.add(0, address("Nirgendwo"));
		assertEquals("", reverseGeocode(0, 0).getJSONObject("data").getString("address"));
	}

	@Test
	public void reverseGeocodeRefusesMissingAndOutOfRangeCoordinates() throws Exception {
		GeocodingService.matches.add(address("Rand"));
		// Both exact bounds are accepted, so the ranges are inclusive: -90 to 90 and -180 to 180.
		assertTrue(reverseGeocode(-90, 180).getBoolean("success"));
		// Each bad pair is just past a bound, a number given as a string (refused rather than
		// parsed), or null; JSONObject.put with null removes the key, so lat is missing.
		for (Object[] bad : new Object[][] {{90.001, 0}, {0, -180.001}, {"52", 13}, {null, 13}}) {
			assertEquals("Ungültige Koordinaten", WebPage.error(reverseGeocode(bad[0], bad[1])));
		}
	}

	@Test
	public void appStateChangeIsKeptUntilAListenerIsAttached() throws Exception {
		// The pause happens before any listener exists; the first answer the new listener gets is
		// that kept inactive state, and the following resume and pause arrive live.
		controller.pause();
		String listener = page.listen("MiteFenLocation", "appStateChange");
		assertFalse(page.answer(listener).getJSONObject("data").getBoolean("isActive"));
		controller.resume();
		assertTrue(page.answer(listener).getJSONObject("data").getBoolean("isActive"));
		controller.pause();
		assertFalse(page.answer(listener).getJSONObject("data").getBoolean("isActive"));
	}
}
