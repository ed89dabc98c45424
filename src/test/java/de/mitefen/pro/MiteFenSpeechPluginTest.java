/*
 * Tests the speech plugin, which feeds audio sent by the page into an on-device SpeechRecognizer
 * through the pipe it passes as EXTRA_AUDIO_SOURCE. prepare must run first: it gets microphone
 * permission and probes a recognizer with silence. Only a probe that ends cleanly marks streaming
 * as supported, and start is refused otherwise. A session then runs start, base64 append chunks,
 * speechText or speechError events, and stop, which answers the final segments. The shadow clock
 * is advanced to reach the plugin's deadlines without real waiting.
 */
package de.mitefen.pro;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowSpeechRecognizer;
import org.robolectric.shadows.ShadowSystemClock;

/**
 * The host's part: Robolectric's speech recognizer shadow stands in for the device's on-device
 * recognizer (the test reports ready, results, the end of a session and errors), and the test
 * grants or denies the microphone permission as the user does.
 */
@RunWith(RobolectricTestRunner.class)
public class MiteFenSpeechPluginTest {
	private ActivityController<MainActivity> controller;
	private MainActivity activity;
	private WebPage page;
	private SpeechRecognizer recognizer;

	@Before
	public void start() {
		// The flag is static shadow state; it is set before the activity is built because one test
		// turns it off.
		ShadowSpeechRecognizer.setIsOnDeviceRecognitionAvailable(true);
		controller = Robolectric.buildActivity(MainActivity.class).setup();
		activity = controller.get();
		page = new WebPage(activity);
	}

	private JSONObject call(String method, JSONObject options) throws Exception {
		return page.call("MiteFenSpeech", method, options);
	}

