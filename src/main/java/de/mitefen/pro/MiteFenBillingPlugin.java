/*
 * Sells and checks one one-time premium product through Google Play Billing, and keeps a verified
 * copy of the purchase in private preferences. Plugin calls go through connect, which holds work
 * until the billing client is ready, then through queryProduct and launchBillingFlow, and the
 * result comes back in purchasesUpdated. accept verifies, acknowledges and stores a purchase,
 * while restoreInternal re-reads Play's purchase list on resume and on request, and clears the
 * stored copy when nothing matches. state() derives the flags the page sees from that stored copy
 * and from a preview flag that only works in debug builds, and stored changes are also pushed as
 * premiumChanged events. Only one purchase can be open at a time; purchaseCall tracks it.
 */
package de.mitefen.pro;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClient.BillingResponseCode;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.PendingPurchasesParams;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchasesParams;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.Consumer;

import org.json.JSONObject;

@CapacitorPlugin(name = "MiteFenBilling")
public class MiteFenBillingPlugin extends Plugin {
	/**
	 * connect and purchase post their work onto this main-looper handler, so queue and flag
	 * updates run in order there; it also runs the 15 s connection timeout.
	 */
	private final Handler handler = new Handler(Looper.getMainLooper());
	/**
	 * readyQueue and errorQueue are filled in pairs for callers waiting on one connection attempt,
	 * and finishConnection drains both together.
	 */
	private final List<Runnable> readyQueue = new ArrayList<>();
	private final List<Consumer<String>> errorQueue = new ArrayList<>();
	private BillingClient client;
	private SharedPreferences prefs;
	/**
	 * This stays true from startConnection until finishConnection runs, so further connect calls
	 * only enqueue and never start a second attempt.
	 */
	private boolean connecting;
	/**
	 * A non-null value blocks a second purchase; every path that settles this call clears the
	 * field first.
	 */
	private PluginCall purchaseCall;

	private String productId() {
		return getContext().getString(R.string.premium_product_id);
	}

	private String publicKey() {
		return getContext().getString(R.string.play_billing_license_key).trim();
	}

	@Override
	public void load() {
		// The preferences hold the keys purchase, signature, acknowledged and preview.
		prefs = getContext().getSharedPreferences("mitefen-premium-license", Activity.MODE_PRIVATE);
		client = BillingClient.newBuilder(getContext())
			.setListener(this::purchasesUpdated)
			.enablePendingPurchases(
				PendingPurchasesParams.newBuilder()
					.enableOneTimeProducts()
					.build()
			)
			.enableAutoServiceReconnection()
			.build();
	}

	/**
	 * A purchase counts only when it is PURCHASED, contains the premium product, names this app's
	 * package in its JSON and carries a valid RSA signature from the configured key. With no key
	 * configured nothing is valid, and any parse or crypto exception yields false.
	 */
	private boolean valid(Purchase purchase) {
		if (
			purchase.getPurchaseState() != Purchase.PurchaseState.PURCHASED ||
			!purchase.getProducts().contains(productId()) ||
			publicKey().isEmpty()
		) {
			return false;
		}
		try {
			JSONObject value = new JSONObject(purchase.getOriginalJson());
			if (!getContext().getPackageName().equals(value.optString("packageName"))) {
				return false;
			}
			// Check the Play signature over the original purchase JSON with the app's license key.
			Signature verifier = Signature.getInstance("SHA1withRSA");
			verifier.initVerify(KeyFactory.getInstance("RSA").generatePublic(
				new X509EncodedKeySpec(Base64.decode(publicKey(), Base64.DEFAULT))
			));
			verifier.update(purchase.getOriginalJson().getBytes(StandardCharsets.UTF_8));
			return verifier.verify(Base64.decode(purchase.getSignature(), Base64.DEFAULT));
		} catch (Exception error) {
			return false;
		}
	}

	/**
	 * Rebuilds the saved purchase and verifies it again on every call, so an edited saved value
	 * fails the signature check; an empty saved value fails parsing or verification and gives
	 * false.
	 */
	private boolean owned() {
		try {
			String json = prefs.getString("purchase", "");
			String signature = prefs.getString("signature", "");
			return prefs.getBoolean("acknowledged", false) && valid(new Purchase(json, signature));
		} catch (Exception error) {
			return false;
		}
	}

