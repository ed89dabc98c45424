/*
 * Builds the whole activity under Robolectric and checks two things. The Capacitor bridge must
 * register the app's four plugins. A system back press must be kept by the app and passed to the
 * page as an event instead of closing the activity.
 */
package de.mitefen.pro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import com.getcapacitor.Bridge;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	@Test
	public void startBuildsTheBridgeWithTheFourPlugins() throws Exception {
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		Bridge bridge = activity.getBridge();
		// getPlugin gives null for a name that was never registered, and the plugin name doubles
		// as the failure message, so a failure names the missing plugin.
		for (String plugin : new String[] {"MiteFenLocation", "MiteFenMedia", "MiteFenBilling", "MiteFenSpeech"}) {
			assertNotNull(plugin, bridge.getPlugin(plugin));
		}
	}

	@Test
	public void backPressIsConsumedAndReachesThePage() {
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		activity.getOnBackPressedDispatcher().onBackPressed();
		// The activity still running proves that a back callback consumed the press; otherwise the
		// default handling would finish it.
		assertFalse(activity.isFinishing());
		assertEquals(
			"window.dispatchEvent(new Event('mitefen:back'));",
			shadowOf(activity.getBridge().getWebView()).getLastEvaluatedJavascript()
		);
	}
}
