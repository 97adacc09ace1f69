/*
 * "Save" of the server address dialog: stores the trimmed address, or keeps the stored one when
 * the field is empty, and opens the start page on it.
 */
package app.driver;

import android.content.DialogInterface;
import android.widget.EditText;

import com.evdavan.driver.MainActivity;

public final class SaveServerListener implements DialogInterface.OnClickListener {
    public final MainActivity activity;
    public final EditText input;

    public SaveServerListener(MainActivity activity, EditText input) {
        this.activity = activity;
        this.input = input;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        String server = input.getText().toString().trim();
        if (!server.isEmpty()) {
            DriverUtils.getPrefs(activity).edit().putString("server", server).apply();
        }
        activity.loadFromIntent(null);
    }
}