	private JSObject state() {
		// Preview counts only in debug builds, so in a release build active always equals
		// purchased.
		boolean preview = BuildConfig.DEBUG && prefs.getBoolean("preview", false);
		JSObject response = new JSObject();
		response.put("active", owned() || preview);
		response.put("purchased", owned());
		// For example, a debug build with preview on and no verified purchase reports active true,
		// purchased false and testMode true.
		response.put("testMode", preview && !owned());
		response.put("debug", BuildConfig.DEBUG);
		response.put("configured", !publicKey().isEmpty());
		response.put("productId", productId());
		return response;
	}

	private void changed() {
		notifyListeners("premiumChanged", state());
	}

	@PluginMethod
	public void status(PluginCall call) {
		call.resolve(state());
	}

	@PluginMethod
	public void preview(PluginCall call) {
		if (!BuildConfig.DEBUG) {
			call.reject("Testzugang ist in der Releaseversion nicht verfügbar.");
			return;
		}
		// A missing or null enabled value is stored as false.
		prefs.edit().putBoolean("preview", Boolean.TRUE.equals(call.getBoolean("enabled", false))).apply();
		changed();
		call.resolve(state());
	}

	/**
	 * If the client is ready, ready runs at once on the main thread. Otherwise both callbacks are
	 * queued and only one connection attempt runs at a time.
	 */
	private void connect(Runnable ready, Consumer<String> failed) {
		handler.post(() -> {
			if (client.isReady()) {
				ready.run();
				return;
			}
			readyQueue.add(ready);
			errorQueue.add(failed);
			if (connecting) {
				return;
			}
			connecting = true;
			// If no setup result arrives within 15000 ms, every queued caller fails with this
			// message.
			Runnable timeout = () -> finishConnection(false, "Google Play ist momentan nicht erreichbar.");
			handler.postDelayed(timeout, 15000);
			client.startConnection(new BillingClientStateListener() {
				@Override
				public void onBillingSetupFinished(BillingResult result) {
					// If the timeout has already fired, connecting is false and finishConnection
					// returns without doing anything, so each waiter is settled only once.
					handler.removeCallbacks(timeout);
					finishConnection(
						result.getResponseCode() == BillingResponseCode.OK,
						"Google Play-Käufe sind auf diesem Gerät derzeit nicht verfügbar."
					);
				}

				@Override
				public void onBillingServiceDisconnected() {}
			});
		});
	}

	/**
	 * The queues are copied and cleared, and connecting is reset, before any callback runs, so
	 * work queued afterwards waits for a fresh attempt.
	 */
	private void finishConnection(boolean ok, String message) {
		if (!connecting) {
			return;
		}
		connecting = false;
		List<Runnable> ready = new ArrayList<>(readyQueue);
		List<Consumer<String>> errors = new ArrayList<>(errorQueue);
		readyQueue.clear();
		errorQueue.clear();
		if (ok) {
			for (Runnable action : ready) {
				action.run();
			}
		} else {
			for (Consumer<String> error : errors) {
				error.accept(message);
			}
		}
	}

	/**
	 * Failures reach failed as a readable message rather than as an exception.
	 */
	private void queryProduct(Consumer<ProductDetails> found, Consumer<String> failed) {
		QueryProductDetailsParams.Product product = QueryProductDetailsParams.Product.newBuilder()
			.setProductId(productId())
			.setProductType(BillingClient.ProductType.INAPP)
			.build();
		QueryProductDetailsParams params = QueryProductDetailsParams.newBuilder()
			.setProductList(Collections.singletonList(product))
			.build();
		client.queryProductDetailsAsync(params, (result, details) -> {
			// Both a non-OK response and an empty product list mean the product is unavailable.
			if (result.getResponseCode() != BillingResponseCode.OK || details.getProductDetailsList().isEmpty()) {
				failed.accept("Das Premium-Einmalprodukt ist in Google Play noch nicht verfügbar.");
				return;
			}
			ProductDetails detail = details.getProductDetailsList().get(0);
			ProductDetails.OneTimePurchaseOfferDetails offer = detail.getOneTimePurchaseOfferDetails();
			if (offer == null || offer.getRentalDetails() != null) {
				failed.accept("Es ist kein dauerhafter Einmalkauf verfügbar.");
				return;
			}
			// A EUR store price must match the advertised premium price.
			if (
				"EUR".equals(offer.getPriceCurrencyCode()) &&
				offer.getPriceAmountMicros() != 14_990_000L
			) {
				// Amounts are in micros, so 14.99 EUR is 14,990,000. Any other EUR amount fails
				// here, while offers in other currencies skip the price check.
				failed.accept("Der Store-Preis entspricht noch nicht dem Premium-Angebot von 14,99 €.");
				return;
			}
			found.accept(detail);
		});
	}

