/*
 * Runs on-device German speech recognition on raw audio that the web side pushes in, and reports
 * the recognized text back as events. prepare checks device support and microphone permission,
 * then probes: it opens a session, feeds silence, ends the stream, and marks streaming as
 * supported only if the recognizer closes the segmented session cleanly. start opens a real
 * session and resolves once the recognizer is ready. append decodes Base64 PCM chunks and writes
 * them into a pipe on a single writer thread. stop ends the audio and resolves with the collected
 * final segments. Session setup and teardown run on the main handler, and a generation counter
 * makes callbacks from earlier recognizers do nothing.
 */
package de.mitefen.pro;

import android.Manifest;
import android.content.Intent;
import android.media.AudioFormat;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.os.SystemClock;
import android.speech.RecognitionListener;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.util.Base64;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.PermissionState;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import com.getcapacitor.annotation.PermissionCallback;

import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

@CapacitorPlugin(
    name = "MiteFenSpeech",
    permissions = @Permission(alias = "speechAudio", strings = Manifest.permission.RECORD_AUDIO)
)
public class MiteFenSpeechPlugin extends Plugin {
    /**
     * Setup, teardown and timeouts are posted here, so they run one at a time on the main looper.
     */
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * One writer thread keeps pipe writes in order. Once eight tasks wait behind the running one,
     * execute throws RejectedExecutionException, which append reports as too slow.
     */
    private final ThreadPoolExecutor writer = new ThreadPoolExecutor(1, 1, 20, TimeUnit.SECONDS,
        new ArrayBlockingQueue<>(8));
    private SpeechRecognizer recognizer;
    private ParcelFileDescriptor readPipe;
    private volatile OutputStream output;
    /**
     * Incremented by openSession and close. Each listener captures its own value and ignores
     * callbacks once the two differ.
     */
    private long generation;
    /**
     * Set to "probe" during a probe and to the caller's id during a session. append and stop
     * compare incoming ids against it.
     */
    private volatile String sessionId = "";
    private long started;
    /**
     * The call for the running prepare probe or start. Each path copies it and nulls the field
     * before resolving, so it is settled once.
     */
    private PluginCall pendingStart;
    private PluginCall pendingStop;
    /**
     * The single pending timeout. stop replaces the start timeout with its own, and close removes
     * it.
     */
    private Runnable deadline;
    /**
     * Written only by completeProbe, so it stays false until a probe succeeds.
     */
    private volatile boolean supported = false;
    private volatile boolean probing = false;
    /**
     * Final results of the current session. start clears it, and finishStop returns a snapshot.
     */
    private final JSArray segments = new JSArray();

    private boolean available() {
        // Needs API 33 (TIRAMISU) and an on-device recognizer.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
            && SpeechRecognizer.isOnDeviceRecognitionAvailable(getContext());
    }

    @PluginMethod
    public void status(PluginCall call) {
        JSObject result = new JSObject();
        result.put("available", available());
        result.put("streamSupported", supported);
        call.resolve(result);
    }

    @PluginMethod
    public void prepare(PluginCall call) {
        // Lack of support resolves with supported false instead of rejecting, so the caller can
        // keep recording video and sound.
        if (!available()) {
            JSObject result = new JSObject();
            result.put("supported", false);
            result.put("message", "Offline-Mitschrift ist auf diesem Gerät nicht verfügbar. Video und Ton bleiben nutzbar.");
            call.resolve(result);
            return;
        }
        if (getPermissionState("speechAudio") != PermissionState.GRANTED) {
            // The permission result comes back to speechPermission with the same call.
            requestPermissionForAlias("speechAudio", call, "speechPermission");
            return;
        }
        probe(call);
    }

    @PermissionCallback
    private void speechPermission(PluginCall call) {
        if (getPermissionState("speechAudio") == PermissionState.GRANTED) probe(call);
        else {
            JSObject result = new JSObject();
            result.put("supported", false);
            call.resolve(result);
        }
    }

