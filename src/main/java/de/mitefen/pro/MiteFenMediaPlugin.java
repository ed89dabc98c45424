/*
 * Exposes three Android services to the web layer through Capacitor: switching the launcher icon,
 * exporting a cached PDF through the system file picker, and copying a cached JPEG into the
 * phone's picture gallery. The icon choice works by enabling one launcher alias component and
 * disabling the rest. The chosen id is stored in shared preferences so that getAppIcon can report
 * it. Both file copies run on one background thread and accept only sources that sit inside the
 * app cache directory. Below Android 10, a photo save first asks for the legacy storage permission
 * and then continues in storagePermission.
 */
package de.mitefen.pro;

import android.Manifest;
import android.app.Activity;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;

import androidx.activity.result.ActivityResult;

import com.getcapacitor.JSObject;
import com.getcapacitor.PermissionState;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.ActivityCallback;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import com.getcapacitor.annotation.PermissionCallback;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

@CapacitorPlugin(
    name = "MiteFenMedia",
    permissions = @Permission(alias = "legacyStorage", strings = Manifest.permission.WRITE_EXTERNAL_STORAGE)
)
public class MiteFenMediaPlugin extends Plugin {
  /**
   * One background thread runs every copy, so PDF exports and photo saves happen one at a time and
   * off the main thread; handleOnDestroy shuts it down.
   */
  private final ExecutorService worker = Executors.newSingleThreadExecutor();

  @PluginMethod
  public void setAppIcon(PluginCall call) {
    // A missing id or any id other than "build" or "location" selects the lens alias. The raw
    // requestedId is still what gets stored and returned, so id "xyz" enables LauncherLens but
    // saves "xyz".
    String requestedId = call.getString("id", "lens");
    String activeAlias;
    if (requestedId.equals("build")) {
      activeAlias = "LauncherBuild";
    } else if (requestedId.equals("location")) {
      activeAlias = "LauncherLocation";
    } else {
      activeAlias = "LauncherLens";
    }

    try {
      PackageManager packageManager = getContext().getPackageManager();
      String packageName = getContext().getPackageName();
      // The target alias is enabled before the others are disabled, so every intermediate state
      // still has an enabled launcher; DONT_KILL_APP keeps the running process alive through the
      // change.
      packageManager.setComponentEnabledSetting(
          new ComponentName(packageName, packageName + "." + activeAlias),
          PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
          PackageManager.DONT_KILL_APP
      );

      // Only one launcher alias may stay enabled at a time.
      for (String alias : new String[] {"LauncherLens", "LauncherBuild", "LauncherLocation"}) {
        if (!alias.equals(activeAlias)) {
          packageManager.setComponentEnabledSetting(
              new ComponentName(packageName, packageName + "." + alias),
              PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
              PackageManager.DONT_KILL_APP
          );
        }
      }

      // The preference is written only after every component change succeeds. If any
      // setComponentEnabledSetting call throws, the call is rejected and the stored id keeps its
      // old value.
      getContext()
          .getSharedPreferences("mitefen", Context.MODE_PRIVATE)
          .edit()
          .putString("appIcon", requestedId)
          .apply();

      JSObject result = new JSObject();
      result.put("id", requestedId);
      call.resolve(result);
    } catch (Exception exception) {
      call.reject("App-Icon konnte nicht gewechselt werden.", exception);
    }
  }

  @PluginMethod
  public void getAppIcon(PluginCall call) {
    // The id comes only from preferences and defaults to "lens" when nothing has been stored; the
    // actual component states are never queried.
    JSObject result = new JSObject();
    result.put(
        "id",
        getContext()
            .getSharedPreferences("mitefen", Context.MODE_PRIVATE)
            .getString("appIcon", "lens")
    );
    call.resolve(result);
  }