	/**
	 * With no key, this resolves as unavailable without contacting Play. A failed product query
	 * still resolves with available false; only a connection failure rejects.
	 */
	@PluginMethod
	public void product(PluginCall call) {
		if (publicKey().isEmpty()) {
			JSObject response = state();
			response.put("available", false);
			response.put("message", "Der Kauf wird verfügbar, sobald die Veröffentlichung im Store eingerichtet ist.");
			call.resolve(response);
			return;
		}
		connect(() -> queryProduct(detail -> {
			JSObject response = state();
			response.put("available", true);
			// The offer is non-null here because queryProduct has already rejected null offers.
			response.put("price", detail.getOneTimePurchaseOfferDetails().getFormattedPrice());
			call.resolve(response);
		}, message -> {
			JSObject response = state();
			response.put("available", false);
			response.put("message", message);
			call.resolve(response);
		}), call::reject);
	}

	@PluginMethod
	public void purchase(PluginCall call) {
		if (publicKey().isEmpty()) {
			call.reject("Der Store-Kauf ist noch nicht eingerichtet.");
			return;
		}
		// The check and the claim of purchaseCall run in one posted task, so two quick calls are
		// handled in turn and the second is rejected.
		handler.post(() -> {
			if (purchaseCall != null) {
				call.reject("Ein Kaufvorgang ist bereits geöffnet.");
				return;
			}
			purchaseCall = call;
			connect(() -> queryProduct(detail -> {
				BillingFlowParams.ProductDetailsParams.Builder item =
					BillingFlowParams.ProductDetailsParams.newBuilder().setProductDetails(detail);
				// The offer token is set only when Play supplies a non-empty one.
				String token = detail.getOneTimePurchaseOfferDetails().getOfferToken();
				if (token != null && !token.isEmpty()) {
					item.setOfferToken(token);
				}
				// A non-OK launch frees purchaseCall through rejectPurchase. An OK launch leaves
				// it open until purchasesUpdated reports the result.
				handler.post(() -> {
					BillingResult result = client.launchBillingFlow(
						getActivity(),
						BillingFlowParams.newBuilder()
							.setProductDetailsParamsList(Collections.singletonList(item.build()))
							.build()
					);
					if (result.getResponseCode() != BillingResponseCode.OK) {
						rejectPurchase("Der Kauf konnte nicht geöffnet werden.");
					}
				});
			}, this::rejectPurchase), this::rejectPurchase);
		});
	}

	/**
	 * Clearing the field before rejecting lets a new purchase start; if nothing is pending, this
	 * does nothing.
	 */
	private void rejectPurchase(String message) {
		PluginCall call = purchaseCall;
		purchaseCall = null;
		if (call != null) {
			call.reject(message);
		}
	}

