/*
 * "Continue" of the background location rationale: asks for location all the time with request
 * code 2, which MainActivity.onRequestPermissionsResult handles.
 */
package app.driver;

import android.Manifest;
import android.content.DialogInterface;

import com.evdavan.driver.MainActivity;

public final class BackgroundLocationListener implements DialogInterface.OnClickListener {
    public final MainActivity activity;

    public BackgroundLocationListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        activity.requestPermissions(new String[]{Manifest.permission.ACCESS_BACKGROUND_LOCATION}, 2);
    }
}
