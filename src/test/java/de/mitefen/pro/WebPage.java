/*
 * Test helper that posts JSON messages to the bridge's androidBridge MessageHandler, the same
 * entry the page's script uses. It reads the bridge's replies from the scripts the shadow web view
 * records as evaluated. Each reply is parsed out of its fromNative call and queued until answer
 * takes it by callback id. until drives the main looper so plugin work and replies both move
 * forward.
 */
package de.mitefen.pro;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.webkit.WebView;

import com.getcapacitor.MessageHandler;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

/**
 * Plays the web page's part: posts the page's messages to the bridge's androidBridge interface and
 * reads the answers that the bridge evaluates in the web view.
 */
final class WebPage {
	/**
	 * Scripts starting with this carry a reply; its JSON sits between this prefix and the closing
	 * parenthesis.
	 */
	private static final String ANSWER = "window.Capacitor.fromNative(";

	private final ShadowWebView webView;
	private final MessageHandler handler;
	/**
	 * Replies seen but not yet taken. A listener's callback id can gather several, and each is
	 * taken once, in arrival order.
	 */
	private final List<JSONObject> answers = new ArrayList<>();
	private String lastSeen;
	private int nextId = 1;

	WebPage(MainActivity activity) {
		WebView view = activity.getBridge().getWebView();
		webView = shadowOf(view);
		handler = (MessageHandler) webView.getJavascriptInterface("androidBridge");
	}

	/** Posts a call as the page does and returns its callback id. */
	String send(String pluginId, String methodName, JSONObject options) throws Exception {
		// Ids count up from 1 for each instance, so two calls in one test never share a callback
		// id.
		String callbackId = String.valueOf(nextId++);
		JSONObject message = new JSONObject()
			.put("callbackId", callbackId)
			.put("pluginId", pluginId)
			.put("methodName", methodName)
			.put("options", options);
		handler.postMessage(message.toString());
		return callbackId;
	}

	/** Posts a call and waits for its answer: {success, data} or {success, error}. */
	JSONObject call(String pluginId, String methodName, JSONObject options) throws Exception {
		return answer(send(pluginId, methodName, options));
	}

	/** The message of a refused call. */
	static String error(JSONObject answer) throws Exception {
		// An accepted answer here means the call was wrongly allowed, so it fails the test with
		// the whole answer.
		if (answer.getBoolean("success")) throw new AssertionError("Not refused: " + answer);
		return answer.getJSONObject("error").getString("message");
	}

	/** Adds a listener for an event and returns the callback id that receives each event. */
	String listen(String pluginId, String eventName) throws Exception {
		// Events for the listener keep arriving under this callback id, and each answer call takes
		// the next one.
		return send(pluginId, "addListener", new JSONObject().put("eventName", eventName));
	}

	/** Waits for the next answer to a callback id. */
	JSONObject answer(String callbackId) {
		JSONObject[] found = new JSONObject[1];
		// The one-element array carries the reply out of the lambda.
		until(() -> (found[0] = take(callbackId)) != null);
		return found[0];
	}

	private JSONObject take(String callbackId) {
		// Takes the oldest matching reply and removes it, so the next call for the same id gets
		// the next event.
		for (Iterator<JSONObject> each = answers.iterator(); each.hasNext();) {
			JSONObject answer = each.next();
			if (callbackId.equals(answer.optString("callbackId"))) {
				each.remove();
				return answer;
			}
		}
		return null;
	}

	/**
	 * Runs the main looper, 10 s at most, until the condition holds. It runs one due task at a time,
	 * so that no evaluated script is missed, and runs no delayed task early.
	 */
	void until(BooleanSupplier condition) {
		ShadowLooper looper = shadowOf(Looper.getMainLooper());
		// Measured on the wall clock, not the shadowed clock, because tests move the shadowed
		// clock themselves.
		long end = System.currentTimeMillis() + 10_000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("The app did not answer in time");
			}
			// Zero means nothing is queued, and a task due after the current uptime is left for
			// the test to reach by advancing the clock.
			long next = looper.getNextScheduledTaskTime().toMillis();
			if (next > 0 && next <= SystemClock.uptimeMillis()) {
				looper.runOneTask();
				// Checked after every single task, because a later task could replace the last
				// evaluated script before it was read.
				collect();
			} else {
				try {
					// Sleeping lets plugin work on other threads go on while the looper is empty.
					Thread.sleep(5);
				} catch (InterruptedException error) {
					throw new AssertionError(error);
				}
			}
		}
	}

	private void collect() {
		String script = webView.getLastEvaluatedJavascript();
		// Each answer is a new string, so identity tells a new evaluation from the last one.
		if (script != lastSeen && script != null && script.startsWith(ANSWER)) {
			try {
				// Cuts the prefix and the final parenthesis, so window.Capacitor.fromNative({...})
				// becomes {...}.
				answers.add(new JSONObject(script.substring(ANSWER.length(), script.length() - 1)));
			} catch (JSONException error) {
				throw new AssertionError(script, error);
			}
		}
		// Stored even when the script is not a reply, so it is never looked at twice.
		lastSeen = script;
	}
}
