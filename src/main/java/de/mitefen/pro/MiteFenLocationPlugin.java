/*
 * Turns a latitude and longitude into one German-locale address line, and forwards app pause and
 * resume as appStateChange events with isActive false or true, kept for listeners that register
 * later. reverseGeocode checks its input, then uses the asynchronous Geocoder listener on API 33
 * and newer, or the blocking call on a single background thread on older versions; both paths end
 * in resolveAddress. Lookups that fail, or a device with no geocoder, still resolve with an empty
 * address, so only invalid coordinates reject.
 */
package de.mitefen.pro;

import android.location.Address;
import android.location.Geocoder;
import android.os.Build;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

@CapacitorPlugin(name = "MiteFenLocation")
public class MiteFenLocationPlugin extends Plugin {
	/**
	 * Blocking lookups on older APIs run here one at a time, off the main thread.
	 */
	private final ExecutorService worker = Executors.newSingleThreadExecutor();

	@Override
	protected void handleOnPause() {
		super.handleOnPause();
		JSObject event = new JSObject();
		event.put("isActive", false);
		notifyListeners("appStateChange", event, true);
	}

	@Override
	protected void handleOnResume() {
		super.handleOnResume();
		JSObject event = new JSObject();
		event.put("isActive", true);
		notifyListeners("appStateChange", event, true);
	}

	@PluginMethod
	public void reverseGeocode(PluginCall call) {
		Double lat = call.getDouble("lat");
		Double lon = call.getDouble("lon");
		// Rejects missing, NaN, infinite or out-of-range values, such as lat 91 or lon -181.
		if (lat == null || lon == null || !Double.isFinite(lat) || !Double.isFinite(lon) || Math.abs(lat) > 90 || Math.abs(lon) > 180) {
			call.reject("Ungültige Koordinaten");
			return;
		}
		if (!Geocoder.isPresent()) {
			resolveAddress(call, null);
			return;
		}
		// Locale.GERMANY sets the language of the returned address text.
		Geocoder geocoder = new Geocoder(getContext(), Locale.GERMANY);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			geocoder.getFromLocation(lat, lon, 1, new Geocoder.GeocodeListener() {
				@Override
				public void onGeocode(List<Address> result) {
					resolveAddress(call, result);
				}

				@Override
				public void onError(String error) {
					resolveAddress(call, null);
				}
			});
		} else {
			worker.execute(() -> {
				try {
					resolveAddress(call, geocoder.getFromLocation(lat, lon, 1));
				} catch (Exception error) {
					resolveAddress(call, null);
				}
			});
		}
	}

	private void resolveAddress(PluginCall call, List<Address> result) {
		JSObject response = new JSObject();
		String address = "";
		if (result != null && !result.isEmpty()) {
			Address first = result.get(0);
			address = first.getMaxAddressLineIndex() >= 0 ? first.getAddressLine(0) : "";
		}
		response.put("address", address);
		call.resolve(response);
	}

	@Override
	protected void handleOnDestroy() {
		// shutdownNow drops queued lookups and interrupts one that is running.
		worker.shutdownNow();
		super.handleOnDestroy();
	}
}