    private void probe(PluginCall call) {
        // A successful probe is cached. A failed one is not, so a later prepare probes again.
        main.post(() -> {
            if (supported) {
                JSObject result = new JSObject();
                result.put("supported", true);
                call.resolve(result);
                return;
            }
            // A non-null recognizer means a probe or a session is already running.
            if (recognizer != null) {
                call.reject("Spracherkennung wird bereits vorbereitet.");
                return;
            }
            probing = true;
            pendingStart = call;
            sessionId = "probe";
            try {
                openSession();
                // If the probe has not finished after 3.5 s, it counts as failed.
                deadline = () -> completeProbe(false);
                main.postDelayed(deadline, 3500);
            } catch (Exception error) {
                // completeProbe also closes whatever openSession managed to open before it threw.
                completeProbe(false);
            }
        });
    }

    @PluginMethod
    public void start(PluginCall call) {
        main.post(() -> {
            // Streaming needs an earlier successful probe.
            if (!supported || !available()) {
                call.reject("Streaming-Mitschrift wird auf diesem Gerät nicht unterstützt.");
                return;
            }
            if (recognizer != null) {
                call.reject("Eine Mitschrift läuft bereits.");
                return;
            }
            String id = call.getString("sessionId", "");
            // Ids must be 1 to 100 characters long.
            if (id.isEmpty() || id.length() > 100) {
                call.reject("Ungültige Mitschrift-ID.");
                return;
            }
            probing = false;
            sessionId = id;
            started = SystemClock.elapsedRealtime();
            pendingStart = call;
            while (segments.length() > 0) segments.remove(segments.length() - 1);
            try {
                openSession();
                // If onReadyForSpeech has not fired within 3 s, the session is closed and start is
                // rejected. pendingStart is cleared before close so it is rejected only here.
                deadline = () -> {
                    PluginCall waiting = pendingStart;
                    pendingStart = null;
                    close();
                    if (waiting != null) waiting.reject("Mitschrift konnte nicht gestartet werden.");
                };
                main.postDelayed(deadline, 3000);
            } catch (Exception error) {
                pendingStart = null;
                close();
                call.reject("Mitschrift konnte nicht gestartet werden.");
            }
        });
    }