  @PluginMethod
  public void saveDocument(PluginCall call) {
    // The user picks the destination in the system create-document picker, and the result arrives
    // in documentResult with this same call; sourceUri is read only then, from the saved call.
    Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
    intent.addCategory(Intent.CATEGORY_OPENABLE);
    intent.setType("application/pdf");
    intent.putExtra(Intent.EXTRA_TITLE, call.getString("fileName", "VOGEL_GPS_Dokument.pdf"));
    startActivityForResult(call, intent, "documentResult");
  }

  @ActivityCallback
  private void documentResult(PluginCall call, ActivityResult result) {
    if (call == null) return;
    // A cancelled picker, or a result without a destination URI, rejects the call without touching
    // any file.
    if (result.getResultCode() != Activity.RESULT_OK
        || result.getData() == null
        || result.getData().getData() == null) {
      call.reject("Speichern abgebrochen");
      return;
    }

    Uri targetUri = result.getData().getData();
    worker.execute(() -> {
      try {
        // Canonicalizing resolves ".." and symlinks before the prefix test. The trailing separator
        // on cacheDir keeps a sibling such as ".../cache2/x.pdf" from matching ".../cache". For
        // example, ".../cache/../files/x.pdf" becomes ".../files/x.pdf" and is refused.
        File source = new File(Uri.parse(call.getString("sourceUri", "")).getPath()).getCanonicalFile();
        // Only files inside the app cache may be exported.
        String cacheDir = getContext().getCacheDir().getCanonicalPath() + File.separator;
        if (!source.getPath().startsWith(cacheDir)) throw new IllegalArgumentException("Ungültige Quelle");

        try (FileInputStream input = new FileInputStream(source);
             OutputStream output = getContext().getContentResolver().openOutputStream(targetUri)) {
          // ContentResolver.openOutputStream may return null, which is turned into a failure here
          // instead of a NullPointerException.
          if (output == null) throw new IllegalStateException("Datei nicht beschreibbar");
          copy(input, output);
        }

        JSObject response = new JSObject();
        response.put("uri", targetUri.toString());
        call.resolve(response);
      } catch (Exception exception) {
        call.reject("PDF konnte nicht gespeichert werden.", exception);
      }
    });
  }

