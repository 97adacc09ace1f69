/*
 * Marks the activity for a reload of the start page when the main frame fails to load.
 */
package app.driver;

import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.evdavan.driver.MainActivity;

public final class DriverWebViewClient extends WebViewClient {
    public final MainActivity activity;

    public DriverWebViewClient(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
        if (request.isForMainFrame()) {
            activity.needsReload = true;
        }
    }
}
