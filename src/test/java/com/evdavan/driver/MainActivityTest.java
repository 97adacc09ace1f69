/*
 * Robolectric tests of MainActivity and the clients it installs on its WebView. They cover the
 * start page with its settings and bridge, deep links moved onto the stored server, back
 * navigation, the server dialog, location permission steps, reload after a main-frame error, the
 * file chooser with camera photo scaling, and the geolocation prompt. start builds a new activity
 * from a VIEW intent and replaces controller, activity and web, so later checks see the newest
 * instance.
 */
package com.evdavan.driver;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.widget.EditText;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboWebSettings;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowWebView;

import app.driver.DriverUtils;
import app.driver.JsBridge;
import host.LocationServiceStandIn;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * START is the start page on the default server. Loaded URLs are compared against it.
     */
    static final String START = "https://driver-api.example/vozac";

    Application app;
    ActivityController<MainActivity> controller;
    MainActivity activity;
    ShadowWebView web;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        start(null);
    }

    void start(Uri link) {
        // The link may be null, as in setUp. setup drives the activity to resumed, so the first
        // page load has already happened.
        controller = Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_VIEW, link)).setup();
        activity = controller.get();
        web = shadowOf(activity.webView);
    }

    @Test
    public void startLoadsThePageWithBridgeAndDeepLinks() {
        assertEquals(START, web.getLastLoadedUrl());
        assertTrue(activity.webView.getSettings().getJavaScriptEnabled());
        assertTrue(activity.webView.getSettings().getDomStorageEnabled());
        assertTrue(((RoboWebSettings) activity.webView.getSettings()).getGeolocationEnabled());
        assertTrue(activity.webView.getSettings().getUserAgentString().endsWith(" HaulTrackAndroid/1.2"));
        assertTrue(web.getJavascriptInterface("DDAndroid") instanceof JsBridge);

        // After a stored server is set, a deep link keeps its path and query but moves onto that
        // server.
        DriverUtils.getPrefs(app).edit().putString("server", "https://test.example").apply();
        start(Uri.parse("https://driver-api.example/vozac/stop/7?x=1"));
        assertEquals("https://test.example/vozac/stop/7?x=1", web.getLastLoadedUrl());
        // A link outside the start path falls back to the start page on the stored server, here
        // delivered through onNewIntent.
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("https://driver-api.example/other")));
        assertEquals("https://test.example/vozac", web.getLastLoadedUrl());
    }

    @Test
    public void backGoesBackInThePageElseLeaves() {
        // When the page can go back, back calls goBack once and the activity stays. When it
        // cannot, the activity finishes.
        web.setCanGoBack(true);
        activity.onBackPressed();
        assertEquals(1, web.getGoBackInvocations());
        assertFalse(activity.isFinishing());
        web.setCanGoBack(false);
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    /**
     * The dialog's view is the input field itself, so it is cast straight to EditText.
     */
    EditText serverDialog() {
        new JsBridge(activity).changeServer();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        return (EditText) shadowOf(dialog).getView();
    }

    /**
     * The idle lets any page load posted by the button run before the assertions.
     */
    void press(int button) {
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void changeServerSavesTrimmedAddress() {
        EditText input = serverDialog();
        // The field opens filled with the current server, here the default.
        assertEquals("https://driver-api.example", input.getText().toString());
        // Surrounding spaces are trimmed before saving. The start page then loads on the new
        // server.
        input.setText("  https://depot.example:8443 ");
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals("https://depot.example:8443", DriverUtils.getServerUrl(activity));
        assertEquals("https://depot.example:8443/vozac", web.getLastLoadedUrl());

        // A blank entry trims to empty, so the stored server is kept.
        serverDialog().setText(" ");
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals("https://depot.example:8443", DriverUtils.getServerUrl(activity));

        serverDialog().setText("https://other.example");
        // The negative button saves nothing.
        press(DialogInterface.BUTTON_NEGATIVE);
        assertEquals("https://depot.example:8443", DriverUtils.getServerUrl(activity));
    }

    @Test
    public void askLocationStepsThroughPermissions() {
        JsBridge bridge = new JsBridge(activity);
        ShadowActivity shadow = shadowOf(activity);
        LocationServiceStandIn service = LocationServiceStandIn.install(app, true);
        DriverUtils.getPrefs(app).edit().putString("stops", GeofenceRegistrationTest.PAYLOAD).apply();
        // Before any grant the state is "off". askLocation asks for fine and coarse location with
        // request code 1.
        assertEquals("off", bridge.locationState());
        bridge.askLocation();
        ShadowActivity.PermissionsRequest request = shadow.getLastRequestedPermission();
        assertEquals(1, request.requestCode);
        assertArrayEquals(new String[]{Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION}, request.requestedPermissions);

        shadow.grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // The result for code 1 arrives with fine location granted. Stops are registered (2
        // fences), the page gets a 'dd-location' event, the state turns "app", and the
        // all-the-time rationale dialog opens.
        activity.onRequestPermissionsResult(1, request.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, service.geofences.get(DriverUtils.geofencePendingIntent(app)).size());
        assertEquals("window.dispatchEvent(new Event('dd-location'))", web.getLastEvaluatedJavascript());
        assertEquals("app", bridge.locationState());
        assertEquals("Allow location all the time", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());

        // "Continue" asks for background location with code 2. Once it is granted, locationState
        // reports "always" without any result for code 2 being delivered.
        press(DialogInterface.BUTTON_POSITIVE);
        request = shadow.getLastRequestedPermission();
        assertEquals(2, request.requestCode);
        assertArrayEquals(new String[]{Manifest.permission.ACCESS_BACKGROUND_LOCATION}, request.requestedPermissions);
        shadow.grantPermissions(Manifest.permission.ACCESS_BACKGROUND_LOCATION);
        assertEquals("always", bridge.locationState());
    }

    /**
     * The request always points at START. Only the main-frame flag varies.
     */
    static WebResourceRequest request(boolean mainFrame) {
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(START); }
            public boolean isForMainFrame() { return mainFrame; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Map.of(); }
        };
    }

    @Test
    public void mainFrameLoadErrorReloadsOnResume() {
        start(Uri.parse("https://driver-api.example/vozac/stop/7"));
        // A subframe error leaves the deep-linked page in place across pause and resume. A
        // main-frame error makes the next resume load START, dropping the deep-link path.
        web.getWebViewClient().onReceivedError(activity.webView, request(false), null);
        controller.pause().resume();
        assertEquals(START + "/stop/7", web.getLastLoadedUrl());
        web.getWebViewClient().onReceivedError(activity.webView, request(true), null);
        controller.pause().resume();
        assertEquals(START, web.getLastLoadedUrl());
    }

    /**
     * This collects every value handed to the chooser callback, including null, in order.
     */
    List<Uri[]> answers = new ArrayList<>();

    Intent showChooser() {
        WebChromeClient.FileChooserParams params = new WebChromeClient.FileChooserParams() {
            public int getMode() { return MODE_OPEN; }
            public String[] getAcceptTypes() { return new String[]{"image/*"}; }
            public boolean isCaptureEnabled() { return false; }
            public CharSequence getTitle() { return null; }
            public String getFilenameHint() { return null; }
            public Intent createIntent() { return new Intent(Intent.ACTION_GET_CONTENT).setType("image/*"); }
        };
        ValueCallback<Uri[]> callback = answers::add;
        assertTrue(web.getWebChromeClient().onShowFileChooser(activity.webView, callback, params));
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(3, started.requestCode);
        return started.intent;
    }

    @Test
    public void fileChooserOffersCameraAndPicker() throws Exception {
        Intent chooser = showChooser();
        // The chooser wraps the page's picker and adds the camera as an initial intent that writes
        // to cameraFile through its FileProvider URI.
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals(Intent.ACTION_GET_CONTENT, ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
        Intent camera = (Intent) chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)[0];
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        assertEquals(FileProvider.getUriForFile(activity, activity.cameraFile), camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT));

        // A 4000x3000 JPEG tagged with EXIF orientation 6 is written into cameraFile, so the
        // result handler has a photo to process.
        Bitmap photo = Bitmap.createBitmap(4000, 3000, Bitmap.Config.ARGB_8888);
        try (FileOutputStream out = new FileOutputStream(activity.cameraFile)) {
            photo.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        ExifInterface exif = new ExifInterface(activity.cameraFile.getPath());
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, "6");
        exif.saveAttributes();
        // An unrelated request code gets no answer.
        activity.onActivityResult(5, Activity.RESULT_OK, null);
        assertTrue(answers.isEmpty());
        // Code 3 with null data means the camera photo. The answer is the "_s.jpg" file beside it,
        // 1500 wide and 2000 tall: 4000x3000 with its sides swapped, as orientation 6 calls for in
        // EXIF, and each side halved.
        activity.onActivityResult(3, Activity.RESULT_OK, null);
        File small = new File(activity.cameraFile.getPath().replace(".jpg", "_s.jpg"));
        assertEquals(FileProvider.getUriForFile(activity, small), answers.get(0)[0]);
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(small.getPath(), bounds);
        assertEquals(1500, bounds.outWidth);
        assertEquals(2000, bounds.outHeight);
        // The answered URI must open through the content resolver and yield the whole scaled file.
        try (InputStream in = app.getContentResolver().openInputStream(answers.get(0)[0])) {
            assertEquals(small.length(), in.readAllBytes().length);
        }

        Uri picked = Uri.parse("content://media/external/images/1");
        showChooser();
        // A picked URI comes back as given. A cancel answers null, not an empty array.
        activity.onActivityResult(3, Activity.RESULT_OK, new Intent().setData(picked));
        assertEquals(picked, answers.get(1)[0]);
        showChooser();
        activity.onActivityResult(3, Activity.RESULT_CANCELED, null);
        assertNull(answers.get(2));
    }

    @Test
    public void geolocationPromptIsAllowed() {
        boolean[] allowed = new boolean[1];
        // The prompt must be answered with allow set to true.
        web.getWebChromeClient().onGeolocationPermissionsShowPrompt(START, (origin, allow, retain) -> allowed[0] = allow);
        assertTrue(allowed[0]);
    }
}
