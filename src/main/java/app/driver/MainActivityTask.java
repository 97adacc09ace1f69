/*
 * Runs one of two UI actions for the main activity, chosen by mode; the page bridge posts it to
 * the UI thread. Mode 0 moves the location permission forward one step: the foreground permission
 * first, then the background rationale once the foreground one is granted. Any other mode opens a
 * dialog prefilled with the stored server address, where Save hands the text field to
 * SaveServerListener.
 */
package app.driver;

import android.Manifest;
import android.app.AlertDialog;
import android.text.InputType;
import android.widget.EditText;

import com.evdavan.driver.MainActivity;

public final class MainActivityTask implements Runnable {
  public final int mode;
  public final MainActivity activity;
  public MainActivityTask(MainActivity activity, int mode) {
    this.mode = mode;
    this.activity = activity;
  }

  @Override
  public final void run() {
    switch (mode) {
      case 0:
        if (!DriverUtils.hasFineLocation(activity)) {
            // Request code 1 identifies this request when the result comes back to the activity.
            activity.requestPermissions(new String[]{
                    Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.ACCESS_COARSE_LOCATION
            }, 1);
        } else if (!DriverUtils.hasBackgroundLocation(activity)) {
            // When both permissions are already granted, this task does nothing.
            activity.showBackgroundLocationRationale();
        }
        break;
      default:
        EditText input = new EditText(activity);
        input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI);
        input.setText(DriverUtils.getServerUrl(activity));
        new AlertDialog.Builder(activity)
                .setTitle("Server address")
                .setView(input)
                .setPositiveButton("Save", new SaveServerListener(activity, input))
                .setNegativeButton("Cancel", null)
                .show();
        break;
    }
      }
  }
