/*
 * Tests the media plugin's three jobs: choosing the launcher icon through activity-alias
 * components, copying a cached PDF to a place the user picks, and putting a cached JPEG into a
 * gallery album. Robolectric's content resolver records every insert, update and delete and hands
 * out the output streams the test registers for target URIs. The test can therefore read back
 * exactly what the plugin wrote. The cached helper writes the source file into the cache or the
 * files directory, and only a source inside the cache is accepted.
 */
package de.mitefen.pro;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowContentResolver;

/**
 * The host's part: Robolectric's content resolver stands in for the gallery and for the place the
 * document picker chooses; the test gives the picker's result.
 */
@RunWith(RobolectricTestRunner.class)
public class MiteFenMediaPluginTest {
	/**
	 * Compared byte for byte with what reaches the target stream, so a copy that drops or changes
	 * bytes fails.
	 */
	private static final byte[] CONTENT = "%PDF-1.4 bericht".getBytes(StandardCharsets.UTF_8);

	private MainActivity activity;
	private WebPage page;
	private ShadowContentResolver resolver;

	@Before
	public void start() {
		activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		page = new WebPage(activity);
		resolver = shadowOf(activity.getContentResolver());
	}

	/**
	 * Returns a file URI, the form the plugin receives as sourceUri.
	 */
	private String cached(File folder, String name) throws Exception {
		File file = new File(folder, name);
		Files.write(file.toPath(), CONTENT);
		return Uri.fromFile(file).toString();
	}

	/**
	 * Alias components are named by the package prefix plus the alias, and their state is read
	 * straight from the package manager.
	 */
	private int aliasState(String alias) {
		return activity.getPackageManager().getComponentEnabledSetting(
			new ComponentName(activity.getPackageName(), "de.mitefen.pro." + alias));
	}

	private String setAppIcon(String id) throws Exception {
		return page.call("MiteFenMedia", "setAppIcon", new JSONObject().put("id", id)).getJSONObject("data").getString("id");
	}

	private String getAppIcon() throws Exception {
		return page.call("MiteFenMedia", "getAppIcon", new JSONObject()).getJSONObject("data").getString("id");
	}