    private void openSession() throws IOException {
        // Callbacks from an earlier recognizer carry an older token and are ignored.
        final long token = ++generation;
        // The read end becomes the recognizer's audio source. The write end is wrapped so that
        // closing the stream also closes its descriptor.
        ParcelFileDescriptor[] pipe = ParcelFileDescriptor.createPipe();
        readPipe = pipe[0];
        output = new ParcelFileDescriptor.AutoCloseOutputStream(pipe[1]);
        recognizer = SpeechRecognizer.createOnDeviceSpeechRecognizer(getContext());
        recognizer.setRecognitionListener(new RecognitionListener() {
            @Override public void onReadyForSpeech(Bundle params) {
                if (token != generation) return;
                if (probing) {
                    // Feed a short block of silence and end the stream to see whether the session closes cleanly.
                    OutputStream sink = output;
                    // 16000 bytes are 8000 16-bit samples, which is half a second of silence at 16
                    // kHz mono.
                    writer.execute(() -> {
                        try { sink.write(new byte[16000]); sink.close(); } catch (Exception ignored) {}
                    });
                    return;
                }
                // Ready ends the start timeout and resolves start with the session id.
                if (deadline != null) main.removeCallbacks(deadline);
                PluginCall call = pendingStart;
                pendingStart = null;
                if (call != null) {
                    JSObject result = new JSObject();
                    result.put("sessionId", sessionId);
                    call.resolve(result);
                }
            }
            @Override public void onBeginningOfSpeech() {}
            @Override public void onRmsChanged(float rmsdB) {}
            @Override public void onBufferReceived(byte[] buffer) {}
            // Partial results are sent with final false, and segment results with final true.
            @Override public void onPartialResults(Bundle partialResults) { if (token == generation) emit(partialResults, false); }
            @Override public void onEvent(int eventType, Bundle params) {}
            @Override public void onSegmentResults(Bundle segmentResults) { if (token == generation) emit(segmentResults, true); }
            @Override public void onEndOfSpeech() {}
            // During a probe, onResults is skipped. emit also returns early while probing.
            @Override public void onResults(Bundle results) { if (token == generation && !probing) emit(results, true); }
            @Override public void onEndOfSegmentedSession() {
                if (token != generation) return;
                // The probe succeeds only when the recognizer ends the segmented session after the
                // silence and the closed stream.
                if (probing) completeProbe(true);
                else finishStop();
            }
            @Override public void onError(int error) {
                if (token != generation) return;
                if (probing) {
                    completeProbe(false);
                    return;
                }
                JSObject event = new JSObject();
                event.put("sessionId", sessionId);
                event.put("error", error);
                // Missing language support gets its own message. Every other error code gets a
                // generic interruption message.
                event.put("message", error == SpeechRecognizer.ERROR_LANGUAGE_NOT_SUPPORTED || error == SpeechRecognizer.ERROR_LANGUAGE_UNAVAILABLE
                    ? "Deutsches Offline-Sprachmodell ist nicht verfügbar."
                    : "Automatische Mitschrift unterbrochen. Der Videoton wird weiter aufgenommen.");
                notifyListeners("speechError", event);
                PluginCall waiting = pendingStart;
                pendingStart = null;
                // An error before ready rejects start. finishStop then resolves any pending stop
                // with the segments collected so far.
                if (waiting != null) waiting.reject("Offline-Mitschrift konnte nicht gestartet werden.");
                finishStop();
            }
        });
        Intent speech = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
        speech.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
        speech.putExtra(RecognizerIntent.EXTRA_LANGUAGE, "de-DE");
        speech.putExtra(RecognizerIntent.EXTRA_PREFER_OFFLINE, true);
        speech.putExtra(RecognizerIntent.EXTRA_PARTIAL_RESULTS, true);
        speech.putExtra(RecognizerIntent.EXTRA_AUDIO_SOURCE, readPipe);
        speech.putExtra(RecognizerIntent.EXTRA_AUDIO_SOURCE_CHANNEL_COUNT, 1);
        speech.putExtra(RecognizerIntent.EXTRA_AUDIO_SOURCE_ENCODING, AudioFormat.ENCODING_PCM_16BIT);
        speech.putExtra(RecognizerIntent.EXTRA_AUDIO_SOURCE_SAMPLING_RATE, 16000);
        // Segmented mode makes the recognizer report onSegmentResults and finish with
        // onEndOfSegmentedSession.
        speech.putExtra(RecognizerIntent.EXTRA_SEGMENTED_SESSION, RecognizerIntent.EXTRA_AUDIO_SOURCE);
        recognizer.startListening(speech);
    }

    private void completeProbe(boolean ok) {
        // The guard turns a second trigger, such as the deadline firing after an error, into a
        // no-op.
        if (!probing) return;
        supported = ok;
        probing = false;
        PluginCall call = pendingStart;
        pendingStart = null;
        // close raises the generation, so later callbacks from the probe recognizer are ignored.
        close();
        if (call != null) {
            JSObject result = new JSObject();
            result.put("supported", ok);
            if (!ok) result.put("message", "Diese Spracherkennung unterstützt keine sichere parallele Mitschrift. Video und Ton werden weiterhin aufgenommen.");
            call.resolve(result);
        }
    }

