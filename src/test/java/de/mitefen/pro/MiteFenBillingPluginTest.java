/*
 * Drives the billing plugin with the same messages the page posts and checks its state in the
 * release build with no store set up. Status must stay inactive. Preview, purchase and restore
 * must each be refused or answered as unavailable with a fixed German message. Each refusal is
 * followed by a fresh status check, which shows the call changed no state.
 */
package de.mitefen.pro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The licence key ships empty and the build is a release build, so no test reaches the store.
 */
@RunWith(RobolectricTestRunner.class)
public class MiteFenBillingPluginTest {
	private WebPage page;

	@Before
	public void start() {
		// Every test builds its own activity and bridge, so no billing state carries over between
		// tests.
		page = new WebPage(Robolectric.buildActivity(MainActivity.class).setup().get());
	}

	private JSONObject call(String method, JSONObject options) throws Exception {
		return page.call("MiteFenBilling", method, options);
	}

	private void assertInactive() throws Exception {
		JSONObject status = call("status", new JSONObject()).getJSONObject("data");
		// JSONObject(source, names) copies only the named keys, so extra status fields are
		// ignored, and both sides list the keys in the same order so their strings compare equal.
		// The lenient parser reads the unquoted premium as a string.
		assertEquals(
			new JSONObject("{active:false,purchased:false,testMode:false,debug:false,configured:false,productId:premium}").toString(),
			new JSONObject(status, new String[] {"active", "purchased", "testMode", "debug", "configured", "productId"}).toString()
		);
	}

	@Test
	public void statusIsInactiveAndPreviewIsRefusedInTheReleaseBuild() throws Exception {
		assertInactive();
		// preview is asked to switch on, and the status check after it proves that the refusal
		// enabled nothing.
		assertEquals("Testzugang ist in der Releaseversion nicht verfügbar.",
			WebPage.error(call("preview", new JSONObject().put("enabled", true))));
		assertInactive();
	}

	@Test
	public void productPurchaseAndRestoreStopAtTheMissingLicenceKey() throws Exception {
		JSONObject product = call("product", new JSONObject()).getJSONObject("data");
		// The product query answers normally with available false and a message, while purchase
		// and restore answer as refused calls.
		assertFalse(product.getBoolean("available"));
		assertEquals("Der Kauf wird verfügbar, sobald die Veröffentlichung im Store eingerichtet ist.", product.getString("message"));
		assertEquals("Der Store-Kauf ist noch nicht eingerichtet.", WebPage.error(call("purchase", new JSONObject())));
		assertEquals("Die Wiederherstellung wird mit dem Store-Kauf verfügbar.", WebPage.error(call("restore", new JSONObject())));
		assertInactive();
	}
}