	@Test
	public void setAppIconEnablesOneLauncherAndGetAppIconAnswersIt() throws Exception {
		// Before any choice is made the plugin answers lens.
		assertEquals("lens", getAppIcon());
		assertEquals("location", setAppIcon("location"));
		// Exactly one alias is enabled after a switch, and the other two are explicitly disabled
		// rather than left at their default.
		assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, aliasState("LauncherLocation"));
		assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, aliasState("LauncherLens"));
		assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, aliasState("LauncherBuild"));
		assertEquals("location", getAppIcon());
		// An unknown id enables the lens launcher but is kept as given.
		assertEquals("sparkle", setAppIcon("sparkle"));
		assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, aliasState("LauncherLens"));
		assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, aliasState("LauncherLocation"));
		assertEquals("sparkle", getAppIcon());
	}

	/** Posts saveDocument, waits for the picker and answers it as the user does. */
	private JSONObject saveDocument(String sourceUri, int resultCode, Intent result) throws Exception {
		// send rather than call, because the answer only comes after the picker returns and the
		// test must answer the picker first.
		String callbackId = page.send("MiteFenMedia", "saveDocument",
			new JSONObject().put("fileName", "Bericht.pdf").put("sourceUri", sourceUri));
		ShadowActivity shadow = shadowOf(activity);
		// A one-element array lets the lambda hand the started intent out of the wait.
		ShadowActivity.IntentForResult[] started = new ShadowActivity.IntentForResult[1];
		// The plugin starts the picker through the main looper, so the test keeps running tasks
		// until an activity for result has been started.
		page.until(() -> (started[0] = shadow.getNextStartedActivityForResult()) != null);
		ShadowActivity.IntentForResult picker = started[0];
		assertEquals(Intent.ACTION_CREATE_DOCUMENT, picker.intent.getAction());
		assertEquals("application/pdf", picker.intent.getType());
		assertEquals("Bericht.pdf", picker.intent.getStringExtra(Intent.EXTRA_TITLE));
		// Delivers the result through the activity, which the bridge passes on to the waiting
		// plugin call.
		shadow.receiveResult(picker.intent, resultCode, result);
		return page.answer(callbackId);
	}

	@Test
	public void saveDocumentCopiesTheCachedPdfToThePickedPlace() throws Exception {
		Uri target = Uri.parse("content://com.android.externalstorage.documents/document/primary%3ABericht.pdf");
		ByteArrayOutputStream written = new ByteArrayOutputStream();
		// With a registered stream, opening an output stream on the target returns this buffer, so
		// the test sees exactly what was copied.
		resolver.registerOutputStream(target, written);
		JSONObject answer = saveDocument(cached(activity.getCacheDir(), "bericht.pdf"), Activity.RESULT_OK, new Intent().setData(target));
		// The answer names the place the user picked, not the cached source.
		assertEquals(target.toString(), answer.getJSONObject("data").getString("uri"));
		assertArrayEquals(CONTENT, written.toByteArray());
	}

	@Test
	public void saveDocumentRefusesACancelledPickerAndASourceOutsideTheCache() throws Exception {
		// A cancelled picker carries no data intent, and the call is refused.
		JSONObject cancelled = saveDocument(cached(activity.getCacheDir(), "bericht.pdf"), Activity.RESULT_CANCELED, null);
		assertEquals("Speichern abgebrochen", WebPage.error(cancelled));

		Uri target = Uri.parse("content://com.android.externalstorage.documents/document/primary%3AGeheim.pdf");
		ByteArrayOutputStream written = new ByteArrayOutputStream();
		resolver.registerOutputStream(target, written);
		// The source lies in the files directory, outside the cache. Although the picker returns a
		// valid target, the call is refused, and the empty buffer shows nothing was copied first.
		String outside = cached(activity.getFilesDir(), "geheim.pdf");
		JSONObject refused = saveDocument(outside, Activity.RESULT_OK, new Intent().setData(target));
		assertEquals("PDF konnte nicht gespeichert werden.", WebPage.error(refused));
		assertEquals(0, written.size());
	}

	private JSONObject savePhoto(String sourceUri, String fileName, String album) throws Exception {
		return page.call("MiteFenMedia", "savePhoto",
			new JSONObject().put("sourceUri", sourceUri).put("fileName", fileName).put("album", album));
	}

	@Test
	public void savePhotoPutsTheCachedJpegIntoTheGalleryAlbum() throws Exception {
		// The test expects the gallery insert to come back with row id 1 under the external images
		// URI, and registers the output stream there.
		Uri entry = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "1");
		ByteArrayOutputStream written = new ByteArrayOutputStream();
		resolver.registerOutputStream(entry, written);
		// The file name contains a slash, a colon and leading dots, and the album contains a
		// slash. The expected values show the slash and colon turned into underscores, the leading
		// dots gone, the umlaut kept and .jpg appended.
		JSONObject answer = savePhoto(cached(activity.getCacheDir(), "foto.jpg"), "../Nest: Amsel", "Garten/Süd");
		JSONObject data = answer.getJSONObject("data");
		assertEquals(entry.toString(), data.getString("uri"));
		assertEquals("Pictures/VOGEL GPS-Kamera/Garten_Süd", data.getString("album"));
		assertArrayEquals(CONTENT, written.toByteArray());
		// The first insert carries the display name, relative album path and MIME type, which
		// shows the entry is created before any bytes are written.
		ContentValues inserted = resolver.getInsertStatements().get(0).getContentValues();
		assertEquals("_Nest_ Amsel.jpg", inserted.getAsString(MediaStore.Images.Media.DISPLAY_NAME));
		assertEquals("Pictures/VOGEL GPS-Kamera/Garten_Süd", inserted.getAsString(MediaStore.Images.Media.RELATIVE_PATH));
		assertEquals("image/jpeg", inserted.getAsString(MediaStore.Images.Media.MIME_TYPE));
		// The first update sets IS_PENDING to 0, which in MediaStore marks the item complete and
		// visible to other apps.
		assertEquals(Integer.valueOf(0),
			resolver.getUpdateStatements().get(0).getContentValues().getAsInteger(MediaStore.Images.Media.IS_PENDING));
	}

	@Test
	public void savePhotoRefusesASourceOutsideTheCacheAndRemovesAnIncompleteEntry() throws Exception {
		// No insert is recorded, so a source outside the cache is refused before any gallery entry
		// exists.
		assertEquals("Foto bleibt im App-Archiv. Handyalbum konnte nicht gespeichert werden.",
			WebPage.error(savePhoto(cached(activity.getFilesDir(), "foto.jpg"), "foto.jpg", "Garten")));
		assertTrue(resolver.getInsertStatements().isEmpty());

		// The gallery's storage fails while the photo is written.
		Uri entry = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "1");
		// Every write throws, so the insert succeeds but copying fails.
		resolver.registerOutputStream(entry, new OutputStream() {
			@Override
			public void write(int value) throws IOException {
				throw new IOException("Speicher voll");
			}
		});
		assertEquals("Foto bleibt im App-Archiv. Handyalbum konnte nicht gespeichert werden.",
			WebPage.error(savePhoto(cached(activity.getCacheDir(), "foto.jpg"), "foto.jpg", "Garten")));
		// The half-made entry is deleted again, and it is the only deleted URI. Both failures give
		// the page the same message.
		assertEquals(Collections.singletonList(entry), resolver.getDeletedUris());
	}
}
