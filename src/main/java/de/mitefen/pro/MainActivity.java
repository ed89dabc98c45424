package de.mitefen.pro;

import android.os.Bundle;

import androidx.activity.OnBackPressedCallback;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Plugins are registered before super.onCreate, which builds the bridge that loads them.
		registerPlugin(MiteFenLocationPlugin.class);
		registerPlugin(MiteFenMediaPlugin.class);
		registerPlugin(MiteFenBillingPlugin.class);
		registerPlugin(MiteFenSpeechPlugin.class);
		super.onCreate(savedInstanceState);
		getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
			@Override
			public void handleOnBackPressed() {
				// Back is always consumed here; the page handles it through the mitefen:back
				// event, and without a web view the press does nothing.
				if (getBridge() == null || getBridge().getWebView() == null) {
					return;
				}
				getBridge().getWebView().evaluateJavascript(
					"window.dispatchEvent(new Event('mitefen:back'));",
					null
				);
			}
		});
	}
}