    private void emit(Bundle results, boolean confirmed) {
        if (probing) return;
        ArrayList<String> values = results.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);
        // Only the first alternative is used. Missing, empty or blank results are dropped.
        if (values == null || values.isEmpty() || values.get(0).trim().isEmpty()) return;
        JSObject event = new JSObject();
        event.put("sessionId", sessionId);
        event.put("text", values.get(0).trim());
        // Time since start, clamped at zero. For example, started at 10000 and now at 12500 gives
        // 2500.
        event.put("elapsedMs", Math.max(0, SystemClock.elapsedRealtime() - started));
        event.put("final", confirmed);
        if (confirmed) segments.put(event);
        notifyListeners("speechText", event);
    }

    @PluginMethod
    public void append(PluginCall call) {
        final String id = call.getString("sessionId", "");
        String encoded = call.getString("audio", "");
        // 44000 Base64 characters decode to at most 33000 bytes, which is about 1.03 s of audio at
        // 32000 bytes per second.
        boolean ready = id.equals(sessionId) && !probing
            && output != null && encoded.length() <= 44000;
        if (!ready) {
            call.reject("Mitschrift ist nicht aufnahmebereit.");
            return;
        }
        final byte[] bytes;
        try {
            // Malformed Base64 makes decode throw, and the chunk is rejected.
            bytes = Base64.decode(encoded, Base64.NO_WRAP);
        } catch (Exception error) {
            call.reject("Ungültiges Audioformat.");
            return;
        }
        // The stream is captured now. If stop closes it before the write runs, the write fails and
        // the call is rejected.
        final OutputStream sink = output;
        try {
            writer.execute(() -> {
                try {
                    // Checked again on the writer thread, because a different session may have
                    // started while this chunk was queued.
                    if (!id.equals(sessionId)) throw new IOException();
                    sink.write(bytes);
                    call.resolve();
                } catch (Exception writeError) {
                    call.reject("Mitschrift-Audiokanal wurde beendet.");
                }
            });
        } catch (RejectedExecutionException queueFull) {
            call.reject("Mitschrift kann den Audiostrom nicht schnell genug verarbeiten.");
        }
    }

    @PluginMethod
    public void stop(PluginCall call) {
        main.post(() -> {
            // An unknown id, or no running recognizer, resolves with empty segments instead of
            // rejecting.
            if (!call.getString("sessionId", "").equals(sessionId) || recognizer == null) {
                JSObject empty = new JSObject();
                empty.put("segments", new JSArray());
                call.resolve(empty);
                return;
            }
            pendingStop = call;
            // Closing the write end ends the audio stream, and the code waits for
            // onEndOfSegmentedSession to call finishStop. The 1.5 s deadline, which replaces the
            // start timeout, calls finishStop if that never comes.
            closeOutput();
            if (deadline != null) main.removeCallbacks(deadline);
            deadline = this::finishStop;
            main.postDelayed(deadline, 1500);
        });
    }

    private void finishStop() {
        // Both pending calls are taken and cleared before close, so each is settled at most once.
        PluginCall call = pendingStop;
        pendingStop = null;
        PluginCall waiting = pendingStart;
        pendingStart = null;
        JSArray copy = new JSArray();
        // A snapshot of the final segments is taken before teardown.
        for (int index = 0; index < segments.length(); index++) copy.put(segments.opt(index));
        close();
        if (waiting != null) waiting.reject("Mitschrift konnte nicht gestartet werden.");
        if (call != null) {
            JSObject result = new JSObject();
            result.put("segments", copy);
            call.resolve(result);
        }
    }

    private void closeOutput() {
        OutputStream sink = output;
        // The field is nulled first, so new append calls see output as null and are rejected.
        output = null;
        if (sink != null) try { sink.close(); } catch (Exception ignored) {}
    }

    private void close() {
        // The new generation makes any callback from the recognizer being cancelled a no-op.
        generation++;
        if (deadline != null) { main.removeCallbacks(deadline); }
        closeOutput();
        if (readPipe != null) try { readPipe.close(); } catch (Exception ignored) {}
        readPipe = null;
        if (recognizer != null) {
            // cancel stops recognition before destroy releases the recognizer.
            recognizer.cancel();
            recognizer.destroy();
            recognizer = null;
        }
    }

    @Override
    protected void handleOnPause() {
        main.post(() -> {
            // When the app pauses, a probe counts as failed. A running session has its audio ended
            // and, unless it has ended by then, is closed 1.5 s later, which resolves any pending stop.
            if (probing) completeProbe(false);
            else if (recognizer != null) {
                closeOutput();
                final long token = generation;
                // If a close or a new session has changed the generation in the meantime, the
                // delayed finishStop does nothing.
                main.postDelayed(() -> { if (token == generation) finishStop(); }, 1500);
            }
        });
    }

    @Override
    protected void handleOnDestroy() {
        // close is posted to the main looper like every other teardown. shutdownNow runs at once
        // and abandons queued writes.
        main.post(this::close);
        writer.shutdownNow();
    }
}