  @PluginMethod
  public void savePhoto(PluginCall call) {
    // Before Android 10, writing into the public Pictures directory needs WRITE_EXTERNAL_STORAGE.
    // From Android 10 on, the MediaStore insert needs no permission, so this check is skipped
    // there.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q && getPermissionState("legacyStorage") != PermissionState.GRANTED) {
      // The call is kept pending and resumed in storagePermission after the dialog.
      requestPermissionForAlias("legacyStorage", call, "storagePermission");
      return;
    }
    copyPhoto(call);
  }

  @PermissionCallback
  private void storagePermission(PluginCall call) {
    // The permission is checked again because the user may have denied it in the dialog.
    if (getPermissionState("legacyStorage") == PermissionState.GRANTED) {
      copyPhoto(call);
    } else {
      call.reject("Bitte Speicherberechtigung für das Handyalbum erlauben.");
    }
  }

  private String safe(String value) {
    // Every character other than a letter, digit, space, dot, underscore or hyphen becomes "_";
    // then leading dots are stripped and the result is trimmed. For example, "../Bau/01.jpg"
    // becomes ".._Bau_01.jpg" and then "_Bau_01.jpg", so no path separators survive.
    return value.replaceAll("[^\\p{L}\\p{N} ._-]", "_").replaceAll("^\\.+", "").trim();
  }

  private void copyPhoto(PluginCall call) {
    worker.execute(() -> {
      Uri createdUri = null;
      try {
        File source = new File(Uri.parse(call.getString("sourceUri", "")).getPath()).getCanonicalFile();
        // Only regular files inside the app cache may be copied to the gallery.
        String cacheDir = getContext().getCacheDir().getCanonicalFile().getPath() + File.separator;
        if (!source.getPath().startsWith(cacheDir) || !source.isFile()) {
          throw new IllegalArgumentException("Ungültige Bildquelle");
        }
        String fileName = safe(call.getString("fileName", "VOGEL_GPS_" + System.currentTimeMillis() + ".jpg"));
        // The suffix test is case-sensitive, so "a.JPG" becomes "a.JPG.jpg".
        if (!fileName.endsWith(".jpg")) fileName += ".jpg";
        String album = safe(call.getString("album", "Allgemein"));
        // Sanitizing can leave an empty name; for example, "..." loses all its leading dots, so
        // the default album is used instead.
        if (album.isEmpty()) album = "Allgemein";
        if (album.length() > 90) album = album.substring(0, 90);
        // This gallery-relative folder is also returned to the caller as "album" on both branches.
        String relativePath = Environment.DIRECTORY_PICTURES + "/VOGEL GPS-Kamera/" + album;
        Uri savedUri;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
          ContentValues values = new ContentValues();
          values.put(MediaStore.Images.Media.DISPLAY_NAME, fileName);
          values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
          values.put(MediaStore.Images.Media.RELATIVE_PATH, relativePath);
          // While IS_PENDING is 1, the new entry stays hidden from other apps until its bytes are
          // written.
          values.put(MediaStore.Images.Media.IS_PENDING, 1);
          createdUri = getContext().getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
          if (createdUri == null) throw new IllegalStateException("Handyalbum nicht verfügbar");
          try (OutputStream output = getContext().getContentResolver().openOutputStream(createdUri);
               FileInputStream input = new FileInputStream(source)) {
            if (output == null) throw new IllegalStateException("Handyalbum nicht beschreibbar");
            copy(input, output);
          }
          // Publish the entry once the content is written.
          ContentValues completed = new ContentValues();
          completed.put(MediaStore.Images.Media.IS_PENDING, 0);
          // Clearing IS_PENDING makes the finished image visible in the gallery.
          getContext().getContentResolver().update(createdUri, completed, null, null);
          savedUri = createdUri;
        } else {
          File pictures = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
          File albumDirectory = new File(pictures, "VOGEL GPS-Kamera/" + album);
          if (!albumDirectory.isDirectory() && !albumDirectory.mkdirs()) {
            throw new IllegalStateException("Handyalbum nicht beschreibbar");
          }
          File target = new File(albumDirectory, fileName);
          // A clash is avoided by prefixing the current time in milliseconds; the new name is not
          // checked again.
          if (target.exists()) {
            target = new File(albumDirectory, System.currentTimeMillis() + "_" + fileName);
          }
          try (FileInputStream input = new FileInputStream(source); FileOutputStream output = new FileOutputStream(target)) {
            copy(input, output);
          }
          // The scan registers the file so that gallery apps list it. No callback is passed, so
          // the call resolves without waiting for the scan.
          MediaScannerConnection.scanFile(getContext(), new String[] {target.getAbsolutePath()}, new String[] {"image/jpeg"}, null);
          savedUri = Uri.fromFile(target);
        }

        JSObject response = new JSObject();
        response.put("uri", savedUri.toString());
        response.put("album", relativePath);
        call.resolve(response);
      } catch (Exception exception) {
        // Remove the incomplete MediaStore entry.
        if (createdUri != null) {
          try { getContext().getContentResolver().delete(createdUri, null, null); } catch (Exception ignored) {}
        }
        call.reject("Foto bleibt im App-Archiv. Handyalbum konnte nicht gespeichert werden.", exception);
      }
    });
  }

  private static void copy(FileInputStream input, OutputStream output) throws IOException {
    // The loop copies in 64 KiB chunks until read returns -1; the callers' try-with-resources
    // blocks close both streams.
    byte[] buffer = new byte[65536];
    int read;
    while ((read = input.read(buffer)) != -1) {
      output.write(buffer, 0, read);
    }
  }

  @Override
  protected void handleOnDestroy() {
    // shutdown lets queued copies finish but rejects new tasks; calls arriving afterwards cannot
    // be scheduled.
    worker.shutdown();
    super.handleOnDestroy();
  }
}