	private void purchasesUpdated(BillingResult result, List<Purchase> purchases) {
		if (result.getResponseCode() == BillingResponseCode.USER_CANCELED) {
			rejectPurchase("Kauf abgebrochen. Es wurde kein Premium-Zugang aktiviert.");
			return;
		}
		if (result.getResponseCode() == BillingResponseCode.ITEM_ALREADY_OWNED) {
			// Play reports the item as already owned, so the open call goes to restoreInternal,
			// which settles it from the purchase list.
			restoreInternal(purchaseCall);
			purchaseCall = null;
			return;
		}
		if (result.getResponseCode() != BillingResponseCode.OK || purchases == null) {
			rejectPurchase("Der Kauf konnte nicht abgeschlossen werden.");
			return;
		}
		// Only the first purchase that contains the premium product is looked at. A pending one is
		// rejected without being stored; once it becomes PURCHASED, a later restore accepts it.
		for (Purchase purchase : purchases) {
			if (purchase.getProducts().contains(productId())) {
				if (purchase.getPurchaseState() == Purchase.PurchaseState.PENDING) {
					rejectPurchase("Die Zahlung ist noch ausstehend. Premium wird nach der Bestätigung aktiviert.");
					return;
				}
				// The call is detached before accept so that accept settles it exactly once and a
				// new purchase can open.
				PluginCall call = purchaseCall;
				purchaseCall = null;
				accept(purchase, call);
				return;
			}
		}
		rejectPurchase("Kein bestätigter Premium-Kauf gefunden.");
	}

	private void accept(Purchase purchase, PluginCall call) {
		// Invalid purchases are neither stored nor acknowledged.
		if (!valid(purchase)) {
			if (call != null) {
				call.reject("Die Kaufbestätigung konnte nicht geprüft werden.");
			}
			return;
		}
		// The raw JSON and signature are saved so that owned() can verify them again later; saving
		// also turns preview off.
		Runnable save = () -> {
			prefs.edit()
				.putString("purchase", purchase.getOriginalJson())
				.putString("signature", purchase.getSignature())
				.putBoolean("acknowledged", true)
				.putBoolean("preview", false)
				.apply();
			changed();
			if (call != null) {
				call.resolve(state());
			}
		};
		// Purchases that are already acknowledged are saved at once; the others are saved only
		// after Play confirms the acknowledgement.
		if (purchase.isAcknowledged()) {
			save.run();
			return;
		}
		client.acknowledgePurchase(
			AcknowledgePurchaseParams.newBuilder().setPurchaseToken(purchase.getPurchaseToken()).build(),
			result -> {
				if (result.getResponseCode() == BillingResponseCode.OK) {
					save.run();
				} else if (call != null) {
					call.reject("Die Kaufbestätigung ist noch nicht abgeschlossen. Bitte Käufe wiederherstellen verwenden.");
				}
			}
		);
	}

	@PluginMethod
	public void restore(PluginCall call) {
		if (publicKey().isEmpty()) {
			call.reject("Die Wiederherstellung wird mit dem Store-Kauf verfügbar.");
			return;
		}
		connect(() -> restoreInternal(call), call::reject);
	}

	/**
	 * call may be null for the silent check on resume. The first PURCHASED premium purchase goes
	 * through accept; if there is none, the stored copy is removed and the preview flag is kept.
	 */
	private void restoreInternal(PluginCall call) {
		client.queryPurchasesAsync(
			QueryPurchasesParams.newBuilder().setProductType(BillingClient.ProductType.INAPP).build(),
			(result, purchases) -> {
				// On a query error the stored state is left unchanged.
				if (result.getResponseCode() != BillingResponseCode.OK) {
					if (call != null) {
						call.reject("Käufe konnten nicht geprüft werden. Bitte später erneut versuchen.");
					}
					return;
				}
				for (Purchase purchase : purchases) {
					if (purchase.getProducts().contains(productId()) && purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
						accept(purchase, call);
						return;
					}
				}
				prefs.edit().remove("purchase").remove("signature").remove("acknowledged").apply();
				changed();
				if (call != null) {
					call.resolve(state());
				}
			}
		);
	}

	@Override
	protected void handleOnResume() {
		// On each resume with a key configured, Play is checked again silently and connection
		// errors are ignored.
		if (client != null && !publicKey().isEmpty()) {
			connect(() -> restoreInternal(null), message -> {});
		}
	}

	@Override
	protected void handleOnDestroy() {
		if (client != null) {
			client.endConnection();
		}
		// Passing null removes every pending task, including a connection timeout that is still
		// waiting.
		handler.removeCallbacksAndMessages(null);
	}
}
