/*
 * Hosts the driver web app in a full-screen WebView with JavaScript, DOM storage, geolocation and
 * a native bridge. It loads either the start page or a /vozac deep link on the configured server.
 * It starts background work on every resume and registers stops once fine location is granted. It
 * also asks for background location after fine location is allowed. Camera results for the page's
 * file chooser are downscaled and rotated before their URI is returned.
 */
package com.evdavan.driver;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileOutputStream;

import app.driver.JsBridge;
import app.driver.DriverUtils;
import app.driver.BackgroundLocationListener;
import app.driver.DriverWebViewClient;
import app.driver.DriverChromeClient;

import work.BackgroundTask;

public class MainActivity extends Activity {
    /**
     * Request code for the file chooser. onActivityResult ignores results with any other code.
     */
    public static final int REQ_OPEN_FILES = 3;

    public WebView webView;
    /**
     * Callback from the page's file chooser. It must receive exactly one value, and is set back to
     * null afterwards.
     */
    public ValueCallback<Uri[]> filePathCallback;
    /**
     * Target file for a camera capture. A non-empty file takes precedence over a picked document.
     */
    public File cameraFile;
    public boolean needsReload;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        webView = new WebView(this);
        setContentView(webView);

        android.webkit.WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setDatabaseEnabled(true);
        settings.setGeolocationEnabled(true);
        settings.setUserAgentString(settings.getUserAgentString() + " HaulTrackAndroid/1.2");

        // JsBridge is exposed to page scripts as window.DDAndroid.
        webView.addJavascriptInterface(new JsBridge(this), "DDAndroid");
        webView.setWebViewClient(new DriverWebViewClient(this));
        webView.setWebChromeClient(new DriverChromeClient(this));

        loadFromIntent(getIntent());
    }

    @Override
    public final void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        loadFromIntent(intent);
    }

    public final void loadFromIntent(Intent intent) {
        // Open a /vozac deep link if the intent carries one, else the start page.
        Uri data = intent != null ? intent.getData() : null;
        String server = DriverUtils.getServerUrl(this);
        String url = server + "/vozac";
        // Only the path and query of the link are used, on the configured server. For example, a
        // link to /vozac/stop/7?x=1 opens server + "/vozac/stop/7?x=1", while /other opens server
        // + "/vozac".
        if (data != null && data.getPath() != null && data.getPath().startsWith("/vozac")) {
            String q = data.getQuery();
            url = DriverUtils.getServerUrl(this) + data.getPath() + (q != null ? "?" + q : "");
        }
        needsReload = false;
        webView.loadUrl(url);
    }

    @Override
    public final void onBackPressed() {
        if (webView.canGoBack()) webView.goBack();
        else super.onBackPressed();
    }

    @Override
    public final void onResume() {
        super.onResume();
        Context ctx = getApplicationContext();
        // Runs on every resume, not just the first one.
        new Thread(new BackgroundTask(ctx, 3)).start();
        // Stops are registered here only while the "registered" flag in the "dd" preferences is
        // false.
        if (DriverUtils.hasFineLocation(this) && !getSharedPreferences("dd", MODE_PRIVATE).getBoolean("registered", false))
            DriverUtils.registerStops(this);
        // A pending reload always returns to the start page, because a null intent carries no deep
        // link.
        if (needsReload) loadFromIntent(null);
    }

    @Override
    public final void onRequestPermissionsResult(int code, String[] perms, int[] results) {
        super.onRequestPermissionsResult(code, perms, results);
        // Code 1 is the fine location request and code 2 is the background location request. Stops
        // are registered again after either one.
        if (code == 1 && DriverUtils.hasFineLocation(this)) {
            DriverUtils.registerStops(this);
            // Once fine location is granted, ask for background location.
            if (!DriverUtils.hasBackgroundLocation(this)) showBackgroundLocationRationale();
        }
        if (code == 2) DriverUtils.registerStops(this);
        // Let the page re-check the location permission state.
        webView.evaluateJavascript("window.dispatchEvent(new Event('dd-location'))", null);
    }

    // Explain why location is needed all the time before asking for it.
    public final void showBackgroundLocationRationale() {
        // Background location became a separate permission in API 29, so older versions get no
        // dialog.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) return;
        new android.app.AlertDialog.Builder(this)
                .setTitle("Allow location all the time")
                .setMessage("So your arrival and departure are recorded even when "
                        + "the phone is locked.\n\nLocation is used only at pickup "
                        + "and delivery, never while driving.\n\nOn the next screen "
                        + "choose “Allow all the time”.")
                .setPositiveButton("Continue", new BackgroundLocationListener(this))
                .setNegativeButton("Not now", null)
                .show();
    }

    @Override
    public final void onActivityResult(int req, int res, Intent data) {
        super.onActivityResult(req, res, data);
        // Leaving filePathCallback unanswered on other request codes keeps it waiting for its own
        // result.
        if (req != REQ_OPEN_FILES || filePathCallback == null) return;
        Uri[] result = null;
        if (res == RESULT_OK) {
            if (cameraFile != null && cameraFile.length() > 0) {
                File out = cameraFile;
                try { // downscale and apply the Exif rotation
                    android.graphics.BitmapFactory.Options o = new android.graphics.BitmapFactory.Options();
                    o.inJustDecodeBounds = true;
                    android.graphics.BitmapFactory.decodeFile(out.getPath(), o);
                    // The sample size doubles while the halved long side is still at least 1800.
                    // For example, 4000 px gives s = 2, about 2000 px, because 4000/4 = 1000 is
                    // below 1800.
                    int max = Math.max(o.outWidth, o.outHeight), s = 1;
                    while (max / (s * 2) >= 1800) s *= 2;
                    android.graphics.BitmapFactory.Options o2 = new android.graphics.BitmapFactory.Options();
                    o2.inSampleSize = s;
                    android.graphics.Bitmap bmp = android.graphics.BitmapFactory.decodeFile(out.getPath(), o2);
                    int rot = new android.media.ExifInterface(out.getPath()).getAttributeInt(
                            android.media.ExifInterface.TAG_ORIENTATION, android.media.ExifInterface.ORIENTATION_NORMAL);
                    // Any other Exif orientation means no rotation.
                    int deg = rot == android.media.ExifInterface.ORIENTATION_ROTATE_90 ? 90
                            : rot == android.media.ExifInterface.ORIENTATION_ROTATE_180 ? 180
                            : rot == android.media.ExifInterface.ORIENTATION_ROTATE_270 ? 270 : 0;
                    if (deg != 0) {
                        android.graphics.Matrix mx = new android.graphics.Matrix();
                        mx.postRotate(deg);
                        bmp = android.graphics.Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), mx, true);
                    }
                    // The smaller copy is written next to the original, for example photo.jpg
                    // becomes photo_s.jpg, at JPEG quality 82.
                    File small = new File(out.getParentFile(), out.getName().replace(".jpg", "_s.jpg"));
                    try (FileOutputStream fos = new FileOutputStream(small)) {
                        bmp.compress(android.graphics.Bitmap.CompressFormat.JPEG, 82, fos);
                    }
                    out = small;
                } catch (Exception ignored) {} // fall back to full-size camera file
                // The camera file gets a URI through FileProvider.getUriForFile.
                result = new Uri[]{FileProvider.getUriForFile(this, out)};
            } else if (data != null && data.getData() != null) {
                result = new Uri[]{data.getData()};
            }
        }
        // A null result covers both cancel and a result with no data.
        filePathCallback.onReceiveValue(result);
        filePathCallback = null;
    }
}
