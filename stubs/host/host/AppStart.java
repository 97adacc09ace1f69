/*
 * Starts the app as its user would, under Robolectric with the stand-ins of stubs/host: launches
 * MainActivity and prints the address that its WebView loaded. Run: mvn -q test -Dtest=AppStart
 */
package host;

import static org.robolectric.Shadows.shadowOf;

import com.evdavan.driver.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppStart {
    @Test
    public void start() {
        LocationServiceStandIn.install(RuntimeEnvironment.getApplication(), true);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        System.out.println("WebView loaded: " + shadowOf(activity.webView).getLastLoadedUrl());
    }
}