	/** Waits until the plugin has opened a new recognizer and started it listening. */
	private ShadowSpeechRecognizer opened() {
		// The previous recognizer is remembered so the wait finds a newly created one, not the
		// probe's or an earlier session's.
		SpeechRecognizer before = recognizer;
		// Waits for both a new recognizer and its startListening intent, since the audio source is
		// only available from that intent.
		page.until(() -> ShadowSpeechRecognizer.getLatestSpeechRecognizer() != before
			&& shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).getLastRecognizerIntent() != null);
		recognizer = ShadowSpeechRecognizer.getLatestSpeechRecognizer();
		return shadowOf(recognizer);
	}

	private static Bundle results(String text) {
		Bundle bundle = new Bundle();
		// A results bundle as a recognizer reports it: a list of candidates, here one.
		bundle.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, new ArrayList<>(Arrays.asList(text)));
		return bundle;
	}

	/** Reads what the plugin writes to the audio source the recognizer got, waiting for the count. */
	private byte[] audio(ShadowSpeechRecognizer recognizer, int count) {
		// The read end of the pipe the plugin handed the recognizer; reading it shows exactly the
		// bytes the plugin wrote.
		ParcelFileDescriptor source = recognizer.getLastRecognizerIntent().getParcelableExtra(RecognizerIntent.EXTRA_AUDIO_SOURCE);
		InputStream input = new ParcelFileDescriptor.AutoCloseInputStream(source);
		ByteArrayOutputStream read = new ByteArrayOutputStream();
		// Reads are collected across looper turns until at least count bytes have arrived, so
		// chunks written in several steps are all caught.
		page.until(() -> {
			try {
				read.write(input.readAllBytes());
			} catch (IOException error) {
				throw new AssertionError(error);
			}
			return read.size() >= count;
		});
		return read.toByteArray();
	}

	/**
	 * prepare with the microphone granted: the probe feeds half a second of silence once the
	 * recognizer is ready, and the recognizer ends the session cleanly.
	 */
	private JSONObject probe() throws Exception {
		// With the permission granted up front, prepare skips the permission request and goes
		// straight to the probe.
		shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
		String callbackId = page.send("MiteFenSpeech", "prepare", new JSONObject());
		ShadowSpeechRecognizer probe = opened();
		probe.triggerOnReadyForSpeech(new Bundle());
		// The probe is all zero bytes, 16000 of them, and nothing else is written before it.
		assertArrayEquals(new byte[16000], audio(probe, 16000));
		// A clean end of the segmented session is what makes the probe count as supported.
		probe.triggerOnEndOfSegmentedSession();
		return page.answer(callbackId);
	}

	private ShadowSpeechRecognizer startSession(String sessionId) throws Exception {
		String callbackId = page.send("MiteFenSpeech", "start", new JSONObject().put("sessionId", sessionId));
		ShadowSpeechRecognizer session = opened();
		// start answers only after the recognizer reports ready, so ready is triggered before
		// waiting, and the answer echoes the session id.
		session.triggerOnReadyForSpeech(new Bundle());
		assertEquals(sessionId, page.answer(callbackId).getJSONObject("data").getString("sessionId"));
		return session;
	}

	private JSONObject append(String sessionId, byte[] audio) throws Exception {
		// NO_WRAP keeps the base64 text on one line.
		return call("append", new JSONObject().put("sessionId", sessionId).put("audio", Base64.encodeToString(audio, Base64.NO_WRAP)));
	}

	@Test
	public void statusAnswersAvailabilityAndWhetherStreamingWasProbed() throws Exception {
		JSONObject status = call("status", new JSONObject()).getJSONObject("data");
		assertTrue(status.getBoolean("available"));
		// streamSupported stays false until a probe has succeeded, even while the recognizer is
		// available.
		assertFalse(status.getBoolean("streamSupported"));
		probe();
		assertTrue(call("status", new JSONObject()).getJSONObject("data").getBoolean("streamSupported"));
	}

	@Test
	public void prepareProbesTheRecognizerWithSilence() throws Exception {
		assertTrue(probe().getJSONObject("data").getBoolean("supported"));
	}

	@Test
	public void prepareAnswersUnsupportedWhenUnavailableDeniedFailedOrLate() throws Exception {
		ShadowSpeechRecognizer.setIsOnDeviceRecognitionAvailable(false);
		// With no on-device recognizer, prepare answers at once with supported false and a
		// message, and opens no recognizer.
		JSONObject unavailable = call("prepare", new JSONObject()).getJSONObject("data");
		assertFalse(unavailable.getBoolean("supported"));
		assertEquals("Offline-Mitschrift ist auf diesem Gerät nicht verfügbar. Video und Ton bleiben nutzbar.", unavailable.getString("message"));
		ShadowSpeechRecognizer.setIsOnDeviceRecognitionAvailable(true);

		// The user denies the microphone.
		String denied = page.send("MiteFenSpeech", "prepare", new JSONObject());
		// Without the grant, prepare asks for RECORD_AUDIO. The denial is fed back with the same
		// request code so the bridge matches it to this call.
		page.until(() -> shadowOf(activity).getLastRequestedPermission() != null);
		activity.onRequestPermissionsResult(shadowOf(activity).getLastRequestedPermission().requestCode,
			new String[] {Manifest.permission.RECORD_AUDIO}, new int[] {PackageManager.PERMISSION_DENIED});
		assertFalse(page.answer(denied).getJSONObject("data").getBoolean("supported"));

		// The recognizer fails the probe.
		shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
		String failed = page.send("MiteFenSpeech", "prepare", new JSONObject());
		// A recognizer error during the probe answers unsupported with its own message.
		opened().triggerOnError(SpeechRecognizer.ERROR_CLIENT);
		JSONObject failure = page.answer(failed).getJSONObject("data");
		assertFalse(failure.getBoolean("supported"));
		assertEquals("Diese Spracherkennung unterstützt keine sichere parallele Mitschrift. Video und Ton werden weiterhin aufgenommen.",
			failure.getString("message"));

		// The probe session does not end before the deadline.
		String late = page.send("MiteFenSpeech", "prepare", new JSONObject());
		opened();
		// The probe recognizer never ends. Advancing 3.5 s passes the probe deadline, prepare
		// answers unsupported, and start is refused afterwards.
		ShadowSystemClock.advanceBy(Duration.ofMillis(3500));
		assertFalse(page.answer(late).getJSONObject("data").getBoolean("supported"));
		assertEquals("Streaming-Mitschrift wird auf diesem Gerät nicht unterstützt.",
			WebPage.error(call("start", new JSONObject().put("sessionId", "s1"))));
	}

	@Test
	public void sessionStreamsAudioSendsResultsAndStopsWithTheConfirmedSegments() throws Exception {
		probe();
		String texts = page.listen("MiteFenSpeech", "speechText");
		ShadowSpeechRecognizer session = startSession("s1");
		// Each append is answered at once. The chunks reach the pipe in order, 3 + 2 = 5 bytes.
		assertTrue(append("s1", new byte[] {1, 2, 3}).getBoolean("success"));
		assertTrue(append("s1", new byte[] {4, 5}).getBoolean("success"));
		assertArrayEquals(new byte[] {1, 2, 3, 4, 5}, audio(session, 5));

		// elapsedMs is measured on the shadowed clock from the session start, so advancing 1200 ms
		// yields 1200.
		ShadowSystemClock.advanceBy(Duration.ofMillis(1200));
		session.triggerOnPartialResults(results("hallo"));
		JSONObject partial = page.answer(texts).getJSONObject("data");
		assertEquals("hallo", partial.getString("text"));
		assertFalse(partial.getBoolean("final"));
		assertEquals(1200, partial.getLong("elapsedMs"));
		// The segment text is trimmed: " hallo welt " becomes "hallo welt". It is final and
		// carries the session id.
		session.triggerOnSegmentResults(results(" hallo welt "));
		JSONObject segment = page.answer(texts).getJSONObject("data");
		assertEquals("s1", segment.getString("sessionId"));
		assertEquals("hallo welt", segment.getString("text"));
		assertTrue(segment.getBoolean("final"));

		// stop answers only after the recognizer ends the session.
		String stop = page.send("MiteFenSpeech", "stop", new JSONObject().put("sessionId", "s1"));
		// Plugin calls run one after another, so once status answers, stop has ended the audio.
		call("status", new JSONObject());
		session.triggerOnEndOfSegmentedSession();
		// Only the final segment is returned; the partial "hallo" is not in the list.
		JSONArray segments = page.answer(stop).getJSONObject("data").getJSONArray("segments");
		assertEquals(1, segments.length());
		assertEquals("hallo welt", segments.getJSONObject(0).getString("text"));
	}

	@Test
	public void badSessionIdsChunksAndUnknownSessionsAreRefused() throws Exception {
		probe();
		// The empty id and the 101-character id are refused while 100 characters are accepted, so
		// ids must be 1 to 100 characters long.
		assertEquals("Ungültige Mitschrift-ID.", WebPage.error(call("start", new JSONObject().put("sessionId", ""))));
		assertEquals("Ungültige Mitschrift-ID.", WebPage.error(call("start", new JSONObject().put("sessionId", "x".repeat(101)))));
		startSession("x".repeat(100));
		// Only one session runs at a time; a second start is refused while the first is open.
		assertEquals("Eine Mitschrift läuft bereits.", WebPage.error(call("start", new JSONObject().put("sessionId", "s2"))));
		assertEquals("Mitschrift ist nicht aufnahmebereit.", WebPage.error(append("s2", new byte[] {1})));
		// An unknown id and an oversized chunk get the same refusal. 33000 bytes (44000 base64
		// characters) pass and 33003 bytes (44004 characters) do not, so the chunk limit lies
		// between them.
		assertEquals("Mitschrift ist nicht aufnahmebereit.", WebPage.error(append("x".repeat(100), new byte[33003])));
		assertTrue(append("x".repeat(100), new byte[33000]).getBoolean("success"));
		// Stopping an unknown session is not an error; it answers an empty segment list.
		JSONObject unknown = call("stop", new JSONObject().put("sessionId", "s2")).getJSONObject("data");
		assertEquals(0, unknown.getJSONArray("segments").length());
	}

	@Test
	public void stopBeforeTheRecognizerIsReadyRefusesTheStart() throws Exception {
		probe();
		// The recognizer is opened but never reports ready, so start stays unanswered while stop
		// arrives.
		String start = page.send("MiteFenSpeech", "start", new JSONObject().put("sessionId", "s1"));
		opened();
		String stop = page.send("MiteFenSpeech", "stop", new JSONObject().put("sessionId", "s1"));
		// Answered calls show stop has been handled. The 1500 ms advance then lets the pending
		// start reach its deadline, so stop answers empty and start is refused.
		call("status", new JSONObject());
		ShadowSystemClock.advanceBy(Duration.ofMillis(1500));
		assertEquals(0, page.answer(stop).getJSONObject("data").getJSONArray("segments").length());
		assertEquals("Mitschrift konnte nicht gestartet werden.", WebPage.error(page.answer(start)));
	}

	@Test
	public void sessionEndedByAPauseLeavesTheNextSessionOpen() throws Exception {
		probe();
		ShadowSpeechRecognizer old = startSession("s1");
		// The pause ends s1. Its recognizer's late end event arrives only after s2 could start,
		// and the append after 1500 ms proves that this stale event did not close s2.
		controller.pause().resume();
		shadowOf(Looper.getMainLooper()).idle();
		old.triggerOnEndOfSegmentedSession();
		startSession("s2");
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
		assertTrue(append("s2", new byte[] {1}).getBoolean("success"));
	}

	@Test
	public void recognizerErrorReachesThePageAsSpeechError() throws Exception {
		probe();
		String errors = page.listen("MiteFenSpeech", "speechError");
		// ERROR_LANGUAGE_UNAVAILABLE becomes a speechError event naming the session and the
		// missing German offline model.
		startSession("s1").triggerOnError(SpeechRecognizer.ERROR_LANGUAGE_UNAVAILABLE);
		JSONObject event = page.answer(errors).getJSONObject("data");
		assertEquals("s1", event.getString("sessionId"));
		assertEquals("Deutsches Offline-Sprachmodell ist nicht verfügbar.", event.getString("message"));
	}
}
